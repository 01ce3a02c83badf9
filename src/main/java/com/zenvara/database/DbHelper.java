package com.zenvara.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.HashSet;

/*
 * DbHelper is the SQLiteOpenHelper that creates, stores and manages
 * the database used by ZenvaRa. Each module of the database (accounts,
 * cloud services...) registers itself here and gets notified when the
 * database is created or upgraded
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "zenvara.db";
	/**
	 * Raise this when a module gains an upgrade step; each module compares its steps against the
	 * old version.
	 */
	private static final int DATABASE_VERSION = 8;
	
	/**
	 * A HashSet gives no call order, so no module's onCreate or onUpgrade may depend on another
	 * module's tables.
	 */
	Collection<AbstractDb> dbList = new HashSet<AbstractDb>();
    Context context;
	
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	} 
	
	public void onCreate(SQLiteDatabase db) {
    	for (AbstractDb itDb : dbList) {
    		itDb.onCreate(db);
    	}
    }
	
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	for (AbstractDb itDb : dbList) {
    		itDb.onUpgrade(db, oldVersion, newVersion);
    	}
    }
    
    /* Used by every submodule (accounts database, cloud services...) to register
     * itself to the database helper
     */
    void registerDatabase(AbstractDb db) {
    	dbList.add(db);
    }
    
    public void setup() {
    	/* Open the database, creating or upgrading it if needed
         */
    	getWritableDatabase();
    }
}
