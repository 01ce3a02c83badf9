/*
 * Keeps a music library in SQLite as songs, artists, albums and album art, with songs pointing at
 * artist and album rows by id. addSong and renameSong find or insert the artist first and then the
 * album under that artist, because an album row is keyed by both its name and its artist id. The
 * removal and rename methods then call cleanDatabase, which deletes albums, art, artists and
 * playlist entries that no song refers to any more. The list queries return cursors that join the
 * tables and keep only songs of accounts whose enabled flag is 1, and most also skip rows whose
 * hidden flag is set. When the "hideDups" preference is on (true if unset), they collapse songs
 * that share a title with GROUP BY.
 */
package com.zenvara.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardalia.ZenvaRa;
import com.gardalia.HiddenSong;
import com.gardalia.Song;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements AbstractDb's onCreate and onUpgrade to build and migrate the four tables declared
 * below; no method keeps a database handle, each asks dbHelper for one per call.
 */
public class MusicDb implements AbstractDb {
	
	/**
	 * Source of the readable and writable SQLiteDatabase used by every method.
	 */
	private DbHelper dbHelper;
	
	/**
	 * Read only for the "hideDups" flag, which decides whether list queries add a GROUP BY clause.
	 */
	SharedPrefsDb sharedPrefs;
	
	/**
	 * A song is named by the triple account_name, bucket_name and song_id, which removeSongs
	 * matches on. artist_id and album_id hold artists._id and albums._id, or 0 when the lookup or
	 * insert failed. Because title is collate nocase, "=" tests against it ignore ASCII case, so
	 * the isLocal lookups treat "Help" and "help" as the same title.
	 */
	private static final String DATABASE_CREATE_SONGS = "CREATE TABLE songs (" +
    		"_id integer primary key autoincrement, " +
    		"song_id string not null, " +
    		"account_name string not null, " +
    		"bucket_name string not null, " +
    		"file_path string, " +
    		"title string collate nocase, " +
    		"artist_id int, " +
    		"album_id int, " +
    		"track int, " +
    		"id3_size int, " +
    		"hidden int default 0" +
    		");";
	
	/**
	 * album_id records the album the art was made for, and albums.art_id points back at this row;
	 * cleanAlbumArt goes by album_id.
	 */
	private static final String DATABASE_CREATE_ALBUM_ART = "CREATE TABLE album_art (" +
    		"_id integer primary key autoincrement, " +
    		"album_id int, " +
    		"album_path_large text, " +
    		"album_path_small text" +
    		");";
	
	/**
	 * Because of UNIQUE(artist_id, name) with nocase, two artists can each have an album called
	 * "Greatest Hits", but a second insert of the same pair fails and db.insert returns -1.
	 */
	private static final String DATABASE_CREATE_ALBUMS = "CREATE TABLE albums (" +
    		"_id integer primary key autoincrement, " +
    		"artist_id int, " +
    		"name string collate nocase, " +
    		"art_id int, " +
    		"hidden int default 0, " +
    		"UNIQUE (artist_id , name)" +
    		");";
    
    /**
     * Because of UNIQUE(name) with nocase, "abba" and "ABBA" cannot both exist, so the name
     * lookups in addSong and renameArtist reach the single existing row.
     */
    private static final String DATABASE_CREATE_ARTISTS = "CREATE TABLE artists (" +
    		"_id integer primary key autoincrement, " +
    		"name string collate nocase, " +
    		"hidden int default 0, " +
    		"UNIQUE(name)" +
    		");";
    
    /**
     * Registers this object with the helper, then builds the preferences reader from the helper
     * that the ZenvaRa context returns.
     */
    public MusicDb(DbHelper dbHelper) {
    	this.dbHelper = dbHelper;
    	this.dbHelper.registerDatabase(this);
   
    	// Requires dbHelper.context to be a ZenvaRa, otherwise the cast throws.
    	sharedPrefs = new SharedPrefsDb(((ZenvaRa)dbHelper.context).getDbHelper());
    }
    
