/*
 * Lists albums, either all of them or those of one artist, from MusicDb cursors, with a letter
 * index for fast scrolling and album art per row. onCreateView inflates the list and a header row;
 * onActivityCreated then opens the database helpers on the application's shared DbHelper, picks
 * the cursor, adds the header when the artist has more than one album, and builds the adapter.
 * Scroll position is saved in onSaveInstanceState and reapplied in onStart. A context menu
 * downloads, hides or renames an album or adds it to a new or existing playlist, and edits requery
 * the cursor so the list redraws.
 */
package com.zenvara.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zenvara.database.MusicDb;
import com.zenvara.database.PlaylistDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.ui.MediaListActivity;
import com.zenvara.ui.NewPlaylistActivity;
import com.gardalia.ZenvaRa;
import com.gardalia.R;

public class AlbumsFragment extends ListFragment {
	private Cursor mCursor;
	private AlphaCursor adapter;
	private View header;
	private Dialog renameDialog;
	private MusicDb musicDb;
	private PlaylistDb playlistDb;
	private SharedPrefsDb sharedPrefs;
	
	//contextmenu identifiers
	public final static int HIDE_ALBUM = -2;
	/**
	 * The menu ids are negative so they cannot clash with playlist ids, which autoincrement from 1
	 * and are used directly as menu item ids.
	 */
	public final static int NEW_PLAYLIST = -3;
	public final static int RENAME_ALBUM = -4;
	public final static int DOWNLOAD_ALBUM = -5;
	
	/**
	 * Either MediaListActivity.SHOW_ALL or one artist's id; also passed on when the header row is
	 * tapped.
	 */
	private int artist_id;

