/*
 * Runs music playback as an Android service: songs come from the application's shared SongCursor
 * and play through CloudMusicPlayer objects, and every state change goes out to registered
 * listeners, home-screen widgets, a foreground notification and scrobbler broadcasts. Play, next,
 * previous and song completion move the cursor, announce the loading status, then hand the song to
 * currentSongComplete on a fresh thread, where a lock and the lastThread field let only the newest
 * request build a player. Players call back through the MusicPlayerInterface methods: onPrepared
 * starts playback, songFinished advances by the repeat mode, and progress, buffer and error
 * reports are relayed. A second player can prebuffer the following song and is promoted when it
 * holds the song asked for.
 */
package com.zenvara.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import com.zenvara.clouds.CloudFactory;
import com.zenvara.database.CloudServiceDb;
import com.zenvara.database.MusicDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.receiver.MediaButtonReceiver;
import com.zenvara.ui.MediaListActivity;
import com.zenvara.ui.MusicPlayerActivity;
import com.zenvara.util.NetworkChecker;
import com.zenvara.util.Notifier;
import com.zenvara.widget.WidgetProvider1x1;
import com.zenvara.widget.WidgetProvider4x1;
import com.zenvara.widget.WidgetProvider4x4;
import com.gardalia.ZenvaRa;
import com.gardalia.CloudMusicPlayer;
import com.gardalia.MusicPlayerInterface;
import com.gardalia.R;
import com.gardalia.Song;
import com.gardalia.SongCursor;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements MusicPlayerInterface so the players it creates report to it through the same
 * callbacks it forwards to its listeners.
 */
public class SongManagerService extends Service implements MusicPlayerInterface {

	private static final int NOTIFY_ID = 1;
	/**
	 * Action codes picked apart by the switch in scrobbleToLastFM; any other value falls to the
	 * flush branch.
	 */
	private static final int LASTFM_PAUSE 	= 1;
	private static final int LASTFM_PLAY 	= 2;
	private static final int LASTFM_START 	= 3;
	private static final int LASTFM_COMPLETE = 4;
	private static final int LASTFM_FLUSH 	= 5;

	/**
	 * Each new song gets a player from CloudFactory rather than reusing one; nextPlayer holds the
	 * prebuffered following song, and currentPlayer is the one whose position, duration and state
	 * are reported.
	 */
	private CloudMusicPlayer currentPlayer = null, nextPlayer = null;

	/**
	 * Keyed by a caller-chosen int; adding with a key already present keeps the first listener.
	 */
	private HashMap<Integer, MusicPlayerInterface> listeners;
	private SongCursor cursor;
	private CloudServiceDb csDb;
	private SharedPrefsDb sharedPrefs;
	private MusicDb musicDb;

	private WifiManager.WifiLock lock = null;
	private boolean wifiLocked = false;
	/**
	 * prebuffering is set when prepareNextPlayer starts and cleared when the next player is
	 * promoted or discarded, and it guards against a second concurrent prebuffer.
	 */
	public boolean prebuffering = false, shared = false;
	public boolean random = false;
	/**
	 * Takes 3, 2 or 1 through toggleRepeat: 1 replays the same song, 3 stops after the last song,
	 * 2 keeps moving on.
	 */
	public int repeat = 3;

	// 1 = loading, 2 = playing, 3 = paused, 4 = stopped
	private int status = 4;
	private NotificationManager notificationManager;