	/**
	 * No foreign keys are declared, so the tables can be created in any order.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_SONGS);
		db.execSQL(DATABASE_CREATE_ALBUM_ART);
		db.execSQL(DATABASE_CREATE_ALBUMS);
		db.execSQL(DATABASE_CREATE_ARTISTS);
	}

	/**
	 * Version 1 schemas lack the hidden columns; adding them with default 0 leaves every existing
	 * row visible. Fresh installs already get the columns from onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		if(oldVersion < 2) {
			String query = "ALTER TABLE songs ADD COLUMN hidden integer default 0";
			db.execSQL(query);
			
			query = "ALTER TABLE albums ADD COLUMN hidden integer default 0";
			db.execSQL(query);
			
			query = "ALTER TABLE artists ADD COLUMN hidden integer default 0";
			db.execSQL(query);
		}
		
	}
	
	
	/**
	 * The songs go in as a single transaction. The &= does not short-circuit, so every song is
	 * still attempted after a failure. If any insert fails, the transaction is never marked
	 * successful, and endTransaction rolls back everything, including any new artist and album
	 * rows. Example: with three songs where the second insert returns -1, success ends false and
	 * none of the three is stored.
	 */
	public boolean addSongs(ArrayList<Song> songs){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean success = true;
		db.beginTransaction();
		
		for(Song song : songs) {
	        success &= addSong(db, song);
		}
    
		if(success) {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		
		return success;
	}
	
	/**
	 * Wrapping the single insert in a transaction makes the artist, album and song rows commit
	 * together or not at all.
	 */
	public boolean addSong(Song song){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
    
		db.beginTransaction();
    
		boolean success = addSong(db, song);

		if(success) {
			db.setTransactionSuccessful();
		}
		db.endTransaction();

		return success;
	}
	
	
	/**
	 * Used by both public add methods, inside their transaction on the db they pass. Returns true
	 * only when the songs row was inserted; an artist or album that could not be found or created
	 * does not fail the call.
	 */
	public boolean addSong(SQLiteDatabase db, Song song){
	    ContentValues artist_values = new ContentValues();
	    long artist_id;
	    
	    String artist = song.getArtist().trim();
	    if(song.getArtist().equals("")) {
	    	artist = "Unknown";
	    }
	    artist_values.put("name", artist);
	    
	    // The name column is nocase, so "the beatles" reuses the id of an existing "The Beatles"
	    // row.
	    Cursor artist_cursor = db.query("artists", new String[]{"_id"}, "name=?", new String[]{artist}, null, null, null);
	    if(artist_cursor.getCount() > 0) {
	    	//artist already exists, get the artist id
	    	artist_cursor.moveToFirst();
	    	artist_id = artist_cursor.getInt(artist_cursor.getColumnIndexOrThrow("_id"));
	    } else {
	    	//artist doesn't exists, create new entry
	    	artist_id = db.insert("artists", null, artist_values);
	    }
	    artist_cursor.close();
	    // insert returns -1 on failure. It is stored as 0, an id that autoincrement never hands
	    // out, so the LEFT JOINs in the readers yield a null artist for this song.
	    if(artist_id == -1) {
	    	artist_id = 0;
	    }

	    ContentValues album_values = new ContentValues();
	    album_values.put("artist_id", artist_id);
	    
	    String album = song.getAlbum().trim();
	    if(album.equals("")) {
	    	album = "Unknown";
	    }
	    album_values.put("name", album);
	    
	    long album_id;
	    // Bind arguments are strings, so the numeric artist id is passed as text; SQLite's int
	    // affinity on artist_id still makes the comparison numeric.
	    Cursor album_cursor = db.query("albums", new String[]{"_id"}, "name=? AND artist_id=?", new String[]{album, Long.toString(artist_id)}, null, null, null);
	    if(album_cursor.getCount() > 0 ) {
	    	//album already exists, get the album id
	    	album_cursor.moveToFirst();
	    	album_id = album_cursor.getInt(album_cursor.getColumnIndexOrThrow("_id"));
	    } else {
	    	//album doesn't exist, create new entry
	    	album_id = db.insert("albums", null, album_values);
	    }
	    album_cursor.close();
	    
	    if(album_id == -1) {
	    	album_id = 0;
	    }
	    
	    String title = song.getTitle().trim();
	    // A missing title becomes the last path segment, so "/music/rock/track01.mp3" is stored
	    // with the title "track01.mp3".
	    if(title.equals("Unknown") || title.equals("")) {
	    	String[] parts = song.getFilePath().split("/");
	    	title = parts[parts.length - 1];
	    }
	    
	    ContentValues songs_values = new ContentValues();
	    songs_values.put("account_name", song.getAccountName());
	    songs_values.put("bucket_name", song.getBucketName());
	    songs_values.put("song_id", song.getSongId());
	    songs_values.put("file_path", song.getFilePath());
	    songs_values.put("artist_id", artist_id);
	    songs_values.put("title", title);
	    songs_values.put("album_id", album_id);
	    songs_values.put("track", song.getTrack());
	    songs_values.put("id3_size", song.getId3Size());
	    
	    long song_id = db.insert("songs", null, songs_values);
	    
	    // Autoincrement ids start at 1, so any positive value means the row was written.
	    return (song_id > 0);
		
	}
	
	
	/**
	 * Each delete runs on its own, outside a transaction, so a song removed before a later failure
	 * stays removed. success turns false if any triple matched no row. An empty list returns true
	 * at once and skips the cleanup.
	 */
	public boolean removeSongs(ArrayList<Song> songs){
		boolean success = true;
		if(songs.size() == 0) {
			return success;
		}
		for(Song song : songs) {
			String whereClause = "account_name=? and bucket_name=? and song_id=?";
		    String[] whereArgs = new String[] { song.getAccountName(), song.getBucketName(), song.getSongId() };
		    success &= dbHelper.getWritableDatabase().delete("songs", whereClause, whereArgs) > 0;
		    
		}
		cleanDatabase();
		
		return success;
	}
	
	/**
	 * All deletes share one transaction. An exception ends the loop and leaves the transaction
	 * unmarked, so endTransaction rolls back the deletes already made. A path may match several
	 * rows, and all of them are removed.
	 */
	public boolean removeBulkByFilePath(ArrayList<String> filepaths) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean success = true;
		
		try {
		    db.beginTransaction();
		    
		    for (String filepath : filepaths) {
				String whereClause = "file_path=?";
				String[] whereArgs = new String[] { filepath };
				db.delete("songs", whereClause, whereArgs);
		    }
		    
		} catch (Exception e) {
			success = false;
		}
		if (success) {
			db.setTransactionSuccessful();
		}
		db.endTransaction();

		// The cleanup runs after endTransaction and is not part of the deletes' transaction.
		cleanDatabase();
		
		return true;
		
	}
	

	/**
	 * Artists.hidden = 0 in the WHERE drops rows where the LEFT JOIN found no artist, since NULL =
	 * 0 is not true. Sorting by upper(artist) and then artist gives a case-insensitive order, with
	 * ties broken by the exact spelling.
	 */
	public Cursor getAllArtists() {
		String query = "SELECT DISTINCT songs.artist_id AS _id, artists.name AS artist " +
					   "FROM songs " +
					   "LEFT JOIN artists " +
					   "ON songs.artist_id = artists._id " +
					   "WHERE " +
					   "songs.account_name IN (SELECT DISTINCT account_name FROM accounts WHERE enabled = 1) " +
					   "AND artists.hidden = 0 " +
					   "AND songs.hidden = 0 " +
					   "ORDER BY upper(artist) asc, artist asc";
		
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
		
    	return cursor;
	}
	
	/**
	 * GROUP BY albums.name folds same-named albums of different artists into one row. The _id,
	 * artist and art shown come from whichever row SQLite picks for that group.
	 */
	public Cursor getAllAlbums() {
		String query = "SELECT DISTINCT songs.album_id AS _id, albums.name AS album, artists.name AS artist, " +
					   "album_art.album_path_small AS album_path_small " +
					   "FROM songs " +
					   "LEFT JOIN albums ON albums._id = songs.album_id " +
					   "LEFT JOIN album_art ON albums.art_id = album_art._id " +
					   "LEFT JOIN artists ON albums.artist_id = artists._id " +
					   "WHERE songs.account_name IN (" +
					   "SELECT DISTINCT account_name FROM accounts WHERE enabled = 1" +
					   ")" +
					   "AND albums.hidden = 0 " +
					   "AND songs.hidden = 0 " +
					   "GROUP BY albums.name " +
					   "ORDER BY upper(albums.name) asc, albums.name asc";
		
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
		
    	return cursor;
	}
	
	public Cursor getAllSongs(boolean random) {
		// With random set, each call returns a new shuffle.
		String orderBy = random ? "RANDOM()" : "upper(title) ASC, title ASC";
		String hideDups = "";
		if(sharedPrefs.getBoolean("hideDups", true)) {
			// Groups on title, artist and album together, so here only songs whose three tags all
			// match collapse; the other list methods group on title alone.
			hideDups = "GROUP BY songs.title, songs.artist_id, songs.album_id ";
		}
		String query = 	"SELECT songs._id, songs.title as title, artists.name as artist " +
						"FROM " +
						"songs LEFT JOIN artists ON songs.artist_id = artists._id " +
						"WHERE " +
						"songs.account_name IN (" +
						"SELECT DISTINCT account_name FROM accounts WHERE enabled = 1) " +
						"AND songs.hidden = 0 " +
						hideDups + 
						"ORDER BY " + orderBy;
		
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
		
    	return cursor;
	}
	
