/*
 * Shows a non-cancelable progress dialog while a bound ConnectorService syncs one account's songs,
 * and updates that dialog from local status broadcasts. onCreate reads the account extras, then
 * both starts and binds the service. Once binding connects, the connection starts a full or update
 * sync unless the service is already syncing. The receiver fills in the counts as they arrive. On
 * completion it shows a toast, starts an AlbumArt thread, opens the media list, and stops the
 * service. On an error it shows the message and stops the service.
 */
package com.gardalia;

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
import com.google.analytics.tracking.android.EasyTracker;

public class SyncActivity extends Activity{
    
	private BroadcastReceiver statusReceiver = new StatusReceiver();
	private AccountDetails ad;
	/**
	 * True starts a full sync through syncSongsAsync; false starts an update through
	 * syncSongsUpdateAsync.
	 */
	private boolean new_account;
	/**
	 * Null until the binding connects, so the receiver drops any broadcast that arrives earlier.
	 */
	private ConnectorService connector;
    private LocalBroadcastManager broadcast_manager;
    private Dialog progressDialog;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startpage);
			
		// Requires the extras account_name and new_account, plus folder in
		// onServiceConnected. A missing extras bundle throws here.
		ad = new AccountDetails(this,getIntent().getExtras().getString("account_name"));
		ad.setAccountName(getIntent().getExtras().getString("account_name"));
		new_account = getIntent().getExtras().getBoolean("new_account");
		
		Intent service_intent = new Intent(SyncActivity.this,ConnectorService.class);
		service_intent.putExtra("media_page_update",false);
		// Started as well as bound, so unbinding alone does not end the service; only
		// connector.stopSelf does.
		startService(service_intent);
	    bindService(service_intent,connector_service,Context.BIND_AUTO_CREATE);
	    
		broadcast_manager = LocalBroadcastManager.getInstance(this);
		// Any id reaches onCreateDialog, which builds progressDialog; the receiver ignores
		// broadcasts until this has run.
		showDialog(1);
		
		
	}
  
	@Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    
	@Override
	public void onResume(){
		super.onResume();
		// Progress arrives as local broadcasts on this action.
		// Registered once: a resume after a pause must not add it a second time.
		broadcast_manager.unregisterReceiver(statusReceiver);
		broadcast_manager.registerReceiver(statusReceiver, new IntentFilter("com.zenvara.connectorservice.statusupdatelogin"));
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		broadcast_manager.unregisterReceiver(statusReceiver);
		// The service may already be unbound by syncComplete or an error broadcast, and unbinding
		// twice throws IllegalArgumentException, which is swallowed here.
		try{
			unbindService(connector_service);
		}catch(IllegalArgumentException e){
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.sync_dialog);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Initializing...");
        return progressDialog;
    }

    
	public void syncComplete(){
		Toast.makeText(getApplicationContext(), "Sync has completed successfully!",Toast.LENGTH_LONG).show();
		progressDialog.dismiss();
		
		// The catch around start covers a thread that has already been started.
		AlbumArt albumArt = new AlbumArt(null,this,true,null,null);
		if(!albumArt.isAlive()){
			try{
				albumArt.start();
			}catch(IllegalThreadStateException e){
				//do nothing
			}
		}
		
		Intent i = new Intent(SyncActivity.this, MediaListActivity.class);
		startActivity(i);
		SyncActivity.this.finish();
		
		// onDestroy unbinds again after finish; the second unbind throws IllegalArgumentException
		// and is caught there.
		try{
			unbindService(connector_service);
		}catch(IllegalArgumentException e){
		}
		connector.stopSelf();
	}
	
   
	public class StatusReceiver extends BroadcastReceiver {
		
		public StatusReceiver() {
            super();
		}
        
		@Override
        public void onReceive(Context context, Intent intent) {
        	// Both checks guard the dialog updates and the stopSelf calls below against a service
        	// or dialog not yet set up.
        	if(connector == null || progressDialog == null)return;
        	if(connector_service == null)return;
        	
        	boolean success = intent.getBooleanExtra("success", false);
        	if(success){
        		boolean complete = intent.getBooleanExtra("complete", false);
        		if(complete){
	            	syncComplete();
	            }else{
	            	int synced = intent.getIntExtra("synced", 0);
	            	int scanned = intent.getIntExtra("scanned", 0);
	            	int songs_synced = intent.getIntExtra("songs_synced", 0);
	            	int found = intent.getIntExtra("found", 0);
	            	// Only a synced value of 1 shows Syncing; any other value, including 0 when
	            	// the extra is absent, shows Scanning.
	            	if(synced == 1){
	            		progressDialog.setTitle("Syncing...");
	            	}else{
	            		progressDialog.setTitle("Scanning...");
	            	}
	            	TextView accounts = (TextView)progressDialog.findViewById(R.id.accounts);
	            	TextView scanned_text = (TextView)progressDialog.findViewById(R.id.scanned_count);
	            	TextView found_text = (TextView)progressDialog.findViewById(R.id.found_count);
		    		TextView synced_text = (TextView)progressDialog.findViewById(R.id.synced_count);
		    		
		    		// The account label is made visible only when the extra is present; otherwise
		    		// it keeps the visibility from its layout.
		    		if(intent.getStringExtra("account") != null){
	            		accounts.setVisibility(View.VISIBLE);
	            		accounts.setText(intent.getStringExtra("account"));
	            	}
	            	
		    		scanned_text.setText(Integer.toString(scanned));
	            	found_text.setText(Integer.toString(found));
		    		synced_text.setText(Integer.toString(songs_synced));
	            }
            }else{
            	String error = intent.getStringExtra("error");
            	// Any broadcast without success true, including one with no success extra, is
            	// handled as a failure.
            	progressDialog.dismiss();
            	Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            	
            	try{
            		unbindService(connector_service);
            	}catch(IllegalArgumentException e){
            	}
        		connector.stopSelf();
            }
        }
    }
	
	private ServiceConnection connector_service = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	connector = ((ConnectorService.LocalBinder)service).getService();
        	
        	// The syncing flag is set right after a sync starts, so a sync already running, for
        	// example one started from the media list, is not started a second time.
        	if(!connector.syncing){ //non media_list intiated sync
        	//attempt to start the sync
            	connector.setSyncFolder(ad,getIntent().getExtras().getString("folder"));
            	
            	if(new_account){
            		connector.syncSongsAsync(ad);
            		connector.syncing = true;
            	}else{
            		connector.syncSongsUpdateAsync();
            		connector.syncing = true;
            	}
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    	
    };
	
}
