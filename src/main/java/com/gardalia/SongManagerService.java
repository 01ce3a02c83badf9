/*
 * Plays a queue of songs taken from a database cursor, handing the actual playback to
 * CloudMusicPlayer objects that CloudFactory builds from each song's account. A start intent or a
 * widget request describes the list; setCursor turns that into the cursor, and the cursor's
 * current row is the current song. playCurrentSong, startSong and currentSongComplete drive
 * current_cs, while prepareNextService builds next_cs on a background thread, and
 * currentSongComplete promotes it when prebuffering is set. Receivers for the prepared, complete
 * and prep-next actions feed player events back into these methods. Each song change is announced
 * by a sticky CHANGE_SONG broadcast and a foreground notification, and a Wi-Fi lock is held while
 * playback is active.
 */
package com.gardalia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zenvara.clouds.CloudFactory;
import com.zenvara.database.CloudServiceDb;
import com.zenvara.database.MusicDb;
import com.zenvara.database.PlaylistDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.receiver.MediaButtonReceiver;
import com.zenvara.util.NetworkChecker;
import com.zenvara.util.Notifier;

public class SongManagerService extends Service {

	/**
	 * Returned by onBind so that clients in the same process get the service object itself and
	 * call its public methods directly.
	 */
	public class LocalBinder extends Binder {
		public SongManagerService getService() {
			return SongManagerService.this;
		}
	}

	/**
	 * Values for the "status" extra of the change-song broadcast; the code here sends only PLAYING
	 * and PAUSED.
	 */
	public static final int PLAYING = 1;
	public static final int PAUSED = 2;
	public static final int STOPPED = 3;
	public static final int UNKNOWN = 4;

	/**
	 * Action codes for the "widget_request" start extra and for performReceiverAction.
	 */
	public static final int WIDGET_PLAY_PREVIOUS = 0;
	public static final int WIDGET_PLAY_NEXT = 1;
	public static final int WIDGET_PLAY_PAUSE = 2;

	/**
	 * Selectors for scrobbleToLastFM; its switch has no case for LASTFM_FLUSH, so that value
	 * reaches the default flush branch.
	 */
	private static final int LASTFM_PAUSE = 1;
	private static final int LASTFM_PLAY = 2;
	private static final int LASTFM_START = 3;
	private static final int LASTFM_COMPLETE = 4;
	private static final int LASTFM_FLUSH = 5;

	/**
	 * Action of the sticky broadcast that carries artist, title, album, reset_info, is_ready and
	 * status; skips remove it first so a late receiver never sees the previous song.
	 */
	public static final String SERVICE_CHANGE_SONG = "com.ZenvaRa.CHANGE_SONG";

	private static final String SERVICE_PREFIX = "com.ZenvaRa.";
	/**
	 * Id of the one foreground notification that is turned on and off around play, pause and
	 * completion.
	 */
	private static final int NOTIFY_ID = 1;

	/**
	 * current_cs plays the current row; next_cs is prepared ahead for the following row and
	 * replaces current_cs in currentSongComplete while prebuffering is true.
	 */
	private CloudMusicPlayer current_cs = null;
	private CloudMusicPlayer next_cs = null;

	private MusicDb musicDb;
	private CloudServiceDb csDb;
	private PlaylistDb playlistDb;
	private SongBank bank;
	private SharedPrefsDb sharedPrefs;
	private CacheManager cacheManager;
	/**
	 * Taken from the start intent and used only by setCursor for the search (-14) and folder (-13)
	 * lists.
	 */
	private String searchString, folderPath;

	private Cursor cursor = null;
	public Song song = null;
	public boolean random = false;
	// repeat: 1 = repeat one, 2 = repeat all, 3 = repeat off
	public int repeat = 3;
	public boolean shared = false;
	/**
	 * True until the first startSong; that first pass keeps song_id and position from the start
	 * intent instead of reading them back from the cursor.
	 */
	private boolean virgin = true;

	private NotificationManager notification_manager;

