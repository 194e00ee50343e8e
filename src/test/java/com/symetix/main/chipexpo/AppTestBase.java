/*
 * Base for app tests: start brings the activity up with storage mounted and AsyncTasks on a paused
 * executor, and each helper that acts on the UI then calls settle, so assertions see the state
 * after background tasks and delayed posts. start sets the executor and activity fields and must
 * run before any other helper.
 */
package com.symetix.main.chipexpo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.symetix.main.androidlib.megacontrols.lists.ListMegaAdapter;

/** Starts the app as the phone does (card mounted) and drives its background tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected PausedExecutorService executor;
	protected RWEActivity activity;

	protected File mainDir() {
		// The app's folder on the emulated card; tests use it to reach or delete unpacked files.
		return new File(Environment.getExternalStorageDirectory(), "chipexpo");
	}

	protected RWEActivity start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		activity = Robolectric.buildActivity(RWEActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Runs pending background work and the main looper, delayed posts included. */
	protected void settle() {
		// Eight rounds of running queued tasks, then advancing the main looper by one second, let
		// work that posts further work several times finish; a chain longer than eight such steps
		// would still be pending.
		for (int i = 0; i < 8; i++) {
			executor.runAll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	protected void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
	}

	protected boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the list row whose column holds the text. */
	protected void pick(int column, String text) {
		ListView lv = activity.spisok_mega_list.lv;
		ListMegaAdapter ad = (ListMegaAdapter) lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Each row is read by moving the adapter's cursor with myposition and then reading the
			// wanted column.
			ad.myposition(i);
			if (text.equals(ad.cursor.getString(column))) {
				// The click goes to the list's item listener with position and id both set to i.
				lv.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		// A missing row fails the test instead of tapping nothing.
		throw new AssertionError("no row " + text);
	}

	/** True when the action ends the process (System.exit), which is trapped here. */
	protected static boolean quits(Runnable action) {
		SecurityManager old = System.getSecurityManager();
		// This manager allows every permission check but throws on checkExit, so System.exit
		// inside the action becomes a SecurityException caught below; the previous manager is
		// restored in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			action.run();
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			System.setSecurityManager(old);
		}
	}
}
