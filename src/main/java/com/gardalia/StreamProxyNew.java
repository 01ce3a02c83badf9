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
 * Local HTTP proxy. It fetches a song from the cloud service and relays it to the media player
 * over a loopback socket, optionally caching it, and resumes with Range requests after short
 * reads.
 */
public class StreamProxyNew implements Runnable {
	private final static String TAG = "StreamProxyNew";
	private static final int NULL_HEADER_SIZE = 0;
	private static final int ID3_HEADER_SIZE = 10;
	
	private int port = 0;
	volatile boolean isRunning = true;
	private Thread thread;
	private ServerSocket socket;
	private HashMap<String,String> headers;
	private Song song;
	private CloudMusicPlayer service;
	private Socket client;
	private CacheManager cacheManager;
	private Context context;
	/**
	 * An attempt is counted only when a request fails or a relay fails. run stops once
	 * current_attempt exceeds 6.
	 */
	private int max_retries = 6;
	private int current_attempt = 1;
	private int total_length = -1;
	private int totalBytesRead = 0;
	private int previousBytesRead = 0;
	/**
	 * Number of synthetic header bytes sent ahead of the body: 10, or 0 for m4a/mp4 files.
	 */
	private int songHeaderSize = ID3_HEADER_SIZE;
	private File file = null;
	private FileOutputStream fileOutput = null;
	private ByteArrayOutputStream cacheOut = null;
	
	/**
	 * Must run before start(). If binding the loopback socket fails, socket stays null and start()
	 * throws. Port 0 lets the system pick the port; read it back through getPort().
	 */
	public void init(HashMap<String,String> headers, Song s, CloudMusicPlayer service, CacheManager cacheManager, Context context){
		
		//Set our local variables:    
        this.headers = headers;
        this.song = s;
        this.service = service;        
        this.cacheManager = cacheManager;
        this.context = context;
        
        
        Log.d(TAG, "Starting: " + s.getTitle());
        try {
        	//Start our local socket:
            socket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
            //Set a timeout of ten seconds:
            socket.setSoTimeout(10000);
            //Set the port to be whatever the port the system gives us is:
            port = socket.getLocalPort();
        } catch (UnknownHostException e){
        	Log.e(TAG, "Error initializing server", e);
        } catch (IOException e) {
            Log.e(TAG, "Error initializing server", e);
        }
        
        //Set our song header size here:
		setHeadData();
	}
	
	
	/** 
	 * Sets song header data depending on the file type of the song
	 * */
	private void setHeadData() {
		String fpath = song.getFilePath();
		fpath = fpath.toLowerCase();
		
		// MP4 containers get no fake ID3 prefix.
		if (fpath.endsWith("m4a") || fpath.endsWith("mp4")) {
			songHeaderSize = NULL_HEADER_SIZE;
		}else{
			//default
			songHeaderSize = ID3_HEADER_SIZE;
		}
	}


