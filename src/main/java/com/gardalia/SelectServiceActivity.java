/*
 * Shows the cloud services stored in the database in a grid and routes a tap on one of them. The
 * local entry opens the media list. In an app whose package is not com.gardalia, a second cloud
 * account or a Google Drive account is refused with an upgrade prompt, and every other tap starts
 * that service's login. Activity starts and stops are reported to Google Analytics, and the
 * tracker fetched in onStart is the one the click handler logs events with.
 */
package com.gardalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenvara.adapters.ServiceCursorAdapter;
import com.zenvara.clouds.login.LoginFactory;
import com.zenvara.database.AccountsDb;
import com.zenvara.database.CloudServiceDb;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class SelectServiceActivity extends Activity implements AdapterView.OnItemClickListener{
	/**
	 * Handed to startManagingCursor, so the activity manages it along its own lifecycle.
	 */
	private Cursor serviceCursor;
	private CloudServiceDb csDb;
	private Tracker tracker;

	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.service_list);
		csDb = new CloudServiceDb(((ZenvaRa)this.getApplication()).getDbHelper());
		listServices();
	}

	/**
	 * GOOGLE ANALYTICS
	 */
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// Set here rather than in onCreate; onItemClick depends on it, and clicks come once the
		// activity has started.
		tracker = EasyTracker.getInstance().getTracker();
	}

	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	private void listServices() {
		// Get db services
		serviceCursor = csDb.getAllServices();
		startManagingCursor(serviceCursor);

		// Build adapter
		String[] from = new String[] {"service_name"};
		int[] to = new int[] {R.id.service};
		ServiceCursorAdapter services = new ServiceCursorAdapter(this, R.layout.service_item, serviceCursor, from, to);
		GridView gridview = (GridView) findViewById(R.id.service_grid);
		gridview.setAdapter(services);
		gridview.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		AccountsDb accountsDb = new AccountsDb(((ZenvaRa)this.getApplication()).getDbHelper());
		// Fetched before branching because its row count decides the one-account limit.
		Cursor account_cursor = accountsDb.getAllCloudAccounts();

		// The row's tag carries the service's API id.
		String api_id = v.getTag().toString();

		// The local entry is checked first, so the package and account checks never block it.
		if(api_id.equals("local")) {
			tracker.trackEvent("Clicks", "Button", "Go To My Music", 0L);
			Intent i = new Intent(this, MediaListActivity.class);
			this.startActivity(i);
		}
		else if(!this.getApplicationContext().getPackageName().equals("com.gardalia") && account_cursor.getCount() >= 1) {
			showAlertDialog(R.string.alert_oneaccount_title, R.string.alert_oneaccount_description);
			tracker.trackEvent("View", "Alert", "Prompt to Upgrade", 0L);
		}
		else if(api_id.equals("googledrive") && !this.getApplicationContext().getPackageName().equals("com.gardalia")) {
			showAlertDialog(R.string.alert_googledrive_title, R.string.alert_googledrive_description);
			tracker.trackEvent("View", "Alert", "Prompt to Upgrade", 0L);
		}
		else {
			// Reached by the com.gardalia package for any non-local service. Other packages reach
			// it only when they have no cloud account yet, and only for services other than
			// googledrive.
			LoginFactory.startLogin(this, api_id, null);
		}
	}	

	/**
	 * Builds a warning dialog whose upgrade button opens the market page for the com.gardalia
	 * package and whose other button just closes it.
	 */
	private void showAlertDialog(int title, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.alert_upgrade, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gardalia&referrer=utm_source%3Dcloudaround_lite%26utm_medium%3Din_app%26utm_campaign%3Dupgrade"));
				// NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				SelectServiceActivity.this.startActivity(i);
				dialog.cancel();
			}
		});
		builder.setNegativeButton(R.string.alert_deny, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
