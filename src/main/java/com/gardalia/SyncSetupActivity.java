/*
 * Offers two choices: sync every folder, or choose folders first. Both forward account_name,
 * service_id and new_account from the incoming extras to the next screen. Sync-all goes straight
 * to SyncActivity with an empty folder and also stores an empty sync folder for the account.
 * Selective sync goes to SelectFolderActivity.
 */
package com.gardalia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenvara.database.AccountsDb;

public class SyncSetupActivity extends Activity {
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_setup);
		
	}
		
	public void onClick(View v) {
		
		Bundle extras = getIntent().getExtras();
		
		// Any other view id does nothing.
		switch (v.getId()) {
	    case R.id.sync_all:
	    	Intent i = new Intent(SyncSetupActivity.this, SyncActivity.class);
	    	i.putExtra("account_name", extras.getString("account_name"));
	    	i.putExtra("service_id",extras.getInt("service_id") );
	    	i.putExtra("new_account", extras.getBoolean("new_account"));
	    	i.putExtra("folder", "");
	    	startActivity(i);
	    	AccountsDb accountsDb = new AccountsDb(((ZenvaRa)getApplication( )).getDbHelper());
	    	// The stored empty folder matches the empty folder extra passed to SyncActivity above.
	    	accountsDb.setSyncFolder(extras.getString("account_name"), "");
	        break;
		case R.id.selective_sync:
	    	Intent ii = new Intent(SyncSetupActivity.this, SelectFolderActivity.class);
	    	ii.putExtra("account_name", extras.getString("account_name"));
	    	ii.putExtra("service_id", extras.getInt("service_id"));
	    	ii.putExtra("new_account", extras.getBoolean("new_account"));
	    	startActivity(ii);
	    	break;
		}

	}

}