	private Parcelable mListState = null;
	/**
	 * mListPosition is the first visible adapter position and mItemPosition the pixel offset of
	 * that row's top.
	 */
	private int mListPosition = 0, mItemPosition = 0;
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		// savedState is null on first creation, so getParcelable throws and the catch resets
		// everything to the top of the list.
		try {
			mListState = savedState.getParcelable("listState");
			mListPosition = savedState.getInt("listPosition");
			mItemPosition = savedState.getInt("itemPosition");
		} catch(Exception e) {
			mListState = null;
			mListPosition = 0;
			mItemPosition = 0;
		}
	    musicDb = new MusicDb(((ZenvaRa)getActivity().getApplication()).getDbHelper());
	    playlistDb = new PlaylistDb(((ZenvaRa)getActivity().getApplication()).getDbHelper());
	    sharedPrefs = new SharedPrefsDb(((ZenvaRa)getActivity().getApplication()).getDbHelper());
		artist_id = ((MediaListActivity)getActivity()).getArtistId();
		// An artist id of SHOW_ALL lists every album; any other value lists only that artist's albums.
		if (artist_id == MediaListActivity.SHOW_ALL)
			mCursor = musicDb.getAllAlbums();
		else {
			mCursor = musicDb.getAllAlbumsByArtist(artist_id);	
			if (mCursor.getCount() > 1) {
				// The header is added before updateList sets the adapter; ListView required this
				// order before API 19.
				getListView().addHeaderView(header);
				((TextView)header.findViewById(R.id.library_title)).setText(R.string.all_albums);
			}
		}
		// startManagingCursor ties the cursor's deactivate, requery and close to the activity's
		// lifecycle.
		getActivity().startManagingCursor(mCursor);
		updateList();
		registerForContextMenu(getListView());
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.generic_list, null);
		// The header is inflated here because onActivityCreated, which attaches it, runs after
		// onCreateView.
		header = inflater.inflate(R.layout.album_item, null);
		((MediaListActivity)getActivity()).addFooterPadding((LinearLayout)res);
		return res;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
		if (mListState != null) {
			getListView().onRestoreInstanceState(mListState);
		}
		// With the defaults 0 and 0 this scrolls to the top of the list.
		getListView().setSelectionFromTop(mListPosition, mItemPosition);
    }
    
    @Override
    public void onSaveInstanceState(Bundle state) {
    	super.onSaveInstanceState(state);
    	mListState = getListView().onSaveInstanceState();
    	state.putParcelable("listState", mListState);
    	mListPosition = getListView().getFirstVisiblePosition();
    	state.putInt("listPosition", mListPosition);
    	View itemView = getListView().getChildAt(0);
    	// getChildAt(0) is null when the list shows no rows, so the offset falls back to 0.
    	mItemPosition = (itemView == null ? 0 : itemView.getTop());
    	state.putInt("itemPosition", mItemPosition);
    }
    
    @Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter is rebuilt in onActivityCreated, so it is dropped together with the view.
		setListAdapter(null);
	}
    
    @Override
    public void onListItemClick (ListView l, View v, int pos, long id) {
    	
    	// A header row reports id -1. Tapping it shows songs with TAB_ARTISTS and the artist id,
    	// while album rows pass TAB_ALBUMS and the album id.
    	if (id == -1) {
    		((MediaListActivity)getActivity()).showSongs(MediaListActivity.TAB_ARTISTS, artist_id);
    	} else {
        	((MediaListActivity)getActivity()).showSongs(MediaListActivity.TAB_ALBUMS, (int)id);
    		
    		TextView tv = (TextView)v.findViewById(R.id.library_subtitle);
    		// The artist text is read back from the tapped row's subtitle view and passed on for
    		// the background.
    		String artist = tv.getText().toString();
    		((MediaListActivity)getActivity()).updateBackground(artist);
    	}
    }
    
    protected void updateList() {
    	int layout = R.layout.album_item;
		// Only the exact value "Large" picks the large layout; a missing key falls back to "Small"
		// and the normal layout.
		String size = sharedPrefs.getString("font_size", "Small");
		if (size.equals("Large"))
			layout = R.layout.album_item_large;
		
       	// Maps the album and artist columns to title and subtitle and indexes the list by the
       	// album column.
       	adapter = new AlphaCursor(getActivity(), layout,
    			mCursor, new String[] {"album", "artist"},
    			new int[] {R.id.library_title, R.id.library_subtitle}, "album");
    	setListAdapter(adapter);
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The "all albums" header row (id -1) is no album, so it gets no album menu.
		if (((AdapterView.AdapterContextMenuInfo) menuInfo).id == -1)
			return;
		menu.add(0, DOWNLOAD_ALBUM, 0, R.string.download_album);
		menu.add(0, HIDE_ALBUM, 0, R.string.hide_album);
		menu.add(0, RENAME_ALBUM, 0, R.string.rename_album);
		menu.add(0, NEW_PLAYLIST, 0, R.string.add_to_new_playlist);
		
		// add an entry for each existing playlist
		Cursor playlists = playlistDb.getAllPlaylists();
		playlists.moveToFirst();
		while(!playlists.isAfterLast()) {
			int playlist_id = playlists.getInt(playlists.getColumnIndexOrThrow("_id"));
			String playlist_name = playlists.getString(playlists.getColumnIndexOrThrow("playlist_name"));
			// Each entry's item id is the playlist's _id, which onContextItemSelected reads back
			// as the target playlist.
			menu.add(0, playlist_id, 0, getString(R.string.playlist_add) + " '" + playlist_name + "'");
			playlists.moveToNext();
		}
		playlists.close();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int item_id = item.getItemId();
		// info.id is the cursor _id of the long-pressed row, i.e. the album id.
		final int _id = (int)info.id;

		if (item_id == DOWNLOAD_ALBUM) {
			((MediaListActivity)getActivity()).queueDownload(-3, _id);
		}
		else if (item_id == HIDE_ALBUM) {
			musicDb.hideSongsByAlbum(_id);
			// requery reruns the album query and notifyDataSetChanged redraws the rows.
			mCursor.requery();
			adapter.notifyDataSetChanged();
		}
		else if (item_id == NEW_PLAYLIST) {
			Intent i = new Intent(getActivity(), NewPlaylistActivity.class);
			i.putExtra("id", _id);
			i.putExtra("type", NewPlaylistActivity.ALBUM);
			startActivity(i);
		}
		else if (item_id == RENAME_ALBUM) {
			// The shared rename layout also holds title, artist and track fields; they and their
			// headers are hidden so only the album name can be edited.
			renameDialog = new Dialog(getActivity());
			renameDialog.setContentView(R.layout.rename_dialog);
			renameDialog.setTitle(getString(R.string.rename_album));
			renameDialog.show();
			
			// The current name fills the album field so the user edits it rather than retyping it.
			Cursor cursor = musicDb.getAlbum(_id);
			cursor.moveToFirst();
			String album_name = cursor.getString(cursor.getColumnIndexOrThrow("album_name"));
			cursor.close();
			
			EditText title = (EditText)renameDialog.findViewById(R.id.title);
			title.setVisibility(View.GONE);
			TextView titleHeader = (TextView)renameDialog.findViewById(R.id.title_header);
			titleHeader.setVisibility(View.GONE);
			
			EditText artist = (EditText)renameDialog.findViewById(R.id.artist);
			artist.setVisibility(View.GONE);
			TextView artistHeader = (TextView)renameDialog.findViewById(R.id.artist_header);
			artistHeader.setVisibility(View.GONE);
			
			EditText track = (EditText)renameDialog.findViewById(R.id.track);
			track.setVisibility(View.GONE);
			((TextView)renameDialog.findViewById(R.id.track_header)).setVisibility(View.GONE);
			
			EditText album = (EditText)renameDialog.findViewById(R.id.album);
			album.setText(album_name);
			
			Button save = (Button)renameDialog.findViewById(R.id.save);
			save.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// _id is final so this listener can use it; after the rename the cursor is
					// requeried and the list redrawn.
					EditText album = (EditText)renameDialog.findViewById(R.id.album);
					musicDb.renameAlbum(_id, album.getText().toString());
					
					renameDialog.dismiss();
					
					mCursor.requery();
					adapter.notifyDataSetChanged();
				}
			});
			
			Button cancel = (Button)renameDialog.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					renameDialog.dismiss();
				}
			});
		}
		else { // the remaining case = adding songs to an existing playlist
			// item_id is a playlist id here; the success flag from addAlbumToPlaylist is not
			// checked.
			playlistDb.addAlbumToPlaylist(item_id, _id);
		}
	    return super.onContextItemSelected(item);
	}
	
	 /**
	  * Cursor adapter that also implements SectionIndexer through an AlphabetIndexer, whose
	  * sections are a space followed by A to Z.
	  */
	 class AlphaCursor extends SimpleCursorAdapter implements SectionIndexer {
	    	
	        AlphabetIndexer alphaIndexer;
	        protected ImageView art;
	        
	       public AlphaCursor(Context context, int layout, Cursor c, String[] from, int[] to, String sortBy) {
	       super(context, layout, c, from, to);
	       notifyDataSetChanged();
	        // AlphabetIndexer gives correct positions only when the cursor is sorted by this
	        // column.
	        alphaIndexer = new AlphabetIndexer(c, c.getColumnIndex(sortBy), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	   }
	 	
	 	public int getPositionForSection(int section) {
	 		return alphaIndexer.getPositionForSection(section);
	   }
	 	
	 	public int getSectionForPosition(int position) {
	 		return alphaIndexer.getSectionForPosition(position);
	   }
	 	public Object[] getSections() {
	 		return alphaIndexer.getSections();
	   }
    	
    	
    	public void bindView(View view, Context context, Cursor cursor)
    	{
	    	super.bindView(view, context, cursor);
	    	
	    	// An empty album_path_small shows the placeholder; any exception from a null path or
	    	// failed load also falls back to it.
	    	String art_path = cursor.getString(cursor.getColumnIndex("album_path_small"));
	    	art = (ImageView)view.findViewById(R.id.library_art);
	    	try {
	    		Bitmap bmp;
	    		if (!art_path.equals("")) {
	    			bmp = BitmapFactory.decodeFile(art_path);
	    			art.setImageBitmap(bmp);
	    		} else
	    			art.setImageResource(R.drawable.unknown_album_small);
	    	} catch (Exception e) {
	    		art.setImageResource(R.drawable.unknown_album_small);
	    	}
    	}
	}
}
