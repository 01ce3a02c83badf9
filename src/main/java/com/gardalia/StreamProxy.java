package com.gardalia;

import android.content.Context;
import android.util.Log;

import com.dalvilio.cloud.files.api.client.CustomHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;

/**
 * A local proxy which fetches a file over HTTP and streams it to a local media player,
 * telling the player the total file length.
 */
public class StreamProxy implements Runnable{
	private static final String TAG = "StreamProxy";
	private static final int ID3_HEADER_SIZE = 10;
	private static final int NULL_HEADER_SIZE = 0;
	private CloudMusicPlayer service;
	private Song song;
	private CacheManager cacheManager;
	private Context context;
	private String errorMessage;
	public interface PrepNextPlayerListener{
		public void onPrepNext();
	}
	private int port = 0;
	private ServerSocket socket;
	private Socket client;
	private Thread thread;
	volatile boolean isRunning = true;
	private HashMap<String, String> headers;
	
	private int max_retries = 6;
	private int current_attempt = 1;
	private int total_length = -1;
	private int totalBytesRead = 0;
	private int previousBytesRead = 0;
	private int songHeaderSize = ID3_HEADER_SIZE;
	
	private File file = null;
	private FileOutputStream fileOutput = null;
	private ByteArrayOutputStream cacheOut = null;
	
	boolean nextPrepped = false;
	public void init(HashMap<String, String> headers, Song song, CloudMusicPlayer service, CacheManager cacheManager, Context context) {
		this.headers = headers;
		this.song = song;
		this.service = service;
		this.cacheManager = cacheManager;
		this.context = context;
		try {
			// Port 0 lets the system pick a free port; the port actually bound is read back below,
			// so callers must use getPort() after init.
			// Binds to loopback only, so just players on this device can connect.
			InetAddress localHost = InetAddress.getByAddress(new byte[]{127,0,0,1});
			this.socket = new ServerSocket(this.port, 0, localHost);
			// accept() gives up after 10 s with a SocketTimeoutException, an IOException that
			// run() catches and that counts as a failed attempt.
			this.socket.setSoTimeout(10000);
			this.port = this.socket.getLocalPort();
		} catch (UnknownHostException e) {
        	// A failure here leaves socket null, and start() then throws.
        	Log.e(TAG, "Error initializing server", e);
		} catch (IOException e) {
			Log.e(TAG, "Error initializing server", e);
		}
		setHeadData();
	}
	
	private void setHeadData(){
		//Handle ID3 offsetting
		String file_name = song.getFilePath().toLowerCase(Locale.getDefault());
		// MP4 containers get no leading header bytes. All other files get the 10 extra bytes that
		// are added to Content-Length and the Range offset.
		if (file_name.endsWith("m4a") || file_name.endsWith("mp4")){
			songHeaderSize = NULL_HEADER_SIZE;
		} else {
			songHeaderSize = ID3_HEADER_SIZE;
		}
	}
	
    public void start() {
    	if (this.socket == null) {
            throw new IllegalStateException("Cannot start proxy; it has not been initialized.");
    	}
    	this.thread = new Thread(this);
    	this.thread.start();
    }
    
    public void stop() {
    	isRunning = false;
    	// The partial cache file is deleted whenever the proxy stops.
    	cacheManager.deleteByFilenameAsync(cacheManager.generateTempFileName(song));
    	if (this.thread != null) {
	    	this.thread.interrupt();
	    	try {
				// Waits at most 100 ms, so the thread may still be running when stop() returns.
				this.thread.join(100);
	    	} catch (InterruptedException e) { }
    	}
    }
    
    /**
     * Main method which runs this proxy and connects to the cloud 
     */
    public void run() {
    	setupCaching();
    	while(isRunning) {	
    		// After 6 counted attempts, the last recorded errorMessage is reported and the loop
    		// ends.
    		if (current_attempt > max_retries) {
    			service.onError(errorMessage);
    			isRunning = false;
    		}
    		if (!isRunning) {
    			break;
    		}
			HttpResponse cloudData = startCloudRequest();
			if (cloudData == null) {
				current_attempt += 1;
				continue;
			}
    		if (!isRunning) {
    			break;
    		}
			boolean success = false;
			try{
				success = sendDataToMediaPlayer(cloudData);
			} catch(IOException e) {
				errorMessage = e.getMessage();
				Log.e(TAG, "IO Exception while sending data to media player", e);
			}
			// A true result does not use up an attempt: either bytes were gained, or the stream
			// ended and isRunning is already false. A false result or an exception counts toward
			// max_retries.
			// The first attempt always counts, so every later request resumes.
			if (!success || current_attempt == 1) {
    			current_attempt += 1;
			}
    	}
    	// The stream is over, so the loopback port is given back.
    	try {
    		socket.close();
    	} catch (IOException e) { }
    }
    
