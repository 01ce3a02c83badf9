package com.gardalia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.gardalia.TestSupport.idle;
import static com.gardalia.TestSupport.waitFor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvara.database.MusicDb;
import com.zenvara.database.PlaylistDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.ui.FirstStartActivity;
import com.zenvara.ui.MediaListActivity;
import com.zenvara.util.AppRater;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the launch screen does first: upgrade an older install, and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	static final long DAY = 24 * 60 * 60 * 1000L;
	static final String MIGRATED = "SELECT artists.name, albums.name, songs.title FROM songs JOIN artists ON artists._id = songs.artist_id "
			+ "JOIN albums ON albums._id = songs.album_id WHERE account_name = 'box1' ORDER BY artists.name";

	ZenvaRa app;
	SharedPrefsDb prefs;
	List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		app = (ZenvaRa) RuntimeEnvironment.getApplication();
		prefs = new SharedPrefsDb(app.getDbHelper());
		HostMediaStore.install(new ArrayList<File>());
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : controllers) c.pause().stop().destroy();
		app.getDbHelper().close();
	}

	@Test
	public void olderInstallIsUpgradedAtStart() throws Exception {
		oldDatabases("");
		File scanned = TestSongs.write(new File(app.getCacheDir(), "m/new.mp3"), "New", "Someone", "Here", "1");
		HostMediaStore.install(Arrays.asList(scanned));

		// holding the database keeps AppUpgrade at its first write while the screen is looked at
		SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
		db.beginTransaction();
		FirstStartActivity first = launch();
		Dialog pd = ShadowDialog.getLatestDialog();
		assertTrue(pd instanceof ProgressDialog && pd.isShowing());
		assertFalse(shadowOf(pd).isCancelable());
		assertFalse(first.isFinishing());
		db.setTransactionSuccessful();
		db.endTransaction();
		waitFor(() -> first.isFinishing());
		assertFalse(pd.isShowing());
		assertEquals(MediaListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("6", prefs.getValue("lastUpdateVersion"));

		// accounts without the old "local" row, songs under trimmed or "Unknown" names, title from the path
		assertEquals(Arrays.asList("box1|1|k", "box1|2|s", "local|1|external"),
				rows("SELECT account_name, field_id, field_value FROM accounts ORDER BY account_name, field_id"));
		assertEquals(Arrays.asList("Band|Record|Intro", "Other|Record|b.mp3", "Unknown|Unknown|Lost"),
				rows(MIGRATED));
		MusicDb musicDb = new MusicDb(app.getDbHelper());
		assertEquals("/old/art.jpg", musicDb.getAlbumArtFilePath("Band", "Record"));
		Cursor list = new PlaylistDb(app.getDbHelper()).getPlaylistSongs(7, false);
		assertEquals(Arrays.asList("Intro|Band"), rows(list, 2, 4));
		assertEquals("false", prefs.getValue("hideDups"));
		assertEquals("extralarge", prefs.getValue("artistQuality"));

		// the old files go, and the scan the handler started lists the device's music
		waitFor(() -> !Arrays.asList(app.databaseList()).contains("music")
				&& Arrays.asList(musicDb.getAllSongFilePaths("local")).contains(scanned.getPath()));
	}

	@Test
	public void upgradeOnlyWithBothOldDatabasesAndAnOlderVersion() throws Exception {
		prefs.put("lastAccessTime", "1");
		oldDatabases(".db");
		FirstStartActivity first = launch();
		waitFor(() -> first.isFinishing());
		assertEquals(Arrays.asList("Band|Record|Intro", "Other|Record|b.mp3", "Unknown|Unknown|Lost"),
				rows(MIGRATED));
		waitFor(() -> !Arrays.asList(app.databaseList()).contains("music.db"));

		// done once: the version is stored, so old files found later are left alone
		oldDatabases("");
		shadowOf(app).clearNextStartedActivities();
		launch();
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(MediaListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// "accounts" without "music" is no older install
		prefs.put("lastUpdateVersion", "5");
		app.deleteDatabase("music");
		launch();
		assertEquals(MediaListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Arrays.asList(app.databaseList()).contains("accounts"));
	}

	@Test
	public void ratePromptAfterFiveLaunchesOverTwoDays() throws Exception {
		prefs.put("lastAccessTime", "1");
		prefs.put("stats_launch_count", "4");
		prefs.put("stats_first_launch", Long.toString(System.currentTimeMillis() - 3 * DAY));
		FirstStartActivity first = launch();
		choose(app.getString(R.string.rate_zenvara));
		// the store page opens over the main list (the newest start comes first)
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.gardalia"), store.getData());
		assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		assertEquals(MediaListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(first.isFinishing());
		// never asked again
		assertFalse(AppRater.showRater(app));
	}

	@Test
	public void rateChoicesAndRules() throws Exception {
		prefs.put("lastAccessTime", "1");
		prefs.put("stats_launch_count", "4");
		prefs.put("stats_first_launch", Long.toString(System.currentTimeMillis() - 3 * DAY));
		FirstStartActivity first = launch();
		choose(app.getString(R.string.remind_later));
		assertTrue(first.isFinishing());
		assertEquals(MediaListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// counting starts again: the fourth launch after it asks nothing, the fifth asks
		assertEquals("1", prefs.getValue("stats_launch_count"));
		for (int i = 0; i < 3; i++) assertFalse(AppRater.showRater(app));
		first = launch();
		choose(app.getString(R.string.no_thanks));
		assertTrue(first.isFinishing());
		assertFalse(AppRater.showRater(app));

		// five launches within two days of the first ask nothing
		prefs.put("prevent_rate_app_prompt", "false");
		prefs.put("stats_first_launch", Long.toString(System.currentTimeMillis() - DAY));
		assertFalse(AppRater.showRater(app));
	}

	// --- helpers ---

	FirstStartActivity launch() {
		ActivityController<FirstStartActivity> c = Robolectric.buildActivity(FirstStartActivity.class).setup();
		controllers.add(c);
		idle();
		return c.get();
	}

	/** Taps the rate prompt's button with this text. */
	void choose(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		ViewGroup ll = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < ll.getChildCount(); i++) {
			View v = ll.getChildAt(i);
			if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
				v.performClick();
				idle();
				assertFalse(d.isShowing());
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	/** The databases an older install has, in the schema AppUpgrade reads, with a few rows. */
	void oldDatabases(String suffix) {
		SQLiteDatabase a = app.openOrCreateDatabase("accounts" + suffix, 0, null);
		a.execSQL("CREATE TABLE login_info (_id integer primary key autoincrement, account_name text, field_id integer, field_value text)");
		a.execSQL("INSERT INTO login_info (account_name, field_id, field_value) VALUES ('local', 1, 'external'), ('box1', 1, 'k'), ('box1', 2, 's')");
		a.close();
		SQLiteDatabase m = app.openOrCreateDatabase("music" + suffix, 0, null);
		m.execSQL("CREATE TABLE music (_id integer primary key autoincrement, account_name text, song_id text, file_path text, "
				+ "artist text, title text, album text, track text, bucket_name text, id3_size integer)");
		m.execSQL("INSERT INTO music (account_name, song_id, file_path, artist, title, album, track, bucket_name, id3_size) VALUES "
				+ "('box1', 's1', '/a/intro.mp3', ' Band ', 'Intro', 'Record ', '1', 'b', 0), "
				+ "('box1', 's2', '/a/b.mp3', 'Other', 'Unknown', 'Record', '2', 'b', 0), "
				+ "('box1', 's3', '/a/c.mp3', '', 'Lost', ' ', '3', 'b', 0)");
		m.execSQL("CREATE TABLE playlists (_id integer primary key autoincrement, playlist_name text)");
		m.execSQL("INSERT INTO playlists VALUES (7, 'Mix')");
		m.execSQL("CREATE TABLE playlist_songs (_id integer primary key autoincrement, playlist_id integer, song_id integer)");
		m.execSQL("INSERT INTO playlist_songs VALUES (1, 7, 1)");
		m.execSQL("CREATE TABLE album_art (_id integer primary key autoincrement, artist text, album_name text, "
				+ "album_path_large text, album_path_small text)");
		m.execSQL("INSERT INTO album_art VALUES (1, 'Band', 'Record', '/old/art.jpg', '/old/.small/art.jpg'), (2, 'Nobody', 'None', '/x', '/y')");
		m.close();
		SQLiteDatabase p = app.openOrCreateDatabase("shared_prefs" + suffix, 0, null);
		p.execSQL("CREATE TABLE shared_prefs (_id integer primary key autoincrement, key text, value text)");
		p.execSQL("INSERT INTO shared_prefs (key, value) VALUES ('hideDups', 'false'), ('artistQuality', 'extralarge')");
		p.close();
	}

	List<String> rows(String query) {
		return rows(app.getDbHelper().getReadableDatabase().rawQuery(query, null), 0, 3);
	}

	static List<String> rows(Cursor c, int from, int to) {
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = from; i < to; i++) row.append(i > from ? "|" : "").append(c.getString(i));
			out.add(row.toString());
		}
		c.close();
		return out;
	}
}
