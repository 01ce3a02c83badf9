/*
 * Copies the data of three older SQLite files (accounts, music, shared_prefs) into the tables of
 * the app's current database, reached through DbHelper. run performs the steps in a fixed order.
 * Album art comes after songs because it finds each album by joining the albums and artists rows
 * that migrateSongs creates. When the copying is done, the old helpers are closed, the handler
 * gets an empty message 0, and the old files are deleted under both possible names. All work
 * happens on whatever thread executes run.
 */
package com.gardalia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.zenvara.database.DbHelper;

public class AppUpgrade implements Runnable {
	
	/**
	 * Destination helper taken from the application object. The three Old helpers below are only
	 * sources, and each opens its file lazily on the first getReadableDatabase call.
	 */
	private DbHelper db;
	private Handler handle;
	private Context context;
	private OldAcctDb oldAcctDb;
	private OldMusicDb oldMusicDb;
	private OldPrefsDb oldPrefsDb;

	/**
	 * The application context must be a ZenvaRa, or the cast throws before any migration starts.
	 */
	public AppUpgrade(Context ctx, Handler hndl) {
		db = ((ZenvaRa)ctx.getApplicationContext()).getDbHelper();
		handle = hndl;
		context = ctx;
		oldAcctDb = new OldAcctDb(ctx);
		oldMusicDb = new OldMusicDb(ctx);
		oldPrefsDb = new OldPrefsDb(ctx);
	}

	public void run() {

		// Order matters: migrateAlbumArt relies on the artists and albums rows that migrateSongs
		// inserts.
		migrateAccounts();
		migrateSongs(); 
		migratePlaylists();
		migratePlaylistSongs();
		migrateAlbumArt();
		migratePrefs();
		
		// close old db's
		oldAcctDb.close();
		oldMusicDb.close();
		oldPrefsDb.close();
		
		// The handler is notified before the old files are deleted, so deletion still runs on this
		// thread after the message is posted.
		sendComplete();
		
		// delete old db's
		context.deleteDatabase(OldAcctDb.DATABASE_NAME);
		context.deleteDatabase(OldMusicDb.DATABASE_NAME);
		context.deleteDatabase(OldPrefsDb.DATABASE_NAME);
		context.deleteDatabase(OldAcctDb.DATABASE_NAME+".db");
		context.deleteDatabase(OldMusicDb.DATABASE_NAME+".db");
		context.deleteDatabase(OldPrefsDb.DATABASE_NAME+".db");
				
	}
		
	/**
	 * These helpers only open the old files, under the bare name or else the ".db" name. onCreate
	 * and onUpgrade do nothing, so a missing file opens as an empty database with no tables.
	 */
	public class OldAcctDb extends SQLiteOpenHelper
	{
		private static final int DATABASE_VERSION = 100;
		private static final String DATABASE_NAME = "accounts";
		
