/*
 * Hosts the media library browser. Six tab buttons swap list fragments in one container, and the
 * artist, album, playlist, folder and search ids record which nested sub-list is open (artist to
 * albums to songs, or playlist to songs), so back presses, tab re-clicks and recreation can unwind
 * or rebuild it. A now-playing bar mirrors the song service: the activity registers itself as a
 * listener while started and removes itself on stop, and each service callback is reposted to the
 * UI thread before it touches views. Play/pause, downloads and library sync each work by binding
 * to a service whose connection callback does the work. Sync progress arrives as local broadcasts
 * that drive a modal dialog, and dismissing that dialog relaunches the activity.
 */
package com.zenvara.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvara.database.MusicDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.fragments.AlbumsFragment;
import com.zenvara.fragments.ArtistsFragment;
import com.zenvara.fragments.FoldersFragment;
import com.zenvara.fragments.PlaylistsFragment;
import com.zenvara.fragments.SearchFragment;
import com.zenvara.fragments.SongsFragment;
import com.zenvara.services.ConnectorService;
import com.zenvara.services.DownloadService;
import com.zenvara.services.SongManagerService;
import com.zenvara.util.FileUtil;
import com.zenvara.util.NetworkChecker;
import com.zenvara.util.StringUtil;
import com.gardalia.ArtistImageTask;
import com.gardalia.ZenvaRa;
import com.gardalia.MusicPlayerInterface;
import com.gardalia.R;
import com.gardalia.Song;
import com.gardalia.SongCursor;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

/**
 * Serves as the listener for artist background art, as the dismiss listener of the sync dialog,
 * and as the player interface whose callbacks each repost their view work to the UI thread.
 */
public class MediaListActivity extends FragmentActivity implements ArtistImageTask.ArtistArtListener, OnDismissListener, MusicPlayerInterface {
	// Constants
	public static final int SHOW_ALL = -6;
	/**
	 * Tab ids and menu ids share one negative range and are all distinct from each other and from
	 * SHOW_ALL and ALL_ALBUMS. The tab ids are what activeTab and the saved state hold.
	 */
	public static final int TAB_ARTISTS = -2;
	public static final int TAB_ALBUMS = -3;
	public static final int TAB_SONGS = -4;
	public static final int TAB_PLAYLISTS = -5;
	public static final int TAB_FOLDERS = -13;
	public static final int TAB_SEARCH = -14;
	/**
	 * String counterpart of SHOW_ALL, used for the folder and search ids and always compared with
	 * equals.
	 */
	public static final String SHOW_ALL_STR = "SHOW_ALL";
	public static final int MENU_PLAYLIST = -10;
	public static final int MENU_UPDATE = -8;
	public static final int MENU_ACCOUNTS = -9;
	public static final int MENU_SETTINGS = -11;
	public static final int MENU_EXIT = -12;
	public static final int ALL_ALBUMS = -7;
	/**
	 * The key under which this activity adds and removes itself as a listener on
	 * SongManagerService. Adding and removing must use the same value.
	 */
	private static final int LIST_LISTENER_ID = 2;
	
	// Intent keys
	public static final String ITEM_POSITION_KEY = "itemPosition";
	public static final String LIST_POSITION_KEY = "listPosition";
	public static final String LIST_STATE_KEY = "listState";

	// Tab Views
	public int activeTab = TAB_ARTISTS;
	protected Button tabArtist;
	protected Button tabAlbum;
	protected Button tabSong;
	protected Button tabPlaylist;
	protected Button tabFolder;
	protected Button tabSearch;
	/**
	 * Shared by all six tab buttons. Re-clicking the active tab does nothing unless a sub-list is
	 * open under Artists, Albums or Playlists; in that case it falls through and reloads that
	 * tab's top list. Any other click tears down the open sub-lists, logs an analytics event and
	 * switches tabs.
	 */
	OnClickListener tabListener = new OnClickListener() {
		public void onClick(View v) {
			// clicking the active tab only resets it when a sub-list is open
			if (v.getId() == getActiveTab().getId()) {
				switch (activeTab) {
					case TAB_SEARCH:
					case TAB_FOLDERS:
					case TAB_SONGS:
						return;
					case TAB_PLAYLISTS:
						if (playlist_id == SHOW_ALL)
							return;
						break;
					case TAB_ALBUMS:
						if (album_id == SHOW_ALL)
							return;
						break;
					case TAB_ARTISTS:
						if (artist_id == SHOW_ALL)
							return;
						break;
					default:
						break;
				}
			}
			// Runs before changeTab, so the stacked fragments and their ids are cleared before
			// changeTab installs the new tab's top-level list.
			resetTabs();
			if (R.id.tab_artist == v.getId()) {
				tracker.trackEvent("Clicks", "Media Tabs", "Artists", 0L);
				changeTab(TAB_ARTISTS);
			} else if (R.id.tab_album == v.getId()) {
				tracker.trackEvent("Clicks", "Media Tabs", "Albums", 0L);
				changeTab(TAB_ALBUMS);
			} else if (R.id.tab_songs == v.getId()) {
				tracker.trackEvent("Clicks", "Media Tabs", "Songs", 0L);
				changeTab(TAB_SONGS);
			} else if (R.id.tab_playlists == v.getId()) {
				tracker.trackEvent("Clicks", "Media Tabs", "Playists", 0L);
				changeTab(TAB_PLAYLISTS);
			} else if (R.id.tab_folders == v.getId()) {
				tracker.trackEvent("Clicks", "Media Tabs", "Folders", 0L);
				changeTab(TAB_FOLDERS);
			} else if (R.id.tab_search == v.getId()) {
				tracker.trackEvent("Clicks", "Media Tabs", "Search", 0L);
				changeTab(TAB_SEARCH);
			}
		}
	};
	
