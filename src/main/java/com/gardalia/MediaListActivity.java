/*
 * Runs a tabbed music library: six header buttons swap list fragments inside one container, and
 * opening an item hides the parent list and adds a child list over it. The chosen artist, album,
 * playlist, folder and search ids live in fields that the public getters expose, and that
 * onBackPressed, resetTabs and the tab listener check to unwind the stack. A mini player at the
 * bottom follows the current song through CHANGE_SONG and UPDATE broadcasts and binds briefly to
 * SongManagerService for each play/pause tap. The menu starts a library sync on ConnectorService
 * whose progress comes back as local broadcasts into a dialog, and dismissing that dialog restarts
 * the activity.
 */
package com.gardalia;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import com.zenvara.util.FileUtil;
import com.zenvara.util.NetworkChecker;
import com.zenvara.util.StringUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

/**
 * Acts as its own ArtistImageTask listener, so the background image arrives in onArtResponse, and
 * as the dismiss listener of the sync dialog made in updateSongs.
 */
public class MediaListActivity extends FragmentActivity implements ArtistImageTask.ArtistArtListener, DialogInterface.OnDismissListener {
	/**
	 * Written to album_id by showSongs when an artist's songs are opened; it differs from
	 * SHOW_ALL, so restoreTabs and resetTabs treat a song list as open.
	 */
	public static final int ALL_ALBUMS = -7;
	public static final String ID_FRAG_SONGS = "frag_songs";
	public static final String ID_FRAG_DADDY = "frag_daddy";
	public static final String ID_FRAG_ALBUMS = "frag_albums";
	public static final String ID_FRAG_ARTISTS = "frag_artists";
	public static final String ID_FRAG_PLAYLISTS = "frag_playlists";
	public static final String ID_FRAG_FOLDERS = "frag_folders";
	public static final String ID_FRAG_SEARCH = "frag_search";	
	public static final String ITEM_POSITION_KEY = "itemPosition";
	public static final String LIST_POSITION_KEY = "listPosition";
	public static final String LIST_STATE_KEY = "listState";
	/**
	 * The menu constants are item ids for onCreateOptionsMenu and are matched again in
	 * onOptionsItemSelected.
	 */
	public static final int MENU_ACCOUNTS = -9;
	public static final int MENU_EXIT = -12;
	public static final int MENU_PLAYLIST = -10;
	public static final int MENU_SETTINGS = -11;
	public static final int MENU_UPDATE = -8;
	/**
	 * Sentinel in the int id fields meaning no item is chosen and the tab shows its full list; it
	 * differs from every other int constant here.
	 */
	public static final int SHOW_ALL = -6;
	/**
	 * String sentinel with the same meaning, for folder_id and search_id.
	 */
	public static final String SHOW_ALL_STR = "SHOW_ALL";
	public static final int TAB_ALBUMS = -3;
	public static final int TAB_ARTISTS = -2;
	public static final int TAB_FOLDERS = -13;
	public static final int TAB_PLAYLISTS = -5;
	public static final int TAB_SEARCH = -14;
	public static final int TAB_SONGS = -4;
	/**
	 * Holds one of the TAB_ constants; getActiveTab maps it to its header button and falls back to
	 * the artist button for any other value.
	 */
	public int activeTab = TAB_ARTISTS;
	/**
	 * Drill-down state: each field is SHOW_ALL, or SHOW_ALL_STR, until an item is opened.
	 * restoreTabs, resetTabs, onBackPressed and the tab listener branch on which fields are set.
	 */
	protected int artist_id = SHOW_ALL;
	protected int album_id = SHOW_ALL;
	protected int playlist_id = SHOW_ALL;
	protected String folder_id = SHOW_ALL_STR;
	protected String search_id = SHOW_ALL_STR;
	/**
	 * Last duration that UpdateReceiver saw; the total-time text is rewritten only when it
	 * changes, and it is the divisor for the seek bar percentage.
	 */
	private int duration_ms = 0;
	/**
	 * Mirrors the player state from CHANGE_SONG broadcasts and is flipped ahead of time by the
	 * play/pause button before the service is bound.
	 */
	private int current_status = SongManagerService.PLAYING;
	private TextView current_artist;
	private TextView current_song;
	/**
	 * Cleaned name of the artist whose image is the background. updateBackground skips a reload
	 * when it matches, and onArtResponse fades in only when it changes. It starts empty, so the
	 * first artist always differs.
	 */
	private String current_artist_bg = "";
	private RelativeLayout now_playing;
	/**
	 * Set in onResume from hideShowMiniPlayer and cleared by miniPlayerService when the bound
	 * service has no current song.
	 */
	public boolean miniPlayerShowing = false;
	private ImageButton play_pause_button;
	/**
	 * Filled by songService or miniPlayerService when either connects, and read by the exit menu
	 * item.
	 */
	SongManagerService song_manager;
	ConnectorService connector;
	MusicDb musicDb;
	SharedPrefsDb sharedPrefs;
	private AudioManager audio;
	/**
	 * Read once in onCreate from stored preferences and passed to every ArtistImageTask.
	 */
	private boolean downloadArtistImage;
	private String artistSize;
	private ImageView background;
	private ImageView album_art;
	private Dialog progressDialog;
	private TextView current_time;
	private TextView total_time;
	private SeekBar seek_bar_progress;
	private LocalBroadcastManager broadcast_manager;
	/**
	 * changeSongReceiver and updateReceiver are registered on the context only between onStart and
	 * onStop. statusReceiver goes through LocalBroadcastManager from onCreate to onDestroy, so
	 * sync progress still reaches the dialog while the activity is stopped.
	 */
	private BroadcastReceiver changeSongReceiver = new ChangeSongReceiver();
	private BroadcastReceiver updateReceiver = new UpdateReceiver();
	private BroadcastReceiver statusReceiver = new StatusReceiver();