		public OldAcctDb(Context context) {
			super(context, context.getDatabasePath(DATABASE_NAME).exists() ? DATABASE_NAME : DATABASE_NAME + ".db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	}
	
	/**
	 * Same pattern as OldAcctDb, for the music file that feeds the song, playlist, playlist-song
	 * and album-art migrations.
	 */
	public class OldMusicDb extends SQLiteOpenHelper {
		
		private static final int DATABASE_VERSION = 100;
		private static final String DATABASE_NAME = "music";
		
		public OldMusicDb(Context context) {
			super(context, context.getDatabasePath(DATABASE_NAME).exists() ? DATABASE_NAME : DATABASE_NAME + ".db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}
	
	/**
	 * Same pattern as OldAcctDb, for the preferences file read by migratePrefs.
	 */
	public class OldPrefsDb extends SQLiteOpenHelper {
		
		private static final int DATABASE_VERSION = 100;
		private static final String DATABASE_NAME = "shared_prefs";
		
		public OldPrefsDb(Context context) {
			super(context, context.getDatabasePath(DATABASE_NAME).exists() ? DATABASE_NAME : DATABASE_NAME + ".db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}

	/**
	 * Copies each login_info row into the accounts table, keeping its _id, field_id and
	 * field_value. Rows named "local" are left out.
	 */
	private void migrateAccounts()
	{
		Cursor cursor = oldAcctDb.getReadableDatabase().query("login_info", 
				new String[] {
					"_id",
					"account_name",
					"field_id", 
					"field_value" },
				null,
				null,
				null,
				null,
				null);
		
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast())
		{
			// skip 'local' as an account name to avoid doubling up files
			if(!cursor.getString(cursor.getColumnIndexOrThrow("account_name")).equals("local"))
			{
				// populate the existing account details
				ContentValues accounts = new ContentValues();
				accounts.put("_id", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));						
				accounts.put("account_name", cursor.getString(cursor.getColumnIndexOrThrow("account_name")));
				accounts.put("field_id", cursor.getInt(cursor.getColumnIndexOrThrow("field_id")));
				accounts.put("field_value", cursor.getString(cursor.getColumnIndexOrThrow("field_value")));
				// getWritableDatabase returns the helper's cached open database. Each insert
				// commits on its own, and insert returns -1 instead of throwing when a row is
				// rejected, for example on a duplicate _id.
				db.getWritableDatabase().insert("accounts", null, accounts);
			}
			cursor.moveToNext();
		}
		cursor.close();
		
	}
	
	/**
	 * Reads the old music table in pages of 50 rows, each copied inside one transaction. With 120
	 * songs the pages start at offsets 0, 50 and 100; the last page returns 20 rows, offset
	 * reaches 120, and the loop ends.
	 */
	private void migrateSongs()
	{
		int offset = 0;
		int limit = 50;
		String query = "SELECT count(_id) FROM music";
		
		
		Cursor count_cursor = oldMusicDb.getReadableDatabase().rawQuery(query, null);
		
		count_cursor.moveToFirst();
		
		// With no alias in the query, the result column is literally named "count(_id)".
		int total_songs = count_cursor.getInt(count_cursor.getColumnIndexOrThrow("count(_id)"));
		
		count_cursor.close();
		
		while(offset < total_songs)
		{
		
		query = "SELECT "
				+ "_id, "
				+ "account_name, "
				+ "song_id, "
				+ "file_path, "
				+ "artist, "
				+ "title, "
				+ "album, "
				+ "track, "
				+ "bucket_name, "
				+ "id3_size FROM music LIMIT "+limit+" OFFSET "+offset;		
		
		Cursor cursor = oldMusicDb.getReadableDatabase().rawQuery(query, null);
		
		// The offset advances by the number of rows actually returned, not by the limit.
		offset += cursor.getCount();
		
		cursor.moveToFirst();
		
		// build all the entries for the new db tables
		SQLiteDatabase dba = db.getWritableDatabase();
		// Inserts made inside this open transaction are visible to the lookup queries that follow,
		// so a repeated artist or album in the same page finds the row inserted earlier.
		dba.beginTransaction();
		
		while(!cursor.isAfterLast())
		{
			// handle artists
			ContentValues artist = new ContentValues();
			long artist_id;
			// A blank or all-space artist becomes "Unknown". An existing artist row with that
			// exact name is reused; otherwise a new row is inserted and its row id used.
			String artist_name = cursor.getString(cursor.getColumnIndexOrThrow("artist")).trim();
			if(artist_name.equals(""))
				artist_name = "Unknown";
			artist.put("name", artist_name);
			
			Cursor artist_cursor = dba.query("artists", new String[] { "_id" }, "name=?", new String[] { artist_name }, null, null, null);
			if(artist_cursor.getCount() > 0)
			{
				artist_cursor.moveToFirst();
				artist_id = artist_cursor.getInt(artist_cursor.getColumnIndexOrThrow("_id"));
			}
			else
			{
				// create a new entry
				artist_id = dba.insert("artists", null, artist);
			}
			artist_cursor.close();
			
			// A failed insert (-1) is stored as 0, so the album and song rows still get a numeric
			// artist reference.
			if(artist_id == -1)
				artist_id = 0;
			
			// handle albums
			ContentValues album = new ContentValues();
			long album_id;
			String album_name = cursor.getString(cursor.getColumnIndexOrThrow("album")).trim();
			if(album_name.equals(""))
				album_name = "Unknown";
			album.put("artist_id", artist_id);
			album.put("name", album_name);
			
			// Albums are matched on name plus artist_id, so one album name under two artists
			// yields two album rows.
			Cursor album_cursor = dba.query("albums", new String[] { "_id" }, "name=? AND artist_id=?", new String[] { album_name, Long.toString(artist_id) }, null, null, null);
			if(album_cursor.getCount() > 0)
			{
				album_cursor.moveToFirst();
				album_id = album_cursor.getInt(album_cursor.getColumnIndexOrThrow("_id"));
			}
			else
			{
				album_id = dba.insert("albums", null, album);
			}
			album_cursor.close();
			
			// Same -1 to 0 mapping as for artists; migrateAlbumArt later skips album id 0.
			if(album_id == -1)
				album_id = 0;
			
			// handle titles
			
			String title;
			title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			title = title.trim();
			
			// A title of "Unknown" or blank is replaced by the last path segment, e.g.
			// "music/rock/track01.mp3" gives "track01.mp3".
			if(title.equals("Unknown") || title.equals(""))
			{
				// get the title from the file path
				String file_path = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
				String[] pieces = file_path.split("/");
				title = pieces[pieces.length - 1];
			}
			
			// No _id is put for songs, unlike the playlist and account copies.
			ContentValues songs = new ContentValues();
			
			songs.put("account_name", cursor.getString(cursor.getColumnIndexOrThrow("account_name")));
			songs.put("bucket_name", cursor.getString(cursor.getColumnIndexOrThrow("bucket_name")));
			songs.put("song_id", cursor.getString(cursor.getColumnIndexOrThrow("song_id")));
			songs.put("file_path", cursor.getString(cursor.getColumnIndexOrThrow("file_path")));
			songs.put("artist_id", artist_id);
			songs.put("title", title);
			songs.put("album_id", album_id);
			songs.put("track", cursor.getString(cursor.getColumnIndexOrThrow("track")));
			songs.put("id3_size", cursor.getString(cursor.getColumnIndexOrThrow("id3_size")));
			
			dba.insert("songs", null, songs);
			
			cursor.moveToNext();
		}
		
		// Marking the transaction successful before endTransaction makes the page commit; ending
		// it without the mark would roll the page back.
		dba.setTransactionSuccessful();
		dba.endTransaction();
		
		cursor.close();
		
		}

	}
	
	/**
	 * Copies playlists with their original _id values.
	 */
	private void migratePlaylists()
	{
		Cursor cursor = oldMusicDb.getReadableDatabase().query("playlists", 
				new String[] {
					"_id",
					"playlist_name" }, null, null, null, null, null);
		
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast())
		{
			ContentValues playlists = new ContentValues();
			
			playlists.put("_id", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			playlists.put("playlist_name", cursor.getString(cursor.getColumnIndexOrThrow("playlist_name")));

			db.getWritableDatabase().insert("playlists", null, playlists);
			
			cursor.moveToNext();
		}
		
		cursor.close();
	}
	
	/**
	 * Copies each playlist_songs row with its _id, playlist_id and song_id unchanged.
	 */
	private void migratePlaylistSongs()
	{
		Cursor cursor = oldMusicDb.getReadableDatabase().query("playlist_songs",
				new String[] {
					"_id",
					"playlist_id",
					"song_id" }, null, null, null, null, null);
		
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast())
		{
			ContentValues playlist_songs = new ContentValues();
			
			playlist_songs.put("_id", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			playlist_songs.put("playlist_id", cursor.getInt(cursor.getColumnIndexOrThrow("playlist_id")));
			playlist_songs.put("song_id", cursor.getInt(cursor.getColumnIndexOrThrow("song_id")));
			
			db.getWritableDatabase().insert("playlist_songs", null, playlist_songs);
			
			cursor.moveToNext();
		}
		
		cursor.close();
	}
	
	/**
	 * Only key and value are copied; the old _id is read but not written.
	 */
	private void migratePrefs()
	{
		Cursor cursor = oldPrefsDb.getReadableDatabase().query("shared_prefs", 
				new String[] {
				"_id",
				"key",
				"value" }, null, null, null, null, null);
		
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast())
		{ 
			ContentValues prefs = new ContentValues();
		
			prefs.put("key", cursor.getString(cursor.getColumnIndexOrThrow("key")));
			prefs.put("value", cursor.getString(cursor.getColumnIndexOrThrow("value")));
			
			db.getWritableDatabase().insert("shared_prefs", null, prefs);
			
			cursor.moveToNext();
		}
		
		cursor.close();
	}
	
	private void migrateAlbumArt()
	{
		// pull the old album_art rows and match each to an album in the new db
		// by album and artist name
		
		Cursor cursor = oldMusicDb.getReadableDatabase().query("album_art", 
				new String[] {
				"_id",
				"artist",
				"album_name",
				"album_path_large",
				"album_path_small" }, null, null, null, null, null);
		
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast())
		{ 
			// Finds the new album by trimmed album and artist names. If several rows match, only
			// the first is used.
			String query = "SELECT albums._id AS album_id FROM albums JOIN artists ON artists._id = albums.artist_id WHERE albums.name = ? AND artists.name = ?";
			
			Cursor art_cursor = db.getReadableDatabase().rawQuery(query, new String[] { 
					cursor.getString(cursor.getColumnIndexOrThrow("album_name")).trim(),
					cursor.getString(cursor.getColumnIndexOrThrow("artist")).trim()
			});
			
			// if no results, step forward
			if(art_cursor.getCount() <= 0)
			{
				art_cursor.close();
				cursor.moveToNext();
				continue;
			}
			
			art_cursor.moveToFirst();
			
			int album_id = art_cursor.getInt(art_cursor.getColumnIndexOrThrow("album_id"));
			art_cursor.close();
			
			// Only positive ids receive art, which excludes the 0 that migrateSongs stores after a
			// failed insert.
			if(album_id > 0)
			{
				ContentValues art = new ContentValues();
				
				art.put("_id", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
				art.put("album_id", album_id);
				art.put("album_path_large", cursor.getString(cursor.getColumnIndexOrThrow("album_path_large")));
				art.put("album_path_small", cursor.getString(cursor.getColumnIndexOrThrow("album_path_small")));
				
				// The id of the new album_art row is written into albums.art_id, linking the album
				// to its art.
				long art_id = db.getWritableDatabase().insert("album_art", null, art);
				
				// update the albums table with the art id
				ContentValues values = new ContentValues();
				
				values.put("art_id", art_id);
				
				db.getWritableDatabase().update("albums", values, "_id = ?", new String[] { Integer.toString(album_id) });		
			}
			
			cursor.moveToNext();
		}
		
		cursor.close();
	}
	
	/**
	 * Message what is 0 and carries no data.
	 */
	private void sendComplete()
	{
		// notify the handler that the migration is complete
		handle.sendEmptyMessage(0);
	}
	
}
