package com.gardalia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;

import com.zenvara.database.AccountsDb;
import com.zenvara.database.CloudServiceDb;
import com.zenvara.database.MusicDb;
import com.zenvara.services.ConnectorService;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What several tests share: the main looper, bounded waits for worker threads, services and cloud accounts as a device has them. */
class TestSupport {
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the check gives a value other than null or false, and returns it; at most 20 s. */
	static <T> T waitFor(Callable<T> check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			T v = check.call();
			if (v != null && !Boolean.FALSE.equals(v)) {
				idle();
				return v;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	/** What binding that service gives, as on a device. */
	static void bind(Class<?> service, IBinder binder) {
		ZenvaRa app = (ZenvaRa) RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
	}

	/** Creates the app's account as the login screens do: one value per login field, in field order. */
	static void account(String service, String name, String... values) {
		ZenvaRa app = (ZenvaRa) RuntimeEnvironment.getApplication();
		Cursor c = new CloudServiceDb(app.getDbHelper()).getLoginFields(service);
		LinkedHashMap<Integer, HashMap<String, String>> fields = new LinkedHashMap<Integer, HashMap<String, String>>();
		for (int i = 0; c.moveToNext() && i < values.length; i++) {
			HashMap<String, String> f = new HashMap<String, String>();
			f.put(c.getString(1), values[i]);
			fields.put(c.getInt(0), f);
		}
		c.close();
		AccountDetails ad = new AccountDetails(app, name);
		ad.setServiceId(service);
		ad.setFields(fields);
		new AccountsDb(app.getDbHelper()).createAccount(ad);
	}

	/** A real sync of the account through ConnectorService and the replacement's sync backend. */
	static void sync(String name, int songs) throws Exception {
		ZenvaRa app = (ZenvaRa) RuntimeEnvironment.getApplication();
		MusicDb musicDb = new MusicDb(app.getDbHelper());
		Robolectric.buildService(ConnectorService.class).create().get().syncSongsAsync(new AccountDetails(app, name));
		waitFor(() -> musicDb.getSongCount(name) == songs);
	}
}
