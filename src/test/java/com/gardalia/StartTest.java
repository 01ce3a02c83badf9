/*
 * Opens the app through its launcher intent under Robolectric and checks what each kind of start
 * does. On a first start it shows the data-usage prompt; on later starts it goes straight to the
 * main list. The licence result decides whether that list closes or stays open, and the song cache
 * folder is prepared at start. The main list is built with the player service bound as a device
 * would do it, and tearDown destroys every activity and that service.
 */
package com.gardalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gardalia.TestSupport.deleteTree;
import static com.gardalia.TestSupport.idle;
import static com.gardalia.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenvara.database.MusicDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.fragments.ArtistsFragment;
import com.zenvara.services.SongManagerService;
import com.zenvara.ui.FirstStartActivity;
import com.zenvara.ui.MediaListActivity;
import com.zenvara.ui.SelectServiceActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen: first-start prompt, later starts, the licence check and the song cache. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Holds the song files written for the media store.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private ZenvaRa app;
	private SharedPrefsDb prefs;
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	/**
	 * The threads alive before the test, so tearDown joins only those begun during it.
	 */
	private Set<Thread> before;
	private ServiceController<SongManagerService> service;

	@Before
	public void setUp() {
		before = Thread.getAllStackTraces().keySet();
		app = (ZenvaRa) RuntimeEnvironment.getApplication();
		prefs = new SharedPrefsDb(app.getDbHelper());
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<?> c : started) c.pause().stop().destroy();
		if (service != null) service.destroy();
		// the app's own threads (the start's cache thread, the local scan) end before the database closes
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Unnamed Java threads are called Thread-N, and each one is waited on for at most five
			// seconds.
			if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(5000);
		}
		app.getDbHelper().close();
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		idle();
		return c.get();
	}

	/** The launcher as the user opens it. */
	private FirstStartActivity launch() {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent must point at FirstStartActivity, which every test opens this way.
		assertEquals(FirstStartActivity.class.getName(), i.getComponent().getClassName());
		return start(FirstStartActivity.class, i);
	}

	/** The main list; the host binds its SongManagerService as a device would. */
	private MediaListActivity list(Intent intent) {
		// Kept in the field so tearDown destroys it.
		service = Robolectric.buildService(SongManagerService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SongManagerService.class),
				service.get().onBind(null));
		return start(MediaListActivity.class, intent);
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	private AlertDialog usagePrompt() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The latest dialog must be showing and carry the data-usage title; otherwise the prompt
		// never appeared.
		assertTrue(d.isShowing());
		assertEquals(app.getString(R.string.alert_datausage_title), shadowOf(d).getTitle().toString());
		return d;
	}

	@Test
	public void firstStartAcceptOpensServiceGridAndScansLocalMusic() throws Exception {
		HostMediaStore.install(Arrays.asList(TestSongs.write(tmp.newFile("a.mp3"), "Song", "Band", "Record", "1")));
		FirstStartActivity first = launch();
		usagePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(SelectServiceActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(first.isFinishing());
		final MusicDb musicDb = new MusicDb(app.getDbHelper());
		// The local scan finishes some time after the prompt is accepted, so its one song is
		// awaited.
		waitFor(() -> musicDb.getSongCount("local") == 1);
		// A stored lastAccessTime marks the first start as done.
		assertTrue(prefs.getLong("lastAccessTime", 0) > 0);
	}

	@Test
	public void firstStartDenyClosesTheApp() {
		FirstStartActivity first = launch();
		usagePrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		assertTrue(first.isFinishing());
		assertNull(nextStarted());
	}

	@Test
	public void laterStartOpensArtistsTab() {
		// Any stored lastAccessTime makes this a later start, so no prompt is shown.
		prefs.put("lastAccessTime", "1000");
		FirstStartActivity first = launch();

		assertTrue(first.isFinishing());
		Intent next = nextStarted();
		assertEquals(MediaListActivity.class.getName(), next.getComponent().getClassName());
		// Set by hand because launch leaves a value that closes the list, as the next test shows.
		app.licenseStatus = 0; // behind the licence check
		MediaListActivity list = list(next);
		assertFalse(list.isFinishing());
		assertTrue(list.findViewById(R.id.tab_artist).isSelected());
		assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.frag_daddy) instanceof ArtistsFragment);
	}

	@Test
	public void refusedLicenceClosesTheList() {
		prefs.put("lastAccessTime", "1000");
		launch();

		// Here launch leaves 3 in licenseStatus, and with that value the list shows the failure
		// toast and finishes.
		assertEquals(3, app.licenseStatus);
		MediaListActivity list = list(nextStarted());
		assertEquals(app.getString(R.string.license_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());
	}

	@Test
	public void startCreatesCacheFolder() throws Exception {
		final File cache = new File(CacheManager.CACHE_PATH);
		// The folder is deleted first, so launch must recreate it along with its .nomedia marker.
		deleteTree(cache);
		launch();

		waitFor(() -> new File(cache, ".nomedia").exists());
	}

	@Test
	public void startRemovesLeftoverTempFiles() throws Exception {
		File cache = new File(CacheManager.CACHE_PATH);
		cache.mkdirs();
		// A .tmp file left in the cache is removed at start, while a finished song file stays.
		final File temp = new File(cache, "half.mp3.tmp");
		File song = new File(cache, "whole.mp3");
		temp.createNewFile();
		song.createNewFile();
		launch();

		waitFor(() -> !temp.exists());
		assertTrue(song.exists());
	}
}
