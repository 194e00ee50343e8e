/*
 * UI tests of the catalogue, search, company pages, info pages, back navigation and banners, run
 * on the map data the app unpacks at start. Each test calls start, then drives the app through the
 * AppTestBase helpers and checks the list through the adapter of the shared list view, the header
 * title and the web view's last loaded URL.
 */
package com.symetix.main.chipexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import com.symetix.main.androidlib.megacontrols.lists.ListMegaAdapter;

public class ListsTest extends AppTestBase {

	private ListMegaAdapter list() {
		return (ListMegaAdapter) activity.spisok_mega_list.lv.getAdapter();
	}

	private String title() {
		return activity.headerPanel.getName();
	}

	private String url() {
		return shadowOf(activity.webview).getLastLoadedUrl();
	}

	/**
	 * Builds a fresh row view without a recycled view, so its parts can be checked even for rows
	 * not on screen.
	 */
	private View row(int position) {
		return list().getView(position, null, activity.spisok_mega_list.lv);
	}

	@Test
	public void catalogueHeadersSubcategoriesAndCompanies() {
		start();
		click(R.id.btn_sc_menu_2);
		assertEquals(activity.getString(R.string.catalog), title());
		ListMegaAdapter ad = list();
		int headers = 0;
		for (int i = 0; i < ad.getCount(); i++) {
			ad.myposition(i);
			// Column 2 holding "-1" marks a header row; headers must be disabled and show only the
			// first part of the row layout.
			if ("-1".equals(ad.cursor.getString(2))) {
				headers++;
				assertFalse(ad.isEnabled(i));
				assertTrue(row(i).findViewById(R.id.list_item_category_list_part1).getVisibility() == View.VISIBLE);
				assertTrue(row(i).findViewById(R.id.list_item_category_list_part2).getVisibility() == View.GONE);
			}
			// The popular companies header must show a count of 1.
			if (activity.getString(R.string.popularCompanyS).equals(ad.cursor.getString(0))) {
				assertEquals("1", ((TextView) row(i).findViewById(R.id.list_item_category_list_part1_tv_cnt)).getText().toString());
			}
			// Column 5 holds the row name here; this company row must show its pavilion text and a
			// visible logo.
			if ("Микрон".equals(ad.cursor.getString(5))) {
				View r = row(i);
				assertEquals("Павильон 1", ((TextView) r.findViewById(R.id.list_item_category_list_part2_tv_pavilion)).getText().toString());
				assertEquals(View.VISIBLE, r.findViewById(R.id.list_item_category_list_part2_iv_logo).getVisibility());
			}
		}
		// The catalogue data yields exactly three header rows.
		assertEquals(3, headers);

		// A subcategory opens a list titled with its name, a company opens its info page, and the
		// third name opens the all companies list with its four entries.
		pick(5, "Микросхемы");
		assertEquals("Микросхемы", title());
		back();
		pick(5, "Микрон");
		assertTrue(shown(R.id.cell_info));
		assertTrue(url().endsWith("/html/company0.html"));
		back();
		pick(5, "Миландр");
		assertEquals(activity.getString(R.string.allcompanies), title());
		assertEquals(4, list().getCount());
	}

	@Test
	public void searchFiltersClearsAndOpensCompany() {
		start();
		click(R.id.btn_sc_menu_2);
		click(R.id.alib_header_panel_btn_3);
		// The filter applies as soon as the text is set, without a settle: four companies narrow
		// to one, and the cancel button clears the text and shows all four again.
		assertEquals(4, list().getCount());
		EditText et = (EditText) activity.findViewById(R.id.filter_panel_et);
		et.setText("ЭЛВ");
		assertEquals(1, list().getCount());
		click(R.id.filter_panel_btn_cancel);
		assertEquals("", et.getText().toString());
		assertEquals(4, list().getCount());
		// In the all companies list the name sits in column 2, not column 5 as in the catalogue.
		pick(2, "Ангстрем");
		assertEquals("Ангстрем", title());
		assertTrue(url().endsWith("/html/company1.html"));
	}

