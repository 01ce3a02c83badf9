/*
 * Shows all playlists as a list. Tapping one asks the host activity to show its songs, and a long
 * press offers download or delete. The playlist cursor is loaded once, managed by the activity,
 * and requeried in place after a delete. The scroll position is saved in onSaveInstanceState and
 * reapplied in onStart.
 */
package com.zenvara.fragments;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zenvara.database.PlaylistDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.ui.MediaListActivity;
import com.gardalia.ZenvaRa;
import com.gardalia.R;

public class PlaylistsFragment extends ListFragment {
	private PlaylistDb playlistDb;
	private SharedPrefsDb sharedPrefs;
	private Cursor mCursor;
	private Parcelable mListState = null;
	private int mListPosition = 0;
	private int mItemPosition = 0;
	/**
	 * Context menu item ids for the two long-press actions.
	 */
	public static final int DELETE_PLAYLIST = -2;
	public static final int DOWNLOAD_PLAYLIST = -3;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without a saved bundle the first call throws, and the catch starts at the top of the
		// list.
		try {
			mListState = savedInstanceState.getParcelable("listState");
			mListPosition = savedInstanceState.getInt("listPosition");
			mItemPosition = savedInstanceState.getInt("itemPosition");
		} catch (Exception e) {
			mListState = null;
			mListPosition = 0;
			mItemPosition = 0;
		}

		playlistDb = new PlaylistDb(((ZenvaRa) getActivity()
				.getApplication()).getDbHelper());
		sharedPrefs = new SharedPrefsDb(((ZenvaRa) getActivity()
				.getApplication()).getDbHelper());

		mCursor = playlistDb.getAllPlaylists();
		getActivity().startManagingCursor(mCursor);

		// show message if mCursor is empty
		TextView empty = (TextView) getListView().getEmptyView();
		int count = mCursor.getCount();

		if (count == 0) {
			empty.setText(R.string.no_playlists);
		}

		// updateList reads sharedPrefs and mCursor, so it runs after both are set.
		updateList();
		this.registerForContextMenu(this.getListView());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.playlist_list, container, false);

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
		// Reapplies the first visible row and the pixel offset captured in onSaveInstanceState.
		getListView().setSelectionFromTop(mListPosition, mItemPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		mListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", mListState);
		mListPosition = getListView().getFirstVisiblePosition();
		outState.putInt("listPosition", mListPosition);
		View itemView = getListView().getChildAt(0);
		// With no rows getChildAt(0) is null and the offset falls back to 0.
		mItemPosition = (itemView == null) ? 0 : itemView.getTop();
		outState.putInt("itemPosition", mItemPosition);
	}

	/**
	 * The row id, cast to int, is the playlist id handed to the host along with the playlists tab.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		((MediaListActivity) this.getActivity()).showSongs(MediaListActivity.TAB_PLAYLISTS, (int) id);
	}

	protected void updateList() {
		int layout = R.layout.item_parent_title;
		// Only Large picks the large layout. Small, the default, and any other value use the
		// normal one.
		String font_size = sharedPrefs.getString("font_size", "Small");
		if (font_size.equals("Large")) {
			layout = R.layout.item_parent_title_large;
		}
		this.setListAdapter(new SimpleCursorAdapter(this.getActivity(),
				layout, mCursor, new String[] { "playlist_name" },
				new int[] { R.id.title_parent_label }));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, DOWNLOAD_PLAYLIST, 0, R.string.download_playlist);
		menu.add(0, DELETE_PLAYLIST, 0, R.string.delete_playlist);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int item_id = item.getItemId();
		final int _id = (int) info.id;

		// The two checks are separate ifs, but a menu item carries one id, so at most one of them
		// runs.
		if (item_id == DOWNLOAD_PLAYLIST) {
			((MediaListActivity) this.getActivity()).queueDownload(-5, _id);
		}
		if (item_id == DELETE_PLAYLIST) {
			playlistDb.deletePlaylist(_id);
			// requery reruns the playlist query so the list reflects the delete.
			mCursor.requery();
		}
		return super.onContextItemSelected(item);
	}
}
