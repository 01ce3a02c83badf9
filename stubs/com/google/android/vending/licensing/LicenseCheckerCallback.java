// Stand-in for the Play licensing library (com.google.android.vending.licensing.LicenseCheckerCallback),
// which cannot be had: the answers of a licence check.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);
}