	@Test
	public void companyPageLocatesAndMailsALink() {
		start();
		click(R.id.btn_sc_menu_2);
		click(R.id.alib_header_panel_btn_3);
		pick(2, "Элвис");
		assertTrue(shown(R.id.ll_info));
		assertTrue(url().endsWith("/html/company2.html"));

		// The share button opens a dialog; its positive button starts a chooser around a mail
		// intent whose text is a Spanned with the company name linked to its page, and whose
		// subject ends with that name.
		click(R.id.alib_header_panel_btn_5);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Spanned text = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertEquals("Элвис", text.toString());
		assertTrue(text.getSpans(0, text.length(), URLSpan.class)[0].getURL().endsWith("1318526689/html/company2.html"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Элвис"));

		// Locate switches to the map on the company's floor, index 1, and opens the bubble for
		// destination 2.
		click(R.id.btn_bot_locate);
		assertTrue(shown(R.id.cell_map));
		assertEquals(1, activity.control.mapdata.getCurrentFloorNum());
		assertEquals(2, activity.control.gldata.bubble.dest);
		assertTrue(activity.control.gldata.bubble.needshowbubble);
	}

	@Test
	public void infoAndAboutPagesAndMissingPage() {
		start();
		click(R.id.btn_sc_menu_4);
		assertTrue(url().endsWith("/html/info.html"));
		assertEquals(activity.getString(R.string.info), title());
		back();
		click(R.id.btn_sc_menu_5);
		assertTrue(url().endsWith("/html/about.html"));
		back();
		// With the unpacked info page gone, the same button keeps the menu on screen and shows the
		// no-info toast.
		assertTrue(new File(mainDir(), "maps/IPFNQK5VGF/html/info.html").delete());
		click(R.id.btn_sc_menu_4);
		assertTrue(shown(R.id.cell_menu));
		assertEquals(activity.getString(R.string.noinfo), toast());
	}

	@Test
	public void backRestoresSearchTextAndQuitsFromRoot() {
		start();
		click(R.id.btn_sc_menu_2);
		click(R.id.alib_header_panel_btn_3);
		EditText et = (EditText) activity.findViewById(R.id.filter_panel_et);
		// The search text typed before opening a company comes back on back, with the filter still
		// applied, so one row remains.
		et.setText("мик");
		pick(2, "Микрон");
		back();
		assertEquals("мик", et.getText().toString());
		assertEquals(1, list().getCount());
		back();
		assertEquals(activity.getString(R.string.catalog), title());
		// Back from the menu returns to the catalogue, so back retraces screens in the order they
		// were opened.
		click(R.id.alib_header_panel_btn_1);
		assertTrue(shown(R.id.cell_menu));
		back();
		assertEquals(activity.getString(R.string.catalog), title());
		back();
		back();
		// Two more backs reach the splash; the next back only shows the warning toast, and the one
		// after it exits, as does the exit menu item.
		assertTrue(shown(R.id.cell_splash));
		back();
		assertEquals(activity.getString(R.string.pressback), toast());
		assertTrue(quits(new Runnable() {
			public void run() {
				back();
			}
		}));
		assertTrue(quits(new Runnable() {
			public void run() {
				activity.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
			}
		}));
	}

	@Test
	public void bannersShowImagesAndOpenCompanies() {
		start();
		// Banners 1 and 7 have bitmap backgrounds, banners 5 and 10 are hidden, and tapping banner
		// 7 opens that company's page.
		View b1 = activity.findViewById(R.id.banner1);
		assertTrue(b1.getBackground() instanceof BitmapDrawable);
		assertTrue(((BitmapDrawable) b1.getBackground()).getBitmap() != null);
		assertTrue(((BitmapDrawable) activity.findViewById(R.id.banner7).getBackground()).getBitmap() != null);
		assertFalse(shown(R.id.banner5));
		assertFalse(shown(R.id.banner10));
		click(R.id.banner7);
		assertEquals("Ангстрем", title());
		assertTrue(url().endsWith("/html/company1.html"));
	}
}
