/*
 * Lets the user browse a cloud account's folders and pick one to sync. Each folder tap pushes that
 * folder's key and name onto two parallel stacks. It then reloads the list in a background task,
 * which fetches the children of the key on top of the stack. Back pops both stacks and reloads,
 * and an empty stack means the account root, passed as an empty key. Checking a folder's box asks
 * for confirmation, then starts the sync screen with that folder's key and stores that key as the
 * account's sync folder.
 */
package com.gardalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zenvara.adapters.FolderAdapter;
import com.zenvara.clouds.CloudFactory;
import com.zenvara.database.AccountsDb;
import com.zenvara.database.CloudServiceDb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Stack;

public class SelectFolderActivity extends ListActivity implements FolderAdapter.CheckboxListener {
	private CloudMusicPlayer cloud;
	/**
	 * Keys of the folders opened so far, deepest on top; empty at the account root.
	 */
	private Stack<String> backstack;
	/**
	 * Display names matching backstack entry for entry, and used only to build the readable path.
	 */
	private Stack<String> current_path;
	public static final String PATH = "path";
	private String account_name;
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_folders);
                
        CloudServiceDb csDb = new CloudServiceDb(((ZenvaRa)getApplication()).getDbHelper());
        String id = csDb.getServiceId(this.getIntent().getExtras().getString("account_name"));
        current_path = new Stack<String>();
        backstack = new Stack<String>();
		cloud = CloudFactory.getService(id, this);
		account_name = this.getIntent().getExtras().getString("account_name");
		// An empty key pushes nothing, so the first load lists the root.
		listFolders("", "");
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	// The adapter key, not the display name, is what the cloud service is asked for next.
    	String path_id = ((FolderAdapter)getListAdapter()).getItemKey(position);
    	String folder = (String) getListAdapter().getItem(position);
    	listFolders(path_id, folder);    	
    }
    
    /**
     * Pushes only a non-empty key, so calling with "" just reloads the current level. Both stacks
     * are pushed together so that getCurrentPath stays in step with backstack.
     */
    private void listFolders(String path_id, String folder_name) {
    	if(!path_id.equals("")) {
    		backstack.push(path_id);
    		current_path.push(folder_name);
    	}
    	
    	UpdateFoldersTask update_folders = new UpdateFoldersTask();
    	update_folders.execute();
    }
    
    /**
     * Shows a blocking progress dialog and loads the folder map for the top of backstack off the
     * UI thread. It then swaps in a fresh adapter and registers this activity for its checkbox
     * events.
     */
    public class UpdateFoldersTask extends AsyncTask<Void, Integer, LinkedHashMap<String, String>> {
    	@Override
    	protected void onPreExecute() {
    		showDialog(1);
    	}
    	
		@Override
		protected LinkedHashMap<String, String> doInBackground(Void... params) {
			String path_id;
			
			if(backstack.size() == 0) path_id = "";
			else path_id = backstack.lastElement();
			
			// For example, after opening folder keys A then B, backstack is [A, B] and this asks
			// for the children of B.
			return cloud.getFolderList(account_name, path_id);
		}
		
		@Override
		protected void onPostExecute(final LinkedHashMap<String, String> folders) {
			setListAdapter(new FolderAdapter(SelectFolderActivity.this, folders));
			((FolderAdapter)getListAdapter()).setListener(SelectFolderActivity.this);
			// A screen destroyed while the task ran (e.g. rotated) no longer holds the dialog.
			try {
				dismissDialog(1);
			} catch (IllegalArgumentException e) {}
		}
    }
    
    /**
     * Every id gets the same non-cancelable spinner, and only id 1 is ever shown; being
     * non-cancelable keeps taps away until the list arrives.
     */
    protected Dialog onCreateDialog(int id) {
    	ProgressDialog dialog = new ProgressDialog(this);
    	dialog.setMessage(getString(R.string.sync_loading));		
    	dialog.setCancelable(false);
    	dialog.setIndeterminate(true);
		return dialog;
    }
    
    @Override
    public void onBackPressed() {
    	// At the root, back leaves the screen; otherwise it goes up one level by popping both
    	// stacks and reloading the parent.
    	if(backstack.size() == 0) super.onBackPressed();
    	else {
    		backstack.pop();
    		current_path.pop();
    		UpdateFoldersTask update_folders = new UpdateFoldersTask();
        	update_folders.execute();
    	}
    }
    
    /**
     * Joins the names in current_path from root to deepest, each with a leading slash, so
     * ["Music", "Rock"] gives "/Music/Rock" and the root gives "". When url_encoded is set, each
     * name is URL-encoded as UTF-8.
     */
    private String getCurrentPath(boolean url_encoded) {
    	String path = "";
	    for(int i=0; i <= current_path.size() - 1 && current_path.size() != 0;i++) {
	    	if(url_encoded) {
	    		try {
					path = path + "/" + URLEncoder.encode(current_path.get(i), "UTF-8");
				} catch (UnsupportedEncodingException e) {}
	    	} else {
	    		path = path + "/" + current_path.get(i);
	    	}
	    }
	    
	    return path;
    }

	public void checkboxSelected(final CheckBox checkbox, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.sync_folder);
		// The message shows the chosen folder's full readable path, which is its parent path plus
		// its display name.
		builder.setMessage("Search the folder '" + getCurrentPath(false) + "/" + getListAdapter().getItem(position) + "' for songs?");
		builder.setPositiveButton(R.string.sync, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Bundle extras = SelectFolderActivity.this.getIntent().getExtras();
				Intent i = new Intent(SelectFolderActivity.this, SyncActivity.class);
				i.putExtra("account_name", extras.getString("account_name"));
				i.putExtra("service_id", extras.getInt("service_id"));
				i.putExtra("new_account", extras.getBoolean("new_account"));
				// The sync screen receives the folder key, the same value saved below, not the
				// display path.
				i.putExtra("folder", ((FolderAdapter)getListAdapter()).getItemKey(position));
				SelectFolderActivity.this.startActivity(i);
			
				AccountsDb accountsDb = new AccountsDb(((ZenvaRa)getApplication()).getDbHelper());
				accountsDb.setSyncFolder(extras.getString("account_name"), ((FolderAdapter)getListAdapter()).getItemKey(position));
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel unticks the box so the list does not show a choice that was not taken.
				checkbox.setChecked(false);
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
