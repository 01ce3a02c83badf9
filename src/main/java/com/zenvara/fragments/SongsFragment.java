/*
 * Picks one song cursor from the playlist, artist and album ids of its MediaListActivity host and
 * shows it as a list with an alphabet fast-scroll index and an album summary header.
 * onActivityCreated must run first: it opens the three database wrappers and selects mCursor, and
 * only then builds the header and the adapter, which both read mCursor. Tapping a row hands that
 * same cursor to the host and opens the player. Long-press actions change the stored songs or
 * playlists, then requery mCursor so the adapter redraws. Scroll position is saved in
 * onSaveInstanceState and restored in onStart.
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
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zenvara.database.MusicDb;
import com.zenvara.database.PlaylistDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.ui.MediaListActivity;
import com.zenvara.ui.MusicPlayerActivity;
import com.zenvara.ui.NewPlaylistActivity;
import com.gardalia.ZenvaRa;
import com.gardalia.R;
import com.gardalia.Song;

/**
 * Lists the songs of a playlist, of an artist, of an album, or all songs,
 * depending on the ids supplied by the hosting activity.
 * 
 */
public class SongsFragment extends ListFragment {

	/**
	 * The three database wrappers are built in onActivityCreated over the application's shared
	 * database helper, so none of them can be used before that callback.
	 */
	private PlaylistDb playlistDb;
	private MusicDb musicDb;
	private SharedPrefsDb sharedPrefs;
	/**
	 * Rebuilt by updateList over mCursor, and told to redraw after every context action that
	 * requeries mCursor.
	 */
	private AlphaCursor adapter;
	private Dialog renameDialog;
	/**
	 * The single song cursor selected in onActivityCreated; the adapter, the summary header, the
	 * click handler and the context actions all share it, and onDestroy closes it.
	 */
	private Cursor mCursor;
	/**
	 * These menu ids are negative, unlike the playlist _id values that onCreateContextMenu uses
	 * directly as item ids; onContextItemSelected treats any id other than these five as a
	 * playlist id.
	 */
	public static final int DOWNLOAD_SONG = -10;
	public static final int HIDE_SONG = -11;
	public static final int NEW_PLAYLIST = -12;
	public static final int REMOVE_SONG = -13;
	public static final int RENAME_SONG = -14;
	/**
	 * SHOW_ALL means "no id given" for all three ids; an album_id of ALL_ALBUMS instead means
	 * "every song by the artist, across albums".
	 */
	private int artist_id = MediaListActivity.SHOW_ALL, album_id = MediaListActivity.SHOW_ALL,
			playlist_id = MediaListActivity.SHOW_ALL;

	/******** Saving State Variables **********/
	private Parcelable mListState = null;
	/**
	 * mListPosition is the adapter index of the first visible row; mItemPosition is the pixel
	 * offset of that row's top from the list's top.
	 */
	private int mListPosition = 0;
	private int mItemPosition = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/******** Get Saved location in listview to return to **********/
		try {
			// On first creation savedInstanceState is null, so this call throws and the catch
			// below starts the list at the top.
			mListState = savedInstanceState.getParcelable("listState");
			mListPosition = savedInstanceState.getInt("listPosition");
			mItemPosition = savedInstanceState.getInt("itemPosition");
		} catch (Exception e) {
			mListState = null;
			mListPosition = 0;
			mItemPosition = 0;
		}

		/**************************************************************************/

		musicDb = new MusicDb(((ZenvaRa) getActivity().getApplication())
				.getDbHelper());
		playlistDb = new PlaylistDb(((ZenvaRa) getActivity()
				.getApplication()).getDbHelper());
		sharedPrefs = new SharedPrefsDb(((ZenvaRa) getActivity()
				.getApplication()).getDbHelper());

		// Save the ID sent along by the Activity
		artist_id = ((MediaListActivity) getActivity()).getArtistId();
		album_id = ((MediaListActivity) getActivity()).getAlbumId();
		playlist_id = ((MediaListActivity) getActivity()).getPlaylistId();

