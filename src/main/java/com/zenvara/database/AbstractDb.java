package com.zenvara.database;

import android.database.sqlite.SQLiteDatabase;

/*
 * AbstractDb is the interface used by the modules of the ZenvaRa database,
 * in order to create tables if they don't exist, or update their columns
 * if the version of the database changes
 */
public interface AbstractDb {
	/**
	 * Each implementation registers with DbHelper, which forwards both calls to it.
	 */
	void onCreate(SQLiteDatabase db);
	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
