/*
 * Decides where each launch goes. If a database upgrade is pending, it runs on a background thread
 * behind a blocking progress dialog. A first launch shows a data-usage prompt. Any other launch
 * starts the local media scan, then either shows a rating prompt or opens the media list. The
 * access time is read early in onCreate and written at its end on every launch, so only the very
 * first launch sees zero. onStart reports that first access to analytics, and a cache cleanup
 * thread starts whichever branch is taken.
 */
package com.gardalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvara.clouds.LocalMedia;
import com.zenvara.database.AccountsDb;
import com.zenvara.database.CloudServiceDb;
import com.zenvara.database.DbHelper;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.util.AppRater;
import com.zenvara.util.FileUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.Arrays;

public class FirstStartActivity extends Activity{
	DbHelper dbHelper;
	SharedPrefsDb sharedPrefs;
	/**
	 * Upgrade level written once an upgrade finishes. needsUpdating compares the stored
	 * "lastUpdateVersion" against it, so any install that has databases and a stored value below
	 * it goes through the upgrade.
	 */
	private final static int UPDATE_VERSION = 6; 
	private Tracker tracker;
    ProgressDialog pd;
    // Read in onCreate, before this launch's access time is written.
    private boolean firstAccess;
    
    @Override
	protected void onStart(){
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();

		// Record if this is the first access of the app
		if (firstAccess){
			tracker.trackEvent("Welcome", "New User", "First Access", 0L);
			// Cleared so that later onStart calls on the same instance, such as returning from
			// another screen, do not report the first access again.
			firstAccess = false;
		}
		

	}
	