	// Fragments
	public SongCursor cursor;
	public boolean miniPlayerShowing = false;
	/**
	 * These fields can be null after resetTabs drops the fragments it removed. The show methods
	 * recreate them lazily.
	 */
	protected ArtistsFragment artistFrag;
	protected AlbumsFragment albumFrag;
	protected SongsFragment songFrag;
	protected PlaylistsFragment playlistFrag;
	protected FoldersFragment folderFrag;
	protected SearchFragment searchFrag;
	// Fragment holder
	protected LinearLayout fragDaddy;
	
	// Fragment Constants
	public static final String ID_FRAG_ALBUMS = "frag_albums";
	public static final String ID_FRAG_SONGS = "frag_songs";
	public static final String ID_FRAG_DADDY = "frag_daddy";
	public static final String ID_FRAG_PLAYLISTS = "frag_playlists";
	public static final String ID_FRAG_FOLDERS = "frag_folders";
	public static final String ID_FRAG_SEARCH = "frag_search";
	public static final String ID_FRAG_ARTISTS = "frag_artists";
	
	// Fragment ids
	protected int artist_id = SHOW_ALL;
	/**
	 * SHOW_ALL means the tab's top-level list is shown. Any other value is the id whose child list
	 * is stacked over the hidden parent fragment. album_id can also be ALL_ALBUMS when an artist's
	 * songs are listed without an album being picked.
	 */
	protected int album_id = SHOW_ALL;
	protected int playlist_id = SHOW_ALL;
	protected String folder_id = SHOW_ALL_STR;
	protected String search_id = SHOW_ALL_STR;
	
	// Dialogs
	private Dialog progressDialog;
	
	// Services
	private ConnectorService connector;
	private DownloadService downloader;
	SongManagerService song_manager;
	SharedPrefsDb sharedPrefs;
	
	// Download params;
	private int downloadType;
	/**
	 * These hold the arguments of queueDownload until downloadService connects and hands them to
	 * the queue. A second call made before that overwrites them.
	 */
	private int downloadId;
	
	// Misc
	private LocalBroadcastManager broadcast_manager;
	private AudioManager audio;
	/**
	 * Read once in onCreate and passed to every ArtistImageTask, together with artistSize.
	 */
	private boolean downloadArtistImage;
	private String artistSize;
	private ImageView background;
	MusicDb musicDb;
	
	// Now Playing 
	private RelativeLayout now_playing;
	private ImageView album_art;
	private TextView current_artist;
	private TextView current_song;
	private TextView current_time;
	private TextView total_time;
	private SeekBar seek_bar_progress;
	private ImageButton play_pause_button;
	/**
	 * The last duration seen by onProgressUpdate, in ms. total_time is reformatted only when this
	 * value changes.
	 */
	private int duration_ms = 0;
	/**
	 * The last status from onSongUpdate, which playPauseSong branches on. It starts at 4, so a
	 * press made before any update takes the playNewCursor branch.
	 */
	private int current_status = 4;
	/**
	 * The artist shown in the current background, taken either from a random file's base name or
	 * from an art response. updateBackground skips a fetch when the cleaned name equals it.
	 */
	private String current_artist_bg = "";
	
	// Google Analytics
	private Tracker tracker;
	
