package com.zenvara.clouds;

import android.content.Context;
import android.text.TextUtils;

import com.zenvara.database.SharedPrefsDb;
import com.gardalia.AccountDetails;
import com.gardalia.ZenvaRa;
import com.gardalia.CloudMusicPlayer;
import com.gardalia.Song;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Plays songs from SugarSync by file reference. A refresh token is got from the login email and
 * password, and a short-lived access token from it before each use; both come back in the
 * Location header.
 */
public class SugarSync extends CloudMusicPlayer {
	public static final String SERVICE_ID = "sugarsync";
	private static final String APPLICATION = "YOUR_SUGARSYNC_APP_ID";
	private static final String ACCESS_KEY = "YOUR_SUGARSYNC_ACCESS_KEY";
	private static final String PRIVATE_KEY = "YOUR_SUGARSYNC_PRIVATE_KEY";
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	private String base_url = System.getProperty("sugarsync.url", "https://api.sugarsync.com");
	private SharedPrefsDb sharedPrefs;
	private String access_token = null;

	/**
	 * Constructor
	 * 
	 * @param context Context of calling application
	 */
	public SugarSync(Context context) {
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
	 * The song id is the file's reference; its data is under "/data".
	 * 
	 * @param song Song with needed account information; its url is updated
	 */
	private void generateUrl(Song song) {
		updateAccessToken(song.getAccountName());
		song.setUrl(song.getSongId() + "/data");
	}

	/**
	 * Get a new refresh token for the email and password and save it for the account. Runs on its
	 * own thread, since the login screen calls it from the UI thread; a failure shows up later in
	 * the login check.
	 */
	public void setNewRefreshToken(final String email, final String password, final String account_name) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String refresh_token = postXml(base_url + "/app-authorization", XML_HEADER + 
					"<appAuthorization>" +
					"<username>" + TextUtils.htmlEncode(email) + "</username>" +
					"<password>" + TextUtils.htmlEncode(password) + "</password>" +
					"<application>" + APPLICATION + "</application>" +
					"<accessKeyId>" + ACCESS_KEY + "</accessKeyId>" +
					"<privateAccessKey>" + PRIVATE_KEY + "</privateAccessKey>" +
					"</appAuthorization>");
				if (refresh_token != null)
					sharedPrefs.put(SERVICE_ID + "_" + account_name + "_refresh_token", refresh_token);
			}
		}).start();
	}

	/**
	 * Get an access token from the account's refresh token; it stays null on failure.
	 */
	private void updateAccessToken(String account_name) {
		String refresh_token = sharedPrefs.getString(SERVICE_ID + "_" + account_name + "_refresh_token", "");
		access_token = postXml(base_url + "/authorization", XML_HEADER + 
			"<tokenAuthRequest>" +
			"<accessKeyId>" + ACCESS_KEY + "</accessKeyId>" +
			"<privateAccessKey>" + PRIVATE_KEY + "</privateAccessKey>" +
			"<refreshToken>" + TextUtils.htmlEncode(refresh_token) + "</refreshToken>" +
			"</tokenAuthRequest>");
	}

	/**
	 * POST an XML request and return the Location header of a 201 answer, or null.
	 */
	private String postXml(String url, String xml) {
		try {
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(xml, "UTF-8");
			entity.setContentType("application/xml; charset=UTF-8");
			post.setEntity(entity);
			HttpResponse response = new DefaultHttpClient().execute(post);
			if (response.getStatusLine().getStatusCode() != 201 || response.getFirstHeader("Location") == null)
				return null;
			return response.getFirstHeader("Location").getValue();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * GET an XML resource with the access token, or null on error.
	 */
	private Document getXml(String url) {
		try {
			HttpGet get = new HttpGet(url);
			get.addHeader("Authorization", access_token);
			HttpResponse response = new DefaultHttpClient().execute(get);
			if (response.getStatusLine().getStatusCode() != 200)
				return null;
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response.getEntity().getContent());
		} catch (IOException | ParserConfigurationException | SAXException e) {
			return null;
		}
	}

	/**
	 * Return the access token header
	 */
	public HashMap<String, String> getAuthHeader() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", access_token);
		return headers;
	}

	/**
	 * Return the Email field as the unique user_id of the account
	 * 
	 * @return email
	 */
	public String getLoginValue(AccountDetails ad) {
		Iterator<Map.Entry<Integer, HashMap<String, String>>> i = ad.getFields().entrySet().iterator();
		Iterator<Map.Entry<String, String>> i_map;
		Map.Entry<String, String> me;
		while (i.hasNext()) {
			i_map = i.next().getValue().entrySet().iterator();
			while (i_map.hasNext()) {
				me = i_map.next();
				if (me.getKey().equals("Email"))
					return me.getValue();
			}
		}
		return null;
	}

	/**
	 * List folders: "" gives the user's sync folders, a folder reference its sub folders.
	 * 
	 * @param account_name Name of active account
	 * @param path Reference of the folder to list
	 * @return Folder references mapped to display names, or null on error
	 */
	public LinkedHashMap<String, String> getFolderList(String account_name, String path) {
		updateAccessToken(account_name);
		String url;
		if (path.equals("")) {
			Document user = getXml(base_url + "/user");
			if (user == null || user.getElementsByTagName("syncfolders").getLength() == 0)
				return null;
			url = user.getElementsByTagName("syncfolders").item(0).getTextContent();
		} else
			url = path + "/contents?type=folder";
		
		Document contents = getXml(url);
		if (contents == null)
			return null;
		LinkedHashMap<String, String> folders = new LinkedHashMap<String, String>();
		NodeList collections = contents.getElementsByTagName("collection");
		for (int i = 0; i < collections.getLength(); i++) {
			Element collection = (Element) collections.item(i);
			folders.put(collection.getElementsByTagName("ref").item(0).getTextContent(),
				collection.getElementsByTagName("displayName").item(0).getTextContent());
		}
		return folders;
	}

	/** Delete the saved refresh token */
	public void clearSharedPrefs(AccountDetails ad) {
		sharedPrefs.deleteSharedPrefs(SERVICE_ID + "_" + ad.getAccountName() + "_refresh_token");
	}

	public String getServiceId() {
		return SERVICE_ID;
	}

	/** The access token expires, so a new one is got before a retry */
	public boolean rebuildHeaders() {
		return true;
	}
}