		// The order of the checks matters: a playlist id wins over everything, then the
		// artist-wide ALL_ALBUMS case, then SHOW_ALL for all songs. Only after that does a set
		// artist_id select album-and-artist songs.
		if (playlist_id != MediaListActivity.SHOW_ALL)
			mCursor = playlistDb.getPlaylistSongs(playlist_id, false);
		else if (album_id == MediaListActivity.ALL_ALBUMS)
			mCursor = musicDb.getAllSongsByArtist(artist_id);
		else if (album_id == MediaListActivity.SHOW_ALL)
			// Show all songs
			mCursor = musicDb.getAllSongs(false);
		else if (artist_id != MediaListActivity.SHOW_ALL)
			mCursor = musicDb.getAllSongsByAlbumAndArtist(album_id);
		else
			// Show all the songs for the selected album
			mCursor = musicDb.getAllSongsByAlbum(album_id);
		// Both calls read mCursor, so they must follow the cursor selection above; for example,
		// with no playlist id and album_id ALL_ALBUMS, both see the artist-wide cursor.
		buildSummaryView();
		updateList();

		// Context menu for listview
		registerForContextMenu(getListView());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated with attachToRoot false because the fragment manager attaches the
		// returned view. addFooterPadding casts the root to LinearLayout, so the layout's root
		// must be one.
		View v = inflater.inflate(R.layout.generic_list_with_summary,
				container, false);
		((MediaListActivity) getActivity())
				.addFooterPadding((LinearLayout) v);
		return v;
	}

	@Override
	public void onStart() {

		/******** Configure Listview Scroll Preferences **********/
		super.onStart();
		/***************************************************/
		if (mListState != null) {
			// The saved list state is restored first, then setSelectionFromTop places the row
			// exactly; for example, listPosition 12 with itemPosition -30 puts row 12 with its top
			// 30 px above the list's top.
			getListView().onRestoreInstanceState(mListState);
		}
		getListView().setSelectionFromTop(mListPosition, mItemPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {

		/******** Remember Listview Scroll Preferences **********/
		// Save the list state and the top-most item so the list can be
		// restored to its previous position.
		super.onSaveInstanceState(savedState);

		// Save state of list
		mListState = getListView().onSaveInstanceState();
		savedState.putParcelable("listState", mListState);

		// Save position of list
		mListPosition = getListView().getFirstVisiblePosition();
		savedState.putInt("listPosition", mListPosition);

		// Save distance of the top of the first visible item to the top of the list
		View v = getListView().getChildAt(0);
		// The first child's top is zero or negative when that row is partly scrolled off. An empty
		// list has no child, so the offset falls back to 0.
		mItemPosition = (v == null) ? 0 : v.getTop();
		savedState.putInt("itemPosition", mItemPosition);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor stays open for the fragment's whole life because the adapter reads it until
		// this point.
		if (mCursor != null)
			mCursor.close();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The view type code depends first on ALL_ALBUMS (4) and then on the host's active tab:
		// playlists 5, songs 1, albums 3, artists or any other tab 2. mid is the tapped row's id,
		// except in the playlists tab, where it is the playlist id.
		int active_view_type = 2;
		int mid = (int) id;
		if (album_id == MediaListActivity.ALL_ALBUMS)
			active_view_type = 4;
		else {
			switch (((MediaListActivity) getActivity()).activeTab) {
			case MediaListActivity.TAB_PLAYLISTS:
				active_view_type = 5;
				mid = playlist_id;
				break;
			case MediaListActivity.TAB_SONGS:
				active_view_type = 1;
				break;
			case MediaListActivity.TAB_ALBUMS:
				active_view_type = 3;
				break;
			case MediaListActivity.TAB_ARTISTS:
				active_view_type = 2;
				break;
			default:
				break;
			}
		}
		((MediaListActivity) getActivity()).cursor.setCursor(mCursor,
				active_view_type, position, mid, null);
		Intent i = new Intent(getActivity(), MusicPlayerActivity.class);
		i.putExtra("start_song", true);
		startActivity(i);
	}

	protected void buildSummaryView() {
		RelativeLayout summary_header = (RelativeLayout) getActivity()
				.findViewById(R.id.album_summary);

		// The header is hidden only when album_id is SHOW_ALL, which covers both the all-songs
		// list and playlist lists.
		if (album_id == MediaListActivity.SHOW_ALL) {
			summary_header.setVisibility(View.GONE);
		} else {
			TextView summary_count = (TextView) summary_header
					.findViewById(R.id.album_summary_count);
			TextView summary_artist = (TextView) summary_header
					.findViewById(R.id.album_summary_artist);
			TextView summary_album = (TextView) summary_header
					.findViewById(R.id.album_summary_album);
			ImageView summary_art = (ImageView) summary_header
					.findViewById(R.id.album_summary_art);

			// Returns before the header is made visible, so in TAB_SONGS or without a cursor it
			// keeps its previous visibility.
			if (((MediaListActivity) getActivity()).activeTab == MediaListActivity.TAB_SONGS
					|| mCursor == null) {
				return;
			}
			summary_header.setVisibility(View.VISIBLE);
			// With 1 row the count reads "1 " plus song_caps; with 3 rows it reads "3 " plus
			// songs_caps. An empty cursor makes the header visible but leaves its texts unchanged.
			int count = mCursor.getCount();
			if (count >= 1) {
				summary_count.setText(Integer.toString(count)
						+ (count > 1 ? " " + getString(R.string.songs_caps)
								: " " + getString(R.string.song_caps)));
				// The artist, and the album unless the list is artist-wide, are read from the
				// first row only.
				mCursor.moveToFirst();
				String artist = mCursor.getString(mCursor
						.getColumnIndexOrThrow("artist"));
				// An artist-wide list (ALL_ALBUMS) spans several albums, so no single album name is
				// read from the cursor.
				String album = getString(R.string.various_albums);
				if (album_id != MediaListActivity.ALL_ALBUMS)
					album = mCursor.getString(mCursor
							.getColumnIndexOrThrow("album"));

				summary_artist.setText(artist);
				summary_album.setText(album);
				// A null path shows the placeholder art. Otherwise the file is decoded; decodeFile
				// returns null for an undecodable file, which leaves the image view empty.
				String path = musicDb.getAlbumArtFilePath(artist, album);

				if (path == null) {
					summary_art.setImageResource(R.drawable.unknown_album);
				} else {

					Bitmap bmp = BitmapFactory.decodeFile(musicDb
							.getAlbumArtFilePath(artist, album));
					summary_art.setImageBitmap(bmp);
				}

			}

		}
	}

	protected void updateList() {
		// Only the stored value "Large" selects the large row layout; any other value, or a
		// missing one, keeps the small layout.
		int song_item = R.layout.song_item;
		if (sharedPrefs.getString("font_size", "Small").equals("Large"))
			song_item = R.layout.song_item_large;

		// In the artist-wide list the album name is bound into the R.id.artist view. Every branch
		// indexes the fast-scroll sections by the title column.
		if (album_id == MediaListActivity.ALL_ALBUMS) { // Show all the songs by the selected artist
			adapter = new AlphaCursor(getActivity(), song_item, mCursor,
					new String[] { "title", "album" }, new int[] {
							R.id.song_title, R.id.artist }, "title");
			setListAdapter(adapter);
		} else if (album_id != MediaListActivity.SHOW_ALL) { // Show the songs of the selected album
			adapter = new AlphaCursor(getActivity(), song_item, mCursor,
					new String[] { "title" }, new int[] { R.id.song_title },
					"title");
			setListAdapter(adapter);
		} else { // This is for showing all songs
			adapter = new AlphaCursor(getActivity(), song_item,
					mCursor, new String[] {
							"title", "artist" }, new int[] { R.id.song_title,
							R.id.artist }, "title");
			setListAdapter(adapter);
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// The playlists tab offers only removal; the other tabs get four song actions plus one
		// entry for each stored playlist.
		if (((MediaListActivity) getActivity()).activeTab == MediaListActivity.TAB_PLAYLISTS) {
			menu.add(0, REMOVE_SONG, 0, R.string.delete_playlist_song);
		} else {
			Cursor playlists;
			playlists = playlistDb.getAllPlaylists();
			menu.add(1, DOWNLOAD_SONG, 0, R.string.download_song);
			menu.add(1, RENAME_SONG, 0, R.string.rename_song);
			menu.add(0, HIDE_SONG, 0, R.string.hide_song);
			menu.add(0, NEW_PLAYLIST, 0, R.string.add_to_new_playlist);
			// Playlist entries use group 0, the same group as the hide and new-playlist actions.
			int playlist_id, addToOptionId = 0;
			String playlist_name;

			// Loop through the cursor and add an entry for each playlist
			for (playlists.moveToFirst(); !playlists.isAfterLast(); playlists
					.moveToNext()) {
				playlist_id = playlists.getInt(playlists
						.getColumnIndexOrThrow("_id"));
				playlist_name = playlists
						.getString(playlists
								.getColumnIndexOrThrow("playlist_name"));
				// Each playlist's _id becomes the menu item id, which lets onContextItemSelected
				// pass the item id straight to addSongToPlaylist.
				menu.add(addToOptionId, playlist_id, 0, getString(
						R.string.playlist_add).concat(" '" + playlist_name
						+ "'"));
			}

			playlists.close();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int item_id = item.getItemId();
		// info.id is the adapter's row id for the long-pressed row, the cursor's _id column.
		final int _id = (int) info.id;
		if (item_id == DOWNLOAD_SONG) {
			((MediaListActivity) getActivity()).queueDownload(-4, _id);
		} else if (item_id == NEW_PLAYLIST) {
			Intent i = new Intent(getActivity(), NewPlaylistActivity.class);
			i.putExtra("id", _id);
			i.putExtra("type", NewPlaylistActivity.SONG);
			startActivity(i);
		} else if (item_id == HIDE_SONG) {
			musicDb.hideSong(_id);
			// The requery refreshes the shared cursor after the change, and notifyDataSetChanged
			// makes the list redraw from it.
			mCursor.requery();
			adapter.notifyDataSetChanged();
		} else if (item_id == REMOVE_SONG) {
			// The row's "_id" is the song's; its playlist link id is the cursor's first column.
			mCursor.moveToPosition(info.position);
			playlistDb.deletePlaylistSong(mCursor.getInt(0));
			mCursor.requery();
			adapter.notifyDataSetChanged();
		} else if (item_id == RENAME_SONG) {
			// bring up the rename dialog
			Song song = musicDb.getSong(_id);
			// The dialog must be shown before its fields are looked up and pre-filled from the
			// stored song.
			renameDialog = new Dialog(getActivity());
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
			save.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The fields are looked up again when Save is clicked, and all four values are
					// written even if unchanged; the list refreshes only on save.
					EditText title = (EditText) renameDialog
							.findViewById(R.id.title);
					EditText artist = (EditText) renameDialog
							.findViewById(R.id.artist);
					EditText album = (EditText) renameDialog
							.findViewById(R.id.album);
					EditText track = (EditText) renameDialog
							.findViewById(R.id.track);
					musicDb.renameSong(_id, title.getText().toString(), artist
							.getText().toString(), album.getText().toString(),
							track.getText().toString());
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
		} else {
			// This branch receives every item id that matches none of the five action ids, so each
			// one is taken as a playlist _id from onCreateContextMenu.
			playlistDb.addSongToPlaylist(item_id, _id);
		}
		// The result comes from the superclass rather than a plain true, even when an action above
		// handled the item.
		return super.onContextItemSelected(item);
	}

	/**
	 * A SimpleCursorAdapter that also answers SectionIndexer queries by delegating to an
	 * AlphabetIndexer over the sort column, so the list can fast-scroll by letter.
	 */
	class AlphaCursor extends SimpleCursorAdapter implements SectionIndexer {

		AlphabetIndexer alphaIndexer;

		public AlphaCursor(Context context, int layout, Cursor c, String[] from,
				int[] to, String sortBy) {
			super(context, layout, c, from, to);
			this.notifyDataSetChanged();
			// There are 27 sections: a space followed by A to Z. AlphabetIndexer expects the
			// cursor to be sorted by the indexed column; for example, section 1 maps to the first
			// row whose title sorts at or after "A".
			alphaIndexer = new AlphabetIndexer(c, c.getColumnIndex(sortBy),
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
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

		/**
		 * Binding adds nothing beyond the standard column-to-view mapping.
		 */
		public void bindView(View view, Context context, Cursor cursor) {

			super.bindView(view, context, cursor);
			return;

		}

	}

}
