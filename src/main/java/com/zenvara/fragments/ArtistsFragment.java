/*
 * Lists every artist from the music database in an alphabetically indexed list, with a long-press
 * menu to download, hide or rename the artist, or add it to a new or existing playlist.
 * onActivityCreated restores the scroll state, builds the database helpers from the ZenvaRa
 * application's shared helper, loads the artist cursor and binds it through updateList. onStart
 * then reapplies the saved scroll. Tapping a row passes the artist to the host activity, which
 * must be a MediaListActivity.
 */
package com.zenvara.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

public class ArtistsFragment extends ListFragment {
	private MusicDb musicDb;
	private PlaylistDb playlistDb;
	private SharedPrefsDb sharedPrefs;
	/**
	 * Artist cursor managed by the activity. After a hide or rename it is requeried in place, so
	 * the same adapter keeps working.
	 */
	private Cursor mCursor;
	private AlphaCursor adapter;
	/**
	 * Scroll state kept between onSaveInstanceState and onStart: the list's own saved state, the
	 * first visible row, and that row's top offset in pixels.
	 */
	private Parcelable mListState = null;
	private int mListPosition = 0;
	private int mItemPosition = 0;
	private Dialog renameDialog;
	/**
	 * The fixed actions use negative menu ids, so any other selected id is read as a playlist id.
	 */
	public static final int HIDE_ARTIST = -2;
	public static final int NEW_PLAYLIST = -3;
	public static final int RENAME_ARTIST = -4;
	public static final int DOWNLOAD_ARTIST = -5;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// On first creation there is no saved bundle, so the first call throws and the catch falls
		// back to the top of the list.
		try {
			mListState = savedInstanceState.getParcelable("listState");
			mListPosition = savedInstanceState.getInt("listPosition");
			mItemPosition = savedInstanceState.getInt("itemPosition");
		} catch (Exception e) {
			mListState = null;
			mListPosition = 0;
			mItemPosition = 0;
		}

		musicDb = new MusicDb(((ZenvaRa) this.getActivity()
				.getApplication()).getDbHelper());
		playlistDb = new PlaylistDb(((ZenvaRa) this.getActivity()
				.getApplication()).getDbHelper());
		sharedPrefs = new SharedPrefsDb(((ZenvaRa) this.getActivity()
				.getApplication()).getDbHelper());

		mCursor = musicDb.getAllArtists();
		// Handing the cursor to the activity lets it deactivate and requery the cursor with the
		// activity lifecycle.
		this.getActivity().startManagingCursor(mCursor);

