package com.zenvara.services;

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
import com.gardalia.ZenvaRa;
import com.gardalia.CloudMusicPlayer;
import com.gardalia.R;
import com.gardalia.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadService extends Service {

	/** Callers add and remove songs while the worker thread takes them off, so the list is synchronized. */
	public List<Song> queue;

	private static final String DOWNLOAD_PATH = Environment
			.getExternalStorageDirectory().toString() + "/zenvara/downloads";
	private final IBinder mBinder = new LocalBinder();

	private CloudServiceDb csDb;
	private MusicDb musicDb;
	private SharedPrefsDb sharedPrefs;
	private int notifyId = 4384;
	private NotificationManager notificationManager = null;

	/** Read and set under this service's lock, with the queue's size. */
	private boolean downloading = false;
	/** Set when a song of the queue being worked on could not be downloaded. */
	private boolean failed = false;
	private int maxDownloads = 0;
	private int currentDownload = 0;
	private int progress;

	private WifiManager.WifiLock lock = null;
	private Handler handler = new Handler();

	public DownloadService() {
		queue = Collections.synchronizedList(new ArrayList<Song>());
	}

	@Override
	public void onCreate() {
		sharedPrefs = new SharedPrefsDb(
				((ZenvaRa) getApplication()).getDbHelper());
		musicDb = new MusicDb(((ZenvaRa) getApplication()).getDbHelper());
		csDb = new CloudServiceDb(
				((ZenvaRa) getApplication()).getDbHelper());
		setupWifiLock();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// make sure download directory exists
		File dir = new File(DOWNLOAD_PATH);
		// The folder must exist before the first FileOutputStream opens a file inside it.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		return START_STICKY;

	}

	/**
	 * Allows other activities to bind to this service
	 */
	@Override
	public IBinder onBind(Intent intent) {

		return mBinder;

	}

	private void setupWifiLock() {
		if (NetworkChecker.isConnectedToWifi(this)) {
			int wifiLockMode = WifiManager.WIFI_MODE_FULL;
			// The high-performance mode exists only from API 12, so older devices keep
			// WIFI_MODE_FULL.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				wifiLockMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			}
			lock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(wifiLockMode, "my_lock");
		}
	}

	private void lockWifi() {
		if (lock != null)
			lock.acquire();
	}

	private void unlockWifi() {
		if (lock != null)
			lock.release();
	}

	public synchronized void addToQueue(int type, int id) {
		if (validateDownloading()) {

			// type codes: -2 artist, -3 album, -4 song, -5 playlist
			switch (type) {
			case -2:
				queueArtist(id);
				break;
			case -3:
				queueAlbum(id);
				break;
			case -4:
				queueSong(id);
				break;
			case -5:
				queuePlaylist(id);
			}

			// Refreshed here so the total reflects the songs just added.
			Notifier.turnOnForeground(this, notifyId, notificationManager,
					getNotification());

			// Only one worker thread is started. Later calls just add songs to the queue it is
			// already draining.
			if (!downloading) {
				downloading = true;
				Thread downloadThread = new Thread(new Runnable() {

					public void run() {
						// The Wi-Fi lock is held for the whole queue, not per song. It stays null
						// when the service was created off Wi-Fi, so then nothing is locked.
						lockWifi();

						processQueue();

						Notifier.turnOffForeground(DownloadService.this,
								notifyId, notificationManager);
						unlockWifi();

						// A song that could not be downloaded keeps the queue from being
						// reported complete.
						final boolean complete = !failed;
						failed = false;
						handler.post(new Runnable() {

							public void run() {
								if (complete)
									Toast.makeText(getApplicationContext(),
											R.string.download_complete,
											Toast.LENGTH_LONG).show();
							}
						});

						// Ends the sticky service once the queue is empty and the foreground
						// notification is gone.
						stopSelf();
					}

				});
				downloadThread.start();
			}
		}

	}

	public int getProgress() {
		return progress;
	}

	private void queueSong(int song_id) {

		Song song = musicDb.getSong(song_id);
		queue.add(song);
		maxDownloads++;

	}

	private void queueAlbum(int album_id) {

		Cursor cursor = musicDb.getAllSongsByAlbum(album_id);
		// For an empty cursor, moveToFirst() leaves it after the last row, so nothing is queued.
		cursor.moveToFirst();
		int song_id;
		Song song;
		while (!cursor.isAfterLast()) {
			song_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			song = musicDb.getSong(song_id);
			queue.add(song);
			maxDownloads++;
			cursor.moveToNext();
		}
		cursor.close();

	}

	private void queueArtist(int artist_id) {

		Cursor cursor = musicDb.getAllSongsByArtist(artist_id);
		cursor.moveToFirst();
		int song_id;
		Song song;
		while (!cursor.isAfterLast()) {
			song_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			song = musicDb.getSong(song_id);
			queue.add(song);
			maxDownloads++;
			cursor.moveToNext();
		}
		cursor.close();

	}

	private void queuePlaylist(int playlist_id) {

		PlaylistDb playlistDb = new PlaylistDb(
				((ZenvaRa) getApplication()).getDbHelper());
		Cursor cursor = playlistDb.getPlaylistSongs(playlist_id, false);
		cursor.moveToFirst();
		int song_id;
		Song song;
		while (!cursor.isAfterLast()) {
			song_id = cursor.getInt(cursor
					.getColumnIndexOrThrow("_id"));
			song = musicDb.getSong(song_id);
			queue.add(song);
			maxDownloads++;
			cursor.moveToNext();
		}
		cursor.close();

	}

	/**
	 * Checks to see if we can download songs based on user's settings and
	 * connectivity.
	 * 
	 * @return true if user settings and connection allow
	 */
	private boolean validateDownloading() {
		boolean validated = true;
		// With "wifiOnly" set, only a Wi-Fi connection is accepted. Otherwise any network will do.
		if (sharedPrefs.getBoolean("wifiOnly", false)) {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (!wifi.isConnected()) {
				Toast.makeText(this, R.string.toast_no_wifi,
						Toast.LENGTH_LONG).show();
				validated = false;
			}
		} else {

			NetworkChecker nc = new NetworkChecker(this);
			if (!nc.isConnectedShowError(this, Toast.LENGTH_SHORT,
					getResources().getString(
							R.string.toast_no_network_download)))
				validated = false;
		}

		return validated;
	}

	private void processQueue() {
		// The size is checked on every pass, so songs queued by addToQueue while this loop runs
		// are picked up by the same thread.
		while (songsLeft()) {
			currentDownload++;

			Song song = queue.get(0);
			Notifier.turnOnForeground(this, notifyId, notificationManager,
					getNotification());
			// Songs already stored locally are skipped but still count toward currentDownload, so
			// the "X of Y" text keeps advancing.
			if (musicDb.isLocal(song.getTitle(), song.getAlbumId(),
					song.getArtistId())) {
				queue.remove(song);
				continue;

			}
			download(song);
			// The song is removed only after its download ends, so it stays at the head of the
			// queue while it is being fetched.
			// A client may have removed it meanwhile, so the song itself is removed, not whatever
			// is at the head now.
			queue.remove(song);
		}
	}

	/**
	 * The worker ends once the queue is empty. It clears the flag under the lock addToQueue
	 * queues and checks it under, so a song queued at that moment gets a new worker.
	 */
	private synchronized boolean songsLeft() {
		downloading = queue.size() != 0;
		return downloading;
	}

	/**
	 * Downloads the song from the url specified by song
	 * 
	 * @param song
	 *            The song object that contains the song from destination
	 */
	private void download(Song song) {

		// Only the last path segment is kept; "a/b/track.mp3" is saved as DOWNLOAD_PATH/track.mp3.
		String[] filepath = song.getFilePath().split("\\/");
		String fileName = filepath[filepath.length - 1];
		File file = new File(DOWNLOAD_PATH, fileName);

		try {
			CloudMusicPlayer service = CloudFactory.getService(csDb
					.getServiceId(song.getAccountName()).toString(), this);
			service.prepareSong(song);
			HashMap<String, String> auth = service.getAuthHeader();

			URL url = new URL(song.getUrl());
			URLConnection conn = url.openConnection();
			FileOutputStream fileOutput = new FileOutputStream(file);

			// Headers must be added before getInputStream(), because that call opens the
			// connection and request properties can no longer be set afterwards.
			for (Map.Entry<String, String> entry : auth.entrySet()) {
				conn.addRequestProperty(entry.getKey(), entry.getValue());
			}

			// this will be useful to display download percentage
			// might be -1: server did not report the length
			InputStream inputStream = conn.getInputStream();
			int totalSize = conn.getContentLength();
			// variable to store total downloaded bytes
			int downloadedSize = 0;

			// Reset for each song, since progress is per file.
			progress = 0;

			// create a buffer...
			byte[] buffer = new byte[1024 * 50];
			int bufferLength = 0;

			while ((bufferLength = inputStream.read(buffer, 0, buffer.length)) != -1) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;

				// Percentage of the current song only, from bytes read over the reported length;
				// 25,600 of 102,400 bytes gives 25.
				progress = (int) ((((double) downloadedSize) / ((double) totalSize)) * 100);

			}

			// Close the output stream
			fileOutput.close();

			// add to db
			MusicDb musicDb = new MusicDb(
					((ZenvaRa) getApplication()).getDbHelper());
			// The downloaded copy is stored as a separate song under account and service "local",
			// pointing at the saved file.
			musicDb.addSong(new Song("local", // account name
														// (setting
														// "local")
					"local", // service (setting "local")
					song.getSongId(), DOWNLOAD_PATH + "/" + fileName, song
							.getArtist(), song.getTitle(), song.getAlbum(), song
							.getTrack(), song.getId3Size()));
		} catch (Exception e) { // can't write to file for some reason
			// Any failure drops the partial file. The song is only added to the database after the
			// whole stream has been written and closed, so a failed song never gets a row.
			file.delete(); // clean up our mess
			failed = true;
		}
	}

	public void remove(Song song) {
		// Kept in step with the queue so the total in the notification stays right.
		if (queue.remove(song))
			maxDownloads--;
		Notifier.turnOnForeground(this, notifyId, notificationManager,
				getNotification());
	}

	// used to update notification
	private Notification getNotification() {
		int icon = R.drawable.icon;
		CharSequence tickerText = null;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
		Intent notificationIntent = new Intent(this, DownloadActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.notification_progress);

		notification.contentIntent = contentIntent;
		notification.contentView.setImageViewResource(
				R.id.notification_status_icon, R.drawable.icon);
		notification.contentView
				.setTextViewText(
						R.id.notification_status_text,
						getString(R.string.downloading)
								+ " "
								+ currentDownload
								+ " "
								+ getString(R.string.sync_of)
								+ " "
								+ maxDownloads);
		// The bar counts finished songs, so while song 3 of 10 is downloading it shows 2 of 10.
		notification.contentView.setProgressBar(
				R.id.notification_status_progress, maxDownloads,
				(currentDownload - 1), false);

		return notification;
	}

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}
}
