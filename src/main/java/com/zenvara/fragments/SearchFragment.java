/*
 * Searches songs as the user types. The fragment is itself the search field's TextWatcher, and
 * each finished edit reruns the database search and binds the results through an alphabetically
 * indexed adapter. Tapping a result hands the current result cursor, the tapped position and the
 * search text to the host activity's player cursor, then opens the music player with start_song
 * set. The row layout is chosen once from the font size preference, and the last result cursor is
 * closed when the fragment is destroyed.
 */
package com.zenvara.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zenvara.database.MusicDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.ui.MediaListActivity;
import com.zenvara.ui.MusicPlayerActivity;
import com.gardalia.ZenvaRa;
import com.gardalia.R;

public class SearchFragment extends ListFragment implements TextWatcher {
	private MusicDb musicDb;
	private SharedPrefsDb sharedPrefs;
	private Cursor searchCursor;
	/**
	 * Latest text from the search field. It starts empty, and nothing is queried until the first
	 * edit.
	 */
	private String searchString = "";
	private Parcelable mListState = null;
	private int mListPosition = 0;
	private int mItemPosition = 0;
	/**
	 * Row layout chosen once in onActivityCreated and reused by every updateSearch call.
	 */
	private int layout;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		musicDb = new MusicDb(((ZenvaRa) this.getActivity()
				.getApplication()).getDbHelper());
		sharedPrefs = new SharedPrefsDb(((ZenvaRa) this.getActivity()
				.getApplication()).getDbHelper());

		// On first creation there is no bundle, so the first call throws and the catch keeps the
		// list at the top.
		try {
			mListState = savedInstanceState.getParcelable("listState");
			mListPosition = savedInstanceState.getInt("listPosition");
			mItemPosition = savedInstanceState.getInt("itemPosition");
		} catch (Exception e) {
			mListState = null;
			mListPosition = 0;
			mItemPosition = 0;
		}

		// set layout for list items
		layout = R.layout.song_item;
		String font_size = sharedPrefs.getString("font_size", "Small");
		if (font_size.equals("Large")) {
			layout = R.layout.song_item_large;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_list, container, false);

		((MediaListActivity) this.getActivity())
				.addFooterPadding((LinearLayout) v);

		EditText searchField = (EditText) v.findViewById(R.id.search_field);
		// Registering here makes afterTextChanged fire on every edit, which drives updateSearch.
		searchField.addTextChangedListener(this);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		mListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", mListState);
		mListPosition = getListView().getFirstVisiblePosition();
		outState.putInt("listPosition", mListPosition);
		// getChildAt(0) is null when there are no rows, giving an offset of 0.
		View itemView = getListView().getChildAt(0);
		mItemPosition = (itemView == null) ? 0 : itemView.getTop();
		outState.putInt("itemPosition", mItemPosition);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((MediaListActivity) getActivity()).cursor.setCursor(searchCursor, 7, position, -1, searchString);

		// switch to music player
		Intent i = new Intent(getActivity(), MusicPlayerActivity.class);
		i.putExtra("start_song", true);
		startActivity(i);
	}

	protected void updateSearch() {
		// Every text change builds a new cursor and a new adapter in place of the previous ones;
		// the previous cursor is closed once its adapter is replaced.
		Cursor previous = searchCursor;
		// The new cursor is stored before the adapter is built, so a tap reads the same cursor the
		// list is showing.
		searchCursor = musicDb.search(searchString, false);

		this.setListAdapter(new AlphaCursor(this.getActivity(),
				layout, searchCursor,
				new String[] { "title", "artist" }, new int[] { R.id.song_title, R.id.artist }, "title"));
		// previous is null only on the first search.
		if (previous != null)
			previous.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the cursor still bound to the list; earlier ones were closed as they were
		// replaced.
		if (searchCursor != null)
			searchCursor.close();
	}

	class AlphaCursor extends SimpleCursorAdapter implements SectionIndexer {
		AlphabetIndexer alphaIndexer;

		public AlphaCursor(Context context, int layout, Cursor c,
				String[] from, int[] to, String sortBy) {
			super(context, layout, c, from, to);
			this.notifyDataSetChanged();

			// Sections are a space plus A to Z over the title column. Their positions assume rows
			// ordered by title.
			int col = c.getColumnIndex(sortBy);
			alphaIndexer = new AlphabetIndexer(c, col, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}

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

			// After the default binding, the artist view is overwritten with the artist and album
			// joined by a dash, as in Artist - Album. So the result cursor must also carry an
			// album column.
			String artist = cursor.getString(cursor
					.getColumnIndex("artist"));
			String album = cursor.getString(cursor
					.getColumnIndex("album"));
			TextView artistView = (TextView) view.findViewById(R.id.artist);

			artistView.setText(artist + " - " + album);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit replaces the search text and rebuilds the results, so clearing the field also
		// runs a search, with an empty string.
		if (s != null) {
			searchString = s.toString();
			updateSearch();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