	/**
	 * list_type picks the query in setCursor; position, song_id and playlist_id locate the
	 * starting row and are saved through SongBank on each start.
	 */
	int list_type, position, song_id, playlist_id;

	private BroadcastReceiver prepNextReceiver = new PrepNextReceiver();
	private BroadcastReceiver preparedReceiver = new PreparedReceiver();
	private BroadcastReceiver completeReceiver = new CompleteReceiver();
	private BroadcastReceiver headsetReceiver = new HeadsetReceiver();
	private BroadcastReceiver mediaButtonReceiver = new MediaButtonReceiver();

	/**
	 * prebuffering is true from the moment prepareNextService begins building next_cs until a skip
	 * or completion consumes or clears it; current_song_cached feeds the is_ready extra.
	 */
	public boolean prebuffering = false, current_song_cached = false;
	/**
	 * Set only when a call pauses playback, so the return to idle resumes only what the call
	 * paused.
	 */
	private boolean pausedFromCall = false;
	/**
	 * lock stays null unless the device was on Wi-Fi at onCreate; wifiLocked keeps acquire and
	 * release from being repeated.
	 */
	private WifiManager.WifiLock lock = null;
	private boolean wifiLocked = false;

	private final IBinder mBinder = new LocalBinder();

	/**
	 * All database wrappers share the application's database helper; the three player-event
	 * receivers registered here are unregistered in onDestroy.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// load db
		musicDb = new MusicDb(((ZenvaRa) getApplication()).getDbHelper());
		csDb = new CloudServiceDb(((ZenvaRa) getApplication()).getDbHelper());
		playlistDb = new PlaylistDb(((ZenvaRa) getApplication()).getDbHelper());
		sharedPrefs = new SharedPrefsDb(((ZenvaRa) getApplication()).getDbHelper());
		cacheManager = new CacheManager(this);

		// set receivers
		registerReceiver(prepNextReceiver, new IntentFilter("com.ZenvaRa.PREP_NEXT"));
		registerReceiver(preparedReceiver, new IntentFilter("com.ZenvaRa.PREPARED"));
		registerReceiver(completeReceiver, new IntentFilter("com.ZenvaRa.COMPLETE"));
		// The headset receiver is registered only when the headsetControls setting is on (default
		// on), which is why onDestroy guards its unregister.
		if (sharedPrefs.getBoolean("headsetControls", true))
			registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		notification_manager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);

		// retrieve song settings from sharedprefs
		random = sharedPrefs.getBoolean("random", false);
		// Repeat defaults to 3 (off) and is kept under "repeat_new", the same key toggleRepeat
		// writes.
		repeat = sharedPrefs.getInt("repeat_new", 3);
		shared = false;

		// Both are set up once per service instance; the Wi-Fi lock exists only if Wi-Fi was
		// connected at this moment.
		setupPhoneListener();
		setupWifiLock();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects extras holding either widget_request or start_song with a list description; -1
		// below means no widget request.
		Bundle extras = intent.getExtras();

		int widget = extras.getInt("widget_request", -1);
		if (widget != -1) {
			playFromWidget(widget);
		} else if (extras.getBoolean("start_song")) {
			list_type = extras.getInt("list_type");
			position = extras.getInt("position");
			song_id = extras.getInt("song_id");
			playlist_id = extras.getInt("playlist_id");
			searchString = extras.getString("search_string");
			folderPath = extras.getString("folder_path");

			// Inside a playlist the passed song_id is a playlist entry id, so it is mapped to the
			// real song id before the cursor is built.
			if (playlist_id != 0) {
				song_id = playlistDb.getSongIdFromPlaylistId(song_id);
			}

			// get new cursor
			shared = false;
			setCursor(list_type, position, song_id, playlist_id);

			// With random on, the cursor is built with the random flag, so the row is found by
			// scanning for song_id instead of trusting the list position.
			if (random) {
				resetCursorPosition();
			}

			// This branch only loads the song, its cache status and the Wi-Fi lock; nothing here
			// starts a player.
			song = getCurrentSong();
			setCachedStatus(null);
			lockWifi();
		}

		// the service is not recreated by the system after being killed
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void setupWifiLock() {
		if (NetworkChecker.isConnectedToWifi(this)) {
			int wifiMode;
			// High-performance mode needs API 12 or later; older devices fall back to the full
			// lock.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				wifiMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			else
				wifiMode = WifiManager.WIFI_MODE_FULL;
			lock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(wifiMode, "my_lock");
		}
	}

	private void lockWifi() {
		if (lock != null && !wifiLocked) {
			lock.acquire();
			wifiLocked = true;
		}
	}

	private void unlockWifi() {
		if (lock != null && wifiLocked) {
			try {
				// The flag is cleared before release, so even if release throws, the swallowed
				// exception leaves the service marked unlocked.
				wifiLocked = false;
				lock.release();
			} catch (java.lang.RuntimeException ignore) {
			}
		}
	}

	/**
	 * Flushes the scrobbler before stopping and releases the Wi-Fi lock even when there is no
	 * player.
	 */
	public void stopSong() {
		if (current_cs != null) {
			if (sharedPrefs.getBoolean("scrobbling", false))
				scrobbleToLastFM(LASTFM_FLUSH);
			current_cs.stop();
		}
		unlockWifi();
	}