	// Button that are displayed on the header
	protected Button tabArtist;
	protected Button tabAlbum;
	protected Button tabSong;
	protected Button tabPlaylist;
	protected Button tabFolder;
	protected Button tabSearch;
	
	// Fragments for each list
	protected ArtistsFragment artistFrag;
	protected AlbumsFragment albumFrag;
	protected SongsFragment songFrag;
	protected PlaylistsFragment playlistFrag;
	protected FoldersFragment folderFrag;
	protected SearchFragment searchFrag;
	
	/**
	 * Container whose id every fragment transaction targets.
	 */
	protected LinearLayout fragDaddy;
	private Tracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// finish() only schedules the end, so the rest of onCreate still runs; this keeps the
		// layout and receivers in place, and onDestroy can still unregister statusReceiver.
		super.onCreate(savedInstanceState);
		
     	// Are we exiting?
        if(getIntent().getBooleanExtra("EXIT", false)) { 
        	finish();
        } 

		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		setContentView(R.layout.media_wrapper);

		fragDaddy = (LinearLayout) findViewById(R.id.frag_daddy);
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
		
		// Both stores are built on the application's shared database helper.
		musicDb = new MusicDb(((ZenvaRa) getApplication()).getDbHelper());
		sharedPrefs = new SharedPrefsDb(((ZenvaRa) getApplication()).getDbHelper());
		broadcast_manager = LocalBroadcastManager.getInstance(this);
		broadcast_manager.registerReceiver(statusReceiver, new IntentFilter("com.zenvara.connectorservice.statusupdatemedia") );
        
		background = (ImageView) findViewById(R.id.list_background);
		
		// Missing preferences default to downloading artist art at "extralarge".
		downloadArtistImage = sharedPrefs.getBoolean( "artistArtDL", true );
		artistSize = sharedPrefs.getString( "artistQuality", "extralarge" );
		
		 if(savedInstanceState == null ) {
			// On a fresh start the container is empty, so the artist list is added rather than
			// replaced.
			showArtists( true );
		    activeTab = TAB_ARTISTS;
		    setActiveTab(activeTab);
	    } else {
	    	// The active tab is restored before the ids and before restoreTabs, because
	    	// restoreTabs branches on activeTab when an album is open.
	    	setActiveTab(savedInstanceState.getInt("active_tab", TAB_ARTISTS));
	       	// Artist, Song, Album, Playlist, or specific folder
		    artist_id = savedInstanceState.getInt("artist_id", SHOW_ALL);
		    album_id = savedInstanceState.getInt("album_id", SHOW_ALL);
		    playlist_id = savedInstanceState.getInt("playlist_id", SHOW_ALL);
		    folder_id = savedInstanceState.getString("folder_id");
		    search_id = savedInstanceState.getString("search_id");

		    // A key that is absent from the bundle reads as null. These checks put back the string
		    // sentinel so that the equals calls in restoreTabs and resetTabs have a non-null
		    // receiver.
		    if( folder_id == null )
		    	folder_id = SHOW_ALL_STR;
		    
		    if( search_id == null )
		    	search_id = SHOW_ALL_STR;
		    
	    	restoreTabs();
	    }
		
