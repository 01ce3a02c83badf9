package com.gardalia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zenvara.clouds.CloudFactory;
import com.zenvara.database.CloudServiceDb;
import com.zenvara.database.MusicDb;
import com.zenvara.database.PlaylistDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.ui.DownloadActivity;
import com.zenvara.util.NetworkChecker;
import com.zenvara.util.Notifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Bound service that downloads queued songs into DOWNLOAD_PATH on a single worker thread and
 * records each one as a local song in MusicDb. It stays in the foreground while downloading and
 * stops itself once the queue is empty.
 */
public class DownloadService extends Service {
	private static final String DOWNLOAD_PATH =
            Environment.getExternalStorageDirectory().toString() + "/zenvara/downloads";
	
	/**
	 * addToQueue starts a worker only while this is false. It is read and set under this
	 * service's lock, with the queue's size.
	 */
	private boolean downloading = false;
	/** Set when a song of the queue being worked on could not be downloaded. */
	private boolean failed = false;
	private int notifyId = 4384;
	/** Callers add and remove songs while the worker thread takes them off, so the list is synchronized. */
	public List<Song> queue = Collections.synchronizedList(new ArrayList<Song>());
	private NotificationManager notificationManager = null;
	/**
	 * Running totals for the "n of m" notification: maxDownloads grows with every queued song and
	 * currentDownload with every song taken off the queue.
	 */
	private int maxDownloads = 0;
	private int currentDownload = 0;
	private int progress;
	// wifi lock
	private WifiManager.WifiLock lock = null;
	
	// handler for updating UI
	private Handler handler;
	
	private SharedPrefsDb sharedPrefs;
	private MusicDb musicDb;
    private CloudServiceDb csDb;
	
	@Override
	public void onCreate() {
		sharedPrefs = new SharedPrefsDb(((ZenvaRa) getApplication()).getDbHelper());
		musicDb = new MusicDb(((ZenvaRa) getApplication()).getDbHelper());
		this.csDb = new CloudServiceDb(((ZenvaRa) this.getApplication()).getDbHelper());
		handler = new Handler(); 
		setupWifiLock();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // make sure local directory exists
        File dir = new File(DOWNLOAD_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
 	   return START_STICKY;
    }
    
    
    private final IBinder mBinder = new LocalBinder();
    
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent){
    	return mBinder;
    }
    
