package com.gardalia;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.zenvara.util.FileUtil;
import com.zenvara.util.StringUtil;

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

public class ArtistImageTask extends AsyncTask<Void, Void, Bitmap> {
	
	public static final String ARTIST_ART_PATH = Environment.getExternalStorageDirectory() + "/zenvara/artists";
	
	public interface ArtistArtListener {
		void onArtResponse(String artist, Bitmap background);
	}
	
	private Resources res;
	private boolean download;
	private String size;
	private int screenWidth, screenHeight;
	private String artist;
	private ArtistArtListener listener;
	
	public ArtistImageTask(Resources res, boolean download, String size, int screenWidth, int screenHeight) {
		this.res = res;
		this.download = download;
		this.size = size;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}
	
	public void setArtist(String artist) {
		this.artist = artist;
	}
	
	public void setListener(ArtistArtListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		// The cached file is named after the cleaned artist, so MediaListActivity can read the
		// artist back from a random file's name.
		File file = new File(ARTIST_ART_PATH, StringUtil.cleanString(artist) + ".jpg");
		if (file.exists())
			return fitToScreen(decodeFile(file));
		
		if (!download || isCancelled())
			return null;
		String url = getArtistImageUrl();
		if (url == null || isCancelled())
			return null;
		
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeStream(new URL(url).openStream());
		} catch (Exception e) {}
		if (bmp == null || isCancelled())
			return null;
		
		// store the image in the cache; a failure here only means it is fetched again next time
		try {
			FileUtil.createFolderIfNotExists(ARTIST_ART_PATH, false);
			OutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush(); out.close();
		} catch (Exception e) {}
		
		return fitToScreen(bmp);
	}
	
	@Override
	protected void onPostExecute(Bitmap background) {
		// Not called after cancel(): a cancelled task never answers.
		listener.onArtResponse(artist, background);
	}
	
	private String getArtistImageUrl() {
		// call the audioscrobbler webservice to get image url
		try {
			String base_url = System.getProperty("lastfm.url", "http://ws.audioscrobbler.com/2.0/") + "?method=artist.getinfo&autocorrect=1&format=json&api_key=YOUR_LASTFM_API_KEY";
			// The list passes the cleaned name (StringUtil.cleanString), whose spaces are underscores.
			String params = "&artist=" + URLEncoder.encode(artist.replace('_', ' '), "UTF-8");
			params = params.replace("'", "");
			params = params.replace("(", "");
			params = params.replace(")", "");
			params = params.replace("[", "");
			params = params.replace("]", "");
			
			DefaultHttpClient mHttpClient = new DefaultHttpClient();
			HttpContext mHttpContext = new BasicHttpContext();
			HttpGet req = new HttpGet(base_url + params);
			HttpResponse mHttpResponse = mHttpClient.execute(req, mHttpContext);
			String response = "";
			BufferedReader rd = new BufferedReader(new InputStreamReader(mHttpResponse.getEntity().getContent()));
			String line = "";
			while ((line = rd.readLine()) != null) {
				response += line + "\n";
			}
			rd.close();
			
			JSONArray images = new JSONObject(response).getJSONObject("artist").getJSONArray("image");
			for (int i = 0; i < images.length(); i++) {
				JSONObject img = images.getJSONObject(i);
				// Only the image of the configured size is used; an empty URL means none.
				if (img.getString("size").equals(size)) {
					String url = URLDecoder.decode(img.getString("#text"), "UTF-8");
					return url.equals("") ? null : url;
				}
			}
		} catch (Exception e) {}
		
		return null;
	}
	
	private Bitmap decodeFile(File file) {
		// read the bounds first, then decode downsampled to about the screen's size
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= screenWidth && opts.outHeight / (sample * 2) >= screenHeight)
			sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}
	
	private Bitmap fitToScreen(Bitmap bmp) {
		if (bmp == null)
			return null;
		// Crop the middle to the screen's shape, then scale it to the screen, so the background
		// fills it without stretching. For example, a 300x300 image on a 480x800 screen keeps its
		// middle 180x300.
		int w = bmp.getWidth(), h = bmp.getHeight();
		int cropW = w, cropH = h;
		if (w * screenHeight > h * screenWidth)
			cropW = h * screenWidth / screenHeight;
		else
			cropH = w * screenHeight / screenWidth;
		Bitmap cropped = Bitmap.createBitmap(bmp, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
		Bitmap scaled = Bitmap.createScaledBitmap(cropped, screenWidth, screenHeight, true);
		// drawn one image pixel to one screen pixel through BitmapDrawable(getResources(), ...)
		scaled.setDensity(res.getDisplayMetrics().densityDpi);
		return scaled;
	}
}
