package com.zenvara.ui;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvara.services.DownloadService;
import com.gardalia.R;
import com.gardalia.Song;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

/**
 * Shows the song at the head of the download queue with its progress, and the rest of the queue as
 * a list. A background thread polls the bound service every two seconds.
 */
public class DownloadActivity extends ListActivity{

	TextView title;
	TextView artist;
	TextView album;
	TextView downloading;
	
	ProgressBar progress;
	
	DownloadService downloader;
	
	Thread updater = null;
	
	String currentSongId = "";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_list);
		
		// Setup connection to the download service
		Intent service_intent = new Intent(this, DownloadService.class);
		// Starting the service as well as binding it keeps it running after this screen unbinds on
		// back.
		startService(service_intent);
		bindService(service_intent, downloadService, Context.BIND_AUTO_CREATE);
		
		title = (TextView)findViewById(R.id.title);
		artist = (TextView)findViewById(R.id.artist);
		album = (TextView)findViewById(R.id.album);
		downloading = (TextView)findViewById(R.id.downloading);
		
		downloading.setText(getString(R.string.downloading) + "...");
		
		// Prepare the progress bar
		progress = (ProgressBar)findViewById(R.id.progress);
		progress.setMax(100);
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
	
	@Override
	protected void onDestroy() {
	  super.onDestroy();

	  // Stops the poller so it no longer posts refreshes to a destroyed activity.
	  if(updater!=null)
		  updater.interrupt();
	  // A back press has unbound already; any other end of the screen unbinds here.
	  try {
		  unbindService(downloadService);
	  } catch (IllegalArgumentException e){
	  }
	}
	
	@Override
	public void onBackPressed() {
		try {
			// Throws IllegalArgumentException when the connection is not bound.
			unbindService(downloadService);
		} catch (IllegalArgumentException e){
			// Service was not bound
		}
		finish();
	}
	
	// Detects the creation of a connection to the download service
	private ServiceConnection downloadService = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// When the connection is established, save the instance
			// of the bound service
			
			downloader = ((DownloadService.LocalBinder)service).getService();
			
			// downloader stays null until this callback, so the list and the poller can only start
			// here.
			listSongs();
			startListener();
		}

		public void onServiceDisconnected(ComponentName className) {
			
		}
	};
	
	// Lists all songs in the download queue
	private void listSongs() {
		// Return right away if there is no song left in the queue
		if(isComplete())
			return;
			
		// isComplete returned false, so the queue holds at least one song.
		Song song = downloader.queue.get(0);
		
		// Save the current song id so we don't refresh the list again until
		// the song is changed
		currentSongId = song.getSongId();
		
		// Copy the list of all songs
		ArrayList<Song> songs = new ArrayList<Song>(downloader.queue);
		// Remove the top song because it is shown separately as the
		// current song downloading
		songs.remove(0);
		
		DownloadAdapter downloadAdapter = new DownloadAdapter(this, R.layout.download_item, songs);
		setListAdapter(downloadAdapter);
        
        title.setText(song.getTitle());
        artist.setText(song.getArtist());
        album.setText(song.getAlbum());
	}
	
	// Refreshes the song list every time the downloading song is changed
	private void refreshSongs() {
		// Return if there are no songs in the queue
		if(isComplete())
			return;

		// Only refresh the songs if the current song being downloaded has been changed
		if(!currentSongId.equals(downloader.queue.get(0).getSongId()))
			listSongs();
	}
	
	/**
	 * Returns true on an empty queue. It also stops the poller, blanks the labels, shows the
	 * completed text and sets an empty list.
	 */
	private boolean isComplete() {
		if(downloader.queue.size() == 0) {
			// The interrupt ends the poller at its next sleep, even if it is not sleeping at this
			// moment.
			if(updater != null)
				updater.interrupt();
			
	        title.setText("");
	        artist.setText("");
	        album.setText("");
	        
	        downloading.setText(getString(R.string.download_complete));
	        
			DownloadAdapter downloadAdapter = new DownloadAdapter(this, R.layout.download_item, new ArrayList<Song>());
			setListAdapter(downloadAdapter);
			
			return true;
		} else {
			return false;
		}
	}
	
	private void startListener() {
		updater = new Thread(new Runnable() {
			public void run() {
				// Loops until interrupted. Each pass waits 2000 ms, then refreshes on the UI
				// thread.
				while(true) {
			        try {
			        	Thread.sleep(2000);
			        } catch (java.lang.InterruptedException ie) {
			            return;
			        }
					
					runOnUiThread(new Runnable(){
						public void run() {
							refreshSongs();
							// The bar's maximum is 100, so this value is read as a percentage.
							progress.setProgress(downloader.getProgress());
						}
					});
				}
			}
		});
		
		updater.start();
	}
	
	public class DownloadAdapter extends ArrayAdapter<Song> {

		int resource;
		
		public DownloadAdapter(Context context, int layoutResource, ArrayList<Song> list_items) {
	        super(context, layoutResource, list_items);
	    	resource = layoutResource;
	    }
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	LinearLayout songView;
	    	final Song song = getItem(position);
	        
	    	if (convertView == null) {  // if it's not recycled, initialize some attributes
	    	    songView = new LinearLayout(getContext());
	    	    
	    	    String inflater = Context.LAYOUT_INFLATER_SERVICE;
	    	    LayoutInflater vi;  
	    	    vi = (LayoutInflater)getContext().getSystemService(inflater);  
	    	    vi.inflate(resource, songView, true); 
	    	} else {
	    		// This cast holds because this adapter only ever creates LinearLayout rows.
	    		songView = (LinearLayout)convertView;
	    	}

	        TextView title = (TextView)songView.findViewById(R.id.title);
	        TextView info = (TextView)songView.findViewById(R.id.info);
	        ImageButton remove = (ImageButton)songView.findViewById(R.id.remove_button);
	      
	        title.setText(song.getTitle());
	        info.setText(song.getArtist()+" - "+song.getAlbum());
	        
	        // Set on every bind, since a recycled row would otherwise remove the song it showed
	        // before.
	        remove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					downloader.remove(song);
					// Rebuilds the list from the service queue. On an empty queue this shows the
					// completed state.
					listSongs();
				}	        	
	        });
	        
	        return songView;
	    }
	}
}
