/*
 * Tests the schedule list and its day and category filter through the UI. rows() renders every
 * adapter position and reads either an item title or a day header, so an assertion compares the
 * visible order as one flat list. box() finds a filter checkbox by its exact label. One test walks
 * through the list, two event pages and an applied filter. The other checks the WHERE fragment the
 * filter builds as boxes are unchecked, and shows that with no day left the list holds only
 * headers.
 */
package com.symetix.main.chipexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.symetix.main.androidlib.megacontrols.lists.ListMegaAdapter;

public class ScheduleTest extends AppTestBase {

	private ListMegaAdapter list() {
		return (ListMegaAdapter) activity.spisok_mega_list.lv.getAdapter();
	}

	/** Titles of the item rows, "#date" for the day headers. */
	private List<String> rows() {
		// Positions the adapter reports as disabled are read as day headers, each prefixed with
		// "#", and enabled ones as item titles, each from its own layout's TextView.
		ListMegaAdapter ad = list();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++) {
			View v = ad.getView(i, null, activity.spisok_mega_list.lv);
			if (ad.isEnabled(i)) {
				out.add(((TextView) v.findViewById(R.id.list_item_schedule_part2_tv_title)).getText().toString());
			} else {
				out.add("#" + ((TextView) v.findViewById(R.id.list_item_schedule_part1_tv_date)).getText());
			}
		}
		return out;
	}

	private CheckBox box(String text) {
		ViewGroup ll = (ViewGroup) activity.findViewById(R.id.test_ll_filter);
		for (int i = 0; i < ll.getChildCount(); i++) {
			CheckBox cb = (CheckBox) ll.getChildAt(i).findViewById(R.id.filter_checkbox);
			// Rows without a filter_checkbox are skipped by the null check; the first box whose
			// text matches exactly is returned, and no match fails the test with the label as its
			// message.
			if (cb != null && text.equals(cb.getText().toString())) return cb;
		}
		throw new AssertionError(text);
	}

	@Test
	public void scheduleByDayEventPagesAndFilter() {
		start();
		click(R.id.btn_sc_menu_3);
		assertEquals(List.of("#15 октября, суббота", "Открытие выставки", "Семинар по микросхемам",
				"#16 октября, воскресенье", "Круглый стол"), rows());
		assertNull(toast());

		// The opening event has a page, so both info views show and the webview ends on
		// event1.html; for Круглый стол ll_info stays hidden.
		pick(3, "Открытие выставки");
		assertTrue(shown(R.id.cell_info));
		assertTrue(shown(R.id.ll_info));
		assertTrue(shadowOf(activity.webview).getLastLoadedUrl().endsWith("/html/event1.html"));
		back();
		pick(3, "Круглый стол");
		assertFalse(shown(R.id.ll_info));
		back();

		click(R.id.alib_header_panel_btn_6);
		assertTrue(shown(R.id.cell_filter));
		// Unchecking changes only the box; the list is rebuilt when btn_7 is clicked, and the
		// toast then equals the filter's warning.
		box("Семинар").setChecked(false);
		click(R.id.alib_header_panel_btn_7);
		assertEquals(List.of("#15 октября, суббота", "Открытие выставки", "#16 октября, воскресенье", "Круглый стол"), rows());
		assertEquals(activity.filter.getWarning(), toast());
	}

	@Test
	public void whereConditionFollowsTheBoxes() {
		start();
		assertEquals("", activity.filter.getWhereCondition());
		assertNull(activity.filter.getWarning());
		box("Семинар").setChecked(false);
		// Each group lists only its checked values, so with Семинар off only Конференция stays in
		// the category list, while both days remain.
		assertEquals("WHERE day_filter IN ('15 октября','16 октября') AND category_filter IN ('Конференция') ",
				activity.filter.getWhereCondition());
		box("15 октября").setChecked(false);
		box("16 октября").setChecked(false);
		// With every day unchecked the day list is empty, and the rebuilt schedule shows the two
		// day headers with no items under them.
		assertEquals("WHERE day_filter IN () AND category_filter IN ('Конференция') ", activity.filter.getWhereCondition());
		click(R.id.btn_sc_menu_3);
		assertEquals(List.of("#15 октября, суббота", "#16 октября, воскресенье"), rows());
	}
}
