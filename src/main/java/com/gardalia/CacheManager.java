package com.gardalia;

import android.content.Context;
import android.os.Environment;

import com.zenvara.database.SharedPrefsDb;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The song cache that StreamProxy fills: a streamed song is written to its temp name and renamed
 * to its final name once the whole song has been read. The limit is the "maxCache" setting in MB;
 * 0 turns caching off.
 */
public class CacheManager {

	public static final String CACHE_PATH = Environment.getExternalStorageDirectory() + "/zenvara/cache";
	private static final String TEMP_EXTENSION = ".tmp";

	private static final AtomicInteger streams = new AtomicInteger();

	private int maxCache;
	/** Each stream has a cache manager of its own, so two streams of one song write two temp files. */
	private final int stream = streams.incrementAndGet();

	/**
	 * The setting is read once, so a stream keeps the same answer from isCacheEnabled() from start
	 * to end.
	 */
	public CacheManager(Context context) {
		SharedPrefsDb sharedPrefs = new SharedPrefsDb(((ZenvaRa) context.getApplicationContext()).getDbHelper());
		try {
			maxCache = Integer.parseInt(sharedPrefs.getString("maxCache", "20"));
		} catch (NumberFormatException e) {
			maxCache = 0;
		}
	}

	/**
	 * True when the limit is above 0 and the cache folder is there to write to.
	 */
	public boolean isCacheEnabled() {
		return maxCache > 0
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& new File(CACHE_PATH).isDirectory();
	}

	/**
	 * The same song of the same account always gets the same name; the extension of the song's
	 * file is kept.
	 */
	public String generateFileName(Song song) {
		String name = md5(song.getAccountName() + "/" + song.getSongId());
		String path = song.getFilePath();
		if (path != null) {
			int dot = path.lastIndexOf('.');
			if (dot != -1 && dot > path.lastIndexOf('/')) {
				name += path.substring(dot).toLowerCase(Locale.US);
			}
		}
		return name;
	}

	public String generateTempFileName(Song song) {
		return generateFileName(song) + "." + stream + TEMP_EXTENSION;
	}

	public boolean isSongCached(Song song) {
		return new File(CACHE_PATH, generateFileName(song)).exists();
	}

	public void deleteByFilenameAsync(final String filename) {
		new Thread(new Runnable() {
			public void run() {
				new File(CACHE_PATH, filename).delete();
			}
		}).start();
	}

	/**
	 * Deletes temp files left by streams that never completed, then deletes the oldest songs
	 * until the cache fits in maxCache MB.
	 */
	public void cleanTempCache() {
		File[] files = new File(CACHE_PATH).listFiles();
		if (files == null) {
			return;
		}
		long total = 0;
		for (File file : files) {
			if (file.getName().endsWith(TEMP_EXTENSION)) {
				file.delete();
			} else if (!file.getName().equals(".nomedia")) {
				total += file.length();
			}
		}

		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
			}
		});
		long limit = (long) maxCache * 1024 * 1024;
		for (File file : files) {
			if (total <= limit) {
				break;
			}
			if (file.exists() && !file.getName().equals(".nomedia")) {
				total -= file.length();
				file.delete();
			}
		}
	}

	private static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (Exception e) {
			// MD5 and UTF-8 are always there; keep a usable name all the same
			return Integer.toHexString(text.hashCode());
		}
	}
}
