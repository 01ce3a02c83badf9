/*
 * Dropbox login screen using the Dropbox SDK's authentication flow. onCreate builds an
 * AndroidAuthSession from the app key pair, and submitLogin starts authentication after
 * validation. When the user comes back, onResume finishes the flow and saves the token pair to
 * preferences under the account name. On success startSync runs the shared login check and the
 * session is unlinked; on failure a toast is shown.
 */
package com.zenvara.clouds.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zenvara.clouds.Dropbox;
import com.gardalia.R;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.google.analytics.tracking.android.EasyTracker;

public class DropboxLoginActivity extends AbstractLoginActivity {
    
	final static private Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    
	/**
	 * Holds the session that submitLogin starts and onResume completes; created once in onCreate.
	 */
	DropboxAPI<AndroidAuthSession> mApi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showAccountField();
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        mApi = new DropboxAPI<AndroidAuthSession>(session);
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
    public void onResume() {
        super.onResume();
        AndroidAuthSession session = mApi.getSession();
        // onResume runs on every return to this screen; the flow is finished only when the session
        // reports a successful authentication, so ordinary resumes skip this block.
        if (session.authenticationSuccessful()) {
            try {
                session.finishAuthentication();

                TokenPair tokens = session.getAccessTokenPair();
                Dropbox dropbox = new Dropbox(this);
                boolean res = dropbox.saveTokensToPrefs(ad.getAccountName(), tokens.key, tokens.secret);
                if (!res){
                	Toast.makeText(this, getString(R.string.sync_error_login), Toast.LENGTH_LONG).show();
                } else {
	                startSync();
                    tracker.trackEvent("Cloud", "Add", "Dropbox", 0L);
	                // The session is unlinked after startSync has begun; the saved token pair
	                // stays in preferences.
	                session.unlink();
                }
            } catch (IllegalStateException e) {
            	Toast.makeText(this, getString(R.string.sync_error_login) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
	
	@Override
	public void submitLogin(View v) {
		if (validateAccountName()){
			mApi.getSession().startAuthentication(this);
		}
	}

	@Override
	public void setServiceId() {
		ad.setServiceId("dropbox");
	}
}
