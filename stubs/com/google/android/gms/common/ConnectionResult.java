// Stand-in for Play services (com.google.android.gms.common.ConnectionResult), which cannot be had.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
