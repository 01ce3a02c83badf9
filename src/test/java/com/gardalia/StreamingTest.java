package com.gardalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.gardalia.TestSupport.account;
import static com.gardalia.TestSupport.deleteTree;
import static com.gardalia.TestSupport.sync;
import static com.gardalia.TestSupport.waitFor;

import android.os.Environment;

import com.gardalia.replacement.ReplacementServer;
import com.zenvara.database.MusicDb;
import com.zenvara.services.SongManagerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Cloud songs played as the app does: synced through ConnectorService from the replacement server,
 * played by SongManagerService with the player from CloudFactory through StreamProxy; the test
 * reads the proxy as MediaPlayer would.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ReplacementServer server;
	private File data;
	private ZenvaRa app;
	private MusicDb musicDb;
	private org.robolectric.android.controller.ServiceController<SongManagerService> smsController;
	private SongManagerService sms;
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private final List<String> errors = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder("data");
		server = ReplacementServer.start(data);
		server.setSystemProperties();
		app = (ZenvaRa) RuntimeEnvironment.getApplication();
		musicDb = new MusicDb(app.getDbHelper());
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			synchronized (players) {
				players.add(shadow);
			}
		});
		deleteTree(new File(CacheManager.CACHE_PATH));
		smsController = Robolectric.buildService(SongManagerService.class).create();
		sms = smsController.get();
		sms.addListener(1, new MusicPlayerInterface() {
			public void onSongUpdate(int status, Song song) {}
			public void onProgressUpdate(int at, int total) {}
			public void onBufferUpdate(int percent) {}
			public void onError(String message) {
				synchronized (errors) {
					errors.add(message);
				}
			}
		});
	}

	@After
	public void tearDown() {
		sms.clean();
		smsController.destroy();
		server.stop();
		deleteTree(new File(CacheManager.CACHE_PATH));
		app.getDbHelper().close();
	}

	@Test
	public void playsSyncedCloudSongThroughProxyAndPrebuffersNext() throws Exception {
		File acct = ReplacementServer.addAccount(data, "aws_s3", "me", "access_key", "AKID", "secret_key", "s3cr/t+key");
		File a = TestSongs.write(new File(acct, "tunes/Rock/a song.mp3"), "A", "Band", "Album", "1");
		TestSongs.write(new File(acct, "tunes/Rock/b song.mp3"), "B", "Band", "Album", "2");
		account("aws_s3", "myS3", "AKID", "s3cr/t+key");
		sync("myS3", 2);
		play(0);
		assertRelays("/a%20song.mp3", a);
		waitFor(() -> sms.getStatus() == 2);
		// the proxy passed 95 %: the next song is prebuffered through its own proxy
		waitFor(() -> source("/b%20song.mp3"));
	}

	@Test
	public void cloudFilesAndBoxSongsStream() throws Exception {
		File cf = ReplacementServer.addAccount(data, "cf", "me", "username", "rack", "api_key", "k1");
		File a = TestSongs.write(new File(cf, "music/a.mp3"), "A", "Band", "Album", "1");
		File box = ReplacementServer.addAccount(data, "box", "me", "auth_token", "tok");
		File b = TestSongs.write(new File(box, "Music/b.mp3"), "B", "Band", "Album", "2");
		account("cf", "myCF", "rack", "k1");
		account("box", "myBox", "tok");
		sync("myCF", 1);
		sync("myBox", 1);
		play(1);
		assertRelays("/b.mp3", b);
		waitFor(() -> source("/a.mp3"));
		play(0);
		assertRelays("/a.mp3", a);
		waitFor(() -> source("/b.mp3"));
		// a new api key at the server: the Cloud Files token got a minute ago is still used
		ReplacementServer.addAccount(data, "cf", "me", "username", "rack", "api_key", "k2");
		play(0);
		assertRelays("/a.mp3", a);
	}

	@Test
	public void dropboxDriveSkydriveAndSugarSyncSongsStream() throws Exception {
		File[] songs = new File[4];
		songs[0] = TestSongs.write(new File(ReplacementServer.addAccount(data, "dropbox", "me", "token_key", "TK", "token_secret", "TS"),
				"Music/d.mp3"), "D", "Band", "Album", "1");
		account("dropbox", "myDB", "db@example.com", "pw");
		new com.zenvara.clouds.Dropbox(app).saveTokensToPrefs("myDB", "TK", "TS");
		songs[1] = TestSongs.write(new File(ReplacementServer.addAccount(data, "googledrive", "me", "email", "gd@example.com", "access_token", "GT"),
				"Music/g.mp3"), "G", "Band", "Album", "2");
		account("googledrive", "myGD", "GT");
		new com.zenvara.clouds.GoogleDrive(app).saveTokenToPrefs("myGD", "GT", "gd@example.com");
		com.google.android.gms.auth.GoogleAuthUtil.setToken("GT");
		songs[2] = TestSongs.write(new File(ReplacementServer.addAccount(data, "skydrive", "me", "refresh_token", "RT", "access_token", "AT"),
				"Music/k.mp3"), "K", "Band", "Album", "3");
		account("skydrive", "mySD", "AT");
		new com.zenvara.clouds.Skydrive(app).saveRefreshToken("mySD", "RT");
		songs[3] = TestSongs.write(new File(ReplacementServer.addAccount(data, "sugarsync", "me", "email", "ss@example.com", "password", "pw"),
				"Music/s.mp3"), "S", "Band", "Album", "4");
		account("sugarsync", "mySS", "ss@example.com", "pw");
		new com.zenvara.clouds.SugarSync(app).setNewRefreshToken("ss@example.com", "pw", "mySS");
		com.zenvara.database.SharedPrefsDb prefs = new com.zenvara.database.SharedPrefsDb(app.getDbHelper());
		waitFor(() -> prefs.getString("sugarsync_mySS_refresh_token", null));
		for (String name : new String[] {"myDB", "myGD", "mySD", "mySS"}) {
			sync(name, 1);
		}
		for (int i = 0; i < 4; i++) {
			play(i);
			assertRelays("/" + songs[i].getName(), songs[i]);
			String next = "/" + songs[(i + 1) % 4].getName();
			waitFor(() -> source(next));
		}
	}

	@Test
	public void refusedRequestOrGoneServerEndsInErrorStopped() throws Exception {
		File acct = ReplacementServer.addAccount(data, "aws_s3", "me", "access_key", "AKID", "secret_key", "old");
		TestSongs.write(new File(acct, "tunes/a.mp3"), "A", "Band", "Album", "1");
		account("aws_s3", "myS3", "AKID", "old");
		sync("myS3", 1);
		ReplacementServer.addAccount(data, "aws_s3", "me", "access_key", "AKID", "secret_key", "new");
		play(0);
		// the error reaches the listeners first, then the status
		waitFor(() -> errors.size() == 1 && sms.getStatus() == 4);
		assertEquals("Could not process header information - 403", errors.get(0));

		server.stop();
		play(0);
		waitFor(() -> errors.size() == 2 && sms.getStatus() == 4);
		assertTrue(errors.get(1), errors.get(1).contains("refused"));
	}

	@Test
	public void resumesWithRangeOnTheSameStreamAfterTheServerDrops() throws Exception {
		File acct = ReplacementServer.addAccount(data, "aws_s3", "me", "access_key", "AKID", "secret_key", "s");
		File big = big(new File(acct, "tunes/long.mp3"));
		account("aws_s3", "myS3", "AKID", "s");
		sync("myS3", 1);
		play(0);
		byte[] want = expected(big, app.getCursor().getCurrentSong().getId3Size());
		String url = waitFor(() -> source("/long.mp3"));
		InputStream in = proxy(url);
		// the cache folder turns up mid-stream, as the first screen makes it
		byte[] got = read(in, 1 << 20);
		new File(CacheManager.CACHE_PATH).mkdirs();
		got = concat(got, read(in, 35 << 20));
		// the server goes away past the song's middle and comes back on the same port
		dropServer();
		// well past the drop, short of 95 % of the song: the next song is not prebuffered yet
		got = concat(got, read(in, 17 << 20));
		assertEquals(1, players.size());
		// the player reads one stream: the file after its tag, nothing twice, nothing left out
		assertArrayEquals(want, concat(got, read(in, want.length - got.length)));
		// the stream is over: the proxy, still held by its player, gives its port back
		waitFor(() -> freed(new URL(url).getPort()));
	}

	@Test
	public void earlierProxyResumesOnTheSameStreamAndFreesItsPort() throws Exception {
		File acct = ReplacementServer.addAccount(data, "aws_s3", "me", "access_key", "AKID", "secret_key", "s");
		File big = big(new File(acct, "tunes/long.mp3"));
		account("aws_s3", "myS3", "AKID", "s");
		sync("myS3", 1);
		StreamProxyNew proxy = earlierProxy();
		byte[] want = expected(big, musicDb.getSong(1).getId3Size());
		String url = "http://127.0.0.1:" + proxy.getPort() + "/long.mp3";
		InputStream in = proxy(url);
		byte[] got = read(in, 1 << 20);
		new File(CacheManager.CACHE_PATH).mkdirs();
		got = concat(got, read(in, 1 << 20));
		dropServer();
		assertArrayEquals(want, concat(got, read(in, want.length - got.length)));
		// the proxy is still held, as its player holds it, so no collector frees the port for it
		waitFor(() -> freed(proxy.getPort()));
		assertEquals(want.length, proxy.getContentLength());
	}

	@Test
	public void earlierProxyRetriesASongTheCloudDoesNotHaveAndEnds() throws Exception {
		File acct = ReplacementServer.addAccount(data, "aws_s3", "me", "access_key", "AKID", "secret_key", "s");
		File a = TestSongs.write(new File(acct, "tunes/a.mp3"), "A", "Band", "Album", "1");
		account("aws_s3", "myS3", "AKID", "s");
		sync("myS3", 1);
		a.delete();
		StreamProxyNew proxy = earlierProxy();
		java.net.Socket player = new java.net.Socket("127.0.0.1", proxy.getPort());
		// six answers of 404, then the proxy ends and closes its port (the check holds the proxy,
		// so no collector closes it)
		waitFor(() -> freed(proxy.getPort()));
		player.close();
	}

	@Test
	public void streamedSongIsCachedAndPlaysFromCacheWithoutNetwork() throws Exception {
		File cache = new File(CacheManager.CACHE_PATH);
		cache.mkdirs();
		File acct = ReplacementServer.addAccount(data, "aws_s3", "me", "access_key", "AKID", "secret_key", "s");
		File a = big(new File(acct, "tunes/a.mp3"));
		account("aws_s3", "myS3", "AKID", "s");
		sync("myS3", 1);
		// the queue's only song is also the next one: at 95 % it is prebuffered by a second stream
		play(0);
		byte[] relayed = assertRelays("/a.mp3", a);
		File cached = new File(cache, new CacheManager(app).generateFileName(app.getCursor().getCurrentSong()));
		waitFor(() -> cached.exists());
		// the cache holds what came from the cloud, without the stand-in header
		assertArrayEquals(Arrays.copyOfRange(relayed, 10, relayed.length), Files.readAllBytes(cached.toPath()));

		server.stop();
		play(0);
		assertEquals(cached.getPath(), waitFor(() -> source(cached.getPath())));
		waitFor(() -> sms.getStatus() == 2);
		assertTrue(errors.isEmpty());
	}

	@Test
	public void stoppingMidwayDeletesTheTempFile() throws Exception {
		File cache = new File(CacheManager.CACHE_PATH);
		cache.mkdirs();
		File acct = ReplacementServer.addAccount(data, "aws_s3", "me", "access_key", "AKID", "secret_key", "s");
		big(new File(acct, "tunes/long.mp3"));
		account("aws_s3", "myS3", "AKID", "s");
		sync("myS3", 1);
		play(0);
		String name = new CacheManager(app).generateFileName(app.getCursor().getCurrentSong());
		read(proxy(waitFor(() -> source("/long.mp3"))), 1 << 20);
		File temp = cache.listFiles((dir, n) -> n.startsWith(name) && n.endsWith(".tmp"))[0];
		sms.stop();
		waitFor(() -> !temp.exists());
		assertEquals(0, cache.list().length);
	}

	@Test
	public void cleanTempCacheDropsTempFilesAndTheOldestBeyondMaxCache() throws Exception {
		File cache = new File(CacheManager.CACHE_PATH);
		cache.mkdirs();
		File tmpFile = write(new File(cache, "x.mp3.tmp"), 10, 3000);
		File old = write(new File(cache, "old.mp3"), 700 * 1024, 1000);
		File recent = write(new File(cache, "recent.mp3"), 700 * 1024, 2000);
		File nomedia = write(new File(cache, ".nomedia"), 0, 0);
		new com.zenvara.database.SharedPrefsDb(app.getDbHelper()).put("maxCache", "1");
		new CacheManager(app).cleanTempCache();
		assertEquals(Arrays.asList(false, false, true, true),
				Arrays.asList(tmpFile.exists(), old.exists(), recent.exists(), nomedia.exists()));
	}

	@Test
	public void cloudSongWithALocalTwinPlaysTheLocalFile() throws Exception {
		File acct = ReplacementServer.addAccount(data, "aws_s3", "me", "access_key", "AKID", "secret_key", "s");
		TestSongs.write(new File(acct, "tunes/a.mp3"), "A", "Band", "Album", "1");
		File local = TestSongs.write(tmp.newFile("a.mp3"), "A", "Band", "Album", "1");
		account("aws_s3", "myS3", "AKID", "s");
		sync("myS3", 1);
		musicDb.addSong(new Song("local", "local", local.getPath(), local.getPath(), "Band", "A", "Album", "1", 0));
		android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {"_id"});
		c.addRow(new Object[] {1});
		assertEquals("myS3", musicDb.getSong(1).getAccountName());
		app.getCursor().setCursor(c, 1, 0, -1, null);
		sms.playNewCursor();
		assertEquals(local.getPath(), waitFor(() -> source(local.getPath())));
		waitFor(() -> sms.getStatus() == 2);
	}

	// ---- helpers ----

	/** The earlier proxy, set up for the first synced song as CloudMusicPlayer sets up StreamProxy. */
	private StreamProxyNew earlierProxy() {
		Song song = musicDb.getSong(1);
		CloudMusicPlayer cloud = com.zenvara.clouds.CloudFactory.getService("aws_s3", app);
		cloud.prepareSong(song);
		StreamProxyNew proxy = new StreamProxyNew();
		proxy.init(cloud.getAuthHeader(), song, cloud, new CacheManager(app), app);
		proxy.start();
		return proxy;
	}

	/** The server goes away mid-song and comes back on the same port. */
	private void dropServer() throws Exception {
		int port = new URL(server.getBaseUrl()).getPort();
		server.stop();
		server = ReplacementServer.start(data, port);
	}

	/** True once nothing listens at the port. */
	private static boolean freed(int port) throws Exception {
		try {
			new java.net.ServerSocket(port, 0, java.net.InetAddress.getByName("127.0.0.1")).close();
			return true;
		} catch (java.net.BindException e) {
			return false;
		}
	}

	private void play(int position) {
		app.getCursor().setCursor(musicDb.getAllSongs(false), 1, position, -1, null);
		sms.playNewCursor();
	}

	/** Reads from the proxy as MediaPlayer would: a stand-in ID3 header, then the file after its tag. */
	private byte[] assertRelays(String name, File file) throws Exception {
		byte[] want = expected(file, app.getCursor().getCurrentSong().getId3Size());
		byte[] got = read(proxy(waitFor(() -> source(name))), want.length);
		assertArrayEquals(want, got);
		return got;
	}

	private static byte[] expected(File file, int id3) throws Exception {
		byte[] f = Files.readAllBytes(file.toPath());
		return concat(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(f, id3 + 10, f.length));
	}

	/** The data source of the newest MediaPlayer not yet released whose source ends so, or null. */
	private String source(String end) throws Exception {
		java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
		f.setAccessible(true);
		synchronized (players) {
			for (int i = players.size() - 1; i >= 0; i--) {
				ShadowMediaPlayer p = players.get(i);
				String ds = p.getDataSource() == null ? null : (String) f.get(p.getDataSource());
				if (ds != null && ds.endsWith(end) && p.getState() != ShadowMediaPlayer.State.END) {
					return ds;
				}
			}
		}
		return null;
	}

	/** Connects to the proxy; the stream is positioned after the response headers. */
	private static InputStream proxy(String url) throws Exception {
		URL u = new URL(url);
		// a small window, so the proxy runs at most its own send buffer ahead of the reader
		java.net.Socket socket = new java.net.Socket();
		socket.setReceiveBufferSize(1 << 16);
		socket.connect(new java.net.InetSocketAddress(u.getHost(), u.getPort()));
		socket.setSoTimeout(20000);
		socket.getOutputStream().write(("GET " + u.getPath() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("US-ASCII"));
		InputStream in = socket.getInputStream();
		for (int state = 0; state < 4;) {
			int c = in.read();
			state = (c == (state % 2 == 0 ? '\r' : '\n')) ? state + 1 : (c == '\r' ? 1 : 0);
		}
		return in;
	}

	private static byte[] read(InputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		for (int off = 0, got; off < n; off += got) {
			got = in.read(b, off, n - off);
			if (got < 0) {
				return Arrays.copyOf(b, off);
			}
		}
		return b;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/** A tagged MP3 followed by 64 MB, more than the sockets between server, proxy and player hold. */
	private static File big(File f) throws Exception {
		TestSongs.write(f, "Long", "Band", "Album", "9");
		byte[] b = new byte[1 << 20];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (i % 251);
		}
		FileOutputStream out = new FileOutputStream(f, true);
		for (int i = 0; i < 64; i++) {
			out.write(b);
		}
		out.close();
		return f;
	}

	private static File write(File f, int size, long modified) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		f.setLastModified(modified * 1000);
		return f;
	}

}
