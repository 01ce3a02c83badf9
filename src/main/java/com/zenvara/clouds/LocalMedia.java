package com.zenvara.clouds;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.zenvara.database.MusicDb;
import com.gardalia.AccountDetails;
import com.gardalia.ZenvaRa;
import com.gardalia.CloudMusicPlayer;
import com.gardalia.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * The music on the device. Its songs are kept under account and bucket "local"; startUpdate()
 * brings them in line with the media store volume named by the local account's field
 * ("external").
 */
public class LocalMedia extends CloudMusicPlayer {

	public static final String SERVICE_ID = "local";

	/**
	 * Constructor
	 * 
	 * @param context Context of calling application
	 */
	public LocalMedia(Context context) {
		super(context);
	}

	/**
	 * Scans the media store on its own thread: adds the songs not yet known, and removes the
	 * local songs that the media store no longer lists and whose file is gone.
	 */
	public void startUpdate() {
		new Thread(new Runnable() {
			public void run() {
				// One scan at a time, so two scans never both add the same new file.
				synchronized (LocalMedia.class) {
					updateMedia();
				}
			}
		}).start();
	}

	private void updateMedia() {
		MusicDb musicDb = new MusicDb(((ZenvaRa) context.getApplicationContext()).getDbHelper());
		String volume = getLoginValue(new AccountDetails(context, SERVICE_ID));

		String[] knownPaths = musicDb.getAllSongFilePaths(SERVICE_ID);
		HashSet<String> known = new HashSet<String>(Arrays.asList(knownPaths));
		HashSet<String> listed = new HashSet<String>();
		ArrayList<Song> songs = new ArrayList<Song>();

		String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TRACK };
		Cursor media = context.getContentResolver().query(MediaStore.Audio.Media.getContentUri(volume),
				projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
		if (media != null) {
			while (media.moveToNext()) {
				String path = media.getString(media.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				if (path == null) {
					continue;
				}
				listed.add(path);
				// known also takes the new paths, so a file listed twice is added once
				if (known.add(path)) {
					songs.add(new Song(SERVICE_ID, SERVICE_ID,
							media.getString(media.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
							path,
							tag(media, MediaStore.Audio.Media.ARTIST),
							tag(media, MediaStore.Audio.Media.TITLE),
							tag(media, MediaStore.Audio.Media.ALBUM),
							media.getString(media.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)),
							0));
				}
			}
			media.close();
		}

		// Downloaded songs are local songs the media store may not list yet, so a song goes only
		// when its file is gone too.
		ArrayList<String> gone = new ArrayList<String>();
		for (String path : knownPaths) {
			if (!listed.contains(path) && !new File(path).exists()) {
				gone.add(path);
			}
		}
		if (gone.size() > 0) {
			musicDb.removeBulkByFilePath(gone);
		}
		if (songs.size() > 0) {
			musicDb.addSongs(songs);
		}
	}

	/**
	 * MusicDb trims artist, album and title, and names an empty artist or album "Unknown" and an
	 * empty title after the file, so a missing tag becomes "".
	 */
	private String tag(Cursor media, String column) {
		String value = media.getString(media.getColumnIndexOrThrow(column));
		if (value == null || value.equals(MediaStore.UNKNOWN_STRING)) {
			return "";
		}
		return value;
	}

	/**
	 * Local songs are played from their file.
	 */
	public Song prepareSong(Song song) {
		song.setUrl(song.getFilePath());
		return song;
	}

	public HashMap<String, String> getAuthHeader() {
		return new HashMap<String, String>();
	}

	/**
	 * The local account's one field: the media store volume.
	 */
	public String getLoginValue(AccountDetails ad) {
		String value = null;
		for (HashMap<String, String> field : ad.getFields().values()) {
			for (String v : field.values()) {
				value = v;
			}
		}
		return value;
	}

	/**
	 * Local music has no folders to sync.
	 */
	public LinkedHashMap<String, String> getFolderList(String account_name, String path) {
		return new LinkedHashMap<String, String>();
	}

	public String getServiceId() {
		return SERVICE_ID;
	}

	public boolean rebuildHeaders() {
		return false;
	}

	public void clearSharedPrefs(AccountDetails ad) {}

}
