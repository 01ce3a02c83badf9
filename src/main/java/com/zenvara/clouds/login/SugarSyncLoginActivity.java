/*
 * SugarSync login screen with typed credentials. onCreate builds the name and credential fields.
 * Once the name is valid, submitLogin asks SugarSync for a new refresh token from the Email and
 * Password fields, copies all typed values into the account details, and starts the shared login
 * check.
 */
package com.zenvara.clouds.login;

import android.os.Bundle;
import android.view.View;

import com.zenvara.clouds.SugarSync;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Shows typed credential fields, through showLoginFields.
 */
public class SugarSyncLoginActivity extends AbstractLoginActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showAccountField();
		showLoginFields();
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
			SugarSync sugarSync = new SugarSync(this);
			// These lookups need credential rows labelled exactly Email and Password.
			String email = edit_fields.get("Email").getText().toString();
			String password = edit_fields.get("Password").getText().toString();
			//Update account
			sugarSync.setNewRefreshToken(email, password, ad.getAccountName());
			// setLoginFields depends on the EditTexts that showLoginFields created in onCreate.
			setLoginFields();
            tracker.trackEvent("Cloud", "Add", "SugarSync", 0L);
			startSync();
		}
	}

	@Override
	public void setServiceId() {
		ad.setServiceId("sugarsync");
	}
}
