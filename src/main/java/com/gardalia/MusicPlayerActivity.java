/*
 * Runs the now-playing screen for songs played by SongManagerService. onCreate starts the service,
 * unless the activity is being restored after a configuration change, and always binds to it. Once
 * the binding connects, the screen is filled from the service's current song, and playback may
 * start on a background thread. After that the service pushes state through three broadcasts,
 * registered only between onStart and onStop: position and buffer updates, song changes, and a
 * prepared signal that re-enables the controls. Button handlers call the service directly and
 * mirror its answers in their icons. The shared fields song, song_manager, start_song, duration_ms
 * and seek_thumb_pressed tie these paths together.
 */
package com.gardalia;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvara.database.MusicDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.util.NetworkChecker;
import com.zenvara.util.VerticalSeekBar;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.mobfox.sdk.MobFoxView;

/**
 * Implements ArtistArtListener so the artist background task can hand its bitmap back through
 * onArtResponse.
 */
public class MusicPlayerActivity extends Activity implements ArtistImageTask.ArtistArtListener {
	/**
	 * Repeat modes, as returned by toggleRepeat and held in song_manager.repeat; any value other
	 * than ONCE or ALL shows the off icon.
	 */
	public static final int REPEAT_ONCE = 1;
	public static final int REPEAT_ALL = 2;
	public static final int REPEAT_OFF = 3;
	/**
	 * Returned from onRetainNonConfigurationInstance; onCreate only checks that the retained
	 * object is non-null, to tell a rotation from a fresh launch.
	 */
	private static final int CONFIG_CHANGED = 1; 
	
	/**
	 * Playback status from the launch intent, compared with SongManagerService.PAUSED to pick the
	 * first play/pause icon before the service binds.
	 */
	private int current_status;
	/**
	 * Song length in milliseconds from the last update broadcast; it is 0 until the first update
	 * and after resetProgress, and both seek and progress arithmetic are based on it.
	 */
	private int duration_ms = 0;
	/**
	 * True when this launch should start playback; forced false after a configuration change and
	 * when the current song is null, so the connection callback does not start anything.
	 */
	private boolean start_song = false;
	/**
	 * Set while the user drags the progress thumb, so update broadcasts don't move the thumb under
	 * the finger.
	 */
	private boolean seek_thumb_pressed = false;
	private String artistSize;
	private boolean downloadArtistImage;
	private AudioManager audio;	

	public ImageView body;
	private ImageView album_art;
	private TextView current_time;
	private TextView current_artist;
	private TextView current_album;
	private TextView current_song;
	private TextView total_time;
	private ImageButton buttonPlayPause;
	private ImageButton buttonPrevious;
	private ImageButton buttonNext;
	private ImageButton buttonRandom;
	private ImageButton buttonRepeat;
	private ImageButton buttonShare;
	private SeekBar seekBarProgress;
	private ProgressBar loadingThrobber;

	private Song song;
	/**
	 * Artist whose background is shown, updated only in onArtResponse; setArtistArt compares
	 * against it to avoid fetching again for the same artist.
	 */
	private String current_artist_art = "";
	/**
	 * Threads started by the last next or previous click, kept so the next click can interrupt
	 * them.
	 */
	Thread nextSongThread = null;
	Thread previousSongThread = null;
	
	private Dialog renameDialog;
	private MusicDb musicDb;
	private SharedPrefsDb sharedPrefs;

	/**
	 * Bound service instance; null until onServiceConnected, which is why the receivers and the
	 * exit menu check it first.
	 */
	private SongManagerService song_manager;
	/**
	 * Pending background fetch; it is cancelled and replaced when the artist changes, and cleared
	 * once it responds.
	 */
	private ArtistImageTask artist_bg;
	
	private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read without a null check, so the launching intent must carry extras.
		Bundle extras = getIntent().getExtras();
		// make sure SongManagerService is running, or go back to MediaListActivity
		if(extras.getBoolean("widget_request")) {
			if(!isSongManagerRunning(this)) {
				Intent goToList = new Intent(getApplicationContext(), MediaListActivity.class);
				goToList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(goToList);
				this.finish();
				return;
			} 
		}
		setContentView(R.layout.music_player);
		
		audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Both database wrappers share the application's database helper.
		musicDb = new MusicDb(((ZenvaRa) MusicPlayerActivity.this.getApplication()).getDbHelper());
		sharedPrefs = new SharedPrefsDb(((ZenvaRa) MusicPlayerActivity.this.getApplication()).getDbHelper());
		// These preferences are read once here and passed to every ArtistImageTask this activity
		// creates.
		downloadArtistImage = sharedPrefs.getBoolean("artistArtDL", true); // default: true
		artistSize = sharedPrefs.getString("artistQuality", "extralarge"); // default extra large
		if(sharedPrefs.getBoolean("lockScreen", false)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		current_status = extras.getInt("current_status");

		// Non-null only when the activity was recreated after a configuration change, because
		// onRetainNonConfigurationInstance returns CONFIG_CHANGED.
		Integer orientationChange = (Integer) getLastNonConfigurationInstance();
		if(orientationChange == null) {
			start_song = extras.getBoolean("start_song");
		} else {
			// After a rotation, the song already chosen in the service must not be started again.
			start_song = false;
		}

		// Start service
		final Intent service_intent = new Intent(MusicPlayerActivity.this, SongManagerService.class);
		// The selection extras are copied only when starting, so the service receives the list
		// type, position and ids that identify what to play.
		service_intent.putExtra("start_song", start_song);
		if(start_song) {
			service_intent.putExtra("list_type", extras.getInt("list_type"));
			service_intent.putExtra("position", extras.getInt("position"));
			service_intent.putExtra("song_id", extras.getInt("song_id"));
			service_intent.putExtra("playlist_id", extras.getInt("playlist_id", 0));
			service_intent.putExtra("search_string", extras.getString("search_string"));
			service_intent.putExtra("folder_path", extras.getString("folder_path"));
		}
		// startService is skipped on rotation, but binding still happens so the new instance gets
		// song_manager again.
		if (orientationChange == null) {
			startService(service_intent);
		}
		// BIND_AUTO_CREATE creates the service if needed; the binder arrives asynchronously in
		// mConnection.
		bindService(service_intent, mConnection, Context.BIND_AUTO_CREATE);

		body = (ImageView) findViewById(R.id.mediaplayer_bg);
		album_art = (ImageView) findViewById(R.id.album_art);
		current_time = (TextView) findViewById(R.id.media_current_time);
		total_time = (TextView) findViewById(R.id.media_total_time);
		current_artist = (TextView) findViewById(R.id.artist);
		current_album = (TextView) findViewById(R.id.album);
		current_song = (TextView) findViewById(R.id.song_title);
		buttonPlayPause = (ImageButton) findViewById(R.id.media_play_pause);
		loadingThrobber = (ProgressBar) findViewById(R.id.media_progress_throbber);
		buttonPrevious = (ImageButton) findViewById(R.id.media_prev);
		buttonNext = (ImageButton) findViewById(R.id.media_next);
		buttonRandom = (ImageButton) findViewById(R.id.media_random);
		buttonRepeat = (ImageButton) findViewById(R.id.media_repeat);
		buttonShare = (ImageButton) findViewById(R.id.media_share);
		seekBarProgress = (SeekBar) findViewById(R.id.media_seekbar);

		initLayout();
		setupVolumeSlider();
		// no ads in the premium package
		if(getApplicationContext().getPackageName().equals("com.gardalia")) {
			((MobFoxView)findViewById(R.id.mobFoxView)).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Receivers are live only while the activity is started; onResume then reads the current
		// state back through setSongInfo.
		registerReceiver(updateReceiver, new IntentFilter("com.ZenvaRa.UPDATE"));
		registerReceiver(changeSongReceiver, new IntentFilter("com.ZenvaRa.CHANGE_SONG"));
		registerReceiver(preparedReceiver, new IntentFilter("com.ZenvaRa.PREPARED"));
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
	}
	
	/**
	 * Only a non-null result matters; onCreate reads it back through
	 * getLastNonConfigurationInstance.
	 */
	public Object onRetainNonConfigurationInstance() {
		return CONFIG_CHANGED;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// setSongInfo dereferences song_manager, which is null before the binding connects, so
		// that exception is dropped and onServiceConnected fills the screen instead.
		try {
			setSongInfo();
		} catch(Exception e) {}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// These must mirror the three registrations in onStart, because unregistering a receiver
		// that was never registered throws.
		unregisterReceiver(changeSongReceiver);
		unregisterReceiver(updateReceiver);
		unregisterReceiver(preparedReceiver);
		
		EasyTracker.getInstance().activityStop(this); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate, which a widget launch without the service
		// never reaches.
		try {
			unbindService(mConnection);
		} catch(IllegalArgumentException e) {}
	}

	/**
	 * A second handle on the audio service; the slider and the key handler read the volume through
	 * it.
	 */
	private AudioManager audioManager;

	/**
	 * Maps the vertical slider directly onto the music stream's volume steps, from 0 up to the
	 * stream maximum.
	 */
	private void setupVolumeSlider()
	{
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		//Get the maximum and current volume
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);                   
		int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		//get the volume SeekBar from the layout
		VerticalSeekBar volControl = (VerticalSeekBar)findViewById(R.id.volume_slider);

		//Set the maximum value for the SeekBar
		volControl.setMax(maxVolume);

		//set the progress to the current volume
		volControl.setProgress(curVolume);

		// Every progress change writes the volume back, including changes set by onKeyDown; flag 0
		// keeps the system volume panel hidden.
		volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar arg0) { /** DO NOTHING **/}
			public void onStartTrackingTouch(SeekBar arg0) { /** DO NOTHING **/}
			public void onProgressChanged(SeekBar arg0, int progress, boolean user) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});
	}

	/**
	 * Refreshes the whole screen from the service's current song and toggle states, so
	 * song_manager must already be bound.
	 */
	private void setSongInfo(){
		song = song_manager.getCurrentSong();
		// A null song means playback cannot go on, so the activity closes.
		if(song == null) {
			Toast.makeText(this, getString(R.string.error_playback), Toast.LENGTH_LONG).show();
			start_song = false; // prevent starting a null song
			this.finish();
		} else {
			current_artist.setText(song.getArtist().toString());
			current_album.setText(song.getAlbum().toString());
			current_song.setText(song.getTitle().toString());
			setAlbumArt();
			setArtistArt();
			if(song_manager.random) {
				buttonRandom.setImageResource(R.drawable.random_on);
			} else {
				buttonRandom.setImageResource(R.drawable.random_off);
			}
			if(song_manager.repeat == REPEAT_ALL) {
				buttonRepeat.setImageResource(R.drawable.repeat_on);
			} else if(song_manager.repeat == REPEAT_ONCE) {
				buttonRepeat.setImageResource(R.drawable.repeat_on_one);
			} else {
				buttonRepeat.setImageResource(R.drawable.repeat_off);
			}
			if (song_manager.shared) {
				buttonShare.setImageResource(R.drawable.share_on);
			} else {
				buttonShare.setImageResource(R.drawable.share_off);
			}
			// 99 is the seek bar maximum, so this marks the whole track as seekable for local or
			// cached files.
			if(song.isLocal() || song_manager.current_song_cached) {
				seekBarProgress.setSecondaryProgress(99);
			}
			// Until the service has prepared the song, the throbber takes the place of the
			// play/pause button.
			if(song_manager.isPrepared()){
				loadingThrobber.setVisibility(View.GONE);
				buttonPlayPause.setVisibility(View.VISIBLE);
				if(song_manager.isPlaying()) {
					buttonPlayPause.setImageResource(R.drawable.ic_media_pause);
				} else {
					buttonPlayPause.setImageResource(R.drawable.ic_media_play);
				}
			} else {
				loadingThrobber.setVisibility(View.VISIBLE);
				buttonPlayPause.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Plays the service's current song off the UI thread and records an analytics event; it is
	 * called from onServiceConnected after setSongInfo has set song.
	 */
	private void startSong(){
		// start playing selected song
		if(song.isLocal() || song_manager.current_song_cached) {
			seekBarProgress.setSecondaryProgress(99);
		}
		// play on a background thread
		final Runnable sm = new Runnable() {
			public void run() {
				song_manager.playCurrentSong();
				tracker.trackEvent("Player", "Play Song", song.getArtist() + " - " + song.getTitle(), 0L);
			}
		};
		new Thread(sm).start();
	}

	/* Initializing components */
	private void initLayout(){

		// Play/pause, previous and next all call song_manager directly, so they need the binding
		// to have connected.
		buttonPlayPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buttonPlayPauseClick();
			}
		});
		buttonPrevious.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The order matters: stop the old song, move the index, then read the new song and
				// refresh its cached status before current_song_cached is checked below.
				song_manager.stopSong(); 
				song_manager.moveToPreviousSong();
				song = song_manager.getCurrentSong();
				song_manager.setCachedStatus(song);
				setSongInfo();
				// resetProgress runs after setSongInfo, so it clears the 99 secondary mark that
				// setSongInfo may have set; UpdateReceiver sets it again once a new duration
				// arrives.
				resetProgress();
				// Streaming songs need a network; without one the handler stops here, leaving the
				// new song selected but not playing.
				if(!song.isLocal() && !song_manager.current_song_cached) {
					NetworkChecker nc = new NetworkChecker(getApplicationContext());
					if(!nc.isConnectedShowError(getApplicationContext(), Toast.LENGTH_SHORT, getString(R.string.error_no_network))) {
						buttonPlayPause.setImageResource(R.drawable.ic_media_play);
						return;
					}
				}
				// play on a new thread so a slow track doesn't freeze the UI thread
				if(previousSongThread != null){ previousSongThread.interrupt(); }
				previousSongThread = new Thread(new Runnable(){  
					public void run(){ song_manager.playPreviousSong(); }
				});
				previousSongThread.start();
				// song will not be playing on start, so disable seekbar and show throbber
				seekBarProgress.setEnabled(false);
				loadingThrobber.setVisibility(View.VISIBLE);
				buttonPlayPause.setVisibility(View.GONE);
				tracker.trackEvent("Clicks", "Media Button", "Previous", 0L);
			}
		});
		buttonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				song_manager.stopSong();
				song_manager.moveToNextSong();
				song = song_manager.getCurrentSong();
				song_manager.setCachedStatus(song);
				setSongInfo();
				resetProgress();
				// Read before the playback thread starts, so it reflects whether the service had
				// the next song ready at the moment of the click.
				boolean next_prepared = song_manager.isNextPrepared();
				if(!song.isLocal() && !song_manager.current_song_cached) {
					NetworkChecker nc = new NetworkChecker(getApplicationContext());
					if(!nc.isConnectedShowError(getApplicationContext(), Toast.LENGTH_SHORT, getString(R.string.error_no_network))) {
						buttonPlayPause.setImageResource(R.drawable.ic_media_play);
						return;
					}
				}
				if(nextSongThread != null) { nextSongThread.interrupt(); }
				nextSongThread = null;
				nextSongThread = new Thread(new Runnable(){  
					public void run(){ song_manager.playNextSong(); }
				});
				nextSongThread.start();
				// if next song is loaded, don't disable it; otherwise we disable while loading
				if(next_prepared) {
					loadingThrobber.setVisibility(View.GONE);
					buttonPlayPause.setVisibility(View.VISIBLE);
					buttonPlayPause.setImageResource(R.drawable.ic_media_pause);
				} else {
					seekBarProgress.setEnabled(false);
					loadingThrobber.setVisibility(View.VISIBLE);
					buttonPlayPause.setVisibility(View.GONE);
				}
				tracker.trackEvent("Clicks", "Media Button", "Next", 0L);
			}
		});		
		buttonRandom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// toggleRandom returns the new random state, which picks the icon.
				if(song_manager.toggleRandom()) {
					buttonRandom.setImageResource(R.drawable.random_on);
				} else {
					buttonRandom.setImageResource(R.drawable.random_off);
				}
			}
		});
		buttonRepeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch(song_manager.toggleRepeat()) {
				case REPEAT_ONCE:
					buttonRepeat.setImageResource(R.drawable.repeat_on_one);
					break;
				case REPEAT_ALL:
					buttonRepeat.setImageResource(R.drawable.repeat_on);
					break;
				default:
					buttonRepeat.setImageResource(R.drawable.repeat_off);
					break;
				}
			}
		});
		buttonShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The same text goes in both subject and body, so share targets that read either
				// field get the message.
				String shareBody = "♫" + getString(R.string.share_listen) + "\"" + song.getTitle() + "\" " + getString(R.string.share_by) + " " + song.getArtist() + " #zenvara";
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareBody);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
				// The icon turns on as soon as the chooser opens, whether or not the user finishes
				// sharing.
				buttonShare.setImageResource(R.drawable.share_on);
			}
		});

		// seekbar and buttons not ready yet, and start playing when song will start
		seekBarProgress.setEnabled(false);
		// Start in the loading state; the branches below lift it only when playback is known to be
		// ready.
		loadingThrobber.setVisibility(View.VISIBLE);
		buttonPlayPause.setVisibility(View.GONE);

		// With the service bound, its prepared state decides; otherwise the launch extras
		// current_status and start_song stand in for it.
		if(song_manager != null) { // song manager connected
			// if service autoStart, seek bar will update after song starts buffering
			// otherwise seek bar is ready to use (playing or paused in current state)
			if(!song_manager.isPrepared() || start_song) {
				// do nothing; pause/next/prev buttons disabled
			} else { // prepared and not auto starting, ready to go
				seekBarProgress.setEnabled(true);
				loadingThrobber.setVisibility(View.GONE);
				buttonPlayPause.setVisibility(View.VISIBLE);
			}
		} else { // song manager not initialized yet
			// see if set to auto start, this happens on first run with intent from MediaListActivity
			if(!start_song) {
				// Without the service, the icon follows the status passed by the launcher: PAUSED
				// shows play, and any other status shows pause.
				if(current_status == SongManagerService.PAUSED) {
					buttonPlayPause.setImageResource(R.drawable.ic_media_play);
				} else {
					buttonPlayPause.setImageResource(R.drawable.ic_media_pause);
				}
				seekBarProgress.setEnabled(true);
			}
		}

		// Progress is a percentage from 0 to 99, which is why 99 serves as the full secondary mark
		// elsewhere.
		seekBarProgress.setMax(99);
		seekBarProgress.setOnSeekBarChangeListener(seekBarChangeListener);
	}

	/**
	 * Zeroes the time labels and both seek bar marks; setting duration_ms to 0 also makes the next
	 * update broadcast redraw the total time.
	 */
	private void resetProgress() {
		duration_ms = 0;
		current_time.setText("0:00");
		total_time.setText("0:00");
		seekBarProgress.setProgress(0);
		seekBarProgress.setSecondaryProgress(0);
	}

	// start / stop playback
	private void buttonPlayPauseClick() {
		// allow local tracks to play (won't trigger a false positive)
		if(!song.isLocal() && !song_manager.current_song_cached) {
			// check for network connection, this ensures we don't let songs in the cloud but not cached play when offline
			NetworkChecker nc = new NetworkChecker(MusicPlayerActivity.this.getApplicationContext());
			// Only streaming songs that are not cached need a connection; on failure the button
			// keeps the play icon and nothing is started.
			if(!nc.isConnectedShowError(MusicPlayerActivity.this.getApplicationContext(), 
					Toast.LENGTH_SHORT, MusicPlayerActivity.this.getString(R.string.error_no_network))) {
				buttonPlayPause.setImageResource(R.drawable.ic_media_play);
				return;
			}
		}

		// isPlaying decides the direction, so each tap switches between pauseSong and startSong.
		if(song_manager.isPlaying()) {
			song_manager.pauseSong();
			buttonPlayPause.setImageResource(R.drawable.ic_media_play);
			tracker.trackEvent("Clicks", "Media Button", "Pause", 0L);
		} else {
			// On failure the player closes rather than stay on a song that will not play.
			boolean result = song_manager.startSong(true, false);
			if(!result) { // prepare encountered an error
				Toast.makeText(MusicPlayerActivity.this, MusicPlayerActivity.this.getString(R.string.error_playback), Toast.LENGTH_LONG).show();
				finish();
			} else {
				buttonPlayPause.setImageResource(R.drawable.ic_media_pause);
				tracker.trackEvent("Clicks", "Media Button", "Play", 0L);
			}
		}
	}


	// Seeker touch stop listener
	private void seekMediaPlayerToSeekBarTouch(SeekBar sb) {
		// A disabled bar means no prepared song, so the drag is ignored.
		if(seekBarProgress.isEnabled()) {
			// Dividing first keeps the product within int range: a 215000 ms song at progress 50
			// gives 2150 * 50 = 107500 ms. Because of the truncation, a duration under 100 ms
			// always seeks to 0.
			int playPositionInMillisecconds = (duration_ms / 100) * sb.getProgress();
			song_manager.seekTo(playPositionInMillisecconds);
			seekBarProgress.setProgress(sb.getProgress());
		}
	}

	// Progress seek bar change listener
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		// Runs for every progress change, including those from update broadcasts, and caps
		// progress just below the buffered mark: with secondary 40 and progress 55 the bar is set
		// to 39. With secondary 0 the value -1 is clamped to 0 by ProgressBar, so the nested
		// callback stops.
		public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
			int secondary = sb.getSecondaryProgress();
			if(progress > secondary) {
				sb.setProgress(secondary - 1); // prevent user from skipping past end of cache
			}
		}

		public void onStartTrackingTouch(SeekBar sb) {
			seek_thumb_pressed = true;
			tracker.trackEvent("Clicks", "Seekbar", "Drag", 0L);
		}
		public void onStopTrackingTouch(final SeekBar sb) {
			seek_thumb_pressed = false;
			// Seeking happens only on release, using the final thumb position.
			seekMediaPlayerToSeekBarTouch(sb);
		}
	};

	/**
	 * Album art comes only from a file path stored in the database for this artist and album; an
	 * "Unknown" album or a missing path shows the placeholder.
	 */
	private void setAlbumArt(){
		if(song.getAlbum().equals("Unknown")) {
			album_art.setImageResource(R.drawable.unknown_album);
		} else {
			// check DB to see if file path exists for album art from local files
			String album_path = musicDb.getAlbumArtFilePath(song.getArtist(), song.getAlbum());
			if(album_path == null) {
				album_art.setImageResource(R.drawable.unknown_album);
			} else {
				Bitmap bmp;
				// decodeFile returns null when the file cannot be decoded, which leaves the view
				// without an image.
				bmp = BitmapFactory.decodeFile(album_path);
				album_art.setImageBitmap(bmp);
			}
		}
	}

	/**
	 * Starts a fetch only when the artist differs from the one already shown, so consecutive songs
	 * by the same artist keep their background.
	 */
	private void setArtistArt(){
		if(!current_artist_art.equals(song.getArtist())) {
			// Clears the old background at once, so one artist's image does not stay visible while
			// another's loads.
			body.setImageDrawable(null);
			if(artist_bg != null) {
				// Only one fetch is kept at a time; a pending one for the previous artist is
				// cancelled.
				artist_bg.cancel(true);
				artist_bg = null;
			}
			artist_bg = new ArtistImageTask(getResources(), downloadArtistImage, artistSize, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
			artist_bg.setListener(this);
			artist_bg.setArtist(song.getArtist());
			artist_bg.execute();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are handled here and return true; all other keys go to the default handling.
		boolean return_value = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// FLAG_SHOW_UI shows the system volume panel. The slider is then synced to the new
			// level, which also makes its listener set that same volume again.
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			VerticalSeekBar volControl = (VerticalSeekBar)findViewById(R.id.volume_slider);
			volControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			volControl = (VerticalSeekBar)findViewById(R.id.volume_slider);
			volControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			break;
		default:
			return_value = super.onKeyDown(keyCode, event);
		}
		return return_value;
	}

	@Override
	public void onArtResponse(String artist, Bitmap background) {
		// only change artist background if the current song's artist hasn't changed meanwhile
		if(artist.equals(song.getArtist())) {
			if(background == null) {
				// If it can't find an art, use logo bg at full opacity
				body.setImageResource(R.drawable.empty_playing);
				// The logo fallback is fully opaque, while fetched art is drawn at alpha 150 of
				// 255.
				body.setAlpha(255);
			} else {
				body.setImageDrawable(new BitmapDrawable(getResources(), background));
				body.setAlpha(150); // don't want too much distraction with background art
			}
			// fade in new bg
			if(!current_artist_art.equals(artist)) {
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein_bg);
				body.startAnimation(myFadeInAnimation);
				current_artist_art = artist;
			}
		}
		if(artist_bg != null) {
			artist_bg.cancel(true);
			artist_bg = null;
		}
	}

	/**
	 * Binds to SongManagerService
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// Runs after bindService connects; from here on song_manager is usable by the handlers and
		// receivers.
		public void onServiceConnected(ComponentName className, IBinder service) {
			song_manager = ((SongManagerService.LocalBinder)service).getService();

			// A requested start clears the service's previous state, shows the new song with
			// zeroed progress and then plays it; otherwise the screen only reflects what the
			// service is already doing.
			if(start_song) {
				song_manager.clean();
				setSongInfo();
				resetProgress();
				startSong();
			} else {
				setSongInfo();
			}
		}

		// song_manager keeps its old reference when the service disconnects.
		public void onServiceDisconnected(ComponentName className) {}
	};

	/**
	 * Scans every running service for one whose class name is this package's name plus
	 * ".SongManagerService"; it is used only for widget launches.
	 */
	protected boolean isSongManagerRunning(Context context) {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		boolean isRunning = false;
		String package_name = getApplicationContext().getPackageName() + ".SongManagerService";
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if(package_name.equals(service.service.getClassName())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * Turns the controls back on once the service reports that the song on screen is prepared.
	 */
	private class PreparedReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ensure we don't mess up correct song in cases where a broadcast arrives late, or
			// before the service binding has set the song
			if(song != null && song.getSongId() != null && intent.getStringExtra("song_id").equals(song.getSongId())) {
				// Shows the pause icon and attaches the same play/pause handler that initLayout
				// set.
				seekBarProgress.setEnabled(true);
				loadingThrobber.setVisibility(View.GONE);
				buttonPlayPause.setVisibility(View.VISIBLE);
				buttonPlayPause.setImageResource(R.drawable.ic_media_pause);
				buttonPlayPause.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						buttonPlayPauseClick();
					}
				});
			}
		}
	}

	/**
	 * Refreshes the screen when the service switches songs; the reset_info extra defaults to true,
	 * so progress is zeroed unless the sender asks to keep it.
	 */
	private class ChangeSongReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(song_manager != null) {
				// if coming from a next/previous button, we want to start
				// immediately at 0, if from a song end, we'll buffer
				if(intent.getBooleanExtra("reset_info", true)) {
					resetProgress();
				}
				setSongInfo();
			}
		}
	}

	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ignore updates until the service is bound and a song is set
			if(song_manager != null && song != null) {
				int duration = intent.getIntExtra("duration", 0);
				int position = intent.getIntExtra("position", 0);
				int downloaded = intent.getIntExtra("downloaded", 0);

				// ensure that when the view is drawn anew, the seekbar displays correctly
				// we only need to extract & display the total time on initial draw
				if(duration_ms != duration) {
					duration_ms = duration;
					// set Total Time to seek bar (duration of song)
					int tMinutes = (duration_ms / (1000*60)) % 60;
					int tSeconds = (duration_ms / 1000) % 60;
					total_time.setText(Integer.toString(tMinutes) + ":"
							+ (tSeconds > 9 ? "" : "0") + Integer.toString(tSeconds));
					// local or cached songs can be seeked to the end
					if(song.isLocal() || song_manager.current_song_cached) {
						seekBarProgress.setSecondaryProgress(99);
					}
				}

				// Set elapsed time & calculate progress for seek bar
				int minutes = (position / (1000*60)) % 60;
				int seconds = (position / 1000) % 60;
				current_time.setText(Integer.toString(minutes) + ":"
						+ (seconds > 9 ? "" : "0") + Integer.toString(seconds));
				// Percentage played: 90000 of 180000 ms gives 50. Float division avoids an int
				// result of 0, and with a duration of 0 it yields NaN or infinity instead of
				// throwing.
				int progress = (int)(((float)position / duration_ms) * 100);

				// update seek bar unless we're seeking...
				if(!seek_thumb_pressed) {
					seekBarProgress.setProgress(progress);
				}

				// if streaming, update secondary (buffer) seek 
				if(!song.isLocal() && !song_manager.current_song_cached) {
					seekBarProgress.setSecondaryProgress(downloaded);
				}

				// Keeps the button in step with the service, even when a prepared broadcast
				// arrived while the receivers were unregistered.
				if(song_manager.isPrepared()) {
					loadingThrobber.setVisibility(View.GONE);
					buttonPlayPause.setVisibility(View.VISIBLE);

					if(song_manager.isPlaying()) {
						buttonPlayPause.setImageResource(R.drawable.ic_media_pause);
					} else {
						buttonPlayPause.setImageResource(R.drawable.ic_media_play);
					}
				}
			}
		}
	}

	/**
	 * Each receiver is created once, so onStop unregisters the same objects that onStart
	 * registered.
	 */
	private BroadcastReceiver updateReceiver = new UpdateReceiver();
	private BroadcastReceiver changeSongReceiver = new ChangeSongReceiver();
	private BroadcastReceiver preparedReceiver = new PreparedReceiver();

	private static final int MENU_RENAME_SONG = -4;
	private static final int MENU_EXIT = -5;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_RENAME_SONG, 0, R.string.rename_song);
		menu.add(0, MENU_EXIT, 0, R.string.exit);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Stops and tears down the service, then returns to the list screen with CLEAR_TOP and an
		// EXIT extra.
		case MENU_EXIT:
			if(song_manager != null) {
				song_manager.stopSong();
				song_manager.clean();
				song_manager.stopSelf();
			}
			Intent intent = new Intent(getApplicationContext(), MediaListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);
			break;
		case MENU_RENAME_SONG:
			// The dialog is kept in a field so the save and cancel handlers can find its views and
			// dismiss it.
			renameDialog = new Dialog(MusicPlayerActivity.this);
			renameDialog.setContentView(R.layout.rename_dialog);
			renameDialog.setTitle(getString(R.string.rename_song));
			renameDialog.show();
			EditText title_text = (EditText) renameDialog.findViewById(R.id.title);
			// The fields are prefilled from the current song, so tags the user leaves alone are
			// saved unchanged.
			title_text.setText(song.getTitle());
			EditText artist_text = (EditText) renameDialog.findViewById(R.id.artist);
			artist_text.setText(song.getArtist());
			EditText album_text = (EditText) renameDialog.findViewById(R.id.album);
			album_text.setText(song.getAlbum());
			EditText track_text = (EditText) renameDialog.findViewById(R.id.track);
			track_text.setText(song.getTrack());
			// Save
			Button save = (Button) renameDialog.findViewById(R.id.save);
			save.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText title_text = (EditText) renameDialog.findViewById(R.id.title);
					EditText artist_text = (EditText) renameDialog.findViewById(R.id.artist);
					EditText album_text = (EditText) renameDialog.findViewById(R.id.album);
					EditText track_text = (EditText) renameDialog.findViewById(R.id.track);
					// The database is written first, then the in-memory song and the visible
					// labels, so the screen matches the saved tags without reloading.
					musicDb.renameSong(song.getSongId(),
							title_text.getText().toString(), artist_text.getText().toString(), album_text.getText().toString(), track_text.getText().toString());
					song.setTitle(title_text.getText().toString());
					song.setArtist(artist_text.getText().toString());
					song.setAlbum(album_text.getText().toString());
					song.setTrack(track_text.getText().toString());
					renameDialog.dismiss();
					// update screen w/ new tags
					current_artist.setText(artist_text.getText().toString());
					current_album.setText(album_text.getText().toString());
					current_song.setText(title_text.getText().toString());
				}
			});
			// cancel
			Button cancel = (Button) renameDialog.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					renameDialog.dismiss();
				}
			});
			break;
		default:
			break;
		}
		return true;
	}
}
