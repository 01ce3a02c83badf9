/*
 * Base screen for adding or editing a cloud storage account. Subclasses build the form with
 * showAccountField and, for typed credentials, showLoginFields. Their submitLogin runs
 * validateAccountName, puts credentials into the AccountDetails held in ad, and calls startSync.
 * startSync shows progress dialog 1 and binds ConnectorService; once connected, onServiceBound
 * checks the login, updates an existing account's info, unbinds, and passes the outcome to
 * onLoginComplete on the UI thread. The previous login value is kept in shared preferences between
 * onStart and onResume.
 */
package com.zenvara.clouds.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvara.clouds.CloudFactory;
import com.zenvara.database.CloudServiceDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.services.ConnectorService;
import com.zenvara.ui.SyncActivity;
import com.zenvara.ui.SyncSetupActivity;
import com.zenvara.util.NetworkChecker;
import com.gardalia.AccountDetails;
import com.gardalia.ZenvaRa;
import com.gardalia.CloudMusicPlayer;
import com.gardalia.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

abstract public class AbstractLoginActivity extends Activity{

	/**
	 * Credential inputs keyed by field label. showLoginFields fills this map, and setLoginFields
	 * and subclasses read it back; a label repeated across rows keeps only its last EditText.
	 */
	protected HashMap<String, EditText> edit_fields;
	/**
	 * old_login is the existing account's login value from before editing, later handed to
	 * updateAccountInfo; account_name is null when a new account is being created.
	 */
	String old_login, account_name;
	AccountDetails ad;
	private ConnectorService connector;
	private SharedPrefsDb sharedPrefs;
	/**
	 * True when the launching intent carried no account_name; chooses between the create and
	 * update paths throughout the class.
	 */
	boolean new_account;
	protected Tracker tracker;
	protected CloudServiceDb csDb;
	