		// Wires the mini player views before any broadcast can update them, then picks a random
		// cached artist image or the placeholder.
		setupNowPlaying();
		updateBackground( null );
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// The tracker is first set here, and the click handlers that log events read it, so they
		// rely on onStart having run.
		tracker = EasyTracker.getTracker();
		registerReceiver(updateReceiver, new IntentFilter("com.ZenvaRa.UPDATE"));
		registerReceiver(changeSongReceiver, new IntentFilter("com.ZenvaRa.CHANGE_SONG"));
	}
	
	@Override
	public void  onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		unregisterReceiver(changeSongReceiver);
		unregisterReceiver(updateReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, since the player service may have started or stopped while
		// another activity was in front.
		miniPlayerShowing = hideShowMiniPlayer();
	}
	
	// Unregister receiver
	@Override
	public void onDestroy() {
		super.onDestroy();	
		broadcast_manager.unregisterReceiver(statusReceiver);		
	}
	
	@Override
    public void onSaveInstanceState(Bundle state) {
		// Only the int ids and the active tab are written; onCreate reads folder_id and search_id
		// with null fallbacks.
		super.onSaveInstanceState(state);		
	    state.putInt("artist_id", artist_id);
	    state.putInt("album_id", album_id);
	    state.putInt("playlist_id", playlist_id);
	    state.putInt("active_tab", activeTab);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
			// The sync dialog is the only dialog given this listener. Relaunching with the same
			// intent and finishing rebuilds the activity after a sync ends, whether it succeeded
			// or failed.
			startActivity( this.getIntent() );
			finish();
	}
	
	/**
	 * Rebuilds the drill-down stack after recreation with fresh fragment instances. For each id
	 * that is set, one transaction puts the parent list in the container, hides it and adds the
	 * child list. Each transaction is executed at once so the next step sees the result. Example:
	 * artist_id 12 and album_id 30 on the artist tab leave artistFrag hidden and albumFrag added.
	 * showSongs then hides albumFrag and adds songFrag, giving three levels.
	 */
	private void restoreTabs() {
		songFrag = new SongsFragment();
		artistFrag = new ArtistsFragment();
		albumFrag = new AlbumsFragment();
		playlistFrag = new PlaylistsFragment();
		folderFrag = new FoldersFragment();
		searchFrag = new SearchFragment();
		
		if( artist_id != SHOW_ALL ) {
	    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        ft.replace(fragDaddy.getId(), artistFrag );
	        ft.hide(artistFrag);
	        ft.add(fragDaddy.getId(), albumFrag);
        	ft.commit();
			getSupportFragmentManager().executePendingTransactions();	        
		}
	        
	    if( album_id != SHOW_ALL ) {
	    	if( activeTab == TAB_ARTISTS ) {
	    		showSongs(TAB_ALBUMS, album_id);
	    	} else {
	    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        	ft.replace(fragDaddy.getId(), albumFrag );
	        	ft.hide(albumFrag);
	        	ft.add(fragDaddy.getId(), songFrag);
	        	ft.commit();
	        	getSupportFragmentManager().executePendingTransactions();
	    	}
	    }
	    
	    if( playlist_id != SHOW_ALL ) {
	    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        ft.replace(fragDaddy.getId(), playlistFrag ); 
	        ft.hide(playlistFrag);
	        ft.add(fragDaddy.getId(), songFrag);
	        ft.commit();
	        getSupportFragmentManager().executePendingTransactions();
	    }
	    
	    if( !folder_id.equals(SHOW_ALL_STR)) {
	    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        ft.replace(fragDaddy.getId(), folderFrag ); 
	        ft.hide(folderFrag);
	        ft.replace(fragDaddy.getId(), songFrag);
	        ft.commit();
	        getSupportFragmentManager().executePendingTransactions();
	    }
	    
	    if( !search_id.equals(SHOW_ALL_STR)) {
	    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        ft.replace(fragDaddy.getId(), searchFrag ); 
	        ft.hide(searchFrag);
	        ft.replace(fragDaddy.getId(), songFrag);
	        ft.commit();
	        getSupportFragmentManager().executePendingTransactions();
	    }	    
	    
	    // With no sub-list open, the list shown is the one the fragment manager brought back; the
	    // tab's field takes it, so back and the list's taps act on the list shown.
	    Fragment shown = getSupportFragmentManager().findFragmentById(fragDaddy.getId());
	    if( shown instanceof ArtistsFragment )
	    	artistFrag = (ArtistsFragment) shown;
	    else if( shown instanceof AlbumsFragment )
	    	albumFrag = (AlbumsFragment) shown;
	    else if( shown instanceof PlaylistsFragment )
	    	playlistFrag = (PlaylistsFragment) shown;
	    else if( shown instanceof FoldersFragment )
	    	folderFrag = (FoldersFragment) shown;
	}
	
	/**
	 * Binds the mini player's views and its three touch targets: the bar itself, the seek bar and
	 * the play/pause button.
	 */
	private void setupNowPlaying() {
		now_playing = (RelativeLayout) findViewById( R.id.now_playing );
		album_art = (ImageView) findViewById( R.id.album_art );
		current_time = (TextView) findViewById(R.id.media_current_time);
		total_time = (TextView) findViewById(R.id.media_total_time);
		current_artist = (TextView) findViewById(R.id.artist);
		current_song = (TextView) findViewById(R.id.song_title);
		seek_bar_progress = (SeekBar) findViewById(R.id.media_seekbar);
		play_pause_button = (ImageButton) findViewById( R.id.media_play_pause );
		play_pause_button.setOnClickListener(buttonPlayPauseListener);
		
		// Opening the full player passes along the status this activity currently believes the
		// player is in.
		now_playing.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tracker.trackEvent("Clicks", "Now Playing", "Playing", 0L);
				Intent i = new Intent(MediaListActivity.this, MusicPlayerActivity.class);
				i.putExtra("start_song", false);
				i.putExtra("current_status", current_status);
				startActivity(i);	
			}
		});
		
		// The mini seek bar only displays progress. Touching it opens the full player, and any
		// drag by the user snaps back to the progress saved when the touch began.
		seek_bar_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int original;
			
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				original = seekBar.getProgress();
				Intent i = new Intent(MediaListActivity.this, MusicPlayerActivity.class);
				i.putExtra("start_song", false);
				i.putExtra("current_status", current_status);
				startActivity(i);					
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if( fromUser ) {
					seekBar.setProgress( original );
				}
			}
		});
	}
	
	/**
	 * Scans running services for SongManagerService by class name. If it is absent, the bar is
	 * hidden and false is returned. If it is present, the bar is shown and a bind starts;
	 * miniPlayerService later hides the bar again when there is no current song, so true can be
	 * corrected after the method returns.
	 */
	private boolean hideShowMiniPlayer() {
		// We need to check if a player service exists
		boolean service_running = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SongManagerService.class.getName().equals(service.service.getClassName())) {
            	service_running = true;
                break;
            }
        }
        
        if( !service_running ) {
        	now_playing.setVisibility(View.GONE);
        	return false;
        } else {
    		Intent service_intent = new Intent( this, SongManagerService.class );
    		service_intent.putExtra("start_song", false );    		
    		bindService(service_intent, miniPlayerService, Context.BIND_AUTO_CREATE);
    		
    		now_playing.setVisibility(View.VISIBLE);    		
    		return true;
        }
	}
	
	// Adds padding to the bottom to accommodate the mini player
	public void addFooterPadding( LinearLayout v ) {
		ListView lv = (ListView) v.findViewById(android.R.id.list);
		TextView padder = new TextView(this);
		int padding_in_dp = 50;
		final float scale = getResources().getDisplayMetrics().density;
		// Converts dp to px with rounding: at density 1.5, 50 * 1.5 + 0.5 = 75.5, which truncates
		// to 75 px; at density 2.0 it gives 100 px.
		int padding_in_px = (int) ( padding_in_dp * scale + 0.5f);	
		padder.setPadding(0, padding_in_px, 0, 0);
		lv.addFooterView(padder, null, false);
	}	
	
	/**
	 * With add set, the list is added to an empty container; otherwise replace clears whatever the
	 * container holds.
	 */
	public void showArtists( boolean add ) {
		if( artistFrag == null )
			artistFrag = new ArtistsFragment();
		
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        
        if( add ) {
        	ft.add( fragDaddy.getId(), artistFrag );
        } else {        	
        	ft.replace(fragDaddy.getId(), artistFrag );
        }
        
        ft.commit();
	}
	
	/**
	 * Records the artist and, for a real id, hides the artist list and stacks the album list on
	 * it, so back can show the hidden list again; artistFrag must already exist. With SHOW_ALL, as
	 * from the album tab, the album list replaces the container.
	 */
	public void showAlbums( int id ) {
		this.artist_id = id;
		
		if( albumFrag == null ) {
			albumFrag = new AlbumsFragment();
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		if( id != SHOW_ALL ) {
			ft.hide(artistFrag);
			ft.add(fragDaddy.getId(), albumFrag);
		} else {
			ft.replace(fragDaddy.getId(), albumFrag );
		}
		
		ft.commit();
	}
	
	/**
	 * The type decides which id field takes id. Playlists set playlist_id; artists set artist_id
	 * and mark album_id as ALL_ALBUMS; any other type sets album_id. For a real id the parent
	 * hidden under the song list is chosen by activeTab, not by type. Example: the songs tab calls
	 * showSongs(TAB_ALBUMS, SHOW_ALL), which sets album_id to SHOW_ALL and replaces the container.
	 */
	public void showSongs( int type, int id ) {
		switch(type) {
			case TAB_PLAYLISTS:
				playlist_id = id;
				break;
			case TAB_ARTISTS:
				artist_id = id;
				album_id = ALL_ALBUMS;
				break;
			default:
				album_id = id;
				break;
		}

		if( songFrag == null ) {
			songFrag = new SongsFragment();
		}
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if( id != SHOW_ALL ) {
			if( activeTab == TAB_PLAYLISTS ) {
				ft.hide(playlistFrag);
			} else {
				ft.hide(albumFrag);	
			}
			ft.add(fragDaddy.getId(), songFrag);
		} else {
			ft.replace(fragDaddy.getId(), songFrag );
		}
		
		ft.commit();
	}
	
	/**
	 * Always swaps the container to the full playlist list.
	 */
	public void showPlaylists( int id ) {
		if( playlistFrag == null )
			playlistFrag = new PlaylistsFragment();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(fragDaddy.getId(), playlistFrag );
		ft.commit();
	}
	
	public void showFolders( String folder ) {
		if( folderFrag == null ) {
			folderFrag = new FoldersFragment();
		}
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragDaddy.getId(), folderFrag );
        ft.commit();
	}
	
	public void showSearch( String searchString ) {
		if( searchFrag == null ) {
			searchFrag = new SearchFragment();
		}
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragDaddy.getId(), searchFrag );
        ft.commit();
	}
	
	/**
	 * There are three paths. With the random-artist preference off, the placeholder is shown. With
	 * no artist, a random cached file is shown and its name before the first dot is recorded; for
	 * example, "/art/foo.jpg" records "foo". Otherwise the cleaned name is loaded in the
	 * background by ArtistImageTask, and the result arrives in onArtResponse.
	 */
	public void updateBackground( String artist ) {
		
		if( !sharedPrefs.getBoolean( "showRandomArtist", true ) ) {
			background.setImageResource(R.drawable.empty_playing);
			// ImageView.setAlpha(int) takes 0 to 255, so 100 leaves the image about 39 percent
			// opaque behind the lists.
			background.setAlpha(100);	
		} else if( artist == null ) {
			String path = FileUtil.selectRandomFile( ArtistImageTask.ARTIST_ART_PATH );
			if( path == null ) {
				background.setImageResource(R.drawable.empty_playing);
				background.setAlpha(100);
			}
			else {
				background.setImageBitmap(BitmapFactory.decodeFile(path));
				background.setAlpha(100);
				String[] parts = path.split("/");
				String[] song_parts = parts[parts.length - 1].split("\\.");
				current_artist_bg = song_parts[0];
			}
		} else {
			String s = StringUtil.cleanString(artist);
			// Same artist as the current background: nothing is reloaded or animated.
			if( s.equals(current_artist_bg) ) return;
			// Transparent white
			background.setBackgroundColor(0x00FFFFFF);
			// The screen size is passed to the task along with the download preference and the
			// image size.
			ArtistImageTask artist_bg = new ArtistImageTask(getResources(), downloadArtistImage, artistSize, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
			artist_bg.setListener(this);
			artist_bg.setArtist(s);
			artist_bg.execute();
		}
	}
	
	public int getArtistId() {
		return artist_id;
	}
	
	public int getAlbumId() {
		return album_id;
	}
	
	public int getPlaylistId() {
		return playlist_id;		
	}
	
	public String getFolderId() {
		return folder_id;
	}
	
	public String getSearchId() {
		return search_id;
	}
	
	/**
	 * Only selects the new button; changeTab deselects the previous one before calling this.
	 */
	protected void setActiveTab( int tab ) {
		activeTab = tab;
		this.getActiveTab().setSelected( true );
	}

	public Button getActiveTab() {
		Button current_button;
		switch( activeTab ) {
			case TAB_ALBUMS:
				current_button = tabAlbum;
				break;
			case TAB_SONGS:
				current_button = tabSong;
				break;
			case TAB_PLAYLISTS:
				current_button = tabPlaylist;
				break;
			case TAB_ARTISTS:
				current_button = tabArtist;
				break;
			case TAB_FOLDERS:
				current_button = tabFolder;
				break;
			case TAB_SEARCH:
				current_button = tabSearch;
				break;
			default:
				current_button = tabArtist;
				break;
		}
		
		return current_button;
	}
	
	/**
	 * Compares b against the decimal string of each button's view id; an id n matches only
	 * String.valueOf(n). A string that matches nothing gives the artist button.
	 */
	public Button getActiveTabById( String b ) {
	       if( b.equals(tabArtist.getId()+"") )
	    	   return tabArtist;
	       else if( b.equals(tabAlbum.getId()+"") )
	    	   return tabAlbum;
	       else if( b.equals(tabSong.getId()+"") )
	    	   return tabSong;
	       else if( b.equals(tabPlaylist.getId()+"") )
	    	   return tabPlaylist;
	       else if( b.equals(tabFolder.getId()+"") )
	    	   return tabFolder;
	       else if( b.equals(tabSearch.getId()+"") )
	    	   return tabSearch;
	       else
	    	  return tabArtist;
	}
	
	protected void changeTab( int changeTo ) {
		// Deselecting must come before setActiveTab, because getActiveTab reads the activeTab
		// field that setActiveTab overwrites.
		this.getActiveTab().setSelected( false );
		this.setActiveTab( changeTo );
		
		// Every tab switch shows the full list of the new tab, using the SHOW_ALL or SHOW_ALL_STR
		// sentinel.
		switch( activeTab ) {
			case TAB_PLAYLISTS:
				showPlaylists( SHOW_ALL );
				break;
			case TAB_ALBUMS:
				showAlbums( SHOW_ALL );
				break;
			case TAB_SONGS:
				showSongs(TAB_ALBUMS, SHOW_ALL );
				break;
			case TAB_ARTISTS:
				showArtists( false );
				break;
			case TAB_FOLDERS:
				showFolders(SHOW_ALL_STR);
				break;
			case TAB_SEARCH:
				showSearch(SHOW_ALL_STR);
				break;
			default:
				showArtists( false );
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		switch( activeTab ) {
		case TAB_ARTISTS:
			if( artistFrag.isVisible() ) {
				// Quit
				moveTaskToBack(true);
			} else if( albumFrag.isVisible() ) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	           	ft.remove(albumFrag);
	           	ft.show(artistFrag);
	           	ft.commit();
	           	updateBackground(null);
	           	artist_id = SHOW_ALL;
			} else if( songFrag.isVisible() ) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.remove(songFrag);
				ft.show(albumFrag);
				ft.commit();	
				album_id = SHOW_ALL;
			}
			break;
		case TAB_ALBUMS:
			if( albumFrag.isVisible() ) {
				// Quit
				moveTaskToBack(true);
			} else if( songFrag.isVisible() ) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.remove(songFrag);
				ft.show(albumFrag);
				ft.commit();	
				updateBackground(null);
				album_id = SHOW_ALL;
			}
			break;

		case TAB_PLAYLISTS:
			if( playlistFrag.isVisible() ) {
				// Quit
				moveTaskToBack(true);
			} else if( songFrag.isVisible() ) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.remove(songFrag);
				ft.show(playlistFrag);
				ft.commit();	
				updateBackground(null);
				playlist_id = SHOW_ALL;
			}
			break;
			
		case TAB_FOLDERS:
	        if( !folderFrag.onBack() ) {
	        	// Quit
	        	moveTaskToBack(true);
	        }
			break;
		default:
			// Quit
			moveTaskToBack(true);
			break;
		}
	}
	
	/**
	 * Clears the current tab's drill-down before a switch, testing the deepest state first. A set
	 * album_id means a song list is open, and an artist list is removed with it when artist_id is
	 * set too. Cleared fields are nulled so the show methods build fresh fragments. With nothing
	 * open, the empty transaction leaves the root list for changeTab to replace.
	 */
	private void resetTabs() {
        // Get rid of current page
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if( album_id != SHOW_ALL ) {
			// Currently in a song list
			ft.remove(songFrag);	
			ft.remove(albumFrag);
			if( artist_id != SHOW_ALL ) {
				// Remove the artist
				ft.remove(artistFrag);
				artistFrag = null;
				artist_id = SHOW_ALL;
			}
			albumFrag = null;
			songFrag = null;
			album_id = SHOW_ALL;
		} else if( artist_id != SHOW_ALL ) {
			// Currently in an album list
			ft.remove(artistFrag);
			ft.remove(albumFrag);
			artistFrag = null;
			albumFrag = null;
			artist_id = SHOW_ALL;
		} else if( playlist_id != SHOW_ALL ) {
			// Currently in a song list
			ft.remove(songFrag);	
			ft.remove(playlistFrag);
			playlistFrag = null;
			songFrag = null;
			playlist_id = SHOW_ALL;
		} else if( !folder_id.equals(SHOW_ALL_STR)) {
			// Currently in a folder
			ft.remove(folderFrag);	
			folderFrag = null;
			folder_id = SHOW_ALL_STR;
		} else if( !search_id.equals(SHOW_ALL_STR)) {
			// Currently in a search
			ft.remove(searchFrag);	
			searchFrag = null;
			search_id = SHOW_ALL_STR;
		}
		
		ft.commit();
		// Runs the removals now so that changeTab's transaction works on a settled container.
		getSupportFragmentManager().executePendingTransactions();		

		InputMethodManager inputManager = (InputMethodManager)
			     getSystemService(Context.INPUT_METHOD_SERVICE); 

			// Hides the soft keyboard for whichever view holds focus; with no focus, nothing is
			// done.
			View v = getCurrentFocus();
			if( v != null )
			inputManager.hideSoftInputFromWindow(v.getWindowToken(),
			                         0);		
	}
	
	// Menu options
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds four items whose ids are the negative MENU_ constants.
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_UPDATE, 0, R.string.update_library);
		menu.add(0, MENU_ACCOUNTS, 0, R.string.add_edit_accounts);
		menu.add(0, MENU_SETTINGS, 0, R.string.settings);
		menu.add(0, MENU_EXIT, 0, R.string.exit);
		return true;
	}

	// Allows for onOptionsItemSelected to select an item
	@Override
	public boolean onOptionsItemSelected (MenuItem item ) {
		// Returns true for every item, including ids it does not handle.
		Intent i;
		
		switch( item.getItemId() ) {
			case MENU_UPDATE:
	 			NetworkChecker nc = new NetworkChecker(this);
	 			// The sync starts only when the network check returns true.
	 			if( nc.isConnectedShowError(this, Toast.LENGTH_LONG,
	 					getString(R.string.error_no_network_update)) )
					updateSongs();
				break;
				
			case MENU_ACCOUNTS:
				i = new Intent(this, ViewAccountsActivity.class);
				startActivity(i);
				break;
				
			case MENU_SETTINGS:
				i = new Intent( this, SettingsActivity.class );
				startActivity(i);
				break;	

			case MENU_EXIT:
				// Exit stops the player and sync services only if this activity holds references
				// to them, then finishes and moves the task back.
				if( song_manager != null ) {
					song_manager.stopSong();
					song_manager.clean();
					song_manager.stopSelf();
				}
				if( connector != null ) {
					connector.stopSelf();
				}
				finish();
				moveTaskToBack(true);
				break;					
		}
	
		return true;
	}
	
	/**
	 * Opens NewPlaylistActivity; the View argument is not read.
	 */
	public void createNewPlaylist( View v ) {
		Intent i = new Intent(this, NewPlaylistActivity.class);
		startActivity(i);
	}
	
	/**
	 * The dialog cannot be cancelled, so it closes only when StatusReceiver dismisses it, which
	 * triggers onDismiss and the restart. The service is started before it is bound, so it keeps
	 * running between binds until StatusReceiver stops it.
	 */
	private void updateSongs() {
		progressDialog = new Dialog(this);
		progressDialog.setOnDismissListener(this);
		progressDialog.setContentView(R.layout.sync_dialog);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(getString(R.string.sync_initializing) );
		progressDialog.show();
		
		Intent service_intent = new Intent(this, ConnectorService.class);
		startService(service_intent);
		
		// The extra is added after startService, so only the bind intent carries it.
		service_intent.putExtra("media_page_update", true);
		bindService( service_intent, connector_service, Context.BIND_AUTO_CREATE );
	}
	
	/**
	 * Holds the request between queueDownload and downloadService connecting; a second call before
	 * the connection arrives overwrites both values.
	 */
	private int downloadType;
	private int downloadId;
	
	/**
	 * Starts the download service so it outlives the short bind, whose callback queues the item
	 * and unbinds at once.
	 */
	public void queueDownload( int type, int id ) {
		this.downloadType = type;
		this.downloadId = id;
		
		Intent service_intent = new Intent(this, DownloadService.class);
		startService(service_intent);
		
		bindService( service_intent, downloadService, Context.BIND_AUTO_CREATE );
	}
	
	/**
	 * Runs from songService once bound, after the button handler has already flipped
	 * current_status and the icon. An unprepared player is only set to show PLAYING. Otherwise
	 * PLAYING means the tap asked to resume, and the song is started; anything else pauses it. On
	 * a start failure the bar is hidden and the service unbound before returning.
	 */
	private void playPauseSong() {
		tracker.trackEvent("Clicks", "Now Playing", "Play/Pause Button", 0L);
		
		if( !song_manager.isPrepared()) {
			play_pause_button.setImageResource(R.drawable.ic_media_pause);
			current_status = SongManagerService.PLAYING;
		} else if( current_status == SongManagerService.PLAYING ) {
			// Playing the song
			boolean result = song_manager.startSong(true, false);
			if( !result ) {
				Toast.makeText(this, getString(R.string.error_playback), Toast.LENGTH_LONG).show();
				now_playing.setVisibility(View.GONE);
				unbindService( songService );
				return;
			}
		} else {
			// Pausing the song
			song_manager.pauseSong();
		}
		
		// Unbinding is wrapped because it throws IllegalArgumentException when the connection is
		// not bound.
		try {
			unbindService( songService );
		} catch (IllegalArgumentException e) {
		}
	}
	
	public Tracker getTracker() {
		return tracker;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        default:
            return super.onKeyDown(keyCode, event);
		}  
	}
	