	/**
	 * Reads every song of the account, with no enabled or hidden filter. With zero rows,
	 * moveToFirst fails, the loop never runs and an empty array is returned.
	 */
	public String[] getAllSongFilePaths(String account_name) {
		 String query = "SELECT songs.file_path " +
					   "FROM songs " +
					   "WHERE account_name = ?" +
					   "ORDER BY file_path ASC";
		 
		 Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ account_name });
		 
		 int size = cursor.getCount();
		 String[] paths = new String[size];
		 cursor.moveToFirst();
		 for(int i = 0; i < size; i++) {
			 paths[i] = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
			 cursor.moveToNext();
		 }
		 
		 cursor.close();
		 
		 return paths;
	}
	
	/**
	 * Matches the album by name, so songs from same-named albums by other artists are included.
	 * The track ordering keeps album order when random is false.
	 */
	public Cursor getAllAlbumSongsBySong(int song_id, boolean random) {
		String hideDups = "";
		if(sharedPrefs.getBoolean("hideDups", true)) {
			hideDups = "GROUP BY songs.title ";
		}
		String orderBy = random ? "RANDOM()" : "songs.track, upper(songs.title) ASC";
		String query = "SELECT songs._id AS _id, songs.title AS title, songs.track AS track, " +
					   		  "albums.name AS album, artists.name AS artist " +
					   		  "FROM songs " +
					   		  "LEFT JOIN albums ON songs.album_id = albums._id " +
					   		  "LEFT JOIN artists ON songs.artist_id = artists._id " +
					   		  "WHERE " +
					   		  "albums.name = " +
					   		  "(SELECT albums.name " +
					   		  "FROM albums " +
					   		  "JOIN songs ON albums._id = songs.album_id " +
					   		  "WHERE songs._id = ?) " +
					   		  "AND songs.account_name IN (" +
					   		  "SELECT DISTINCT account_name FROM accounts WHERE enabled = 1)" +
					   		  "AND songs.hidden = 0 " +
					   		  hideDups +
					   		  "ORDER BY " + orderBy;
		
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ 	Integer.toString(song_id) });
		
    	return cursor;
	}
	
	/**
	 * Same as getAllAlbumSongsBySong, but the album's artist must also equal the given song's
	 * artist. That is why song_id is bound twice, once per subquery.
	 */
	public Cursor getAllAlbumSongsBySongAndArtist(int song_id, boolean random) {
		String hideDups = "";
		if(sharedPrefs.getBoolean("hideDups", true)) {
			hideDups = "GROUP BY songs.title ";
		}
		String orderBy = random ? "RANDOM()" : "songs.track, upper(songs.title) ASC";
		String query = "SELECT songs._id AS _id, songs.title AS title, songs.track AS track, " +
					   		  "albums.name AS album, artists.name AS artist " +
					   		  "FROM songs " +
					   		  "LEFT JOIN albums ON songs.album_id = albums._id " +
					   		  "LEFT JOIN artists ON songs.artist_id = artists._id " +
					   		  "WHERE " +
					   		  "albums.name = " +
					   		  "(SELECT albums.name " +
					   		  "FROM albums " +
					   		  "JOIN songs ON albums._id = songs.album_id " +
					   		  "WHERE songs._id = ?) " +
					   		  "AND albums.artist_id = (SELECT artist_id FROM songs WHERE _id = ?) " +
					   		  "AND songs.account_name IN (" +
					   		  "SELECT DISTINCT account_name FROM accounts WHERE enabled = 1)" +
					   		  "AND songs.hidden = 0 " +
					   		  hideDups +
					   		  "ORDER BY " + orderBy;
		
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ 	Integer.toString(song_id), 
																						Integer.toString(song_id) });
		
    	return cursor;
	}
	
	/**
	 * Lists songs from every album that shares this album's name, whatever the artist, in track
	 * order.
	 */
	public Cursor getAllSongsByAlbum(int album_id) {
		//using album name instead of id
		String hideDups = "";
		if(sharedPrefs.getBoolean("hideDups", true)) {
			hideDups = "GROUP BY songs.title ";
		}
		String query = "SELECT songs._id AS _id, songs.title AS title, songs.track AS track, " +
					   "albums.name AS album, artists.name AS artist " +
					   "FROM songs " +
					   "LEFT JOIN albums ON songs.album_id = albums._id " +
					   "LEFT JOIN artists ON songs.artist_id = artists._id " +
					   "WHERE " +
					   "albums.name = (SELECT name FROM albums WHERE _id = ?) " +
					   "AND songs.account_name IN (" +
					   "SELECT DISTINCT account_name FROM accounts WHERE enabled = 1) " +
					   "AND songs.hidden = 0 " +
					   hideDups + 
					   "ORDER BY songs.track, upper(songs.title) ASC";
		
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ 	Integer.toString(album_id) });
		
    	return cursor;
	}
	
	/**
	 * album_id is bound twice: once to look up the album's name and once its artist_id. This
	 * limits the list to that artist's album or albums of that name.
	 */
	public Cursor getAllSongsByAlbumAndArtist(int album_id) {
		//using album name and artist id instead of album id
		String hideDups = "";
		if(sharedPrefs.getBoolean("hideDups", true)) {
			hideDups = "GROUP BY songs.title ";
		}
		String query = "SELECT songs._id AS _id, songs.title AS title, songs.track AS track, " +
					   "albums.name AS album, artists.name AS artist " +
					   "FROM songs " +
					   "LEFT JOIN albums ON songs.album_id = albums._id " +
					   "LEFT JOIN artists ON songs.artist_id = artists._id " +
					   "WHERE " +
					   "albums.name = (SELECT name FROM albums WHERE _id = ?) " +
					   "AND albums.artist_id = (SELECT artist_id FROM albums WHERE _id = ?) " +
					   "AND songs.account_name IN (" +
					   "SELECT DISTINCT account_name FROM accounts WHERE enabled = 1) " +
					   "AND songs.hidden = 0 " +
					   hideDups + 
					   "ORDER BY songs.track, upper(songs.title) ASC";
		
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ 	Integer.toString(album_id), 
																						Integer.toString(album_id)
																					} 
																);
		
    	return cursor;
	}
	
	/**
	 * No random option here; songs are ordered by album name, then track, then title.
	 */
	public Cursor getAllSongsByArtist(int artist_id) {
		String hideDups = "";
		if(sharedPrefs.getBoolean("hideDups", true)) {
			hideDups = "GROUP BY songs.title ";
		}
		String query = "SELECT songs._id AS _id, songs.title AS title, songs.track AS track, " +
					   "albums.name AS album, artists.name AS artist " +
					   "FROM songs " +
					   "LEFT JOIN albums ON songs.album_id = albums._id " +
					   "LEFT JOIN artists ON songs.artist_id = artists._id " +
					   "WHERE " +
					   "artists._id = ? " +
					   "AND songs.account_name IN (" +
					   "SELECT DISTINCT account_name FROM accounts WHERE enabled = 1) " +
					   "AND songs.hidden = 0 " +
					   hideDups + 
					   "ORDER BY albums.name,songs.track, upper(songs.title) ASC";
		
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ 	Integer.toString(artist_id) });
		
    	return cursor;
	}
	
	/**
	 * The artist comes from the given song, so passing any song id lists that song's whole artist
	 * catalogue.
	 */
	public Cursor getAllSongsByArtistSong(int song_id, boolean random) {
		String hideDups = "";
		if(sharedPrefs.getBoolean("hideDups", true)) {
			hideDups = "GROUP BY songs.title ";
		}
		String orderBy = random ? "RANDOM()" : "albums.name,songs.track, upper(songs.title) ASC";
		String query = "SELECT songs._id AS _id, songs.title AS title, songs.track AS track, " +
					   "albums.name AS album, artists.name AS artist " +
					   "FROM songs " +
					   "LEFT JOIN albums ON songs.album_id = albums._id " +
					   "LEFT JOIN artists ON songs.artist_id = artists._id " +
					   "WHERE " +
					   "artists._id = (SELECT artist_id FROM songs WHERE _id = ? )" +
					   "AND songs.account_name IN (" +
					   "SELECT DISTINCT account_name FROM accounts WHERE enabled = 1) " +
					   "AND songs.hidden = 0 " +
					   hideDups + 
					   "ORDER BY " + orderBy;
		
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ 	Integer.toString(song_id) });
		
    	return cursor;
	}

	/**
	 * There is no GROUP BY, so each album id of the artist that still has visible songs gives one
	 * row.
	 */
	public Cursor getAllAlbumsByArtist(int artist_id) {
		String query = "SELECT DISTINCT songs.album_id AS _id, albums.name AS album, artists.name AS artist, " +
					   "album_art.album_path_small AS album_path_small " +
					   "FROM songs " +
					   "LEFT JOIN albums ON albums._id = songs.album_id " +
					   "LEFT JOIN artists ON artists._id = albums.artist_id " +
					   "LEFT JOIN album_art ON albums.art_id = album_art._id " +
					   "WHERE artists._id = ? " +
					   "AND songs.account_name IN (" +
			  		   "SELECT DISTINCT account_name FROM accounts WHERE enabled = 1" +
					   ") " +
					   "AND albums.hidden = 0 " +
					   "AND songs.hidden = 0 " +
					   "ORDER BY upper(albums.name) asc, albums.name asc";
		
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ Integer.toString(artist_id) });
		
    	return cursor;
	}
	
	/**
	 * Lists only the songs directly inside folder. The inner query strips the folder prefix from
	 * each path, and the outer query keeps rows whose remainder has no "/". Example for "/music":
	 * "/music/a.mp3" gives "a.mp3" and is kept, while "/music/rock/b.mp3" gives "rock/b.mp3" and
	 * is dropped. GLOB is case-sensitive, and characters such as "*" or "[" in the folder name act
	 * as glob pattern characters.
	 */
	public Cursor getAllSongsInFolder(String folder, boolean random) {
		String hideDups = "";
		if(sharedPrefs.getBoolean("hideDups", true)) {
			hideDups = "GROUP BY songs.title ";
		}
		// The trailing slash stops "/music" from also matching paths under "/music2".
		folder = folder + "/";
		String orderBy = random ? "RANDOM() " : "upper(songs.title) ASC ";
		
		String query = "SELECT item NOT GLOB '*/*' AS isLast, item, _id, title, album, artist " +
					   "FROM (SELECT substr(file_path, length(?) + 1) AS item, " +
					   "songs._id AS _id, songs.title AS title, albums.name AS album, artists.name AS artist " +
					   "FROM songs " +
					   "LEFT JOIN albums ON songs.album_id = albums._id " +
					   "LEFT JOIN artists ON songs.artist_id = artists._id " +
					   "WHERE file_path GLOB ? || '*' " +
					   "AND songs.account_name IN (SELECT DISTINCT account_name FROM accounts WHERE enabled = 1) " +
					   "AND songs.hidden = 0 " +
					   hideDups + 
					   "ORDER BY " + orderBy + 
					   ")" +
					   "WHERE isLast = 1";

		// The same prefix is bound twice: once to measure how much to strip and once for the GLOB
		// match.
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ folder, folder });
		return cursor;
	}

	/**
	 * Returns null when no row has this id. The LEFT JOINs still return a song whose artist or
	 * album row is missing, with those names null.
	 */
	public Song getSong(int id) {
		String query = "SELECT songs.account_name AS account_name, " +
					   		  "songs.bucket_name AS bucket_name, " +
					   		  "songs.song_id AS song_id, " +
					   		  "songs.file_path AS file_path, " +
					   		  "songs.title AS title, " + 
					   		  "songs.id3_size AS id3_size, " +
					   		  "songs.track AS track, " +
					   		  "albums.name AS album, " +
					   		  "albums._id AS album_id, " +
					   		  "artists.name AS artist, " +
					   		  "artists._id AS artist_id " +
					   		  "FROM songs " + 
					   		  "LEFT JOIN artists ON artists._id = songs.artist_id " +
					   		  "LEFT JOIN albums ON albums._id = songs.album_id " + 
					   		  "WHERE songs._id = ?";
		
		Cursor song_cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ Integer.toString(id) });

		Song song = null;
		boolean results = song_cursor.moveToFirst();
		if(results) {
			song = new Song();
			song.setAccountName(song_cursor.getString(song_cursor.getColumnIndexOrThrow("account_name")));
			song.setBucketName(song_cursor.getString(song_cursor.getColumnIndexOrThrow("bucket_name")));
			song.setSongId(song_cursor.getString(song_cursor.getColumnIndexOrThrow("song_id")));
			song.setFilePath(song_cursor.getString(song_cursor.getColumnIndexOrThrow("file_path")));
			song.setArtist(song_cursor.getString(song_cursor.getColumnIndexOrThrow("artist")));
			song.setTitle(song_cursor.getString(song_cursor.getColumnIndexOrThrow("title")));
			song.setAlbum(song_cursor.getString(song_cursor.getColumnIndexOrThrow("album")));
			song.setId3Size(song_cursor.getInt(song_cursor.getColumnIndexOrThrow("id3_size")));
			song.setAlbumId(song_cursor.getInt(song_cursor.getColumnIndexOrThrow("album_id")));
			song.setArtistId(song_cursor.getInt(song_cursor.getColumnIndexOrThrow("artist_id")));
			// track is an int column but is read as its text form, because setTrack takes a
			// String.
			song.setTrack(song_cursor.getString(song_cursor.getColumnIndexOrThrow("track")));
			
			// A song of the "local" account is local by definition; any other song counts as local
			// when a "local" copy exists with the same title, album id and artist id.
			if(song_cursor.getString(song_cursor.getColumnIndexOrThrow("account_name")).equals("local")) {
				song.setLocal(true);
			} else {
				song.setLocal(isLocal(song_cursor.getString(song_cursor.getColumnIndexOrThrow("title")), 
						   song_cursor.getInt(song_cursor.getColumnIndexOrThrow("album_id")), 
						   song_cursor.getInt(song_cursor.getColumnIndexOrThrow("artist_id"))));
			}
		}
		song_cursor.close();

		return song;
	}
	
	/**
	 * Counts every song of the account, hidden ones included. count(*) always yields one row, so
	 * moveToFirst cannot fail.
	 */
	public int getSongCount(String account) {
		String query = "SELECT count(*) AS count " +
					   "FROM songs " +
					   "WHERE account_name = ?";
		
		Cursor count = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ account });
		count.moveToFirst();
		
		int cnt = count.getInt(count.getColumnIndexOrThrow("count"));
		count.close();		
		
		return cnt;
	}
	
	public boolean deleteAccountSongs(String account_name) {
		// Returns false when the account had no songs; the cleanup runs either way.
		boolean success = dbHelper.getWritableDatabase().delete("songs", "account_name=?", new String[]{ account_name }) > 0;
		cleanDatabase();
		return success;
	}
	
	/**
	 * Only the song's own flag changes, so its artist and album stay in the lists.
	 */
	public void hideSong(int song_id) {
		ContentValues values = new ContentValues();
		values.put("hidden", 1);
		dbHelper.getWritableDatabase().update("songs", values, "_id=?", new String[] { Integer.toString(song_id) });
	}
	
	/**
	 * Two separate updates, not in one transaction. The artist flag removes the artist from
	 * getAllArtists, and the song flags remove its songs from every song list.
	 */
	public void hideSongsByArtist(int artist_id) {
		ContentValues values = new ContentValues();
		values.put("hidden", 1);
		dbHelper.getWritableDatabase().update("artists", values, "_id=?", new String[] { Integer.toString(artist_id) });
		dbHelper.getWritableDatabase().update("songs", values, "artist_id=?", new String[] { Integer.toString(artist_id) });
	}
	
	public void hideSongsByAlbum(int album_id) {
		ContentValues values = new ContentValues();
		values.put("hidden", 1);
		dbHelper.getWritableDatabase().update("albums", values, "_id=?", new String[] { Integer.toString(album_id) });
		dbHelper.getWritableDatabase().update("songs", values, "album_id=?", new String[] { Integer.toString(album_id) });
	}
	
	/**
	 * Clears only the song's own flag; an artist or album flag on its parent row still hides that
	 * parent in the artist, album and search lists.
	 */
	public void unhideSong(int song_id) {
		ContentValues values = new ContentValues();
		values.put("hidden", 0);
		dbHelper.getWritableDatabase().update("songs", values, "_id=?", new String[] { Integer.toString(song_id) });
	}
	
	/**
	 * Sets hidden to 0 on every song of the artist, including songs that were hidden one by one
	 * before.
	 */
	public void unhideSongsByArtist(int artist_id) {
		ContentValues values = new ContentValues();
		values.put("hidden", 0);
		dbHelper.getWritableDatabase().update("artists", values, "_id=?", new String[] { Integer.toString(artist_id) });
		dbHelper.getWritableDatabase().update("songs", values, "artist_id=?", new String[] { Integer.toString(artist_id) });
	}
	
	/**
	 * Like unhideSongsByArtist, this clears the flag on every song of the album, including ones
	 * hidden one by one.
	 */
	public void unhideSongsByAlbum(int album_id) {
		ContentValues values = new ContentValues();
		values.put("hidden", 0);
		dbHelper.getWritableDatabase().update("albums", values, "_id=?", new String[] { Integer.toString(album_id) });
		dbHelper.getWritableDatabase().update("songs", values, "album_id=?", new String[] { Integer.toString(album_id) });
	}
	
	/**
	 * The projection is a single string "title, _id", which SQLite reads as two columns. The third
	 * HiddenSong argument marks the kind: 1 for songs here, 2 for artists and 3 for albums in the
	 * two methods below.
	 */
	public ArrayList<HiddenSong> getHiddenSongs() {
		ArrayList<HiddenSong> songs = new ArrayList<HiddenSong>();
		Cursor cursor = dbHelper.getReadableDatabase().query("songs", new String[] {"title, _id"}, "hidden=1", null, null, null, null);
		
		if(cursor.getCount() == 0) {
			cursor.close();
			return songs;
		}
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			songs.add(new HiddenSong(cursor.getString(cursor.getColumnIndexOrThrow("title")), cursor.getInt(cursor.getColumnIndexOrThrow("_id")), 1, false));
			cursor.moveToNext();
		}
		cursor.close();
		
		return songs;
	}
	
	/**
	 * Returns artist rows, not songs; each entry holds the artist's name and id with kind 2.
	 */
	public ArrayList<HiddenSong> getHiddenSongsByArtist() {
		ArrayList<HiddenSong> songs = new ArrayList<HiddenSong>();
		Cursor cursor = dbHelper.getReadableDatabase().query("artists", new String[] {"name, _id"}, "hidden=1", null, null, null, null);
		
		if(cursor.getCount() == 0) {
			cursor.close();
			return songs;
		}
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			songs.add(new HiddenSong(cursor.getString(cursor.getColumnIndexOrThrow("name")), cursor.getInt(cursor.getColumnIndexOrThrow("_id")), 2, false));
			cursor.moveToNext();
		}
		cursor.close();
		
		return songs;
	}
	
	/**
	 * Returns album rows with kind 3; the ids are albums._id values, as unhideSongsByAlbum
	 * expects.
	 */
	public ArrayList<HiddenSong> getHiddenSongsByAlbum() {
		ArrayList<HiddenSong> songs = new ArrayList<HiddenSong>();
		Cursor cursor = dbHelper.getReadableDatabase().query("albums", new String[] {"name, _id"}, "hidden=1", null, null, null, null);
		
		if(cursor.getCount() == 0) {
			cursor.close();
			return songs;
		}
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			songs.add(new HiddenSong(cursor.getString(cursor.getColumnIndexOrThrow("name")), cursor.getInt(cursor.getColumnIndexOrThrow("_id")), 3, false));
			cursor.moveToNext();
		}
		cursor.close();
		
		return songs;
	}
	
	// Returns a single entry: the number of folder rows, mapped to a cursor holding the folders followed by the songs
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, Cursor> getFolders(String folder) {
		
		// The root becomes "/", so length("/") + 1 strips the leading slash and items start at the
		// first folder name.
		if(folder.equals(""))
			folder = "/";
		else
			folder = folder + "/";
		
		String hideDups = "";
		if(sharedPrefs.getBoolean("hideDups", true)) {
			hideDups = "GROUP BY songs.title ";
		}
		
		String[] cols = new String[] {"_id", "folder_name", "is_folder", "title", "artist", "album"};
		MatrixCursor matrixCursor = new MatrixCursor(cols);
		
		// Folder names come from every song path, with no account or hidden filter, while the song
		// rows below do apply those filters.
		String query = "SELECT item NOT GLOB '*/*' AS isLast, item " +
					   "FROM (SELECT substr(file_path, length(?) + 1) AS item FROM songs where file_path GLOB ? || '*' ) where isLast = 0";
		Cursor folders = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ folder, folder });
		int i = 0;
		ArrayList<String> folderList = new ArrayList<String>();
		while(folders.moveToNext()) {
			String folder_path = folders.getString(folders.getColumnIndexOrThrow("item"));
			// isLast = 0 guarantees the item contains "/", so indexOf is never -1.
			// "rock/90s/a.mp3" yields "rock".
			folder_path = folder_path.substring(0, folder_path.indexOf("/"));
			// Many files share a folder, so the list keeps one row per name; i only moves when a
			// new folder is added.
			if(!folderList.contains(folder_path)) {
				i--;
				matrixCursor.addRow(new Object[]{i, folder_path, 1, "", "", ""});
				folderList.add(folder_path);
			}
		}
		folders.close();
		
		query = "SELECT item NOT GLOB '*/*' AS isLast, item, _id, title, album, artist " +
				   "FROM (SELECT substr(file_path, length(?) + 1) AS item, " +
				   "songs._id AS _id, songs.title AS title, albums.name AS album, artists.name AS artist " +
				   "FROM songs " +
				   "LEFT JOIN albums ON songs.album_id = albums._id " +
				   "LEFT JOIN artists ON songs.artist_id = artists._id " +
				   "WHERE file_path GLOB ? || '*' " +
				   "AND songs.account_name IN (SELECT DISTINCT account_name FROM accounts WHERE enabled = 1) " +
				   "AND songs.hidden = 0 " + 
				   hideDups + 
				   "ORDER BY upper(songs.title) ASC) WHERE isLast = 1";
		Cursor songs = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ folder, folder });
		while(songs.moveToNext()) {
			matrixCursor.addRow(new Object[]{ songs.getInt(songs.getColumnIndexOrThrow("_id")), "", 0, songs.getString(songs.getColumnIndexOrThrow("title")), songs.getString(songs.getColumnIndexOrThrow("artist")), songs.getString(songs.getColumnIndexOrThrow("album"))});
		}
		songs.close();
		
		HashMap<Integer, Cursor> ret = new HashMap<Integer, Cursor>();
		// i counts down once per folder, so negating it gives the folder count, which tells the
		// caller where the song rows begin.
		ret.put(i * -1, matrixCursor);
		return ret;
	}

	/**
	 * Includes hidden albums and albums from disabled accounts: the query selects on a null art_id
	 * alone.
	 */
	public Cursor getAllAlbumsNoArt() {
		String query = "SELECT albums._id AS _id, albums.name AS album, artists.name AS artist " +
				   	   "FROM albums LEFT JOIN artists ON artists._id = albums.artist_id " +
				   	   "WHERE art_id IS NULL";
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
		return cursor;
	}
	
	/**
	 * Returns null when either name is null or no art row matches. The name tests follow the
	 * columns' nocase collation, and the first matching row wins.
	 */
	public String getAlbumArtFilePath(String artist, String album) {
		String path = null;
		if(artist != null && album != null) {
			String query = "SELECT album_art.album_path_large " + 
					   "FROM album_art " +
					   "LEFT JOIN albums ON albums.art_id = album_art._id " +
					   "LEFT JOIN artists ON artists._id = albums.artist_id " + 
					   "WHERE artists.name = ? AND " +
					   "albums.name = ?";
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ artist, album, });
			cursor.moveToFirst();
			if(cursor.getCount() == 0) {
				cursor.close();
			} else {
				path = cursor.getString(cursor.getColumnIndexOrThrow("album_path_large"));
				cursor.close();
			}
		}
		return path;
	}
	
	/**
	 * The id of the artist's album of that name, or 0, which no album has.
	 */
	public int getAlbumId(String artist, String album) {
		int id = 0;
		if(artist != null && album != null) {
			String query = "SELECT albums._id AS _id " +
					   "FROM albums " +
					   "LEFT JOIN artists ON artists._id = albums.artist_id " +
					   "WHERE artists.name = ? AND " +
					   "albums.name = ?";
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ artist, album });
			// Names are compared with the columns' nocase collation, and if several rows match,
			// the first is used.
			if(cursor.moveToFirst()) {
				id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			}
			cursor.close();
		}
		return id;
	}
	
	/**
	 * The albums row is updated only when the art insert succeeds. An earlier art row for the
	 * album is not deleted; only the art_id pointer moves to the new row.
	 */
	public void addAlbumArt(int album_id, String large_path, String small_path) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("album_id", album_id);
		values.put("album_path_large", large_path);
		values.put("album_path_small", small_path);
		int id = (int) db.insert("album_art", null, values);
		if(id != -1) {
			ContentValues values1 = new ContentValues();
			values1.put("art_id", id);
			db.update("albums", values1, "_id=?", new String[]{ Integer.toString(album_id) });
		}
	}
	
	/**
	 * Clearing every art_id afterwards makes getAllAlbumsNoArt return every album, so all art can
	 * be fetched again.
	 */
	public void purgeAlbumArt() {
		String query = "DELETE FROM album_art";
		dbHelper.getWritableDatabase().execSQL(query);
		query = "UPDATE albums SET art_id = null";
		dbHelper.getWritableDatabase().execSQL(query);
	}
	
	/**
	 * True when a song under the "local" account has the same title, which is compared ignoring
	 * case, plus the same artist id and album id.
	 */
	public boolean isLocal(String title, int album_id, int artist_id) {
		Cursor cursor = dbHelper.getReadableDatabase().query("songs", new String[] {"file_path"}, "title=? AND artist_id=? AND album_id=? AND account_name=?", new String[] { title, Integer.toString(artist_id), Integer.toString(album_id), "local" }, null, null, null);
		int size = cursor.getCount();
		cursor.close();
		return (size >= 1);
	}
	
	/**
	 * Reads the song's own tags, then runs the same check as the other isLocal. An unknown id
	 * returns false.
	 */
	public boolean isLocal(int song_id) {
		Cursor cursor = dbHelper.getReadableDatabase().query("songs", new String[] {"title, album_id, artist_id"}, "_id=?", new String[]{ Integer.toString(song_id) }, null, null, null);
		cursor.moveToFirst();
		if(cursor.getCount() <= 0) {
			cursor.close();
			return false;
		} else {
			String song_title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			int album_id = cursor.getInt(cursor.getColumnIndexOrThrow("album_id"));
			int artist_id = cursor.getInt(cursor.getColumnIndexOrThrow("artist_id"));
			cursor.close();
			cursor = dbHelper.getReadableDatabase().query("songs", new String[] {"file_path"}, "title=? AND artist_id=? AND album_id=? AND account_name=?", new String[] { song_title, Integer.toString(artist_id), Integer.toString(album_id), "local" }, null, null, null);
			int size = cursor.getCount();
			cursor.close();
			return (size >= 1);
		}
		
	}
	
	/**
	 * The parameter order here is title, artist_id, album_id, unlike isLocal's title, album_id,
	 * artist_id. Returns the first local copy's path, or null.
	 */
	public String getLocalFilePath(String title, int artist_id, int album_id) {
		Cursor cursor = dbHelper.getReadableDatabase().query("songs", new String[] {"file_path"}, "title=? AND artist_id=? AND album_id=? AND account_name=?", new String[] { title, Integer.toString(artist_id), Integer.toString(album_id), "local" }, null, null, null);
		cursor.moveToFirst();
		String file_path = null;
		if(cursor.getCount() > 0) {
			file_path = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
		}
		cursor.close();
		return file_path;
	}
	
	/**
	 * Renames the first row with this song_id. If none matches, id stays 0 and the update in the
	 * int overload hits no row, though it may still create artist and album rows that the final
	 * cleanup removes.
	 */
	public void renameSong(String song_id, String title, String artist, String album, String track) {
		Cursor cursor = dbHelper.getReadableDatabase().query("songs", new String[] {"_id"}, "song_id=?", new String[] { song_id }, null, null, null);
		cursor.moveToFirst();
		int id = 0;
		if(cursor.getCount() > 0) {
			id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		}
		cursor.close();
		renameSong(id, title, artist, album, track);
	}
	
	/**
	 * Finds or creates the artist and album as addSong does, but without a transaction and without
	 * the "Unknown" fallback for blank names. The song is then repointed, and the cleanup drops
	 * any artist or album the song left behind unused.
	 */
	public void renameSong(int id, String title, String artist, String album, String track) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		int artist_id;
		Cursor artist_cursor = db.query("artists", new String[] {"_id"}, "name=?", new String[]{ artist.trim() }, null, null, null);
		if(artist_cursor.getCount() > 0) {
			artist_cursor.moveToFirst();
			artist_id = artist_cursor.getInt(artist_cursor.getColumnIndexOrThrow("_id"));
		} else {
			ContentValues artist_values = new ContentValues();
			artist_values.put("name", artist.trim());
			artist_id = (int) db.insert("artists", null, artist_values);
		}
		artist_cursor.close();
		// A failed insert is stored as 0, as in addSong, so the song points at no artist.
		if(artist_id == -1) artist_id = 0;
		
		int album_id;
		ContentValues album_values = new ContentValues();
		album_values.put("artist_id", artist_id);
		album_values.put("name", album.trim());
		Cursor album_cursor = db.query("albums", new String[] {"_id"}, "name=? AND artist_id=?", new String[]{ album.trim(), Long.toString(artist_id)  }, null, null, null);
		if(album_cursor.getCount() > 0) {
			album_cursor.moveToFirst();
			album_id = album_cursor.getInt(album_cursor.getColumnIndexOrThrow("_id"));
		} else {
			album_id = (int) db.insert("albums", null, album_values);
		}
		album_cursor.close();
		if(album_id == -1) album_id = 0;
		
		String query = "UPDATE songs SET title=?, artist_id=?, album_id=?, track=? WHERE _id = ?";
		Cursor cursor = db.rawQuery(query, 
									new String[]{ 
											title.trim(), 
											Integer.toString(artist_id), 
											Integer.toString(album_id),
											track, Integer.toString(id) 
									});
		// rawQuery only runs the statement once the cursor is first moved, so without this
		// moveToFirst the UPDATE would never execute. The same pattern follows every UPDATE and
		// DELETE sent through rawQuery below.
		cursor.moveToFirst();
		cursor.close();
		
		cleanDatabase();
	}
	
	/**
	 * The lookup compares names case-insensitively (nocase). Renaming "Abbey road" to "Abbey Road"
	 * finds the album itself and renames in place. Finding another album moves the songs to it,
	 * and cleanDatabase then drops the emptied one.
	 */
	public void renameAlbum(int album_id, String album) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The album must exist: on an empty cursor, getInt throws.
		Cursor album_cursor = db.query("albums", new String[] {"artist_id"}, "_id=? ", new String[]{ Long.toString(album_id) }, null, null, null);
		album_cursor.moveToFirst();
		int artist_id = album_cursor.getInt(album_cursor.getColumnIndexOrThrow("artist_id"));
		album_cursor.close();
		
		// Looks up the new name among the same artist's albums. That is the only place a clash
		// would break UNIQUE(artist_id, name).
		album_cursor = db.query("albums", new String[] {"_id", "name"}, "name=? AND artist_id=?", new String[]{ album, Long.toString(artist_id)  }, null, null, null);
		boolean exists = false;
		if(album_cursor.getCount() > 0) {
			album_cursor.moveToFirst();
			
			if(album_cursor.getInt(album_cursor.getColumnIndexOrThrow("_id")) != album_id)
				exists = true;

		}
		
		// Merging moves all songs to the existing album. The old album row is left with no songs
		// and is removed by cleanDatabase.
		if(exists) {
			album_cursor.moveToFirst();
			int existing_album_id = album_cursor.getInt(album_cursor.getColumnIndexOrThrow("_id"));
			
			String query = "UPDATE songs SET album_id=? WHERE album_id = ?";
			Cursor cursor = db.rawQuery(query, 
										new String[]{ 
												Integer.toString(existing_album_id), 
												Integer.toString(album_id) 
										});
			cursor.moveToFirst();
			cursor.close();
			
			query = "DELETE FROM album_art WHERE _id=?";
			cursor = db.rawQuery(query, 
					new String[]{ 
							Integer.toString(album_id) 
					});
			cursor.moveToFirst();
			cursor.close();
			
		} else {
			// No other album of this artist has the name, so the in-place update cannot break the
			// UNIQUE constraint.
			String query = "UPDATE albums SET name=? WHERE _id = ?";
			Cursor cursor = db.rawQuery(query, 
										new String[]{ 
												album, 
												Integer.toString(album_id) 
										});
			cursor.moveToFirst();
			cursor.close();
		}
		
		cleanDatabase();
	}
	
	/**
	 * Merges into another artist whose name matches in any case. A change of case only,
	 * such as "beatles" to "Beatles", finds the same row and renames it in place. On a merge,
	 * albums whose name the target artist already has are folded into the target's album, the rest
	 * are moved to the target, then the songs are repointed and the old artist row is deleted.
	 */
	public void renameArtist(int artist_id, String artist) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Because the name column is nocase, a case-only rename finds the artist's own row, exists
		// stays false, and the name is updated in place.
		Cursor artist_cursor = db.query("artists", new String[]{"_id","name"}, "name=?", new String[]{ artist }, null, null, null);
		
		boolean exists = false;
		int existing_id;
		if(artist_cursor.getCount() > 0) {
			artist_cursor.moveToFirst();
			
			if(artist_cursor.getInt(artist_cursor.getColumnIndexOrThrow("_id")) != artist_id)
				exists = true;

		} 
		
		if(exists) {
			artist_cursor.moveToFirst();
			existing_id = artist_cursor.getInt(artist_cursor.getColumnIndexOrThrow("_id"));
			
			// Each of the old artist's albums is either folded into the target's same-named album
			// or handed over to the target, so no (artist_id, name) pair is duplicated once the
			// move is done.
			Cursor album_cursor = db.query("albums", new String[]{ "_id", "name" }, "artist_id=?", new String[]{ Integer.toString(artist_id) }, null, null, null);
			
			if(album_cursor.getCount() != 0) {
				album_cursor.moveToFirst();
				while(!album_cursor.isAfterLast()) {
					String album_name = album_cursor.getString(album_cursor.getColumnIndexOrThrow("name"));
					Cursor name_cursor = db.query("albums", new String[]{ "_id" }, "name=? and artist_id=?", new String[]{ album_name, Integer.toString(existing_id) }, null, null, null);
					
					if(name_cursor.getCount() != 0) {
						name_cursor.moveToFirst();
						int existing_album_id = name_cursor.getInt(name_cursor.getColumnIndexOrThrow("_id"));
						int old_album_id = album_cursor.getInt(album_cursor.getColumnIndexOrThrow("_id"));
						
						// The old album row is deleted and its songs are repointed to the target's
						// album right after. The deleted row's art is dropped later by
						// cleanAlbumArt, once no song has its id.
						String query = "DELETE FROM albums WHERE _id=?";
						Cursor cursor = db.rawQuery(query, 
								new String[]{ 
										Integer.toString(old_album_id) 
								});
						cursor.moveToFirst();
						cursor.close();
						
						query = "UPDATE songs SET album_id = ? WHERE album_id = ?";
						Cursor cursor1 = db.rawQuery(query, 
								new String[]{ 
										Integer.toString(existing_album_id),
										Integer.toString(old_album_id)
								});
						cursor1.moveToFirst();
						cursor1.close();
						
					} else {
						// Only this album moves: a later one may still fold into a same-named album.
						String query = "UPDATE albums SET artist_id = ? WHERE _id = ?";
						Cursor cursor = db.rawQuery(query, 
								new String[]{ 
										Integer.toString(existing_id),
										Integer.toString(album_cursor.getInt(album_cursor.getColumnIndexOrThrow("_id")))
								});
						cursor.moveToFirst();
						cursor.close();
					}
					
					name_cursor.close();
					album_cursor.moveToNext();
				}
			}

			// Runs after the album loop, so every song ends with the target artist's id and album
			// ids that belong to that artist.
			String query = "UPDATE songs SET artist_id = ? WHERE artist_id = ?";
			Cursor cursor = db.rawQuery(query, 
										new String[]{ 
												Integer.toString(existing_id),
												Integer.toString(artist_id)
										});
			cursor.moveToFirst();
			cursor.close();
			query = "DELETE FROM artists WHERE _id = ?";
			cursor = db.rawQuery(query, 
					new String[]{ 
							Integer.toString(artist_id) 
					});
			cursor.moveToFirst();
			cursor.close();
		} else {
			// No other artist has this name, so UNIQUE(name) holds after the rename.
			String query = "UPDATE artists SET name=? WHERE _id = ?";
			Cursor cursor = db.rawQuery(query, 
										new String[]{ 
												artist, 
												Integer.toString(artist_id) 
										});
			cursor.moveToFirst();
			cursor.close();
		}
		artist_cursor.close();
		
		cleanDatabase();
		
	}
	
	/**
	 * Throws if the id has no row, because getString is called on an empty cursor.
	 */
	public String getArtistById(int artist_id) {
		
		Cursor cursor = dbHelper.getReadableDatabase().query("artists", new String[]{ "name" }, "_id=?", new String[] { Integer.toString(artist_id) }, null, null, null);
		cursor.moveToFirst();
		String artist = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		cursor.close();
		return artist;
	}
	
	/**
	 * Returns the open cursor with one album_name column; the caller moves and closes it.
	 */
	public Cursor getAlbum(int album_id) {
		String query = "SELECT albums.name AS album_name " +
						"FROM albums " +
						"WHERE albums._id = ?";
		return dbHelper.getReadableDatabase().rawQuery(query, new String[]{ Integer.toString(album_id) });
		
	}
	
	/**
	 * Returns an empty cursor for an empty query, with the same column names as a real search. A
	 * non-empty term is wrapped in "%" and matched with LIKE against title, album and artist; for
	 * ASCII letters SQLite's LIKE ignores case, and "%" or "_" typed by the user act as wildcards.
	 */
	public Cursor search(String searchString, boolean random) {
		Cursor songs;
		if(searchString.equals("")) {
			String[] cols = new String[] {"_id", "title", "album", "artist"};
			songs = new MatrixCursor(cols);
		} else {
			searchString = "%" + searchString + "%";
			String hideDups = "";
			if(sharedPrefs.getBoolean("hideDups", true)) {
				hideDups = "GROUP BY songs.title ";
			}
			String orderBy = random ? "RANDOM()" : "upper(songs.title) ASC";
			// The artist comes from the album's artist_id, not the song's. The hidden tests on
			// albums and artists also drop songs whose album or artist row is missing, since NULL
			// = 0 is not true.
			String query = "SELECT DISTINCT songs._id AS _id, songs.title AS title, albums.name AS album, artists.name AS artist " +
				   	   "FROM songs " +
				   	   "LEFT JOIN albums ON albums._id = songs.album_id " +
				   	   "LEFT JOIN artists ON artists._id = albums.artist_id " +
				   	   "LEFT JOIN album_art ON albums.art_id = album_art._id " +
				   	   "WHERE (title LIKE ? " +
				   	   "OR album LIKE ? " +
				   	   "OR artist LIKE ? " +
				   	   ") " +
			   		   "AND (songs.account_name IN (" +
			  		   "SELECT DISTINCT account_name FROM accounts WHERE enabled = 1" +
					   ") AND songs.hidden = 0 AND albums.hidden = 0 AND artists.hidden = 0) " +
					   hideDups + 		
				   	   "ORDER BY " + orderBy;
			songs = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ 
					searchString, 
					searchString, 
					searchString, 
			   });
		}
		return songs;
	}
	
	/**
	 * Albums go first so that artists whose only albums lost their songs are not kept alive by
	 * them. Every step compares against the songs table as it stands now.
	 */
	private void cleanDatabase() {
		cleanAlbums();
		cleanAlbumArt();
		cleanArtists();
		cleanPlaylists();
	}
	
	private void cleanAlbums() {
		// NOT IN matches nothing if the subquery returns a NULL. Songs written by addSong and
		// renameSong always carry a numeric album_id, 0 when the lookup failed.
		String query = "DELETE FROM albums WHERE albums._id NOT IN (SELECT album_id FROM songs)";
		dbHelper.getWritableDatabase().execSQL(query);
	}
	
	private void cleanAlbumArt() {
		// Keyed by the album_id recorded when the art was added, not by albums.art_id.
		String query = "DELETE FROM album_art WHERE album_id NOT IN (SELECT album_id FROM songs)";
		dbHelper.getWritableDatabase().execSQL(query);
	}
	
	private void cleanArtists() {
		// An artist with no songs goes even if it is hidden, which also drops it from
		// getHiddenSongsByArtist.
		String query = "DELETE FROM artists WHERE artists._id NOT IN (SELECT artist_id FROM songs)";
		dbHelper.getWritableDatabase().execSQL(query);
	}
	
	private void cleanPlaylists() {
		// Removes playlist entries whose song row no longer exists, so playlists never point at
		// deleted songs.
		String query = "DELETE FROM playlist_songs WHERE song_id NOT IN (SELECT _id FROM songs)";
		dbHelper.getWritableDatabase().execSQL(query);
	}
	
}
