package com.gardalia;

import android.content.Context;
import android.database.Cursor;

import com.zenvara.database.DbHelper;
import com.zenvara.database.MusicDb;
import com.zenvara.database.PlaylistDb;
import com.zenvara.database.SharedPrefsDb;

/**
 * The shared play queue. A list screen hands over the cursor it shows, with the list type, the
 * clicked position and the id the list was built from; SongManagerService plays from here.
 *
 * Types: 1 all songs, 2 album of an artist, 3 album, 4 all songs of an artist (id is a song id for
 * 2-4), 5 playlist (id is the playlist id), 6 folder and 7 search (stringId is the folder path or
 * the search text).
 *
 * The song ids of the rows are read when a cursor is set, so a list view moving the shared cursor
 * does not change the current song. Only cursors built here are closed here.
 */
public class SongCursor {

	private MusicDb musicDb;
	private PlaylistDb playlistDb;
	private SharedPrefsDb sharedPrefs;
	private SongBank bank;

	private Cursor cursor = null;
	private boolean ownCursor = false;
	private int[] ids = new int[0];
	private int type = 0, position = 0, id = -1;
	private String stringId = null;

	public SongCursor(Context context) {
		DbHelper dbHelper = ((ZenvaRa) context.getApplicationContext()).getDbHelper();
		musicDb = new MusicDb(dbHelper);
		playlistDb = new PlaylistDb(dbHelper);
		sharedPrefs = new SharedPrefsDb(dbHelper);
		bank = new SongBank(context);
		restoreSongPosition();
	}

	public synchronized Cursor getCursor() {
		return cursor;
	}

	public synchronized void setCursor(Cursor c, int type, int position, int id, String stringId) {
		this.type = type;
		this.id = id;
		this.stringId = stringId;
		this.position = position;
		setCursor(c);
	}

	/**
	 * Takes the type, position and stringId set before.
	 */
	public synchronized void setCursor(Cursor c) {
		replaceCursor(c, false);
		if (sharedPrefs.getBoolean("random", false)) {
			toggleRandom(true);
		}
	}

	public synchronized void setCursorType(int type) {
		this.type = type;
	}

	public synchronized void setPosition(int position) {
		this.position = position;
	}

	public synchronized void setStringId(String stringId) {
		this.stringId = stringId;
	}

	/**
	 * null when no list has been set yet.
	 */
	public synchronized Song getCurrentSong() {
		if (position < 0 || position >= ids.length) {
			return null;
		}
		return musicDb.getSong(ids[position]);
	}

	/**
	 * The song after the current one, wrapping to the first, without moving.
	 */
	public synchronized Song getNextSong() {
		if (ids.length == 0) {
			return null;
		}
		return musicDb.getSong(ids[(position + 1) % ids.length]);
	}

	/**
	 * Wraps from the last song to the first.
	 */
	public synchronized void moveToNext() {
		if (ids.length == 0) {
			return;
		}
		position = (position + 1) % ids.length;
	}

	/**
	 * Wraps from the first song to the last.
	 */
	public synchronized void moveToPrevious() {
		if (ids.length == 0) {
			return;
		}
		position = (position - 1 + ids.length) % ids.length;
	}

	public synchronized boolean isLastSong() {
		return position == ids.length - 1;
	}

	/**
	 * Rebuilds the list in random or normal order and keeps the current song current.
	 */
	public synchronized void toggleRandom(boolean random) {
		if (position < 0 || position >= ids.length) {
			return;
		}
		Cursor c = query(type, id, stringId, random);
		if (c == null) {
			return;
		}
		int songId = ids[position];
		replaceCursor(c, true);
		position = indexOf(songId, position);
	}

	/**
	 * Saves the list and the current song through SongBank, so the queue is rebuilt when the app
	 * starts again.
	 */
	public synchronized void saveSongPosition() {
		if (position < 0 || position >= ids.length) {
			return;
		}
		bank.saveLastPlayed(type, position, ids[position], type == 5 ? id : 0);
	}

	/**
	 * Rebuilds the last saved list, so widget and media-button requests can play before any list
	 * is opened. The saved entry holds no folder path or search text, so only types 1-5 return.
	 */
	private void restoreSongPosition() {
		SongBankItem item = bank.getLastPlayed();
		if (item == null || item.getListType() < 1 || item.getListType() > 5) {
			return;
		}
		type = item.getListType();
		id = (type == 5) ? item.getPlaylistId() : item.getSongId();
		Cursor c = query(type, id, null, sharedPrefs.getBoolean("random", false));
		replaceCursor(c, true);
		if (ids.length == 0) {
			replaceCursor(null, false);
			return;
		}
		int saved = item.getPosition() < ids.length ? item.getPosition() : 0;
		position = indexOf(item.getSongId(), saved);
	}

	private Cursor query(int type, int id, String stringId, boolean random) {
		switch (type) {
		case 1: // all songs
			return musicDb.getAllSongs(random);
		case 2: // album of song and artist
			return musicDb.getAllAlbumSongsBySongAndArtist(id, random);
		case 3: // album of song
			return musicDb.getAllAlbumSongsBySong(id, random);
		case 4: // artist songs
			return musicDb.getAllSongsByArtistSong(id, random);
		case 5: // playlist
			return playlistDb.getPlaylistSongs(id, random);
		case 6: // folder
			return musicDb.getAllSongsInFolder(stringId, random);
		case 7: // search
			return musicDb.search(stringId, random);
		}
		return null;
	}

	private void replaceCursor(Cursor c, boolean own) {
		if (ownCursor && cursor != null && cursor != c) {
			cursor.close();
		}
		cursor = c;
		ownCursor = own;
		ids = new int[0];
		if (c == null) {
			return;
		}
		ids = new int[c.getCount()];
		int column = c.getColumnIndexOrThrow("_id");
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			ids[c.getPosition()] = c.getInt(column);
		}
		c.moveToPosition(position);
	}

	private int indexOf(int songId, int fallback) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == songId) {
				return i;
			}
		}
		return fallback;
	}
}
