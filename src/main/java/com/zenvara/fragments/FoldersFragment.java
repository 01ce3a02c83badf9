/*
 * Browses the library as a folder tree, keeping the path as a stack of folder names. The stack
 * grows when a folder is tapped and shrinks through onBack. updateList asks the database for the
 * folders and songs under the joined path and swaps in a new MediaFolderAdapter. Tapping a song
 * loads that folder's songs into the host activity's player cursor and opens the music player. The
 * path stack is saved with the scroll state, so a recreated fragment reopens the same folder.
 */
package com.zenvara.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvara.adapters.MediaFolderAdapter;
import com.zenvara.database.MusicDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.ui.MediaListActivity;
import com.zenvara.ui.MusicPlayerActivity;
import com.gardalia.ZenvaRa;
import com.gardalia.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Browses the music library by folder path.
 */
public class FoldersFragment extends ListFragment {
	private MusicDb musicDb;
	private SharedPrefsDb sharedPrefs;
	/**
	 * Folder names from the root down; an empty stack means the top level.
	 */
	private Stack<String> currentPath = new Stack<String>();
	private Parcelable mListState = null;
	private int mListPosition = 0;
	private int mItemPosition = 0;
	/**
	 * Number of folder rows in the current adapter, used to turn a song row's list position into
	 * its index among the songs.
	 */
	private int numFolders = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		musicDb = new MusicDb(((ZenvaRa) getActivity().getApplication())
				.getDbHelper());
		sharedPrefs = new SharedPrefsDb(((ZenvaRa) getActivity()
				.getApplication()).getDbHelper());

		// With no saved bundle the first call throws. The catch resets the scroll state, and
		// currentPath keeps its empty initial stack.
		try {
			mListState = savedInstanceState.getParcelable("listState");
			mListPosition = savedInstanceState.getInt("listPosition");
			mItemPosition = savedInstanceState.getInt("itemPosition");
			currentPath = (Stack<String>) savedInstanceState.getSerializable("currentPath");
		} catch (Exception e) {
			mListState = null;
			mListPosition = 0;
			mItemPosition = 0;
		}

		updateList();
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
		mItemPosition = (itemView == null) ? 0 : itemView.getTop();
		outState.putInt("itemPosition", mItemPosition);
		outState.putSerializable("currentPath", currentPath);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (((MediaFolderAdapter)this.getListAdapter())
				.isFolder(position)) { // user clicked on a folder
			// record folder path
			TextView tv = (TextView) v.findViewById(R.id.item_name);
			String folder = tv.getText().toString();
			// Pushing the tapped name and rebuilding the list moves down one level.
			currentPath.push(folder);

			updateList();
		} else { // user clicked on a song
			// Subtracting the folder count gives the song's index. For example, with 3 folder rows
			// a tap on position 5 starts song 2.
			int alteredPosition = position - numFolders;
			// hand the folder's songs to the player cursor
			((MediaListActivity) getActivity()).cursor.setStringId(getCurrentPath());
			((MediaListActivity) getActivity()).cursor.setCursorType(6);
			((MediaListActivity) getActivity()).cursor.setPosition(alteredPosition);
			((MediaListActivity) getActivity()).cursor.setCursor(musicDb.getAllSongsInFolder(getCurrentPath(), false));

			// switch to music player
			Intent i = new Intent(getActivity(), MusicPlayerActivity.class);
			i.putExtra("start_song", true);
			startActivity(i);
		}
	}

	protected void updateList() {
		int layout = R.layout.media_folder_item;
		String font_size = sharedPrefs.getString("font_size", "Small");
		if (font_size.equals("Large")) {
			layout = R.layout.media_folder_item_large;
		}

		HashMap<Integer, Cursor> map = musicDb.getFolders(getCurrentPath());
		map.keySet();
		Cursor cursor = null;

		// Each entry overwrites both values, so the last entry iterated supplies both the folder
		// count and the cursor.
		for (Map.Entry<Integer, Cursor> entry : map.entrySet()) {
			numFolders = entry.getKey();
			cursor = entry.getValue();
		}

		// the previous folder's cursor is closed once its adapter is replaced.
		MediaFolderAdapter previous = (MediaFolderAdapter) this.getListAdapter();
		this.setListAdapter(new MediaFolderAdapter(this.getActivity(),
				layout, cursor,
				new String[] { "folder_name" }, new int[] { R.id.item_name }));
		// On the first call there is no adapter yet, so nothing is closed.
		if (previous != null)
			previous.getCursor().close();
	}

	/**
	 * Returns false at the top level so the caller can handle back itself. Otherwise it climbs one
	 * folder and returns true.
	 */
	public boolean onBack() {
		if (currentPath.size() == 0) {
			return false;
		} else {
			currentPath.pop();
			updateList();
		}

		return true;
	}

	/**
	 * Joins the stack with a slash before each name, so Music then Rock gives /Music/Rock. An
	 * empty stack gives an empty string.
	 */
	private String getCurrentPath() {
		String path = "";

		for (int i = 0; i <= currentPath.size() - 1; i++) {
			if (currentPath.size() != 0) {
				path = path + "/" + currentPath.get(i);
			} else {
				break;
			}
		}

		return path;
	}
}
