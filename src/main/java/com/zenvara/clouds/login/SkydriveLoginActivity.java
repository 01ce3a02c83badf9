/*
 * SkyDrive login screen using the Live SDK. submitLogin validates the name and asks LiveAuthClient
 * to sign in with three scopes, with this activity as listener. onAuthComplete writes the access
 * token into each ACCESS_TOKEN field of the account details and saves the refresh token separately
 * through Skydrive; startSync then runs the shared login check. onAuthError only shows the login
 * error toast.
 */
package com.zenvara.clouds.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zenvara.clouds.Skydrive;
import com.gardalia.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SkydriveLoginActivity extends AbstractLoginActivity implements LiveAuthListener{
	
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
	public void submitLogin(View v) {
		if (validateAccountName()){
			LiveAuthClient auth = new LiveAuthClient(this, "YOUR_LIVE_CLIENT_ID");
			// wl.offline_access is the Live scope that yields the refresh token onAuthComplete
			// stores.
			Iterable<String> scopes = Arrays.asList("wl.signin", "wl.offline_access", "wl.skydrive"); 
			auth.login(this, scopes, this);
		}
    }
	
	@Override
	public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
		LinkedHashMap<Integer, HashMap<String, String>> user_id_map = ad.getFields();
		Iterator row_it = user_id_map.entrySet().iterator();
		while (row_it.hasNext()) {
			Map.Entry row = (Map.Entry)row_it.next();
			HashMap<String, String> fields = (HashMap<String, String>) row.getValue();
			Iterator field_it = fields.entrySet().iterator();
			while (field_it.hasNext()){
				Map.Entry credentials = (Map.Entry)field_it.next();
				String key = (String) credentials.getKey();
				if (key.equals("ACCESS_TOKEN")){
					credentials.setValue(session.getAccessToken());
				}
			}
		}
		Skydrive skydrive = new Skydrive(this);
		// The refresh token is stored under the account name that validation set on ad.
		skydrive.saveRefreshToken(ad.getAccountName(), session.getRefreshToken());
		// setFields stores the edited map before startSync, so the login check sees the new access
		// token.
		ad.setFields(user_id_map);
		tracker.trackEvent("Cloud", "Add", "SkyDrive", 0L);
		startSync();
	}
	
	@Override
	public void onAuthError(LiveAuthException exception, Object userState) {
		Toast.makeText(getApplicationContext(), getString(R.string.sync_error_login), Toast.LENGTH_LONG).show();
	}

	@Override
	public void setServiceId() {
		ad.setServiceId("skydrive");
	}
}
