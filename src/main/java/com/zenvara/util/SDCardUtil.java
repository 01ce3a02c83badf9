package com.zenvara.util;

import android.os.Environment;

public class SDCardUtil {
	
	// True when external storage is mounted for reading and writing
	public static boolean checkMediaWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
