/*
 * Lets the user choose between syncing an account's whole library and picking folders first.
 * Either choice passes on the account extras this screen was started with.
 */
package com.zenvara.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenvara.database.AccountsDb;
import com.gardalia.ZenvaRa;
import com.gardalia.R;

public class SyncSetupActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_setup);
	}
	
	public void onClick(View v){
		Bundle extras = getIntent().getExtras();
		switch (v.getId()){
			case R.id.sync_all:
				Intent i = new Intent(this, SyncActivity.class);
				i.putExtra("account_name", extras.getString("account_name"));
				i.putExtra("service_id", extras.getString("service_id"));
				i.putExtra("new_account", extras.getBoolean("new_account"));
				i.putExtra("folder", "");
				startActivity(i);
				// Sync all also saves an empty sync folder for the account in AccountsDb, which
				// matches the folder extra passed to SyncActivity.
				AccountsDb accountsDb = new AccountsDb(((ZenvaRa)getApplication()).getDbHelper());
				accountsDb.setSyncFolder(extras.getString("account_name"), "");
				break;

			case R.id.selective_sync:
				// Selective sync sets no folder here; SelectFolderActivity gets the same account
				// extras instead.
				i = new Intent(this, SelectFolderActivity.class);
				i.putExtra("account_name", extras.getString("account_name"));
				i.putExtra("service_id", extras.getString("service_id"));
				i.putExtra("new_account", extras.getBoolean("new_account"));
				startActivity(i);	
				break;
		}
	}
}
