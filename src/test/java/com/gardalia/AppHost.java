/*
 * Runs the launcher activity under Robolectric the way a person opening the app would, and prints
 * the view tree of each screen, dialog and toast that appears. run starts the replacement server
 * and sets its system properties, then lists the music folder's mp3 files through HostMediaStore,
 * and only then builds the launcher activity. After that it may answer the first prompt, waits for
 * the local scan when there is music, and opens in turn each activity the app asked to start. show
 * idles the main looper before printing, and dump recurses through the visible views.
 */
package com.gardalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardalia.replacement.ReplacementServer;
import com.zenvara.database.MusicDb;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user opening it would: the replacement server from stubs/ on loopback (over
 * -Dapp.data, default an empty temporary folder), the device's music from -Dapp.music (mp3 files
 * the host media store lists), then the launcher activity. Prints each screen and dialog shown.
 * -Dapp.answer=accept|deny answers the first start's data usage prompt. Not a test (its name
 * matches none of surefire's patterns):
 *
 *   mvn -q test -Dtest=AppHost [-Dapp.music=DIR] [-Dapp.answer=accept]
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void run() throws Exception {
		// An empty app.data, the default, gives a fresh temporary folder, so each run starts with
		// no stored server data; any other value is used as the folder exactly as given.
		String data = System.getProperty("app.data", "");
		File dataDir = data.isEmpty() ? Files.createTempDirectory("replacement").toFile() : new File(data);
		ReplacementServer server = ReplacementServer.start(dataDir);
		// Done before the activity is built, so the app's first requests already go to the server
		// on loopback.
		server.setSystemProperties();
		System.out.println("[AppHost] replacement server at " + server.getBaseUrl() + " over " + dataDir);

		List<File> music = new ArrayList<File>();
		// The default "-" is not expected to be a directory, so listFiles returns null and the
		// music list stays empty. Only names ending in lower-case ".mp3" are taken, so "A.MP3" is
		// skipped.
		File[] found = new File(System.getProperty("app.music", "-")).listFiles();
		if (found != null) {
			for (File f : found) {
				if (f.getName().endsWith(".mp3")) music.add(f);
			}
		}
		HostMediaStore.install(music);

		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest, so whichever activity is declared as the
		// launcher is the one started; the cast assumes it is an Activity subclass.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup drives the activity through create, start, resume and visible, as the system
		// would.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		show(activity);

		String answer = System.getProperty("app.answer", "");
		// Only the most recent dialog is looked at, and it is answered only if it is an
		// AlertDialog that is still showing and app.answer is set. Any value other than "accept"
		// presses the negative button, so "deny" and a misspelling both decline.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing() && !answer.isEmpty()) {
			System.out.println("[AppHost] answering the prompt: " + answer);
			((AlertDialog) dialog).getButton(answer.equals("accept") ? DialogInterface.BUTTON_POSITIVE
					: DialogInterface.BUTTON_NEGATIVE).performClick();
			// Lets the work posted by the click run before the activity's finishing state is read.
			idle();
			System.out.println("[AppHost] " + cls.getSimpleName() + (activity.isFinishing() ? " closed" : " stays"));
		}
		if (!music.isEmpty()) {
			// the local scan runs on its own thread
			MusicDb musicDb = new MusicDb(((ZenvaRa) context).getDbHelper());
			// Polls every 10 ms for at most 500 rounds, about 5 seconds, until there are as many
			// local songs as mp3 files. If the scan is slower or leaves a file out, the loop
			// simply ends and the count printed is whatever was reached.
			for (int i = 0; i < 500 && musicDb.getSongCount("local") < music.size(); i++) Thread.sleep(10);
			System.out.println("[AppHost] local songs in the library: " + musicDb.getSongCount("local"));
		}
		Intent next;
		// Activities started by the screens shown here join the same queue, so the loop keeps
		// going until no started activity is left.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> nextCls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			show(Robolectric.buildActivity(nextCls, next).setup().get());
		}
		server.stop();
		System.out.println("[AppHost] done");
	}

	private static void idle() {
		// Runs the main-looper tasks due within the next second of virtual time, delayed posts
		// included, so a screen finishes its setup before it is printed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void show(Activity activity) {
		idle();
		System.out.println("[AppHost] screen " + activity.getClass().getName()
				+ (activity.isFinishing() ? " (closing)" : ""));
		// Starts at the content frame rather than the decor view, so the window's own frame is not
		// printed.
		dump(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		// The latest dialog is global, so a dialog opened on an earlier screen and still showing
		// is printed again under this one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("[AppHost] dialog:");
			dump(dialog.getWindow().getDecorView(), "  ");
		}
		// The latest toast of the whole run is reported, so the same toast can appear under
		// several screens.
		CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
		if (toast != null) System.out.println("[AppHost] toast: " + toast);
	}

	private static void dump(View view, String indent) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		String id = "";
		// Only ids in package 0x7f, the id aapt gives the app's own resources, are named;
		// framework ids such as android.R.id.content print without a name.
		if (view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f) {
			id = " #" + view.getResources().getResourceEntryName(view.getId());
		}
		// Empty text is left out, so a blank TextView prints only its class and id.
		String text = view instanceof TextView && ((TextView) view).getText().length() > 0
				? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println("[AppHost] " + indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
