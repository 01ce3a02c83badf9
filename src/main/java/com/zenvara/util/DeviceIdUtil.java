package com.zenvara.util;

import android.content.Context;
import android.provider.Settings;

import com.zenvara.database.SharedPrefsDb;
import com.gardalia.ZenvaRa;

import java.util.UUID;

public class DeviceIdUtil {
	
	// Attempt to retrieve Device ID from SharedPrefs.
	// If it cannot be found, a new one will be generated.
	public static String getDeviceId(Context ctx) {
		String device_id = null;
		SharedPrefsDb sharedPrefs = new SharedPrefsDb(((ZenvaRa) ctx.getApplicationContext())
				.getDbHelper());
		
		// Get/Generate Device ID
		device_id = sharedPrefs.getString("device_id", null);
		// The id is generated only once and then stored, so later calls return the same value.
		if (device_id == null) {
			device_id = generateDeviceId(ctx);
			sharedPrefs.put("device_id", device_id);
		}
		
		return device_id;
	}
	
	// Generates a Device ID from Android info and a random UUID
	public static String generateDeviceId(Context ctx) {
		String uid = UUID.randomUUID().toString();
		String android_id = Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID).toString();
		
		// The result has the form "<ANDROID_ID>-<random UUID>". The UUID keeps ids distinct even
		// when ANDROID_ID repeats.
		return (android_id + "-" + uid);
	}

}
