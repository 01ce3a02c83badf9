// Stand-in for the Play licensing library (com.google.android.vending.licensing.LicenseCheckerCallback),
// which cannot be had: the answer of a licence check, which here is always a refusal.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	void dontAllow(int reason);
}
