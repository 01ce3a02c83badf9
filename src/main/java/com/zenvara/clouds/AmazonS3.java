package com.zenvara.clouds;

import android.content.Context;
import android.util.Base64;

import com.zenvara.database.CloudServiceDb;
import com.gardalia.AccountDetails;
import com.gardalia.ZenvaRa;
import com.gardalia.CloudMusicPlayer;
import com.gardalia.Song;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plays songs from S3 through signed query-string URLs, so no auth headers are sent and folder
 * listing returns an empty map.
 */
public class AmazonS3 extends CloudMusicPlayer {
	
	private static final String ENCRYPTION = "HmacSHA1";
	private static final String DEFAULT_ENCODING = "UTF-8";
	private String base_url = System.getProperty("s3.url", "https://s3.amazonaws.com");
	public static final int REQUEST_ID = 1;
	public static final String SERVICE_ID = "aws_s3";
	private CloudServiceDb csDb;
	public boolean rebuild_headers = false;

	/**
	 * Constructor
	 * 
	 * @param context Context of calling application
	 */
	public AmazonS3(Context context) {
		super(context);
		csDb = new CloudServiceDb(((ZenvaRa) context.getApplicationContext()).getDbHelper());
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
	 * Generate a signed URL used to obtain the music file.
	 * 
	 * First obtain the login creds for the selected account_name, then generate a valid signature
	 * and expiration date, and put them in the query string of the URL.
	 * 
	 * @param song Song with needed account information; its url is updated
	 */
	private void generateUrl(Song song) {
		String [] keys = getKeys(song.getAccountName());
		String access_key = keys[0];
		String secret_key = keys[1];
		String to_sign;
		String file_path = "";
		String bucket_encoded = null;
		String song_encoded = null;
    	// Expiry is 30 minutes ahead, in whole Unix seconds. For example, now = 1,000,000,000 ms
    	// gives (1,000,000,000 + 1,800,000) / 1000 = 1,001,800.
    	long expiration_in_seconds = (System.currentTimeMillis() + (1000*60*30)) / 1000;
    	String signed_string = null;
    	
    	try {
			// URLEncoder does form encoding, which turns spaces into "+", so they are swapped for
			// "%20" in the path. Slashes inside the file path are encoded as well.
			file_path = file_path + "/" + URLEncoder.encode(song.getFilePath(), DEFAULT_ENCODING).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {}
    	
    	try {
			bucket_encoded = URLEncoder.encode(song.getBucketName(), DEFAULT_ENCODING);
			song_encoded = URLEncoder.encode(song.getFilePath(), DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e1) {}
    	bucket_encoded.replace("+", "%20");
    	song_encoded.replace("+", "%20");
    	// String to sign: the verb, empty Content-MD5 and Content-Type lines, the expiry in place
    	// of a date, then the same file_path that goes into the URL. Any change to file_path must
    	// be made in both places.
    	to_sign = "GET" + "\n\n\n" + expiration_in_seconds + "\n" + file_path;
    	
    	try {
			// Base64 output can contain "+", "/" and "=", so the signature is URL-encoded before
			// it goes into the query string.
			signed_string = URLEncoder.encode(signData(secret_key, to_sign), DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {}
    	
    	String url = base_url + file_path + "?AWSAccessKeyId=" + 
    		access_key + "&Expires=" + expiration_in_seconds + "&Signature=" + signed_string;
    	song.setUrl(url);
	}
	
	/**
	 * Use the HmacSHA1 method to create a signature and return it Base64 encoded.
	 * 
	 * @param secret_key Secret key for generating signature
	 * @param to_sign String to sign
	 * @return Signature needed to access music files
	 */
    private String signData(String secret_key, String to_sign) {
    	byte[] signature = null;
        try {
        	Mac mac =  Mac.getInstance(ENCRYPTION);
			// The key bytes come from the platform default charset, while the signed text always
			// uses UTF-8.
			mac.init(new SecretKeySpec(secret_key.getBytes(), ENCRYPTION));
			signature = Base64.encode(mac.doFinal(to_sign.getBytes(DEFAULT_ENCODING)), Base64.DEFAULT);
		} catch (Exception e) {}
        
    	// Base64.DEFAULT wraps its output with newlines, which are stripped to keep the signature
    	// a single token.
    	return new String(signature).replace("\n", "");
    }
    
    /**
     * Searches every field group for the two labels, and the last match wins. Index 0 is the
     * access key and index 1 the secret; a label that is not found stays null.
     */
    private String[] getKeys(String account_name) {
    	AccountDetails ad = new AccountDetails(context, account_name);
    	String key = null;
    	String secret = null;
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
	        	if (me.getKey().equals("AWS Access Key")) {
	        		key = me.getValue();
	        	}
	        	else if (me.getKey().equals("AWS Access Secret Key")) {
	        		secret = me.getValue();
	        	}
			}
		}
    	return new String[]{key, secret};
    }
    
    /**
     * No authentication headers needed
     */
	public HashMap<String, String> getAuthHeader() {
		return new HashMap<String, String>();
	}
	
	/**
	 * Return the access key associated with the database user
	 * 
	 * @return access key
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
	        	if ("access_key".equals(csDb.getBackendNameFromId(me_j.getKey())))
	        		return me.getValue();
			}
		}
		
		return null;
	}
	
	/**
	 * Folder listing isn't supported for this service, so an empty list is returned.
	 * 
	 * @param account_name Name of account
	 * @param path Path
	 * @return Empty list
	 */
	public LinkedHashMap<String, String> getFolderList(String account_name, String path) {
		return new LinkedHashMap<String, String>();
	}
	
	public String getServiceId() {
		return SERVICE_ID;
	}

	public boolean rebuildHeaders() {
		return false;
	}

	public void clearSharedPrefs(AccountDetails ad) {}

}
