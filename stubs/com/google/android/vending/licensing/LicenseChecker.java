// Stand-in for the Play licensing library (com.google.android.vending.licensing.LicenseChecker),
// which cannot be had. It asks no licensing server and always refuses: every check answers
// dontAllow. No key or answer makes it allow.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