	// Misc
	private int screenWidth = 0, screenHeight = 0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// finish() only schedules the teardown, so the setup below still runs in this call.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
		}
		cursor = ((ZenvaRa) getApplication()).getCursor();
		// Started and not only bound, so the song service keeps running between the short binds
		// that the listener and play/pause code make.
		startService(new Intent(this, SongManagerService.class));
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setContentView(R.layout.media_wrapper);
		
		// frag holder
		fragDaddy = (LinearLayout) findViewById(R.id.frag_daddy);
		
		// tabs
		tabArtist = (Button) findViewById(R.id.tab_artist);
		tabAlbum = (Button) findViewById(R.id.tab_album);
		tabSong = (Button) findViewById(R.id.tab_songs);
		tabPlaylist = (Button) findViewById(R.id.tab_playlists);
		tabFolder = (Button) findViewById(R.id.tab_folders);
		tabSearch = (Button) findViewById(R.id.tab_search);
		tabArtist.setOnClickListener(tabListener);
		tabAlbum.setOnClickListener(tabListener);
		tabSong.setOnClickListener(tabListener);
		tabPlaylist.setOnClickListener(tabListener);
		tabFolder.setOnClickListener(tabListener);
		tabSearch.setOnClickListener(tabListener);
				
		// init data
		musicDb = new MusicDb(((ZenvaRa)getApplication()).getDbHelper());
		sharedPrefs = new SharedPrefsDb(((ZenvaRa)getApplication()).getDbHelper());

		// Local broadcast
		broadcast_manager = LocalBroadcastManager.getInstance(this);
		// Sync progress broadcasts on this action are handled by StatusReceiver. The registration
		// is removed in onDestroy.
		broadcast_manager.registerReceiver(statusReceiver, new IntentFilter("com.zenvara.connectorservice.statusupdatemedia"));
		
		// background
		background = (ImageView) findViewById(R.id.list_background);
		
		// artist art pref
		downloadArtistImage = sharedPrefs.getBoolean("artistArtDL", true);
		artistSize = sharedPrefs.getString("artistQuality", "extralarge");
		
		// set up
		if (savedInstanceState == null) {
			// First launch: the container is empty, so the artist list is added rather than
			// replaced.
			showArtists(true);
			setActiveTab(TAB_ARTISTS);
		} else {
			// On recreation the fragment manager restores its own fragments; only the tab, the ids
			// and the fragment fields are rebuilt here. onSaveInstanceState writes no folder or
			// search id, so those come back null and default to SHOW_ALL_STR.
			setActiveTab(savedInstanceState.getInt("active_tab", TAB_ARTISTS));
			
			artist_id = savedInstanceState.getInt("artist_id", SHOW_ALL);
			album_id = savedInstanceState.getInt("album_id", SHOW_ALL);
			playlist_id = savedInstanceState.getInt("playlist_id", SHOW_ALL);
			folder_id = savedInstanceState.getString("folder_id");
			search_id = savedInstanceState.getString("search_id");
			if (folder_id == null)
				folder_id = SHOW_ALL_STR;
			if (search_id == null)
				search_id = SHOW_ALL_STR;
			
			restoreTabs();
		}
		
		// The display's pixel size is passed to each ArtistImageTask.
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		// Must run after setContentView. The listener is only registered in onStart, so these
		// views exist before any onSongUpdate writes to them.
		setupNowPlaying();
		// A null artist picks a random saved artist image, or the placeholder when there is none.
		updateBackground(null);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this); 
		tracker = EasyTracker.getTracker();
		// This bind exists only to register the listener. listenerStarter unbinds as soon as it
		// connects, and the started service keeps sending updates.
		bindService(new Intent(this, SongManagerService.class), listenerStarter, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A licenseStatus of 3 shows the failure toast and closes the activity, and the check
		// repeats on every resume.
		if (((ZenvaRa)getApplication()).licenseStatus == 3) {
			Toast.makeText(this, getString(R.string.license_fail), Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		// A second short bind whose callback removes the listener and then unbinds. With
		// BIND_AUTO_CREATE the service is created if it is not running.
		bindService(new Intent(this, SongManagerService.class), listenerDisconnector, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		broadcast_manager.unregisterReceiver(statusReceiver);
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("artist_id", artist_id);
		state.putInt("album_id", album_id);
		state.putInt("playlist_id", playlist_id);
		state.putInt("active_tab", activeTab);
	}
	
	/**
	 * Called when the sync dialog is dismissed. The activity relaunches itself with its own intent
	 * and closes the current instance, so the lists are built afresh.
	 */
	public void onDismiss(DialogInterface dialog) {
		startActivity(getIntent());
		finish();
	}
	
	////////////////////////////////////////////
	//				Show/hide tabs			  //
	//////////////////////////////////////////// 
	private void restoreTabs() {
		// Creates new instances for every fragment field. For each open sub-list, a transaction
		// replaces whatever was restored in the container with the parent, hides the parent and
		// adds the child. Each transaction is executed at once so the next block sees its result.
		songFrag = new SongsFragment();
		artistFrag = new ArtistsFragment();
		albumFrag = new AlbumsFragment();
		playlistFrag = new PlaylistsFragment();
		folderFrag = new FoldersFragment();
		searchFrag = new SearchFragment();
		
		// An artist is picked: the artist list is hidden under an album list.
		if (artist_id != SHOW_ALL) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(fragDaddy.getId(), artistFrag);
			ft.hide(artistFrag);
			ft.add(fragDaddy.getId(), albumFrag);
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		
		if (album_id != SHOW_ALL) {
			// On the Artists tab, an album id means three levels. showSongs hides the album list
			// added above and stacks songs on it, storing the same album_id again.
			if (activeTab == MediaListActivity.TAB_ARTISTS)
				showSongs(MediaListActivity.TAB_ALBUMS, album_id);
			else {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(fragDaddy.getId(), albumFrag);
				ft.hide(albumFrag);
				ft.add(fragDaddy.getId(), songFrag);
				ft.commit();
				getSupportFragmentManager().executePendingTransactions();
			}
		}
		
		if (playlist_id != SHOW_ALL) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(fragDaddy.getId(), playlistFrag);
			ft.hide(playlistFrag);
			ft.add(fragDaddy.getId(), songFrag);
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		
		if (!folder_id.equals(SHOW_ALL_STR)) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(fragDaddy.getId(), folderFrag);
			ft.hide(folderFrag);
			ft.replace(fragDaddy.getId(), songFrag);
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		
		if (!search_id.equals(SHOW_ALL_STR)) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(fragDaddy.getId(), searchFrag);
			ft.hide(searchFrag);
			ft.replace(fragDaddy.getId(), songFrag);
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		
		// With no sub-list open, the list shown is the one the fragment manager brought back; the
		// tab's field takes it, so back and the list's taps act on the list shown.
		Fragment shown = getSupportFragmentManager().findFragmentById(fragDaddy.getId());
		if (shown instanceof ArtistsFragment)
			artistFrag = (ArtistsFragment) shown;
		else if (shown instanceof AlbumsFragment)
			albumFrag = (AlbumsFragment) shown;
		else if (shown instanceof PlaylistsFragment)
			playlistFrag = (PlaylistsFragment) shown;
		else if (shown instanceof FoldersFragment)
			folderFrag = (FoldersFragment) shown;
	}
	
	/**
	 * Looks up the now-playing views once. The service callbacks write to them afterwards.
	 */
	private void setupNowPlaying() {
		now_playing = (RelativeLayout) findViewById(R.id.now_playing);
		album_art = (ImageView) findViewById(R.id.album_art);
		current_time = (TextView) findViewById(R.id.media_current_time);
		total_time = (TextView) findViewById(R.id.media_total_time);
		current_artist = (TextView) findViewById(R.id.artist);
		current_song = (TextView) findViewById(R.id.song_title);
		seek_bar_progress = (SeekBar) findViewById(R.id.media_seekbar);
		play_pause_button = (ImageButton) findViewById(R.id.media_play_pause);
		
		play_pause_button.setOnClickListener(buttonPlayPauseListener);
		
		// Tapping the bar opens the full player without starting a song, and only when a cursor
		// exists.
		now_playing.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (cursor.getCursor() != null) {
					tracker.trackEvent("Clicks", "Now Playing", "Playing", 0L);
					Intent i = new Intent(MediaListActivity.this, MusicPlayerActivity.class);
					i.putExtra("start_song", false);
					startActivity(i);
				}
			}
		});
		
		// The seek bar here only displays progress. Touching it opens the full player, and any
		// user drag is reset to the progress saved when the touch started.
		seek_bar_progress.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			int original;
			
			public void onStopTrackingTouch(SeekBar seekBar) {}

			public void onStartTrackingTouch(SeekBar seekBar) {
				original = seekBar.getProgress();
				if (cursor.getCursor() != null) {
					Intent i = new Intent(MediaListActivity.this, MusicPlayerActivity.class);
					i.putExtra("start_song", false);
					startActivity(i);
				}
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser)
					seekBar.setProgress(original);
			}
		});
	}
	
	/**
	 * Adds a blank footer that cannot be selected, 50dp tall, below the last row. The given layout
	 * must contain a ListView with the id android.R.id.list.
	 */
	public void addFooterPadding(LinearLayout v) {
		ListView lv = (ListView) v.findViewById(android.R.id.list);
		TextView padder = new TextView(this);
		// Convert the dps to pixels, based on density scale
		float scale = getResources().getDisplayMetrics().density;
		int padding_in_dp = 50;
		// Rounds dp to px. At density 1.5: 50 * 1.5 + 0.5 = 75.5, which the cast truncates to 75.
		int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
		padder.setPadding(0, padding_in_px, 0, 0);
		lv.addFooterView(padder, null, false);
	}
	
	/**
	 * add is for the empty container at first launch. replace is for tab changes and clears
	 * whatever list is in the container.
	 */
	public void showArtists(boolean add) {
		if (artistFrag == null)
			artistFrag = new ArtistsFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (add)
			ft.add(fragDaddy.getId(), artistFrag);
		else
			ft.replace(fragDaddy.getId(), artistFrag);
		ft.commit();
	}
	
	/**
	 * A real artist id keeps the artist list but hides it and stacks the albums on top, so back
	 * can show it again. SHOW_ALL replaces the container with the full album list. artist_id is
	 * set before the transaction is built.
	 */
	public void showAlbums(int id) {
		artist_id = id;
		if (albumFrag == null)
			albumFrag = new AlbumsFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (id != SHOW_ALL) {
			ft.hide(artistFrag);
			ft.add(fragDaddy.getId(), albumFrag);
		} else {
			ft.replace(fragDaddy.getId(), albumFrag);
		}
		ft.commit();
	}
	
	/**
	 * type picks which id the song list is for: Playlists sets playlist_id, Artists sets artist_id
	 * with album_id as ALL_ALBUMS, and any other type sets album_id. Example:
	 * showSongs(TAB_ARTISTS, 12) stores artist 12 and ALL_ALBUMS; then, because the active tab is
	 * not Playlists, it hides the album list and adds songs over it.
	 */
	public void showSongs(int type, int id) {
		switch (type) {
			case TAB_PLAYLISTS: playlist_id = id; break;
			case TAB_ARTISTS: artist_id = id; album_id = ALL_ALBUMS; break;
			default: album_id = id; break;
		}
		if (songFrag == null)
			songFrag = new SongsFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (id != SHOW_ALL) {
			if (activeTab == MediaListActivity.TAB_PLAYLISTS)
				ft.hide(playlistFrag);
			else
				ft.hide(albumFrag);
			ft.add(fragDaddy.getId(), songFrag);
		} else {
			ft.replace(fragDaddy.getId(), songFrag);
		}
		ft.commit();
	}
	
	/**
	 * Replaces the container with the top-level playlist list and creates the fragment if
	 * resetTabs dropped it. playlist_id is left as it is.
	 */
	public void showPlaylists(int id) {
		if (playlistFrag == null)
			playlistFrag = new PlaylistsFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(fragDaddy.getId(), playlistFrag);
		ft.commit();
	}
	
	/**
	 * Replaces the container with the folder list and creates the fragment if it is null.
	 * folder_id is not changed here.
	 */
	public void showFolders(String folder) {
		if (folderFrag == null)
			folderFrag = new FoldersFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(fragDaddy.getId(), folderFrag);
		ft.commit();
	}
	
	public void showSearch(String searchString) {
		if (searchFrag == null)
			searchFrag = new SearchFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(fragDaddy.getId(), searchFrag);
		ft.commit();
	}
	
	/**
	 * There are three cases. With the random-artist pref off, the placeholder is shown. With no
	 * artist, a random file from the artist art folder is shown and its base name is recorded.
	 * Otherwise an ArtistImageTask fetches art for the cleaned name asynchronously, and the result
	 * arrives in onArtResponse.
	 */
	public void updateBackground(String artist) {
		if (!sharedPrefs.getBoolean("showRandomArtist", true)) {
			background.setImageResource(R.drawable.empty_playing);
			background.setAlpha(100);
		} else if (artist == null){
			String path = FileUtil.selectRandomFile(ArtistImageTask.ARTIST_ART_PATH);
			if (path == null) {
				background.setImageResource(R.drawable.empty_playing);
				background.setAlpha(100);
			} else {
				background.setImageBitmap(BitmapFactory.decodeFile(path));
				background.setAlpha(100);
				// Only the text before the first dot of the file name is kept, so a name such as
				// A.B.jpg records A.
				String[] parts = path.split("/");
				String[] song_parts = parts[parts.length - 1].split("\\.");
				current_artist_bg = song_parts[0];
			}
		} else {
			// clean artist string
			String s = StringUtil.cleanString(artist);
			// Skips the fetch when the background already shows this artist.
			if (!s.equals(current_artist_bg)) {
				// 0x00FFFFFF has zero alpha, so the view's own background color is transparent
				// while the task runs.
				background.setBackgroundColor(0x00FFFFFF);
				ArtistImageTask artist_bg = new ArtistImageTask(getResources(), downloadArtistImage, artistSize, screenWidth, screenHeight);
				artist_bg.setListener(this);
				artist_bg.setArtist(s);
				artist_bg.execute();
			}
		}
	}
	
	
	////////////////////////////////////////////
	//				Accessor methods		  //
	//////////////////////////////////////////// 
	public int getArtistId() { return artist_id; }
	public int getAlbumId() { return album_id; }
	public int getPlaylistId() { return playlist_id; }
	public String getFolderId() { return folder_id; }
	public String getSearchId() { return search_id; }
	
	
	////////////////////////////////////////////
	//				Tab functions			  //
	//////////////////////////////////////////// 
	protected void setActiveTab(int tab) {
		// Only marks the new button as selected; the caller must clear the old one first, as
		// changeTab does.
		activeTab = tab;
		getActiveTab().setSelected(true);
	}
	
	/**
	 * Any value that is not listed, including TAB_ARTISTS, maps to the artist button.
	 */
	public Button getActiveTab() {
		Button tabView;
		switch (activeTab) {
			case TAB_ALBUMS: tabView = tabAlbum; break;
			case TAB_SONGS: tabView = tabSong; break;
			case TAB_PLAYLISTS: tabView = tabPlaylist; break;
			case TAB_FOLDERS: tabView = tabFolder; break;
			case TAB_SEARCH: tabView = tabSearch; break;
			default: tabView = tabArtist; break;
		}
		return tabView;
	}
	
	/**
	 * Compares the id with each button's view id written as a decimal string. No match falls back
	 * to the artist button.
	 */
	public Button getActiveTabById(String id) {
		return (id.equals(tabArtist.getId()+"")) ?
				tabArtist :
				(id.equals(tabAlbum.getId()+"")) ?
						tabAlbum :
						(id.equals(tabSong.getId()+"")) ?
								tabSong :
								(id.equals(tabPlaylist.getId()+"")) ?
										tabPlaylist :
										(id.equals(tabFolder.getId()+"")) ?
												tabFolder :
												(id.equals(tabSearch.getId()+"")) ?
														tabSearch : tabArtist;
	}
	
	/**
	 * Each tab opens its top-level list. The Songs tab goes through the album branch of showSongs
	 * with SHOW_ALL, which also resets album_id.
	 */
	protected void changeTab(int changeTo) {
		getActiveTab().setSelected(false);
		setActiveTab(changeTo);
		switch (activeTab) {
			case TAB_ALBUMS: showAlbums(SHOW_ALL); break;
			case TAB_PLAYLISTS: showPlaylists(SHOW_ALL); break;
			case TAB_SONGS: showSongs(MediaListActivity.TAB_ALBUMS, SHOW_ALL); break;
			case TAB_FOLDERS: showFolders(SHOW_ALL_STR); break;
			case TAB_SEARCH: showSearch(SHOW_ALL_STR); break;
			default: showArtists(false); break;
		}
	}
	
	
	////////////////////////////////////////////
	//			  Misc. functions			  //
	//////////////////////////////////////////// 
	@Override
	public void onBackPressed() {
		// Back unwinds one level of the open sub-list: it removes the child, shows the hidden
		// parent and resets that level's id. At a top-level list it moves the task to the
		// background instead of finishing. On Folders, moveTaskToBack runs only when the
		// fragment's onBack returns false.
		switch (activeTab) {
			case TAB_ALBUMS:
				if (albumFrag.isVisible()) {
					moveTaskToBack(true);
				} else if (songFrag.isVisible()) {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.remove(songFrag);
					ft.show(albumFrag);
					ft.commit();
					// Picks a fresh random background on leaving the song list.
					updateBackground(null);
					album_id = SHOW_ALL;
				}
				break;
			case TAB_ARTISTS:
				// The Artists tab can hold three levels (songs over albums over artists), and each
				// press removes one.
				if (artistFrag.isVisible()) {
					moveTaskToBack(true);
				} else if (albumFrag.isVisible()) {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.remove(albumFrag);
					ft.show(artistFrag);
					ft.commit();
					updateBackground(null);
					artist_id = SHOW_ALL;
				} else if (songFrag.isVisible()) {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.remove(songFrag);
					ft.show(albumFrag);
					ft.commit();
					album_id = SHOW_ALL;
				}
				break;
			case TAB_PLAYLISTS:
				if (playlistFrag.isVisible()) {
					moveTaskToBack(true);
				} else if (songFrag.isVisible()) {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.remove(songFrag);
					ft.show(playlistFrag);
					ft.commit();
					updateBackground(null);
					playlist_id = SHOW_ALL;
				}
				break;
			case TAB_FOLDERS:
				if (!folderFrag.onBack())
					moveTaskToBack(true);
				break;
			default:
				moveTaskToBack(true);
		}
	}
	
	/**
	 * Only the first matching branch runs, checked in the order album, artist, playlist, folder,
	 * search. It removes that chain's fragments and nulls their fields so the show methods rebuild
	 * them. Example: artist 5 with album 9 open removes songs, albums and artists and sets both
	 * ids to SHOW_ALL. executePendingTransactions applies the removals before changeTab's new
	 * transaction.
	 */
	private void resetTabs() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (album_id != SHOW_ALL) {
			ft.remove(songFrag);
			ft.remove(albumFrag);
			if (artist_id != SHOW_ALL) {
				ft.remove(artistFrag);
				artistFrag = null;
				artist_id = SHOW_ALL;
			}
			albumFrag = null;
			songFrag = null;
			album_id = SHOW_ALL;
		} else if (artist_id != SHOW_ALL) {
			ft.remove(artistFrag);
			ft.remove(albumFrag);
			artistFrag = null;
			albumFrag = null;
			artist_id = SHOW_ALL;
		} else if (playlist_id != SHOW_ALL) {
			ft.remove(songFrag);
			ft.remove(playlistFrag);
			playlistFrag = null;
			songFrag = null;
			playlist_id = SHOW_ALL;
		} else if (!folder_id.equals(SHOW_ALL_STR)) {
			ft.remove(folderFrag);
			folderFrag = null;
			folder_id = SHOW_ALL_STR;
		} else if (!search_id.equals(SHOW_ALL_STR)) {
			ft.remove(searchFrag);
			searchFrag = null;
			search_id = SHOW_ALL_STR;
		}
		ft.commit();
		getSupportFragmentManager().executePendingTransactions();
		
		// make sure the soft keyboard goes away
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		if(v!=null) inputManager.hideSoftInputFromWindow(v.getWindowToken(),0);
	}
	
	
	////////////////////////////////////////////
	//			  Button clicks				  //
	//////////////////////////////////////////// 
	private ServiceConnection songService =  new ServiceConnection() {
        // Bound once per play/pause press. The action runs only once the binder arrives, and
        // playPauseSong unbinds afterwards.
        public void onServiceConnected(ComponentName className, IBinder service) {
        	song_manager  = ((SongManagerService.LocalBinder)service).getService();
			playPauseSong();
        }
        public void onServiceDisconnected(ComponentName className) {}
    };
    
    private ServiceConnection listenerStarter =  new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	SongManagerService sms = ((SongManagerService.LocalBinder)service).getService();
        	// Registers inside the connection callback, then drops the bind at once. The catch
        	// ignores unbinding a connection that is no longer registered.
        	sms.addListener(LIST_LISTENER_ID, MediaListActivity.this);
        	song_manager = sms; // kept for Exit, which stops the service through it
        	try {
        		unbindService(listenerStarter);
        	} catch (IllegalArgumentException e) {}
        }
        public void onServiceDisconnected(ComponentName className) {}
    };
    
    private ServiceConnection listenerDisconnector =  new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	SongManagerService sms = ((SongManagerService.LocalBinder)service).getService();
        	// Removes the key added in listenerStarter, so callbacks stop while the activity is
        	// stopped.
        	sms.removeListener(LIST_LISTENER_ID);
        	try {
        		unbindService(listenerDisconnector);
        	} catch (IllegalArgumentException e) {}
        }
        public void onServiceDisconnected(ComponentName className) {}
    };
    
    private ServiceConnection connector_service =  new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	connector  = ((ConnectorService.LocalBinder)service).getService();
        	// Starts the sync. Progress comes back through StatusReceiver, which unbinds this
        	// connection on completion or on error.
        	connector.syncSongsUpdateAsync();
        }
        public void onServiceDisconnected(ComponentName className) {}
    };
    
    private ServiceConnection downloadService =  new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	downloader = ((DownloadService.LocalBinder)service).getService();
        	// Queues the type and id stored by queueDownload, then unbinds. The service was also
        	// started, so it stays running after the unbind.
        	downloader.addToQueue(downloadType, downloadId);
        	unbindService(downloadService);
        }
        public void onServiceDisconnected(ComponentName className) {}
    };
    
    /**
     * The press only binds to the service. The play or pause happens in songService's connection
     * callback, and nothing happens while the cursor is empty.
     */
    OnClickListener buttonPlayPauseListener = new OnClickListener() {
		public void onClick(View v) {
			// only play/pause if there's a song
			if (cursor.getCursor() != null) {
				Intent service_intent = new Intent(MediaListActivity.this, SongManagerService.class);
				service_intent.putExtra("start_song", false);
				bindService(service_intent, songService, Context.BIND_AUTO_CREATE);
			}
		}
	};
	
	/**
	 * Runs from songService's callback, so song_manager is set by the time it runs.
	 */
	private void playPauseSong() {
		tracker.trackEvent("Clicks", "Now Playing", "Play/Pause Button", 0L);
		// Status 3 calls beginPlayback, status 4 calls playNewCursor, and any other status calls
		// pause. The tracker events follow the same split.
		if (current_status == 3) {
			tracker.trackEvent("Clicks", "Media Button", "Play", 0L);
			song_manager.beginPlayback();
		} else if (current_status == 4) {
			tracker.trackEvent("Clicks", "Media Button", "Play", 0L);
			song_manager.playNewCursor();
		} else {
			tracker.trackEvent("Clicks", "Media Button", "Pause", 0L);
			song_manager.pause();
		}
		
		try {
    		unbindService(songService);
    	} catch (IllegalArgumentException e) {}
	}
	
	/**
	 * The service is started as well as bound, so queued work is not tied to this bind.
	 */
	public void queueDownload(int type, int id) {
		this.downloadType = type;
		this.downloadId = id;
		Intent service_intent = new Intent(this, DownloadService.class);
    	startService(service_intent);
    	bindService(service_intent, downloadService, Context.BIND_AUTO_CREATE);
	}
	
	public Tracker getTracker() {
		return tracker;
	}
	
	/**
	 * The volume keys always adjust the music stream, show the system volume UI and report the key
	 * as handled. Other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,  AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,  AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	
	////////////////////////////////////////////
	//				Interface methods		  //
	//////////////////////////////////////////// 
	public void onArtResponse(String artist, Bitmap background) {
		// A null bitmap shows the placeholder. The fade-in plays only when the artist differs from
		// current_artist_bg, so a repeated response updates the image without animating.
		if (background == null) {
			this.background.setImageResource(R.drawable.empty_playing);
		} else {
			this.background.setImageDrawable(new BitmapDrawable(getResources(), background));
		}
		this.background.setAlpha(100);
		
		if (!current_artist_bg.equals(artist)) {
			Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein_bg);
			this.background.startAnimation(myFadeInAnimation);
			current_artist_bg = artist;
		}
	}
	
	
	/**
	 * A null song leaves title, artist and art unchanged and only updates the status and buttons.
	 * Album art comes from the path stored for the artist and album; an empty path, a failed
	 * decode or an exception falls back to the unknown-album image.
	 */
	public void onSongUpdate(final int songStatus, final Song song) {
		runOnUiThread(new Runnable() {
			public void run() {
				// update status
				current_status = songStatus;
				
				// update image
				if (song != null) {
					String artist = song.getArtist();
					current_artist.setText(artist);
					current_song.setText(song.getTitle());
					// set image
					String album = song.getAlbum();
					String art_path = musicDb.getAlbumArtFilePath(artist, album);
					
					try {
				        if (art_path == null || art_path.equals("")) {
				        	album_art.setImageResource(R.drawable.unknown_album);
				        } else {
				        	Bitmap bmp = BitmapFactory.decodeFile(art_path);
				        	// A missing or unreadable file decodes to null without throwing.
				        	if (bmp == null)
				        		album_art.setImageResource(R.drawable.unknown_album);
				        	else
				        		album_art.setImageBitmap(bmp);
				        }
					} catch (Exception e) {
						album_art.setImageResource(R.drawable.unknown_album);
					}
				}
				
				ProgressBar throbber = (ProgressBar) findViewById(R.id.media_progress_throbber);
				// Status 2 shows the pause icon, and 3 and 4 show the play icon. Any other value
				// hides the button behind a spinner until the next update.
				switch (songStatus) {
				case 2:
					throbber.setVisibility(View.GONE);
					play_pause_button.setVisibility(View.VISIBLE);
					play_pause_button.setImageResource(R.drawable.ic_media_pause);
					break;
				case 3:
					throbber.setVisibility(View.GONE);
					play_pause_button.setVisibility(View.VISIBLE);
					play_pause_button.setImageResource(R.drawable.ic_media_play);
					break;
				case 4:
					throbber.setVisibility(View.GONE);
					play_pause_button.setVisibility(View.VISIBLE);
					play_pause_button.setImageResource(R.drawable.ic_media_play);
					break;
				default:
					throbber.setVisibility(View.VISIBLE);
					play_pause_button.setVisibility(View.GONE);
					break;
				}
			}
		});
	}
	
	/**
	 * Times are in ms and are shown as m:ss, with minutes wrapping at 60. Example: 125000 ms gives
	 * 2 minutes and 5 seconds, and because 5 is not above 9 it is padded to 2:05.
	 */
	public void onProgressUpdate(final int progress, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				// check if duration has changed
				if (duration_ms != duration) {
					duration_ms = duration;
					int min = (duration_ms / (1000 * 60)) % 60;
	    			int sec = (duration_ms / (1000)) % 60;
	    			total_time.setText(Integer.toString(min) + ":" + (sec > 9 ? "" : "0") + Integer.toString(sec));
				}
				
				// update time
    			int min = (progress / (1000 * 60)) % 60;
    			int sec = (progress / (1000)) % 60;
    			current_time.setText(Integer.toString(min) + ":" + (sec > 9 ? "" : "0") + Integer.toString(sec));
    			
    			// update seekbar
    			int seekProgress = (int) (((float) progress / duration_ms) * 100);
    			seek_bar_progress.setProgress(seekProgress);
			}
		});
	}
	
	public void onBufferUpdate(final int buffer) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The value is set as the secondary progress exactly as given, with no scaling.
				seek_bar_progress.setSecondaryProgress(buffer);
			}
		});
	}
	
	public void onError(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MediaListActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	////////////////////////////////////////////
	//			   Option menu				  //
	//////////////////////////////////////////// 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The item ids are the MENU_ constants that onOptionsItemSelected matches.
		menu.add(0, MENU_UPDATE, 0, R.string.update_library);
		menu.add(0, MENU_ACCOUNTS, 0, R.string.add_edit_accounts);
		menu.add(0, MENU_SETTINGS, 0, R.string.settings);
		menu.add(0, MENU_EXIT, 0, R.string.exit);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// update library
			case MENU_UPDATE: 
				NetworkChecker nc = new NetworkChecker(this);
		    	// updateSongs runs only when isConnectedShowError returns true.
		    	if (nc.isConnectedShowError(
		    			this, Toast.LENGTH_LONG, getString(R.string.error_no_network_update))) {
			    	updateSongs();
		    	}
				break;
			case MENU_ACCOUNTS:
				Intent i = new Intent(this, ViewAccountsActivity.class);
    			startActivity(i);
				break;
			case MENU_SETTINGS:
				Intent i2 = new Intent(this, SettingsActivity.class);
    			startActivity(i2);
				break;
			case MENU_EXIT:
				// Exit calls stop, clean and stopSelf on the song service when a reference is
				// held; listenerStarter sets it in onStart. connector is set only once a sync has
				// bound.
				if (song_manager != null) {
					song_manager.stop();
					song_manager.clean();
					song_manager.stopSelf();
				}
				if (connector != null)
					connector.stopSelf();
				finish();
				moveTaskToBack(true);
				break;
		}
		
		// Returns true for every item, including ids that are not handled here.
		return true;
	}
	
	/**
	 * Takes a View so it can be set as a layout onClick handler.
	 */
	public void createNewPlaylist(View v) {
		Intent i = new Intent(this, NewPlaylistActivity.class);
		startActivity(i);
	}
	
	
	////////////////////////////////////////////
	//				Music sync				  //
	//////////////////////////////////////////// 
	private void updateSongs() {
    	// The dialog cannot be cancelled, so only StatusReceiver's dismiss closes it, which fires
    	// onDismiss and relaunches the activity. startService runs before the extra is added, so
    	// only the bind intent carries media_page_update.
    	progressDialog = new Dialog(this);
    	progressDialog.setOnDismissListener(this);
        progressDialog.setContentView(R.layout.sync_dialog);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(getString(R.string.sync_initializing));
        progressDialog.show();
    	Intent service_intent = new Intent(this, ConnectorService.class);
        startService(service_intent);
        service_intent.putExtra("media_page_update", true);
        bindService(service_intent, connector_service, Context.BIND_AUTO_CREATE);
    }
	
	// BroadcastReceiver to receive updates from songs updater
	private BroadcastReceiver statusReceiver = new StatusReceiver();
	public class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			// Broadcasts are ignored until a sync has bound and set connector and a dialog exists.
			if (connector == null || progressDialog == null || connector_service == null)
				return;
			
			// Get extras from the intent
			boolean success = intent.getBooleanExtra("success", false);
			// success with complete closes the dialog, unbinds and stops the sync service. success
			// without complete only updates the counters. Failure shows the error and tears down
			// the same way.
			if (success) {
				boolean complete = intent.getBooleanExtra("complete", false);
				if (complete) {
			    	Toast.makeText(getApplicationContext(), getString(R.string.sync_success), Toast.LENGTH_LONG).show();
			    	progressDialog.dismiss();
			    	try {
			    		unbindService(connector_service);
			    	} catch (IllegalArgumentException e) {}
			    	connector.stopSelf();
				} else {
					int synced = intent.getIntExtra("synced", 0);
					int scanned = intent.getIntExtra("scanned", 0);
					int songs_synced = intent.getIntExtra("songs_synced", 0);
					int found = intent.getIntExtra("found", 0);
					
					// synced == 1 sets the title to the syncing text; any other value sets it to
					// the scanning text.
					if (synced == 1)
						progressDialog.setTitle(getString(R.string.sync_syncing2));
					else
						progressDialog.setTitle(getString(R.string.sync_scanning));
					TextView accounts = (TextView) progressDialog.findViewById(R.id.accounts);
					TextView scanned_text = (TextView) progressDialog.findViewById(R.id.scanned_count);
					TextView found_text = (TextView) progressDialog.findViewById(R.id.found_count);
					TextView synced_text = (TextView) progressDialog.findViewById(R.id.synced_count);
					// The account line appears once an update names an account and is not hidden
					// again for the rest of this dialog's life.
					if (intent.getStringExtra("account") != null) {
						accounts.setVisibility(View.VISIBLE);
						accounts.setText(intent.getStringExtra("account"));
					}
					scanned_text.setText(Integer.toString(scanned));
					found_text.setText(Integer.toString(found));
					synced_text.setText(Integer.toString(songs_synced));
				}
			} else {
				String error = intent.getStringExtra("error");
				
		        progressDialog.dismiss();
		    	Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
		    	try {
		    		unbindService(connector_service);
		    	} catch (IllegalArgumentException e) {}
		    	connector.stopSelf();
			}
		}
	}
}
