/*
 * Drives the settings screen under Robolectric and checks both sides of each entry. The screen
 * shows what the shared preferences table holds, and a tap or list choice writes back to it. The
 * code that reads each setting (song queries, the cache manager, the player service's receivers)
 * changes with it. The helpers find a preference by key in the activity's list and click its row
 * as a user would, picking list values through the dialog the row opens. Every started activity is
 * kept so tearDown can destroy it before the database helper closes.
 */
package com.gardalia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.gardalia.TestSupport.idle;
import static com.gardalia.TestSupport.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenvara.database.MusicDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.services.SongManagerService;
import com.zenvara.ui.HiddenSongsActivity;
import com.zenvara.ui.MediaListActivity;
import com.zenvara.ui.SettingsActivity;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings: each entry shows and stores its value, its readers follow it, and the actions run. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	ZenvaRa app;
	SharedPrefsDb prefs;
	MusicDb musicDb;
	List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		app = (ZenvaRa) RuntimeEnvironment.getApplication();
		prefs = new SharedPrefsDb(app.getDbHelper());
		musicDb = new MusicDb(app.getDbHelper());
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : controllers) c.pause().stop().destroy();
		// Closed only after the activities are destroyed, so none of them still uses the database.
		app.getDbHelper().close();
	}

	@Test
	public void settingsFromMenuShowAndStoreValues() throws Exception {
		// Stored before the screen opens, so the ticks and values below must come from the table.
		// hideDups and fontSize are not stored, so they show their defaults.
		prefs.put("wifiOnly", "true");
		prefs.put("maxCache", "50");
		// the device hands the player service to the list that binds it
		ServiceController<SongManagerService> sms = Robolectric.buildService(SongManagerService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SongManagerService.class), sms.get().onBind(null));
		MediaListActivity list = start(MediaListActivity.class, new Intent(app, MediaListActivity.class));
		shadowOf(list).clickMenuItem(MediaListActivity.MENU_SETTINGS);
		// The menu item only starts the screen; the intent it sent is replayed here to build that
		// screen.
		SettingsActivity settings = start(SettingsActivity.class, shadowOf(app).getNextStartedActivity());

		assertTrue(checked(settings, "wifiOnly"));
		assertFalse(checked(settings, "lockScreen"));
		assertTrue(checked(settings, "hideDups"));
		assertEquals("Small", value(settings, "fontSize"));
		assertEquals("50", value(settings, "maxCache"));

		click(settings, "wifiOnly");
		assertEquals("false", prefs.getValue("wifiOnly"));
		pick(settings, "maxCache", "0");
		assertEquals("0", prefs.getValue("maxCache"));
		// A cache size of 0 switches the song cache off, as CacheManager reads it.
		assertFalse(new CacheManager(app).isCacheEnabled());
		pick(settings, "fontSize", "Large");
		// The entry's key is fontSize, but the value is stored under font_size.
		assertEquals("Large", prefs.getValue("font_size"));
		sms.destroy();
	}

	@Test
	public void checkboxesReachTheirReaders() throws Exception {
		// Both songs have the same band, title and album but different accounts. With hideDups on,
		// getAllSongs returns one row; with it off, it returns two.
		song("local", "1", "Tune");
		song("box1", "2", "Tune");
		SettingsActivity settings = start(SettingsActivity.class, null);
		assertEquals(1, count(musicDb.getAllSongs(false)));
		click(settings, "hideDups");
		assertEquals(2, count(musicDb.getAllSongs(false)));

		// the account's own screen holds its "enabled" box; the lists leave a disabled account out
		click(settings, "box1");
		// getLatestDialog is the screen the account entry just opened, and its own list is
		// searched for the nested key.
		Dialog screen = ShadowDialog.getLatestDialog();
		click((ListView) screen.findViewById(android.R.id.list), "box1_enabled");
		// Unticking box1_enabled drops that account's song and leaves the local one.
		assertEquals(1, count(musicDb.getAllSongs(false)));
		screen.dismiss();

		// the player service listens to the headset only while headsetControls is on
		ServiceController<SongManagerService> service = Robolectric.buildService(SongManagerService.class).create();
		// headsetControls starts ticked, so a freshly created service registers for headset plugs.
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
		// Destroyed before the toggle, so the next create reads the new value and the old receiver
		// is gone.
		service.destroy();
		click(settings, "headsetControls");
		service = Robolectric.buildService(SongManagerService.class).create();
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
		service.destroy();
	}

	@Test
	public void clearCacheEmptiesWhatItNames() throws Exception {
		// Each kind of cached file gets one entry, so each clear can be checked to leave the other
		// kinds in place.
		File art = file(AlbumArt.CACHE_PATH + "/a-b.jpg"), small = file(AlbumArt.CACHE_PATH + "/.small/a-b.jpg");
		File artist = file(ArtistImageTask.ARTIST_ART_PATH + "/a.jpg"), cached = file(CacheManager.CACHE_PATH + "/x.mp3");
		song("local", "1", "Tune");
		// Links song 1 to both art files, so clearing album art must also drop this row.
		musicDb.addAlbumArt(1, art.getPath(), small.getPath());
		SettingsActivity settings = start(SettingsActivity.class, null);

		// Clearing completes after pick returns, so each result is awaited with waitFor while the
		// other kinds must still exist.
		pick(settings, "clearCache", "artist_art");
		waitFor(() -> !artist.exists());
		assertTrue(art.exists() && cached.exists());
		assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(app.getString(R.string.settings_artist_art)));

		pick(settings, "clearCache", "album_art");
		waitFor(() -> !art.exists() && !small.exists());
		assertNull(musicDb.getAlbumArtFilePath("Band", "Record"));
		// With its art row gone, the song's album is listed again among albums without art.
		assertEquals(1, count(musicDb.getAllAlbumsNoArt()));
		assertTrue(cached.exists());

		// "songs" clears the song cache and rescans the device's media
		HostMediaStore.install(Arrays.asList(TestSongs.write(file(app.getCacheDir() + "/m/s.mp3"), "Scanned", "B", "R", "1")));
		pick(settings, "clearCache", "songs");
		waitFor(() -> !cached.exists() && Arrays.asList(musicDb.getAllSongFilePaths("local")).contains(app.getCacheDir() + "/m/s.mp3"));

		// Once all is cleared, the artist folder must be empty and the song cache must hold only
		// its .nomedia marker.
		file(ArtistImageTask.ARTIST_ART_PATH + "/b.jpg");
		file(CacheManager.CACHE_PATH + "/.nomedia");
		pick(settings, "clearCache", "all");
		waitFor(() -> new File(ArtistImageTask.ARTIST_ART_PATH).list().length == 0
				&& Arrays.asList(new File(CacheManager.CACHE_PATH).list()).equals(Arrays.asList(".nomedia")));
	}

	@Test
	public void clearCacheEverythingAlsoClearsAlbumArtAndItsTable() throws Exception {
		File art = file(AlbumArt.CACHE_PATH + "/a-b.jpg"), small = file(AlbumArt.CACHE_PATH + "/.small/a-b.jpg");
		song("local", "1", "Tune");
		musicDb.addAlbumArt(1, art.getPath(), small.getPath());
		// The same setup with no earlier clears, so all by itself must remove the album art files
		// and the table row.
		pick(start(SettingsActivity.class, null), "clearCache", "all");
		waitFor(() -> !art.exists() && !small.exists());
		assertNull(musicDb.getAlbumArtFilePath("Band", "Record"));
	}

	@Test
	public void actionEntriesStartWhatTheyName() throws Exception {
		// With art download off, the update entry only shows a toast and starts nothing.
		prefs.put("albumArtDL", "false");
		SettingsActivity settings = start(SettingsActivity.class, null);
		click(settings, "albumArtUpdate");
		assertEquals(app.getString(R.string.settings_art_disabled), ShadowToast.getTextOfLatestToast());

		click(settings, "hiddenSongs");
		assertEquals(HiddenSongsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		click(settings, "rateUs");
		Intent rate = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.gardalia"), rate.getData());
		// The rating page is opened without staying in the back stack.
		assertTrue((rate.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

		// no mail app known: the chooser is left to the system and no address is filled in
		click(settings, "emailUs");
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertNull(mail.getComponent());
		assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Registers one activity that answers text/plain sends. Once such an activity is known,
		// the mail intent names it directly and carries a recipient.
		ResolveInfo gmail = new ResolveInfo();
		gmail.activityInfo = new ActivityInfo();
		gmail.activityInfo.packageName = "com.google.android.gm";
		gmail.activityInfo.name = "com.google.android.gm.ComposeActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);
		click(settings, "emailUs");
		mail = shadowOf(app).getNextStartedActivity();
		assertEquals("com.google.android.gm.ComposeActivity", mail.getComponent().getClassName());
		assertArrayEquals(new String[] {"feedback@music.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	// --- helpers ---

	<T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume, and idle then runs before the
		// activity is handed back.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		idle();
		return c.get();
	}

	void song(String account, String id, String title) {
		// A non-local account first gets a row in accounts under its name.
		if (!account.equals("local")) {
			ContentValues v = new ContentValues();
			v.put("account_name", account);
			v.put("field_id", 2);
			v.put("field_value", "x");
			app.getDbHelper().getWritableDatabase().insert("accounts", null, v);
		}
		// Every song shares band Band and album Record, and its path is /m/<id>.mp3.
		assertTrue(musicDb.addSong(new Song(account, account, id, "/m/" + id + ".mp3", "Band", title, "Record", "1", 0)));
	}

	static File file(String path) throws Exception {
		File f = new File(path);
		// Parent folders are made first; a file that already exists is kept and still returned.
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	static int count(android.database.Cursor c) {
		int n = c.getCount();
		// The cursor is closed here, so callers can count a query inline.
		c.close();
		return n;
	}

	static Preference pref(PreferenceActivity a, String key) {
		return a.getPreferenceManager().findPreference(key);
	}

	static boolean checked(PreferenceActivity a, String key) {
		return ((android.preference.CheckBoxPreference) pref(a, key)).isChecked();
	}

	static String value(PreferenceActivity a, String key) {
		return ((android.preference.ListPreference) pref(a, key)).getValue();
	}

	/** Taps the row of this preference, as a user does. */
	static void click(PreferenceActivity a, String key) {
		click(a.getListView(), key);
	}

	static void click(ListView list, String key) {
		// idle runs first, so the adapter holds the rows of the latest state.
		idle();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Rows that are not preferences are passed over, and the first row with the key is
			// clicked.
			if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey())) {
				list.performItemClick(null, i, ad.getItemId(i));
				idle();
				return;
			}
		}
		// A missing key fails the test instead of clicking nothing.
		throw new AssertionError("no " + key);
	}

	/** Taps a list preference and picks the entry with this value in its dialog. */
	static void pick(PreferenceActivity a, String key, String value) {
		click(a, key);
		// The dialog's rows follow the getEntryValues order, so the value's index there is the row
		// to click.
		int i = Arrays.asList(((android.preference.ListPreference) pref(a, key)).getEntryValues()).indexOf(value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
		idle();
	}
}
