package com.zenvara.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Checks the device's network state.
 */
public class NetworkChecker {
	private ConnectivityManager connManager;
	
	public NetworkChecker(Context context) {
		connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * Returns true when a network is connected. Otherwise shows message as a Toast of the given
	 * duration and returns false. Must be called on the UI thread.
	 */
	public boolean isConnectedShowError(Context ctx, int toastDuration, String message) {
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if(info == null || !info.isConnected()) {
			Toast.makeText(ctx, message, toastDuration).show();
			return false;
		}
		
		return true;
	}
	
	public static boolean isConnectedToWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}
}
