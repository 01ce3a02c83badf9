/*
 * Creates a playlist named from the text the user enters. If the starting intent carried a type
 * and id, it also adds that artist, album or song to the new playlist, then closes.
 */
package com.gardalia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvara.database.PlaylistDb;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class NewPlaylistActivity extends Activity {
    /**
     * Values of the "type" extra that decide what is added to the new playlist.
     */
    public static final int ARTIST = 1;
    public static final int ALBUM = 2;
    public static final int SONG = 3;
    
    private PlaylistDb playlistDb;
    /**
     * Both stay 0 when the intent has no extras, and getInt also returns 0 for a missing key. Type
     * 0 falls to the default case, so the playlist is created empty.
     */
    private int typeToAdd = 0;
    private int idToAdd = 0;
    private Tracker tracker;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.playlist_create);
	
	playlistDb = new PlaylistDb(((ZenvaRa) this.getApplication()).getDbHelper());
	
	Bundle extras = getIntent().getExtras();
	if (extras != null) {
	    typeToAdd = extras.getInt("type");
	    idToAdd = extras.getInt("id");
	}
	
	final EditText playlist_name = (EditText)findViewById(R.id.playlist_name);
	Button next_button = (Button)findViewById(R.id.next);
	next_button.setOnClickListener(new View.OnClickListener(){
	    public void onClick(View v){
		int playlist_id = playlistDb.createPlaylist(playlist_name.getText().toString());
		// tracker is assigned in onStart, which runs before the user can press this button.
		tracker.trackEvent("Playlist", "Add Playlist", playlist_name.getText().toString(), 0L);
		
		// For example, extras of type 2 and id 17 call addAlbumToPlaylist with the new playlist's
		// id and 17.
		switch(typeToAdd) {
		case ARTIST:
		    playlistDb.addArtistToPlaylist(playlist_id, idToAdd);
		    break;
		case ALBUM:
		    playlistDb.addAlbumToPlaylist(playlist_id, idToAdd);
		    break;
		case SONG:
		    playlistDb.addSongToPlaylist(playlist_id, idToAdd);
		    break;
		default:
		    break;
		}
		finish();
	    }
	});
    }
    
    @Override
	protected void onStart(){
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
