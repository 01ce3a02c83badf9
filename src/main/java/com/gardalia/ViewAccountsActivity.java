package com.gardalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvara.adapters.ServiceCursorAdapter;
import com.zenvara.clouds.CloudFactory;
import com.zenvara.clouds.login.LoginFactory;
import com.zenvara.database.AccountsDb;
import com.zenvara.database.CloudServiceDb;
import com.zenvara.database.MusicDb;
import com.zenvara.database.PlaylistDb;
import com.zenvara.services.ConnectorService;
import com.zenvara.util.NetworkChecker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

/*
 * Activity for displaying accounts
 */
public class ViewAccountsActivity extends ListActivity{


	/*
	 * Database handle
	 */
	private AccountsDb accountsDb;
	private CloudServiceDb csDb;
	private PlaylistDb playlistDb;
	private MusicDb musicDb;
	
	/*
	 * Cursor of account data
	 */
	private Cursor account_cursor;

	/**
	 * Progress Dialog
	 */
	ProgressDialog spinner_dialog;	
	
	private Tracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts_list);

		accountsDb = new AccountsDb(((ZenvaRa)this.getApplication()).getDbHelper());
		csDb = new CloudServiceDb(((ZenvaRa)this.getApplication()).getDbHelper());
		playlistDb = new PlaylistDb(((ZenvaRa)this.getApplication()).getDbHelper());
		musicDb = new MusicDb(((ZenvaRa)this.getApplication()).getDbHelper());
		
		// listAccounts replaces this cursor straight away; both are managed, so the activity
		// lifecycle handles each one.
		account_cursor = accountsDb.getAllCloudAccounts();
		startManagingCursor(account_cursor);
		
		//displays list of accounts
		listAccounts();
		registerForContextMenu(getListView());

		LinearLayout add_account = (LinearLayout) findViewById(R.id.add_account);

		add_account.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ViewAccountsActivity.this, SelectServiceActivity.class);
				startActivity(i);
			}});	
	}
    @Override
    protected void onStart() {
      super.onStart();
      EasyTracker.getInstance().activityStart(this);
      // The tracker is fetched after activityStart, so it is ready once the activity is visible.
      tracker = EasyTracker.getTracker();
    }
    @Override
    protected void onStop() {
      super.onStop();
      EasyTracker.getInstance().activityStop(this);
    }	
	/**
	 * Starts the login for the clicked account
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The click position indexes the cursor that listAccounts last gave the adapter, so the
		// row read here matches the row the user tapped.
		account_cursor.moveToPosition(position);
		String account_name = account_cursor.getString(account_cursor.getColumnIndexOrThrow("account_name"));
		// The login service is found through the account name, so each account name maps to one
		// service record.
		String api_id = csDb.getServiceId(account_name);

		LoginFactory.startLogin(this, api_id, account_name);
	}

	/**
	 * creates edit menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_accounts, menu);
	}

	/**
	 * Handles the selected context menu option
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean return_val = false;

		if(R.id.menu_delete_account == item.getItemId()){
			confirmDelete(item);
			return_val =  true;
		}

		// Delete is consumed here; any other menu item goes to the superclass.
		return return_val || super.onContextItemSelected(item);
	}
	
	/**
	 * Displays all accounts as the view
	 */
	private void listAccounts(){
		account_cursor = accountsDb.getAllCloudAccounts();
		startManagingCursor(account_cursor);
		
		String[] from = new String[] {"account_name"};
	    int[] to = new int[] {R.id.account_name};
	  
	    ServiceCursorAdapter accounts = new ServiceCursorAdapter(
	            this, R.layout.accounts_item, account_cursor, from, to);

	    setListAdapter(accounts);
	}	
	

	/**
	 * Prevents user accidentally deleting an account
	 * @param item to be deleted
	 */
	private void confirmDelete(final MenuItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.delete_confirm))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deleteAccount(item);
			}
		})
		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.setTitle(R.string.delete_title);
		alert.show();
	}


	/**
	 * To create the progress dialog
	 */
	protected Dialog onCreateDialog(int id) {
		// The id is ignored, so any showDialog call gets this non-cancelable spinner; only id 1 is
		// used here.
		spinner_dialog = new ProgressDialog(this);
		spinner_dialog.setMessage(getString(R.string.deleting));
		spinner_dialog.setCancelable(false);
		return spinner_dialog;
	}
	
	/**
	 * Method handles removing the cloud account
	 * @param item selected context menu item of the account
	 */
	private void deleteAccount(final MenuItem item){
		//show deleting spinner
		showDialog(1);
		
		//get the information
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		NetworkChecker nc = new NetworkChecker(this);
		
	    // The delete thread only starts when a network connection is present.
	    if(nc.isConnectedShowError(this, Toast.LENGTH_LONG, getString(R.string.error_no_network_delete))){
			//remove songs from db and device
			Thread delete_thread = new Thread(new Runnable(){
				public void run(){
					//remove account information
					String account_name = accountsDb.getAccountNameFromRowId(info.id);
					AccountDetails ad = new AccountDetails(ViewAccountsActivity.this, account_name);
					ad.setAccountName(account_name);
					
					//delete the account's songs
					ConnectorService connector = new ConnectorService();
					boolean deleted = connector.deleteSongs(ad, ViewAccountsActivity.this);
										
					//delete the account information only if the songs were removed
					if(deleted){
						// Order matters: clear the service preferences, then the account's songs,
						// then the account row, then playlists left without entries.
						String api_service_id = ad.getServiceId();
						CloudMusicPlayer service = CloudFactory.getService(api_service_id, getApplicationContext());
						service.clearSharedPrefs(ad);
						
						//remove the account's songs
						musicDb.deleteAccountSongs(account_name);
						//remove account from database
						accountsDb.deleteAccount(info.id);
						//remove unneeded playlist records
						playlistDb.cleanPlaylists();
					}
					else{
						//display error message to user
						ViewAccountsActivity.this.runOnUiThread(new Runnable(){
							// Toasts need the UI thread, while this code runs on the delete
							// thread.
							public void run(){
								//show message to user that songs failed to delete
								Toast.makeText(ViewAccountsActivity.this, getString(R.string.delete_error), Toast.LENGTH_LONG).show();
							}
						});
					}
					//hide dialog
					removeDialog(1);
					
					//update accounts on ui thread
					ViewAccountsActivity.this.runOnUiThread(new Runnable(){
						public void run(){
							// Re-querying must run on the UI thread because it replaces the list
							// adapter; it shows the list with the account gone, or unchanged on
							// failure.
							listAccounts();
						}
					});
				}
			});
	    
			//start thread to delete songs
			delete_thread.start();
	    }
	}
}
