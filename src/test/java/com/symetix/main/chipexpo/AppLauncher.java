/*
 * A Robolectric run that starts the main activity with external storage reported as mounted and a
 * local stub server on port 80 serving stubs/www, then prints the visible text views and the
 * latest toast. AsyncTasks go to a paused executor, so a loop runs queued tasks and the main
 * looper by hand until the menu shows and nothing is left to run.
 */
package com.symetix.main.chipexpo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import stubs.MapLogServer;

/**
 * Starts the app as a phone would: card mounted, update server running, then prints the screen.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MapLogServer server = new MapLogServer(new File("stubs/www"),
				Files.createTempDirectory("logs").toFile(), 80);
		server.start();
		PausedExecutorService executor = new PausedExecutorService();
		// From here on AsyncTask work waits in this executor and runs only when runAll is called.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		try {
			Activity activity = Robolectric.buildActivity(RWEActivity.class).setup().get();
			// until the menu is up and no task is left (the log upload and the update check run after it)
			for (int i = 0; i < 20; i++) {
				int ran = executor.runAll();
				shadowOf(getMainLooper()).idle();
				View menu = activity.findViewById(R.id.cell_menu);
				// The loop gives up after 20 passes, about two seconds of sleep, and the screen is
				// printed either way.
				if (ran == 0 && !executor.hasQueuedTasks() && menu != null && menu.getVisibility() == View.VISIBLE) break;
				Thread.sleep(100);
			}
			System.out.println("Screen:");
			print(activity.getWindow().getDecorView(), "");
			System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());
		} finally {
			// The server is stopped even when the activity fails to start.
			server.stop();
		}
	}

	private static void print(View v, String indent) {
		// A hidden view skips its whole subtree; each nesting level adds two spaces of indent.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
		}
	}
}
