/*
 * Shows hidden songs in three expandable groups: single songs, artists and albums. The user ticks
 * entries, and the unhide button clears the hidden mark for every ticked entry before closing.
 * Cancel closes without changing anything. Selection is kept in the adapter: onChildClick records
 * it there, and unhideSongs reads it back through getChildren.
 */
package com.gardalia;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.zenvara.adapters.HiddenSongsAdapter;
import com.zenvara.database.MusicDb;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class HiddenSongsActivity extends ExpandableListActivity{
	HiddenSongsAdapter list_adapter;
	MusicDb musicDb; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.hidden_songs);
		
		musicDb = new MusicDb(((ZenvaRa) this.getApplication()).getDbHelper());
		
		list_adapter = setupLists();
		this.setListAdapter(list_adapter);
		Button unhide = (Button)findViewById(R.id.unhide);
		unhide.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View v){
		    	// The database changes are made in full before finish is called.
		    	unhideSongs();
		    	finish();
		    }
		});
		Button cancel = (Button)findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View v){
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
	
	private HiddenSongsAdapter setupLists(){
		// Group titles and child lists are added in the same order, so the title at index i heads
		// the list at index i. Reordering one list without the other would mislabel the groups.
		ArrayList<String> groups = new ArrayList<String>();
		groups.add(getString(R.string.songs_caps));
		groups.add(getString(R.string.artists_caps));
		groups.add(getString(R.string.albums_caps));
		
		ArrayList<ArrayList<HiddenSong>> songs = new ArrayList<ArrayList<HiddenSong>>();
		songs.add(this.musicDb.getHiddenSongs());
		songs.add(this.musicDb.getHiddenSongsByArtist());
		songs.add(this.musicDb.getHiddenSongsByAlbum());
		
		HiddenSongsAdapter adapter = new HiddenSongsAdapter(this, groups, songs);
		return adapter;
	}
		
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, 
				int childPosition, long id){
		// Only the adapter's mark is updated here. Nothing is written to the database until the
		// unhide button is pressed.
		this.list_adapter.setChildSelected(groupPosition, childPosition);
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}
	//Unhides every selected song, artist and album
	private void unhideSongs(){
		 ArrayList<ArrayList<HiddenSong>> groups = this.list_adapter.getChildren();
		 for (ArrayList<HiddenSong> songs: groups){
			 for (HiddenSong song : songs){
				 if (song.getSelected()){
					 // Each entry's own type picks the scope, not the group it sits in: 1 unhides
					 // one song, 2 every song of an artist, 3 every song of an album. Any other
					 // type is skipped.
					 switch (song.getType()){
					 	case 1: // song
					 		musicDb.unhideSong(song.getId());
					 		break;
					 	case 2: // artist
					 		musicDb.unhideSongsByArtist(song.getId());
					 		break;
					 	case 3: // album
					 		musicDb.unhideSongsByAlbum(song.getId());
					 		break;
					 }
				 }
			 }
		 }
	}
}
