package com.zenvara.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/*
 * CloudServiceDb is the module that manages the "services" and "service_fields" SQL tables,
 * which contain the API ID and the fields names taken by each API as login
 */
public class CloudServiceDb implements AbstractDb {
	/**
	 * api_id is the key other code uses to find a service, for example 'local' to exclude the
	 * local service.
	 */
	private static final String DATABASE_CREATE_SERVICES = "CREATE TABLE services (" +
			"_id integer primary key autoincrement, " +
			"service_name text not null," +
			"api_id text not null);";
			
	/**
	 * service_fields._id is what accounts.field_id stores, so renumbering or deleting these rows
	 * breaks the account joins. password is 1 for values to hide.
	 */
	private static final String DATABASE_CREATE_SERVICE_FIELDS = "CREATE TABLE service_fields(" +
			"_id integer primary key autoincrement, " +
			"service_id integer, field_name varchar(127), " +
			"backend_name varchar(127), " +
			"password tinyint(1));";
	
	private DbHelper dbHelper;
	
	public CloudServiceDb(DbHelper dbHelper) {
		this.dbHelper = dbHelper;
		dbHelper.registerDatabase(this);
	}
	
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_SERVICES);
		db.execSQL(DATABASE_CREATE_SERVICE_FIELDS);
		fillDatabase(db);
    }
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The blocks are cumulative: a version 2 database runs all four in order. Fresh installs
		// get their rows from fillDatabase and skip onUpgrade.
		if (oldVersion < 3) {
			ContentValues initialServices = new ContentValues();
			ContentValues initialFields = new ContentValues();
			long service_id;
			
			initialServices.clear();
			initialServices.put("service_name", "Box");
			initialServices.put("api_id", "box");
			// insert returns the new _id, or -1 if it fails; this value links the field rows below
			// to the service.
			service_id=db.insert("services", null, initialServices);
					
			initialFields.clear();
			initialFields.put("service_id", service_id);
			initialFields.put("field_name", "AUTH_TOKEN");
			initialFields.put("backend_name", "auth_token");
			initialFields.put("password", 0);
			db.insert("service_fields", null, initialFields);
		}
		if (oldVersion < 4) {
			ContentValues initialServices = new ContentValues();
			ContentValues initialFields = new ContentValues();
			long service_id;
			
			initialServices.clear();
			initialServices.put("service_name", "Skydrive");
			initialServices.put("api_id", "skydrive");
			service_id=db.insert("services", null, initialServices);
					
			initialFields.clear();
			initialFields.put("service_id", service_id);
			initialFields.put("field_name", "ACCESS_TOKEN");
			initialFields.put("backend_name", "access_token");
			initialFields.put("password", 1);
			db.insert("service_fields", null, initialFields);
		}
		if (oldVersion < 5) {
			ContentValues initialServices = new ContentValues();
			ContentValues initialFields = new ContentValues();
			long service_id;
					
			initialServices.clear();
			initialServices.put("service_name", "SugarSync");
			initialServices.put("api_id", "sugarsync");
			service_id = db.insert("services", null, initialServices);
							
			initialFields.clear();
			initialFields.put("service_id", service_id);
			initialFields.put("field_name", "Email");
			initialFields.put("backend_name", "email");
			initialFields.put("password", 0);
			db.insert("service_fields", null, initialFields);
							
			initialFields.clear();
			initialFields.put("service_id", service_id);
			initialFields.put("field_name", "Password");
			initialFields.put("backend_name", "password");
			initialFields.put("password", 1);
			db.insert("service_fields", null, initialFields);
			
			//update the Rackspace CloudFiles service name
			String query = "UPDATE services SET service_name=\"CloudFiles\" where service_name=\"Rackspace CloudFiles\"";
			// The double-quoted values act as string literals only because no column has those
			// names. Rows already called CloudFiles are untouched.
			db.execSQL(query);
		}
		if (oldVersion < 7) {
			ContentValues initialServices = new ContentValues();
			ContentValues initialFields = new ContentValues();
			long service_id;
					
			initialServices.clear();
			initialServices.put("service_name", "GoogleDrive");
			initialServices.put("api_id", "googledrive");
			service_id = db.insert("services", null, initialServices);
			
			initialFields.clear();
			initialFields.put("service_id", service_id);
			initialFields.put("field_name", "email");
			initialFields.put("backend_name", "email");
			initialFields.put("password", 0);
			db.insert("service_fields", null, initialFields);
		}
	}
	
	/* Fill the 'services' table with a list of supported services,
	 * and the 'service_fields' table with the login fields of each service
	 */
	private void fillDatabase(SQLiteDatabase db) {
		// Insertion order fixes the ids. On a fresh table Local gets services._id 1 and its email
		// field service_fields._id 1, which the seeded local account refers to, so Local must stay
		// first.
		ContentValues initialServices = new ContentValues();
		ContentValues initialFields = new ContentValues();
		long service_id;
				
		initialServices.put("service_name", "Local");
		initialServices.put("api_id", "local");
		// Each service is inserted before its fields so its returned id can be used as their
		// service_id.
		service_id = db.insert("services", null, initialServices);
		
		// The ContentValues objects are reused, so clear() keeps keys from the previous row from
		// carrying over.
		initialFields.clear();
		initialFields.put("service_id", service_id);
		initialFields.put("field_name", "email");
		initialFields.put("backend_name", "email");
		initialFields.put("password", 0);
		db.insert("service_fields", null, initialFields);
		
		initialServices.clear();
		initialServices.put("service_name", "GoogleDrive");
		initialServices.put("api_id", "googledrive");
		service_id = db.insert("services", null, initialServices);
		
		initialFields.clear();
		initialFields.put("service_id", service_id);
		initialFields.put("field_name", "AUTH_TOKEN");
		initialFields.put("backend_name", "access_token");
		initialFields.put("password", 1);
		db.insert("service_fields", null, initialFields);
		
		initialServices.clear();
		initialServices.put("service_name", "Dropbox");
		initialServices.put("api_id", "dropbox");
		service_id = db.insert("services", null, initialServices);
		
		initialFields.clear();
		initialFields.put("service_id", service_id);
		initialFields.put("field_name", "Email");
		initialFields.put("backend_name", "email");
		initialFields.put("password", 0);
		db.insert("service_fields", null, initialFields);
		
		initialFields.clear();
		initialFields.put("service_id", service_id);
		initialFields.put("field_name", "Password");
		initialFields.put("backend_name", "password");
		initialFields.put("password", 1);
		db.insert("service_fields", null, initialFields);
		
		initialServices.clear();
		initialServices.put("service_name", "Box");
		initialServices.put("api_id", "box");
		service_id = db.insert("services", null, initialServices);
		
		initialFields.clear();
		initialFields.put("service_id", service_id);
		initialFields.put("field_name", "AUTH_TOKEN");
		initialFields.put("backend_name", "auth_token");
		initialFields.put("password", 1);
		db.insert("service_fields", null, initialFields);
		
		initialServices.clear();
		initialServices.put("service_name", "Skydrive");
		initialServices.put("api_id", "skydrive");
		service_id = db.insert("services", null, initialServices);
		
		initialFields.clear();
		initialFields.put("service_id", service_id);
		initialFields.put("field_name", "ACCESS_TOKEN");
		initialFields.put("backend_name", "access_token");
		initialFields.put("password", 1);
		db.insert("service_fields", null, initialFields);
		
		initialServices.clear();
		initialServices.put("service_name", "SugarSync");
		initialServices.put("api_id", "sugarsync");
		service_id = db.insert("services", null, initialServices);
				
		initialFields.clear();
		initialFields.put("service_id", service_id);
		initialFields.put("field_name", "Email");
		initialFields.put("backend_name", "email");
		initialFields.put("password", 0);
		db.insert("service_fields", null, initialFields);
				
		initialFields.clear();
		initialFields.put("service_id", service_id);
		initialFields.put("field_name", "Password");
		initialFields.put("backend_name", "password");
		initialFields.put("password", 1);
		db.insert("service_fields", null, initialFields);
		
		initialServices.clear();
		initialServices.put("service_name", "Amazon S3");
		initialServices.put("api_id", "aws_s3");
		service_id = db.insert("services", null, initialServices);
		
		initialFields.clear();
		initialFields.put("service_id", service_id);
		initialFields.put("field_name", "AWS Access Key");
		initialFields.put("backend_name", "access_key");
		initialFields.put("password", 0);
		db.insert("service_fields", null, initialFields);
		
		initialFields.clear();
		initialFields.put("service_id", service_id);
		initialFields.put("field_name", "AWS Access Secret Key");
		initialFields.put("backend_name", "secret_key");
		initialFields.put("password", 0);
		db.insert("service_fields", null, initialFields);
		
		initialServices.clear();
		initialServices.put("service_name", "CloudFiles");
		initialServices.put("api_id", "cf");
		service_id = db.insert("services", null, initialServices);
		
		initialFields.clear();
		initialFields.put("service_id", service_id);
		initialFields.put("field_name", "Username");
		initialFields.put("backend_name", "username");
		initialFields.put("password", 0);
		db.insert("service_fields", null, initialFields);
		
		initialFields.clear();
		initialFields.put("service_id", service_id);
		initialFields.put("field_name", "API Key");
		initialFields.put("backend_name", "api_key");
		initialFields.put("password", 0);
		db.insert("service_fields", null, initialFields);
	}
	
	/* Return a Cursor object containing all the attribute columns ("_id", "service_name", "api_id")
	 * for every cloud service stored in the database.
	 */
	public Cursor getAllServices() {
		// The second entry holds two names; they are joined into the SELECT list as written, so
		// the cursor still has three columns.
		return dbHelper.getReadableDatabase().query("services", new String[] {"_id","service_name, api_id"}, null, null, null, null, null);
	}
	
	/* Return a Cursor object containing all the attribute columns ("_id", "service_name", "api_id")
	 * for every cloud service stored in the database, except the local one.
	 */
	public Cursor getAllCloudServices() {
		// Excludes the Local service by api_id, not by its display name.
		return dbHelper.getReadableDatabase().query("services",
				new String[] {"_id","service_name, api_id"}, "`api_id`!=?", new String [] {"local"}, null, null, null);
	}
	
	/* Return a Cursor object containing all the fields stored for a service API
	 * (e.g. googledrive, dropbox...), given its api_id
	 */
	public Cursor getLoginFields(String service_id) {
		// The parameter is an api_id such as 'dropbox'. An unknown api_id gives an empty cursor.
		String query = "SELECT sf._id, sf.field_name, sf.backend_name FROM " +
				"service_fields sf JOIN services s ON s._id = sf.service_id " +
				"WHERE s.api_id = ?";
		return dbHelper.getReadableDatabase().rawQuery(query, new String[] {service_id});
	}
	
	/* Return the service API name (googledrive, dropbox...) for the given account name,
	 * or an empty string if none is found
	 * 
	 * Inputs : Account name
	 * 
	 * Output : Service API name (string)
	 */
	public String getServiceId(String account_name) {
			
		// All field rows of an account lead to the same service, so LIMIT 1 returns a single
		// api_id.
		String query = "SELECT s.api_id FROM services s " +
			"JOIN service_fields sf ON s._id = sf.service_id " +
			"JOIN accounts a ON a.field_id = sf._id " +
			"WHERE a.account_name = ? LIMIT 1";
		Cursor fields_cursor = dbHelper.getReadableDatabase().rawQuery(query,
			new String[] {account_name});
		
		// Returns an empty string rather than null when the account has no field rows, or none of
		// its rows match a service field.
		if (fields_cursor.getCount() == 0) {
			fields_cursor.close();
			return "";
		}
			
		fields_cursor.moveToFirst();
		String api_id = fields_cursor.getString(fields_cursor.getColumnIndexOrThrow("api_id"));
		fields_cursor.close();
		
		return api_id;
	}
	
	/* Inputs : field ID of the account (used by the local table to identify
	 * each service field
	 * Output : Return the name of the field from the services list
	 */
	public String getFieldNameFromId(int field_id) {
		// field_id must name an existing service_fields row.
		Cursor cursor = dbHelper.getReadableDatabase().query("service_fields", new String[] {"field_name"},
			"_id=" + Long.toString(field_id), null, null, null, null);
		cursor.moveToFirst();
		
		String field_name = cursor.getString(cursor.getColumnIndexOrThrow("field_name"));
		cursor.close();
		
		return field_name;
	}
	
	/* Inputs : field ID of the account (used by the local table to identify
	 * each service field
	 * Output : Return the name of the field from the services list, that will
	 * match the key value provided by the API
	 */
	public String getBackendNameFromId(int field_id) {
		Cursor cursor = dbHelper.getReadableDatabase().query("service_fields", new String[] {"backend_name"},
			"_id=" + Long.toString(field_id), null, null, null, null);
		cursor.moveToFirst();
		
		String backend_name = cursor.getString(cursor.getColumnIndexOrThrow("backend_name"));
		cursor.close();
		
		return backend_name;
	}
	
	/* Inputs : field ID of the account (used by the local table to identify
	 * each service field
	 * Output : Return a boolean true only if the field corresponds to a
	 * password that must be hidden
	 */
	public boolean isPasswordField(int field_id) {
		Cursor cursor = dbHelper.getReadableDatabase().query("service_fields", new String[] {"password"},
				"_id=" + "\"" + field_id + "\"", null, null, null, null);
		cursor.moveToFirst();
		
		// Only exactly 1 counts as a password; 0 or any other value does not.
		boolean isPassword = (cursor.getInt(cursor.getColumnIndexOrThrow("password")) == 1);
		cursor.close();
			
		return isPassword;
	}
}