	/**
	 * Leaves the foreground state before pausing; the PAUSED broadcast goes out even without a
	 * player.
	 */
	public void pauseSong() {
		if (current_cs != null) {
			Notifier.turnOffForeground(SongManagerService.this, NOTIFY_ID, notification_manager);
			current_cs.pause();
			
			if (sharedPrefs.getBoolean("scrobbling", false))
				scrobbleToLastFM(LASTFM_PAUSE);
		}
		broadcastChangeSong(false, PAUSED);
		unlockWifi();
	}

	// start the song (resuming paused songs, or starting songs after prepare)
	public boolean startSong(boolean broadcast, boolean reset_info) {
		lockWifi();
		if (song == null) {
			stopSelf();
		} else {
			// The condition reduces to reset_info or not prebuffering, so a plain resume while
			// prebuffering skips the scrobble; position 0 counts as a fresh start, and a failed
			// position query also does.
			if (current_cs != null && ((!prebuffering && !reset_info) || reset_info)
					&& sharedPrefs.getBoolean("scrobbling", false)) {
				try {
					if (current_cs.getCurrentPosition() == 0) {
						scrobbleToLastFM(LASTFM_START);
					} else {
						scrobbleToLastFM(LASTFM_PLAY);
					}
				} catch (Exception e) {
					scrobbleToLastFM(LASTFM_START);
				}
			}

			if (virgin) { // is this the first time going through the loop?
				virgin = false;
			} else {
				if (cursor == null) // case when we're in the widget, but no
									// songs played yet
					return false;

				// get new song
				try {
					// After the first pass, callers have already moved the cursor, so its row
					// supplies the song_id and position saved below.
					song_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					position = cursor.getPosition();
				} catch (Exception e) {
					return false;
				}
			}

			bank = new SongBank(this);
			// The saved entry is what playFromWidget restores when the service has no cursor.
			bank.saveLastPlayed(list_type, position, song_id, playlist_id);

			// With prebuffering and reset_info both true, only the bookkeeping above runs: no
			// notification, broadcast or start.
			if (!(prebuffering && reset_info)) {
				Notifier.turnOnForeground(SongManagerService.this, NOTIFY_ID, notification_manager,
						getNotification());

				if (broadcast)
					broadcastChangeSong(reset_info, PLAYING);

				if (current_cs == null) {
					stopSelf();
					return false;
				}

				// start the current service
				current_cs.setSendUpdates(true);
				current_cs.start();
			}
			return true;
		}
		return false;
	}

