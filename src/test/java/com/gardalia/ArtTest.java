/*
 * Checks album art and artist images fetched from the replacement server, whose lastfm folder
 * holds the images that image() writes. Each test writes source images and songs, triggers a fetch
 * from a screen or by running AlbumArt or ArtistImageTask directly, then checks the path stored in
 * the database, the widths of the cached files and what the UI shows. setUp starts the server and
 * sets its properties, marks external storage as mounted and empties both art caches. tearDown
 * closes every activity through its controller, destroys the service if a list was opened, stops
 * the server and closes the database.
 */
package com.gardalia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.gardalia.TestSupport.deleteTree;
import static com.gardalia.TestSupport.idle;
import static com.gardalia.TestSupport.waitFor;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalia.replacement.ReplacementServer;
import com.zenvara.database.MusicDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.services.SongManagerService;
import com.zenvara.ui.MediaListActivity;
import com.zenvara.ui.SettingsActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Album art and artist images from Last.fm, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ArtTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	ZenvaRa app;
	SharedPrefsDb prefs;
	MusicDb musicDb;
	ReplacementServer server;
	File lastfm;
	ServiceController<SongManagerService> sms;
	/**
	 * Every activity started through start() is kept here so tearDown can pause, stop and destroy
	 * it.
	 */
	List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		app = (ZenvaRa) RuntimeEnvironment.getApplication();
		prefs = new SharedPrefsDb(app.getDbHelper());
		musicDb = new MusicDb(app.getDbHelper());
		server = ReplacementServer.start(tmp.getRoot());
		server.setSystemProperties();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		lastfm = new File(tmp.getRoot(), "lastfm");
		// no art kept yet: the folders are made by the first download
		deleteTree(new File(AlbumArt.CACHE_PATH));
		deleteTree(new File(ArtistImageTask.ARTIST_ART_PATH));
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : controllers) c.pause().stop().destroy();
		if (sms != null) sms.destroy();
		server.stop();
		app.getDbHelper().close();
	}

	@Test
	public void updateAlbumArtFromSettings() throws Exception {
		// A 400 by 400 source is scaled down: the kept large copy comes out 174 pixels wide and
		// the small copy 50, as the assertions below check.
		image("Band/Record/cover.png", 400, 400);
		song("1", "Band", "Record");
		song("2", "Band", "Nowhere");
		SettingsActivity settings = start(SettingsActivity.class);
		SettingsTest.click(settings, "albumArtUpdate");
		assertEquals(app.getString(R.string.settings_art_scan), ShadowToast.getTextOfLatestToast());

		// The scan runs after the toast and off the test thread, so the test polls until the
		// database records a path.
		waitFor(() -> musicDb.getAlbumArtFilePath("Band", "Record") != null);
		File large = new File(AlbumArt.CACHE_PATH, "band-record.jpg");
		assertEquals(large.getPath(), musicDb.getAlbumArtFilePath("Band", "Record"));
		assertEquals(174, BitmapFactory.decodeFile(large.getPath()).getWidth());
		assertEquals(50, BitmapFactory.decodeFile(AlbumArt.CACHE_PATH + "/.small/band-record.jpg").getWidth());
		// A .nomedia file in the cache folder keeps the art out of the device's media scans.
		assertTrue(new File(AlbumArt.CACHE_PATH, ".nomedia").exists());
		// the albums list shows the small copy; the album Last.fm does not know stays without art
		assertEquals(AlbumArt.CACHE_PATH + "/.small/band-record.jpg", column(musicDb.getAllAlbums(), "Record", "album_path_small"));
		assertEquals("Nowhere", column(musicDb.getAllAlbumsNoArt(), "Nowhere", "album"));
	}

	@Test
	public void albumArtOffFetchesNothingAndAStoredFileNeedsNoFetch() throws Exception {
		image("Band/Record/cover.png", 400, 400);
		song("1", "Band", "Record");
		// With albumArtDL set to "false", the run records no path and writes no file.
		prefs.put("albumArtDL", "false");
		new AlbumArt(null, app, true, null, null).run();
		assertNull(musicDb.getAlbumArtFilePath("Band", "Record"));
		assertFalse(new File(AlbumArt.CACHE_PATH, "band-record.jpg").exists());

		prefs.put("albumArtDL", "true");
		// Stopping the server first shows that the second run takes the existing file from the
		// cache rather than fetching it.
		server.stop();
		SettingsTest.file(AlbumArt.CACHE_PATH + "/band-record.jpg");
		new AlbumArt(null, app, true, null, null).run();
		assertEquals(AlbumArt.CACHE_PATH + "/band-record.jpg", musicDb.getAlbumArtFilePath("Band", "Record"));
	}

	@Test
	public void artistImageIsTheListBackground() throws Exception {
		image("The Band/photo.png", 600, 600);
		song("1", "The Band", "Record");
		MediaListActivity list = list();
		ListView artists = shown(list);
		// Clicks the row whose label reads "The Band", which starts the artist image load for the
		// list's background.
		for (int i = 0; i < artists.getChildCount(); i++) {
			TextView label = (TextView) artists.getChildAt(i).findViewById(R.id.title_parent_label);
			if (label != null && "The Band".equals(label.getText().toString())) {
				artists.performItemClick(artists.getChildAt(i), i, artists.getItemIdAtPosition(i));
			}
		}
		// shown screen-sized, and kept at the artistQuality size ("extralarge" by default)
		ImageView background = (ImageView) list.findViewById(R.id.list_background);
		waitFor(() -> ((BitmapDrawable) background.getDrawable()).getBitmap().getHeight() == list.getWindowManager().getDefaultDisplay().getHeight());
		// The kept file is named from the artist in lower case with the space turned into an
		// underscore, so "The Band" becomes the_band.jpg; the 600-pixel source is kept 300 wide.
		File cached = new File(ArtistImageTask.ARTIST_ART_PATH, "the_band.jpg");
		assertEquals(300, BitmapFactory.decodeFile(cached.getPath()).getWidth());
	}

	@Test
	public void artistImageRules() throws Exception {
		image("Band/photo.png", 600, 600);
		// artistArtDL off: nothing is fetched, the background stays empty
		assertNull(fetch(false, "large", "Band"));
		assertFalse(new File(ArtistImageTask.ARTIST_ART_PATH, "band.jpg").exists());
		// on: fetched at the chosen size and kept; later asked again, the kept one is used
		assertNotNull(fetch(true, "large", "Band"));
		File cached = new File(ArtistImageTask.ARTIST_ART_PATH, "band.jpg");
		// At "large" the 600-pixel source is kept 174 wide, the same width as the large album
		// copy.
		assertEquals(174, BitmapFactory.decodeFile(cached.getPath()).getWidth());
		server.stop();
		// With the server stopped and download off, a non-null answer comes from the kept file.
		assertNotNull(fetch(false, "large", "Band"));

		// the list starts with a random kept image while showRandomArtist is on
		ImageView background = (ImageView) list().findViewById(R.id.list_background);
		assertTrue(background.getDrawable() instanceof BitmapDrawable);
		// With showRandomArtist off, a freshly built list shows the empty_playing drawable instead
		// of a kept image.
		prefs.put("showRandomArtist", "false");
		background = (ImageView) list().findViewById(R.id.list_background);
		assertEquals(R.drawable.empty_playing, shadowOf(background.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void oneAlbumsArtIsKeptForItAndReportedFetchedOrCached() throws Exception {
		image("Band/Record/cover.png", 400, 400);
		song("1", "Band", "Record");
		List<Bundle> got = new ArrayList<Bundle>();
		// Collects the data bundle of each message the task sends; idle() delivers them on the
		// main looper before the assertions read them.
		Handler ui = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) { got.add(m.getData()); }
		};
		String large = AlbumArt.CACHE_PATH + "/band-record.jpg";
		// Runs on the test thread for the named artist and album only.
		new AlbumArt(ui, app, false, "Band", "Record").run();
		idle();
		assertEquals(large, got.get(0).getString("path"));
		assertEquals(large, musicDb.getAlbumArtFilePath("Band", "Record"));
		// asked again, the kept file answers without the network
		server.stop();
		new AlbumArt(ui, app, false, "Band", "Record").run();
		idle();
		// The second run posts a second message with the same path even though the server is down.
		assertEquals(2, got.size());
		assertEquals(large, got.get(1).getString("path"));
	}

	@Test
	public void artThatDoesNotDecodeIsNeitherReportedNorKept() throws Exception {
		File notImage = tmp.newFile("cover.png");
		java.nio.file.Files.write(notImage.toPath(), "not an image".getBytes());
		// as on a device, bytes that are no image decode to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// downloadArt is handed a file: URL to the local text file; the decode fails, null comes
		// back and no cache file is written.
		assertNull(new AlbumArt(null, app, false, "Band", "Record").downloadArt(notImage.toURI().toString()));
		assertFalse(new File(AlbumArt.CACHE_PATH, "band-record.jpg").exists());
	}

	// --- helpers ---

	/** Runs the artist image task as the screens do and returns what it answers. */
	Bitmap fetch(boolean download, String size, String artist) throws Exception {
		// answer[1] holds the listener's first argument and answer[0] the bitmap; waiting on
		// answer[1] lets the bitmap itself be null when nothing was fetched.
		final Object[] answer = new Object[2];
		ArtistImageTask task = new ArtistImageTask(app.getResources(), download, size, 480, 800);
		task.setListener((a, bmp) -> { answer[0] = bmp; answer[1] = a; });
		task.setArtist(artist);
		task.execute();
		waitFor(() -> answer[1] != null);
		return (Bitmap) answer[0];
	}

	MediaListActivity list() {
		// The service is created once per test and registered with the shadow application, so
		// every list screen opened later binds to this same instance.
		if (sms == null) {
			sms = Robolectric.buildService(SongManagerService.class).create();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SongManagerService.class), sms.get().onBind(null));
		}
		return start(MediaListActivity.class);
	}

	<T extends android.app.Activity> T start(Class<T> cls) {
		// The controller is kept so tearDown can close the activity; idling lets posted setup work
		// run.
		ActivityController<T> c = Robolectric.buildActivity(cls, new Intent(app, cls)).setup();
		controllers.add(c);
		idle();
		return c.get();
	}

	static ListView shown(MediaListActivity list) {
		idle();
		for (Fragment f : list.getSupportFragmentManager().getFragments()) {
			// The first visible fragment is taken to be the shown list; the cast fails if it is
			// not a ListFragment.
			if (f.isVisible()) return ((ListFragment) f).getListView();
		}
		throw new AssertionError("no list");
	}

	void song(String id, String artist, String album) {
		// Each song is local, with file path /m/<id>.mp3 and title "Song <id>"; addSong has to
		// report success.
		assertTrue(musicDb.addSong(new Song("local", "local", id, "/m/" + id + ".mp3", artist, "Song " + id, album, "1", 0)));
	}

	/** An image Last.fm has, under the replacement server's lastfm folder. */
	void image(String path, int w, int h) throws Exception {
		File f = new File(lastfm, path);
		f.getParentFile().mkdirs();
		// Writes an all-black RGB PNG of the given size; only its dimensions matter to the scaling
		// checks.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	static String column(android.database.Cursor c, String album, String column) {
		String found = null;
		// Every row is scanned, so when several share the album name the last one wins, and null
		// is returned when none matches. The cursor is closed here.
		while (c.moveToNext()) {
			if (album.equals(c.getString(c.getColumnIndexOrThrow("album")))) found = c.getString(c.getColumnIndexOrThrow(column));
		}
		c.close();
		return found;
	}
}
