package com.zenvara.clouds;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.zenvara.database.AccountsDb;
import com.gardalia.AccountDetails;
import com.gardalia.ZenvaRa;
import com.gardalia.CloudMusicPlayer;
import com.gardalia.R;
import com.gardalia.Song;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays songs from Box by putting the auth token into the download path, and lists folders through
 * the REST XML API.
 */
public class Box extends CloudMusicPlayer {
	public static final String SERVICE_ID = "box";
	public static final int REQUEST_ID = 4;
	private final String BASE_URL = System.getProperty("box.url", "https://www.box.net/api/1.0/");
	public static final String LOGIN_URL = "https://m.box.net/api/1.0/auth/";
	public static final String API_KEY = "YOUR_BOX_API_KEY";
	private final String DOWNLOAD_URL = BASE_URL + "download/";
	public static final String PREFS_NAME = "BoxPrefs";
	private String auth_token = null;
	private String auth_account = null;
	private AccountsDb accounts;

	/**
	 * Constructor
	 * 
	 * @param context Context of calling application
	 */
	 public Box(Context context) {
		super(context);
		accounts = new AccountsDb(((ZenvaRa) context.getApplicationContext()).getDbHelper());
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
     *  Build the JSON login credentials (auth_token, account_name, device_id) for this account.
     *  Returns "false" if the JSON can't be built.
     */
    public String getJsonLoginCreds(AccountDetails ad, String device_id) {
    	String token;
    	// Uses the in-memory fields when the account details have any; otherwise it falls back to
    	// the stored account rows.
    	if (!ad.getFields().isEmpty())
    		token = getAuthToken(ad);
    	else
    		token = getAuthToken(ad.getAccountName());
    	JSONObject login_creds = new JSONObject();
    	JSONObject accounts = new JSONObject();
    	try {
			login_creds.put("auth_token", token);
			login_creds.put("account_name", ad.getAccountName());
			login_creds.put("device_id", device_id);
			accounts.put("box", login_creds);
		} catch (JSONException e) {
			// Failure is reported as the string "false", not null, so callers must compare against
			// it.
			return "false";
		}

    	return accounts.toString();
    }
	
	/**
	 * Generate URL for playing back song.
	 * 
	 * @param song Song object
	 */
	private void generateUrl(Song song) {
    	String url = DOWNLOAD_URL + getAuthToken(song.getAccountName()) + "/" + 
    		song.getSongId();
    	song.setUrl(url);
	}
	
	/**
     * Return the AUTH_TOKEN field of the given account details
     * 
     * @return Authentication token, or null if not present
     */
    private String getAuthToken(AccountDetails ad) {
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
	        	if (me.getKey().equals("AUTH_TOKEN")) {
	        		return me.getValue();
	        	}
			}
		}
		return null;
    }
    
    /**
     * Return authentication token from settings database
     * 
     * @return Authentication token
     */
    public String getAuthToken(String account_name) {
    	// The token is cached per instance after the first non-empty hit, for that account only.
    	if (auth_token == null || !account_name.equals(auth_account)) {
    		auth_token = null;
    		auth_account = account_name;
	    	Cursor c = accounts.getAccountInfo(account_name);
	    	c.moveToFirst();
	    	String backend, val, token_found = null;
	        while (!c.isAfterLast()) {
	        	backend = c.getString(c.getColumnIndexOrThrow("backend_name"));
	        	val = c.getString(c.getColumnIndexOrThrow("field_value"));
	        	// If several rows carry auth_token, the last one wins.
	        	if (backend.equals("auth_token")) {
	        		token_found = val;
	    		}
	        	c.moveToNext();
	        }
	        c.close();
	        
			// A missing or empty token shows a toast and leaves the cache null, so the next call
			// queries the database again.
			if (token_found == null || token_found.equals(""))
				Toast.makeText(context, R.string.toast_no_auth_box, Toast.LENGTH_LONG).show();
			else
				auth_token = token_found;
			
	        return auth_token;
    	}
    	else {
    		return auth_token;
    	}
    }
    
    /** No authentication headers are needed */
	public HashMap<String, String> getAuthHeader() {
		return new HashMap<String, String>();
	}
	
	/**
	 * Return the auth_token as the unique user_id associated with the database user
	 * 
	 * @return user_id
	 */
	public String getLoginValue(AccountDetails ad) {
		if (!ad.getFields().isEmpty())
			return getAuthToken(ad);
		else
			return getAuthToken(ad.getAccountName());
	}
	
	/**
	 * Clear the auth token stored in the account details fields
	 * 
	 * @param ad Account details to clear the auth token value in
	 */
	public void clearPassword(AccountDetails ad) {
		HashMap<Integer, HashMap<String, String>> fields = ad.getFields();
    	
    	Iterator<Map.Entry<Integer, HashMap<String, String>>> i = fields.entrySet().iterator();
    	Iterator<Map.Entry<String, String>> i_map;
    	Map.Entry<Integer, HashMap<String, String>> me_j;
    	Map.Entry<String, String> me;
		while (i.hasNext()) {
			me_j = i.next();
			i_map = me_j.getValue().entrySet().iterator();
			while(i_map.hasNext()) {
	        	me = i_map.next();
	        	// The "AUTH_TOKEN" key read by getAuthToken(AccountDetails). setValue writes straight
	        	// into the map held by ad.
	        	if (me.getKey().equals("AUTH_TOKEN")) {
	        		me.setValue("");
	        	}
			}
		}
		auth_token = null;
	}
	
	/** Nothing to clear for this service */
	public void clearSharedPrefs(AccountDetails ad) {}
	
	public String getServiceId() {
		return SERVICE_ID;
	}

	public boolean rebuildHeaders() {
		return true;
	}
	
	/**
	 * Build correct URL to query for list of folders, and then parse through the returned
	 * information for each folder's id and name.
	 * 
	 * @param account_name Name of active account
	 * @param path Path to parse for children folders
	 * @return A LinkedHashMap where the key is the folder's id, and the value is the folder's name
	 */
	public LinkedHashMap<String, String> getFolderList(String account_name, String path) {
		String s;
		// An empty path means the root folder, id "0". Otherwise the last path segment is used as
		// the folder id, e.g. "/123/456" gives "456".
		if (path.equals(""))
			s = "0";
		else
			s = path.substring(path.lastIndexOf("/") + 1);
		
		 // Asks for a single level of folders only, with no files, unzipped, in the simple format.
		 String url = BASE_URL + "rest?action=get_account_tree" +
				 "&api_key=" + API_KEY + 
				 "&auth_token=" + getAuthToken(account_name) +
				 "&params[]=onelevel" +
				 "&params[]=nozip" +
				 "&params[]=simple" +
				 "&params[]=nofiles" +
				 "&folder_id=" + s;
		 
		 BoxXmlParser parser = new BoxXmlParser();
		 // Returns null when the request or the parse fails.
		 return parser.parse(url);
	}
}
