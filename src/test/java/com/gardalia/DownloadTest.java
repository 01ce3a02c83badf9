/*
 * Checks downloads for offline use against the replacement server. setUp writes three tagged mp3
 * files into a storage account on the server, registers that account in the app and syncs it so
 * the three cloud songs are in the library, then creates DownloadService with a start command and
 * binds it and SongManagerService as the system would. Tests queue an album, an artist or a song,
 * either from MediaListActivity or directly on the service, then wait for songs to turn local,
 * compare their bytes with the server's files and read the foreground notification and toasts. Two
 * tests point the storage URL at a socket that never replies, which holds the first song in flight
 * while the queue is changed.
 */
package com.gardalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gardalia.TestSupport.account;
import static com.gardalia.TestSupport.bind;
import static com.gardalia.TestSupport.idle;
import static com.gardalia.TestSupport.sync;
import static com.gardalia.TestSupport.waitFor;

import android.app.Notification;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalia.replacement.ReplacementServer;
import com.zenvara.database.MusicDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.services.DownloadService;
import com.zenvara.services.SongManagerService;
import com.zenvara.ui.DownloadActivity;
import com.zenvara.ui.MediaListActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloads for offline use: MediaListActivity.queueDownload and DownloadService against the
 * replacement server, DownloadActivity's queue.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ReplacementServer server;
	private File data, acct;
	private ZenvaRa app;
	private MusicDb musicDb;
	private ServiceController<DownloadService> downloader;

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder("data");
		server = ReplacementServer.start(data);
		server.setSystemProperties();
		app = (ZenvaRa) RuntimeEnvironment.getApplication();
		musicDb = new MusicDb(app.getDbHelper());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The account folder on the server; the same key id and secret are handed to the app by
		// account() below.
		acct = ReplacementServer.addAccount(data, "aws_s3", "me", "access_key", "AKID", "secret_key", "s3cr/t+key");
		TestSongs.write(new File(acct, "tunes/Rock/a.mp3"), "A", "Band", "Album", "1");
		TestSongs.write(new File(acct, "tunes/Rock/b.mp3"), "B", "Band", "Album", "2");
		// All three songs are by Band: A and B are on "Album" and C is on "Other", so an album
		// download brings A and B and an artist download brings all three.
		TestSongs.write(new File(acct, "tunes/Pop/c.mp3"), "C", "Band", "Other", "1");
		account("aws_s3", "myS3", "AKID", "s3cr/t+key");
		// Syncs the account so its songs are in the library before any test runs.
		sync("myS3", 3);
		// the services as the system would bind them
		downloader = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		// startCommand gives the service a start id before it is bound, so a test can later wait
		// for it to stop itself with isStoppedBySelf.
		bind(DownloadService.class, downloader.get().onBind(null));
		SongManagerService sms = Robolectric.buildService(SongManagerService.class).create().get();
		bind(SongManagerService.class, sms.onBind(null));
	}

	@After
	public void tearDown() {
		// the downloads folder outlives the test: remove what was downloaded
		Cursor c = app.getDbHelper().getReadableDatabase().rawQuery("SELECT file_path FROM songs WHERE file_path LIKE ?",
				new String[] {"%/zenvara/downloads/%"});
		while (c.moveToNext()) {
			new File(c.getString(0)).delete();
		}
		c.close();
		downloader.destroy();
		server.stop();
		app.getDbHelper().close();
	}

	@Test
	public void downloadsAnAlbumFromTheCloudAndAddsItsSongsAsLocal() throws Exception {
		MediaListActivity list = Robolectric.buildActivity(MediaListActivity.class).setup().get();
		// The first argument of queueDownload and addToQueue goes with the kind of id passed: -3
		// with an album id here, -2 with an artist id and -4 with a song id elsewhere in this
		// class.
		list.queueDownload(-3, musicDb.getSong(id("A")).getAlbumId());
		// Polls until both songs of the album count as local; C, on another album, has to stay a
		// cloud song.
		waitFor(() -> musicDb.isLocal(id("A")) && musicDb.isLocal(id("B")));
		File downloads = downloaded("A").getParentFile();
		assertTrue(downloads.getPath().endsWith("/zenvara/downloads"));
		assertArrayEquals(Files.readAllBytes(new File(acct, "tunes/Rock/a.mp3").toPath()),
				Files.readAllBytes(downloaded("A").toPath()));
		assertArrayEquals(Files.readAllBytes(new File(acct, "tunes/Rock/b.mp3").toPath()),
				Files.readAllBytes(downloaded("B").toPath()));
		assertFalse(musicDb.isLocal(id("C")));
		// The completion toast comes after the songs turn local, so it is polled for too.
		waitFor(() -> app.getString(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void refusesWithoutWifiWhenWifiOnlyAndWithoutAnyNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is marked disconnected, so with wifiOnly on the request is refused with the
		// no-Wi-Fi toast.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		new SharedPrefsDb(app.getDbHelper()).put("wifiOnly", "true");
		downloader.get().addToQueue(-4, id("A"));
		assertEquals(app.getString(R.string.toast_no_wifi), ShadowToast.getTextOfLatestToast());

		new SharedPrefsDb(app.getDbHelper()).put("wifiOnly", "false");
		// With no active network at all, the request is refused even with wifiOnly off, and
		// nothing is left in the queue.
		shadowOf(cm).setActiveNetworkInfo(null);
		downloader.get().addToQueue(-4, id("A"));
		assertEquals(app.getString(R.string.toast_no_network_download), ShadowToast.getTextOfLatestToast());
		assertEquals(0, downloader.get().queue.size());
	}

	@Test
	public void skipsASongAlreadyLocal() throws Exception {
		// A local song titled A by Band on Album is added first, so the album download has only B
		// left to fetch.
		File local = TestSongs.write(tmp.newFile("a.mp3"), "A", "Band", "Album", "1");
		musicDb.addSong(new Song("local", "local", local.getPath(), local.getPath(), "Band", "A", "Album", "1", 0));
		downloader.get().addToQueue(-3, musicDb.getSong(id("A")).getAlbumId());
		waitFor(() -> musicDb.isLocal(id("B")));
		// A download of A would have been named a.mp3 beside B's file, so its absence shows that A
		// was skipped.
		assertFalse(new File(downloaded("B").getParentFile(), "a.mp3").exists());
	}

	@Test
	public void downloadScreenShowsTheQueueAndRemovesARow() throws Exception {
		// the first song hangs on a storage server that never answers, so the queue stays
		ServerSocket silent = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		// The s3.url property sends storage requests to this socket until
		// server.setSystemProperties() below sets the server's URL back.
		System.setProperty("s3.url", "http://127.0.0.1:" + silent.getLocalPort() + "/s3");
		// Queuing the artist puts all three songs in: A is fetched and shown as the title, while B
		// and C make up the list rows.
		downloader.get().addToQueue(-2, musicDb.getSong(id("A")).getArtistId());
		DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		idle();
		assertEquals("A", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		ListView rows = screen.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("B", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// The notification reads as position of total: 1 of 3 while A is fetched, 1 of 2 once B is
		// removed.
		assertEquals(progress(1, 3), notificationText());
		row.findViewById(R.id.remove_button).performClick();
		assertEquals(progress(1, 2), notificationText());
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("C", ((Song) rows.getAdapter().getItem(0)).getTitle());
		// a client removes the song being fetched, then again when it is no longer queued
		java.net.Socket fetching = silent.accept();
		Song head = downloader.get().queue.get(0);
		downloader.get().remove(head);
		// The second call gets a song that is no longer queued; the count still drops only once,
		// to 1 of 1.
		downloader.get().remove(head);
		assertEquals(progress(1, 1), notificationText());

		server.setSystemProperties();
		// Closing both sockets makes A's fetch fail, after which the service fetches C from the
		// restored URL.
		silent.close();
		fetching.close();
		waitFor(() -> musicDb.isLocal(id("C")));
		File downloads = downloaded("C").getParentFile();
		// The folder holds only c.mp3: B was removed and A failed without leaving a file behind.
		assertEquals(java.util.Arrays.asList("c.mp3"), java.util.Arrays.asList(downloads.list()));
		// A failed: the queue is not reported complete
		waitFor(() -> shadowOf(downloader.get()).isStoppedBySelf());
		// With a failure in the queue, no completion toast is shown at all.
		assertEquals(0, ShadowToast.shownToastCount());
		screen.finish();
	}

	@Test
	public void olderServiceFetchesTheNextSongWhenTheCurrentOneIsRemovedAndReportsNoFailureAsComplete() throws Exception {
		ServerSocket silent = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		System.setProperty("s3.url", "http://127.0.0.1:" + silent.getLocalPort() + "/s3");
		// The DownloadService class of this test package is started directly, not bound, and given
		// the album of A and B.
		com.gardalia.DownloadService older = Robolectric.buildService(com.gardalia.DownloadService.class).create().startCommand(0, 1).get();
		older.addToQueue(-3, musicDb.getSong(id("A")).getAlbumId());
		java.net.Socket fetching = silent.accept();
		// After the song in flight is removed, the service goes on to B and stops itself, and the
		// toast count stays 0.
		older.remove(older.queue.get(0));
		server.setSystemProperties();
		silent.close();
		fetching.close();
		waitFor(() -> musicDb.isLocal(id("B")));
		waitFor(() -> shadowOf(older).isStoppedBySelf());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	// ---- helpers ----

	/** The _id of the cloud song with that title. */
	private int id(String title) {
		// Limiting the query to account myS3 picks the cloud row, so a local song with the same
		// title, as added in skipsASongAlreadyLocal, is never returned here.
		Cursor c = app.getDbHelper().getReadableDatabase().rawQuery(
				"SELECT _id FROM songs WHERE title = ? AND account_name = ?", new String[] {title, "myS3"});
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		return id;
	}

	/** The file of the local copy of the cloud song with that title. */
	private File downloaded(String title) {
		Song s = musicDb.getSong(id(title));
		// The local path is looked up from the title plus the cloud song's artist and album ids.
		return new File(musicDb.getLocalFilePath(title, s.getArtistId(), s.getAlbumId()));
	}

	private String progress(int at, int of) {
		// Builds the text the notification shows, for example the downloading word, "1", the "of"
		// word, "3", each separated by one space.
		return app.getString(R.string.downloading) + " " + at + " " + app.getString(R.string.sync_of) + " " + of;
	}

	private String notificationText() {
		Notification n = shadowOf(downloader.get()).getLastForegroundNotification();
		// Inflates the last foreground notification's content view into a throwaway parent so its
		// status text can be read.
		View v = n.contentView.apply(app, new FrameLayout(app));
		return ((TextView) v.findViewById(R.id.notification_status_text)).getText().toString();
	}

}
