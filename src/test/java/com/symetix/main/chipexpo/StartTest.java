/*
 * Checks how startup ends in four cases. A normal start reaches the menu with two floors, the
 * unpacked sqlite file and a filter built from the DB. Without a card, a dialog asks for one and
 * its button quits. A map file removed before re-init gives the fail dialog. Going back to the
 * splash and tapping it returns to the menu.
 */
package com.symetix.main.chipexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

	@Test
	public void mountedCardStartsToMenuWithMapAndDb() {
		start();
		assertTrue(shown(R.id.cell_menu));
		assertEquals(2, activity.control.mapdata.floors.length);
		assertEquals("1 этаж", ((TextView) activity.findViewById(R.id.tv_map_bot)).getText().toString());
		assertTrue(new java.io.File(mainDir(), "maps/IPFNQK5VGF/sqc.sqlite").exists());
		// the filter is built from the DB's values
		assertTrue(((LinearLayout) activity.findViewById(R.id.test_ll_filter)).getChildCount() > 0);
	}

	@Test
	public void unmountedCardAsksForCardAndQuits() {
		// Built directly rather than through start(), so by the test's premise the card is
		// unmounted and the insertcard dialog is the latest one.
		final RWEActivity a = Robolectric.buildActivity(RWEActivity.class).setup().get();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.insertcard), ((TextView) d.findViewById(R.id.tv_dialog_1)).getText().toString());
		assertTrue(quits(new Runnable() {
			public void run() {
				d.findViewById(R.id.btn_dialog).performClick();
			}
		}));
	}

	@Test
	public void mapThatCannotBeReadEndsInFailDialog() {
		start();
		// Removing project_pallete.sty after a good start and rerunning init makes the map switch
		// fail; settle() lets the async task finish before the dialog is read.
		new java.io.File(mainDir(), "maps/IPFNQK5VGF/project_pallete.sty").delete();
		activity.doInitAtAsyncTask();
		settle();
		assertEquals("switch to map fail", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_1)).getText().toString());
	}

	@Test
	public void splashTapShowsMenu() {
		start();
		back();
		assertTrue(shown(R.id.cell_splash));
		click(R.id.iv_splash);
		assertTrue(shown(R.id.cell_menu));
	}
}
