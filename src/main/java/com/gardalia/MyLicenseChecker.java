package com.gardalia;

import android.app.Activity;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

/**
 * Checks the premium package's licence with Google Play and keeps a refusal in
 * ZenvaRa.licenseStatus as 3, which makes MediaListActivity close. (The free package runs no check
 * and gets 2.)
 */
public class MyLicenseChecker {
	private static final String BASE64_PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";
	private Activity activity;
	
	public MyLicenseChecker(Activity activity) {
		this.activity = activity;
	}
	
	public void start() {
		LicenseChecker checker = new LicenseChecker(activity, new StrictPolicy(), BASE64_PUBLIC_KEY);
		// The answer may come on another thread; it only sets the status.
		checker.checkAccess(new LicenseCheckerCallback() {
			public void dontAllow(int reason) {
				((ZenvaRa) activity.getApplication()).licenseStatus = 3;
			}
		});
	}
}
