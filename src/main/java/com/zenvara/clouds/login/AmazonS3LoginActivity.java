package com.zenvara.clouds.login;

import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Typed credential fields (access key and secret key), saved with the account; AmazonS3 reads
 * them itself, so no token work is done here.
 */
public class AmazonS3LoginActivity extends AbstractLoginActivity {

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
			// Copies the typed values into ad before startSync checks the login.
			setLoginFields();
            tracker.trackEvent("Cloud", "Add", "Amazon S3", 0L);
			startSync();
		}
	}

	@Override
	public void setServiceId() {
		ad.setServiceId("aws_s3");
	}
}