    private void setupCaching(){
		if (cacheManager.isCacheEnabled()) {
	    	try {
				file = new File(CacheManager.CACHE_PATH, cacheManager.generateTempFileName(song));
				fileOutput = new FileOutputStream(file);
				cacheOut = new ByteArrayOutputStream();
	    	} catch (FileNotFoundException e){
	    		file = null;
	    	}
		}
    }
    
    /**
     * Start a new request to the cloud
     * @return cloud response, ready for streaming
     */
    private HttpResponse startCloudRequest() {
		if (current_attempt != 1) {
			// Retries may refresh the auth headers, and keep the old ones if none come back.
			if (service.rebuildHeaders()) {
				service.prepareSong(this.song);
				HashMap<String, String> temp_headers = service.getAuthHeader();
	            if (temp_headers != null) {
	            	headers = temp_headers;
	            }
			}
		}
		HttpGet method;
		HttpClient client;
		HttpResponse response;
		if (service.getServiceId().equals("cf")) {
			client = new CustomHttpClient(context);
		}else {
			client = new DefaultHttpClient();
		}
		method = new HttpGet(this.song.getUrl());
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			method.addHeader(entry.getKey(), entry.getValue());
		}
		if (current_attempt != 1) {
			// Resumes where the player left off. The first request skips getId3Length() bytes,
			// e.g. id3Size 2000 plus 10 gives "bytes=2010-". With 0 and 0 no Range header is sent.
			// totalBytesRead counts the stand-in header too, which is not in the file.
			int range = Math.max(totalBytesRead - songHeaderSize, 0) + getId3Length();
			method.addHeader("Range", "bytes=" + range + "-");
		} else {
			if (getId3Length() != 0) {
				method.addHeader("Range", "bytes=" + getId3Length() + "-");
			}
		}
		try {
			if (!isRunning) {
				return null;
			}
			response = client.execute(method);
			if (!isRunning) {
				return null;
			}
		} catch (ClientProtocolException e) {
        	Log.e(TAG, "Client Protocol Exception while connecting to cloud", e);
        	errorMessage = e.getMessage();
			return null;
		} catch (IOException e) {
			errorMessage = e.getMessage();
	    	Log.e(TAG, "IO Exception while connecting to cloud", e);
			response = null;
		}   	
		return response;
	}
    
    /**
     * Prepares the HTTP header string from the cloud headers
     * @param cloud_response
     * @return header string for the media player, or null if the cloud response was not successful
     */
	private String getHeaderForMediaPlayer(HttpResponse cloud_response) {
		StatusLine status_line = cloud_response.getStatusLine();
		// The check is a substring match on the whole status line. A null result makes the caller
		// count a failed attempt.
		if (!cloud_response.getStatusLine().toString().contains("20")){
			//If there was an error getting the header, skip processing it.
			return null;
		}
		HttpResponse duplicate_response = new BasicHttpResponse(status_line);
		duplicate_response.setHeaders(cloud_response.getAllHeaders());
		
		StringBuilder http_response_string = new StringBuilder();
		http_response_string.append(status_line).append("\r\n");
		
    	for (Header header : duplicate_response.getAllHeaders()) {
    		if (header.getName().toLowerCase().contains("content-length")){
    			// The player is told the server length plus songHeaderSize, e.g. 4000000 becomes
    			// 4000010, to cover the header bytes written first.
    			// A resumed answer's length covers only the rest of the file, so the first
    			// answer's length is kept.
    			if (total_length == -1) {
    				total_length = Integer.parseInt(header.getValue())+songHeaderSize;
    			}
    			http_response_string.append(header.getName()).append(": ").append(total_length).append("\r\n");
    		//Skip the rangeable header since we're handling that
    		}else if (header.getName().contains("range") || header.getName().contains("Range")){
    		}else {
    			http_response_string.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
    		}
    	}
    	http_response_string.append("\r\n");
    	return http_response_string.toString();    		
	}
	
	private boolean sendDataToMediaPlayer(HttpResponse cloud_response) throws IOException{
		boolean success = false;
		InputStream data;
		data = cloud_response.getEntity().getContent();
		
		String httpHeaderString = getHeaderForMediaPlayer(cloud_response);
		
    	if (httpHeaderString == null) {
			errorMessage = "Could not process header information - "+cloud_response.getStatusLine().getStatusCode();
			return false;
    	}
		//Accept the media player connection on the first request, or if there is none yet.
		boolean new_player = current_attempt == 1 || this.client == null;
		if (new_player){
			// The player connection is reused across retries, so it sees one continuous stream.
			this.client = this.socket.accept();
		}
		
    	if (this.client == null) {
			errorMessage = "Could not connect to Media Player";
			return false;
    	}
		
		byte[] header_info = httpHeaderString.getBytes();
		// A retry goes on with the body the player is reading, so only a new player gets headers.
		if (new_player) {
			this.client.getOutputStream().write(header_info, 0, header_info.length);
		}
		
		//For a new player, write a stand-in ID3 header, since the requested range
		//starts after the original header and the reported length includes it.
		if (new_player) {
			byte[] id3_data = new byte[ID3_HEADER_SIZE];
			//Note that we're only writing the true size
			id3_data[0] = 0x49;
			id3_data[1] = 0x44;
			id3_data[2] = 0x33;
			id3_data[3] = 0x03;
			// Only songHeaderSize bytes are written, so MP4 files get none. The bytes after index
			// 3 stay zero.
			client.getOutputStream().write(id3_data, 0, songHeaderSize);
			totalBytesRead += songHeaderSize;
		}
		
		// This is 95% of the reported length, e.g. 4000010 gives 3800009. If no Content-Length was
		// ever seen, total_length is -1 and this becomes 0, so prep fires after the first read.
		int next_song_prep_bytes = (int)((float)total_length - ((float)total_length*.05));
		
    	byte[] buff = new byte[50*1024];
    	int n = 0;
		int cache = 0;
    	while (isRunning) {
    		n = data.read(buff, 0, buff.length);
    		if (n == -1){
    			break;
    		}
    		totalBytesRead += n;
			this.client.getOutputStream().write(buff, 0, n);
			if (!nextPrepped){
				if (totalBytesRead > next_song_prep_bytes) {
					service.onPrepNext();
					// This fires at most once per proxy, because nextPrepped is never reset.
					nextPrepped = true;
				}
			}
			if (cacheManager.isCacheEnabled() && file != null){
	    		// isRunning is checked between the cache writes so stop() can end the stream
	    		// quickly. Returning true skips the attempt count, and the loop then exits.
	    		if (!isRunning) {
	    			return true;
	    		}
				cache += n;
				cacheOut.write(buff, 0, n);
				//Flush the cache to file once it exceeds 250000 bytes
				if (cache > 250000) {
		    		if (!isRunning) {
		    			return true;
		    		}
	    			fileOutput.write(cacheOut.toByteArray());
		    		if (!isRunning) {
		    			return true;
		    		}
					cacheOut.flush();
					cacheOut.reset();
					fileOutput.flush();
					cache = 0;
				}
			}
    	}
    	
    	if (n == -1 && totalBytesRead < total_length) {
    		//If our bytes did not increase at all, server has given up.
    		if (previousBytesRead == totalBytesRead) {
        		success = false;
	    	} else {
        		previousBytesRead = totalBytesRead;
        		success = true;
	    	}
    	} else if (n == -1 && cacheManager.isCacheEnabled() && file != null){
			//Pull the rest of the data in the buffer (chances are, there is some)
    		fileOutput.write(cacheOut.toByteArray());
    		// The temp file takes its final cache name only after the full stream has been read.
    		file.renameTo(new File(CacheManager.CACHE_PATH, cacheManager.generateFileName(song)));
    		isRunning = false;
    		success = true;
    	} else {
    		isRunning = false;
    		success = true;
    	}
    	return success;
	}
	
	/**
	 * Get the total playable size of the file we're proxying (including ID3 Headers)
	 * @return length of file
	 */
	public int getContentLength(){
		return total_length;
	}
	
	public void setOffset(int offset) {
		// This seeds the byte count that the retry Range and the progress checks build on.
		totalBytesRead = offset;
	}
	
	private int getId3Length() {
		return song.getId3Size()+songHeaderSize;
	}
	
    public int getPort() {
    	return this.port;
    }
}
