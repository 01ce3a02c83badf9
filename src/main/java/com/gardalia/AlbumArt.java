package com.gardalia;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.zenvara.database.MusicDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.util.SDCardUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumArt extends Thread  {
	
	public static final String CACHE_PATH = Environment.getExternalStorageDirectory() + "/zenvara/art";
	
	private Handler handler;
	private MusicDb musicDb;
	private SharedPrefsDb sharedPrefs;
	private int album_id;
	private boolean check_all = false;
	
	private String artist, album;
	
	public AlbumArt(Handler hdl, Context ctx, boolean check_all, String art, String alb)
	{
		handler = hdl;
		musicDb = new MusicDb(((ZenvaRa)ctx.getApplicationContext()).getDbHelper());
		sharedPrefs = new SharedPrefsDb(((ZenvaRa)ctx.getApplicationContext()).getDbHelper());
		this.artist = art;
		this.album = alb;
		this.check_all = check_all;
	}

	public void run() {
		// check sharedPrefs for this setting
		if(sharedPrefs.getBoolean("albumArtDL", true))
		{
			if(check_all)
				getAllArt();
			else
				getArt();
		}		
	}
	
	public void getAllArt()
	{
		Cursor m_cursor = musicDb.getAllAlbumsNoArt();
		m_cursor.moveToFirst();

		while(!m_cursor.isAfterLast())
		{
			// set the album/artist
			artist = m_cursor.getString(m_cursor.getColumnIndex("artist"));
			album = m_cursor.getString(m_cursor.getColumnIndex("album"));
			// The artist, album and album_id fields are overwritten for each row, and getArt reads
			// them, so these must be set before the call.
			album_id = m_cursor.getInt(m_cursor.getColumnIndex("_id"));
			getArt();
			m_cursor.moveToNext();
		}
		
		m_cursor.close();
	}


	public void getArt()
	{
		if(album != null)
		{
			// A single album comes by name: its id is looked up, as batch mode reads it per row.
			if(!check_all)
				album_id = musicDb.getAlbumId(artist, album);
			String filename = buildArtFileName();
			
			File artFile = new File(CACHE_PATH , filename);
			
			// if this album art is already cached, just record it in the db
			try {
			// A cached file skips the network entirely. The small copy's path is assumed to sit
			// under .small with the same name.
			if(artFile.exists())
			{
				musicDb.addAlbumArt(album_id, CACHE_PATH+"/"+filename, CACHE_PATH+"/.small/"+filename);
				if(!check_all)
					sendMessage(true, CACHE_PATH+"/"+filename);
				return;
			}
			}catch(Exception e) {}
			
			// retrieve the album art url
			String url = getAlbumArtUrl();

			// if we got no url for album art
			if(url == null)
			{
				// check if we have stored album art					
				String album_path = musicDb.getAlbumArtFilePath(artist, album);
				// In batch mode (check_all) no message is sent to the handler for any outcome.
				if(!check_all)
				{
					if(album_path != null)
					{
						// pass the album art path back to the ui thread					
						sendMessage(true, album_path);
					}
					else
					{
						sendMessage(false, null);
					}
				}
			}
			else
			{				
				// download the art
				String path = downloadArt(url);
				if(!check_all)
				{
					if(path == null)
						sendMessage(false, null);
					else
						sendMessage(true, path);	
				}
			}
			
		}		
	}
	
	public String getAlbumArtUrl()
	{
		// call the audioscrobbler webservice to get image url


		String url;
		try {
			String base_url = System.getProperty("lastfm.url", "http://ws.audioscrobbler.com/2.0/") + "?method=album.getinfo&autocorrect=1&format=json&api_key=YOUR_LASTFM_API_KEY";
			String artist = URLEncoder.encode(this.artist, "UTF-8");
			String album = URLEncoder.encode(this.album, "UTF-8");
			String params = "&artist="+artist+"&album="+album;
			params = params.replace("'", "");
			params = params.replace("(", "");
			params = params.replace(")", "");
			params = params.replace("[", "");
			params = params.replace("]", "");
			params = params.replace("\\`", "");
			params = params.replace("\\\"", "");
			url = base_url+params;
			
			DefaultHttpClient mHttpClient = new DefaultHttpClient();
			HttpContext mHttpContext = new BasicHttpContext();
			HttpGet req = new HttpGet(url);
			HttpResponse mHttpResponse = mHttpClient.execute(req, mHttpContext);
			String response = "";
			BufferedReader rd = new BufferedReader(new InputStreamReader(mHttpResponse.getEntity().getContent()));
			String line = "";

			while ((line = rd.readLine()) != null) {
				response += line + "\n";
			}
			rd.close();
			JSONObject json = new JSONObject(response);
			JSONObject album_json = json.getJSONObject("album");
			JSONArray images = album_json.getJSONArray("image");
			
			for(int i=0; i < images.length(); i++)
			{
				JSONObject img = images.getJSONObject(i);
				String loc = img.getString("#text");
				String size = img.getString("size");
				// Only the "large" image is used. An empty URL becomes null, and any network or
				// JSON failure also ends in null.
				if(size.equals("large"))
				{
					url = URLDecoder.decode(loc, "UTF-8");
					if(url.equals(""))
						url = null;
					return url;
				}
			}
			
		} catch(Exception e) {}
			
		return null;
	}
	
	public String downloadArt(String art_url)
	{
		if(!SDCardUtil.checkMediaWritable())
			return null;

		return storeAlbumArt(art_url);
	}
	
	private String storeAlbumArt(String art_url)
	{
		String large_path = null;
		
		if(art_url == null)
			return null;
		try
		{
			// get the bitmap image
			Bitmap bmp = BitmapFactory.decodeStream(new URL(art_url).openStream());	

			// try to access the zenvara art directory on the sd card
			checkCachePath(CACHE_PATH);

			// write the file to disk
			String file_name = buildArtFileName();

			// large_path is set before the writes; a failure at any point returns null.
			large_path = CACHE_PATH+"/"+file_name;
			
			File file = new File(CACHE_PATH, file_name);

			OutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush(); out.close();
			
			// create a smaller image for faster displaying
			Bitmap small = Bitmap.createScaledBitmap(bmp, 50, 50, true);
			String small_path = CACHE_PATH+"/.small";
			checkCachePath(small_path);
			// save the file
			File file_small = new File(small_path, file_name);
			OutputStream out_small = new FileOutputStream(file_small);
			small.compress(Bitmap.CompressFormat.PNG, 50, out_small);
			out_small.flush(); out_small.close();
			
			// store the location in the db
			musicDb.addAlbumArt(album_id, large_path, small_path+"/"+file_name);
			
		} catch (Exception e) {
			// No bitmap or a failed write: no path, and no partial file a later run would take
			// for cached art.
			large_path = null;
			new File(CACHE_PATH, buildArtFileName()).delete();
		}
	
		return large_path;
		
	}
	
	private void checkCachePath(String path)
	{
		// check if the directory exists
		File dir = new File(path);
		// The .nomedia file is written only when this call creates the directory.
		if(!dir.exists())
		{
			// make it
			dir.mkdirs();
			
			// add a '.nomedia' file so this doesn't show up in the MediaStore db
			String filename = ".nomedia";
			File file = new File(path, filename);
			
			byte[] data = new String("").getBytes();
			try {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(data);
				fos.flush(); fos.close();
			} catch (Exception e) {}
			
		}
	}

	
	private void sendMessage(boolean url, String path)
	{
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		// "success" is always true; "url" carries whether art was found, and "path" may be null.
		data.putBoolean("success", true);
		data.putBoolean("url", url);
		data.putString("path", path);
		msg.setData(data);
		handler.sendMessage(msg);			
		
	}

	/**
	 * Example: artist "AC/DC", album "Back in Black" gives "ac/dc-back_in_black.jpg", which
	 * becomes "acdc-back_in_black.jpg" after the slash is stripped. The same name is used for both
	 * the large and the .small copy.
	 */
	private String buildArtFileName()
	{
		String file_name = artist + "-" + album;
		file_name = file_name.toLowerCase();
		file_name = file_name.replace(" ", "_");
		// The extension is always ".jpg", although storeAlbumArt writes PNG data.
		file_name = file_name + ".jpg";
		// get rid of illegal chars
		file_name = file_name.replace("\"", "");
		file_name = file_name.replace("`", "");
		file_name = file_name.replace("'", "");
		file_name = file_name.replace("<", "");
		file_name = file_name.replace(">", "");
		file_name = file_name.replace("/", "");
		file_name = file_name.replace("?", "");
		// A colon is swapped for an underscore rather than dropped.
		file_name = file_name.replace(":", "_");
		
		return file_name;
		
	}
	
}