	private final ReentrantLock threadLock = new ReentrantLock();
	/**
	 * Each request thread writes itself here before taking threadLock and compares after getting
	 * it; volatile so that comparison sees the latest write from other threads.
	 */
	private volatile Thread lastThread;

	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate() {
		super.onCreate();
		// All three database wrappers share the application's single database helper.
		csDb = new CloudServiceDb(((ZenvaRa)getApplication()).getDbHelper());
		sharedPrefs = new SharedPrefsDb(((ZenvaRa)getApplication()).getDbHelper());
		musicDb = new MusicDb(((ZenvaRa)getApplication()).getDbHelper());

		String ns = Context.NOTIFICATION_SERVICE;
		notificationManager = (NotificationManager)getSystemService(ns);

		// Restores the saved settings; they are written back as strings through put.
		random = sharedPrefs.getBoolean("random", false);
		repeat = sharedPrefs.getInt("repeat_new", 3);

		shared = false;
		
		cursor = ((ZenvaRa)getApplication()).getCursor();
		listeners = new HashMap<Integer, MusicPlayerInterface>();

		// Registered only while headsetControls is on, which is why onDestroy tolerates the
		// receiver being absent.
		if (sharedPrefs.getBoolean("headsetControls", true))
			registerReceiver(headsetReceiver,
					new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		// Before Honeycomb a dynamic receiver with the highest priority catches media buttons;
		// later versions register the manifest component with AudioManager, and onDestroy undoes
		// whichever branch ran.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
			filter.setPriority(Integer.MAX_VALUE);
			registerReceiver(mMediaButtonReceiver, filter);
		} else {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.registerMediaButtonEventReceiver(new ComponentName(
					this, MediaButtonReceiver.class));
		}
		setupPhoneListener();
		setupWifiLock();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Widget buttons start the service with external_request 1 to 5; -1 marks a start without
		// a request. START_NOT_STICKY means the system does not recreate the service after killing
		// it unless start requests are pending.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			int widget_request = extras.getInt("external_request", -1);
			if (widget_request != -1) {
				processExternalRequest(widget_request);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(headsetReceiver);
		} catch (IllegalArgumentException e) { // not registered when headsetControls is off
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			unregisterReceiver(mMediaButtonReceiver);
		} else {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager
					.unregisterMediaButtonEventReceiver(new ComponentName(this,
							MediaButtonReceiver.class));
		}
		// Sends the complete and flush broadcasts so a scrobbler closes the current song when the
		// service goes away.
		if (sharedPrefs.getBoolean("scrobbling", false)) {
			scrobbleToLastFM(LASTFM_COMPLETE); // finish song
			scrobbleToLastFM(LASTFM_FLUSH); // ensure any further unfinished
											// things are included
		}
		unlockWifi();
	}

	/**
	 * Pushes the current status, song and, if a player exists, progress straight away, so a newly
	 * attached screen shows the state without waiting for the next event.
	 */
	public void addListener(int key, MusicPlayerInterface service) {
		if (listeners.get(key) == null) {
			listeners.put(key, service);
		}
		service.onSongUpdate(getStatus(), cursor.getCurrentSong());
		if (currentPlayer != null) {
			service.onProgressUpdate(currentPlayer.getCurrentPosition(),
					currentPlayer.getDuration());
		}
	}

	public void removeListener(int key) {
		if (listeners.get(key) != null) {
			listeners.remove(key);
		}
	}

	/**
	 * Binding within the same process hands callers the service object itself.
	 */
	public class LocalBinder extends Binder {
		public SongManagerService getService() {
			return SongManagerService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_HEADSET_PLUG is sticky, so registering delivers the last plug state at once;
			// skipping that first delivery keeps registration from pausing, while every later plug
			// or unplug pauses.
			if (!isInitialStickyBroadcast()) {
				pause();
			}
		}
	}

	/**
	 * The lock is created only if wifi is connected when the service is created; otherwise lock
	 * stays null and lockWifi and unlockWifi do nothing for the service's lifetime.
	 */
	private void setupWifiLock() {
		if (NetworkChecker.isConnectedToWifi(this)) {
			int mode = WifiManager.WIFI_MODE_FULL;
			// The high-performance wifi mode is only offered from HONEYCOMB_MR1. Older versions
			// use full mode.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				mode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			}
			lock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(mode, "zenvara_lock");
		}
	}

	/**
	 * The wifiLocked flag keeps acquire and release paired, so repeated lockWifi calls acquire the
	 * reference-counted lock once.
	 */
	private void lockWifi() {
		if (lock != null && !wifiLocked) {
			lock.acquire();
			wifiLocked = true;
		}
	}

	private void unlockWifi() {
		if (lock != null && wifiLocked) {
			try {
				// The flag is cleared before release, so it reads unlocked even if release throws.
				wifiLocked = false;
				lock.release();
			} catch (RuntimeException e) {
			}
		}
	}

	public int getStatus() {
		// Reports stopped whenever no player has been created, whatever status holds.
		return currentPlayer == null ? 4 : status;
	}