		// updateList reads sharedPrefs and mCursor, so it must run after both are set.
		updateList();
		this.registerForContextMenu(this.getListView());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.generic_list, container, false);

		((MediaListActivity) this.getActivity())
				.addFooterPadding((LinearLayout) v);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mListState != null) {
			getListView().onRestoreInstanceState(mListState);
		}
		// Example: if row 12 was first visible with its top at -30, it is restored as row 12
		// shifted up 30 pixels. With no saved state this is row 0 at offset 0.
		getListView().setSelectionFromTop(mListPosition, mItemPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		mListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", mListState);
		mListPosition = getListView().getFirstVisiblePosition();
		outState.putInt("listPosition", mListPosition);
		// getChildAt(0) is null when the list has no rows, so the offset then defaults to 0.
		View itemView = getListView().getChildAt(0);
		mItemPosition = (itemView == null) ? 0 : itemView.getTop();
		outState.putInt("itemPosition", mItemPosition);
	}

	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		// The artist name comes from the row's label view. The row id, cast to int, is the
		// artist's database id.
		TextView tv = (TextView) v.findViewById(R.id.title_parent_label);
		String artist = tv.getText().toString();
		((MediaListActivity) getActivity()).updateBackground(artist);
		((MediaListActivity) getActivity()).showAlbums((int) id);
	}

	protected void updateList() {
		int layout = R.layout.item_parent_title;
		// Only the value Large switches to the large row layout. The default Small, and any other
		// value, keep the normal one.
		String font_size = sharedPrefs.getString("font_size", "Small");
		if (font_size.equals("Large")) {
			layout = R.layout.item_parent_title_large;
		}
		this.setListAdapter(adapter = new AlphaCursor(this.getActivity(),
				layout, mCursor, new String[] { "artist" },
				new int[] { R.id.title_parent_label }, "artist"));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, DOWNLOAD_ARTIST, 0, R.string.download_artist);
		menu.add(0, HIDE_ARTIST, 0, R.string.hide_artist);
		menu.add(0, RENAME_ARTIST, 0, R.string.rename_artist);
		menu.add(0, NEW_PLAYLIST, 0, R.string.add_to_new_playlist);

		// Each existing playlist becomes a menu item whose id is the playlist's own _id, labelled
		// with the playlist name in quotes.
		Cursor playlists = null;
		playlists = playlistDb.getAllPlaylists();

		int playlist_id, index;
		String playlist_name;
		playlists.moveToFirst();
		while (!playlists.isAfterLast()) {
			index = playlists.getColumnIndexOrThrow("_id");
			playlist_id = playlists.getInt(index);
			index = playlists.getColumnIndexOrThrow("playlist_name");
			playlist_name = playlists.getString(index);
			menu.add(0, playlist_id, 0, getString(R.string.playlist_add) + " '" + playlist_name + "'");
			playlists.moveToNext();
		}
		// The playlist cursor is only needed to build the menu, so it is closed here.
		playlists.close();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int item_id = item.getItemId();
		// _id is final so the rename dialog's click listener can capture it.
		final int _id = (int) info.id;

		if (item_id == DOWNLOAD_ARTIST) {
			((MediaListActivity) this.getActivity()).queueDownload(-2, _id);
		} else if (item_id == HIDE_ARTIST) {
			// requery reruns the artist query and notifyDataSetChanged redraws the rows from it.
			musicDb.hideSongsByArtist(_id);
			mCursor.requery();
			adapter.notifyDataSetChanged();
		} else if (item_id == NEW_PLAYLIST) {
			Intent i = new Intent(this.getActivity(), NewPlaylistActivity.class);
			i.putExtra("id", _id);
			i.putExtra("type", NewPlaylistActivity.ARTIST);
			startActivity(i);
		} else if (item_id == RENAME_ARTIST) {
			// The rename layout also holds title, album and track fields with headers. Those are
			// hidden below so only the artist field remains, prefilled with the current name.
			renameDialog = new Dialog(this.getActivity());
			renameDialog.setContentView(R.layout.rename_dialog);
			renameDialog.setTitle(this.getString(R.string.rename_artist));
			renameDialog.show();
			
			EditText title = (EditText) renameDialog.findViewById(R.id.title);
			title.setVisibility(View.GONE);
			EditText album = (EditText) renameDialog.findViewById(R.id.album);
			album.setVisibility(View.GONE);
			EditText track = (EditText) renameDialog.findViewById(R.id.track);
			track.setVisibility(View.GONE);
			TextView titleHeader = (TextView) renameDialog.findViewById(R.id.title_header);
			titleHeader.setVisibility(View.GONE);
			TextView albumHeader = (TextView) renameDialog.findViewById(R.id.album_header);
			albumHeader.setVisibility(View.GONE);
			TextView trackHeader = (TextView) renameDialog.findViewById(R.id.track_header);
			trackHeader.setVisibility(View.GONE);
			EditText artist = (EditText) renameDialog.findViewById(R.id.artist);
			artist.setText(musicDb.getArtistById(_id));
			
			Button save = (Button) renameDialog.findViewById(R.id.save);
			save.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// On save the new name is written, the dialog is closed, and the list is
	            	// reloaded the same way as after a hide.
	            	EditText artist = (EditText) renameDialog.findViewById(R.id.artist);
	        	    musicDb.renameArtist(_id, artist.getText().toString());
	        		renameDialog.dismiss();
	            	mCursor.requery();
	    			adapter.notifyDataSetChanged();
	            }
	        });
	        Button cancel = (Button) renameDialog.findViewById(R.id.cancel);
	        cancel.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                renameDialog.dismiss();
	            }
	        });
		} else { // showing playlist menu items
			// An id that matched none of the fixed actions is a playlist id added by the loop in
			// onCreateContextMenu.
			playlistDb.addArtistToPlaylist(item_id, _id);
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Cursor adapter with an alphabetical section index for fast scrolling.
	 */
	class AlphaCursor extends SimpleCursorAdapter implements SectionIndexer {
		/**
		 * Section index over the sort column. Its alphabet is a space followed by A to Z, 27
		 * sections in all, used by the fast-scroll thumb.
		 */
		AlphabetIndexer alphaIndexer;

		public AlphaCursor(Context context, int layout, Cursor c,
				String[] from, int[] to, String sortBy) {
			super(context, layout, c, from, to);
			this.notifyDataSetChanged();

			// The sort column is looked up by name. Section positions are only right when the
			// cursor's rows are ordered by that column.
			int col = c.getColumnIndex(sortBy);
			alphaIndexer = new AlphabetIndexer(c, col, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}

		/**
		 * The three SectionIndexer methods delegate to the indexer, which maps between section
		 * numbers and row positions.
		 */
		@Override
		public int getPositionForSection(int section) {
			return alphaIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return alphaIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return alphaIndexer.getSections();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
		}
	}
}
