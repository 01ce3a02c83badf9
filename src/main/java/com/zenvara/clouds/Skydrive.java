package com.zenvara.clouds;

import android.content.Context;

import com.zenvara.database.SharedPrefsDb;
import com.gardalia.AccountDetails;
import com.gardalia.ZenvaRa;
import com.gardalia.CloudMusicPlayer;
import com.gardalia.Song;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays songs from SkyDrive by file id with an OAuth 2 bearer token. Access tokens expire after
 * about an hour, so a new one is got with the refresh token saved at login before each use.
 */
public class Skydrive extends CloudMusicPlayer {
	public static final String SERVICE_ID = "skydrive";
	public static final String CLIENT_ID = "YOUR_LIVE_CLIENT_ID";
	private static final String REDIRECT_URI = "https://login.live.com/oauth20_desktop.srf";
	private String api_url = System.getProperty("skydrive.url", "https://apis.live.net/v5.0");
	private String oauth_url = System.getProperty("live.oauth.url", "https://login.live.com/oauth20_token.srf");
	private SharedPrefsDb sharedPrefs;
	private String access_token = null;

	/**
	 * Constructor
	 * 
	 * @param context Context of calling application
	 */
	public Skydrive(Context context) {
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
	 * The song id is the SkyDrive file id; its content call gives the file.
	 * 
	 * @param song Song with needed account information; its url is updated
	 */
	private void generateUrl(Song song) {
		refreshAccessToken(song.getAccountName());
		song.setUrl(api_url + "/" + song.getSongId() + "/content");
	}

	/**
	 * Save the refresh token got at login (wl.offline_access scope)
	 */
	public void saveRefreshToken(String account_name, String refresh_token) {
		sharedPrefs.put(SERVICE_ID + "_" + account_name + "_refresh_token", refresh_token);
	}

	/**
	 * Exchange the saved refresh token for a new access token at the Live token endpoint and save
	 * it. On failure the last saved access token is used.
	 */
	private void refreshAccessToken(String account_name) {
		access_token = sharedPrefs.getString(SERVICE_ID + "_" + account_name + "_token", null);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", CLIENT_ID));
		params.add(new BasicNameValuePair("redirect_uri", REDIRECT_URI));
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		params.add(new BasicNameValuePair("refresh_token", 
			sharedPrefs.getString(SERVICE_ID + "_" + account_name + "_refresh_token", "")));
		try {
			HttpPost post = new HttpPost(oauth_url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(post);
			String body = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() == 200) {
				access_token = new JSONObject(body).getString("access_token");
				sharedPrefs.put(SERVICE_ID + "_" + account_name + "_token", access_token);
			}
		} catch (IOException | JSONException e) {}
	}

	/**
	 * Return the bearer token header
	 */
	public HashMap<String, String> getAuthHeader() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + access_token);
		return headers;
	}

	/**
	 * Build the JSON login credentials: the ACCESS_TOKEN field of the account and the saved
	 * refresh token, which the field map doesn't hold.
	 */
	public String getJsonLoginCreds(AccountDetails ad, String device_id) {
		String token = null;
		Iterator<Map.Entry<Integer, HashMap<String, String>>> i = ad.getFields().entrySet().iterator();
		Iterator<Map.Entry<String, String>> i_map;
		Map.Entry<String, String> me;
		while (i.hasNext()) {
			i_map = i.next().getValue().entrySet().iterator();
			while (i_map.hasNext()) {
				me = i_map.next();
				if (me.getKey().equals("ACCESS_TOKEN"))
					token = me.getValue();
			}
		}
		JSONObject login_creds = new JSONObject();
		JSONObject accounts = new JSONObject();
		try {
			login_creds.put("refresh_token", getLoginValue(ad));
			login_creds.put("access_token", token);
			login_creds.put("account_name", ad.getAccountName());
			login_creds.put("device_id", device_id);
			accounts.put(SERVICE_ID, login_creds);
		} catch (JSONException e) {
			return "false";
		}
		return accounts.toString();
	}

	/**
	 * Return the refresh token as the unique user_id of the account
	 * 
	 * @return refresh token
	 */
	public String getLoginValue(AccountDetails ad) {
		return sharedPrefs.getString(SERVICE_ID + "_" + ad.getAccountName() + "_refresh_token", null);
	}

	/**
	 * List the folders inside a SkyDrive folder ("" is the top of the user's SkyDrive).
	 * 
	 * @param account_name Name of active account
	 * @param path Id of the folder to list
	 * @return Folder ids mapped to folder names, or null on error
	 */
	public LinkedHashMap<String, String> getFolderList(String account_name, String path) {
		refreshAccessToken(account_name);
		String folder = path.equals("") ? "me/skydrive" : path;
		LinkedHashMap<String, String> folders = new LinkedHashMap<String, String>();
		try {
			HttpGet get = new HttpGet(api_url + "/" + folder + "/files?filter=folders");
			get.addHeader("Authorization", "Bearer " + access_token);
			HttpResponse response = new DefaultHttpClient().execute(get);
			String body = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200)
				return null;
			JSONArray data = new JSONObject(body).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				folders.put(item.getString("id"), item.getString("name"));
			}
		} catch (IOException | JSONException e) {
			return null;
		}
		return folders;
	}

	/** Delete the saved tokens */
	public void clearSharedPrefs(AccountDetails ad) {
		sharedPrefs.deleteSharedPrefs(SERVICE_ID + "_" + ad.getAccountName() + "_refresh_token");
		sharedPrefs.deleteSharedPrefs(SERVICE_ID + "_" + ad.getAccountName() + "_token");
	}

	public String getServiceId() {
		return SERVICE_ID;
	}

	/** The access token expires, so it is refreshed before a retry */
	public boolean rebuildHeaders() {
		return true;
	}
}