	/**
	 * A widget press on a service with no cursor rebuilds the queue from the last saved entry, and
	 * does nothing if none was saved.
	 */
	protected void playFromWidget(int widget) {
		if (cursor == null) {
			SongBank bank = new SongBank(this);
			SongBankItem bank_item = bank.getLastPlayed();
			if (bank_item == null)
				return;

			// get values from BankItem
			list_type = bank_item.getListType();
			position = bank_item.getPosition();
			song_id = bank_item.getSongId();
			playlist_id = bank_item.getPlaylistId();

			// get new cursor
			setCursor(list_type, position, song_id, playlist_id);
		}

		if (random) {
			resetCursorPosition();
		}

		shared = false;
		setCachedStatus(null);

		// Any code other than previous or next is treated as play/pause.
		switch (widget) {
		case WIDGET_PLAY_PREVIOUS:
			widgetPlayPrevious();
			break;

		case WIDGET_PLAY_NEXT:
			widgetPlayNext();
			break;

		default:
			widgetTogglePlayPause();
		}
	}

	/**
	 * Restarts the cursor's song from the beginning with a new player; next_cs is left as it is.
	 */
	public void playCurrentSong() {
		lockWifi();
		broadcastChangeSong(false, PLAYING);
		if (current_cs != null) {
			current_cs.stop();
		}

		Notifier.turnOnForeground(SongManagerService.this, NOTIFY_ID, notification_manager,
				getNotification());

		String service_id;
		// The account name "local" maps straight to the local service id; other accounts are
		// looked up in csDb.
		if (song.getAccountName().equals("local")) {
			service_id = "local";
		} else {
			service_id = csDb.getServiceId(song.getAccountName());
		}
		current_cs = CloudFactory.getService(service_id.toString(), SongManagerService.this);

		current_cs.prepareSong(song);
		current_cs.playSong(song); // in event the song has been prepared in a
									// prev. state, we start it manually rather
									// than relying
									// on the preparedReceiver to start the song
	}

	// called when skipping to the next song
	public void playNextSong() {
		// repeat one: don't use the prebuffered player
		if (repeat == 1) {
			prebuffering = false;
		}

		// only if last song and repeat off, clear prebuffering flag
		if (repeat == 3 && isLastSong()) {
			prebuffering = false;
		}

		// Removing the sticky broadcast before the new one keeps a late receiver from getting the
		// outgoing song; currentSongComplete then promotes next_cs or builds a new player,
		// depending on prebuffering.
		getApplicationContext().removeStickyBroadcast(new Intent(SongManagerService.SERVICE_CHANGE_SONG));
		broadcastChangeSong(false, PLAYING);
		currentSongComplete();
	}

	/**
	 * Callers move the cursor back first; both players are discarded because next_cs was prepared
	 * for the row after the old song, and a new player is always built.
	 */
	public synchronized void playPreviousSong() {
		getApplicationContext().removeStickyBroadcast(new Intent(SongManagerService.SERVICE_CHANGE_SONG));

		prebuffering = false;
		song = getCurrentSong();

		broadcastChangeSong(false, PLAYING);
		Notifier.turnOnForeground(SongManagerService.this, NOTIFY_ID, notification_manager,
				getNotification());

		// clear players
		if (current_cs != null) {
			current_cs.stop();
			current_cs = null;
		}
		if (next_cs != null) {
			next_cs.stop();
			next_cs = null;
		}

		String service_id = csDb.getServiceId(song.getAccountName());
		current_cs = CloudFactory.getService(service_id.toString(), SongManagerService.this);

		current_cs.setSendUpdates(true);
		// The id is captured before prepareSong, so if the song field no longer has that id
		// afterwards, the now stale playSong call is skipped.
		String id = song.getSongId();
		current_cs.prepareSong(song);

		if (id.equals(song.getSongId())) { // maintains integrity of which song
											// to play
			current_cs.playSong(song); // in event the song has been prepared
										// in a prev. state
		}
	}

	public boolean isPlaying() {
		// Without a player this is false; otherwise it is true only when the player's getStatus
		// returns 2.
		return current_cs == null ? false : current_cs.getStatus() == 2;
	}

	public boolean isPrepared() {
		return current_cs == null ? false : current_cs.isPrepared;
	}

	public boolean isNextPrepared() {
		return next_cs != null ? next_cs.isPrepared : false;
	}

