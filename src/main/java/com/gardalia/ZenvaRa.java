package com.gardalia;

import android.app.Application;

import com.zenvara.database.AccountsDb;
import com.zenvara.database.CloudServiceDb;
import com.zenvara.database.DbHelper;
import com.zenvara.database.MusicDb;
import com.zenvara.database.PlaylistDb;

/**
 * The application object: holds the one DbHelper, the shared play queue, the licence status and
 * the time of the last media-button release.
 */
public class ZenvaRa extends Application {

	private DbHelper dbHelper;
	private SongCursor cursor;

	// 2 = free package (no check), 3 = the licence check refused
	public int licenseStatus = 0;
	// epoch ms of the last media-button release, for double-click detection
	public long headsetButtonLastClick = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		dbHelper = new DbHelper(this);
		// Only modules registered before the first open get onCreate/onUpgrade, and each must be
		// registered exactly once. MusicDb registers its own SharedPrefsDb.
		new AccountsDb(dbHelper);
		new CloudServiceDb(dbHelper);
		new PlaylistDb(dbHelper);
		new MusicDb(dbHelper);
		dbHelper.setup();

		cursor = new SongCursor(this);
	}

	public DbHelper getDbHelper() {
		return dbHelper;
	}

	public SongCursor getCursor() {
		return cursor;
	}
}
