/*
 * Shows hidden songs from MusicDb in three expandable groups: single songs, by artist and by
 * album. The user marks entries, and the unhide button restores the marked ones before the screen
 * closes. setupLists builds the group titles and child lists in matching order. onChildClick
 * passes each selection to the adapter, and unhideSongs reads the adapter's children back to
 * choose which MusicDb call to make.
 */
package com.zenvara.ui;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.zenvara.adapters.HiddenSongsAdapter;
import com.zenvara.database.MusicDb;
import com.gardalia.ZenvaRa;
import com.gardalia.HiddenSong;
import com.gardalia.R;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class HiddenSongsActivity extends ExpandableListActivity {

	MusicDb musicDb;
	
	HiddenSongsAdapter list_adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hidden_songs);
		
		musicDb = new MusicDb(((ZenvaRa)getApplication()).getDbHelper());
		
		// setupLists reads from musicDb, so it has to run after musicDb is assigned above.
		list_adapter = setupLists();
		setListAdapter(list_adapter);
		
		Button unhide = (Button)findViewById(R.id.unhide);
		// Unhiding finishes before the screen closes; cancel closes with nothing changed.
		unhide.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				unhideSongs();
				finish();
			}
		});
		
		Button cancel = (Button)findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				finish();
			}
		});
	}

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

	/**
	 * Titles and child lists are paired by index, so the songs title goes with getHiddenSongs and
	 * so on; reordering one list alone would mislabel the groups.
	 */
	private HiddenSongsAdapter setupLists() {
		ArrayList<String> groups = new ArrayList<String>();
		groups.add(getString(R.string.songs_caps));
		groups.add(getString(R.string.artists_caps));
		groups.add(getString(R.string.albums_caps));
		
		ArrayList<ArrayList<HiddenSong>> songs = new ArrayList<ArrayList<HiddenSong>>();
		songs.add(musicDb.getHiddenSongs());
		songs.add(musicDb.getHiddenSongsByArtist());
		songs.add(musicDb.getHiddenSongsByAlbum());
		
		return new HiddenSongsAdapter(this, groups, songs);
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Records the click in the adapter, whose entries unhideSongs later checks with
		// getSelected.
		list_adapter.setChildSelected(groupPosition, childPosition);
		
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}
	
	private void unhideSongs() {
		ArrayList<ArrayList<HiddenSong>> groups = list_adapter.getChildren();
		
		// Walks every group; a selected entry whose type is not 1, 2 or 3 matches no case and
		// stays hidden.
		for(ArrayList<HiddenSong> songs : groups) {
			for(HiddenSong song : songs) {
				if(song.getSelected()) {
					// Type: 1 = single song, 2 = artist, 3 = album
					switch(song.getType()) {
					case 1:
						musicDb.unhideSong(song.getId());
						break;
					case 2:
						musicDb.unhideSongsByArtist(song.getId());
						break;
					case 3:
						musicDb.unhideSongsByAlbum(song.getId());
						break;
					}
				}
			}
		}
	}
}
