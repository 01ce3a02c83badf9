package com.zenvara.ui;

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
import com.gardalia.AppUpgrade;
import com.gardalia.CacheManager;
import com.gardalia.ZenvaRa;
import com.gardalia.MyLicenseChecker;
import com.gardalia.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.Arrays;
import java.util.List;

/**
 * Launch screen. On first run it shows the data usage prompt. Otherwise it starts the media update
 * and opens the main list, possibly through the rate prompt first.
 */
public class FirstStartActivity extends Activity {
	
	DbHelper dbHelper;
	SharedPrefsDb sharedPrefs;
	private Tracker tracker;
	// Read in onCreate, before this launch's access time is written
	private boolean firstAccess;
	// Saved as lastUpdateVersion once AppUpgrade has run
	private final static int UPDATE_VERSION = 6;
	
	ProgressDialog pd;
	
	/**
	 * AppUpgrade's message starts the media update, opens the main list, saves lastUpdateVersion and
	 * closes this screen. pd must already be assigned when a message arrives, since it is dismissed here.
	 */
	final Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LocalMedia lm = new LocalMedia(FirstStartActivity.this);
			lm.startUpdate();

			Intent i = new Intent(FirstStartActivity.this, MediaListActivity.class);
			startActivity(i);
			sharedPrefs.put("lastUpdateVersion", Integer.toString(UPDATE_VERSION));

			pd.dismiss();
			finish();
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startpage);
        
        dbHelper = ((ZenvaRa)getApplication()).getDbHelper();
        sharedPrefs = new SharedPrefsDb(((ZenvaRa)getApplication()).getDbHelper());
        firstAccess = sharedPrefs.getLong("lastAccessTime", 0) == 0;
        
        // Check license if not the free version
        if(getPackageName().equals("com.gardalia")) {
        	MyLicenseChecker lc = new MyLicenseChecker(this);
        	lc.start();
        } else {
        	((ZenvaRa)getApplication()).licenseStatus = 2;
        }
        
        // The old databases are upgraded first; updateHandler continues once AppUpgrade is done
        if(needsUpdating()) {
        	pd = ProgressDialog.show(this, getString(R.string.upgrade_header), getString(R.string.upgrade_body), true, false);
        	new Thread(new AppUpgrade(this, updateHandler)).start();
        }
        // Check last access time if this is the first time using the app
    	else if(sharedPrefs.getLong("lastAccessTime", 0) == 0) {
			// Prompt what information may be collected/shared
			showUsageDialog();
    	} else {
    		// Otherwise, start updating the mediastore and launch the main interface of the app
			LocalMedia lm = new LocalMedia(FirstStartActivity.this);
			lm.startUpdate();
			if(AppRater.showRater(this))
				showRateDialog();
			else {
				// This screen finishes only on this branch. While the rate prompt is showing, its
				// buttons do the navigation.
				Intent i = new Intent(this, MediaListActivity.class);
				startActivity(i);
				finish();
			}
    	}
    	
    	// Set the new last access time
    	sharedPrefs.put("lastAccessTime", Long.toString(System.currentTimeMillis()));
    	
		// Runs off the main thread and in every branch, even after this screen has finished.
		Thread cacheDir = new Thread(new Runnable(){
			public void run(){
				// Create the cache directory first if it does not exist
				FileUtil.createFolderIfNotExists(CacheManager.CACHE_PATH, true);
				
				// Removes any cache files that are not needed
				CacheManager cacheManager = new CacheManager(FirstStartActivity.this);
				cacheManager.cleanTempCache();
			}
		});
		cacheDir.start();
    }
    
    @Override
	protected void onStart() {
    	super.onStart();
        EasyTracker.getInstance().activityStart(this);
        
        tracker = EasyTracker.getTracker();
    	if(firstAccess) {
    		tracker.trackEvent("Welcome", "New User", "First Access", 0L);
    		firstAccess = false;
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
        EasyTracker.getInstance().activityStop(this);    	
    }
        
	/**
	 * True while lastUpdateVersion is below UPDATE_VERSION and a complete pair of old databases,
	 * "accounts" and "music" or "accounts.db" and "music.db", is present.
	 */
	private boolean needsUpdating() {
		if(sharedPrefs.getInt("lastUpdateVersion", 0) >= UPDATE_VERSION)
			return false;
		List<String> databases = Arrays.asList(databaseList());
		return (databases.contains("accounts") && databases.contains("music"))
			|| (databases.contains("accounts.db") && databases.contains("music.db"));
	}
        
    // Displays the data usage dialog when ZenvaRa is first used
	private void showUsageDialog() {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.alert_datausage_title)
		.setMessage(R.string.alert_datausage_description)
		.setPositiveButton(R.string.alert_datausage_confirm, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// This screen is not finished here, so it stays under SelectServiceActivity.
				dialog.cancel();

				Intent i = new Intent(FirstStartActivity.this, SelectServiceActivity.class);
				startActivity(i);

				// Updates all recordings from start up
		        LocalMedia lm = new LocalMedia(FirstStartActivity.this);
				lm.startUpdate();
		        
				// Initialize databases
    			new AccountsDb(dbHelper);
    			// Constructed only for what their constructors do; the instances are not kept.
    			new CloudServiceDb(dbHelper);
			}
		}).setNegativeButton(R.string.alert_datausage_deny, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
		        finish();
			}
		}).show();
	}
	
	/**
	 * Offers three choices. Rate and No thanks set prevent_rate_app_prompt. Remind later sets
	 * stats_launch_count back to "1". Each choice opens the main list.
	 */
	public void showRateDialog() {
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
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(sharedPrefs != null)
					sharedPrefs.put("prevent_rate_app_prompt", "true");
				
				// Started before the store page so that page sits on top, and leaving it returns
				// to the main list.
				Intent i = new Intent(FirstStartActivity.this, MediaListActivity.class);
				startActivity(i);
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
				// NO_HISTORY keeps the store page off the back stack once the user leaves it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);

				dialog.dismiss();
				finish();
			}
		});
		ll.addView(b1);
		Button b2 = new Button(this);
		b2.setText(R.string.remind_later);
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(sharedPrefs != null)
					sharedPrefs.put("stats_launch_count", "1");
				dialog.dismiss();
				
				Intent i = new Intent(FirstStartActivity.this, MediaListActivity.class);
				startActivity(i);
				finish();
			}
		});
		ll.addView(b2);
		Button b3 = new Button(this);
		b3.setText(R.string.no_thanks);
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(sharedPrefs != null)
					sharedPrefs.put("prevent_rate_app_prompt", "true");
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
