/*
 * Box login screen. submitLogin validates the account name and launches BoxAuthentication with
 * request code 4. When that returns result code 1, the returned AUTH_TOKEN is written into every
 * AUTH_TOKEN field of the account details, the event is tracked, and startSync runs the shared
 * login check. Result code 2 shows the login error toast.
 */
package com.zenvara.clouds.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.box.androidlib.activities.BoxAuthentication;
import com.gardalia.R;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BoxLoginActivity extends AbstractLoginActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showAccountField();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}  

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
        // Other request codes, and result codes other than 1 and 2, are ignored.
        if (requestCode == 4) {
            if (resultCode == 1) {
                LinkedHashMap<Integer, HashMap<String, String>> user_id_map = ad.getFields();
    			Iterator row_it = user_id_map.entrySet().iterator();
    			while (row_it.hasNext()) {
    				Map.Entry row = (Map.Entry)row_it.next();
    				HashMap<String, String> fields = (HashMap<String, String>) row.getValue();
    				Iterator field_it = fields.entrySet().iterator();
    				while (field_it.hasNext()){
    					Map.Entry credentials = (Map.Entry)field_it.next();
    					String key = (String) credentials.getKey();
    					// Only fields labelled exactly AUTH_TOKEN change; others keep their values
    					// and are stored again by setFields.
    					if (key.equals("AUTH_TOKEN")){
    						credentials.setValue(data.getStringExtra("AUTH_TOKEN"));
    					}
    				}
    			}
    			ad.setFields(user_id_map);
                tracker.trackEvent("Cloud", "Add", "Box", 0L);
                startSync();
            } else if (resultCode == 2) {
            	Toast.makeText(getApplicationContext(), getString(R.string.sync_error_login), Toast.LENGTH_LONG).show();
            }
        }
	}
	
	@Override
	public void submitLogin(View v) {
		if (validateAccountName()){
			Intent i = new Intent(this, BoxAuthentication.class);
			i.putExtra("API_KEY", "YOUR_BOX_API_KEY");
			startActivityForResult(i, 4);
		}
	}

	@Override
	public void setServiceId() {
		// Called by validateAccountName once a new account's name has been accepted.
		ad.setServiceId("box");
	}
}
