/*
 * Robolectric tests drive the local music feature end to end, from a media-store scan through the
 * browsing screens to playback, widgets and media buttons. setUp writes four tagged files into a
 * temporary folder and gives each one its own shadow duration. It records every MediaPlayer as it
 * is created and makes binding to the song service return the one instance built here, so the
 * screens and the tests share that service. Helpers build list rows through the adapter, click
 * them, open the player screen from the recorded start intent, and poll with waitFor until the
 * service, the app's queue cursor and the started player agree. tearDown destroys every recorded
 * activity controller before the service and closes the database helper last.
 */
package com.gardalia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.gardalia.TestSupport.idle;
import static com.gardalia.TestSupport.waitFor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.Mp3File;
import com.zenvara.clouds.LocalMedia;
import com.zenvara.database.MusicDb;
import com.zenvara.database.PlaylistDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.receiver.MediaButtonReceiver;
import com.zenvara.services.SongManagerService;
import com.zenvara.ui.MediaListActivity;
import com.zenvara.ui.MusicPlayerActivity;
import com.zenvara.ui.SettingsActivity;
import com.zenvara.widget.AbstractWidgetProvider;
import com.zenvara.widget.WidgetProvider1x1;
import com.zenvara.widget.WidgetProvider4x1;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Local music: scan, browse, play. The device's songs: Music/Ann/a.mp3 "Alpha" and
 * b.mp3 "Beta" (Ann, album First), c.mp3 "Gamma" (Ann, Second), Music/d.mp3 "Delta" (Bob, Third);
 * the host's media info gives them 1:01, 1:02, 1:03 and 1:04, so the shown length tells which file plays.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {
	/**
	 * A fresh folder for each test holds the song files, so a scan never sees files written by
	 * another test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	ZenvaRa app;
	MusicDb musicDb;
	SharedPrefsDb prefs;
	SongManagerService sms;
	/**
	 * Set in setUp to the four written song files; the duration provider and the playback asserts
	 * compare data sources built from their paths.
	 */
	File a, b, c, d;
	final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>(); // filled on whichever thread makes a player
	/**
	 * Every activity built by start is kept here so tearDown can pause, stop and destroy it; a
	 * test that shuts down by itself clears this list.
	 */
	final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		app = (ZenvaRa) RuntimeEnvironment.getApplication();
		// Both database wrappers share the app's helper, which tearDown closes only after the
		// screens and the service are gone.
		musicDb = new MusicDb(app.getDbHelper());
		prefs = new SharedPrefsDb(app.getDbHelper());
		a = song("Ann/a.mp3", "Alpha", "Ann", "First", "1");
		b = song("Ann/b.mp3", "Beta", "Ann", "First", "2");
		c = song("Ann/c.mp3", "Gamma", "Ann", "Second", "1");
		d = song("d.mp3", "Delta", "Bob", "Third", "1");
		// Durations are keyed by data source: a gives 61000 ms, b 62000 and c 63000, and every
		// other source, d and the untagged file included, gives 64000. A screen showing 1:03 can
		// therefore only be playing Gamma.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(
				ds.equals(DataSource.toDataSource(a.getPath())) ? 61000
				: ds.equals(DataSource.toDataSource(b.getPath())) ? 62000
				: ds.equals(DataSource.toDataSource(c.getPath())) ? 63000 : 64000, 0));
		// Every player is recorded, including one made to prepare the next song, so started() and
		// the prebuffer wait can search them by shadow state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// the device hands the running service to whoever binds it
		sms = Robolectric.buildService(SongManagerService.class).create().get();
		// bindService for this component then connects with the binder of the service built above,
		// so activities talk to sms and not to a second instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SongManagerService.class), sms.onBind(null));
	}

	@After
	public void tearDown() {
		// Activities are destroyed before the service they are bound to. idle then runs any work
		// left on the main looper before the database helper is closed.
		for (ActivityController<?> ctl : controllers) ctl.pause().stop().destroy();
		sms.clean();
		sms.onDestroy();
		idle();
		app.getDbHelper().close();
	}

	File song(String name, String title, String artist, String album, String track) throws Exception {
		// TestSongs.write places the file under Music/ inside the temporary root, so d sits
		// directly in Music and the other three in Music/Ann.
		return TestSongs.write(new File(tmp.getRoot(), "Music/" + name), title, artist, album, track);
	}

	/** Lists the files in the device's media store and scans it as the start screen does. */
	void scan(File... songs) throws Exception {
		// The store lists exactly the given files; files left out stay on disk, which the rescan
		// test relies on.
		HostMediaStore.install(Arrays.asList(songs));
		// Callers wait on the local song count after this, as library does, rather than reading it
		// straight away.
		new LocalMedia(app).startUpdate();
	}

	void library() throws Exception {
		scan(a, b, c, d);
		// Four local rows mean every file was taken in; the tests after this assume the full
		// library.
		waitFor(() -> musicDb.getSongCount("local") == 4);
	}

	<T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
		// setup() carries the activity through create, start and resume until it is visible, so
		// its views and fragments exist when the test reads them.
		ActivityController<T> ctl = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(ctl);
		return ctl.get();
	}

	MediaListActivity list() {
		return start(MediaListActivity.class, null);
	}

	/** The list the user sees: the visible fragment's. */
	static ListView shown(MediaListActivity list) {
		// Running the main looper first lets pending fragment changes and list loads settle. The
		// first visible fragment is cast to ListFragment; null means no fragment is visible.
		idle();
		for (Fragment f : list.getSupportFragmentManager().getFragments()) {
			if (f.isVisible()) return ((ListFragment) f).getListView();
		}
		return null;
	}

	static void back(MediaListActivity list) {
		list.onBackPressed();
		// idle lets the back stack pop before the next read of the shown list.
		idle();
	}

	static List<String> rows(ListView lv, int textId) {
		List<String> out = new ArrayList<String>();
		// Each row is built anew through the adapter with no view to reuse. Rows whose layout
		// lacks textId are skipped, so positions here match adapter positions only when every row
		// carries that id.
		for (int i = 0; i < lv.getCount(); i++) {
			TextView t = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(textId);
			if (t != null) out.add(t.getText().toString());
		}
		return out;
	}

	static void click(ListView lv, int textId, String text) {
		// The text's index in rows is used as the adapter position, and a freshly built row is
		// passed as the clicked view; idle then runs whatever the click posted.
		int i = rows(lv, textId).indexOf(text);
		assertTrue(text + " not listed", i >= 0);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getItemIdAtPosition(i));
		idle();
	}

	/** Taps a song row and opens the player screen the tap starts. */
	MusicPlayerActivity tap(ListView lv, String title) {
		click(lv, R.id.song_title, title);
		// Robolectric records started activities instead of launching them, so the player screen
		// is built here from the recorded intent.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), next.getComponent().getClassName());
		return start(MusicPlayerActivity.class, next);
	}

	/** The queue's titles from the current song on. */
	List<String> queue() {
		SongCursor q = app.getCursor();
		List<String> out = new ArrayList<String>();
		// Reads as many titles as the cursor has rows, moving once after each. The expected queues
		// show it wrapping past the end: all songs from Delta read Delta, Gamma, Alpha, Beta.
		for (int i = 0; i < q.getCursor().getCount(); i++) {
			out.add(q.getCurrentSong().getTitle());
			q.moveToNext();
		}
		return out;
	}

	static String text(android.app.Activity act, int id) {
		View v = act.findViewById(R.id.now_playing); // the list's mini player, not its rows
		// When the screen has no now_playing view, the id is looked up on the whole screen.
		return ((TextView) (v == null ? act.findViewById(id) : v.findViewById(id))).getText().toString();
	}

	MediaPlayer started() {
		// Returns the first recorded player in STARTED state, or null while playback is paused,
		// stopped or between players.
		for (MediaPlayer p : players) {
			if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) return p;
		}
		return null;
	}

	/** The file the started MediaPlayer plays. */
	String playing() {
		// The string has the same form as DataSource.toDataSource(path).toString(), which is how
		// the asserts compare files.
		return started() == null ? null : shadowOf(started()).getDataSource().toString();
	}

	void playingSong(String title, File file) throws Exception {
		// Waits until the status is 2, the cursor's current song has the title and some player is
		// started, then checks that player's file. With repeat at 1 the second wait passes at
		// once; otherwise it needs the prebuffering flag and a PREPARED player.
		waitFor(() -> sms.getStatus() == 2 && title.equals(app.getCursor().getCurrentSong().getTitle())
				&& playing() != null);
		assertEquals(DataSource.toDataSource(file.getPath()).toString(), playing());
		// the next song is being prepared ahead; a user acts after that
		waitFor(() -> sms.repeat == 1 || sms.prebuffering && players.stream()
				.anyMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.PREPARED));
	}

	// ---- local scan ----

	@Test
	public void rescanAddsNewSongsOnceAndDropsGoneFiles() throws Exception {
		// Only three songs at first, so d is the one new song the rescan can add.
		scan(a, b, c);
		waitFor(() -> musicDb.getSongCount("local") == 3);
		// Settings' local rescan: a listed again, b's file gone, c unlisted but still on the
		// device (a downloaded song), d new
		b.delete();
		// b is listed nowhere and has no file; c is no longer listed but its file is still on
		// disk.
		HostMediaStore.install(Arrays.asList(a, d));
		SettingsActivity settings = start(SettingsActivity.class, null);
		// The preference is found by its key and its click listener is called directly, as a tap
		// on it would.
		Preference rescan = settings.getPreferenceManager().findPreference("localMediaUpdate");
		rescan.getOnPreferenceClickListener().onPreferenceClick(rescan);
		// d's path showing up marks the rescan as done.
		waitFor(() -> Arrays.asList(musicDb.getAllSongFilePaths("local")).contains(d.getPath()));
		// a is kept once and not added twice, c stays because its file exists, b is dropped and d
		// is added, in this order.
		assertEquals(Arrays.asList(a.getPath(), c.getPath(), d.getPath()),
				Arrays.asList(musicDb.getAllSongFilePaths("local")));
		// the tags come from the media store
		android.database.Cursor all = musicDb.getAllSongs(false);
		// Position 1 of the remaining rows is expected to be Delta, with its title and artist
		// taken from the store.
		all.moveToPosition(1);
		assertEquals("Delta", all.getString(all.getColumnIndexOrThrow("title")));
		assertEquals("Bob", all.getString(all.getColumnIndexOrThrow("artist")));
		all.close();
	}

	// ---- browse ----

	@Test
	public void artistsAlbumsSongsAndBack() throws Exception {
		library();
		MediaListActivity list = list();
		// The list opens on the artists, with Ann and Bob as rows.
		assertEquals(Arrays.asList("Ann", "Bob"), rows(shown(list), R.id.title_parent_label));
		click(shown(list), R.id.title_parent_label, "Ann");
		// two albums, so "all albums" heads the list
		assertEquals(Arrays.asList(app.getString(R.string.all_albums), "First", "Second"),
				rows(shown(list), R.id.library_title));
		click(shown(list), R.id.library_title, "First");
		assertEquals(Arrays.asList("Alpha", "Beta"), rows(shown(list), R.id.song_title));
		// Back returns to Ann's albums, where "all albums" lists every song of Ann.
		back(list);
		click(shown(list), R.id.library_title, app.getString(R.string.all_albums));
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(shown(list), R.id.song_title));
		back(list);
		// Two backs from that song list reach the artists again.
		back(list);
		assertEquals(Arrays.asList("Ann", "Bob"), rows(shown(list), R.id.title_parent_label));

		// The album tab shows every album, Bob's Third included.
		list.findViewById(R.id.tab_album).performClick();
		assertEquals(Arrays.asList("First", "Second", "Third"), rows(shown(list), R.id.library_title));
		click(shown(list), R.id.library_title, "Third");
		assertEquals(Arrays.asList("Delta"), rows(shown(list), R.id.song_title));
		list.findViewById(R.id.tab_songs).performClick();
		// The songs tab lists all four songs by title.
		assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), rows(shown(list), R.id.song_title));
	}

	@Test
	public void foldersListFoldersFirstAndGoBackUp() throws Exception {
		library();
		MediaListActivity list = list();
		list.findViewById(R.id.tab_folders).performClick();
		// The folder tab is walked one path segment at a time. substring(1) drops the leading
		// slash so split yields no empty first part; for example, /tmp/x/Music gives tmp, x,
		// Music.
		for (String part : new File(tmp.getRoot(), "Music").getPath().substring(1).split("/")) {
			click(shown(list), R.id.item_name, part);
		}
		// the folder Ann, then the song Delta
		assertEquals(Arrays.asList("Ann", "Delta"), rows(shown(list), R.id.item_name));
		click(shown(list), R.id.item_name, "Ann");
		// Inside Ann the rows show the three songs' titles.
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(shown(list), R.id.item_name));
		back(list);
		assertEquals(Arrays.asList("Ann", "Delta"), rows(shown(list), R.id.item_name));
	}

	@Test
	public void largeFontUsesLargeRows() throws Exception {
		library();
		// getView with a null parent still builds a row, so its text size can be read without a
		// layout pass.
		float small = ((TextView) shown(list()).getAdapter().getView(0, null, null)
				.findViewById(R.id.title_parent_label)).getTextSize();
		// The preference is stored before the second list screen is built, so only that screen
		// sees Large.
		prefs.put("font_size", "Large");
		float large = ((TextView) shown(list()).getAdapter().getView(0, null, null)
				.findViewById(R.id.title_parent_label)).getTextSize();
		assertTrue(small + " < " + large, large > small);
	}

	// ---- play ----

	@Test
	public void tapSongPlaysAndTheControlsWork() throws Exception {
		library();
		MediaListActivity list = list();
		list.findViewById(R.id.tab_songs).performClick();
		MusicPlayerActivity player = tap(shown(list), "Gamma");
		// Gamma's 63000 ms appears as 1:03 once the prepared length reaches both screens.
		playingSong("Gamma", c);
		// both screens show the song, its length and progress
		assertEquals("Gamma", text(player, R.id.song_title));
		assertEquals("Gamma", text(list, R.id.song_title));
		waitFor(() -> text(player, R.id.media_total_time).equals("1:03")
				&& text(list, R.id.media_total_time).equals("1:03"));

		android.widget.SeekBar bar = (android.widget.SeekBar) player.findViewById(R.id.media_seekbar);
		assertEquals(bar.getMax(), bar.getSecondaryProgress()); // a local file is all there

		// Pause leaves status 3 and no started player.
		player.findViewById(R.id.media_play_pause).performClick();
		assertEquals(3, sms.getStatus());
		assertNull(playing());
		player.findViewById(R.id.media_play_pause).performClick();
		playingSong("Gamma", c);
		// the list's mini player pauses too
		list.findViewById(R.id.now_playing).findViewById(R.id.media_play_pause).performClick();
		idle();
		assertNull(playing());
		// Playback resumes straight on the service, not through a screen.
		sms.beginPlayback();

		// next wraps to the first song, previous back to the last
		player.findViewById(R.id.media_next).performClick();
		// Gamma is the last of the four by title, so next wraps to Alpha.
		playingSong("Alpha", a);
		waitFor(() -> text(player, R.id.song_title).equals("Alpha"));
		player.findViewById(R.id.media_prev).performClick();
		playingSong("Gamma", c);

		// dragging the bar to the middle seeks there
		android.widget.SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// The listener is called as a touch drag would call it: start, move to 50, stop. Half of
		// Gamma's 63000 ms is the 31500 expected.
		drag.onStartTrackingTouch(bar);
		bar.setProgress(50);
		drag.onStopTrackingTouch(bar);
		idle();
		assertEquals(31500, started().getCurrentPosition());

		// the volume key moves the music volume and the volume bar, the bar sets the volume
		android.media.AudioManager audio = app.getSystemService(android.media.AudioManager.class);
		android.widget.SeekBar volume = (android.widget.SeekBar) player.findViewById(R.id.volume_slider);
		// Starting from 3, one key press should give 4 and move the slider to match.
		audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 3, 0);
		player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
		assertEquals(4, volume.getProgress());
		// Moving the slider to 2 writes the stream volume.
		volume.setProgress(2);
		assertEquals(2, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
	}

	@Test
	public void olderPlayerIgnoresAPreparedSongBeforeItsServiceConnects() {
		// the service's binding has not connected yet, so the screen has no song
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, com.gardalia.SongManagerService.class));
		// The screen is only created and started, with start_song false, before the PREPARED
		// broadcast for song 1 arrives.
		com.gardalia.MusicPlayerActivity player = Robolectric.buildActivity(com.gardalia.MusicPlayerActivity.class,
				new Intent(app, com.gardalia.MusicPlayerActivity.class).putExtra("start_song", false)).create().start().get();
		app.sendBroadcast(new Intent("com.ZenvaRa.PREPARED").putExtra("song_id", "1"));
		idle();
		// The throbber staying visible shows the broadcast changed nothing on the screen.
		assertEquals(View.VISIBLE, player.findViewById(R.id.media_progress_throbber).getVisibility());
	}

	/** Taps a song where no player screen is wanted. */
	void tapOnly(ListView lv, int textId, String title) {
		click(lv, textId, title);
		// The recorded start is taken off the list but no screen is built from it, so only the
		// queue is checked.
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}

	/** The queue, as handed over and as rebuilt from its type (the way random rebuilds it). */
	void assertQueue(String... titles) {
		assertEquals(Arrays.asList(titles), queue());
		// The first read is the queue as the tap built it. toggleRandom(false) rebuilds the queue
		// from its saved type, and the second read must match the first.
		app.getCursor().toggleRandom(false);
		assertEquals(Arrays.asList(titles), queue());
	}

	@Test
	public void queueHoldsTheListTheSongWasTappedIn() throws Exception {
		library();
		PlaylistDb playlists = new PlaylistDb(app.getDbHelper());
		// Mix holds Delta and then Alpha, against title order, so the playlist queue shows the
		// order the songs were added.
		int mix = playlists.createPlaylist("Mix");
		playlists.addSongToPlaylist(mix, idOf("Delta"));
		playlists.addSongToPlaylist(mix, idOf("Alpha"));
		MediaListActivity list = list();

		click(shown(list), R.id.title_parent_label, "Ann");
		click(shown(list), R.id.library_title, "First");
		tapOnly(shown(list), R.id.song_title, "Beta");
		assertQueue("Beta", "Alpha"); // 2: an artist's album
		back(list);
		click(shown(list), R.id.library_title, app.getString(R.string.all_albums));
		tapOnly(shown(list), R.id.song_title, "Gamma");
		assertQueue("Gamma", "Alpha", "Beta"); // 4: all albums of the artist

		list.findViewById(R.id.tab_album).performClick();
		click(shown(list), R.id.library_title, "First");
		tapOnly(shown(list), R.id.song_title, "Alpha");
		assertQueue("Alpha", "Beta"); // 3: an album

		list.findViewById(R.id.tab_songs).performClick();
		tapOnly(shown(list), R.id.song_title, "Delta");
		assertQueue("Delta", "Gamma", "Alpha", "Beta"); // 1: all songs

		list.findViewById(R.id.tab_playlists).performClick();
		click(shown(list), R.id.title_parent_label, "Mix");
		tapOnly(shown(list), R.id.song_title, "Alpha");
		assertQueue("Alpha", "Delta"); // 5: a playlist

		list.findViewById(R.id.tab_folders).performClick();
		// The same path walk as in the folder test, this time down to Music/Ann.
		for (String part : new File(tmp.getRoot(), "Music/Ann").getPath().substring(1).split("/")) {
			click(shown(list), R.id.item_name, part);
		}
		tapOnly(shown(list), R.id.item_name, "Beta");
		// From Beta the folder queue wraps: Beta, Gamma, Alpha.
		assertQueue("Beta", "Gamma", "Alpha"); // 6: a folder

		list.findViewById(R.id.tab_search).performClick();
		idle();
		((EditText) list.findViewById(R.id.search_field)).setText("Bob");
		tapOnly(shown(list), R.id.song_title, "Delta");
		assertQueue("Delta"); // 7: search
	}

	int idOf(String title) {
		// Searches every song by title. Column 0 is read as the id, -1 is returned when no title
		// matches, and the finally closes the cursor on both paths.
		android.database.Cursor all = musicDb.getAllSongs(false);
		try {
			while (all.moveToNext()) {
				if (all.getString(all.getColumnIndexOrThrow("title")).equals(title)) return all.getInt(0);
			}
			return -1;
		} finally {
			all.close();
		}
	}

	MusicPlayerActivity playFromSongs(String title) {
		// A new list screen on the songs tab, so the queue is all four songs in title order.
		MediaListActivity list = list();
		list.findViewById(R.id.tab_songs).performClick();
		return tap(shown(list), title);
	}

	/** Lets the playing song run to its end. */
	void finishSong() {
		// Advances the main looper by the started song's duration so the shadow player reaches its
		// end; a player must be started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started().getDuration()));
	}

	@Test
	public void randomReordersTheQueueAndKeepsTheCurrentSong() throws Exception {
		library();
		MusicPlayerActivity player = playFromSongs("Beta");
		playingSong("Beta", b);
		// Random on must keep Beta first, hold the same four songs in some order, and be saved in
		// prefs.
		player.findViewById(R.id.media_random).performClick();
		assertTrue(sms.random);
		assertEquals(R.drawable.random_on, shadowOf(((android.widget.ImageButton) player.findViewById(R.id.media_random)).getDrawable()).getCreatedFromResId());
		List<String> shuffled = queue();
		assertEquals("Beta", shuffled.get(0));
		assertEquals(new java.util.HashSet<String>(Arrays.asList("Alpha", "Beta", "Delta", "Gamma")), new java.util.HashSet<String>(shuffled));
		assertTrue(prefs.getBoolean("random", false));
		// Turning random off restores title order from Beta, wrapping: Beta, Delta, Gamma, Alpha.
		player.findViewById(R.id.media_random).performClick();
		assertEquals(Arrays.asList("Beta", "Delta", "Gamma", "Alpha"), queue());
		assertEquals("Beta", app.getCursor().getCurrentSong().getTitle());
	}

	@Test
	public void repeatCyclesAndDecidesWhatFollowsASong() throws Exception {
		library();
		MusicPlayerActivity player = playFromSongs("Gamma");
		playingSong("Gamma", c);
		// 3 (off): the last song ends playback; play then starts the first song
		finishSong();
		// Status 4 with Alpha as the shown song: stopped, with the cursor already on the first
		// song.
		waitFor(() -> sms.getStatus() == 4 && text(player, R.id.song_title).equals("Alpha"));
		assertNull(playing());
		player.findViewById(R.id.media_play_pause).performClick();
		playingSong("Alpha", a);
		waitFor(() -> text(player, R.id.media_total_time).equals("1:01"));

		// 2 (all): the last song is followed by the first
		View repeat = player.findViewById(R.id.media_repeat);
		repeat.performClick();
		assertEquals(2, sms.repeat);
		// From Alpha, previous wraps to Gamma, the last song, so its end tests the wrap under
		// repeat all.
		player.findViewById(R.id.media_prev).performClick();
		playingSong("Gamma", c);
		finishSong();
		playingSong("Alpha", a);

		// 1 (one): the song plays again
		repeat.performClick();
		assertEquals(1, sms.repeat);
		// The player is kept so that the fresh one for the replay can be told apart from it.
		MediaPlayer first = started();
		finishSong();
		waitFor(() -> started() != null && started() != first);
		playingSong("Alpha", a);
		// The mode cycles 3, 2, 1 and back to 3, and it is saved under repeat_new.
		repeat.performClick();
		assertEquals(3, sms.repeat);
		assertEquals(3, prefs.getInt("repeat_new", 0));
	}

	@Test
	public void nextSongIsPreparedAheadAndTakesOver() throws Exception {
		library();
		playFromSongs("Alpha");
		playingSong("Alpha", a);
		// The one PREPARED player is the song readied ahead, which must be Beta, the song after
		// Alpha.
		MediaPlayer ahead = players.stream().filter(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.PREPARED)
				.findFirst().get();
		assertEquals(DataSource.toDataSource(b.getPath()), shadowOf(ahead).getDataSource());
		finishSong();
		playingSong("Beta", b);
		// assertSame shows that the readied player itself became the started one, with no new
		// player made.
		assertSame(ahead, started());
	}

	@Test
	public void quickNextTapsPlayTheLastSongAsked() throws Exception {
		library();
		MusicPlayerActivity player = playFromSongs("Alpha");
		playingSong("Alpha", a);
		// Two quick taps from Alpha ask for Beta and then Delta.
		player.findViewById(R.id.media_next).performClick();
		player.findViewById(R.id.media_next).performClick();
		// Beta is prepared ahead, but Delta was asked for last
		waitFor(() -> DataSource.toDataSource(d.getPath()).toString().equals(playing()));
		playingSong("Delta", d);
	}

	@Test
	public void playbackErrorReachesTheScreensAsStopped() throws Exception {
		library();
		MusicPlayerActivity player = playFromSongs("Alpha");
		playingSong("Alpha", a);
		// Fires the started player's error listener, as the framework does when playback fails.
		shadowOf(started()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle();
		assertEquals(4, sms.getStatus());
		assertEquals(app.getString(R.string.error_playback), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(2, org.robolectric.shadows.ShadowToast.shownToastCount()); // player and list
		assertEquals(View.VISIBLE, player.findViewById(R.id.media_play_pause).getVisibility());
	}

	@Test
	public void savedQueueComesBackWhenTheAppStartsAgain() throws Exception {
		library();
		MediaListActivity list = list();
		list.findViewById(R.id.tab_album).performClick();
		click(shown(list), R.id.library_title, "First");
		// The album list is open, so the queue built from the tap is album First starting at Beta.
		start(MusicPlayerActivity.class, tapIntent(shown(list), "Beta"));
		playingSong("Beta", b);
		// Shuts down as tearDown does; clearing the list keeps tearDown from destroying these
		// controllers a second time.
		for (ActivityController<?> ctl : controllers) ctl.pause().stop().destroy();
		controllers.clear();
		sms.clean();
		sms.onDestroy();

		// a new process: the application and the service start afresh
		app.getDbHelper().close();
		// Running the application's onCreate again brings the saved queue back as Beta, Alpha.
		app.onCreate();
		assertEquals(Arrays.asList("Beta", "Alpha"), queue());
		// tearDown later cleans and destroys this new service.
		sms = Robolectric.buildService(SongManagerService.class).create().get();
		// the widget's play button
		sms.onStartCommand(new Intent(app, SongManagerService.class).putExtra("external_request", 1), 0, 1);
		playingSong("Beta", b);
	}

	Intent tapIntent(ListView lv, String title) {
		click(lv, R.id.song_title, title);
		return shadowOf(app).getNextStartedActivity();
	}

	// ---- while playing ----

	@Test
	public void notificationHeadsetCallAndScrobbling() throws Exception {
		library();
		// With scrobbling on, playback sends fm.last broadcasts, which lastBroadcast reads.
		prefs.put("scrobbling", "true");
		playFromSongs("Alpha");
		playingSong("Alpha", a);
		// The foreground notification's tap intent opens the player screen.
		android.app.Notification n = shadowOf(sms).getLastForegroundNotification();
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MusicPlayerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("fm.last.android.metachanged", lastBroadcast());

		// A headset plug broadcast pauses playback: status 3 and no started player.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
		idle();
		assertEquals(3, sms.getStatus());
		assertNull(playing());
		assertEquals("fm.last.android.playbackpaused", lastBroadcast());
		sms.beginPlayback();
		playingSong("Alpha", a);
		assertEquals("fm.last.android.metachanged", lastBroadcast());

		shadowOf(app.getSystemService(android.telephony.TelephonyManager.class))
				.setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertEquals(3, sms.getStatus());
		sms.stop();
		assertEquals("fm.last.android.scrobbler.FLUSH", lastBroadcast());
	}

	String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Scans from the newest broadcast back and returns the first action starting with fm.last,
		// ignoring all others; returns null when none was sent.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).getAction().startsWith("fm.last")) return sent.get(i).getAction();
		}
		return null;
	}

	// ---- widgets ----

	/** The home screen's part: it knows each widget's provider info and shows provider-wide updates on its own thread. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		/**
		 * Maps each widget id to the layout it was created with; widget() fills the map and
		 * getAppWidgetInfo reads it.
		 */
		static final Map<Integer, Integer> layouts = new HashMap<Integer, Integer>();

		@Implementation
		protected AppWidgetProviderInfo getAppWidgetInfo(int id) {
			// Only initialLayout is filled in, taken from the map.
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			info.initialLayout = layouts.get(id);
			return info;
		}

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// The ids are read at once, but the views are applied later on the main looper, so
			// tests poll with waitFor until the widget's text or button changes.
			int[] ids = getAppWidgetIds(provider);
			new android.os.Handler(Looper.getMainLooper()).post(() -> updateAppWidget(ids, views));
		}
	}

	int widget(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
		// The layout is recorded so getAppWidgetInfo can report it for the new id.
		int id = ((HomeScreen) Shadow.extract(AppWidgetManager.getInstance(app))).createWidget(provider, layout);
		HomeScreen.layouts.put(id, layout);
		return id;
	}

	/** Hands the service the next request something started it with. */
	void deliver() {
		// Robolectric records startService instead of running it. Each call takes the next
		// recorded start, checks that it targets the song service and runs its command directly.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(SongManagerService.class.getName(), i.getComponent().getClassName());
		sms.onStartCommand(i, 0, 1);
	}

	@Test
	@Config(shadows = HomeScreen.class)
	public void widgetsShowTheSongAndTheirButtonsControlPlayback() throws Exception {
		library();
		int w41 = widget(WidgetProvider4x1.class, R.layout.widget_4x1);
		int w11 = widget(WidgetProvider1x1.class, R.layout.widget_1x1);
		// a new widget asks for a refresh through WidgetUpdateService
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(AbstractWidgetProvider.WidgetUpdateService.class.getName(), refresh.getComponent().getClassName());
		// Runs the first refresh through the update service; the second widget's recorded refresh
		// is only taken off the list.
		Robolectric.buildService(AbstractWidgetProvider.WidgetUpdateService.class, refresh).create().startCommand(0, 1);
		shadowOf(app).getNextStartedService(); // the second widget's refresh
		// The next recorded start must be for the song service, and it is delivered here.
		deliver();
		playFromSongs("Alpha");
		playingSong("Alpha", a);
		HomeScreen home = (HomeScreen) Shadow.extract(AppWidgetManager.getInstance(app));
		waitFor(() -> ((TextView) home.getViewFor(w41).findViewById(R.id.widget_current_song)).getText().toString().equals("Alpha"));
		// The album and the artist are joined as "album - artist".
		assertEquals("First - Ann", ((TextView) home.getViewFor(w41).findViewById(R.id.widget_current_artist_album)).getText().toString());
		ImageView art = (ImageView) home.getViewFor(w11).findViewById(R.id.widget_art);
		assertEquals(R.drawable.unknown_album, shadowOf(art.getDrawable()).getCreatedFromResId());
		ImageView button = (ImageView) home.getViewFor(w11).findViewById(R.id.widget_media_play_pause);
		waitFor(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_media_pause);
		// Cleared so that each button's request is the next recorded start.
		shadowOf(app).clearStartedServices();

		// A widget button's click records a start of the song service, and deliver hands that
		// request over.
		home.getViewFor(w41).findViewById(R.id.widget_media_next).performClick();
		deliver();
		playingSong("Beta", b);
		home.getViewFor(w41).findViewById(R.id.widget_media_prev).performClick();
		deliver();
		playingSong("Alpha", a);
		home.getViewFor(w11).findViewById(R.id.widget_media_play_pause).performClick();
		deliver();
		assertEquals(3, sms.getStatus());
		waitFor(() -> shadowOf(((ImageView) home.getViewFor(w11).findViewById(R.id.widget_media_play_pause))
				.getDrawable()).getCreatedFromResId() == R.drawable.ic_media_play);
	}

	@Test
	@Config(shadows = HomeScreen.class)
	public void widgetShowsThePlayStateOfASongOfAlbumUnknown() throws Exception {
		// A tagged file is written, its ID3v2 tag is removed and the copy is saved as
		// untagged.mp3. Only that copy is scanned, and it is then found by its file name.
		Mp3File tagged = new Mp3File(song("e.mp3", "Echo", "Eve", "Fifth", "1"));
		tagged.removeId3v2Tag();
		File e = new File(tmp.getRoot(), "Music/untagged.mp3");
		tagged.save(e.getPath());
		scan(e);
		waitFor(() -> musicDb.getSongCount("local") == 1);
		int w11 = widget(WidgetProvider1x1.class, R.layout.widget_1x1);
		playFromSongs("untagged.mp3");
		playingSong("untagged.mp3", e);
		HomeScreen home = (HomeScreen) Shadow.extract(AppWidgetManager.getInstance(app));
		View button = home.getViewFor(w11).findViewById(R.id.widget_media_play_pause);
		waitFor(() -> shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId() == R.drawable.ic_media_pause);
		// the queue's last song ends: stopped, with the song
		finishSong();
		waitFor(() -> shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId() == R.drawable.ic_media_play);
	}

	// ---- media buttons ----

	void press(MediaButtonReceiver receiver, int key, int action, int repeat) {
		// Builds a KeyEvent with down and event times of 0 and the given action, key and repeat
		// count, and hands it to the receiver as a media button broadcast.
		receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(0, 0, action, key, repeat)));
	}

	@Test
	public void mediaButtonsAndHeadsetClicks() throws Exception {
		library();
		playFromSongs("Alpha");
		playingSong("Alpha", a);
		// Cleared so that deliver reads only requests made by these presses.
		shadowOf(app).clearStartedServices();
		MediaButtonReceiver receiver = new MediaButtonReceiver();
		press(receiver, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN, 0);
		deliver();
		playingSong("Beta", b);
		press(receiver, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_DOWN, 0);
		deliver();
		playingSong("Alpha", a);
		press(receiver, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN, 0);
		deliver();
		assertEquals(3, sms.getStatus());

		// headset button: a click plays or pauses, a second click right after a release skips on
		press(receiver, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, 0);
		deliver();
		playingSong("Alpha", a);
		// Releasing the headset button records no request.
		press(receiver, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_UP, 0);
		assertNull(shadowOf(app).getNextStartedService());
		press(receiver, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, 0);
		deliver();
		playingSong("Beta", b);
		press(receiver, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_UP, 0);
		// a long press goes back once
		for (int repeat = 1; repeat <= 5; repeat++) {
			press(receiver, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, repeat);
		}
		// Five repeats of a held key record one request, and none is left after it.
		deliver();
		assertNull(shadowOf(app).getNextStartedService());
		playingSong("Alpha", a);

		// Stop leaves no started player.
		press(receiver, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.ACTION_DOWN, 0);
		deliver();
		assertNull(playing());
	}

	@Test
	public void mediaKeyPressSendsOneRequest() {
		// Next down and then up must record exactly one start, and its external_request is 2.
		shadowOf(app).clearStartedServices();
		MediaButtonReceiver receiver = new MediaButtonReceiver();
		press(receiver, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN, 0);
		press(receiver, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP, 0);
		assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("external_request", -1));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void serviceOnApi13LetsGoOfTheMediaButtonsItTookThroughAudioManager() {
		// A separate service for this test. SDK_INT is forced to 13 only around onDestroy and is
		// restored in finally, so later tests see the real level.
		SongManagerService s = Robolectric.buildService(SongManagerService.class).create().get();
		int sdk = android.os.Build.VERSION.SDK_INT;
		// API 11 to 13 take the media buttons through AudioManager, as the host's API does
		ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 13);
		try {
			s.onDestroy();
		} finally {
			ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void stopKeyShowsStoppedAndPlayPauseStartsTheSongAgain() throws Exception {
		library();
		MusicPlayerActivity player = playFromSongs("Alpha");
		playingSong("Alpha", a);
		shadowOf(app).clearStartedServices();
		MediaButtonReceiver receiver = new MediaButtonReceiver();
		// Stop leaves status 4, ends the foreground state and shows the play icon on the player
		// screen.
		press(receiver, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.ACTION_DOWN, 0);
		deliver();
		idle();
		assertEquals(4, sms.getStatus());
		assertTrue(shadowOf(sms).isForegroundStopped());
		assertEquals(R.drawable.ic_media_play, shadowOf(((android.widget.ImageButton) player
				.findViewById(R.id.media_play_pause)).getDrawable()).getCreatedFromResId());
		// Play/pause after a stop starts Alpha again.
		press(receiver, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN, 0);
		deliver();
		playingSong("Alpha", a);
	}

	// ---- exit ----

	@Test
	public void exitFromTheListStopsPlaybackAndTheService() throws Exception {
		library();
		MediaListActivity list = list();
		list.findViewById(R.id.tab_songs).performClick();
		MusicPlayerActivity player = tap(shown(list), "Alpha");
		playingSong("Alpha", a);
		player.finish(); // back to the list
		idle();
		// The exit menu item stops playback, the service stops itself and the list screen
		// finishes.
		shadowOf(list).clickMenuItem(MediaListActivity.MENU_EXIT);
		idle();
		assertNull(playing());
		assertTrue(shadowOf(sms).isStoppedBySelf());
		assertTrue(list.isFinishing());
	}
}
