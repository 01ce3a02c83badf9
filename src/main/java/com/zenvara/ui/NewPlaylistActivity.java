/*
 * Lets the user name a new playlist and, when started with a type and id in its intent extras,
 * puts that artist, album or song into it. onCreate reads the extras into fields and wires the
 * Next button. The click handler creates the playlist, logs an analytics event, adds the chosen
 * item, then closes the screen. The tracker used by the click handler is set in onStart, which
 * runs before the button can be clicked.
 */
package com.zenvara.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvara.database.PlaylistDb;
import com.gardalia.ZenvaRa;
import com.gardalia.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class NewPlaylistActivity extends Activity {

    /**
     * Codes expected in the "type" extra; the click handler's switch compares against them.
     */
    public static final int ARTIST = 1;
    public static final int ALBUM = 2;
    public static final int SONG = 3;

    /**
     * Stays 0 when the intent has no extras, so no switch case matches and the playlist is created
     * empty.
     */
    private int typeToAdd = 0;
    private int idToAdd = 0;
    private PlaylistDb playlistDb;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_create);

        playlistDb = new PlaylistDb(((ZenvaRa)getApplication()).getDbHelper());

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // getInt returns 0 for a missing key, so an extras bundle without "type" also leads to
            // an empty playlist.
            this.typeToAdd = extras.getInt("type");
            this.idToAdd = extras.getInt("id");
        }

        final EditText playlist_name = (EditText)findViewById(R.id.playlist_name);

        Button next_button = (Button)findViewById(R.id.next);
        next_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The returned id is the key the add calls below use, so creation must come first.
                int playlist_id = playlistDb.createPlaylist(playlist_name.getText().toString());

                // Track the playlist creation
                tracker.trackEvent("Playlist", "Add Playlist", playlist_name.getText().toString(), 0L);

                // Example: type 2 with id 7 calls addAlbumToPlaylist(newId, 7); any value other
                // than 1, 2 or 3 adds nothing.
                switch(typeToAdd)
                {
                    case ARTIST:
                        playlistDb.addArtistToPlaylist(playlist_id, idToAdd);
                        break;
                    case ALBUM:
                        playlistDb.addAlbumToPlaylist(playlist_id, idToAdd);
                        break;
                    case SONG:
                        playlistDb.addSongToPlaylist(playlist_id, idToAdd);
                        break;
                }

                NewPlaylistActivity.this.finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);

        // Get tracker.
        tracker = EasyTracker.getTracker();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

}