	public AbstractLoginActivity(){
		edit_fields = new HashMap<String, EditText>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		// The intent must carry extras; a missing account_name is what marks a new account.
		account_name = getIntent().getExtras().getString("account_name");
		new_account = (account_name == null) ? true : false;
		ad = new AccountDetails(this, account_name);
		csDb = new CloudServiceDb(((ZenvaRa)getApplication()).getDbHelper());
		sharedPrefs = new SharedPrefsDb(((ZenvaRa)getApplication()).getDbHelper());
		String service_id = getIntent().getExtras().getString("service_id");
		// For an existing account the old login value is read from its stored details before the
		// user can edit anything.
		if (!new_account){
			CloudMusicPlayer service = CloudFactory.getService(service_id, this);
			old_login = service.getLoginValue(ad);
		} else {
			// For a new account the intent's service id is set now; the subclass's setServiceId
			// sets it again once validation passes.
			ad.setServiceId(service_id);
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		if (old_login != null){
			//keep in db in case they exit before completing
			sharedPrefs.put("old_login", old_login);
		}
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}  
	
	@Override
	public void onResume() {
		// onResume follows onStart, so for an existing account this reads back the value onStart
		// has just stored.
		super.onResume();
		//restore the value kept in db
		old_login = sharedPrefs.getString("old_login", null);
	}
	
	/**
	 * New accounts get an editable name field. Existing ones show the name as text, relabel the
	 * save button, and reveal the button that calls updateSyncFolder.
	 */
	public void showAccountField(){
		if (new_account){
			EditText account_name_field = (EditText) findViewById(R.id.account_name_edit);
			account_name_field.setVisibility(EditText.VISIBLE);
		} else {
			TextView account_name_field = (TextView) findViewById(R.id.account_name);
			account_name_field.setText(getString(R.string.account_name) + ": " + account_name);
			
			Button button = (Button) findViewById(R.id.save_login);
			button.setText(getString(R.string.update_credentials));
			button = (Button) findViewById(R.id.update_sync_folder);
			button.setVisibility(Button.VISIBLE);
		}
	}
	
	/**
	 * Adds one label and one EditText for each credential in ad.getFields(), an outer map from an
	 * integer row key to a label-to-value map. Masking is decided per row key by
	 * csDb.isPasswordField, so every field in a row is masked or none is.
	 */
	public void showLoginFields(){
		LinearLayout container = (LinearLayout) findViewById(R.id.account_container);
		Iterator row_it = ad.getFields().entrySet().iterator();
		while (row_it.hasNext()) {
			Map.Entry row = (Map.Entry)row_it.next();
			HashMap<String, String> fields = (HashMap<String, String>) row.getValue();
			Iterator field_it = fields.entrySet().iterator();
			while (field_it.hasNext()){
				Map.Entry credentials = (Map.Entry)field_it.next();
				boolean password_field = csDb.isPasswordField((Integer) row.getKey());
				//label
				TextView text = new TextView(this);
				text.setText((String) credentials.getKey());
				text.setTextSize(18);
				text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				container.addView(text);
				//input value
				EditText edit = new EditText(this);
				edit.setText((String) credentials.getValue()); 
				edit.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				if (password_field){                   
					edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				container.addView(edit);
				edit_fields.put((String) credentials.getKey(), edit);
			}
		}
	}
	
	/**
	 * Every dialog id yields the same indeterminate, non-cancelable spinner; this class only ever
	 * shows id 1.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.sync_login));
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		return dialog;
	}
	
	abstract public void submitLogin(View view);
	
	/**
	 * Returns true only when a network connection exists and, for a new account, the typed name is
	 * non-empty and not already taken. An existing account passes as soon as it is online. Each
	 * failure shows its own toast, and success for a new account also calls the subclass's
	 * setServiceId.
	 */
	protected boolean validateAccountName(){
		boolean valid = false;
		NetworkChecker nc = new NetworkChecker(this);
		if (nc.isConnectedShowError(this, Toast.LENGTH_LONG, getString(R.string.error_no_network_add))){
			if (new_account){
				EditText account_name_field = (EditText) findViewById(R.id.account_name_edit);
				String new_acct_name = account_name_field.getText().toString();
				if (new_acct_name.equals("")){
					Toast.makeText(getApplicationContext(), getString(R.string.sync_error_no_name), Toast.LENGTH_LONG).show();
				} else {
					// The name stays set on ad even when the check fails; a later attempt
					// overwrites it.
					ad.setAccountName(new_acct_name); //set for now so we can check AccountExists function 
					if (ad.accountExists()){
						Toast.makeText(getApplicationContext(), getString(R.string.sync_error_name_exists), Toast.LENGTH_LONG).show();
					} else {
						valid = true;
						setServiceId();
					}
				}
			} else {
				valid = true;
			}
		}
		return valid;
	}
	
	abstract protected void setServiceId();
	
	//bind the connector service to check the login
	protected void startSync(){
		// Dialog 1 stays up until onServiceBound dismisses it on the UI thread.
		showDialog(1);
		Thread thread = new Thread(new Runnable() { 
			@Override
			public void run() {
				Intent service_intent = new Intent(AbstractLoginActivity.this, ConnectorService.class);
				bindService(service_intent, connector_service, Context.BIND_AUTO_CREATE);
			}
		});
		thread.start();
	}
	
	/**
	 * Bind callback that keeps the ConnectorService instance for onServiceBound; a disconnect is
	 * ignored.
	 */
	private ServiceConnection connector_service = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			connector = ((ConnectorService.LocalBinder)service).getService();
			// The login check and the account update go to the network: off the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					onServiceBound();
				}
			}).start();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};
	
	/**
	 * Runs on a worker thread. For an existing account the login check result is ANDed with
	 * updateAccountInfo, so either failing gives an error. For example, a check of true and an
	 * update of false give error true, which shows both the update toast and the login error
	 * toast.
	 */
	private void onServiceBound(){
		boolean result = connector.checkLogin(ad, new_account, true);
		
		if (result && !new_account){ //update only
			result &= connector.updateAccountInfo(ad, old_login, this);
			if (!result){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.sync_update_error), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		// Unbinding here means each startSync binds a fresh connection.
		try {
			unbindService(connector_service);
		} catch (IllegalArgumentException e){
			//service was not bound
		}
		
		final boolean error = !result;
		// Result handling goes back to the main thread, and dialog 1 is dismissed after
		// onLoginComplete has started the next activity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onLoginComplete(error);
				dismissDialog(1);
			}
		});
	}
	
	/**
	 * On success, saves the account (creating it when new_account is true). It then opens
	 * SyncActivity with an empty folder for the "cf" and "aws_s3" services, and SyncSetupActivity
	 * for every other service.
	 */
	private void onLoginComplete(boolean error){
		if (error){
			Toast.makeText(getApplicationContext(), getString(R.string.sync_error_login), Toast.LENGTH_LONG).show();
		} else {
			ad.saveAccount(new_account);
			String api_service_id = ad.getServiceId();
			if (api_service_id.equals("cf") || api_service_id.equals("aws_s3")){
				Intent i = new Intent(this, SyncActivity.class);
				i.putExtra("account_name", ad.getAccountName());
				i.putExtra("service_id", ad.getServiceId());
				i.putExtra("new_account", new_account);
				i.putExtra("folder", "");				
				startActivity(i);
			} else {
				Intent i = new Intent(this, SyncSetupActivity.class);
				i.putExtra("account_name", ad.getAccountName());
				i.putExtra("service_id", ad.getServiceId());
				i.putExtra("new_account", new_account);				
				startActivity(i);
			}
		}
	}
	
	/**
	 * Copies each EditText's text back into the credential map by label and stores the map with
	 * ad.setFields. Every label in ad.getFields() needs an entry in edit_fields, so
	 * showLoginFields must have run first.
	 */
	protected void setLoginFields(){
		LinkedHashMap<Integer, HashMap<String, String>> user_id_map = ad.getFields();
		Iterator row_it = user_id_map.entrySet().iterator();
		while (row_it.hasNext()) {
			Map.Entry row = (Map.Entry)row_it.next();
			HashMap<String, String> fields = (HashMap<String, String>) row.getValue();
			Iterator field_it = fields.entrySet().iterator();
			while (field_it.hasNext()){
				Map.Entry credentials = (Map.Entry)field_it.next();
				String name = (String) credentials.getKey();
				String value = edit_fields.get(name).getText().toString();
				credentials.setValue(value);
			}
		}
		ad.setFields(user_id_map);
	}
	
	/**
	 * Button handler: OK on the warning dialog opens SyncSetupActivity for this account; Cancel
	 * only closes the dialog.
	 */
	public void updateSyncFolder (View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.update_sync_folder_warning);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(AbstractLoginActivity.this, SyncSetupActivity.class);
				i.putExtra("account_name", ad.getAccountName());
				i.putExtra("service_id", ad.getServiceId());
				i.putExtra("new_account", new_account);
				startActivity(i);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