	/**
	 * The lock is only created if wifi is connected when the service is created. Otherwise it
	 * stays null and lockWifi/unlockWifi do nothing.
	 */
	private void setupWifiLock(){
		if (NetworkChecker.isConnectedToWifi(this)) {
			int wifiLockMode = WifiManager.WIFI_MODE_FULL;
			// On API 12 and above WIFI_MODE_FULL_HIGH_PERF replaces WIFI_MODE_FULL.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
				wifiLockMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			}
			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			lock = wifiManager.createWifiLock(wifiLockMode, "my_lock"); 
		}	
	 }
	
  private void lockWifi(){
	  if (lock != null){
		  lock.acquire();
	  }
  }
  
  private void unlockWifi(){
	  if (lock != null){
		  lock.release();
	  }
  }
	
	 /**
	  * Types are -4 song, -3 album, -2 artist and -5 playlist. Other values queue nothing but
	  * still refresh the notification and may start the worker. If validateDownloading fails,
	  * nothing happens beyond its toast.
	  */
	 public synchronized void addToQueue(int type, int id){
		 if (validateDownloading()){
			 switch (type){
				 case -4: // song
					 queueSong(id);
					 break;
				 case -3: // album
					 queueAlbum(id);
					 break;
				 case -2: // artist
					 queueArtist(id);
					 break;
				 case -5: // playlist
					 queuePlaylist(id);
					 break;
				 default:
					 break;
			 }
			 // Refreshes the notification so the "of m" total includes the songs just queued.
			 Notifier.turnOnForeground(this, notifyId, notificationManager, this.getNotification());

			 //Only start download thread if one does not exist yet
			 if (!downloading){
				 downloading = true;
				 Thread downloadThread = new Thread(new Runnable(){

					// The wifi lock is held for the whole queue. Foreground is dropped and the
					// lock released only after the queue drains. Then the toast is posted and the
					// service stops.
					public void run() {
						lockWifi();
						processQueue();
						Notifier.turnOffForeground(DownloadService.this, notifyId, notificationManager);
						unlockWifi();
						// A song that could not be downloaded keeps the queue from being reported
						// complete.
						final boolean complete = !failed;
						failed = false;
						// A Toast has to be shown from a looper thread, so it is posted to the
						// handler that onCreate made on the main thread.
						handler.post(new Runnable() {
								@Override
								public void run() { 
									if (complete)
										Toast.makeText(getApplicationContext(), R.string.download_complete, Toast.LENGTH_LONG).show();
								}
						});
						//stop service
						stopSelf();
					}  
					 
				 });
				 downloadThread.start();
			 }
		 }
	 }
	 
	 public int getProgress(){
		 return this.progress;
	 }
	 
	 private void queueSong(int song_id){
		 Song song = musicDb.getSong(song_id);
		 queue.add(song);
		 this.maxDownloads ++;
	 }
	 
	 /**
	  * Queues every song of the album in cursor order; an empty cursor queues nothing.
	  */
	 private void queueAlbum(int album_id){
		 Cursor cursor = musicDb.getAllSongsByAlbum(album_id);
		 //turning the list view into useful info
		 cursor.moveToFirst();
	   	 while (cursor.isAfterLast() == false) {
	   	    int song_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	   	    Song song = musicDb.getSong(song_id);
		 	queue.add(song);
		 	this.maxDownloads ++;
		 	cursor.moveToNext();
	   	 }
	   	 cursor.close();
	 }
	 
	 private void queueArtist(int artist_id){
		 Cursor cursor = musicDb.getAllSongsByArtist(artist_id);
		 //turning the list view into useful info
		 cursor.moveToFirst();
	   	 while (cursor.isAfterLast() == false) {
	   	    int song_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	   	    Song song = musicDb.getSong(song_id);
		 	queue.add(song);
		 	this.maxDownloads ++;
		 	cursor.moveToNext();
	   	 }
	   	 cursor.close();
	 }
	 
	 private void queuePlaylist(int playlist_id){
		 PlaylistDb playlistDb =  new PlaylistDb(((ZenvaRa) this.getApplication()).getDbHelper());

		 boolean random_order = false;
		 // Hidden songs are included and the stored order is kept.
		 Cursor cursor = playlistDb.getPlaylistSongs(playlist_id, random_order);
		 //turning the list view into useful info
		 cursor.moveToFirst();
	   	 while (cursor.isAfterLast() == false) {
	   	    int song_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	   	    Song song = musicDb.getSong(song_id);
		 	queue.add(song);
		 	this.maxDownloads ++;
		 	cursor.moveToNext();
	   	 }
	   	 cursor.close();
	 }
	 
	 /**
	  * Returns false and shows a toast in two cases: "wifiOnly" is set and wifi is not connected,
	  * or "wifiOnly" is not set and NetworkChecker finds no connection.
	  */
	 private boolean validateDownloading(){
			boolean result = true;
			if (this.sharedPrefs.getBoolean("wifiOnly", false)){
				ConnectivityManager connManager = (ConnectivityManager) 
							getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (!wifi.isConnected()){
					Toast.makeText(this, R.string.toast_no_wifi, Toast.LENGTH_LONG).show();
					result = false;
				}
			}
			else{
				NetworkChecker nc = new NetworkChecker(this);
	    		if (!nc.isConnectedShowError(this, Toast.LENGTH_SHORT, getResources().getString(R.string.toast_no_network_download))){
	    			result = false;
	    		}
			}
			return result;
	 }

	 /**
	  * The head stays in the queue while it is handled. It is removed afterwards, whether it was
	  * downloaded or skipped because MusicDb already has it locally.
	  */
	 private void processQueue(){
		  while (songsLeft()){
			  // Skipped songs are counted too, so the third song taken shows "3 of m".
			  currentDownload ++;
			  Song song = queue.get(0);
			  Notifier.turnOnForeground(this, notifyId, notificationManager, this.getNotification());
			  //Check that the file isn't already local
			  if (!musicDb.isLocal(song.getTitle(), song.getAlbumId(), song.getArtistId())){
				  download(song);
				  // A client may have removed the song meanwhile, so the song itself is removed,
				  // not whatever is at the head now.
				  queue.remove(song);
			  }
			  else queue.remove(song);
			  
		  }
	  }

	 /**
	  * The worker ends once the queue is empty. It clears the flag under the lock addToQueue
	  * queues and checks it under, so a song queued at that moment gets a new worker.
	  */
	 private synchronized boolean songsLeft(){
		 downloading = queue.size() != 0;
		 return downloading;
	 }
	 
	  private void download(Song song){
		  final int BUFFER_SIZE = 50 * 1024;
		  String[] filepath = song.getFilePath().split("\\/");
		  // The file name is the last path segment, e.g. "a/b/track.mp3" gives "track.mp3".
		  String fileName = filepath[filepath.length - 1];
		  File file = new File(DOWNLOAD_PATH, fileName);
		  try{
			  FileOutputStream fileOutput = null; 
			  CloudMusicPlayer service =
              CloudFactory.getService(this.csDb.getServiceId(song.getAccountName()), this);
              // prepareSong runs before the song's URL is read and before the auth headers are
              // fetched.
              service.prepareSong(song);
			  HashMap<String, String> headers = service.getAuthHeader();
			  URL myFileUrl =new URL(song.getUrl());
			  URLConnection conn = myFileUrl.openConnection();
			  fileOutput = new FileOutputStream(file);
			  //Add any extra headers
			  Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
			  while (iterator.hasNext()){
				  Map.Entry<String, String> entry  = iterator.next();
			  	  conn.addRequestProperty(		  
				  		entry.getKey(), entry.getValue());
			  }
			  InputStream inputStream = conn.getInputStream();
			  int file_size = conn.getContentLength();
			  int downloadTotal = 0;
			  progress = 0;
			  byte[] buffer = new byte[BUFFER_SIZE];
			  int bufferLength = 0;
	
			  while ((bufferLength = inputStream.read(buffer, 0, buffer.length)) != -1){
				  fileOutput.write(buffer, 0, bufferLength);
				  downloadTotal +=bufferLength;
				  // This is a percent of Content-Length, e.g. 256000 of 1024000 bytes gives 25. It
				  // is reset to 0 for each song.
				  progress = (int)(((double)downloadTotal/file_size) * 100);
	
			  }
			  fileOutput.close();
			  //Adding our new song to the MusicDb
			  MusicDb musicDb = new MusicDb(((ZenvaRa) getApplication()).getDbHelper());
			  // The copy is stored under account "local", points at the downloaded file, and keeps
			  // the song's id, artist, title, album, track and ID3 size.
			  musicDb.addSong(
		    		new Song(
		    				"local",
		    				"local",
		    				song.getSongId(),
		    				DOWNLOAD_PATH + "/" + fileName,
		    				song.getArtist(), 
		    				song.getTitle(),
		    				song.getAlbum(),
		    				song.getTrack(), 
		    				song.getId3Size()));
		  }
		  catch(Exception e){
			  //Delete the created file on any exception
			  file.delete();
			  failed = true;
		  }
	  }
	  
	  //Removes a song from the queue, without decrementing
	  //the current track to follow
	  public void remove(Song song){
		  if (queue.remove(song))
			  maxDownloads --;
		  // Refreshes the notification so the shown total drops by one.
		  Notifier.turnOnForeground(this, notifyId, notificationManager, this.getNotification());
	  }
	  /**
	   * Ongoing notification that opens DownloadActivity and shows "downloading n of m".
	   */
	  private Notification getNotification(){
		  int icon = R.drawable.icon;
		  long when = System.currentTimeMillis();
		  Notification notification = new Notification(icon, null, when);
		  notification.flags |= Notification.FLAG_ONGOING_EVENT;
		  Intent notificationIntent = new Intent(this, DownloadActivity.class);
		  PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		  notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_progress);
		  notification.contentIntent = pendingIntent;
		  notification.contentView.setImageViewResource(R.id.notification_status_icon, R.drawable.icon);
		  notification.contentView.setTextViewText(R.id.notification_status_text, 
				  getString(R.string.downloading) + " " + currentDownload + " " +
				  getString(R.string.sync_of) + " " + maxDownloads);
          // The bar's max is maxDownloads and its value is currentDownload - 1, so it counts
          // finished songs: on song 3 of 5 it shows 2/5.
          notification.contentView.setProgressBar(R.id.notification_status_progress, maxDownloads, (currentDownload - 1), false);


		  return notification;
	  }
}
