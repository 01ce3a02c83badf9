/*
 * Exercises library sync from the replacement server through ConnectorService, started either by
 * SyncActivity for a newly added account or by the "Update library" menu item of
 * MediaListActivity. Each test lays out account folders and tagged MP3s under the server's data
 * folder, registers the matching account in the app, and then waits for the outcome in started
 * activities, toasts, the progress dialog's counters and MusicDb. setUp starts the server before
 * the services are created and bound, and tearDown closes the open screens before it stops the
 * server. The helpers read the dialog's counters and close every cursor they read.
 */
package com.gardalia;

import static com.gardalia.AccountsTest.account;
import static com.gardalia.AccountsTest.assertToast;
import static com.gardalia.AccountsTest.closeAll;
import static com.gardalia.AccountsTest.device;
import static com.gardalia.AccountsTest.open;
import static com.gardalia.TestSupport.bind;
import static com.gardalia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.TextView;

import com.gardalia.replacement.ReplacementServer;
import com.zenvara.clouds.Dropbox;
import com.zenvara.database.MusicDb;
import com.zenvara.services.ConnectorService;
import com.zenvara.services.SongManagerService;
import com.zenvara.ui.MediaListActivity;
import com.zenvara.ui.SyncActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Library sync through ConnectorService against the replacement server: after adding, and "Update library". */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private ReplacementServer server;
	private Application app;
	private File data;
	private ServiceController<ConnectorService> connector;
	private MusicDb musicDb;

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder("data");
		server = ReplacementServer.start(data);
		server.setSystemProperties();
		app = RuntimeEnvironment.getApplication();
		device(app);
		// The ConnectorService controller is kept in a field so that updateLibrary can later
		// deliver start intents to this same instance whose binder is bound here.
		connector = Robolectric.buildService(ConnectorService.class).create();
		bind(ConnectorService.class, connector.get().onBind(null));
		bind(SongManagerService.class, Robolectric.buildService(SongManagerService.class).create().get().onBind(null));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HostMediaStore.install(new ArrayList<File>());
		musicDb = new MusicDb(((ZenvaRa) app).getDbHelper());
	}

	@After
	public void tearDown() {
		closeAll();
		server.stop();
	}

	@Test
	public void newAccountSyncFillsLibraryFromItsFolderInBatchesThenFetchesArt() throws Exception {
		File db = ReplacementServer.addAccount(data, "dropbox", "mine", "token_key", "TK", "token_secret", "TS");
		// Fifty-one songs go into /Music, next to a text file, while one more MP3 goes into Other,
		// which lies outside the folder this sync is given.
		for (int n = 1; n <= 51; n++) {
			TestSongs.write(new File(db, "Music/" + n + ".mp3"), "Song " + n, "Band", "First", "" + n);
		}
		new File(db, "Music/notes.txt").createNewFile();
		TestSongs.write(new File(db, "Other/x.mp3"), "Elsewhere", "Band", "First", "1");
		// The cover sits under the artist and album that every song is tagged with; the last wait
		// in this test depends on art being found for that album.
		File cover = new File(data, "lastfm/Band/First/cover.png");
		cover.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", cover);
		// The account itself carries empty credentials; the Dropbox tokens reach the app only
		// through the preferences saved on the next line.
		account(app, "db", "dropbox", "", "");
		new Dropbox(app).saveTokensToPrefs("db", "TK", "TS");

		Intent i = new Intent(app, SyncActivity.class).putExtra("account_name", "db")
				.putExtra("new_account", true).putExtra("folder", "/Music");
		open(SyncActivity.class, i);
		Dialog progress = ShadowDialog.getLatestDialog();
		// A finished new-account sync starts MediaListActivity, so waiting for any started
		// activity means waiting for the sync to end.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(MediaListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// 52 scanned counts the 51 MP3s plus notes.txt, and 51 found and synced leaves out the
		// text file. Other/x.mp3 is never counted because only /Music is synced.
		assertEquals("52 51 51", counts(progress));
		assertEquals(51, musicDb.getSongCount("db"));
		assertEquals("Sync has completed successfully!", ShadowToast.getTextOfLatestToast());
		// Art is still being fetched after the list opens, so this polls until no album is left
		// without art.
		waitFor(() -> count(musicDb.getAllAlbumsNoArt()) == 0);
	}

	@Test
	public void syncScreenPausedAndResumedOpensTheListOnce() throws Exception {
		TestSongs.write(new File(ReplacementServer.addAccount(data, "dropbox", "mine", "token_key", "TK", "token_secret", "TS"), "a.mp3"), "A", "Band", "First", "1");
		account(app, "db", "dropbox", "", "");
		new Dropbox(app).saveTokensToPrefs("db", "TK", "TS");
		// The same steps run once for the app's SyncActivity and once for the test package's class
		// of that name, each with a freshly bound ConnectorService.
		for (Class<? extends Activity> screen : Arrays.asList(SyncActivity.class, com.gardalia.SyncActivity.class)) {
			bind(ConnectorService.class, Robolectric.buildService(ConnectorService.class).create().get().onBind(null));
			ActivityController<? extends Activity> sync = Robolectric.buildActivity(screen, new Intent(app, screen)
					.putExtra("account_name", "db").putExtra("new_account", true).putExtra("folder", "")).setup().pause().resume();
			// getNextStartedActivity removes the activity it returns, so the wait consumes the
			// first start and the null check then shows that the pause and resume started no
			// second one.
			waitFor(() -> shadowOf(app).getNextStartedActivity() != null);
			assertNull(shadowOf(app).getNextStartedActivity());
			sync.pause().stop().destroy();
		}
	}

	@Test
	public void refusedNewAccountSyncIsNoSuccess() throws Exception {
		// The account exists only in the app, with no account at the server and no saved tokens,
		// so the sync cannot start.
		account(app, "db", "dropbox", "", "");
		open(SyncActivity.class, new Intent(app, SyncActivity.class).putExtra("account_name", "db")
				.putExtra("new_account", true).putExtra("folder", ""));
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.sync_init_error)));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertToast(R.string.sync_init_error);
	}

	@Test
	public void updateLibrarySyncsEveryAccountAddingAndRemoving() throws Exception {
		File s3 = ReplacementServer.addAccount(data, "aws_s3", "mine", "access_key", "AK", "secret_key", "SK");
		File a = TestSongs.write(new File(s3, "tunes/a.mp3"), "Alpha", "Band", "First", "1");
		File cf = ReplacementServer.addAccount(data, "cf", "theirs", "username", "me", "api_key", "K");
		TestSongs.write(new File(cf, "box/c.mp3"), "Gamma", "Other", "Second", "1");
		account(app, "s3", "aws_s3", "AK", "SK");
		account(app, "cf", "cf", "me", "K");
		MediaListActivity list = open(MediaListActivity.class, null).get();
		updateLibrary(list);
		assertToast(R.string.sync_success);
		assertEquals("1 1", musicDb.getSongCount("s3") + " " + musicDb.getSongCount("cf"));

		// In the second pass a.mp3 is gone from S3 and two new songs appear, so the update has to
		// remove and add in one run.
		a.delete();
		TestSongs.write(new File(s3, "tunes/d.mp3"), "Delta", "Band", "First", "4");
		TestSongs.write(new File(s3, "tunes/e.mp3"), "Epsilon", "Band", "First", "5");
		Dialog progress = updateLibrary(list);
		assertEquals("[Delta, Epsilon, Gamma]", titles(musicDb.getAllSongs(false)));
		// The accounts label is built from the sync_update text, the current index, sync_of and
		// the total, which reads 2 of 2 once both accounts are done.
		assertEquals(app.getString(R.string.sync_update) + " 2 " + app.getString(R.string.sync_of) + " 2",
				((TextView) progress.findViewById(R.id.accounts)).getText().toString());
		// "2 2 2" matches the two MP3s now in the S3 folder, not the three songs held by both
		// accounts together.
		assertEquals("2 2 2", counts(progress));
	}

	/** "Update library" picked in the list's menu; waits until its progress dialog closes. */
	private Dialog updateLibrary(MediaListActivity list) throws Exception {
		shadowOf(list).clickMenuItem(MediaListActivity.MENU_UPDATE);
		// Robolectric only records a started service, so the intent the menu click recorded is run
		// here as a start command on the connector from setUp.
		connector.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The method returns once the progress dialog is dismissed, which these tests treat as the
		// end of the sync.
		waitFor(() -> !progress.isShowing());
		return progress;
	}

	@Test
	public void updateLibraryReportsMissingAccountsAndRefusedSync() throws Exception {
		MediaListActivity list = open(MediaListActivity.class, null).get();
		updateLibrary(list);
		// With no accounts the update only shows this toast. After that, an S3 account that the
		// server does not know yields the init error.
		assertToast(R.string.toast_no_accounts);
		account(app, "s3", "aws_s3", "AK", "SK");
		updateLibrary(list);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.sync_init_error)));
	}

	private static String titles(Cursor c) {
		ArrayList<String> titles = new ArrayList<String>();
		while (c.moveToNext()) {
			titles.add(c.getString(c.getColumnIndexOrThrow("title")));
		}
		// The cursor is closed after reading, so no test leaves it open.
		c.close();
		return titles.toString();
	}

	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The counts the progress dialog shows: scanned, found, synced. */
	private static String counts(Dialog d) {
		return ((TextView) d.findViewById(R.id.scanned_count)).getText() + " "
				+ ((TextView) d.findViewById(R.id.found_count)).getText() + " "
				+ ((TextView) d.findViewById(R.id.synced_count)).getText();
	}
}