	public void start(){
		if(socket == null){
			throw new IllegalStateException("Cannot start proxy; it has not been initialized.");
		}
		
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop(){
		
		this.isRunning = false;
    	// Removes the partial temp cache file. Only a completed relay renames it to its final
    	// name.
    	cacheManager.deleteByFilenameAsync(cacheManager.generateTempFileName(song));
    	// The null catch covers caching never having been set up. Streams already closed on
    	// completion close again harmlessly, and the relay keeps its own references to them.
    	try{
    		fileOutput.flush();
    		fileOutput.close();
    		cacheOut.flush();
    		cacheOut.close();
    	}catch(IOException e){
    		
    	}catch(NullPointerException e2){
    		
    	}finally{
    		fileOutput = null;
    		cacheOut = null;
    	}
		
		if(thread != null){
			thread.interrupt();
			try{
				// Waits at most 100 ms, so the thread may still be finishing after stop returns.
				thread.join(100);
			}catch(InterruptedException e){
			}
		}
	}

	@Override
	public void run() {
		this.setupCaching();
		
		// Ends on completion, on stop(), or once current_attempt passes max_retries.
		while (isRunning) {    
			if(current_attempt > max_retries){
				this.isRunning = false;
			}
			if(!isRunning){
				break;
			}
			HttpResponse cloudResponse = startCloudRequest();
			if(cloudResponse == null){
				current_attempt++;
				continue;
			}
			if(!isRunning){
				break;
			}
			
			// sendDataToMediaPlayer returns true both on completion and on a short read that made
			// progress, so neither counts as an attempt.
			// The first attempt is always counted, so every later request resumes.
			boolean retry = true;
			try {
				retry = !sendDataToMediaPlayer(cloudResponse);
			}catch (IOException e) {
				Log.e(TAG, "IO Exception while sending data to media player", e);
				retry = true;
				try {
					// The player's connection is kept for the next attempt to resume on, and closed
					// once the last attempt has failed.
					if (client != null && current_attempt >= max_retries) {
						client.close();
					}
				} catch (IOException e1) {
				}
			}
			if (retry || current_attempt == 1) {
				current_attempt++;
			}
		}
		// The stream is over, so the loopback port is given back.
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
	
	private void setupCaching(){
		
		//check if we have cache set
		if(cacheManager.isCacheEnabled()){
			try {
				file  = new File(CacheManager.CACHE_PATH, cacheManager.generateTempFileName(song));
				fileOutput = new FileOutputStream(file);
				cacheOut = new ByteArrayOutputStream();
			} catch (FileNotFoundException e) {
				file = null;
			}
		}
	}
	
	private HttpResponse startCloudRequest() {
		HttpClient cloudClient = null;
		HttpResponse cloudResponse;
		Log.d(TAG,song.getTitle()+" attempt: "+current_attempt);
		
		//on retries grab new headers if the service needs them rebuilt
		if(current_attempt != 1 && service.rebuildHeaders()){
			service.prepareSong(song); //regenerate headers
			HashMap<String,String> temp_headers = service.getAuthHeader();
			if (temp_headers != null) {
				headers = temp_headers;
			}
		}
		
		if (service.getServiceId().equals("cf")) {
			cloudClient = new CustomHttpClient(context);
		} else { 
			cloudClient = new DefaultHttpClient();
		}

		//Create a request pointed at the song's url
		HttpGet method = new HttpGet(song.getUrl());
		for (Map.Entry<String,String> entry : headers.entrySet()) {
			method.addHeader(entry.getKey(), entry.getValue());
		}
		
		//if this is a retry
		if(current_attempt != 1){
			//pass previously read bytes + id3 header size
			// (less the synthetic bytes, which the file does not hold)
			int range = Math.max(totalBytesRead - songHeaderSize, 0) + getId3Length();
			// For example, an id3 size of 2048 and a header size of 10 give a first request from
			// byte 2058. After the 10 synthetic bytes plus 5000 body bytes, totalBytesRead is 5010
			// and a retry asks from byte 7058.
			method.addHeader("Range", "bytes=" + range + "-");
		}else{
			// First request. Skip the id3 header
			if (getId3Length() != NULL_HEADER_SIZE){
				// For m4a/mp4 with an id3 size of 0, no Range header is sent at all.
				method.addHeader("Range", "bytes=" + getId3Length() + "-");
			}
		}
		
		//return the response whether or not it was successful
		try {
			// Checked on both sides of the blocking execute, so a stop() during connect returns
			// null without relaying anything.
			if(!isRunning){
				return null;
			}
			cloudResponse = cloudClient.execute(method);
			if(!isRunning){
				return null;
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "Client Protocol Exception while connecting to cloud", e);
			cloudResponse = null;
		} catch (IOException e) {
			Log.e(TAG, "IO Exception while connecting to cloud", e);
			cloudResponse = null;
		}
		
		return cloudResponse;
	}
	
	private String getHeaderForMediaPlayer(HttpResponse cloudResponse){
		StatusLine line = cloudResponse.getStatusLine();
		// Any status line containing "20" counts as success, and the player always sees 200 OK,
		// even for a partial response.
		if (cloudResponse.getStatusLine().toString().contains("20")) {
			StringBuilder httpString = new StringBuilder();				
			HttpResponse responseForMP = new BasicHttpResponse(line);
			responseForMP.setHeaders(cloudResponse.getAllHeaders());
			
			//Create a response for the MediaPlayer
			httpString.append("HTTP/1.1 200 OK");
			httpString.append("\r\n");
			
			for(Header h : responseForMP.getAllHeaders()){
				// Matching uses contains, so any header name containing "Range", including
				// Content-Range, is dropped below.
				if( h.getName().toLowerCase().contains("content-length") ){
					// Content-Length grows by songHeaderSize to cover the synthetic prefix, e.g.
					// 5000000 plus 10 gives 5000010. This also sets total_length, which decides
					// whether a short read is resumed.
					// A resumed answer's length covers only the rest of the file, so the first
					// answer's length is kept.
					if (total_length == -1) {
						total_length = Integer.parseInt(h.getValue())+songHeaderSize;
					}
					httpString.append(h.getName() + ": " + total_length + "\r\n");
					Log.d(TAG,"total length: "+total_length+" song header size: "+songHeaderSize);
				}else if( h.getName().contains("range") || 
					h.getName().contains("Range")
				){
				//do nothing
				}else{
					httpString.append(h.getName() + ": " + h.getValue() + "\r\n");
				}
			
			}
			httpString.append("\r\n");
			
			return httpString.toString();
			
		}else{
			return null;
		}
	}
	
	private boolean sendDataToMediaPlayer(HttpResponse cloudResponse) throws IOException {
		InputStream data = cloudResponse.getEntity().getContent();
		String httpHeaderString = getHeaderForMediaPlayer(cloudResponse);
		Log.d(TAG,"headerstring: "+httpHeaderString);
		if (httpHeaderString == null) {
			// Not a success: counted as a failed attempt.
			return false;
		}
	
		//accept the media player's connection on the first attempt
		// (or later, while there is none yet)
		boolean newPlayer = current_attempt == 1 || client == null;
		if(newPlayer){
			// Only a new player's connection is accepted; retries keep writing to the
			// same socket. accept gives up after the 10 second timeout if no player connects.
			client = socket.accept();
		}
		if (client != null) {
			//Send everything to the MediaPlayer:
			byte[] header_info = httpHeaderString.getBytes();
			// a retry goes on with the body the player is reading
			if(newPlayer){
				client.getOutputStream().write(header_info, 0, header_info.length);
			}
			
			// ...And all we may need to give it some header information
			if(newPlayer){
				// Only the first four bytes are set and the remaining six stay zero. For m4a/mp4
				// songHeaderSize is 0, so nothing is written.
				byte[] songRawHeaderHex = new byte[ID3_HEADER_SIZE];
				songRawHeaderHex[0] = 'I';
				songRawHeaderHex[1] = 'D';
				songRawHeaderHex[2] = '3';
				songRawHeaderHex[3] = 3;
				client.getOutputStream().write(songRawHeaderHex, 0, songHeaderSize);
				// Counts the prefix, so both the Range offset and the comparison with total_length
				// include it.
				totalBytesRead += songHeaderSize;
			}

			//and now the stream it can read
			// The cache stream fields are copied once, so a stop() that closes and nulls them
			// meanwhile leaves closed streams here, never null ones.
			FileOutputStream fileOutput = this.fileOutput;
			ByteArrayOutputStream cacheOut = this.cacheOut;
			int bytesRead = 0;
			int cacheBuf = 0;
			byte buff[] = new byte[ 1024 * 50 ];
			
			while( (isRunning) && (bytesRead = data.read( buff, 0, buff.length ) ) != -1) {
				totalBytesRead += bytesRead;
				client.getOutputStream().write( buff, 0, bytesRead );
				
				//does the user even want cache set? if so, write to file and make sure we havent already finished
				if(cacheManager.isCacheEnabled() && file != null){
					if(!isRunning){
						return true;
					}
					cacheBuf += bytesRead;
					
					// Cache data builds up in memory and goes to the file once more than 250000
					// bytes are buffered, which bounds memory use.
					cacheOut.write(buff,0,bytesRead);
					if(cacheBuf > 250000){
						if(!isRunning){
							return true;
						}
						fileOutput.write(cacheOut.toByteArray());
						if(!isRunning){
							return true;
						}
						cacheOut.flush();
						cacheOut.reset();
						fileOutput.flush();
						cacheBuf = 0;
					}
				}
			}
			
			Log.d(TAG,song.getTitle()+" totalBytesRead:"+totalBytesRead+" id3:"+getId3Length()+" total_length:"+total_length);
			// A stream that ends before total_length is resumed. An end with no progress since the
			// previous short read counts as a failed attempt.
			if(bytesRead == -1 && totalBytesRead < total_length) {
				//keep trying
				if(previousBytesRead == totalBytesRead){
					//we are same, error out
					return false;
				}else{
					//continue let song try again
					previousBytesRead = totalBytesRead;
					return true;
				}
			}else {
			//if we are here because we either finished the song OR have more data to read, no error
				//check if its cache and rename the file
				if (bytesRead == -1 && cacheManager.isCacheEnabled() && file != null) {
					// Writes the remaining buffered bytes before renaming the temp file to the
					// song's final cache name. Only a stream read to its end (bytesRead -1) is
					// written and renamed, not one whose isRunning went false mid-loop.
					fileOutput.write(cacheOut.toByteArray());
					fileOutput.flush();
					fileOutput.close();
					fileOutput = null;
					cacheOut.flush();
					cacheOut.close();
					cacheOut = null;
					file.renameTo(new File(CacheManager.CACHE_PATH, cacheManager.generateFileName(song)));
				}
			
				//end
				isRunning = false;
				Log.d(TAG,song.getTitle()+" finished");
				client.getOutputStream().flush();
				// The player's request is read first: closing with it unread would reset the
				// connection and drop what the player has not yet received.
				client.getInputStream().skip(client.getInputStream().available());
				client.close();
				return true;
			}
		}else{
			return false;
		}
	}
	
	public int getContentLength(){
		return total_length;
	}

	/**
	 * Sets totalBytesRead, which the retry Range offset builds on.
	 */
	public void setOffset(int skipBytes) {
		totalBytesRead = skipBytes;
	}
	
	/**
	 * Determines the amount of body length plus the id3 header
	 *
	 * @return The data's ID3 length
	 */
	private int getId3Length() {
		// For example, an id3 size of 2048 plus a header size of 10 gives 2058.
		return song.getId3Size() + songHeaderSize;
	}

	public int getPort(){
		return port;
	}
	
}
