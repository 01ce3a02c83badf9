package com.zenvara.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardalia.AccountDetails;

import java.util.HashMap;
import java.util.Map;

/*
 * AccountsDb is the module that manages the "accounts" SQL table, which contains
 * the keys-values between the registered cloud services and the login configuration
 */
public class AccountsDb implements AbstractDb{
	/**
	 * Each account is stored as one row per login field, all sharing account_name. field_id holds
	 * a service_fields._id.
	 */
	private static final String DATABASE_CREATE_ACCOUNTS = "CREATE TABLE accounts(" +
			"_id integer primary key autoincrement, " +
			"account_name integer, " +
			"field_id integer, " +
			"field_value varchar(127) not null," +
			"enabled boolean default 1, " +
			"sync_folder string)";
	
	private DbHelper dbHelper;
	
	public AccountsDb(DbHelper dbHelper) {
		this.dbHelper = dbHelper;
		// Registering must happen before the database is first opened, since only modules
		// registered at that moment receive onCreate or onUpgrade.
		dbHelper.registerDatabase(this);
	}
	
	public void onCreate(SQLiteDatabase db){
		db.execSQL(DATABASE_CREATE_ACCOUNTS);
		// Seeding uses the handle passed in; calling dbHelper.getWritableDatabase() here would
		// re-enter the helper while it is still opening.
		fillDatabase(db);
    }
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		// Gated on the starting version, so any database older than 8 gets sync_folder once. Fresh
		// installs get it from the CREATE statement and never run onUpgrade.
		if (oldVersion < 8) {
			String query = "ALTER TABLE accounts ADD COLUMN sync_folder string";
			db.execSQL(query);
		}
	}
	
	/* Insert the default "local" account into the accounts table
	 */
	private void fillDatabase(SQLiteDatabase db) {
		ContentValues initialFields = new ContentValues();
		
		initialFields.put("account_name", "local");
		// Field id 1 is the first service_fields row on a fresh table, the Local service's email
		// field seeded by CloudServiceDb.
		initialFields.put("field_id", 1);
		initialFields.put("field_value", "external");
		db.insert("accounts", null, initialFields);
	}
	
	/* Register a new account to the list of services
	 * Inputs : AccountDetails object containing the account name, and an
	 *          HashMap associating keys (=account field names, provided
	 *          by the module of the API) and the account login fields
	 */
	public void createAccount(AccountDetails ad) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Writes one row per inner entry; only the inner values are stored, each tagged with its
		// outer key as field_id. An empty map inserts nothing.
		for (Map.Entry<Integer, HashMap<String, String>> id : ad.getFields().entrySet()) {
			for (Map.Entry<String, String> entry2 : id.getValue().entrySet()) {
				ContentValues values = new ContentValues();
				
				/* The AccountsDetails ad object contains an hashmap<Integer, Hashmap<String, String>>
				 * The first value of the hashmap is the field_id
				 * The second entry is an Hashmap<String, String>, which translates the (key,value) pair
				 * contained in the data (key,value) retrieved from the API module
				 */
				values.put("account_name", ad.getAccountName());
				values.put("field_id", id.getKey());
				values.put("field_value", entry2.getValue());
				db.insert("accounts", null, values);
			}
		}
	}

	/* Update an account from the list of services
	 * Inputs : AccountDetails object containing the account name, and an
	 *          HashMap associating keys (=account field names, provided
	 *          by the module of the API) and the account login fields
	 */
	public void updateAccount(AccountDetails ad) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		for (Map.Entry<Integer, HashMap<String, String>> id : ad.getFields().entrySet()) {
			for (Map.Entry<String, String> entry2 : id.getValue().entrySet()) {
				ContentValues values = new ContentValues();
				values.put("field_value", entry2.getValue());
				// Only rows that already exist are changed; a field with no row yet for this
				// account is not added.
				db.update("accounts", values, "account_name=? and field_id=?", 
						new String[] {ad.getAccountName(), Integer.toString(id.getKey())});
			} 
		}
	}

	/* Return a Cursor containing all the accounts information (name, row_id, field_id, enabled), grouped by name*/
	public Cursor getAllAccounts(){	
		// GROUP BY yields one row per account; which of its field rows supplies _id and field_id
		// is left to SQLite.
		return dbHelper.getReadableDatabase().query("accounts", new String [] {"_id","account_name", "field_id", "enabled"}, null, null, "account_name", null, null);
	}
	
	/* Return a Cursor containing the accounts information (name, row_id, field_id), grouped by name*/
	public Cursor getAllEnabledAccounts(){		
		return dbHelper.getReadableDatabase().query("accounts", new String [] {"_id","account_name", "field_id"}, "enabled=?", new String[] {"1"}, "account_name", null, null);
	}
	
	/* Return a Cursor containing all the cloud accounts information (name, row_id, field_id, api_id),
	 * excluding the local account, grouped by name*/
	public Cursor getAllCloudAccounts(){
		// The joins reach the service through the field row, so an account whose field_id matches
		// no service_fields row is left out.
		String query = "SELECT accounts._id as _id, accounts.account_name as account_name, " +
				"accounts.field_id as field_id, services.api_id as api_id " +
				"FROM accounts " +
				"JOIN service_fields ON accounts.field_id = service_fields._id " +
				"JOIN services ON service_fields.service_id = services._id " +
				"WHERE account_name != ? " +
				"GROUP BY account_name";
		String[] attr = new String[] {"local"};
		Cursor account_cursor = dbHelper.getReadableDatabase().rawQuery(query, attr);
		return account_cursor;
	}
	
	/* Inputs : account name
	 * Output : Cursor containing the field_id (from service_fields), and the field values provided by the user,
	 * associated with the given account
	 */
	public Cursor getLoginValues(String account_name){
		return dbHelper.getReadableDatabase().query("accounts", new String[]{"_id, field_id, field_value"}, "account_name=?", new String[] {account_name}, null, null, null); 
	}
	
	/* Inputs : account name
	 * Output : Cursor containing the field ids, field values, field names and backend names (from service_fields and accounts tables)
	 * associated with the given account
	 */
	public Cursor getAccountInfo(String account_name) {
		// Sorting by field_id returns fields in the order their service_fields rows were inserted.
		String query = "SELECT accounts.field_id AS field_id, service_fields.field_name AS field_name, accounts.field_value AS field_value, service_fields.backend_name as backend_name " +
				"FROM service_fields " +
				"INNER JOIN accounts ON service_fields._id=accounts.field_id " +
				"WHERE accounts.account_name = ? " +
				"ORDER BY accounts.field_id ASC";
		
		Cursor field_cursor = dbHelper.getWritableDatabase().rawQuery(query, new String[] {account_name});
		return field_cursor;
	}
	
	/* Inputs : the current context
	 * Output : An array of AccountDetails, one for each account name
	 */
	public AccountDetails[] getAllAccounts(Context context){
		// Grouping gives exactly one AccountDetails per account name, the local account included.
		Cursor account_cursor = dbHelper.getReadableDatabase().query("accounts", new String [] {"_id","account_name", "field_id"}, null, null, "account_name", null, null);
		
		int nb_accounts = account_cursor.getCount();
		AccountDetails[] ad = new AccountDetails[nb_accounts]; 
		
		// With no rows nb_accounts is 0, so the loop never reads from the unpositioned cursor.
		account_cursor.moveToFirst();
		for(int i = 0; i < nb_accounts; ++i){
			String account_name = account_cursor.getString(account_cursor.getColumnIndexOrThrow("account_name"));
			ad[i] = new AccountDetails(context, account_name);
			account_cursor.moveToNext();
		}
		account_cursor.close();
		return ad;
	}
	
	/* Input : row_id
	 * Output : Always returns true
	 * This function delete the information linked to a given account from the database, using the row_id as a parameter
	 */
	public boolean deleteAccount(long row_id){
		// The row id only selects the account; every row with that account_name is then deleted,
		// removing all its fields.
		Cursor account_cursor = dbHelper.getReadableDatabase().query("accounts", new String[] {"_id, account_name"}, "_id=" + Long.toString(row_id), null, null, null, null);

		int j = account_cursor.getColumnIndexOrThrow("account_name");
		account_cursor.moveToFirst();
		String account_name = account_cursor.getString(j);
		 
		dbHelper.getWritableDatabase().delete("accounts", "account_name=?",new String[] {account_name});
		account_cursor.close();
		return true; 
	}

	/* Input : row_id
	 * Output : Return the account name linked to a given row_id
	 */
	public String getAccountNameFromRowId(long row_id){
		Cursor account_cursor = dbHelper.getReadableDatabase().query("accounts", new String[] {"account_name"}, "_id=" + Long.toString(row_id), null, null, null, null);
		account_cursor.moveToFirst();
		String account_name = account_cursor.getString(account_cursor.getColumnIndexOrThrow("account_name"));
		account_cursor.close();
		return account_name;
	}
	
	/* Check if an account with that name already exists in the database
	 *
	 * Inputs : The name of the account, as Strings
	 * Outputs : A boolean which is true if the account exists in the database, false otherwise
	 */
	public boolean accountExists(String account_name) {
		Cursor account_cursor = dbHelper.getReadableDatabase().query("accounts", new String[] {"account_name"}, "account_name=?", new String [] {account_name}, null, null, null);
		// A single field row is enough for the account to count as existing.
		int nb_email = account_cursor.getCount();
		account_cursor.close();
		return (nb_email > 0);
	}
	
	/* Enable or disable an account (the service will be used or not for the synchronization)
	 * 
	 * @param account_name     The name of the account
	 * @param enabled          True to make it enabled, false to disable it
	 * 
	 * @return A boolean that indicates if the update in the database changed any row
	 */
	public boolean setAccountEnabled(String account_name, boolean enabled) {
		ContentValues values = new ContentValues();
		// Written to every field row of the account so they stay consistent. SQLite stores the
		// boolean as 1 or 0.
		values.put("enabled", enabled);
		return dbHelper.getWritableDatabase().update("accounts", values, "account_name=?", new String[] {account_name}) > 0;
	}
	
	/* Save the folder that needs to be synchronized with the online storage
	 * 
	 * @param account_name     The name of the account
	 * @param folder           The folder to synchronize
	 * 
	 * @return A boolean that indicates if the update in the database changed any row
	 */
	public boolean setSyncFolder(String account_name, String folder) {
		ContentValues values = new ContentValues();
		// Set on every row of the account, so any of its rows can be read for the folder.
		values.put("sync_folder", folder);
		return dbHelper.getWritableDatabase().update("accounts", values, "account_name=?", new String[] {account_name}) > 0;
	}

}
