/*
 * Keeps playlists in two SQLite tables: one row per playlist name and one link row per song placed
 * in a playlist, keyed by playlist id and song id. The constructor registers the instance with the
 * shared DbHelper, and onCreate builds both tables on the database it is handed. Every other
 * method asks that helper for a readable or writable database on each call. Bulk adds for an
 * artist or album read song rows through MusicDb and insert link rows inside one transaction,
 * while reads join the link table with songs, artists and albums.
 */
package com.zenvara.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PlaylistDb implements AbstractDb{
	
	// database table management
	private static final String DATABASE_CREATE_PLAYLISTS =
		"CREATE TABLE playlists (_id integer primary key autoincrement, playlist_name text not null);";
	/**
	 * Nothing makes (playlist_id, song_id) unique, so a song can sit in a playlist more than once;
	 * each link row has its own _id, which deletePlaylistSong takes.
	 */
	private static final String DATABASE_CREATE_PLAYLIST_SONGS =
		"CREATE TABLE playlist_songs (_id integer primary key autoincrement, playlist_id int not null, song_id int not null);";
	
	// database handling
	private DbHelper dbHelper;
	
	public PlaylistDb (DbHelper dbHelper) {
		this.dbHelper = dbHelper;
		dbHelper.registerDatabase(this);
	}

	/**
	 * The CREATE statements have no IF NOT EXISTS, so this must only run on a database that does
	 * not yet hold these tables.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_PLAYLISTS);
		db.execSQL(DATABASE_CREATE_PLAYLIST_SONGS);
	}
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/*
	 * working with playlists
	 */
	
	public int createPlaylist(String playlist_name) {
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, narrowed here to int;
		// names may repeat since playlist_name is not unique.
		ContentValues values = new ContentValues();
		values.put("playlist_name", playlist_name);
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		return (int)db.insert("playlists", null, values);
	}	
	
	public Cursor getAllPlaylists() {
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		// Returns an open cursor with no ORDER BY; the caller owns it and must close it.
		return db.query("playlists", new String[] {"_id", "playlist_name"}, null, null, null, null, null);
	}
	
	public boolean deletePlaylist(long row_id) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		int res1 = db.delete("playlists", "_id=\"" + row_id + "\"", null);
		int res2 = db.delete("playlist_songs", "playlist_id=\"" + row_id + "\"", null);
		// True if either delete removed a row, e.g. an empty playlist gives res1 = 1 and res2 = 0,
		// so true.
		return (res1 + res2 > 0);
	}
	
	/*
	 * playlist content management
	 */
	
	public int addSongToPlaylist(int playlist_id, int song_id) {
		// Neither id is checked against playlists or songs; the result is the new link row id or
		// -1.
		ContentValues values = new ContentValues();
		values.put("playlist_id", playlist_id);
		values.put("song_id", song_id);
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		return (int)db.insert("playlist_songs", null, values);
	}
	
	/**
	 * Reads the artist's songs through MusicDb and inserts one link per song inside a single
	 * transaction on the helper's writable database.
	 */
	public boolean addArtistToPlaylist(int playlist_id, int artist_id) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		MusicDb music = new MusicDb(this.dbHelper);
		Cursor allSongs = music.getAllSongsByArtist(artist_id);
		boolean result = true;
		db.beginTransaction();
		try {
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
			// runs zero times and result stays true.
			allSongs.moveToFirst();
			while(!allSongs.isAfterLast()) {
				int song_id = allSongs.getInt(allSongs.getColumnIndexOrThrow("_id")); // note: here we need a songs _id, not playlist_songs
				// insert reports failure as -1 instead of throwing, so a failed insert here does
				// not set result to false; only exceptions such as a missing _id column do.
				addSongToPlaylist(playlist_id, song_id);
				allSongs.moveToNext();
			}
		} catch(Exception e) {
			result = false;
		} finally {
			allSongs.close();
		}
		// Marking the transaction successful only when no exception was caught makes
		// endTransaction commit every link or roll all of them back.
		if (result == true)
			db.setTransactionSuccessful();
		db.endTransaction();
		return result;
	}
	
	/**
	 * Same steps as addArtistToPlaylist, with the songs taken from getAllSongsByAlbum.
	 */
	public boolean addAlbumToPlaylist(int playlist_id, int album_id) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		MusicDb music = new MusicDb(this.dbHelper);
		Cursor allSongs = music.getAllSongsByAlbum(album_id);
		boolean result = true;
		db.beginTransaction();
		try {
			allSongs.moveToFirst();
			while(!allSongs.isAfterLast()) {
				int song_id = allSongs.getInt(allSongs.getColumnIndexOrThrow("_id")); // note: here we need a songs _id, not playlist_songs
				addSongToPlaylist(playlist_id, song_id);
				allSongs.moveToNext();
			}
		} catch(Exception e) {
			result = false;
		} finally {
			allSongs.close();
		}
		if (result == true)
			db.setTransactionSuccessful();
		db.endTransaction();
		return result;
	}
	
	public String getPlaylistName(int playlist_id) {
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		Cursor playlist_cursor = db.query("playlists", new String[] {"playlist_name"}, "_id=\"" + playlist_id + "\"", null, null, null, null);
		// Reads only the first matching row, so the playlist id must exist.
		playlist_cursor.moveToFirst();
		String name = playlist_cursor.getString(playlist_cursor.getColumnIndexOrThrow("playlist_name"));
		playlist_cursor.close();
		return name;
	}
	
	public Cursor getPlaylistSongs(int playlist_id, boolean random) {
		// One row per link row of this playlist, so a song added twice appears twice; the LEFT
		// JOINs keep songs whose artist or album row is missing, with null names.
		String sqlQuery = "SELECT playlist_songs._id, songs._id as _id, songs.title, artists.name AS artist, albums.name AS album FROM " +
				"songs LEFT JOIN artists ON artists._id = songs.artist_id LEFT JOIN albums ON albums._id = songs.album_id " +
				"LEFT JOIN playlist_songs ON playlist_songs.song_id = songs._id " +
				"WHERE playlist_songs.playlist_id = \"" + playlist_id + "\" " + "" + (random ? " ORDER BY RANDOM()" : "");
		
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		return db.rawQuery(sqlQuery, null);
	}
	
	public int getSongIdFromPlaylistId(int playlist_song_id) {
		String sqlQuery = "SELECT playlist_songs.song_id as _id FROM " +
				"songs LEFT JOIN playlists ON playlist_songs.playlist_id = playlists._id LEFT JOIN playlist_songs ON playlist_songs.song_id = songs._id" +
				" WHERE playlist_songs._id = \"" + playlist_song_id + "\" LIMIT 1";
		
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		Cursor songsId = db.rawQuery(sqlQuery, null);
		songsId.moveToFirst();
		int song_id = songsId.getInt(songsId.getColumnIndexOrThrow("_id"));
		songsId.close();
		return song_id;
	}
	
	public boolean deletePlaylistSong(long id) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		// Deletes by link row _id, so only one copy of a repeated song is removed.
		int res = db.delete("playlist_songs", "_id=\"" + id + "\"", null);
		return res > 0;
	}
	
	public void cleanPlaylists() {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		// Removes link rows whose song_id has no row in songs.
		db.execSQL("DELETE FROM playlist_songs WHERE song_id NOT IN " +
				"(SELECT _id FROM songs)");
	}
}
