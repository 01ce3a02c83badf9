/*
 * Shows the configured cloud services in a grid and routes a tap to the local music library, an
 * upgrade prompt, or a service login. The services come from a database cursor bound through
 * ServiceCursorAdapter. onItemClick decides the route from the tapped view's tag, the app's
 * package name and the number of stored cloud accounts. Analytics starts and stops with the
 * activity, and the tracker it provides is used by the click branches.
 */
package com.zenvara.ui;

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
import com.gardalia.ZenvaRa;
import com.gardalia.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class SelectServiceActivity extends Activity implements AdapterView.OnItemClickListener {

    private Cursor serviceCursor;
    private CloudServiceDb csDb;
    /**
     * Set in onStart, so it is ready before any grid tap reaches onItemClick.
     */
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_list);

        csDb = new CloudServiceDb(((ZenvaRa)getApplication()).getDbHelper());
        listServices();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);

        // Get tracker.
        tracker = EasyTracker.getTracker();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    private void listServices() {
        // Get all of the services from the database and create the item list
        serviceCursor = csDb.getAllServices();
        // Hands the cursor's deactivation, requery and close to the activity lifecycle.
        startManagingCursor(serviceCursor);

        // Binds the service_name column to the R.id.service view in each grid item.
        String[] from = new String[] { "service_name" };
        int[] to = new int[] { R.id.service };

        // Now create a cursor adapter and set it to display using our item layout
        ServiceCursorAdapter services = new ServiceCursorAdapter(
                this, R.layout.service_item, serviceCursor, from, to);

        GridView gridview = (GridView) findViewById(R.id.service_grid);
        gridview.setAdapter(services);
        gridview.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        AccountsDb accountsDb = new AccountsDb(((ZenvaRa)getApplication()).getDbHelper());
        Cursor account_cursor = accountsDb.getAllCloudAccounts();
        // The tapped item's view tag is read as the service id that picks the branch below.
        String api_id = v.getTag().toString();

        // The branches are checked in order, so "local" always opens the library. In a package not
        // named "com.gardalia", any cloud id is blocked once one account exists, and googledrive
        // is blocked even with none. Example: in such a package with zero accounts, "googledrive"
        // shows the second alert, and any other cloud id reaches login.
        if(api_id.equals("local")) {
            tracker.trackEvent("Clicks", "Button", "Go To My Music", 0L);
            Intent i = new Intent(SelectServiceActivity.this, MediaListActivity.class);
            startActivity(i);
        } else if(!getApplicationContext().getPackageName().equals("com.gardalia") && account_cursor.getCount() >= 1) {
            showAlertDialog(R.string.alert_oneaccount_title, R.string.alert_oneaccount_description);
            tracker.trackEvent("View", "Alert", "Prompt to Upgrade", 0L);
        } else if(api_id.equals("googledrive") && !getApplicationContext().getPackageName().equals("com.gardalia")) {
            showAlertDialog(R.string.alert_googledrive_title, R.string.alert_googledrive_description);
            tracker.trackEvent("View", "Alert", "Prompt to Upgrade", 0L);
        } else {
            // Login for the chosen service starts here, handled by LoginFactory. The null third
            // argument is passed through as given.
            LoginFactory.startLogin(SelectServiceActivity.this, api_id, null);
        }
    }

    /**
     * Takes string resource ids for the title and message. Both buttons cancel the dialog; only
     * the positive one opens the store.
     */
    private void showAlertDialog(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.alert_upgrade, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gardalia&referrer=utm_source%3Dcloudaround_lite%26utm_medium%3Din_app%26utm_campaign%3Dupgrade"));
                // NO_HISTORY keeps the store screen out of the back stack, and
                // CLEAR_WHEN_TASK_RESET drops it when the task is reset.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(i);
                dialog.cancel();
            }

        });
        builder.setNegativeButton(R.string.alert_deny, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }

        });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
