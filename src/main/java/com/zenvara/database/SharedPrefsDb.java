/*
 * Key–value settings store backed by one SQLite table of text keys and text values, registered
 * with the shared DbHelper like the other table classes. put inserts or updates depending on
 * whether getValue already finds the key. The typed getters read the stored string through
 * getValue and parse it, falling back to the caller's default when the key is missing. Every value
 * is kept as text, so numbers and booleans round-trip through their string form.
 */
package com.zenvara.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SharedPrefsDb implements AbstractDb {
	/**
	 * key has no unique constraint; put avoids duplicate keys by checking first, and update
	 * rewrites every row with the key.
	 */
	private static final String DATABASE_CREATE_SHARED_PREFS =
		"CREATE TABLE shared_prefs (_id integer primary key autoincrement, key text not null," +
		"value text not null);";
	
	// database handling
	private DbHelper dbHelper;
	
	public SharedPrefsDb (DbHelper dbHelper) {
		this.dbHelper = dbHelper;
		dbHelper.registerDatabase(this);
	}
	
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_SHARED_PREFS);
	}
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	public void put(String key, String value) {
		// value is not null in the schema, so an existing key never reads as null and always takes
		// the update path.
		if (getString(key, null) != null)
			update(key,value);
		else {
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			db.insert("shared_prefs", null, values);
		}
	}
	
	public void update(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("value", value);
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		db.update("shared_prefs", values, "key=?", new String[] {key});
	}
	
	/**
	 * Returns the value of the first row for the key, or null when no row matches.
	 */
	public String getValue(String key) {
		Cursor c;
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		c = db.query("shared_prefs", new String [] {"key, value"},
				"`key`=?", new String[] {String.valueOf(key)}, null, null, null);
		String value = null;
		if(c.getCount() > 0) {
			c.moveToFirst();
			value = c.getString(c.getColumnIndex("value"));
		}
		c.close();
		return value;
	}
	
	public String getString(String key, String default_val) {
		String prefs = getValue(key);
		if (prefs == null) prefs = default_val;
		return prefs;
	}
	
	/**
	 * Text that does not parse, such as "abc", leaves the default; "12" gives 12.
	 */
	public int getInt(String key, int default_val) {
		int res = default_val;
		String prefs = getValue(key);
		if (prefs != null) {
			try {
				res = Integer.parseInt(prefs);
			} catch (Exception e) {}
		}
		return res;
	}
	
	public long getLong(String key, long default_val) {
		long res = default_val;
		String prefs = getValue(key);
		if (prefs != null) {
			try {
				res = Long.parseLong(prefs);
			} catch (Exception e) {}
		}
		return res;
	}
	
	/**
	 * Any stored text other than exactly "true" gives false, not the default, e.g. "TRUE" gives
	 * false; the default applies only when the key is absent.
	 */
	public boolean getBoolean(String key, boolean default_val) {
		boolean res = default_val;
		String prefs = getValue(key);
		if (prefs != null) {
			try{
				res = prefs.equals("true");
			} catch (Exception e) {}
		}
		return res;
	}
	
	public boolean deleteSharedPrefs(String key) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		int res = db.delete("shared_prefs", "key=?", new String[] {key});
		// True if at least one row with the key was removed.
		return res > 0;
	}
}
