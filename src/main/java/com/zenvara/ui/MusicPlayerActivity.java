/*
 * Shows the current song and drives playback through the bound SongManagerService, while receiving
 * status, progress, buffer and error callbacks as a MusicPlayerInterface. Three separate bindings
 * are used: listenerStarter registers this activity as a listener and then unbinds itself,
 * songManagerConnection keeps the songManager reference until onDestroy, and listenerDisconnector
 * removes the listener and then unbinds itself. Service callbacks are posted to the UI thread
 * before they touch views. Click handlers call songManager directly, so they rely on
 * songManagerConnection having connected. Artist background art comes from an ArtistImageTask, and
 * album art comes from a file path stored in MusicDb.
 */
package com.zenvara.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvara.database.MusicDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.services.SongManagerService;
import com.zenvara.util.VerticalSeekBar;
import com.gardalia.ArtistImageTask;
import com.gardalia.ZenvaRa;
import com.gardalia.MusicPlayerInterface;
import com.gardalia.R;
import com.gardalia.Song;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.mobfox.sdk.MobFoxView;

/** The music player */
public class MusicPlayerActivity extends Activity implements ArtistImageTask.ArtistArtListener, MusicPlayerInterface {
	/**
	 * Used to look up album art file paths and to save renamed song details.
	 */
	private MusicDb musicDb;
	private SharedPrefsDb sharedPrefs;
	private SongManagerService songManager;
	/**
	 * The last non-null song passed to onSongUpdate, and null until then; the art loaders,
	 * onArtResponse and the rename dialog all read it.
	 */
	private Song song;
	/**
	 * Last duration shown, in milliseconds; it lets onProgressUpdate skip reformatting and
	 * converts seek bar percentages back to a position.
	 */
	private int currentDuration = 0;
	/**
	 * Screen size in pixels, handed to ArtistImageTask for sizing the background.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * At most one artist image load is kept; it is cancelled when a different artist needs
	 * loading.
	 */
	private ArtistImageTask artistArtTask;
	private SeekBar seekBarProgress;
	private TextView progressView;
	private TextView durationView;
	/**
	 * True while the user drags the seek thumb, so progress callbacks do not move it under the
	 * finger.
	 */
	private boolean seekThumbPressed = false;
	private AudioManager audioManager;
	/**
	 * Read from the launch intent; decides whether connecting to the service starts playback.
	 */
	private boolean startSong = false;
	/**
	 * The same id is used when adding and when removing this activity as a service listener.
	 */
	private static final int PLAYER_LISTENER_ID = 1;
	/**
	 * Menu item ids matched in onOptionsItemSelected.
	 */
	private static final int MENU_RENAME_SONG = -4;
	private static final int MENU_EXIT = -5;
	private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_player);
		// Both database wrappers share the application's single database helper.
		musicDb = new MusicDb(((ZenvaRa)getApplication()).getDbHelper());
		sharedPrefs = new SharedPrefsDb(((ZenvaRa)getApplication()).getDbHelper());
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The launch intent must carry an extras bundle, because getExtras returns null otherwise
		// and this call would throw.
		startSong = getIntent().getExtras().getBoolean("start_song");
		// These three views are kept in fields because progress and buffer callbacks update them
		// many times.
		seekBarProgress = (SeekBar) findViewById(R.id.media_seekbar);
		progressView = (TextView) findViewById(R.id.media_current_time);
		durationView = (TextView) findViewById(R.id.media_total_time);
		
		// Short-lived binding used only to register the listener; its connection unbinds itself
		// once connected.
		bindService(new Intent(this, SongManagerService.class), listenerStarter, Context.BIND_AUTO_CREATE);
		
		// Bind service in order to control it
		Intent service_intent = new Intent(this, SongManagerService.class);
		// Binding is asynchronous, so songManager stays null until onServiceConnected runs after
		// onCreate returns.
		bindService(service_intent, songManagerConnection, Context.BIND_AUTO_CREATE);
		
		// Screen size is used to size the artist background image
		Display display = getWindowManager().getDefaultDisplay();
		// Width and height of the default display in pixels.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		// Get rid of ads for premium version
		if (getApplicationContext().getPackageName().equals("com.gardalia")) {
			MobFoxView banner = (MobFoxView) findViewById(R.id.mobFoxView);
			banner.setVisibility(View.GONE);
		}
		
		// songManager is normally still null here, so button icons are first set from onSongUpdate
		// instead.
		setupButtons();
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop; the tracker fetched here is
		// the one the click handlers use.
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
		// The preference is read again on every start, so a change made elsewhere applies when the
		// player comes back to the front.
		if (sharedPrefs.getBoolean("lockScreen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);					
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Listener removal uses its own short binding, which unbinds itself once connected. It is
		// made on the application context: the system drops a destroyed activity's bindings before
		// they connect. Binding here, before unbinding songManagerConnection, means the service is
		// not left with zero bindings before the removal runs.
		getApplicationContext().bindService(new Intent(this, SongManagerService.class), listenerDisconnector, Context.BIND_AUTO_CREATE);
		// songManager itself is not cleared here.
		unbindService(songManagerConnection);
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection songManagerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to SongManagerService, cast the IBinder and get SongManagerService instance
			SongManagerService.LocalBinder binder = (SongManagerService.LocalBinder) service;
			// From this point the click handlers and seek listener have a service to call.
			songManager = binder.getService();
			
			// Song manager connected after the song was started, we need to re-send the song
			if (startSong) {
				// Don't re-start the song on device rotates
				getIntent().putExtra("start_song", false);
				// The same call the play button makes when the status is 4.
				songManager.playNewCursor();
			}
		}
		
		// songManager is left as it is when the service disconnects.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			
		}
	};
	
	/**
	 * Registers this activity for player updates once the service is reachable, then drops its own
	 * binding.
	 */
	private ServiceConnection listenerStarter = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Add listener for player updates
			// We've bound to SongManagerService, cast the IBinder and get SongManagerService instance
			SongManagerService.LocalBinder binder = (SongManagerService.LocalBinder) service;
			SongManagerService songManagerService = binder.getService();
			songManagerService.addListener(PLAYER_LISTENER_ID, MusicPlayerActivity.this);
			// unbindService throws IllegalArgumentException when the connection is not bound; that
			// is ignored here.
			try {
				unbindService(listenerStarter);
			} catch (IllegalArgumentException e) {}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			
		}
	};
	
	/**
	 * Removes the listener registered by listenerStarter, then drops its own binding.
	 */
	private ServiceConnection listenerDisconnector = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Remove listener
			// We've bound to SongManagerService, cast the IBinder and get SongManagerService instance
			SongManagerService.LocalBinder binder = (SongManagerService.LocalBinder) service;
			SongManagerService songManagerService = binder.getService();
			songManagerService.removeListener(PLAYER_LISTENER_ID);
			try {
				// Unbinds on the application context because that is the context the binding was
				// made on in onDestroy.
				getApplicationContext().unbindService(listenerDisconnector);
			} catch (IllegalArgumentException e) {}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			
		}
	};
	
	/** Updates the song details - album, artist, play button */
	public void onSongUpdate(final int songStatus, final Song newSong) {
		// Callbacks can arrive from the service's threads, so all view work is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageButton buttonPlayPause = (ImageButton)findViewById(R.id.media_play_pause);
					ProgressBar throbber = (ProgressBar)findViewById(R.id.media_progress_throbber);
					// Status 2 shows the pause icon, 3 and 4 show the play icon, and any other
					// status shows the throbber, hides the button and disables seeking.
					switch (songStatus) {
					case 2:
						throbber.setVisibility(View.GONE);
						buttonPlayPause.setVisibility(View.VISIBLE);
						buttonPlayPause.setImageResource(R.drawable.ic_media_pause);
						seekBarProgress.setEnabled(true);
						break;
					case 3:
					case 4:
						throbber.setVisibility(View.GONE);
						buttonPlayPause.setVisibility(View.VISIBLE);
						buttonPlayPause.setImageResource(R.drawable.ic_media_play);
						seekBarProgress.setEnabled(true);
						break;
					default:
						throbber.setVisibility(View.VISIBLE);
						buttonPlayPause.setVisibility(View.GONE);
						seekBarProgress.setEnabled(false);
						break;
					}					
					// A null song updates only the controls and keeps the previous song and art.
					if (newSong != null) {
						song = newSong;
						
						TextView songArtist = (TextView)findViewById(R.id.artist);
						TextView songAlbum = (TextView)findViewById(R.id.album);
						TextView songTitle = (TextView)findViewById(R.id.song_title);
						
						songArtist.setText(newSong.getArtist());
						songAlbum.setText(newSong.getAlbum());
						songTitle.setText(newSong.getTitle());
						// Both art loaders compare the view tag against the song first, so
						// repeated updates for the same song do not reload images.
						setArtistArt();
						setAlbumArt();
						
						// Set up button values if we now have the song manager
						if (songManager != null) {
							// Only done when the service is connected, because setupButtonValues
							// reads songManager fields.
							setupButtonValues();
						}
					}
				}
			});	
	}

	/** Sets the progress bar */
	public void onProgressUpdate(final int progress, final int duration) {
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Set song duration if needed
					if (currentDuration != duration) {
						int mins = (duration / 60000) % 60;
						int secs = (duration / 1000) % 60;
						durationView.setText(Integer.toString(mins) + ":"
								+ (secs > 9 ? "" : "0") + Integer.toString(secs));
						currentDuration = duration;
					}

					// Update song progress number
					int mins = (progress / 60000) % 60;
					int secs = (progress / 1000) % 60;
					progressView.setText(Integer.toString(mins) + ":"
							+ (secs > 9 ? "" : "0") + Integer.toString(secs));

					// Example: progress 61250 with duration 245000 gives 0.25 * 100 = 25. With a
					// duration of 0, the float division gives NaN or infinity, the cast turns that
					// into 0 or Integer.MAX_VALUE, and setProgress clamps it into the bar's range.
					int position = (int) (((float) progress / duration) * 100.0f);
					// The maximum is set again on every update so the bar reads values as
					// percentages.
					seekBarProgress.setMax(99);
					if (!seekThumbPressed) {
						seekBarProgress.setProgress(position);
					}
				}
			});
	}

	/** Sets progress bars buffered amount */
	public void onBufferUpdate(final int buffer) {
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The buffer value is applied directly as secondary progress on the same 0 to
					// 99 scale.
					seekBarProgress.setMax(99);
					seekBarProgress.setSecondaryProgress(buffer);
				}
			});
	}

	/** Show an error */
	public void onError(final String message) {
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MusicPlayerActivity.this, message, Toast.LENGTH_LONG).show();
				}
			});
	}
	
	/**
	 * Keeps the thumb behind the buffered amount, and on release converts the thumb percentage
	 * into a seek position.
	 */
	private OnSeekBarChangeListener seekBarChangeListener = new OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Forces barrier when user drags the seekbar before it has enough loaded
			int secondary = seekBar.getSecondaryProgress();
			if (progress > secondary) {
				seekBar.setProgress(secondary-1);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			seekThumbPressed = true;
			tracker.trackEvent("Clicks", "Seekbar", "Drag", 0L);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			seekThumbPressed = false;
			// The bar is enabled only for statuses 2, 3 and 4, so no seek is sent while the
			// throbber is showing.
			if (seekBarProgress.isEnabled()) {
				// Example: currentDuration 245000 gives 2450 ms per step, and thumb 25 gives 61250
				// ms; duration / 100 is truncated before the multiplication.
				int playPositionInMillisecconds = (currentDuration / 100)
						* seekBar.getProgress();
				songManager.seekTo(playPositionInMillisecconds);
				seekBarProgress.setProgress(seekBar.getProgress());
			}
		}
	};
	
	private void setupButtons() {
		setupPlaybackButtons();
		setupAdditionalButtons();
		setupVolumeSlider();
		// Runs only if the service happens to be connected already; otherwise onSongUpdate applies
		// the values later.
		if  (songManager != null) {
			setupButtonValues();
		}
		
		// Set up progress bar
		seekBarProgress.setMax(99);
		seekBarProgress
				.setOnSeekBarChangeListener(seekBarChangeListener);
	}
	
	/** Prev, Play/Pause, Next. */
	private void setupPlaybackButtons() {
		ImageButton buttonPlayPause = (ImageButton)findViewById(R.id.media_play_pause);
		buttonPlayPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Status 3 resumes through beginPlayback, 4 replays through playNewCursor, and 2
				// pauses; any other status does nothing, and the button is hidden then anyway.
				if (songManager.getStatus() == 3) {
					tracker.trackEvent("Clicks", "Media Button", "Play", 0L);
					songManager.beginPlayback();
				} else if (songManager.getStatus() == 4) {
					tracker.trackEvent("Clicks", "Media Button", "Play", 0L);
					songManager.playNewCursor();
				} else if (songManager.getStatus() == 2) {
					tracker.trackEvent("Clicks", "Media Button", "Pause", 0L);
					songManager.pause();
				}
			}
		});

		ImageButton buttonPrevious = (ImageButton)findViewById(R.id.media_prev);
		buttonPrevious.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.trackEvent("Clicks", "Media Button", "Previous", 0L);
				songManager.previous();
			}
		});

		ImageButton buttonNext = (ImageButton)findViewById(R.id.media_next);
		buttonNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.trackEvent("Clicks", "Media Button", "Next", 0L);
				songManager.next();
			}
		});		
	}
	
	private void setupAdditionalButtons() {
		final ImageButton buttonRandom = (ImageButton)findViewById(R.id.media_random);
		buttonRandom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggleRandom returns the new state, and the icon follows that state.
				if (songManager.toggleRandom()) {
					buttonRandom.setImageResource(R.drawable.random_on);
				} else {
					buttonRandom.setImageResource(R.drawable.random_off);
				}
			}
		});

		final ImageButton buttonRepeat = (ImageButton)findViewById(R.id.media_repeat);
		buttonRepeat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same value-to-icon mapping as setupButtonValues: 1 shows repeat-one, 2
				// shows repeat-all, and anything else shows off.
				switch (songManager.toggleRepeat()) {
					case 1:
						buttonRepeat.setImageResource(R.drawable.repeat_on_one);
						break;
					case 2:
						buttonRepeat.setImageResource(R.drawable.repeat_on);
						break;
					default:
						buttonRepeat.setImageResource(R.drawable.repeat_off);
						break;
				}
			}
		});
		
		final ImageButton buttonShare = (ImageButton)findViewById(R.id.media_share);
		buttonShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get current song information
				String songTitle = ((TextView)findViewById(R.id.song_title)).getText().toString();
				String songArtist = ((TextView)findViewById(R.id.artist)).getText().toString();

				//Allow the user to share the song.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The same text goes into both the subject and the body of the share intent.
				String shareBody = "♫" + getString(R.string.share_listen) + " \"" + songTitle + "\" " + getString(R.string.share_by) + " " + songArtist + " #zenvara";
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareBody);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
				// Only the icon changes here; setupButtonValues later redraws it from
				// songManager.shared.
				buttonShare.setImageResource(R.drawable.share_on);
			}
		});
	}
	
	/**
	 * The slider covers 0 to the music stream's maximum and starts at the current volume.
	 */
	private void setupVolumeSlider() {
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		VerticalSeekBar volControl = (VerticalSeekBar)findViewById(R.id.volume_slider);
		volControl.setMax(maxVolume);
		volControl.setProgress(curVolume);
		volControl.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Runs for every progress change, including setProgress calls from onKeyDown;
				// flags are 0, so no system volume panel is shown.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, arg1, 0);
			}
		});
	}
	
	/**
	 * Reads the service's random, repeat and shared fields, so songManager must be non-null; both
	 * callers check this first.
	 */
	private void setupButtonValues() {
		final ImageButton buttonRandom = (ImageButton)findViewById(R.id.media_random);
		final ImageButton buttonRepeat = (ImageButton)findViewById(R.id.media_repeat);
		final ImageButton buttonShare = (ImageButton)findViewById(R.id.media_share);

		if (songManager.random) {
			buttonRandom.setImageResource(R.drawable.random_on);
		} else {
			buttonRandom.setImageResource(R.drawable.random_off);
		}
		
		if (songManager.repeat == 2) {
			buttonRepeat.setImageResource(R.drawable.repeat_on);
		} else if (songManager.repeat == 1) {
			buttonRepeat.setImageResource(R.drawable.repeat_on_one);
		} else {
			buttonRepeat.setImageResource(R.drawable.repeat_off);
		}
		
		if (songManager.shared) {
			buttonShare.setImageResource(R.drawable.share_on);
		} else {
			buttonShare.setImageResource(R.drawable.share_off);
		}
	}
	
	private void setAlbumArt() {
		ImageView albumArt = (ImageView)findViewById(R.id.album_art);
		// If the song is already set, skip loading/resizing
		if (!(albumArt.getTag() != null && albumArt.getTag().equals(song.getArtist() + "-" + song.getAlbum()))) {
			// A null album or the literal "Unknown" goes straight to the placeholder.
			if (song.getAlbum() != null && !song.getAlbum().equals("Unknown")) {
				String albumPath = musicDb.getAlbumArtFilePath(song.getArtist(), song.getAlbum());
				if (albumPath == null) {
					albumArt.setImageResource(R.drawable.unknown_album);
					// The placeholder tag never matches a real key, so the next song update looks
					// up the path again.
					albumArt.setTag("unknown_album");
				} else {
					Bitmap bmp = BitmapFactory.decodeFile(albumPath);
					albumArt.setImageBitmap(bmp);
					albumArt.setTag(song.getArtist() + "-" + song.getAlbum());
				}
			} else {
				albumArt.setImageResource(R.drawable.unknown_album);
				albumArt.setTag("unknown_album");
			}
		}
	}
	
	private void setArtistArt() {
		// Load the artist image into the playback background
		ImageView playerBackground = (ImageView)findViewById(R.id.mediaplayer_bg);
		
		// If correct artist already set, skip loading
		if (!(playerBackground.getTag() != null && playerBackground.getTag().equals(song.getArtist()))) {
			// Clears the old artist's image so it is not shown while the new one loads.
			playerBackground.setImageDrawable(null);
			
			// Cancels the previous load; onArtResponse also ignores results for artists other than
			// the current one.
			if (artistArtTask != null) {
				artistArtTask.cancel(true);
				artistArtTask = null;
			}
			
			// Defaults apply when the preferences are absent: downloads on, size "extralarge".
			boolean downloadArtistImage = sharedPrefs.getBoolean("artistArtDL", true);
			String artistSize = sharedPrefs.getString("artistQuality", "extralarge");
			artistArtTask = new ArtistImageTask(getResources(), downloadArtistImage, artistSize, screenWidth, screenHeight);
			artistArtTask.setListener(this);
			artistArtTask.setArtist(song.getArtist());
			artistArtTask.execute();
		}
	}
	
	/**
	 * Called by ArtistImageTask with the artist it loaded for and a bitmap, or null when it has no
	 * image.
	 */
	public void onArtResponse(final String artist, final Bitmap background) {
		ImageView playerBackground = (ImageView)findViewById(R.id.mediaplayer_bg);

		// Only apply animation if a new background image
		if (artist.equals(song.getArtist()) && 
				!(playerBackground.getTag() != null && (playerBackground.getTag().equals(artist) || (background == null && playerBackground.getTag().equals("empty"))))) {
			if (background == null) {
				playerBackground.setImageResource(R.drawable.empty_playing);	
				// The placeholder is fully opaque, while artist images are drawn at alpha 150 out
				// of 255 so they sit dimmer behind the controls.
				playerBackground.setAlpha(255);
				playerBackground.setTag("empty");
			} else {
				playerBackground.setImageDrawable(new BitmapDrawable(getResources(), background));
				playerBackground.setAlpha(150);
				playerBackground.setTag(artist);
			}
			// Fade the background in with an animation
			Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein_bg);
			playerBackground.startAnimation(myFadeInAnimation);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys change the music stream and return true to consume the event, then sync the
		// slider; that setProgress call also fires the slider listener, which sets the same volume
		// again.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			VerticalSeekBar volControl = (VerticalSeekBar) findViewById(R.id.volume_slider);
			volControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));	
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			volControl = (VerticalSeekBar) findViewById(R.id.volume_slider);
			volControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));	
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    // Items are added in group 0 with the negative ids that onOptionsItemSelected checks.
	    menu.add(0, MENU_RENAME_SONG, 0, R.string.rename_song);
	    menu.add(0, MENU_EXIT, 0, R.string.exit);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_RENAME_SONG:
			// The dialog fields are filled from song, so a song must have arrived through
			// onSongUpdate before this item is used.
			final Dialog renameDialog = new Dialog(this);
			renameDialog.setContentView(R.layout.rename_dialog);
			renameDialog.setTitle(getString(R.string.rename_song));
			renameDialog.show();
			
			EditText title = (EditText) renameDialog.findViewById(R.id.title);
			title.setText(song.getTitle());
			EditText artist = (EditText) renameDialog.findViewById(R.id.artist);
			artist.setText(song.getArtist());
			EditText album = (EditText) renameDialog.findViewById(R.id.album);
			album.setText(song.getAlbum());
			EditText track = (EditText) renameDialog.findViewById(R.id.track);
			track.setText(song.getTrack());
			
			Button save = (Button) renameDialog.findViewById(R.id.save);
			save.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText title = (EditText) renameDialog.findViewById(R.id.title);
					EditText artist = (EditText) renameDialog.findViewById(R.id.artist);
					EditText album = (EditText) renameDialog.findViewById(R.id.album);
					EditText track = (EditText) renameDialog.findViewById(R.id.track);
					// The edits are saved by song id; the on-screen header is then updated
					// directly below, without waiting for a service update.
					musicDb.renameSong(song.getSongId(), title.getText().toString(), artist.getText().toString(), album.getText().toString(), track.getText().toString());
					renameDialog.dismiss();
					
					((TextView)findViewById(R.id.artist)).setText(artist.getText().toString());
					((TextView)findViewById(R.id.album)).setText(album.getText().toString());
					((TextView)findViewById(R.id.song_title)).setText(title.getText().toString());
				}
			});
			
			Button cancel = (Button) renameDialog.findViewById(R.id.cancel);
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					renameDialog.dismiss();
				}
			});
			return true;
		case MENU_EXIT:
			// Stops and shuts down the service only if it is connected; the activity handoff below
			// happens either way.
			if (songManager != null) {
				songManager.stop();
				songManager.clean();
				songManager.stopSelf();
			}
			// CLEAR_TOP brings an existing MediaListActivity in the task to the front and finishes
			// the activities above it, including this one; the EXIT extra is passed along for it
			// to read.
			Intent intent = new Intent(getApplicationContext(), MediaListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);
			return true;
		default:
			// Any other item id is also reported as handled.
			return true;
		}
	}
}
