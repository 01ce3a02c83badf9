package com.zenvara.ui;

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
import com.gardalia.AccountDetails;
import com.gardalia.ZenvaRa;
import com.gardalia.CloudMusicPlayer;
import com.gardalia.R;

/**
 * Lists every linked cloud account. Tapping a row runs that account's login again. A long press
 * offers deletion, which runs off the UI thread behind a progress dialog.
 */
public class ViewAccountsActivity extends ListActivity {

	// Database connections
	private AccountsDb accountsDb;
	private CloudServiceDb csDb;
	private PlaylistDb playlistDb;
	private MusicDb musicDb;
	
	// Cursor that will be used for the listview
	private Cursor account_cursor;
	
	// For progress dialog
	ProgressDialog spinner_dialog;
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts_list);
        
        // Create or open database connections
    	accountsDb = new AccountsDb(((ZenvaRa) this.getApplication())
				.getDbHelper());
    	csDb = new CloudServiceDb(((ZenvaRa) this.getApplication())
				.getDbHelper());
    	playlistDb = new PlaylistDb(((ZenvaRa) this.getApplication())
				.getDbHelper());
    	musicDb = new MusicDb(((ZenvaRa) this.getApplication())
				.getDbHelper());
    	
    	// Create list of all accounts
    	account_cursor = accountsDb.getAllCloudAccounts();

		// The cursor is tied to the activity lifecycle, so the activity deactivates and requeries
		// it instead of this class closing it.
		startManagingCursor(account_cursor);
		
		// List all cloud accounts
		listAccounts();
		
		// Long presses on list rows open the menu inflated in onCreateContextMenu.
		registerForContextMenu(getListView());
		
		// Handle actions that should happen when "add account" is clicked
		LinearLayout add_account = (LinearLayout) findViewById(com.gardalia.R.id.add_account);
		add_account.setOnClickListener(new LinearLayout.OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	Intent i = new Intent(ViewAccountsActivity.this, SelectServiceActivity.class);
		    	startActivity(i);
		    }
		});
    }
    
    @Override
	protected void onStop() {
		super.onStop();
	}
    
	// When an account is selected, ask the user if they want to authenticate to that account
	// Note: This can be done to overwrite an existing account or re-authenticate if it timed out
	@Override 
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Cursor to get column values of selected position
		Cursor cursor = account_cursor;
		// listAccounts hands account_cursor to the adapter, so the clicked row's position is also
		// its index in this cursor.
		cursor.moveToPosition(position);
		
		// Retrieve account name (unique)
		String account_name = cursor.getString(
				cursor.getColumnIndexOrThrow("account_name"));
		
		// Retrieve the service ID this account belongs to
		String service_id = csDb.getServiceId(account_name);
		
		// Log in to this cloud account
		LoginFactory.startLogin(this, service_id, account_name);
	}
	
	// Handle long clicks (context menus)
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(com.gardalia.R.menu.edit_accounts, menu);
	}
	
	// Context menu for each account
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean success = false;
	    // Only delete is handled here. Returning true marks the item consumed, and the actual work
	    // waits for the user to confirm.
	    if (com.gardalia.R.id.menu_delete_account == item.getItemId()) {
	    	confirmDelete(item);
	    	success = true;
	    	
	    // Other actions don't affect us here
	    } else {
	    	success = super.onContextItemSelected(item);
	    }
	    
	    return success;
	}
	
	// List all linked cloud accounts
	private void listAccounts() {
		// Create a Cursor and populate with every cloud account within the DB for users to see
		account_cursor = accountsDb.getAllCloudAccounts();
		startManagingCursor(account_cursor);
		
		// Columns of data that need to be mapped to the view
		String[] from = new String[] { "account_name" };
		
		// Controls to where the data should be mapped
		int[] to = new int[] { com.gardalia.R.id.account_name };
		
		// Now create a cursor adapter and set it to display
		ServiceCursorAdapter accounts =
			new ServiceCursorAdapter(this, R.layout.accounts_item, account_cursor, from, to);
		
		setListAdapter(accounts);
	}
	
	// Confirm deleting of account
	private void confirmDelete(final MenuItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ViewAccountsActivity.this);
		// The dialog cannot be cancelled, so the user must answer yes or no.
		builder.setMessage(getString(com.gardalia.R.string.delete_confirm))
				.setCancelable(false)
				.setPositiveButton(getString(com.gardalia.R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The menu item is passed on so deleteAccount can still read the
								// pressed row from its menu info after the dialog closes.
								deleteAccount(item);
							}
						})
				.setNegativeButton(getString(com.gardalia.R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
		final AlertDialog alert = builder.create();
		alert.setTitle(com.gardalia.R.string.delete_title);
		alert.show();
	}
	
	// Create spinner dialog
	protected Dialog onCreateDialog(int id)
    {
		// Every id gets the same non-cancelable spinner. This activity only ever shows id 1.
		spinner_dialog = new ProgressDialog(ViewAccountsActivity.this);
    	spinner_dialog.setMessage(getString(com.gardalia.R.string.deleting));
    	spinner_dialog.setCancelable(false);
    	return spinner_dialog;
    }
	
	// Delete selected account
	private void deleteAccount(final MenuItem item) {
	 	// info.id is the database row id of the long-pressed account. It is read here and captured
	 	// by the worker thread.
	 	final AdapterView.AdapterContextMenuInfo
	 		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	 	
	 	// Make sure there's network access
	 	NetworkChecker nc = new NetworkChecker(this);
	 	if (nc.isConnectedShowError(this, Toast.LENGTH_LONG, getString(com.gardalia.R.string.error_no_network_delete))) {
	 		showDialog(1);
	 		// Delete songs (and possibly account) in a separate thread
			Thread delete_thread = new Thread(new Runnable() {
				public void run() {
		 			// Get the account name and details
		 		 	String account_name = accountsDb.getAccountNameFromRowId(info.id);
		 			AccountDetails ad = new AccountDetails(ViewAccountsActivity.this,
		 					account_name);
		 			
		 			// Delete the songs, and possibly the account depending
			 		ConnectorService connector = new ConnectorService();
			 		// Remote songs are deleted first. Preferences and local rows are removed only
			 		// when that succeeds, so after a failure the account stays listed and the
			 		// delete can be tried again.
			 		boolean deleted = connector.deleteSongs(ad, 
		 					ViewAccountsActivity.this);
		 			
			 		// Lastly, delete the account if all was successful
			 		if (deleted) {
			 			// Clear SharedPrefs
			 			CloudMusicPlayer service = 
			 				CloudFactory.getService(ad.getServiceId(),
			 						getApplicationContext());
			 			service.clearSharedPrefs(ad);
			 			
			 			// Clean up local database
			 			musicDb.deleteAccountSongs(account_name);
			 			accountsDb.deleteAccount(info.id);
			 			// Playlists are cleaned last, after the account's songs and row are gone.
			 			playlistDb.cleanPlaylists();
			 		} else {
			 			// Show error that deletion was unsuccessful
			 			Runnable run = new Runnable(){
		    				  public void run(){
		    				    Toast.makeText(
		    				    		ViewAccountsActivity.this, 
		    		    				getString(com.gardalia.R.string.delete_error), Toast.LENGTH_LONG).show();
		    		    	}
		    			};
		    			// Toasts must be shown on the UI thread.
		    			runOnUiThread(run);
			 		}
			 		
			 		// Finally dismiss the dialog and re-load the list in the thread
			 		removeDialog(1);
			 		// Rebuilding the list queries the accounts again and touches views, so it is
			 		// posted to the UI thread. It runs after both success and failure.
			 		runOnUiThread(new Runnable(){
		    				  public void run(){
		    				    // Re-create list
		    				    listAccounts();
		    		    	}
		    			});
				}
	 		});
	 		delete_thread.start();
	 	}
	}
}
