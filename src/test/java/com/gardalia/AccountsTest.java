/*
 * Robolectric tests that add and manage cloud accounts the way a user does, through the service
 * grid, each service's login screen and the account list, while a replacement server started in a
 * fresh folder plays the clouds. Each test seeds that server with an account's credentials or
 * folders, types or feeds matching values into the screens, then checks which screen is started
 * next, which toast shows, and what ends up in the shared preferences and account tables. The
 * field login holds the current login screen, so newLogin or an assignment to login must come
 * before field, retype or boxSignIn. Every screen opened goes into the static list opened, which
 * tearDown empties before the server stops.
 */
package com.gardalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gardalia.TestSupport.idle;
import static com.gardalia.TestSupport.waitFor;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ListActivity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.box.androidlib.activities.BoxAuthentication;
import com.dropbox.client2.android.AndroidAuthSession;
import com.gardalia.replacement.ReplacementServer;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.microsoft.live.LiveAuthClient;
import com.zenvara.adapters.FolderAdapter;
import com.zenvara.clouds.Box;
import com.zenvara.clouds.CloudFactory;
import com.zenvara.clouds.Dropbox;
import com.zenvara.clouds.login.BoxLoginActivity;
import com.zenvara.database.AccountsDb;
import com.zenvara.database.MusicDb;
import com.zenvara.database.SharedPrefsDb;
import com.zenvara.services.ConnectorService;
import com.zenvara.ui.SelectFolderActivity;
import com.zenvara.ui.SelectServiceActivity;
import com.zenvara.ui.SyncActivity;
import com.zenvara.ui.SyncSetupActivity;
import com.zenvara.ui.ViewAccountsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding cloud accounts through the service grid and the login screens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * Gives each test its own empty data folder, so server accounts and folders never carry over
	 * between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private ReplacementServer server;
	private Application app;
	private File data;
	private SharedPrefsDb prefs;
	private ActivityController<? extends Activity> login;
	/**
	 * Static because the static helpers open and closeAll use it; closeAll clears it after each
	 * test, so it only ever holds the current test's screens.
	 */
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder("data");
		// addAccount later writes into this same data folder, and the File it returns is where
		// mkdirs builds the cloud's folder tree, for example Music and then Music/Rock.
		server = ReplacementServer.start(data);
		// Done before the app and any service object are used, since SugarSync, for one, reads its
		// base URL from a system property in a field initializer.
		server.setSystemProperties();
		app = RuntimeEnvironment.getApplication();
		device(app);
		ConnectorService connector = Robolectric.buildService(ConnectorService.class).create().get();
		// Any screen that binds to ConnectorService is handed this instance's binder instead of
		// starting a real service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectorService.class), connector.onBind(null));
		// Reads the same database helper as the app, so tokens saved by the login screens are
		// visible here.
		prefs = new SharedPrefsDb(((ZenvaRa) app).getDbHelper());
	}

	@After
	public void tearDown() {
		closeAll();
		server.stop();
	}

	@Test
	public void addsAmazonS3AccountFromServiceGrid() throws Exception {
		ReplacementServer.addAccount(data, "aws_s3", "mine", "access_key", "AK", "secret_key", "SK");
		// The typed key pair matches what the server was given, so the login check passes.
		newLogin("aws_s3", "s3", "AWS Access Key", "AK", "AWS Access Secret Key", "SK");
		Intent next = next(SyncActivity.class);
		// An empty folder extra with new_account true means a new account that syncs everything,
		// with no folder picker step.
		assertEquals("", next.getStringExtra("folder"));
		assertTrue(next.getBooleanExtra("new_account", false));
		assertEquals("aws_s3", new AccountDetails(app, "s3").getServiceId());
	}

	@Test
	public void loginCheckRunsOffTheMainThread() throws Exception {
		// Registered after setUp's binding, so this one replaces it and the login screen binds to
		// the watching connector.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectorService.class),
				Robolectric.buildService(WatchedConnector.class).create().get().onBind(null));
		ReplacementServer.addAccount(data, "aws_s3", "mine", "access_key", "AK", "secret_key", "SK");
		newLogin("aws_s3", "s3", "AWS Access Key", "AK", "AWS Access Secret Key", "SK");
		next(SyncActivity.class);
		// False means checkLogin was last called on a thread other than the main looper's.
		assertFalse(WatchedConnector.on_main);
	}

	/** The connector, noting whether its login check ran on the main thread. */
	public static class WatchedConnector extends ConnectorService {
		/**
		 * Volatile because checkLogin writes it on a worker thread and the test thread reads it.
		 */
		static volatile boolean on_main;

		@Override
		public boolean checkLogin(AccountDetails ad, boolean create_acct, boolean toast_on_error) {
			on_main = Looper.myLooper() == Looper.getMainLooper();
			return super.checkLogin(ad, create_acct, toast_on_error);
		}
	}

	@Test
	public void loginScreenRefusesNamesNetworkLossAndBadCredentials() throws Exception {
		ReplacementServer.addAccount(data, "cf", "mine", "username", "me", "api_key", "K");
		account(app, "taken", "aws_s3", "AK", "SK");
		// An empty account name is refused before any network call.
		newLogin("cf", "", "Username", "me", "API Key", "K");
		assertToast(R.string.sync_error_no_name);
		// The name already saved by account() is refused too.
		retype("taken");
		assertToast(R.string.sync_error_name_exists);
		retype("cf1");
		// Only the key differs from the server's, so the login check itself fails; the toast is
		// checked once the progress dialog has closed.
		field("API Key").setText("wrong");
		login.get().findViewById(R.id.save_login).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertToast(R.string.sync_error_login);
		assertFalse(new AccountDetails(app, "cf1").accountExists());
		// With no active network the connection check shows its toast and returns false, so no
		// login is tried and no screen starts.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		retype("cf1");
		assertToast(R.string.error_no_network_add);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void addsBoxAccountAndPicksSyncFolder() throws Exception {
		// Two folder levels, Music and Music/Rock, so the picker can step down and back up again.
		new File(ReplacementServer.addAccount(data, "box", "mine", "auth_token", "BT"), "Music/Rock").mkdirs();
		newLogin("box", "box1");
		boxSignIn("BT");
		start(SyncSetupActivity.class).findViewById(R.id.selective_sync).performClick();
		SelectFolderActivity folders = (SelectFolderActivity) start(SelectFolderActivity.class);
		assertEquals("[Music]", names(folders));
		// Clicking a folder row lists its sub folders rather than selecting it.
		shadowOf(folders.getListView()).performItemClick(0);
		assertEquals("[Rock]", names(folders));
		// Back returns to the parent level; stepping in again shows the same child, so the listing
		// is rebuilt each time.
		folders.onBackPressed();
		assertEquals("[Music]", names(folders));
		shadowOf(folders.getListView()).performItemClick(0);
		assertEquals("[Rock]", names(folders));
		((CheckBox) folders.getListView().getChildAt(0).findViewById(R.id.checkbox)).performClick();
		// Confirms the checked folder, which then becomes the sync folder in the next intent.
		answer(true);
		Intent sync = next(SyncActivity.class);
		assertEquals(((FolderAdapter) folders.getListAdapter()).getItemKey(0), sync.getStringExtra("folder"));
		assertEquals("box", new AccountDetails(app, "box1").getServiceId());
	}

	@Test
	public void addsDropboxAccountThroughSignIn() throws Exception {
		new File(ReplacementServer.addAccount(data, "dropbox", "mine", "token_key", "TK", "token_secret", "TS"), "Music").mkdirs();
		// Preset so the sign-in session reports these tokens when the screen comes back.
		AndroidAuthSession.setSignInResult("TK", "TS");
		newLogin("dropbox", "db");
		// The pause and resume stand for leaving for the sign-in and returning to the login
		// screen.
		login.pause().resume();
		start(SyncSetupActivity.class).findViewById(R.id.sync_all).performClick();
		assertEquals("", next(SyncActivity.class).getStringExtra("folder"));
		// Tokens are saved under service, account name and token kind: dropbox, db, token.
		assertEquals("TK", prefs.getString("dropbox_db_token", null));
		// Folder references are keyed by path; the root lists only Music.
		assertEquals("{/Music=Music}", CloudFactory.getService("dropbox", app).getFolderList("db", "").toString());
	}

	@Test
	public void addsSkydriveAccountThroughSignIn() throws Exception {
		new File(ReplacementServer.addAccount(data, "skydrive", "mine", "refresh_token", "RT"), "Music").mkdirs();
		LiveAuthClient.setSignInResult("AT", "RT");
		newLogin("skydrive", "sky");
		next(SyncSetupActivity.class);
		// The key follows the same service_account_refresh_token pattern SugarSync uses.
		assertEquals("RT", prefs.getString("skydrive_sky_refresh_token", null));
		assertEquals("[Music]", CloudFactory.getService("skydrive", app).getFolderList("sky", "").values().toString());
	}

	@Test
	public void addsGoogleDriveAccountThroughAccountPicker() throws Exception {
		new File(ReplacementServer.addAccount(data, "googledrive", "mine", "email", "me@example.com", "access_token", "GT"), "Music").mkdirs();
		GoogleAuthUtil.setToken("GT");
		newLogin("googledrive", "gd");
		// The login screen starts an account picker; its intent is answered with the chosen Google
		// account.
		Intent picker = shadowOf(app).getNextStartedActivity();
		shadowOf(login.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
		next(SyncSetupActivity.class);
		assertEquals("GT", prefs.getString("googledrive_gd_token", null));
		assertEquals("[Music]", CloudFactory.getService("googledrive", app).getFolderList("gd", "").values().toString());
	}

	@Test
	public void googleDriveDeclinedConsentOrFailedTokenSavesNoToken() throws Exception {
		GoogleAuthUtil.setToken(null);
		newLogin("googledrive", "gd");
		Intent picker = shadowOf(app).getNextStartedActivity();
		// Request code 2 answered as cancelled stands for declined consent; no token may be saved
		// from it.
		shadowOf(login.get()).callOnActivityResult(2, Activity.RESULT_CANCELED, null);
		shadowOf(login.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(prefs.getString("googledrive_gd_token", null));
		// An OK answer still saves nothing, because the token source was set to null above.
		shadowOf(login.get()).callOnActivityResult(2, Activity.RESULT_OK, new Intent());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(prefs.getString("googledrive_gd_token", null));
		assertToast(R.string.sync_error_login);
	}

	@Test
	public void addsSugarSyncAccountWithRefreshToken() throws Exception {
		new File(ReplacementServer.addAccount(data, "sugarsync", "mine", "email", "me@example.com", "password", "pw"), "Music").mkdirs();
		newLogin("sugarsync", "sugar", "Email", "me@example.com", "Password", "pw");
		next(SyncSetupActivity.class);
		// SugarSync gets its refresh token on its own thread, so the next screen can start before
		// the token is saved; hence this wait.
		waitFor(() -> prefs.getString("sugarsync_sugar_refresh_token", null) != null);
		// An empty path makes SugarSync read the sync-folders reference from the user document and
		// list its collections.
		assertEquals("[Music]", CloudFactory.getService("sugarsync", app).getFolderList("sugar", "").values().toString());
	}

	@Test
	public void refusedSignInsShowLoginError() throws Exception {
		ReplacementServer.addAccount(data, "box", "mine", "auth_token", "BT");
		newLogin("box", "box1");
		// A null token makes the Box sign-in screen answer as refused.
		boxSignIn(null);
		assertToast(R.string.sync_error_login);
		// No sign-in result was preset for this service here, so the login fails.
		newLogin("skydrive", "sky");
		assertToast(R.string.sync_error_login);
		newLogin("dropbox", "db");
		login.pause().resume();
		// A Dropbox return with no sign-in result starts no next screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(new AccountDetails(app, "box1").accountExists());
	}

	@Test
	public void accountListUpdatesCredentialsAndSyncFolder() throws Exception {
		ReplacementServer.addAccount(data, "box", "mine", "auth_token", "OLD");
		account(app, "box1", "box", "OLD");
		ListActivity list = open(ViewAccountsActivity.class, null).get();
		idle();
		// Each row's tag carries the account's service id.
		assertEquals("box", list.getListView().getChildAt(0).getTag());
		ConnectorService connector = Robolectric.buildService(ConnectorService.class).create().get();
		assertTrue(connector.checkLogin(new AccountDetails(app, "box1"), false, false));
		// The server's token changes to NEW after the OLD one was checked, so the edited account
		// must sign in again.
		ReplacementServer.addAccount(data, "box", "mine", "auth_token", "NEW");

		shadowOf(list.getListView()).performItemClick(0);
		// Clicking an existing account opens its service's login screen with that intent, which is
		// kept as the current login.
		login = open(BoxLoginActivity.class, next(BoxLoginActivity.class));
		retype("box1");
		boxSignIn("NEW");
		// Editing an existing account passes new_account false.
		assertFalse(next(SyncSetupActivity.class).getBooleanExtra("new_account", true));
		// For Box the login value read back from the saved account is the token.
		assertEquals("NEW", new Box(app).getLoginValue(new AccountDetails(app, "box1")));
		login.get().findViewById(R.id.update_sync_folder).performClick();
		answer(true);
		assertFalse(next(SyncSetupActivity.class).getBooleanExtra("new_account", true));
		list.findViewById(R.id.add_account).performClick();
		next(SelectServiceActivity.class);
	}

	@Test
	public void boxTokenIsEachAccountsOwnAndGoesWithItsPassword() throws Exception {
		account(app, "box1", "box", "T1");
		account(app, "box2", "box", "T2");
		Box box = new Box(app);
		assertEquals("T1", box.getAuthToken("box1"));
		assertEquals("T2", box.getAuthToken("box2"));
		AccountDetails ad = new AccountDetails(app, "box2");
		// The password is cleared and the account saved with false; the token then reads back as
		// null for box2, while box1 keeps its own.
		box.clearPassword(ad);
		ad.saveAccount(false);
		assertNull(box.getAuthToken("box2"));
	}

	@Test
	public void disabledAccountLeavesTheEnabledAccounts() throws Exception {
		account(app, "s3", "aws_s3", "AK", "SK");
		AccountsDb accountsDb = new AccountsDb(((ZenvaRa) app).getDbHelper());
		accountsDb.setAccountEnabled("s3", false);
		Cursor enabled = accountsDb.getAllEnabledAccounts();
		assertEquals(1, enabled.getCount());
		enabled.close();
	}

	@Test
	public void longPressDeletesAccountOnlyWhenServerForgetsIt() throws Exception {
		// Empty field values; the Dropbox tokens are saved separately to preferences on the next
		// line.
		account(app, "db", "dropbox", "", "");
		new Dropbox(app).saveTokensToPrefs("db", "TK", "TS");
		MusicDb musicDb = new MusicDb(((ZenvaRa) app).getDbHelper());
		// One song, so deletion can be checked to remove the account's music too.
		musicDb.addSong(new Song("db", "dropbox", "/a.mp3", "/a.mp3", "Band", "Alpha", "First", "1", 0));
		ListActivity list = open(ViewAccountsActivity.class, null).get();
		deleteFirst(list);
		// The server does not know this account yet, so the delete fails and the row stays.
		assertToast(R.string.delete_error);
		assertEquals(1, list.getListView().getCount());

		// Once the server knows the account, the same delete removes the row, its songs, its saved
		// token and the account record.
		ReplacementServer.addAccount(data, "dropbox", "mine", "token_key", "TK", "token_secret", "TS");
		deleteFirst(list);
		assertEquals(0, list.getListView().getCount());
		assertEquals(0, musicDb.getSongCount("db"));
		assertNull(prefs.getString("dropbox_db_token", null));
		assertFalse(new AccountDetails(app, "db").accountExists());
	}

	@Test
	public void deleteWithNoNetworkShowsTheErrorAndNoSpinner() throws Exception {
		account(app, "db", "dropbox", "", "");
		ListActivity list = open(ViewAccountsActivity.class, null).get();
		idle();
		// Cut only after the list has loaded, so the failure comes from the delete itself.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		list.getListView().showContextMenuForChild(list.getListView().getChildAt(0));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		answer(true);
		assertToast(R.string.error_no_network_delete);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, list.getListView().getCount());
	}

	/** Long press on the first account, "delete", "yes"; waits for the list to be rebuilt. */
	private void deleteFirst(ListActivity list) throws Exception {
		idle();
		// Kept so the wait below can spot the list being rebuilt with a new adapter.
		ListAdapter before = list.getListAdapter();
		list.getListView().showContextMenuForChild(list.getListView().getChildAt(0));
		// Item 0 of the long-press menu is the delete choice.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
		answer(true);
		waitFor(() -> list.getListAdapter() != before);
	}

	/** Box's sign-in screen answers with that token (none: refused). */
	private void boxSignIn(String token) {
		Intent auth = shadowOf(app).getNextStartedActivity();
		// The Box sign-in screen reads this extra when built and sets its result from it.
		auth.putExtra("AUTH_TOKEN", token);
		Activity box = Robolectric.buildActivity(BoxAuthentication.class, auth).create().get();
		// Its result code and intent are delivered back to the login screen as the answer to the
		// started intent.
		shadowOf(login.get()).receiveResult(auth, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
	}

	private void retype(String name) {
		((EditText) login.get().findViewById(R.id.account_name_edit)).setText(name);
		// Clicking save runs the screen's whole submit path: name checks, network check and login.
		login.get().findViewById(R.id.save_login).performClick();
	}

	static void assertToast(int message) {
		assertEquals(RuntimeEnvironment.getApplication().getString(message), ShadowToast.getTextOfLatestToast());
	}

	static void answer(boolean yes) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
	}

	private String names(SelectFolderActivity folders) throws Exception {
		// The picker shows a dialog while it loads, so rows are read only after the adapter is set
		// and the dialog has closed.
		waitFor(() -> folders.getListAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
		String names = "[";
		for (int i = 0; i < folders.getListAdapter().getCount(); i++) {
			names += (i > 0 ? ", " : "") + folders.getListAdapter().getItem(i);
		}
		return names + "]";
	}

	/** The service grid, that service picked, its login screen: name and fields typed, submitted. */
	private void newLogin(String api_id, String name, String... labels_values) throws Exception {
		GridView grid = (GridView) open(SelectServiceActivity.class, null).get().findViewById(R.id.service_grid);
		idle();
		int i = 0;
		// Rows are matched by tag, the service's id; no match runs past the last child and fails
		// the test.
		while (!api_id.equals(grid.getChildAt(i).getTag())) {
			i++;
		}
		grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
		// Peeking reads the class to open without consuming the intent; getNextStartedActivity
		// then consumes it.
		login = open(Class.forName(shadowOf(app).peekNextStartedActivity().getComponent().getClassName())
				.asSubclass(Activity.class), shadowOf(app).getNextStartedActivity());
		for (int f = 0; f < labels_values.length; f += 2) {
			field(labels_values[f]).setText(labels_values[f + 1]);
		}
		retype(name);
	}

	/** The next screen started, after the worker threads of the login have run. */
	private Intent next(Class<? extends Activity> cls) throws Exception {
		// Login checks run on worker threads, so the next screen can start later than the click.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private Activity start(Class<? extends Activity> cls) throws Exception {
		return open(cls, next(cls)).get();
	}

	private EditText field(String label) {
		ViewGroup c = (ViewGroup) login.get().findViewById(R.id.account_container);
		// The bound stops one short of the end, since each label is followed by its edit field.
		for (int i = 0; i + 1 < c.getChildCount(); i++) {
			View v = c.getChildAt(i);
			// EditText is itself a TextView, so edit fields are skipped to compare labels only.
			if (!(v instanceof EditText) && label.equals(((TextView) v).getText().toString())) {
				return (EditText) c.getChildAt(i + 1);
			}
		}
		throw new AssertionError("no field " + label);
	}

	/** Opens a screen; closeAll destroys it after the test. */
	static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent i) {
		// setup runs the screen through create, start and resume, as if shown to the user.
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		opened.add(c);
		return c;
	}

	static void closeAll() {
		for (ActivityController<?> c : opened) {
			c.destroy();
		}
		opened.clear();
	}

	/** What a device has and Robolectric lacks: an ANDROID_ID. */
	static void device(Application app) {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
	}

	/** An account as the login screens save it: the service's fields, in order, with these values. */
	static void account(Application app, String name, String service, String... values) {
		// A null name gives a blank account; setting the service fills its field map.
		AccountDetails ad = new AccountDetails(app, null);
		ad.setServiceId(service);
		int n = 0;
		// Values are assigned in the field map's iteration order, one per field, so their count
		// and order must match the service's fields; too few values throws.
		for (HashMap<String, String> field : ad.getFields().values()) {
			for (Map.Entry<String, String> e : field.entrySet()) {
				e.setValue(values[n++]);
			}
		}
		ad.setAccountName(name);
		// Saved with true, the flag the login screens use when adding a new account.
		ad.saveAccount(true);
	}
}