/*
 * START CALLBACK METHODS
 */
	
	@Override
	public void onArtResponse(String artist, Bitmap background_bmp) {
		//If we failed to fetch the art, use placeholder
		if( background_bmp == null ) 
			background.setImageResource(R.drawable.empty_playing);
		else
			background.setImageDrawable(new BitmapDrawable( getResources(), background_bmp));
		
		background.setAlpha(100);
	
		if( !current_artist_bg.equals(artist)) {
			Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein_bg);
			   background.startAnimation(myFadeInAnimation);
			current_artist_bg = artist;			   
		}
	}
	
/*
 * START SERVICES & RECEIVERS
 */	

	// Register for broadcasts from connector service
	public class StatusReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	if( connector == null || progressDialog == null || connector_service == null ) return;
	    	boolean success = intent.getBooleanExtra("success", false);
	    	
	    	if( success ) {
	        	boolean complete = intent.getBooleanExtra("complete", false);
	        	if( complete ) {
	        		// Dismiss now
	        	    Toast.makeText(getApplicationContext(), getString(R.string.sync_success), Toast.LENGTH_LONG).show();
	        		progressDialog.dismiss();
	        		
	        		try {
	        			unbindService( connector_service );
	        		} catch ( IllegalArgumentException e ) {
	        		}
	        		connector.stopSelf();
	        	}else {
		    	    int synced = intent.getIntExtra("synced", 0);
		    	    int scanned = intent.getIntExtra("scanned", 0);

		    	    int songs_synced = intent.getIntExtra("songs_synced", 0);	 		    	    
		    	    int found = intent.getIntExtra("found", 0);
		    	    
		    	    // Only a synced value of 1 shows the syncing title; any other value, including
		    	    // a missing one read as 0, shows scanning.
		    	    if( synced == 1 ) {
		    	    	progressDialog.setTitle(getString(R.string.sync_syncing2));
		    	    }  else {
		    	    	progressDialog.setTitle(getString(R.string.sync_scanning));
		    	    }

		    		TextView accounts = (TextView) progressDialog.findViewById(R.id.accounts);
		    		TextView scanned_text = (TextView) progressDialog.findViewById(R.id.scanned_count);
		    		TextView found_text = (TextView) progressDialog.findViewById(R.id.found_count);
		    		TextView synced_text = (TextView) progressDialog.findViewById(R.id.synced_count);
		    		
		    		// The account line is shown only when the broadcast names one; it is not
		    		// hidden again later.
		    		if( intent.getStringExtra("account") != null ) {
		    			accounts.setVisibility(View.VISIBLE);
		    			accounts.setText(intent.getStringExtra("account"));
		    		}
		    		scanned_text.setText(Integer.toString(scanned));
		    		found_text.setText(Integer.toString(found));
		    		synced_text.setText(Integer.toString(songs_synced));		        		
	        	}
	    	} else {
	    		// Error, stop
				String error = intent.getStringExtra( "error" );
					        		
	    		progressDialog.dismiss();
        	    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
        		try {
        			unbindService( connector_service );
        		} catch ( IllegalArgumentException e ) {
        		}
        		connector.stopSelf();	    		
	    	}
	    }
	}
	
	// Play/pause through the song service
	private ServiceConnection songService = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) { 
			song_manager = ((SongManagerService.LocalBinder)service).getService();
			playPauseSong();		 
		}
	
		public void onServiceDisconnected(ComponentName className) { }
	};
	
	// Mini player
	private ServiceConnection miniPlayerService = new ServiceConnection() {
			
			// Only checks for a current song, hiding the bar when there is none, then unbinds at
			// once.
			public void onServiceConnected(ComponentName className, IBinder service) {
				song_manager = ((SongManagerService.LocalBinder)service).getService();
				Song song = song_manager.getCurrentSong();
				if( song == null ) {
					now_playing.setVisibility(View.GONE);
					miniPlayerShowing = false;
				}
				
				try {
					unbindService( miniPlayerService );
				} catch (IllegalArgumentException e) {
				}
			}
			
			public void onServiceDisconnected(ComponentName className) { }
	};
	
	// Service to sync the library
	private ServiceConnection connector_service = new ServiceConnection() {
		
		// Starts the asynchronous sync as soon as the connection is ready; the binding lasts until
		// StatusReceiver unbinds it.
		public void onServiceConnected(ComponentName className, IBinder service) {
			connector = ((ConnectorService.LocalBinder)service).getService();
			
			// Sync the songs
			connector.syncSongsUpdateAsync();
		}
		
		public void onServiceDisconnected(ComponentName className) { }
		 
	};
	
	// Queueing a download
	private ServiceConnection downloadService = new ServiceConnection() {
		private DownloadService downloader; 
		
		// Queues the pending request, then unbinds right away; the started service keeps the
		// queue.
		public void onServiceConnected(ComponentName className, IBinder service) {
			this.downloader = ((DownloadService.LocalBinder)service).getService();
			this.downloader.addToQueue( downloadType, downloadId );
			unbindService( downloadService );
		}
		
		public void onServiceDisconnected(ComponentName className) { }
		 
	};
	
	// Mini player button
	View.OnClickListener buttonPlayPauseListener = new View.OnClickListener() {
		// The status and icon are flipped before the service is reached. Example: PAUSED becomes
		// PLAYING with the pause icon, and then playPauseSong sees PLAYING and calls startSong.
		public void onClick(View view) {
			if( current_status == SongManagerService.PAUSED ) {
				play_pause_button.setImageResource(R.drawable.ic_media_pause);
				current_status = SongManagerService.PLAYING;
			} else {
				play_pause_button.setImageResource(R.drawable.ic_media_play);
				current_status = SongManagerService.PAUSED;
			}
	 		Intent service_intent = new Intent( MediaListActivity.this, SongManagerService.class );
    		service_intent.putExtra("start_song", false );    		
			bindService(service_intent, songService, Context.BIND_AUTO_CREATE);
		}
	};	

	View.OnClickListener tabListener = new View.OnClickListener() {
		// Tapping the current tab does nothing while it shows its root list; the songs, folder and
		// search tabs never reset this way. A tap on the current tab while an item is open falls
		// through, as does a tap on any other tab. Example: on the artist tab with artist_id 12,
		// resetTabs removes the artist and album lists, and changeTab puts a new artist list in
		// place.
		public void onClick(View v) {
	 		if( v.getId() == getActiveTab().getId() ) {
	 			switch(activeTab) {
	 			case TAB_SONGS:
	 			case TAB_FOLDERS:
	 			case TAB_SEARCH:
	 				// Nothing to go back to in these tabs
	 				return;
		 		case TAB_ALBUMS:
		 			if( album_id == SHOW_ALL )
		 				return;
		 			break;
		 		case TAB_ARTISTS:
		 			if( artist_id == SHOW_ALL )
		 				return;
		 			break;
		 		case TAB_PLAYLISTS:
		 			if( playlist_id == SHOW_ALL )
		 				return;	
		 			break;
	 			}
	 		}
	 		
	 		resetTabs();
	 		
	 		if( R.id.tab_artist == v.getId() ) {
	 			tracker.trackEvent("Clicks", "Media Tabs", "Artists", 0L);
	 			changeTab(TAB_ARTISTS);
	 		} else if( R.id.tab_album == v.getId() ) {
	 			tracker.trackEvent("Clicks", "Media Tabs", "Albums", 0L);
	 			changeTab(TAB_ALBUMS);
	 		} else if( R.id.tab_songs == v.getId() ) {
	 			tracker.trackEvent("Clicks", "Media Tabs", "Songs", 0L);
	 			changeTab(TAB_SONGS);
	 		} else if( R.id.tab_playlists == v.getId() ) {
	 			tracker.trackEvent("Clicks", "Media Tabs", "Playists", 0L);
	 			changeTab(TAB_PLAYLISTS);
	 		} else if( R.id.tab_folders == v.getId() ) {
	 			tracker.trackEvent("Clicks", "Media Tabs", "Folders", 0L);
	 			changeTab(TAB_FOLDERS);
	 		} else if( R.id.tab_search == v.getId() ) {
	 			tracker.trackEvent("Clicks", "Media Tabs", "Search", 0L);
	 			changeTab(TAB_SEARCH);
	 		}
		}	
	};
	
	// For changing information on the mini player
	private class ChangeSongReceiver extends BroadcastReceiver {	
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates the titles and status, then looks up the album art path by artist and album.
			String artist = intent.getStringExtra("artist");
			current_artist.setText(artist);
			current_song.setText(intent.getStringExtra("title"));
			String album = intent.getStringExtra("album");
			current_status = intent.getExtras().getInt("status"); 
			String art_path = musicDb.getAlbumArtFilePath(artist, album);
			try {
				// A null or empty path, a file that does not decode, or a decode that throws, shows
				// the unknown-album image.
				if( art_path == null || art_path.equals("") ) {
					album_art.setImageResource(R.drawable.unknown_album);
				}
				else {
					Bitmap bmp = BitmapFactory.decodeFile(art_path);
					if( bmp == null )
						album_art.setImageResource(R.drawable.unknown_album);
					else
						album_art.setImageBitmap(bmp);
				}
			} catch ( java.lang.Exception e ) {
				album_art.setImageResource(R.drawable.unknown_album);
			}
			// A status other than PLAYING or PAUSED hides the mini player.
			switch(current_status) {
				case SongManagerService.PLAYING:
					play_pause_button.setImageResource( R.drawable.ic_media_pause );
					break;
				case SongManagerService.PAUSED:
					play_pause_button.setImageResource( R.drawable.ic_media_play );
					break;
				default:
					now_playing.setVisibility(RelativeLayout.GONE);
					break;
			}
		}
	}
	
	// For updating duration & seekbar
	private class UpdateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int duration = intent.getIntExtra("duration", 0);
			int position = intent.getIntExtra("position", 0);
			int downloaded = intent.getIntExtra("downloaded", 0);
			
			if( duration_ms != duration ) {
		    	duration_ms = duration;
				int duration_min = ( duration_ms / 60000 ) % 60;
				int duration_sec = ( duration_ms / 1000 ) % 60;
    
				total_time.setText(Integer.toString(duration_min) + ":" + (duration_sec > 9 ? "" : "0") + Integer.toString(duration_sec) );
			}

			int cur_min = ( position / 60000 ) % 60;
			int cur_sec = ( position / 1000 ) % 60;
			
			current_time.setText(Integer.toString(cur_min) + ":" + (cur_sec > 9 ? "" : "0") + Integer.toString(cur_sec) );
			position = (int)((float)position/(float)duration_ms*100);
			seek_bar_progress.setProgress(position);
			seek_bar_progress.setSecondaryProgress(downloaded);
		}
	}
}