	/**
	 * Passes the target straight to the current player, so current_cs must not be null.
	 */
	public void seekTo(int to) {
		// if the seek is within current buffer usually
		if (current_cs.getDuration() - current_cs.getCurrentPosition() > to) {
			current_cs.seekTo(to);
		} else {
			current_cs.seekTo(to);
		}
	}

	/**
	 * Callers move the cursor first; song is reloaded from it and the notification updated before
	 * the player changes.
	 */
	public synchronized void currentSongComplete() {
		song = getCurrentSong();
		shared = false;
		Notifier.turnOnForeground(SongManagerService.this, NOTIFY_ID, notification_manager,
				getNotification());

		try {
			// Any exception here, including one from a null current_cs, is swallowed and ends the
			// method with no new player.
			current_cs.stop(); // ensure that we clean everything up
			current_cs = null;

			if (prebuffering) {
				prebuffering = false; // toggle prebuffering flag
				if (next_cs != null) {
					current_cs = next_cs;
					next_cs = null;

					// An unprepared promoted player is started later by PreparedReceiver, once its
					// prepared event names the now-current song.
					if (current_cs.isPrepared)
						startSong(false, true);
				}
			} else {
				String service_id = csDb.getServiceId(song.getAccountName());

				current_cs = CloudFactory.getService(service_id.toString(), SongManagerService.this);
				String id = song.getSongId();
				current_cs.prepareSong(song);

				if (!id.equals(song.getSongId())) { // maintains integrity of
													// which song to play
					return;
				}
				current_cs.playSong(song); // in event the song has been
											// prepared in a prev. state
			}
			// Runs for both the promoted and the freshly built player, but not after the early
			// return above.
			current_cs.setSendUpdates(true);
		} catch (Exception e) {

		}
	}

