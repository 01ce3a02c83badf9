package com.zenvara.clouds;

import android.content.Context;

import com.zenvara.database.SharedPrefsDb;
import com.gardalia.AccountDetails;
import com.gardalia.ZenvaRa;
import com.gardalia.CloudMusicPlayer;
import com.gardalia.Song;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
 * Plays songs from Dropbox through the files call of the content server, signed with the OAuth 1
 * token pair saved at login (PLAINTEXT), and lists folders through the metadata call.
 */
public class Dropbox extends CloudMusicPlayer {
	public static final String SERVICE_ID = "dropbox";
	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	private String api_url = System.getProperty("dropbox.api.url", "https://api.dropbox.com/1");
	private String content_url = System.getProperty("dropbox.content.url", "https://api-content.dropbox.com/1");
	private SharedPrefsDb sharedPrefs;
	private String token_key = null;
	private String token_secret = null;

	/**
	 * Constructor
	 * 
	 * @param context Context of calling application
	 */
	public Dropbox(Context context) {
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
	 * The song's file path is its Dropbox path, fetched from the content server with the
	 * account's token pair in the auth header.
	 * 
	 * @param song Song with needed account information; its url is updated
	 */
	private void generateUrl(Song song) {
		loadTokens(song.getAccountName());
		song.setUrl(content_url + "/files/dropbox" + encodePath(song.getFilePath()));
	}

	/**
	 * Save the OAuth access token pair of the account.
	 * 
	 * @return false if either part is missing, so nothing was saved
	 */
	public boolean saveTokensToPrefs(String account_name, String key, String secret) {
		if (key == null || key.equals("") || secret == null || secret.equals(""))
			return false;
		sharedPrefs.put(SERVICE_ID + "_" + account_name + "_token", key);
		sharedPrefs.put(SERVICE_ID + "_" + account_name + "_secret", secret);
		return true;
	}

	private void loadTokens(String account_name) {
		token_key = sharedPrefs.getString(SERVICE_ID + "_" + account_name + "_token", null);
		token_secret = sharedPrefs.getString(SERVICE_ID + "_" + account_name + "_secret", null);
	}

	/**
	 * Encode each segment of a Dropbox path, keeping the slashes; "" gives the root "/".
	 */
	private String encodePath(String path) {
		String encoded = "";
		for (String segment : path.split("/")) {
			if (!segment.equals("")) {
				try {
					encoded += "/" + URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
				} catch (UnsupportedEncodingException e) {}
			}
		}
		return encoded.equals("") ? "/" : encoded;
	}

	/**
	 * OAuth 1 PLAINTEXT header with the app key pair and the account's token pair
	 */
	public HashMap<String, String> getAuthHeader() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "OAuth oauth_version=\"1.0\", oauth_signature_method=\"PLAINTEXT\", " +
			"oauth_consumer_key=\"" + APP_KEY + "\", oauth_token=\"" + token_key + "\", " +
			"oauth_signature=\"" + APP_SECRET + "&" + token_secret + "\"");
		return headers;
	}

	/**
	 * Build the JSON login credentials from the saved token pair, since the account's fields stay
	 * blank for OAuth accounts.
	 */
	public String getJsonLoginCreds(AccountDetails ad, String device_id) {
		loadTokens(ad.getAccountName());
		JSONObject login_creds = new JSONObject();
		JSONObject accounts = new JSONObject();
		try {
			login_creds.put("token_key", token_key);
			login_creds.put("token_secret", token_secret);
			login_creds.put("account_name", ad.getAccountName());
			login_creds.put("device_id", device_id);
			accounts.put(SERVICE_ID, login_creds);
		} catch (JSONException e) {
			return "false";
		}
		return accounts.toString();
	}

	/**
	 * Return the token key as the unique user_id of the account
	 * 
	 * @return token key
	 */
	public String getLoginValue(AccountDetails ad) {
		loadTokens(ad.getAccountName());
		return token_key;
	}

	/**
	 * List the sub folders of a Dropbox path ("" is the root).
	 * 
	 * @param account_name Name of active account
	 * @param path Dropbox path to list
	 * @return Folder paths mapped to folder names, or null on error
	 */
	public LinkedHashMap<String, String> getFolderList(String account_name, String path) {
		loadTokens(account_name);
		LinkedHashMap<String, String> folders = new LinkedHashMap<String, String>();
		HttpGet get = new HttpGet(api_url + "/metadata/dropbox" + encodePath(path) + "?list=true");
		get.addHeader("Authorization", getAuthHeader().get("Authorization"));
		try {
			HttpResponse response = new DefaultHttpClient().execute(get);
			String body = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200)
				return null;
			JSONArray contents = new JSONObject(body).getJSONArray("contents");
			for (int i = 0; i < contents.length(); i++) {
				JSONObject entry = contents.getJSONObject(i);
				if (entry.optBoolean("is_dir")) {
					String folder = entry.getString("path");
					folders.put(folder, folder.substring(folder.lastIndexOf("/") + 1));
				}
			}
		} catch (IOException | JSONException e) {
			return null;
		}
		return folders;
	}

	/** Delete the saved token pair */
	public void clearSharedPrefs(AccountDetails ad) {
		sharedPrefs.deleteSharedPrefs(SERVICE_ID + "_" + ad.getAccountName() + "_token");
		sharedPrefs.deleteSharedPrefs(SERVICE_ID + "_" + ad.getAccountName() + "_secret");
	}

	public String getServiceId() {
		return SERVICE_ID;
	}

	/** The token pair doesn't expire, so the headers stay valid */
	public boolean rebuildHeaders() {
		return false;
	}
}
