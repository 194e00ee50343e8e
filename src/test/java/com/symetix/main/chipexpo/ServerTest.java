/*
 * Runs the app against a local HTTP server from MapLogServer, which serves files under a temporary
 * www folder at /maps/ and saves each posted log as a file in the logs folder. serve() has to run
 * before start() so the app finds the server when it starts, and stopServer() shuts it down after
 * each test. The tests cover posting and deleting an earlier log, a log file that cannot be
 * opened, and the map update dialogs. A newer timestamp is offered, downloaded, and then either
 * opened or kept until restart; 1318526689 is not offered at all.
 */
package com.symetix.main.chipexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.MapLogServer;

public class ServerTest extends AppTestBase {
	/**
	 * Relative path shared by the served timestamp file and by the zip beside it under the server
	 * root.
	 */
	private static final String MAP = "IPFNQK5VGF/android-1.0.4-debug";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Stays null in tests that never call serve(), which is why stopServer() checks before
	 * stopping.
	 */
	private MapLogServer server;
	private File logs;

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File f, String s) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	/** The server offers a map of that timestamp (the newer map's zip is always there). */
	private void serve(String timestamp) throws IOException {
		// TemporaryFolder.newFolder throws if the folder already exists, so serve() can run only
		// once per test.
		File root = tmp.newFolder("www");
		logs = tmp.newFolder("logs");
		// The timestamp file holds the offered timestamp followed by |IPFNQK5VGF; the same zip
		// from test resources is copied whatever timestamp is offered.
		write(new File(root, MAP + "/timestamp"), timestamp + "|IPFNQK5VGF\n");
		Files.copy(Paths.get("src/test/resources/server/" + MAP + ".zip"), new File(root, MAP + ".zip").toPath());
		server = new MapLogServer(root, logs, 80);
		server.start();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void answer(int which) {
		// Clicks a button of the most recent AlertDialog, then settles so that the next dialog or
		// toast is in place before the next check.
		dialog().getButton(which).performClick();
		settle();
	}

	@Test
	public void earlierLogIsPostedAndDeletedCurrentLogKept() throws IOException {
		serve("1318526689");
		// Log files are named by ANDROID_ID plus _Nlg.pgm; the test plants _1 as an earlier log,
		// and the running log is expected in _2.
		String id = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
		write(new File(mainDir(), "spec.pgm"), "1");
		File old = new File(mainDir(), id + "_1lg.pgm");
		write(old, "100|2011-10-15 10:00:00|start\r\n200|2011-10-15 10:01:00|quit\r\n");
		start();
		// The earlier log must be deleted, and exactly one file posted that keeps its lines with
		// their CRLF breaks.
		assertFalse(old.exists());
		File[] posted = logs.listFiles();
		assertEquals(1, posted.length);
		assertTrue(read(posted[0]).contains("100|2011-10-15 10:00:00|start\r\n200|2011-10-15 10:01:00|quit"));
		click(R.id.btn_sc_menu_4);
		// Flushed first so the running log's lines are on disk before the file is read.
		RWEActivity.mylog.flush();
		String current = read(new File(mainDir(), id + "_2lg.pgm"));
		assertTrue(current.contains("|start\r\n"));
		assertTrue(current.contains("|setmode|mainmenu|"));
		assertTrue(current.contains("|Полезная информация"));
	}

	@Test
	public void logThatCannotBeOpenedStillStartsToMenu() {
		// Clearing the static log makes start() open one again, and a folder at the _1 log path
		// makes that open fail; startup must still reach the menu.
		RWEActivity.mylog = null;
		String id = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
		// a folder where the new log file should be
		new File(mainDir(), id + "_1lg.pgm").mkdirs();
		start();
		assertTrue(shown(R.id.cell_menu));
	}

	@Test
	public void newerMapIsOfferedDownloadedAndOpened() throws IOException {
		serve("1400000000");
		start();
		// 1400000000 is larger than 1318526689, which the last test shows is not offered. The
		// first positive answer downloads the map, and the second opens it.
		assertEquals(activity.getString(R.string.newmapawailible), shadowOf(dialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.mapdled), shadowOf(dialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shown(R.id.cell_menu));
		// After opening, the TIMER file holds the served timestamp, and the loaded map has a fifth
		// destination.
		assertEquals("1400000000", read(new File(mainDir(), "maps/IPFNQK5VGF/TIMER")).trim());
		assertEquals(5, activity.control.mapdata.destinations.length);
		assertEquals("Новая компания", activity.control.mapdata.strings[activity.control.mapdata.destinations[4].getNameId()]);
	}

	@Test
	public void notNowKeepsTheMapUntilRestart() throws IOException {
		serve("1400000000");
		start();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Declining keeps the old four-destination map loaded while the downloaded file stays on
		// disk under maps/.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.afterrestart), toast());
		assertEquals(4, activity.control.mapdata.destinations.length);
		assertTrue(new File(mainDir(), "maps/IPFNQK5VGF-android-1.0.4-debug.mp3").exists());
	}

	@Test
	public void mapNotNewerThanTheUnpackedOneIsNotOffered() throws IOException {
		serve("1318526689");
		start();
		// the last dialog is the app's own "preparing map" one
		assertTrue(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