	@Override
	protected void onStop(){
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		//setup what the screen looks like	
		setContentView(R.layout.startpage);

		//setup database
		dbHelper = ((ZenvaRa)getApplication()).getDbHelper();
		sharedPrefs = new SharedPrefsDb(((ZenvaRa) this.getApplication()).getDbHelper());
		// Read here because the current time is written further down in this method. A missing key
		// yields 0, which marks an app never opened before.
		firstAccess = sharedPrefs.getLong("lastAccessTime", 0) == 0;
		// The upgrade check comes first, so an install that needs upgrading upgrades even when no
		// access time was ever stored.
		if (needsUpdating()){	
			// Indeterminate and not cancelable, so the user waits until update_handler dismisses
			// it.
			pd = ProgressDialog.show(this, getString(R.string.upgrade_header),
                    getString(R.string.upgrade_body), true, false);
			// The handler was created with this activity on the UI thread, so its handleMessage
			// runs there and may touch views and start activities.
			Thread thread = new Thread(new AppUpgrade(this, update_handler));
	        thread.start();
		}
		else if (sharedPrefs.getLong("lastAccessTime", 0) == 0) {
			// First launch with no upgrade pending: this activity stays open behind the data-usage
			// prompt until a button is pressed.
			showDialog();
		}
		else{
		   	//start the scanner in the background
			LocalMedia lm = new LocalMedia(this);
			lm.startUpdate();
			// Once the rating dialog is shown, it handles navigation: each of its buttons opens
			// the media list and finishes this activity.
			if(AppRater.showRater(this)){
				showRateDialog();
			}
			else{
				Intent i = new Intent(this, MediaListActivity.class);
		     	startActivity(i);
		     	finish();
			}
		}
		// Written on every launch, whichever branch ran above, and only after all the reads of
		// this key.
		this.sharedPrefs.put("lastAccessTime", 
				Long.toString(System.currentTimeMillis()));
		//Cache setup runs off the UI thread
		Thread cacheDir = new Thread(new Runnable() {
			   @Override
			   public void run() {
				   // Create the cache directory and any parents that are needed
				   FileUtil.createFolderIfNotExists(CacheManager.CACHE_PATH, true);
				   
				   CacheManager cacheManager = new CacheManager(FirstStartActivity.this);
				   cacheManager.cleanTempCache();
			   }
			});
		cacheDir.start();
		
	}
	//Method for handling processing after Update is succesfull
	final Handler update_handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		//Start the scanner
    		LocalMedia lm = new LocalMedia(FirstStartActivity.this);
			lm.startUpdate();
	    	//Sending them to the music screen
			Intent i = new Intent(FirstStartActivity.this, MediaListActivity.class);
	     	startActivity(i);
	     	finish();
	     	// Stored only when a message arrives, so until then needsUpdating keeps returning true
	     	// on later launches.
	     	sharedPrefs.put("lastUpdateVersion", 
	    			Integer.toString(UPDATE_VERSION));
	     	// pd exists here because it is created in the only branch that hands this handler to
	     	// AppUpgrade.
	     	pd.dismiss();
    	}
    };
	
	private void showDialog(){
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.alert_datausage_title)
		.setMessage(R.string.alert_datausage_description)
		.setPositiveButton(R.string.alert_datausage_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				dialog.cancel();
	    		//Sending them to the accountsActivity
	    		Intent i = new Intent(FirstStartActivity.this, SelectServiceActivity.class);
	        	// This activity is not finished here, so the service selection screen opens on top
	        	// of it.
	        	startActivity(i);
	        	
	        	LocalMedia lm = new LocalMedia(FirstStartActivity.this);
	    		lm.startUpdate();
	        	
			    new AccountsDb(dbHelper);
			    new CloudServiceDb(dbHelper);
			    
			}

		})
		.setNegativeButton(R.string.alert_datausage_deny, new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int whichButton) {
	    	// Declining starts no scan. lastAccessTime was already written in onCreate, so the
	    	// next launch skips this prompt.
	    	finish();
		 }
		})
	    .show();
	}
	/**
	 * If the upgrade number has not been updated
	 * and old Db's are present, the app needs updating.
	 */
	private boolean needsUpdating(){
		boolean result = false;
		// A missing key reads as 0, which is below UPDATE_VERSION of 6. A fresh install therefore
		// reaches the database check and avoids the upgrade only by having no databases.
		if (this.sharedPrefs.getInt("lastUpdateVersion", 
    			0) <  UPDATE_VERSION){
			// check both new db names and old
			String[] databases = databaseList();
			// Each name pair must be complete: "accounts" without "music" counts as no old
			// databases. For example, a list holding "accounts.db" and "music.db" makes hasNewDbs
			// true, so the result is true.
			boolean hasOldDbs = Arrays.asList(databases).contains("accounts");
			hasOldDbs &= Arrays.asList(databases).contains("music");
			boolean hasNewDbs = Arrays.asList(databases).contains("accounts.db");
			hasNewDbs &= Arrays.asList(databases).contains("music.db");
			if (hasOldDbs | hasNewDbs){
				result = true;
			}
		}
		
		return result;
	}
	 public void showRateDialog(){
		  
		  // The dialog is built in code, with three buttons stacked vertically. Each button
		  // dismisses the dialog, opens the media list and finishes this activity.
		  final Dialog dialog = new Dialog(this);
		  dialog.setTitle(R.string.rate_zenvara);
		  
		  LinearLayout ll = new LinearLayout(this);
		  ll.setOrientation(LinearLayout.VERTICAL);
		  ll.setPadding(20, 20, 20, 20); 
		  
		  TextView tv = new TextView(this);
		  tv.setText(R.string.rate_prompt);
		  tv.setWidth(240);
		  tv.setPadding(4, 0, 4, 10);
		  tv.setGravity(Gravity.CENTER_HORIZONTAL);
		  ll.addView(tv);

		  Button b1 = new Button(this);
		  b1.setText(R.string.rate_zenvara); 
		  
		  b1.setOnClickListener(new View.OnClickListener(){
			  public void onClick(View v) {
				  if (sharedPrefs != null){
					  // Rating and "no thanks" store the same flag, while remind-later resets the
					  // launch count instead.
					  sharedPrefs.put("prevent_rate_app_prompt", "true");
				  }
				  
			 	 Intent i = new Intent(FirstStartActivity.this, MediaListActivity.class);
			     // The media list is started before the store page, so it lies beneath the store
			     // page in the task.
			     startActivity(i);
			     
				  // Open the market for ZenvaRa
				  Intent myIntent = new Intent(Intent.ACTION_VIEW, 
				    Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
				  // NO_HISTORY keeps the store page out of the back stack once the user leaves it.
				  myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				  startActivity(myIntent);
				  dialog.dismiss();
				  finish();
			  }
		  });
		  ll.addView(b1);

		  Button b2 = new Button(this);
		  b2.setText(R.string.remind_later); 
		  b2.setOnClickListener(new View.OnClickListener(){
			  public void onClick(View v) {
				  // Set stats count to 1 so that prompt will show again
				  if (sharedPrefs != null){
					  sharedPrefs.put("stats_launch_count", "1");
				  }
				  
				  dialog.dismiss();
				  
				  Intent i = new Intent(FirstStartActivity.this, MediaListActivity.class);
				  startActivity(i);
				  finish();
			  }
		  });
		  ll.addView(b2);

		  Button b3 = new Button(this);
		  b3.setText(R.string.no_thanks);
		  b3.setOnClickListener(new View.OnClickListener(){
			  public void onClick(View v) {
				  if (sharedPrefs != null){
					  sharedPrefs.put("prevent_rate_app_prompt", "true");
				  }
				  dialog.dismiss();
				  
				  Intent i = new Intent(FirstStartActivity.this, MediaListActivity.class);
				  startActivity(i);
				  finish();
			  }
		  });
		  ll.addView(b3);

		  dialog.setContentView(ll);

		  dialog.show();
	 }
}