	/**
	 * Stops both players and drops any prebuffer before loading the cursor's current song, since a
	 * prebuffered song may belong to the old list.
	 */
	public void playNewCursor() {
		lockWifi();
		clean();
		final Song song = cursor.getCurrentSong();
		onSongUpdate(1, song);
	
		// Loading runs off the caller's thread because currentSongComplete can wait on threadLock
		// and on the player's prepareSong.
		new Thread(new Runnable() {
			@Override
			public void run() {
				currentSongComplete(song);
			}
		}).start();
	}

	/**
	 * Needs a non-null currentPlayer; reached from onPrepared, from promoting a prepared
	 * prebuffered player, and from the widget toggle while paused. A position of 0 scrobbles a
	 * start, any other a resume, and the foreground notification is raised before the player
	 * starts.
	 */
	public void beginPlayback() {
		lockWifi();
		currentPlayer.setSendUpdates(true);
		onSongUpdate(2, null);
		if (sharedPrefs.getBoolean("scrobbling", false) == true) {
			if (currentPlayer.getCurrentPosition() == 0) {
				scrobbleToLastFM(LASTFM_START); // song started
			} else {
				scrobbleToLastFM(LASTFM_PLAY); // song played
			}
		}
		cursor.saveSongPosition();
		Notifier.turnOnForeground(this, NOTIFY_ID, notificationManager,
				getNotification());
		currentPlayer.start();
	}

