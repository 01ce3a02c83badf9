package com.zenvara.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvara.clouds.CloudFactory;
import com.zenvara.database.AccountsDb;
import com.zenvara.database.CloudServiceDb;
import com.zenvara.database.MusicDb;
import com.zenvara.ui.MediaListActivity;
import com.zenvara.ui.SyncActivity;
import com.zenvara.util.DeviceIdUtil;
import com.zenvara.util.Notifier;
import com.gardalia.AccountDetails;
import com.gardalia.ZenvaRa;
import com.gardalia.CloudMusicPlayer;
import com.gardalia.ConnectorJsonParser;
import com.gardalia.R;
import com.gardalia.Song;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectorService extends Service {
	// connector service status updates (Broadcast Intent key)
	public static final String STATUS_UPDATE_MEDIA = "com.zenvara.connectorservice.statusupdatemedia";
	public static final String STATUS_UPDATE_LOGIN = "com.zenvara.connectorservice.statusupdatelogin";
	private static final int CONN_NOTIFY_ID = 2; 
	private static final String DEFAULT_ENCODING = "UTF-8";
	
	private AccountsDb accountsDb;
	private LocalBroadcastManager broadcast_manager;
	private CloudServiceDb csDb;
	private MusicDb musicDb;
	
	private boolean media_page_update = false;
	public boolean syncing = false;

	
	private ConnectorJsonParser json_parser;
	private NotificationManager notification_manager;
	
	private String returned_data;
	private static final int WAIT_TIME = 5000;

	
	@Override
	public void onCreate() {
		musicDb = new MusicDb( (( ZenvaRa ) getApplication() ).getDbHelper() );
		accountsDb = new AccountsDb( (( ZenvaRa ) getApplication() ).getDbHelper() );
		csDb = new CloudServiceDb( (( ZenvaRa ) getApplication() ).getDbHelper() );
		json_parser = new ConnectorJsonParser();
		
		// for sending broadcast messages to other components of the application
		broadcast_manager = LocalBroadcastManager.getInstance(this);
		
		notification_manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// run when the service is started
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		media_page_update = intent.getBooleanExtra("media_page_update", true);
		
		// ability to start foreground and background
		Notifier.turnOnForeground(this, CONN_NOTIFY_ID, notification_manager,
				getNotification());
		// the system does not restart the service after killing it
		return Service.START_NOT_STICKY;
	}

	// run when the service is stopped
	@Override
	public void onDestroy() {
		// stop the trigger to run in foreground
		Notifier.turnOffForeground(this, CONN_NOTIFY_ID, notification_manager);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// interface from which the clients can make use of the service's
	// functionality
	public class LocalBinder extends Binder {
		// return the local instance of ConnectorService so clients can call
		// the public methods
		public ConnectorService getService() {
			return ConnectorService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	// variable for the host url
	private String api_base_url = System.getProperty("connector.url", "https://api.musicsync.example/1.4.0/provider");

	//returns a boolean indicating whether the account creds were valid
	public boolean checkLogin(AccountDetails ad,
			boolean create_acct, boolean toast_on_error) {
		String login_params = getJsonLoginCreds(ad, null);
		
		try {
			login_params = URLEncoder.encode(login_params, DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {}
		
		// constructs the query
		String url = api_base_url + "/checklogin/create_acct/" + create_acct
				+ "/params/" + login_params;

		// attempt to login to an account
		String data = queryRestServer(url);

		boolean success = data.trim().equals("true");

		if (!success && toast_on_error) {
			sendError(getString(R.string.toast_login_error));
		}

		return success;
	}

	
	//returns a boolean indicating whether the sync folder was updated successfully
	public boolean setSyncFolder(AccountDetails ad, String folder) {
		String login_params = getJsonLoginCreds(ad, null);
		
		try {
			login_params = URLEncoder.encode(login_params, DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {}
		try {
			folder = URLEncoder.encode(folder, DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {}
		
		// constructs the query
		String url = api_base_url + "/setsyncfolder/params/" + login_params
				+ "/sync_folder/" + folder;

		// attempt to sync the folder
		String data = queryRestServer(url);

		boolean success = data.trim().equals("true");

		if (!success) {
			sendError(getString(R.string.sync_error_set_sync_folder));
		}

		return success;
	}

	// syncs all the songs of the given account asynchronously
	public void syncSongsAsync(final AccountDetails ad) {
		Thread sync = new Thread(new Runnable() {
			public void run() {
				// only syncs select account
				if (getSongs(ad, 0)) {
					// sync completed; a refused sync has sent its error instead
					sendSuccess(true, null, 1, -1, -1, -1);
				}
			}
		});

		sync.start();
	}

	// syncs new songs of all stored accounts asynchronously
	public void syncSongsUpdateAsync() {
		Thread update = new Thread(new Runnable() {
			public void run() {
				AccountDetails ad;
				Cursor accounts = accountsDb.getAllCloudAccounts();

				if (accounts.getCount() != 0) {
					accounts.moveToFirst();

					int count = 1;

					// loop through the data retrieved from the query
					while (!accounts.isAfterLast()) {
						String accountName = accounts.getString(accounts
								.getColumnIndexOrThrow("account_name"));
						ad = new AccountDetails(ConnectorService.this, accountName);

						String acct_msg = getString(R.string.sync_update) + " "
								+ count + " " + getString(R.string.sync_of) + " "
								+ accounts.getCount();
						
						// retrieves the current number of songs in the account
						int current_songs = musicDb.getSongCount(accountName);
						// sends the message of which account is being synced
						sendSuccess(false, acct_msg, 0, 0, 0, 0);
						
						getSongs(ad, current_songs);

						// increase the count for each account
						count++;
						// go to the next account
						accounts.moveToNext();
					}

					// must close the cursor
					accounts.close();

					// sync completed
					sendSuccess(true, null, 1, -1, -1, -1);

				} else {
					sendError(getString(R.string.toast_no_accounts));
				}
			}
		});

		update.start();
	}

	/*
	 * Create all the necessary data to communicate with the rest server. Words
	 * are encoded using UTF-8. Perform a full sync of stats and songs. Uses
	 * helper methods to parse the returned JSON data.
	 */
	private boolean getSongs(AccountDetails ad, int current_song_count) {
		String login_params = getJsonLoginCreds(ad, null); // creates the JSON
															// array
		try {
			login_params = URLEncoder.encode(login_params, DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {}
		
		// sync doesn't work unless it is initialized
		boolean init_success = initSync(login_params);

		if (init_success) {
			try {
				Thread.sleep(1250);
			} catch (InterruptedException e) {}

			// constructs the query
			String url;
			
			// amount of songs synced
			int songs_synced = 0;

			// True if the sync is complete
			boolean complete = false;
			
			// loops through the query until the server finishes data synchronization
			while (!complete) {
				url = api_base_url + "/getdata/params/" + login_params;
				
				// receive the response string
				returned_data = queryRestServer(url);
				
				Map<String, Integer> stats = json_parser.decodeStats(returned_data);

				int synced = stats.get("synced").intValue();
				int scanned = stats.get("files_scanned").intValue();
				int not_synced = stats.get("not_synced").intValue();
				int found = stats.get("songs_found").intValue() - current_song_count;

				// decodes the JSON string to parse the songs and store
				Map<String, ArrayList<Song>> songs = json_parser.decodeSongs(ad,
						returned_data);
				
				// obtain added songs
				int num_added = songs.get("added").size();
				
				// add new songs to the database
				if (num_added > 0) {
					musicDb.addSongs(songs.get("added"));
					songs_synced += songs.get("added").size();
				}
				
				// removes songs from the library
				if (songs.get("removed").size() > 0) {
					musicDb.removeSongs(songs.get("removed"));
				}
				
				if(found < 0)
					found = 0;
				
				if(found < songs_synced)
					found = songs_synced;
				
				// sync not completed, send the stats collected
				sendSuccess(false, null, synced, scanned, songs_synced, found);

				// if the server is done syncing the correct files
				if ((synced == 1) && (not_synced == 0)) {
					complete = true;
				} else if (num_added == 0) {
					// sleep for the delay period if no songs were added
					try {
						Thread.sleep(WAIT_TIME);
					} catch (InterruptedException e1) {}
				}
			}
			return true; // sync successful
		} else {
			return false;
		}
	}

	
	/**
	 * function to initialize sync
	 * 
	 * @param login_params, the URL-encoded JSON login credentials
	 * @return if the server successfully initialized its sync module
	 */
	private boolean initSync(String login_params) {
		String url = api_base_url + "/initsync/params/" + login_params;
		String returned_data = queryRestServer(url);
		boolean success;
		
		if (!returned_data.trim().equals("true")) {
			sendError(getString(R.string.sync_init_error));
			success = false;
		} else {
			success = true;
		}
		return success;
	}

	
	/**
	 * function to remove an entire cloud (of songs) associated with a certain login 
	 * 
	 * @param ad, AccountDetails object for the specific cloud associated to be deleted
	 * @return if the server successfully deleted the cloud
	 */
	public boolean deleteSongs(AccountDetails ad, Context context) {
		// check is the csDb has been set
		if (csDb == null) {
			csDb = new CloudServiceDb( (( ZenvaRa ) context.getApplicationContext() ).getDbHelper() );
		}
		
		String login_params = getJsonLoginCreds(ad, context);
		
		try {
			login_params = URLEncoder.encode(login_params, DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		
		String url = api_base_url + "/deletedata/params/" + login_params;
		String data = queryRestServer(url);

		boolean success = data.trim().equals("true");

		return success;
	}

	/**
	 * function to control the change of an old login to a new login 
	 * 
	 * @param ad, AccountDetails object holding the updated account
	 * @param old_account, the previous login value
	 * @param context
	 * @return if the server successfully updated the account
	 */
	public boolean updateAccountInfo(AccountDetails ad, String old_account, Context context) {
		// check is the csDb has been set
		if (csDb == null) {
			csDb = new CloudServiceDb( (( ZenvaRa ) context.getApplicationContext() ).getDbHelper() );
		}
		
		String login_params = getJsonLoginCreds(ad, context); // generate the JSON object from the supplied parameters
		
		CloudMusicPlayer service = CloudFactory.getService(ad.getServiceId(), this);
		String new_login = service.getLoginValue(ad);

		try {
			login_params = URLEncoder.encode(login_params, DEFAULT_ENCODING);
			if (new_login != null) {
				new_login = URLEncoder.encode(new_login, DEFAULT_ENCODING);
			}
			if (old_account != null) {
				old_account = URLEncoder.encode(old_account, DEFAULT_ENCODING);
			}
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		
		String url = api_base_url + "/updateaccount/params/" + login_params + "/new_login/" + new_login + "/old_login/" + old_account;
		
		String data = queryRestServer(url);

		boolean success;
		
		if (data.trim().equals("true")) {
			success = true;
		} else {
			sendError(getString(R.string.sync_update_error));
			success = false;
		}
		
		return success;
	}

	
	// from a URL, the method returns the corresponding JSON string
	private String queryRestServer(String url) {
		String result = "";
		
		// Send data
		try {
			String fixedUrl = url.replace("+","%20");
			
			// creates a http client
			HttpClient httpClient = new DefaultHttpClient();
			// creates local execution context
			HttpContext localContext = new BasicHttpContext();
			// creates a http get request
			HttpGet httpGet = new HttpGet(fixedUrl);

			// after executing the request parse the response and return the
			// data as a string
			HttpResponse response = httpClient
					.execute(httpGet, localContext);

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));

			String line;
			
			while ((line = reader.readLine()) != null) {
				result += line + "\n";
			}
			reader.close();
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			System.out.print(e);
		}
		
		return result.trim();
	}

	/*
	 * Takes AccountDetails to construct and return a JSON string of login
	 * credientals.
	 */
	private String getJsonLoginCreds(AccountDetails ad, Context ctx) {
		if (ctx == null) {
			ctx = this;
		}
		
		JSONObject accounts = new JSONObject();
		JSONObject login_creds = new JSONObject();

		String device_id = DeviceIdUtil.getDeviceId(ctx);

		CloudMusicPlayer service = CloudFactory.getService(ad.getServiceId(), ctx);
		String json = service.getJsonLoginCreds(ad, device_id);

		if (json.equals("false")) {
			
			for (Map.Entry<Integer, HashMap<String, String>> id : ad.getFields()
					.entrySet()) {
				for (Map.Entry<String, String> entry : id.getValue().entrySet()) {
					String backend_name = csDb
							.getBackendNameFromId(id.getKey());
					String value = entry.getValue();

					try {
						login_creds.put(backend_name, value);
					} catch (JSONException e) {}
				}
			}

			// Try to add all items to the JSON object
			try {
				login_creds.put("account_name", ad.getAccountName());
				login_creds.put("device_id", device_id);
				accounts.put(ad.getServiceId(), login_creds);
			} catch (Exception e) {}

			json = accounts.toString();
		}

		return json;
	}

	/******
	 * Intent Sending Methods.
	 ******/

	private void sendError(String message) {
		// create an intent for the broadcast
		Intent statusBroadcast;
		if(media_page_update) {
			 statusBroadcast = new Intent(STATUS_UPDATE_MEDIA);
		} else {
			 statusBroadcast = new Intent(STATUS_UPDATE_LOGIN);
		}
		

		// add extras to the intent for the listeners
		statusBroadcast.putExtra("success", false);
		statusBroadcast.putExtra("error", message);

		// broadcast the intent
		broadcast_manager.sendBroadcast(statusBroadcast);
	}

	private void sendSuccess(boolean complete, String account, int synced,
			int scanned,int songs_synced, int found) {
		// create an intent for the broadcast
		Intent statusBroadcast;
		if(media_page_update) {
			 statusBroadcast = new Intent(STATUS_UPDATE_MEDIA);
		} else {
			 statusBroadcast = new Intent(STATUS_UPDATE_LOGIN);
		}
		
		
		// add extras to the intent for the listeners
		statusBroadcast.putExtra("success", true);
		statusBroadcast.putExtra("complete", complete);
		statusBroadcast.putExtra("synced", synced);
		statusBroadcast.putExtra("scanned", scanned);
		statusBroadcast.putExtra("songs_synced", songs_synced);
		statusBroadcast.putExtra("found", found);
		statusBroadcast.putExtra("account", account);

		// broadcast the intent
		broadcast_manager.sendBroadcast(statusBroadcast);
	}
	
	/******
	 * Foreground Service Methods.
	 ******/

	// method for getting a notification to move the Service to the foreground
	// pre-condition: nil
	// post-condition: returns a notification that links back to the media list
	// or sync screen
	public Notification getNotification() {
		// initializes the notification
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, null, when);
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// defines the activity to launch
		Intent notification_intent;
		if(media_page_update) {
			notification_intent = new Intent(this, MediaListActivity.class);
		} else {
			notification_intent = new Intent(this, SyncActivity.class);
		}
		
		notification_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notification_intent, 0);

		// initializes the notification layout
		notification.setLatestEventInfo(this, "ZenvaRa",
				getString(R.string.sync_syncing), contentIntent);

		return notification;
	}
}
