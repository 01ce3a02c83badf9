package com.zenvara.clouds;

import android.content.Context;

import com.zenvara.database.SharedPrefsDb;
import com.gardalia.AccountDetails;
import com.gardalia.ZenvaRa;
import com.gardalia.CloudMusicPlayer;
import com.gardalia.Song;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays songs from Google Drive by file id with an OAuth 2 bearer token, which is fetched again
 * through Play services before each use since it expires after about an hour.
 */
public class GoogleDrive extends CloudMusicPlayer {
	public static final String SERVICE_ID = "googledrive";
	public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
	private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
	private String base_url = System.getProperty("googledrive.url", "https://www.googleapis.com/drive/v2");
	private SharedPrefsDb sharedPrefs;
	private String token = null;

	/**
	 * Constructor
	 * 
	 * @param context Context of calling application
	 */
	public GoogleDrive(Context context) {
		super(context);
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
	 * The song id is the Drive file id; its content is downloaded with alt=media.
	 * 
	 * @param song Song with needed account information; its url is updated
	 */
	private void generateUrl(Song song) {
		updateToken(song.getAccountName());
		song.setUrl(base_url + "/files/" + song.getSongId() + "?alt=media");
	}

	/**
	 * Save the token and the Google account email it belongs to. Called on a worker thread by the
	 * login screen; the token may be "" when it could not be fetched.
	 */
	public void saveTokenToPrefs(String account_name, String token, String email) {
		sharedPrefs.put(SERVICE_ID + "_" + account_name + "_token", token);
		sharedPrefs.put(SERVICE_ID + "_" + account_name + "_email", email);
	}

	/**
	 * Ask Play services for a valid token of the account's email and save it. The saved token is
	 * kept when none can be had; consent can't be asked for from playback.
	 */
	private void updateToken(String account_name) {
		token = sharedPrefs.getString(SERVICE_ID + "_" + account_name + "_token", null);
		String email = sharedPrefs.getString(SERVICE_ID + "_" + account_name + "_email", null);
		try {
			token = GoogleAuthUtil.getToken(context, email, SCOPE);
			sharedPrefs.put(SERVICE_ID + "_" + account_name + "_token", token);
		} catch (IOException | GoogleAuthException e) {}
	}

	/**
	 * Return the bearer token header
	 */
	public HashMap<String, String> getAuthHeader() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + token);
		return headers;
	}

	/**
	 * Build the JSON login credentials from the saved email and token, which live outside the
	 * account's fields.
	 */
	public String getJsonLoginCreds(AccountDetails ad, String device_id) {
		JSONObject login_creds = new JSONObject();
		JSONObject accounts = new JSONObject();
		try {
			login_creds.put("email", getLoginValue(ad));
			login_creds.put("access_token", sharedPrefs.getString(SERVICE_ID + "_" + ad.getAccountName() + "_token", null));
			login_creds.put("account_name", ad.getAccountName());
			login_creds.put("device_id", device_id);
			accounts.put(SERVICE_ID, login_creds);
		} catch (JSONException e) {
			return "false";
		}
		return accounts.toString();
	}

	/**
	 * Return the Google account email as the unique user_id of the account
	 * 
	 * @return email
	 */
	public String getLoginValue(AccountDetails ad) {
		return sharedPrefs.getString(SERVICE_ID + "_" + ad.getAccountName() + "_email", null);
	}

	/**
	 * List the folders inside a Drive folder ("" is the root).
	 * 
	 * @param account_name Name of active account
	 * @param path Id of the folder to list
	 * @return Folder ids mapped to folder titles, or null on error
	 */
	public LinkedHashMap<String, String> getFolderList(String account_name, String path) {
		updateToken(account_name);
		String parent = path.equals("") ? "root" : path;
		String query = "'" + parent + "' in parents and mimeType='" + FOLDER_MIME_TYPE + "' and trashed=false";
		LinkedHashMap<String, String> folders = new LinkedHashMap<String, String>();
		try {
			HttpGet get = new HttpGet(base_url + "/files?q=" + URLEncoder.encode(query, "UTF-8").replace("+", "%20"));
			get.addHeader("Authorization", "Bearer " + token);
			HttpResponse response = new DefaultHttpClient().execute(get);
			String body = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200)
				return null;
			JSONArray items = new JSONObject(body).getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				folders.put(item.getString("id"), item.getString("title"));
			}
		} catch (IOException | JSONException e) {
			return null;
		}
		return folders;
	}

	/** Delete the saved token and email */
	public void clearSharedPrefs(AccountDetails ad) {
		sharedPrefs.deleteSharedPrefs(SERVICE_ID + "_" + ad.getAccountName() + "_token");
		sharedPrefs.deleteSharedPrefs(SERVICE_ID + "_" + ad.getAccountName() + "_email");
	}

	public String getServiceId() {
		return SERVICE_ID;
	}

	/** The token expires, so it is fetched again before a retry */
	public boolean rebuildHeaders() {
		return true;
	}
}
