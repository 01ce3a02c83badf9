/*
 * Google Drive login screen. It closes at once if Google Play services are unavailable; otherwise
 * submitLogin validates the name and opens an account picker (request 1) for the Drive scope. The
 * chosen account's token is fetched on a worker thread. When consent is needed, the recovery
 * intent is started as request 2, whose result repeats the fetch. A fetched token is saved with
 * the account email before startSync runs the shared login check, fetch failures go through
 * tokenFailed, and dialog 1 covers each fetch.
 */
package com.zenvara.clouds.login;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zenvara.clouds.GoogleDrive;
import com.gardalia.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class GoogleDriveLoginActivity extends AbstractLoginActivity {

	/**
	 * OAuth2 scope string passed both to the account picker and to GoogleAuthUtil.getToken.
	 */
	public static final String AUTHTOKENSCOPE_DRIVE = "oauth2:https://www.googleapis.com/auth/drive";
	/**
	 * Email of the picked account, kept across the request 2 round trip.
	 */
	String emailAccount = "";
	ProgressDialog spinner_dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkPlayService();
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
			Intent intent = AccountPicker.newChooseAccountIntent(null, null, new	String[]{"com.google"}, true, null, AUTHTOKENSCOPE_DRIVE, new String[]{"Login"}, null);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void setServiceId() {
		ad.setServiceId("googledrive");
	}

	private void checkPlayService(){
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			Toast.makeText(this, R.string.error_play_services, Toast.LENGTH_LONG).show();
			// finish takes effect only after onCreate returns, so showAccountField still runs.
			finish();
		} 
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch (requestCode){
		case 1:
			if (resultCode == RESULT_OK){
				emailAccount = intent.getStringExtra (AccountManager.KEY_ACCOUNT_NAME);
				showDialog(1);
				new Thread(new Runnable() {
					@Override
					public void run() {
						String token = "";
						try {
							token = GoogleAuthUtil.getToken(GoogleDriveLoginActivity.this, emailAccount, AUTHTOKENSCOPE_DRIVE);
						} catch (UserRecoverableAuthException ex){
							Intent recoveryIntent = ex.getIntent();
							startActivityForResult(recoveryIntent, 2);
							dismissDialog(1);
							return;
						} catch (IOException | GoogleAuthException e) {
							tokenFailed();
							return;
						}
						GoogleDrive drive = new GoogleDrive(GoogleDriveLoginActivity.this);
						drive.saveTokenToPrefs(ad.getAccountName(), token, emailAccount);
						tracker.trackEvent("Cloud", "Add", "GoogleDrive", 0L);
						startSync();
						dismissDialog(1);
					}
				}).start();
			} 
			break;
		case 2: 
			// Consent declined or cancelled: no token to fetch, and the result may carry no data.
			if (resultCode != RESULT_OK) break;
			showDialog(1);
			// The email normally survives from request 1; the recovery result's account name is
			// used only when it is empty.
			if(emailAccount == null || emailAccount.equals("")) {
				emailAccount = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);	
			}
			// Without an account there is no token to fetch.
			if(emailAccount == null || emailAccount.equals("")) {
				Toast.makeText(this, R.string.error_validate_email, Toast.LENGTH_LONG).show();
				dismissDialog(1);
				break;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					String token = "";
					try {
						token = GoogleAuthUtil.getToken(GoogleDriveLoginActivity.this, emailAccount, AUTHTOKENSCOPE_DRIVE);
					} catch (IOException | GoogleAuthException e) {
						tokenFailed();
						return;
					}
					GoogleDrive drive = new GoogleDrive(GoogleDriveLoginActivity.this);
					drive.saveTokenToPrefs(ad.getAccountName(), token, emailAccount);
					tracker.trackEvent("Cloud", "Add", "GoogleDrive", 0L);
					startSync();
					dismissDialog(1);
				}
			}).start();
			break;
		// Any other request code gets the default handling.
		default:
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * A token fetch that failed: the login error, as the other login screens show it.
	 */
	private void tokenFailed() {
		// Toasts need the main thread, and this is called from the fetch threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.sync_error_login, Toast.LENGTH_LONG).show();
				dismissDialog(1);
			}
		});
	}

	/**
	 * Replaces the base dialog with the same message and non-cancelable setting, but without the
	 * indeterminate flag, and keeps the instance in spinner_dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		spinner_dialog = new ProgressDialog(this);
		spinner_dialog.setMessage(getString(R.string.sync_login));
		spinner_dialog.setCancelable(false);
		return spinner_dialog;
	}
}
