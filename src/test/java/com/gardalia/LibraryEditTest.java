/*
 * Drives library editing through the real screens. setUp writes four tagged mp3 files, lists them
 * through HostMediaStore and runs the local scan until four local songs exist: Alpha, Bravo and
 * Delta by Ann on First and Third, and Charlie by Bob on Second. It then creates
 * SongManagerService and registers it for binding. Tests open MediaListActivity, switch tabs,
 * long-press rows and pick context menu items, fill in the dialogs that open, and check the rows
 * of the visible list or query MusicDb and PlaylistDb directly. Song ids 1 to 4 are taken to be
 * Alpha, Bravo, Charlie and Delta in that order.
 */
package com.gardalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static com.gardalia.TestSupport.idle;
import static com.gardalia.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvara.adapters.AlphaCursorAdapter;
import com.zenvara.clouds.LocalMedia;
import com.zenvara.database.MusicDb;
import com.zenvara.database.PlaylistDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.services.SongManagerService;
import com.zenvara.ui.HiddenSongsActivity;
import com.zenvara.ui.MediaListActivity;
import com.zenvara.ui.MusicPlayerActivity;
import com.zenvara.ui.NewPlaylistActivity;
import com.zenvara.ui.SettingsActivity;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Library editing as a user does it: playlists, hiding and unhiding, renaming and search, from
 * the list screen's tabs and context menus, over songs the local scan put in the library.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryEditTest {
	private ZenvaRa app;
	private MusicDb musicDb;
	private PlaylistDb playlistDb;
	private ServiceController<SongManagerService> service;
	private MediaListActivity list;
	/**
	 * Controllers of every activity opened, in opening order, used by tearDown and recreate.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		app = (ZenvaRa) RuntimeEnvironment.getApplication();
		musicDb = new MusicDb(app.getDbHelper());
		playlistDb = new PlaylistDb(app.getDbHelper());
		File dir = Files.createTempDirectory("music").toFile();
		HostMediaStore.install(Arrays.asList(
				TestSongs.write(new File(dir, "a.mp3"), "Alpha", "Ann", "First", "1"),
				TestSongs.write(new File(dir, "b.mp3"), "Bravo", "Ann", "First", "2"),
				TestSongs.write(new File(dir, "c.mp3"), "Charlie", "Bob", "Second", "1"),
				TestSongs.write(new File(dir, "d.mp3"), "Delta", "Ann", "Third", "1")));
		// The scan runs on its own thread, so the test waits for all four rows before any screen
		// starts.
		new LocalMedia(app).startUpdate();
		waitFor(() -> musicDb.getSongCount("local") == 4);
		// the host binds the screens to the real service, as a device would
		service = Robolectric.buildService(SongManagerService.class).create();
		// With the binder registered, every bind to SongManagerService from any screen gets this
		// one instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SongManagerService.class), service.get().onBind(null));
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened) c.pause().stop().destroy();
		service.destroy();
		app.getDbHelper().close();
	}

	@Test
	public void playlistFromMenusPlaysInOrderLosesARemovedSongAndIsDeleted() {
		startList();
		tab(R.id.tab_album);
		// Adding album Second to a new playlist opens NewPlaylistActivity; naming it Mix finishes
		// that screen.
		pick(shown(), "Second", app.getString(R.string.add_to_new_playlist));
		assertTrue(createPlaylist("Mix").isFinishing());
		tab(R.id.tab_artist);
		// The menu item's title holds the playlist name in single quotes, so this pick needs Mix
		// to exist already; it adds Ann's three songs.
		pick(shown(), "Ann", app.getString(R.string.playlist_add) + " 'Mix'");

		tab(R.id.tab_playlists);
		assertEquals(Arrays.asList("Mix"), rows(shown(), "playlist_name"));
		tap(shown(), 0);
		// The playlist keeps the order in which songs were added: Charlie from Second first, then
		// Ann's Alpha, Bravo and Delta.
		assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo", "Delta"), rows(shown(), "title"));
		pick(shown(), "Alpha", app.getString(R.string.delete_playlist_song));
		assertEquals(Arrays.asList("Charlie", "Bravo", "Delta"), rows(shown(), "title"));

		// Row 1 of the remaining Charlie, Bravo, Delta is Bravo; the playlist becomes the queue,
		// so the next song is Delta.
		tap(shown(), 1);
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getBooleanExtra("start_song", false));
		assertEquals("Bravo", app.getCursor().getCurrentSong().getTitle());
		app.getCursor().moveToNext();
		assertEquals("Delta", app.getCursor().getCurrentSong().getTitle());

		// Back returns from the playlist's songs to the playlists list.
		list.onBackPressed();
		idle();
		pick(shown(), "Mix", app.getString(R.string.delete_playlist));
		assertEquals(0, rows(shown(), "playlist_name").size());
		// Mix was the first playlist created, id 1, so its songs query is empty once it is
		// deleted.
		assertEquals(0, count(playlistDb.getPlaylistSongs(1, false)));
	}

	@Test
	public void createButtonMakesAnEmptyPlaylistAndSongMenusFillOne() {
		startList();
		tab(R.id.tab_playlists);
		// The create button is found by its text, searching from the list's root view.
		button(shown().getRootView(), app.getString(R.string.create_new_playlist)).performClick();
		createPlaylist("Empty");
		tab(R.id.tab_songs);
		pick(shown(), "Delta", app.getString(R.string.add_to_new_playlist));
		createPlaylist("One");
		pick(shown(), "Alpha", app.getString(R.string.playlist_add) + " 'One'");
		// Empty got id 1 and One id 2; One holds Delta then Alpha, in the order they were added.
		assertEquals(0, count(playlistDb.getPlaylistSongs(1, false)));
		assertEquals(Arrays.asList("Delta", "Alpha"), rows(playlistDb.getPlaylistSongs(2, false), "title"));
	}

	@Test
	public void shuffledPlaylistQueuesJustItsSongsFromTheTappedOne() {
		// random is on, yet the queue holds only the playlist's two songs: from Alpha it moves to
		// Charlie and back to Alpha.
		new SharedPrefsDb(app.getDbHelper()).put("random", "true");
		int mix = playlistDb.createPlaylist("Mix");
		playlistDb.addSongToPlaylist(mix, 3);
		playlistDb.addSongToPlaylist(mix, 1);
		startList();
		tab(R.id.tab_playlists);
		tap(shown(), 0);
		// The songs were added as 3 then 1, Charlie then Alpha, so row 1 is Alpha.
		tap(shown(), 1);
		assertEquals("Alpha", app.getCursor().getCurrentSong().getTitle());
		app.getCursor().moveToNext();
		assertEquals("Charlie", app.getCursor().getCurrentSong().getTitle());
		app.getCursor().moveToNext();
		assertEquals("Alpha", app.getCursor().getCurrentSong().getTitle());
	}

	@Test
	public void hiddenSongArtistAndAlbumLeaveTheListsUntilUnhidden() {
		startList();
		tab(R.id.tab_songs);
		// Hiding takes the row out of the shown list at once.
		pick(shown(), "Alpha", app.getString(R.string.hide_song));
		assertEquals(Arrays.asList("Bravo", "Charlie", "Delta"), rows(shown(), "title"));
		tab(R.id.tab_artist);
		// Hiding Bob also removes Charlie, and hiding Third removes Delta, leaving First as the
		// only album.
		pick(shown(), "Bob", app.getString(R.string.hide_artist));
		assertEquals(Arrays.asList("Ann"), rows(shown(), "artist"));
		tab(R.id.tab_album);
		pick(shown(), "Third", app.getString(R.string.hide_album));
		assertEquals(Arrays.asList("First"), rows(shown(), "album"));
		tab(R.id.tab_search);
		((EditText) list.findViewById(R.id.search_field)).setText("a");
		assertEquals(Arrays.asList("Bravo"), rows(shown(), "title"));

		Preference entry = open(SettingsActivity.class, null).findPreference("hiddenSongs");
		// The settings entry's click listener starts HiddenSongsActivity, which is then opened
		// from the started intent.
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		HiddenSongsActivity hidden = open(HiddenSongsActivity.class, shadowOf(app).getNextStartedActivity());
		ExpandableListView groups = hidden.getExpandableListView();
		// One group is expanded for each kind hidden here, then laid out so their child rows exist
		// as views.
		for (int g = 0; g < 3; g++) groups.expandGroup(g);
		layout(groups);
		assertTrue(shows(groups, app.getString(R.string.artists_caps)));
		assertTrue(shows(groups, "Third"));
		// Ticking Alpha and Bob and unhiding them brings back Alpha and Charlie, while Delta stays
		// hidden with its album Third.
		check(groups, "Alpha");
		check(groups, "Bob");
		hidden.findViewById(R.id.unhide).performClick();
		assertTrue(hidden.isFinishing());
		tab(R.id.tab_songs);
		assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows(shown(), "title"));
	}

	@Test
	public void hiddenSongLeavesEveryListOfIt() {
		// Song 4 is Delta, the only song on Third, so every query scoped to it returns nothing,
		// while Ann keeps Alpha and Bravo.
		musicDb.hideSong(4);
		assertEquals(3, count(musicDb.getAllSongs(false)));
		assertEquals(2, count(musicDb.getAllSongsByArtist(musicDb.getSong(1).getArtistId())));
		assertEquals(0, count(musicDb.getAllSongsByAlbum(musicDb.getSong(4).getAlbumId())));
		assertEquals(0, count(musicDb.getAllAlbumSongsBySong(4, false)));
		assertEquals(2, count(musicDb.getAllSongsByArtistSong(4, true)));
		assertEquals(0, count(musicDb.search("Delta", false)));
		// All four files share one temporary folder, so the folder query drops from four to three.
		assertEquals(3, count(musicDb.getAllSongsInFolder(new File(musicDb.getSong(4).getFilePath()).getParent(), false)));
		assertEquals(Arrays.asList("First", "Second"), rows(musicDb.getAllAlbums(), "album"));
	}

	@Test
	public void renamesFromTheMenusShowAndMergeIntoExistingAlbumAndArtist() {
		startList();
		tab(R.id.tab_songs);
		// The rename dialog opens filled with the song's current values; renaming Alpha onto Bob
		// and Second moves it into an existing artist and album.
		Dialog rename = pick(shown(), "Alpha", app.getString(R.string.rename_song));
		assertEquals("Alpha", field(rename, R.id.title));
		fill(rename, R.id.title, "Apex");
		fill(rename, R.id.artist, "Bob");
		fill(rename, R.id.album, "Second");
		rename.findViewById(R.id.save).performClick();
		assertEquals(Arrays.asList("Apex", "Bravo", "Charlie", "Delta"), rows(shown(), "title"));
		assertEquals("Bob", rows(shown(), "artist").get(0));

		tab(R.id.tab_album);
		rename = pick(shown(), "Third", app.getString(R.string.rename_album));
		// Renaming Third to First merges the two: Delta joins First and the album list drops to
		// two rows.
		fill(rename, R.id.album, "First");
		rename.findViewById(R.id.save).performClick();
		assertEquals(Arrays.asList("First", "Second"), rows(shown(), "album"));

		tab(R.id.tab_artist);
		rename = pick(shown(), "Bob", app.getString(R.string.rename_artist));
		assertEquals("Bob", field(rename, R.id.artist));
		// Renaming Bob to Ann merges the artists: Ann then has First and Second, and First lists
		// Delta then Bravo.
		fill(rename, R.id.artist, "Ann");
		rename.findViewById(R.id.save).performClick();
		assertEquals(Arrays.asList("Ann"), rows(shown(), "artist"));
		int ann = musicDb.getSong(1).getArtistId();
		assertEquals(Arrays.asList("First", "Second"), rows(musicDb.getAllAlbumsByArtist(ann), "album"));
		assertEquals(Arrays.asList("Delta", "Bravo"), rows(musicDb.getAllSongsByAlbum(musicDb.getSong(2).getAlbumId()), "title"));
	}

	@Test
	public void renameOntoAnotherNameInAnotherCaseMerges() {
		startList();
		tab(R.id.tab_album);
		Dialog rename = pick(shown(), "Third", app.getString(R.string.rename_album));
		// Names differing only in case merge: "first" joins the existing album, which keeps the
		// spelling First; "ann" does the same with Ann.
		fill(rename, R.id.album, "first");
		rename.findViewById(R.id.save).performClick();
		assertEquals(Arrays.asList("First", "Second"), rows(shown(), "album"));

		tab(R.id.tab_artist);
		rename = pick(shown(), "Bob", app.getString(R.string.rename_artist));
		fill(rename, R.id.artist, "ann");
		rename.findViewById(R.id.save).performClick();
		assertEquals(Arrays.asList("Ann"), rows(shown(), "artist"));
	}

	@Test
	public void playersMenuRenamesThePlayingSong() {
		startList();
		tab(R.id.tab_songs);
		// Row 2 is Charlie; the started intent is reused with start_song set to false to open the
		// player.
		tap(shown(), 2);
		Intent play = shadowOf(app).getNextStartedActivity().putExtra("start_song", false);
		MusicPlayerActivity player = open(MusicPlayerActivity.class, play);
		RoboMenu menu = new RoboMenu(player);
		// The options menu is built into a RoboMenu and the rename item is found by its title,
		// then selected as a tap would.
		player.onCreateOptionsMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(app.getString(R.string.rename_song))) item = menu.getItem(i);
		}
		player.onOptionsItemSelected(item);
		Dialog rename = ShadowDialog.getLatestDialog();
		assertEquals("Charlie", field(rename, R.id.title));
		fill(rename, R.id.title, "Chime");
		// The dialog also edits the track; both changes reach the database and the title shown on
		// the player screen.
		fill(rename, R.id.track, "7");
		rename.findViewById(R.id.save).performClick();
		assertEquals("Chime", ((TextView) player.findViewById(R.id.song_title)).getText().toString());
		assertEquals("Chime", musicDb.getSong(3).getTitle());
		assertEquals("7", musicDb.getSong(3).getTrack());
	}

	@Test
	public void artistRenameFoldsSameNamedAlbumsAndACaseChangeRenamesInPlace() {
		ArrayList<Song> more = new ArrayList<Song>();
		// Echo is by Bob on an album also named Third, so renaming Bob to Ann folds both Thirds
		// into one album holding Delta and Echo.
		more.add(new Song("local", "local", "5", "/music/e.mp3", "Bob", "Echo", "Third", "3", 0));
		musicDb.addSongs(more);
		int bob = musicDb.getSong(3).getArtistId();
		musicDb.renameArtist(bob, "Ann");
		int ann = musicDb.getSong(1).getArtistId();
		assertEquals(ann, musicDb.getSong(3).getArtistId());
		assertEquals(Arrays.asList("First", "Second", "Third"), rows(musicDb.getAllAlbumsByArtist(ann), "album"));
		assertEquals(Arrays.asList("Delta", "Echo"), rows(musicDb.getAllSongsByAlbum(musicDb.getSong(4).getAlbumId()), "title"));

		// A change of case alone renames Ann in place: one artist, ANN, still holding all five
		// songs under the same id.
		musicDb.renameArtist(ann, "ANN");
		assertEquals(Arrays.asList("ANN"), rows(musicDb.getAllArtists(), "artist"));
		assertEquals(5, count(musicDb.getAllSongsByArtist(ann)));
	}

	@Test
	public void searchListsMatchesAndATapPlaysTheSearchList() {
		startList();
		tab(R.id.tab_search);
		EditText search = (EditText) list.findViewById(R.id.search_field);
		// Search also matches album names: "cond" finds Charlie through its album Second.
		search.setText("cond");
		assertEquals(Arrays.asList("Charlie"), rows(shown(), "title"));
		// "an" matches the artist Ann, so her three songs appear, each row showing artist and
		// album as in "Ann - Third".
		search.setText("an");
		layout(shown());
		assertEquals(Arrays.asList("Alpha", "Bravo", "Delta"), rows(shown(), "title"));
		assertTrue(shows(shown(), "Ann - Third"));
		// Tapping Delta plays the search results as the queue, and the next song after Delta is
		// Alpha.
		tap(shown(), 2);
		assertEquals(MusicPlayerActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Delta", app.getCursor().getCurrentSong().getTitle());
		app.getCursor().moveToNext();
		assertEquals("Alpha", app.getCursor().getCurrentSong().getTitle());
	}

	@Test
	public void hideDupsShowsACopyHeldTwiceOnceInSearch() {
		ArrayList<Song> copy = new ArrayList<Song>();
		// A second Alpha by Ann on First at another path; with hideDups not set, search shows one
		// copy, and with it set to "false" both.
		copy.add(new Song("local", "local", "5", "/music/a2.mp3", "Ann", "Alpha", "First", "1", 0));
		musicDb.addSongs(copy);
		assertEquals(1, count(musicDb.search("Alpha", false)));
		new SharedPrefsDb(app.getDbHelper()).put("hideDups", "false");
		assertEquals(2, count(musicDb.search("Alpha", false)));
	}

	@Test
	public void recreatedListsGoBackToTheirParentLists() {
		// artistArtDL is off so tapping an artist fetches no image.
		new SharedPrefsDb(app.getDbHelper()).put("artistArtDL", "false");
		playlistDb.addSongToPlaylist(playlistDb.createPlaylist("Mix"), 3);
		startList();
		// no sub-list open: an artist's albums open over the artists, alone
		recreate();
		tap(shown(), 0);
		// Exactly one visible fragment means the albums replaced the artists list instead of
		// showing beside it.
		assertEquals(1, visibleLists());
		assertEquals(Arrays.asList("First", "Third"), rows(shown(), "album"));
		// an artist's albums open: back shows the artists again
		recreate();
		list.onBackPressed();
		idle();
		assertEquals(Arrays.asList("Ann", "Bob"), rows(shown(), "artist"));
		// a playlist's songs open: back shows the playlists again
		tab(R.id.tab_playlists);
		tap(shown(), 0);
		recreate();
		list.onBackPressed();
		idle();
		assertEquals(Arrays.asList("Mix"), rows(shown(), "playlist_name"));
	}

	@Test
	public void allAlbumsHeaderHasNoAlbumMenu() {
		new SharedPrefsDb(app.getDbHelper()).put("artistArtDL", "false");
		startList();
		// Row 0 is Ann; her albums open with the All albums header as the first row.
		tap(shown(), 0);
		ListView albums = shown();
		layout(albums);
		assertEquals(app.getString(R.string.all_albums), ((TextView) albums.getChildAt(0).findViewById(R.id.library_title)).getText().toString());
		// The header row gets no context menu, so showContextMenuForChild reports false.
		assertFalse(albums.showContextMenuForChild(albums.getChildAt(0)));
	}

	@Test
	public void searchClosesTheCursorsItReplaces() {
		startList();
		tab(R.id.tab_search);
		EditText search = (EditText) list.findViewById(R.id.search_field);
		search.setText("a");
		// Each new search text gives the list a new cursor and the one it replaces is closed;
		// leaving the search tab closes the last one.
		Cursor first = shownCursor();
		search.setText("an");
		assertTrue(first.isClosed());
		Cursor last = shownCursor();
		tab(R.id.tab_songs);
		assertTrue(last.isClosed());
	}

	@Test
	public void alphaAdapterIdsSkipTheSectionHeaders() {
		// Section headers get id -1 and go before each new first letter, so three rows under A and
		// B give five items: -1, 7, -1, 8, 9.
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "title" });
		c.addRow(new Object[] { 7, "Alpha" });
		c.addRow(new Object[] { 8, "Bravo" });
		c.addRow(new Object[] { 9, "Brio" });
		AlphaCursorAdapter a = new AlphaCursorAdapter(app, R.layout.song_item, c, new String[] { "title" }, new int[] { R.id.song_title }, "title");
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < a.getCount(); i++) ids.add(a.getItemId(i));
		assertEquals(Arrays.asList(-1L, 7L, -1L, 8L, 9L), ids);
	}

	@Test
	public void renameSongWithSpacesKeepsTheExistingArtistAndAlbum() {
		// Leading and trailing spaces are trimmed, so " Bob" and "Second " match the existing Bob
		// and Charlie's album Second.
		musicDb.renameSong(1, "Alpha", " Bob", "Second ", "1");
		assertEquals("Bob", musicDb.getSong(1).getArtist());
		assertEquals(musicDb.getSong(3).getAlbumId(), musicDb.getSong(1).getAlbumId());
	}

	private void startList() {
		// Opens the list screen and keeps it as list for the helpers below.
		list = open(MediaListActivity.class, null);
	}

	/** Rotates the list screen: it is saved, destroyed and built again from its saved state. */
	private void recreate() {
		for (ActivityController<?> c : opened) {
			// The same controller now holds the rebuilt activity, so list is replaced and tearDown
			// still closes the current instance.
			if (c.get() == list) list = (MediaListActivity) c.recreate().get();
		}
		idle();
	}

	private int visibleLists() {
		// Counts visible fragments; a count of 1 means a sub-list replaced its parent rather than
		// showing beside it.
		int n = 0;
		for (Fragment f : list.getSupportFragmentManager().getFragments()) {
			if (f.isVisible()) n++;
		}
		return n;
	}

	private Cursor shownCursor() {
		// The list wraps its adapter in a HeaderViewListAdapter, so the cursor is read from the
		// wrapped CursorAdapter.
		return ((CursorAdapter) ((HeaderViewListAdapter) shown().getAdapter()).getWrappedAdapter()).getCursor();
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		idle();
		return c.get();
	}

	private NewPlaylistActivity createPlaylist(String name) {
		// The activity started last is expected to be the NewPlaylistActivity that a menu item or
		// button just asked for; next saves the name.
		NewPlaylistActivity np = open(NewPlaylistActivity.class, shadowOf(app).getNextStartedActivity());
		((EditText) np.findViewById(R.id.playlist_name)).setText(name);
		np.findViewById(R.id.next).performClick();
		return np;
	}

	private void tab(int id) {
		// Tabs are clicked by view id; idling lets the fragment switch finish before shown() looks
		// for the visible list.
		list.findViewById(id).performClick();
		idle();
	}

	private ListView shown() {
		for (Fragment f : list.getSupportFragmentManager().getFragments()) {
			// Returns the list of the first visible fragment, or null when no fragment is visible.
			if (f.isVisible()) return ((ListFragment) f).getListView();
		}
		return null;
	}

	private static void layout(AbsListView lv) {
		// An exact 480 by 800 layout gives the list room to create views for every row these tests
		// touch; without it getChildAt finds no rows.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
	}

	private static void tap(ListView lv, int position) {
		// The shadow's performItemClick needs laid-out row views; idling afterwards runs the work
		// the click posts.
		layout(lv);
		shadowOf(lv).performItemClick(position);
		idle();
	}

	private static List<String> rows(ListView lv, String column) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object row = lv.getAdapter().getItem(i);
			// Header and section items are not cursors and are skipped, so only data rows are
			// listed; getItem leaves the cursor on that row for reading.
			if (row instanceof Cursor) rows.add(((Cursor) row).getString(((Cursor) row).getColumnIndexOrThrow(column)));
		}
		return rows;
	}

	private static List<String> rows(Cursor c, String column) {
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) rows.add(c.getString(c.getColumnIndexOrThrow(column)));
		c.close();
		return rows;
	}

	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Long-presses the row showing text, picks the context menu item titled item, returns the newest dialog. */
	private static Dialog pick(ListView lv, String text, String item) {
		layout(lv);
		View row = null;
		// Only laid-out children are searched, and the first row whose subtree shows the text is
		// used.
		for (int i = 0; i < lv.getChildCount() && row == null; i++) {
			if (shows(lv.getChildAt(i), text)) row = lv.getChildAt(i);
		}
		assertTrue(lv.showContextMenuForChild(row));
		// The context menu appears as an AlertDialog whose list items are the menu titles; after
		// the pick, the newest dialog is returned so a rename dialog can be filled in.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(item)) {
				// No row view is passed; the click is routed by position alone.
				items.performItemClick(null, i, i);
				idle();
				return ShadowDialog.getLatestDialog();
			}
		}
		fail("no menu item " + item);
		return null;
	}

	/** Ticks the hidden entry named name. */
	private static void check(ExpandableListView groups, String name) {
		for (int i = 0; i < groups.getChildCount(); i++) {
			View row = groups.getChildAt(i);
			if (shows(row, name)) {
				// Positions come from the row view, since the rows of expanded groups sit between
				// the group headers.
				int position = groups.getPositionForView(row);
				groups.performItemClick(row, position, groups.getItemIdAtPosition(position));
				// Laying out again rebinds the rows, so the checkbox read next shows the state
				// after the click.
				layout(groups);
				assertTrue(((CheckBox) groups.getChildAt(i).findViewById(R.id.checkbox)).isChecked());
				return;
			}
		}
		fail("no hidden entry " + name);
	}

	private static boolean shows(View v, String text) {
		// A TextView matches only when its whole text equals the given text; a partial match does
		// not count.
		if (v instanceof TextView) return ((TextView) v).getText().toString().equals(text);
		if (!(v instanceof ViewGroup)) return false;
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	private static Button button(View v, String text) {
		// A Button matches only on its whole text; the first match in depth-first order is
		// returned, or null when none matches.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
		if (!(v instanceof ViewGroup)) return null;
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) return b;
		}
		return null;
	}

	private static String field(Dialog d, int id) {
		return ((EditText) d.findViewById(id)).getText().toString();
	}

	private static void fill(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}
}
