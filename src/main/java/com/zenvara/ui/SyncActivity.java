/*
 * Shows a progress dialog that the user can't cancel while ConnectorService syncs one account,
 * then opens the media list. onCreate both starts and binds the service. Once bound, the
 * connection sets the sync folder and launches a full sync for a new account or an update sync
 * otherwise, unless the service's syncing flag shows one is already running. The service reports
 * progress through local broadcasts, which StatusReceiver turns into dialog text, the completion
 * step, or an error that ends the binding and stops the service.
 */
package com.zenvara.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvara.services.ConnectorService;
import com.gardalia.AccountDetails;
import com.gardalia.AlbumArt;
import com.gardalia.R;
import com.google.analytics.tracking.android.EasyTracker;

public class SyncActivity extends Activity {
	private AccountDetails ad;
	private LocalBroadcastManager broadcast_manager;
	private Dialog progressDialog;
	private boolean new_account;
	private ConnectorService connector;
	private BroadcastReceiver statusReceiver = new StatusReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startpage);
		
		// Both extras are read from getExtras, which returns null when the starting intent carries
		// none, so a missing bundle makes this line throw.
		String accountName = getIntent().getExtras().getString("account_name");
		ad = new AccountDetails(this,accountName);

		new_account = getIntent().getExtras().getBoolean("new_account");
		
		Intent service_intent = new Intent(this,ConnectorService.class);
		service_intent.putExtra("media_page_update", false);
		// The service is started as well as bound, so it keeps running on its own until stopSelf
		// is called after completion or an error.
		startService(service_intent);
		bindService(service_intent,connector_service, Context.BIND_AUTO_CREATE);
		
		broadcast_manager = LocalBroadcastManager.getInstance(this);
		
		// Id 1 is the only dialog. onCreateDialog builds it and keeps it in progressDialog so the
		// receiver can update it.
		showDialog(1);
	}

	@Override
	protected void onStart(){
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Registered once: a resume after a pause must not add it a second time.
		broadcast_manager.unregisterReceiver(statusReceiver);
		broadcast_manager.registerReceiver(statusReceiver, new IntentFilter("com.zenvara.connectorservice.statusupdatelogin"));
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The receiver stays registered through onStop and is removed only here, so updates that
		// arrive while the screen is hidden still reach the dialog.
		broadcast_manager.unregisterReceiver(statusReceiver);
		try {
			// syncComplete or the error path may already have unbound. In that case unbindService
			// throws IllegalArgumentException, which is ignored.
			unbindService(connector_service);
		} catch (IllegalArgumentException e){ }
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.sync_dialog);
		// Only the receiver's completion or error paths close this dialog.
		progressDialog.setCancelable(false);
		progressDialog.setTitle("Initializing...");
		return progressDialog;
	}
	
	private ServiceConnection connector_service = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        connector = ((ConnectorService.LocalBinder)service).getService();	
	        //If we're not already syncing, start a full sync for a new account or an update sync otherwise
	        if (!connector.syncing){
	        	// syncing is a flag shared on the service object. Setting it here stops a later
	        	// connection from starting a second sync.
	        	connector.setSyncFolder(ad, getIntent().getExtras().getString("folder"));
	        	if (new_account){
					connector.syncSongsAsync(ad);
					connector.syncing = true;
	        	} else {
					connector.syncSongsUpdateAsync();
					connector.syncing = true;
	        	}
	        }
	    }
	    public void onServiceDisconnected(ComponentName className) {
	    }
	  };
	  
	  public class StatusReceiver extends BroadcastReceiver {
		  //Respond to intents sent from ConnectorService
			public void onReceive(Context context, Intent intent) {
		    	// Broadcasts are ignored until the service is bound and the dialog exists.
		    	if (connector != null && progressDialog != null && connector_service != null){
	        	//Get intent data
	        	boolean success = intent.getBooleanExtra("success", false);
	        	if (success){
	        		// A successful broadcast either marks the end or carries counters, and any
	        		// missing counter reads as 0. A synced value of 1 switches the title to
	        		// Syncing; any other value shows Scanning.
	        		boolean complete = intent.getBooleanExtra("complete", false);
	        		if (complete){
	        			syncComplete();
	        		} else {
		        		int synced = intent.getIntExtra("synced", 0);
		        		int scanned = intent.getIntExtra("scanned", 0);
		        		int songs_synced = intent.getIntExtra("songs_synced", 0);
		        		int found = intent.getIntExtra("found", 0);
		        		
		        		if (synced == 1){
		        			progressDialog.setTitle("Syncing...");	
		        		} else {
		        			progressDialog.setTitle("Scanning...");
		        		}
	
		        		TextView accounts = (TextView) progressDialog.findViewById(R.id.accounts);
		        		TextView scanned_text = (TextView) progressDialog.findViewById(R.id.scanned_count);
		        		TextView found_text = (TextView) progressDialog.findViewById(R.id.found_count);
		        		TextView synced_text = (TextView) progressDialog.findViewById(R.id.synced_count);
		        		
		        		// The account label stays hidden until a broadcast names an account.
		        		if (intent.getStringExtra("account") != null) {
			        		accounts.setVisibility(View.VISIBLE);
		        			accounts.setText(intent.getStringExtra("account"));
		        		}
		        		
		        		scanned_text.setText(Integer.toString(scanned));
		        		found_text.setText(Integer.toString(found));
		        		synced_text.setText(Integer.toString(songs_synced));
	        		}
	        		
	        	} else {
	        		// On failure the dialog closes, the service's error text is shown, and the
	        		// service is unbound and stopped. The activity itself stays open.
	        		String error = intent.getStringExtra("error");
	        		progressDialog.dismiss();
	        		Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show(); 
	        		try {
	        			unbindService(connector_service);
	        		} catch (IllegalArgumentException e){ }
	        		connector.stopSelf();
	        	}
		    }
			}   
		}
	  
	  public void syncComplete(){
			Toast.makeText(getApplicationContext(), "Sync has completed successfully!", Toast.LENGTH_LONG).show();
			progressDialog.dismiss();

			// The album art scan is started once the sync is done. IllegalThreadStateException
			// from start is ignored, so the move to the media list still happens.
			AlbumArt albumArt = new AlbumArt(null,this,true,null,null);	    	
			if (!albumArt.isAlive()){
		    	try {
		    		albumArt.start();
		    	} catch (IllegalThreadStateException e){
		    		
		    	}
			}
					
			// The media list opens and this activity finishes before the service is unbound and
			// told to stop.
			Intent i = new Intent(this,MediaListActivity.class);
			startActivity(i);
			finish();
			try {
				unbindService(connector_service);
			} catch (IllegalArgumentException e){ }
			connector.stopSelf();
	  }	
}
