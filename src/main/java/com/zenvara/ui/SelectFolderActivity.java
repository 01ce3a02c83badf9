/*
 * Lets the user browse a cloud account's folder tree and pick one folder to sync songs from. Two
 * parallel stacks track the descent: backstack holds folder keys for API calls, and current_path
 * holds display names for the confirmation text. Clicking a row pushes onto both stacks, Back pops
 * both, and each change starts an UpdateFoldersTask. That task fetches the listing for the top key
 * in the background behind a progress dialog, then installs a new FolderAdapter. Ticking a row's
 * checkbox asks for confirmation, then starts SyncActivity and records the folder on the account.
 */
package com.zenvara.ui;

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
import com.gardalia.ZenvaRa;
import com.gardalia.CloudMusicPlayer;
import com.gardalia.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Stack;

public class SelectFolderActivity extends ListActivity implements FolderAdapter.CheckboxListener {

    private CloudMusicPlayer cloud;
    private String account_name;
    /**
     * Kept the same size as current_path, so index i in each refers to the same folder.
     */
    private Stack<String> backstack;
    private Stack<String> current_path;

    public static final String PATH = "path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_folders);

        // Requires the launching intent to carry extras with "service_id" and "account_name";
        // getExtras() would otherwise be null here.
        String id = getIntent().getExtras().getString("service_id");
        this.current_path = new Stack<String>();
        this.backstack = new Stack<String>();
        cloud = CloudFactory.getService(id, this);
        account_name = getIntent().getExtras().getString("account_name");
        // Empty arguments load the root without pushing anything, so the stacks start empty and
        // Back at the root leaves the screen.
        listFolders("", "");
    }

    // When a folder is selected, make another API call to list its subfolders
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The key, not the display name, is what the cloud API needs to list the subfolder.
        String path_id = ((FolderAdapter)getListAdapter()).getItemKey(position);
        String folder = (String)getListAdapter().getItem(position);
        listFolders(path_id, folder);
    }

    // Get the folders in the current path from the API
    private void listFolders(String path_id, String folder_name) {

        // Only non-root calls push. Example: clicking "Music" with key k gives backstack [k] and
        // current_path [Music].
        if(!path_id.equals("")) {
            backstack.push(path_id);
            current_path.push(folder_name);
        }

        UpdateFoldersTask update_folders = new UpdateFoldersTask();
        update_folders.execute();
    }

    /**
     * Returns the same non-cancelable spinner for any id. The task shows and dismisses it as id 1.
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
        // At the root the default Back behavior runs; otherwise both stacks drop their top and the
        // parent is reloaded. Example: [k] becomes [] and the root listing is fetched again.
        if(backstack.size() == 0) {
            super.onBackPressed();
        } else {
            backstack.pop();
            current_path.pop();
            UpdateFoldersTask update_folders = new UpdateFoldersTask();
            update_folders.execute();
        }
    }

    // Builds out the current path as a concatenation of folder names
    private String getCurrentPath(boolean url_encoded) {
        String path = "";
        for(int i = 0; i <= current_path.size() - 1; i++) {
            if(current_path.size() != 0) {
                if(url_encoded) {
                    try {
                        path += "/" + URLEncoder.encode(current_path.get(i), "UTF-8");
                    } catch(UnsupportedEncodingException e) {}
                } else {
                    path += "/" + current_path.get(i);
                }
            }
        }

        return path;
    }

    @Override
    public void checkboxSelected(final CheckBox checkbox, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.sync_folder);
        // The text uses display names, while the intent and database below use the row's key.
        builder.setMessage("Search the folder '" + getCurrentPath(false) + "/" + getListAdapter().getItem(position) + "' for songs?");
        builder.setPositiveButton(R.string.sync, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle extras = getIntent().getExtras();
                Intent i = new Intent(SelectFolderActivity.this, SyncActivity.class);
                // The account name and new_account flag are forwarded from this screen's own
                // intent unchanged.
                i.putExtra("account_name", extras.getString("account_name"));
                i.putExtra("new_account", extras.getBoolean("new_account"));
                i.putExtra("folder", ((FolderAdapter)getListAdapter()).getItemKey(position));
                startActivity(i);

                AccountsDb accountsDb = new AccountsDb(((ZenvaRa) getApplication()).getDbHelper());
                // Runs after startActivity returns, which only queues the sync screen, so the
                // folder is saved while this screen still handles the click.
                accountsDb.setSyncFolder(extras.getString("account_name"), ((FolderAdapter)getListAdapter()).getItemKey(position));
            }

        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unticks the box so the row's checkbox matches the cancelled choice.
                checkbox.setChecked(false);
                dialog.cancel();
            }

        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public class UpdateFoldersTask extends AsyncTask<Void, Integer, LinkedHashMap<String, String>> {

        @Override
        protected void onPreExecute() {
            showDialog(1);
        }

        @Override
        protected LinkedHashMap<String, String> doInBackground(Void... params) {
            // Reads the stack top without popping; the stacks are only changed on the UI thread
            // before the task starts.
            String path_id;
            if(backstack.size() == 0)
                path_id = "";
            else
                path_id = backstack.lastElement();

            // Runs off the UI thread. The returned map's iteration order is the order the adapter
            // shows.
            return cloud.getFolderList(account_name, path_id);
        }

        @Override
        protected void onPostExecute(LinkedHashMap<String, String> folders) {
            setListAdapter(new FolderAdapter(SelectFolderActivity.this, folders));
            ((FolderAdapter)getListAdapter()).setListener(SelectFolderActivity.this);
            // Dismissed only after the new adapter and its checkbox listener are set.
            // A screen destroyed while the task ran (e.g. rotated) no longer holds the dialog.
            try {
                dismissDialog(1);
            } catch(IllegalArgumentException e) {}
        }
    }

}
