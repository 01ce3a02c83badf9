package com.zenvara.clouds;

import android.content.Context;
import android.database.Cursor;

import com.zenvara.database.AccountsDb;
import com.zenvara.database.CloudServiceDb;
import com.zenvara.database.SharedPrefsDb;
import com.gardalia.AccountDetails;
import com.gardalia.ZenvaRa;
import com.gardalia.CloudMusicPlayer;
import com.gardalia.Song;
import com.dalvilio.cloud.files.api.client.Account;
import com.dalvilio.cloud.files.api.client.http.Authentication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays songs from Rackspace Cloud Files, using a storage token cached in shared prefs for up to
 * 24 hours.
 */
public class CloudFiles extends CloudMusicPlayer {
	
	public static final int REQUEST_ID = 3;
	public static final String SERVICE_ID = "cf";
	private Account account;
	private AccountsDb accountsDb;
	private CloudServiceDb csDb;
	private SharedPrefsDb sharedPrefs;
	public boolean rebuild_headers = false;

	/**
	 * Constructor
	 * 
	 * @param context Context of calling application
	 */
	public CloudFiles(Context context) {
		super(context);
		accountsDb = new AccountsDb(((ZenvaRa) context.getApplicationContext()).getDbHelper());
		csDb = new CloudServiceDb(((ZenvaRa) context.getApplicationContext()).getDbHelper());
		sharedPrefs = new SharedPrefsDb(((ZenvaRa) context.getApplicationContext()).getDbHelper());
	}
	
	/**
	 * Generate correct URL to play back song.
	 * 
	 * @param song Song needing updated URL
	 * @return Prepared Song object
	 */
	public Song prepareSong(Song song) {
		generateUrl(song);
		
		return song;
	}
	
	/**
     * Generate the URL used to obtain the music file.
     * 
     * First obtain the login creds for the selected account_name, then create an Account
     * with the username and api key and refresh its authentication if needed.
     *
     * @param song Song with needed account information; its url is updated
     */
	private void generateUrl(Song song) {
		String [] keys = getLoginDetails(song.getAccountName());
		String user = keys[0];
		String api_key = keys[1];
		String file_path = "";
		
		// A new Account is built for every song in the "US" region. getAuthHeader reads this
		// field, so it is null until prepareSong has run once.
		account = new Account(user, api_key, "US");
		
		updateAuth();
		
    	try {
			// Spaces become "%20" rather than the form-encoding "+".
			file_path = file_path + "/" + URLEncoder.encode(song.getFilePath(), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e1) {}
    	String url = account.getStorageUrl() + file_path;
    	song.setUrl(url);
	}
	
	/**
	 * Update the account's auth_token if it has expired
	 */
	private void updateAuth() {
		long curr_time = System.currentTimeMillis() / 1000;
    	// With no stored time, the default is 86,500 s ago. That is just past the 86,400 s limit,
    	// so the first use always authenticates.
    	long updated_time = sharedPrefs.getLong("CF_AUTHTIME_" + account.getUsername(), 
    		curr_time - 86500L);
    	// Tokens are renewed after 24 hours. For example, a token stored at 1,000 is reused until
    	// the current time passes 87,400.
    	if ((curr_time - updated_time) > 86400) {
    		// Renew credentials
    		Authentication auth = new Authentication();
    		auth.authenticate(account, context);
    		// Cache keys are per username, so accounts with the same username share one token and
    		// storage URL.
    		sharedPrefs.put("CF_auth_token_" + account.getUsername(),
    			account.getStorageToken());
    		sharedPrefs.put("CF_storage_url_" + account.getUsername(),
    			account.getStorageUrl());
    		sharedPrefs.put("CF_AUTHTIME_" + account.getUsername(), Long.toString(curr_time));
    	}
    	else {
    		account.setStorageUrl(sharedPrefs.getString(
    			"CF_storage_url_" + account.getUsername(), null));
    		account.setAuthToken(sharedPrefs.getString(
    			"CF_auth_token_" + account.getUsername(), null));
    	}
	}
	
	/**
	 * Return the Cloud Files username and api_key associated with the given account name.
	 * 
	 * @param account_name Name of account
	 * @return Array with username at index 0 and api_key at index 1
	 */
    private String[] getLoginDetails(String account_name) {
    	// Index 0 holds the username and index 1 the api_key. A field that is missing stays null.
    	String[] login_creds = new String[2];
    	Cursor c = accountsDb.getAccountInfo(account_name);
    	c.moveToFirst();
    	String backend, val;
        while (!c.isAfterLast()) {
        	backend = c.getString(c.getColumnIndexOrThrow("backend_name"));
        	val = c.getString(c.getColumnIndexOrThrow("field_value"));
        	if (backend.equals("username"))
        		login_creds[0] = val;
        	else if (backend.equals("api_key"))
        		login_creds[1] = val;
        	c.moveToNext();
        }
        return login_creds;
    }

    /**
     * Return the X-Auth-Token header for the current account
     */
	public HashMap<String, String> getAuthHeader() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-Auth-Token", account.getAuthToken());
		return headers;
	}
	
	/**
	 * Return the username associated with the database user
	 * 
	 * @return username
	 */
	public String getLoginValue(AccountDetails ad) {
		HashMap<Integer, HashMap<String, String>> user_id_map = ad.getFields();
    	
    	Iterator<Map.Entry<Integer, HashMap<String, String>>> i = user_id_map.entrySet().iterator();
    	Iterator<Map.Entry<String, String>> i_map;
    	Map.Entry<Integer, HashMap<String, String>> me_j;
    	Map.Entry<String, String> me;
		while (i.hasNext()) {
			me_j = i.next();
			i_map = me_j.getValue().entrySet().iterator();
			while(i_map.hasNext()) {
	        	me = i_map.next();
	        	if ("username".equals(csDb.getBackendNameFromId(me_j.getKey())))
	        		return me.getValue();
			}
		}
		return null;
	}
	
	/** Always return an empty list since folder listing isn't supported */
	public LinkedHashMap<String, String> getFolderList(String account_name, String path) {
		return new LinkedHashMap<String, String>();
	}

	/** Nothing to clear for this service */
	public void clearSharedPrefs(AccountDetails ad) {}
	
	public String getServiceId() {
		return SERVICE_ID;
	}

	public boolean rebuildHeaders() {
		return false;
	}

}