	/**
	 * Reloads the cursor's current song from scratch without announcing loading;
	 * processExternalRequest sends that status itself before calling.
	 */
	public void play() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				currentSongComplete(cursor.getCurrentSong());
			}
		}).start();
	}

	/**
	 * Listeners get paused status and the wifi lock is released even when no player exists.
	 */
	public void pause() {
		onSongUpdate(3, null);
		if (currentPlayer != null) {
			Notifier.turnOffForeground(this, NOTIFY_ID, notificationManager);
			currentPlayer.pause();
			if (sharedPrefs.getBoolean("scrobbling", false) == true) {
				scrobbleToLastFM(LASTFM_PAUSE); // song paused
			}
		}
		unlockWifi();
	}

	/**
	 * The scrobble broadcasts go out before the player stops, while its position can still be
	 * read.
	 */
	public void stop() {
		onSongUpdate(4, null);
		if (currentPlayer != null) {
			Notifier.turnOffForeground(this, NOTIFY_ID, notificationManager);
			if (sharedPrefs.getBoolean("scrobbling", false) == true) {
				scrobbleToLastFM(LASTFM_COMPLETE); // song completed
				scrobbleToLastFM(LASTFM_FLUSH); // ensure any further unfinished
												// things are included
			}
			currentPlayer.stop();
		}
		unlockWifi();
	}

	/**
	 * The cursor moves first, so listeners and widgets see the new song as loading at once; if the
	 * prebuffered player holds that song, currentSongComplete promotes it.
	 */
	public void next() {
		cursor.moveToNext();
		final Song song = cursor.getCurrentSong();
		onSongUpdate(1, song);
		new Thread(new Runnable() {
			@Override
			public void run() {
				currentSongComplete(song);
			}
		}).start();
	}


	/**
	 * A prebuffered player holds a song ahead of the current one, so it is dropped and
	 * prebuffering cleared, sending currentSongComplete down the fresh-load path.
	 */
	public void previous() {
		cursor.moveToPrevious();
		final Song song = cursor.getCurrentSong();
		onSongUpdate(1, song);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (nextPlayer != null) {
					nextPlayer.stop();
					nextPlayer = null;
					prebuffering = false;
				}
				currentSongComplete(song);
			}
		}).start();
	}

	/**
	 * Latest request wins: if next is pressed three times, threads A, B and C each record
	 * themselves and queue on the lock; lastThread ends as C, so A and B return on entering and
	 * only C's song loads. The finally releases the lock on every exit, including the early
	 * returns.
	 */
	private void currentSongComplete(final Song song) {
		final Thread currentThread = Thread.currentThread();
		lastThread = currentThread;
		try {
			try {
				threadLock.lockInterruptibly();
			} catch (InterruptedException ie) {

			}
			if (lastThread != currentThread) //check if there was a new request
				return;
			
			//now we are sure the current song is valid, free memory
			if (currentPlayer != null) {
				currentPlayer.stop();
			}

			// Each new song starts unshared.
			shared = false;
			lockWifi();
			Notifier.turnOnForeground(this, NOTIFY_ID, notificationManager,
					getNotification());
			// Listeners see zero progress and buffer before the new player sends its own reports.
			for (MusicPlayerInterface service : listeners.values()) {
				service.onProgressUpdate(0, 0);
				service.onBufferUpdate(0);
			}

			// Prebuffer path: the next player becomes current when it holds the song asked for. If
			// it is not prepared yet, onPrepared() starts it later. If it is already fully buffered,
			// prebuffering of the song after it starts right away. A next player holding another
			// song is stopped, and the song asked for loads fresh.
			if (prebuffering) {
				prebuffering = false;
				if (nextPlayer != null && nextPlayer.holds(song)) {
					currentPlayer = nextPlayer;
					nextPlayer = null;
					if (currentPlayer.isPrepared) {
						beginPlayback();
					}
					if (currentPlayer.fullyBuffered) {
						prepareNextPlayer();
					}
					return;
				}
				if (nextPlayer != null) {
					nextPlayer.stop();
					nextPlayer = null;
				}
			}

			// The song's account name selects the cloud service id, and CloudFactory builds the
			// matching player.
			String service = csDb.getServiceId(song.getAccountName());
			currentPlayer = CloudFactory.getService(service.toString(), this);
			currentPlayer.setService(this);

			// A status of 4 after creation or after prepareSong means the player gave up, so
			// playback is not attempted.
			if (currentPlayer.getStatus() == 4) {
				return;
			}

			currentPlayer.prepareSong(song);
			if (currentPlayer.getStatus() == 4) {
				return;
			}
			currentPlayer.playSong(song);

		} finally {
			threadLock.unlock();
		}
	}

	/**
	 * Players are stopped but not cleared, so getStatus still reads status afterwards.
	 */
	public void clean() {
		if (currentPlayer != null) {
			currentPlayer.stop();
		}
		if (nextPlayer != null) {
			nextPlayer.stop();
		}
		prebuffering = false;
	}

	public void seekTo(int i) {
		if (currentPlayer.getDuration() - currentPlayer.getCurrentPosition() > i) {
			currentPlayer.seekTo(i);
		} else {
			currentPlayer.seekTo(i);
		}
	}

	/**
	 * synchronized plus the prebuffering flag allow one prebuffer at a time. The following song
	 * comes from getNextSong without moving the cursor, and any older next player is stopped and
	 * replaced; with repeat 1 the flag is reset so a later call can try again.
	 */
	public synchronized void prepareNextPlayer() {
		if (prebuffering) {
			return;
		}
		prebuffering = true;
		Song next;
		cursor.getCurrentSong();
		// repeat one needs no prebuffered next song
		if (repeat == 1) {
			prebuffering = false;
			return;
		}
		next = cursor.getNextSong();
		if (nextPlayer != null) {
			nextPlayer.stop();
		}
		String service = csDb.getServiceId(next.getAccountName());
		nextPlayer = CloudFactory.getService(service.toString(), this);
		nextPlayer.setService(this);
		nextPlayer.prepareSong(next);
		nextPlayer.playSong(next);
	}

	/**
	 * Compares song ids with the cursor's current song, so a prebuffering player that finishes
	 * preparing the following song does not start playback.
	 */
	public void onPrepared(Song song) {
		if (song.getSongId().equals(cursor.getCurrentSong().getSongId())) {
			beginPlayback();
		}
	}

	/**
	 * Example: with repeat 3 on the last song the cursor moves, status 4 goes out with the new
	 * current song and nothing loads; repeat 1 reloads the same song, and repeat 2 or a non-last
	 * song under 3 moves on and loads the next.
	 */
	public void songFinished() {
		
		// With repeat 3, finishing the last song stops playback and shows stopped. The cursor still
		// moves on, so the next play starts from the following song.
		if (repeat == 3 && cursor.isLastSong()) {
			Notifier.turnOffForeground(this, NOTIFY_ID, notificationManager);
			cursor.moveToNext();
			onSongUpdate(4, cursor.getCurrentSong());
			unlockWifi();
		} else {
			Song song = cursor.getCurrentSong();
			if (repeat != 1) {
				cursor.moveToNext();
				song = cursor.getCurrentSong();
			}
			final Song newSong = song;
			onSongUpdate(1, song);

			new Thread(new Runnable() {
				@Override
				public void run() {
					currentSongComplete(newSong);
				}
			}).start();
		}
	}

	@Override
	public void onSongUpdate(int i, Song song) {
		// The status is stored even when song is null; the widgets then keep their old text and
		// art and change only the button state.
		status = i;
		for (MusicPlayerInterface service : listeners.values()) {
			service.onSongUpdate(i, song);
		}
		updateWidgetsAsync(i, song);
	}

	@Override
	public void onError(String message) {
		// Listeners get the message first, then a stopped status through onSongUpdate, which also
		// refreshes the widgets.
		for (MusicPlayerInterface service : listeners.values()) {
			service.onError(message);
		}
		Notifier.turnOffForeground(this, NOTIFY_ID, notificationManager);
		Song currentSong = cursor.getCurrentSong();
		onSongUpdate(4, currentSong);
	}

	@Override
	public void onBufferUpdate(int amount) {
		for (MusicPlayerInterface service : listeners.values()) {
			service.onBufferUpdate(amount);
		}
	}

	@Override
	public void onProgressUpdate(int currentMillisecond, int totalMilliseconds) {
		for (MusicPlayerInterface service : listeners.values()) {
			service.onProgressUpdate(currentMillisecond, totalMilliseconds);
		}
	}

	/**
	 * FLAG_NO_CLEAR keeps the notification from being dismissed; a tap opens MusicPlayerActivity
	 * with start_song false, and CLEAR_TOP with SINGLE_TOP reuses an open instance. The text is
	 * the current song's artist and title.
	 */
	private Notification getNotification() {
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, null, when);
		notification.flags |= Notification.FLAG_NO_CLEAR;
		Intent notification_intent = new Intent(this, MusicPlayerActivity.class);
		notification_intent.putExtra("start_song", false);
		notification_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notification_intent, 0);
		Song song = cursor.getCurrentSong();
		notification.setLatestEventInfo(this, "ZenvaRa", song.getArtist()
				+ " - " + song.getTitle(), contentIntent);
		return notification;
	}

	/**
	 * The toggled value is saved as the string true or false and passed to the cursor; an existing
	 * prebuffered player is rebuilt because the following song may now differ.
	 */
	public boolean toggleRandom() {
		random = !random;
		sharedPrefs.put("random", random == true ? "true" : "false");
		cursor.toggleRandom(random);
		if (nextPlayer != null) {
			nextPlayer.stop();
			nextPlayer = null;
			prebuffering = false;
			prepareNextPlayer();
		}
		return random;
	}

	public int toggleRepeat() {
		// cycles 3 -> 2 -> 1 -> 3
		if (repeat == 3) {
			repeat = 2;
		} else if (repeat == 2) {
			repeat = 1;
		} else {
			repeat = 3;
		}
		// Saved as a string under repeat_new; switching to 1 makes the rebuild return at once,
		// leaving no prebuffered player.
		sharedPrefs.put("repeat_new", Integer.toString(repeat));
		if (nextPlayer != null) {
			nextPlayer.stop();
			nextPlayer = null;
			prebuffering = false;
			prepareNextPlayer();
		}
		return repeat;
	}

	public void setShared(boolean share) {
		shared = share;
	}

	/**
	 * Requests 1 to 3 are ignored while the cursor holds no underlying cursor; 4 and any unknown
	 * code stop. For toggle, stopped announces loading and plays, paused resumes, playing pauses,
	 * and loading does nothing.
	 */
	private void processExternalRequest(int request) {
		switch (request) {
		case 1: // toggle play/pause
			if (cursor.getCursor() != null) {
				int state = getStatus();
				if (state == 4) {
					onSongUpdate(1, null);
					play();
				} else if (state == 3) {
					beginPlayback();
				} else if (state == 2) {
					pause();
				}
			}
			break;
		case 2: // next
			if (cursor.getCursor() != null) {
				next();
			}
			break;
		case 3: // previous
			if (cursor.getCursor() != null) {
				previous();
			}
			break;
		case 4: // stop
			stop();
			break;
		case 5: // refresh widgets
			updateWidgetsAsync(getStatus(), cursor.getCurrentSong());
			break;
		default:
			stop();
			break;
		}
	}

	/**
	 * Used only by the pre-Honeycomb registration in onCreate and onDestroy.
	 */
	private final MediaButtonReceiver mMediaButtonReceiver = new MediaButtonReceiver();
	private BroadcastReceiver headsetReceiver = new HeadsetReceiver();

	/** One worker at a time, so the widgets show the states in the order they came. */
	private final ExecutorService widgetWorker = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	/**
	 * Runs on the widget worker because building widget views reads the database and decodes album
	 * art files.
	 */
	private void updateWidgetsAsync(final int state, final Song song) {
		// With no core threads and a maximum of one, at most one worker runs the queued updates,
		// and it ends after one idle second, to be recreated for the next task.
		widgetWorker.execute(new Runnable() {
			public void run() {
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(getApplicationContext());
				// Without a widget manager there is nothing to update.
				if (appWidgetManager == null) {
					return;
				}

				// Each of the three widget providers gets the same state and song.
				ComponentName thisWidget1x1 = new ComponentName(
						SongManagerService.this, WidgetProvider1x1.class);
				updateWidget(appWidgetManager, thisWidget1x1, state, song);

				ComponentName thisWidget4x1 = new ComponentName(
						SongManagerService.this, WidgetProvider4x1.class);
				updateWidget(appWidgetManager, thisWidget4x1, state, song);

				ComponentName thisWidget4x4 = new ComponentName(
						SongManagerService.this, WidgetProvider4x4.class);
				updateWidget(appWidgetManager, thisWidget4x4, state, song);

			}
		});
	}

	private void updateWidget(AppWidgetManager appWidgetManager,
			ComponentName thisWidget, int state, Song song) {
		// Each placed widget's layout comes from its provider's initialLayout, which picks the
		// branch below.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int i = 0; i < appWidgetIds.length; i++) {
			AppWidgetProviderInfo info = appWidgetManager
					.getAppWidgetInfo(appWidgetIds[i]);
			int layout = info.initialLayout;
			RemoteViews remoteViews = new RemoteViews(getApplicationContext()
					.getPackageName(), layout);

			// The 4x1 and 4x4 layouts set text and next and previous buttons, then fall into the
			// 1x1 section for play or pause and art; an unknown layout sets nothing but is still
			// pushed.
			switch (layout) {
			case R.layout.widget_4x1:
			case R.layout.widget_4x4:
				if (song != null) {
					remoteViews.setTextViewText(R.id.widget_current_song,
							song.getTitle());
					remoteViews.setTextViewText(
							R.id.widget_current_artist_album,
							song.getAlbum() + " - " + song.getArtist());
				}

				// next song
				Intent intent = new Intent(this, SongManagerService.class);
				intent.putExtra("external_request", 2);
				// Distinct request codes 1, 2 and 3 keep the service PendingIntents apart, since
				// intents differing only in extras would otherwise match and share one.
				PendingIntent pendingIntent = PendingIntent.getService(this, 2,
						intent, 0);
				remoteViews.setOnClickPendingIntent(R.id.widget_media_next,
						pendingIntent);

				// previous song
				Intent intent2 = new Intent(this, SongManagerService.class);
				intent2.putExtra("external_request", 3);
				pendingIntent = PendingIntent.getService(this, 3, intent2, 0);
				remoteViews.setOnClickPendingIntent(R.id.widget_media_prev,
						pendingIntent);
				// falls through to the shared play/pause and art setup
			case R.layout.widget_1x1:
				// toggle play/pause
				Intent pauseIntent = new Intent(this, SongManagerService.class);
				pauseIntent.putExtra("external_request", 1);
				pendingIntent = PendingIntent.getService(this, 1, pauseIntent,
						0);
				remoteViews.setOnClickPendingIntent(R.id.widget_media_play_pause,
						pendingIntent);

				// open MediaListActivity
				Intent musicPlayerIntent = new Intent(this,
						MediaListActivity.class);
				musicPlayerIntent.putExtra("start_song", false);
				pendingIntent = PendingIntent.getActivity(this, 3,
						musicPlayerIntent, 0);
				remoteViews.setOnClickPendingIntent(R.id.widget_art,
						pendingIntent);

				if (song != null) {
					// An album named Unknown, or one with no art path in the database, gets the
					// placeholder image without decoding a file.
					if (song.getAlbum().equals("Unknown")) {
						remoteViews.setImageViewResource(R.id.widget_art,
								R.drawable.unknown_album);
					} else {
						String album_path = musicDb.getAlbumArtFilePath(
								song.getArtist(), song.getAlbum());
						if (album_path == null) {
							remoteViews.setImageViewResource(R.id.widget_art,
									R.drawable.unknown_album);
						} else {
							Bitmap bmp = BitmapFactory.decodeFile(album_path);
							remoteViews.setImageViewBitmap(R.id.widget_art, bmp);
						}
					}
				}

				// Playing shows the pause icon, paused or stopped the play icon, and loading or
				// any other state hides the button behind the throbber.
				switch (state) {
				case 2:
					remoteViews.setViewVisibility(
							R.id.widget_media_throbber, View.GONE);
					remoteViews.setViewVisibility(
							R.id.widget_media_play_pause, View.VISIBLE);
					remoteViews.setImageViewResource(
							R.id.widget_media_play_pause,
							R.drawable.ic_media_pause);
					break;
				case 3:
				case 4:
					remoteViews.setViewVisibility(
							R.id.widget_media_throbber, View.GONE);
					remoteViews.setViewVisibility(
							R.id.widget_media_play_pause, View.VISIBLE);
					remoteViews.setImageViewResource(
							R.id.widget_media_play_pause,
							R.drawable.ic_media_play);
					break;
				default:
					remoteViews.setViewVisibility(
							R.id.widget_media_throbber, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.widget_media_play_pause,
							View.GONE);
					break;

				}
				break;
			}
			// Updating by component name pushes these views to every instance of the provider, not
			// only the id in hand.
			appWidgetManager.updateAppWidget(thisWidget, remoteViews);
		}
	}

	/**
	 * Song data comes from the cursor and position from the current player, 0 without one; the
	 * pause, play and start branches also read the player's duration, so their callers check for a
	 * player first.
	 */
	private void scrobbleToLastFM(int action) {

		Intent i;
		Song song = cursor.getCurrentSong();
		Long currentPosition = 0l;

		if (currentPlayer != null) {
			currentPosition = (long) currentPlayer.getCurrentPosition();
		}

		switch (action) {
		case LASTFM_PAUSE:
			i = new Intent("fm.last.android.playbackpaused");
			i.putExtra("playing", false);
			i.putExtra("artist", song.getArtist());
			i.putExtra("album", song.getAlbum());
			i.putExtra("track", song.getTitle());
			i.putExtra("position", currentPosition);
			i.putExtra("duration", (long) currentPlayer.getDuration());
			break;
		case LASTFM_PLAY:
			i = new Intent("fm.last.android.metachanged");
			i.putExtra("playing", true);
			i.putExtra("position", currentPosition);
			i.putExtra("artist", song.getArtist());
			i.putExtra("album", song.getAlbum());
			i.putExtra("track", song.getTitle());
			i.putExtra("duration", (long) currentPlayer.getDuration());
			break;
		case LASTFM_START:
			i = new Intent("fm.last.android.metachanged");
			i.putExtra("playing", true);
			i.putExtra("artist", song.getArtist());
			i.putExtra("album", song.getAlbum());
			i.putExtra("track", song.getTitle());
			i.putExtra("duration", (long) currentPlayer.getDuration());
			break;
		case LASTFM_COMPLETE:
			i = new Intent("fm.last.android.playbackcomplete");
			// The complete broadcast carries no extras.
			break;
		case LASTFM_FLUSH:
		default:
			i = new Intent("fm.last.android.scrobbler.FLUSH");
			i.putExtra("playing", false);
			break;
		}
		sendBroadcast(i);
	}

	/**
	 * Ringing or an active call while playing pauses; no call state resumes playback.
	 */
	private void setupPhoneListener() {
		TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		PhoneStateListener pListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					if (getStatus() == 2) {
						pause();
					}
				default:
				}
			}
		};
		teleManager.listen(pListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
}
