// Stand-in for Play services (com.google.android.gms.common.GooglePlayServicesUtil), which cannot
// be had: these stand-ins take the place of Play services on the device.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