	// instructs service to prepare the next service
	public void prepareNextService() {
		// Runs on its own thread and shares the cursor and the song field with the main thread. It
		// holds the service's lock, as the main thread's cursor moves and reads and its player
		// swaps do, so none of them sees the cursor stepped ahead, or prebuffering set before the
		// next player is built. It steps the cursor forward to read the next song, then steps
		// back, so the cursor ends on the row where it began. From the last of 3 rows, next wraps
		// to row 0 and previous wraps back to row 2.
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (SongManagerService.this) {
					// Set first so that a completion while next_cs is building still takes the
					// promotion path.
					prebuffering = true;
					// With repeat one the next player is prepared for the same song.
					Song next_song = song;

					// instantiates next cloud service
					if (repeat != 1) { // not prepping the
										// first song when
										// single
						// get next song in series
						moveToNextSong();
						next_song = getCurrentSong();
						moveToPreviousSong();
					}

					// The old next player is stopped before its reference is replaced.
					if (next_cs != null) {
						next_cs.stop();
					}

					String service_id = csDb.getServiceId(next_song
							.getAccountName());
					next_cs = CloudFactory.getService(service_id.toString(), SongManagerService.this);
					// The check compares the current song's id, not next_song's, so a change of
					// current song while preparing skips playSong on the next player.
					String id = song.getSongId();
					next_cs.prepareSong(next_song);

					if (!id.equals(song.getSongId())) { // maintains integrity of
														// which
														// song to play
						return;
					}
					next_cs.playSong(next_song); // in event the song has been
													// prepared
					// in a prev. state
				}
			}
		}).start();
	}

	/**
	 * Stops and drops both players and clears prebuffering, under the service lock used by the
	 * cursor and swap methods.
	 */
	public synchronized void clean() {
		if (current_cs != null) {
			current_cs.stop();
			current_cs = null;
		}
		if (next_cs != null) {
			next_cs.stop();
			next_cs = null;
		}
		prebuffering = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(prepNextReceiver);
		unregisterReceiver(preparedReceiver);
		unregisterReceiver(completeReceiver);
		// only registered when headset controls are enabled
		try {
			unregisterReceiver(headsetReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(mediaButtonReceiver);
		} catch (Exception e) {
		}

		try {
			// Guarded because the pause scrobble reads song and current_cs, either of which may be
			// null here.
			if (sharedPrefs.getBoolean("scrobbling", false))
				scrobbleToLastFM(LASTFM_PAUSE);
		} catch (Exception e) {
		}

		unlockWifi();
	}

	/**
	 * Requires a non-null song for the artist and title text; FLAG_NO_CLEAR keeps the notification
	 * from being cleared with the others.
	 */
	public Notification getNotification() {
		// Set icon, text and time for ticker.
		int icon = R.drawable.icon;
		CharSequence tickerText = null;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		notification.flags |= Notification.FLAG_NO_CLEAR;

		// Intent and pending intent
		Intent notification_intent = new Intent(this, MusicPlayerActivity.class);
		notification_intent.putExtra("start_song", false);
		// CLEAR_TOP with SINGLE_TOP brings an existing MusicPlayerActivity forward instead of
		// stacking a new one; start_song is false.
		notification_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pending_intent = PendingIntent.getActivity(this, 0, notification_intent, 0);

		// Set notification info
		CharSequence contentTitle = "ZenvaRa";
		CharSequence contentText = song.getArtist() + " - " + song.getTitle();
		notification.setLatestEventInfo(SongManagerService.this, contentTitle, contentText,
				pending_intent);

		return notification;
	}

	/**
	 * Rebuilds the cursor with the new flag at the old position, then rescans for song_id so the
	 * same song stays current; needs a non-null cursor.
	 */
	public synchronized boolean toggleRandom() {
		random = !random;
		sharedPrefs.put("random", random ? "true" : "false");

		setCursor(list_type, cursor.getPosition(), song_id, playlist_id);

		resetCursorPosition();

		// The next row differs after a reorder, so a prepared next player is discarded and
		// prepared again; nothing is prepared if none existed.
		if (next_cs != null) {
			next_cs.stop();
			next_cs = null;
			prepareNextService();
		}

		return random;
	}

	public synchronized int toggleRepeat() {
		// Cycles off (3) to all (2) to one (1) and back to off.
		if (repeat == 3)
			repeat = 2;
		else if (repeat == 2)
			repeat = 1;
		else
			repeat = 3;
		sharedPrefs.put("repeat_new", Integer.toString(repeat));

		// Repeat one prepares the same song as next, so any prepared next player is redone for the
		// new mode.
		if (next_cs != null) {
			next_cs.stop();
			next_cs = null;
			prepareNextService();
		}

		return repeat;
	}

	// doing this for user experience (ensuring that shared songs play when
	// rotated / paused)
	public void setShared(boolean share) {
		shared = share;
	}

	public void setCachedStatus(Song song) {
		// A null argument means the cursor's current song is checked.
		Song songToCheck = song != null ? song : getCurrentSong();

		current_song_cached = cacheManager.isSongCached(songToCheck);
	}

	/**
	 * Returns null when there is no cursor or the row cannot be read, for example a cursor past
	 * its last row; the local song_id shadows the field, which stays unchanged.
	 */
	public synchronized Song getCurrentSong() {
		Song current_song = null;
		if (cursor != null) {
			try {
				int song_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				current_song = musicDb.getSong(song_id);
			} catch (Exception e) {
			}
		}

		return current_song;
	}

	/**
	 * Wraps past the last row to the first; on an empty cursor moveToFirst fails and
	 * getCurrentSong then yields null.
	 */
	public synchronized void moveToNextSong() {
		cursor.moveToNext();
		if (cursor.isAfterLast()) {
			cursor.moveToFirst();
		}
	}

	public synchronized void moveToPreviousSong() {
		cursor.moveToPrevious();
		if (cursor.isBeforeFirst()) {
			cursor.moveToLast();
		}
	}

	/**
	 * Checks the cursor's order, so with random on it is the last row of the shuffled list.
	 */
	public synchronized boolean isLastSong() {
		return cursor.isLast();
	}

	/**
	 * Rebuilds the query at the same position and row id but does not rescan or update the song_id
	 * field; the cursor must sit on a valid row.
	 */
	public void resetCursor() {
		setCursor(list_type, cursor.getPosition(), cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
				playlist_id);
	}

	/**
	 * Closes the old cursor first, so any reference to it is invalid afterwards; an out-of-range
	 * position leaves the new cursor before the first row or after the last.
	 */
	private void setCursor(int list_type, int position, int song_id, int playlist_id) {
		if (cursor != null)
			cursor.close();

		switch (list_type) {
		case -14: // search
			cursor = musicDb.search(searchString, random);
			break;

		case -4: // all songs
			cursor = musicDb.getAllSongs(random);
			break;

		case -3: // album of song
			cursor = musicDb.getAllAlbumSongsBySong(song_id, random);
			break;

		case -2: // album of song and artist
			cursor = musicDb.getAllAlbumSongsBySongAndArtist(song_id, random);
			break;

		case -7: // artist songs
			cursor = musicDb.getAllSongsByArtistSong(song_id, random);
			break;

		case -13: // folder
			cursor = musicDb.getAllSongsInFolder(folderPath, random);
			break;

		case -5: // playlist
			cursor = playlistDb.getPlaylistSongs(playlist_id, random);
			break;
		}

		cursor.moveToPosition(position);
	}

	/**
	 * Linear scan for the song_id field; a match at row 5 sets position to 5 and leaves the cursor
	 * there, and no match leaves it past the end with position unchanged.
	 */
	private synchronized void resetCursorPosition() {
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (song_id == cursor.getLong(cursor.getColumnIndex("_id"))) {
				position = cursor.getPosition();
				break;
			}
			cursor.moveToNext();
		}
	}

	private void scrobbleToLastFM(int action) {
		Long curr_position;
		try {
			// A failed position query falls back to 0; duration is read below without that guard.
			curr_position = Long.valueOf(current_cs.getCurrentPosition());
		} catch (Exception e) {
			curr_position = Long.valueOf(0);
		}

		Intent i;
		String SERVICE = "fm.last.android.";
		switch (action) {
		case LASTFM_PAUSE: // pause song
			i = new Intent(SERVICE + "playbackpaused");
			i.putExtra("playing", false);
			i.putExtra("artist", song.getArtist());
			i.putExtra("album", song.getAlbum());
			i.putExtra("track", song.getTitle());
			i.putExtra("position", curr_position);
			i.putExtra("duration", Long.valueOf(current_cs.getDuration()));
			break;
		case LASTFM_COMPLETE: // complete song
			i = new Intent(SERVICE + "playbackcomplete");
			break;
		// Start and resume both send metachanged; only resume adds playing and position.
		case LASTFM_START: // start song
			i = new Intent(SERVICE + "metachanged");
			i.putExtra("artist", song.getArtist());
			i.putExtra("album", song.getAlbum());
			i.putExtra("track", song.getTitle());
			i.putExtra("duration", Long.valueOf(current_cs.getDuration()));
			break;
		case LASTFM_PLAY: // resume song
			i = new Intent(SERVICE + "metachanged");
			i.putExtra("playing", true);
			i.putExtra("artist", song.getArtist());
			i.putExtra("album", song.getAlbum());
			i.putExtra("track", song.getTitle());
			i.putExtra("position", curr_position);
			i.putExtra("duration", Long.valueOf(current_cs.getDuration()));
			break;
		default: // stop / prev / next song
			i = new Intent("fm.last.android.scrobbler.FLUSH");
			i.putExtra("playing", false);
			break;
		}

		sendBroadcast(i);
	}

	/**
	 * Same mapping as playFromWidget, but unknown codes are ignored, and the cursor and shared
	 * flag are left untouched.
	 */
	public void performReceiverAction(int action) {
		switch (action) {
		case WIDGET_PLAY_PREVIOUS:
			widgetPlayPrevious();
			break;

		case WIDGET_PLAY_PAUSE:
			widgetTogglePlayPause();
			break;

		case WIDGET_PLAY_NEXT:
			widgetPlayNext();
			break;

		default:
			break;
		}
	}

	// determines whether to play or pause the current song
	private void widgetTogglePlayPause() {
		// With a player and a song this toggles; otherwise the cursor's song is loaded and started
		// on a new player.
		if (current_cs != null && song != null) {
			if (isPlaying()) {
				pauseSong();
			} else {
				startSong(true, false);
			}
		} else {
			song = getCurrentSong();
			setCachedStatus(song);
			playCurrentSong();
		}
	}

	private void widgetPlayNext() {
		if (current_cs != null && song != null) {
			// if current song isn't prepared, don't allow prebuffering
			if (!isPrepared()) {
				prebuffering = false;
			}

			// Stopping flushes the scrobbler and releases the Wi-Fi lock before the cursor
			// advances with wrap-around.
			stopSong();
			moveToNextSong();

			song = getCurrentSong();
			setCachedStatus(song);

			playNextSong();
		} else {
			moveToNextSong();

			song = getCurrentSong();
			setCachedStatus(song);

			playCurrentSong();
		}
	}

	private void widgetPlayPrevious() {
		// more than 10 secs into the current song, restart current song
		if (current_cs != null && current_cs.getCurrentPosition() > 10000) {
			playCurrentSong();
		} else {
			if (!isPrepared()) {
				prebuffering = false;
			}

			stopSong();
			moveToPreviousSong();

			song = getCurrentSong();
			setCachedStatus(song);

			playPreviousSong();
		}
	}

	private void broadcastChangeSong(boolean reset_info, int status) {
		// Reassigns song from the cursor; is_ready is true for a local song, a cached song or a
		// prepared player.
		song = getCurrentSong();

		Intent completeBroadcast = new Intent(SongManagerService.SERVICE_CHANGE_SONG);
		completeBroadcast.putExtra("artist", song.getArtist());
		completeBroadcast.putExtra("title", song.getTitle());
		completeBroadcast.putExtra("album", song.getAlbum());
		completeBroadcast.putExtra("reset_info", reset_info);
		completeBroadcast.putExtra("is_ready", song.isLocal() || current_song_cached || isPrepared());
		completeBroadcast.putExtra("status", status);
		// Sticky, so a receiver that registers later still gets the latest song and status at
		// once.
		getApplicationContext().sendStickyBroadcast(completeBroadcast);
	}

	private void setupPhoneListener() {
		TelephonyManager telephony_manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		PhoneStateListener listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Ringing or off-hook pauses only active playback and marks it; idle resumes only
				// a marked pause.
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					if (pausedFromCall) {
						pausedFromCall = false;
						startSong(true, false);
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					if (isPlaying()) {
						pauseSong();
						pausedFromCall = true;
					}
					break;
				}
			}
		};
		telephony_manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Handles a player's completion event for the current song.
	 */
	private class CompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			getApplicationContext().removeStickyBroadcast(new Intent(SongManagerService.SERVICE_CHANGE_SONG));
			// With repeat off on the last row playback ends: foreground off, PAUSED sent, Wi-Fi
			// released, cursor left on that row.
			if (repeat == 3 && isLastSong()) {
				Notifier.turnOffForeground(SongManagerService.this, NOTIFY_ID, notification_manager);
				broadcastChangeSong(false, PAUSED);
				unlockWifi();
			} else {
				// Repeat all advances with wrap-around; repeat one stays on the same row and
				// replays it.
				if (repeat != 1)
					moveToNextSong();

				setCachedStatus(null);
				broadcastChangeSong(true, PLAYING);
				currentSongComplete();
			}
		}
	}

	private class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Headset plug is a sticky action, so registering delivers the current state at
				// once; skipping that initial delivery keeps registration from pausing, while each
				// later plug or unplug pauses.
				if (!isInitialStickyBroadcast()) {
					pauseSong();
				}
			} catch (Exception e) {
			}
		}
	}

	private class PreparedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Starts only when the prepared song matches the current song, so a next player
			// finishing its preparation while another song plays is not started.
			if (intent.getStringExtra("song_id").equals(song.getSongId())) {
				startSong(false, false);
			}
		}
	}

	private class PrepNextReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Preparation of the next player runs on its own thread inside prepareNextService.
			prepareNextService();
		}
	}
}
