/*
 * Drives the route screen with AppTestBase's start, click and pick helpers, then checks the labels
 * and the Controller's state: the node path in way, the graph overlay flag, the current floor and
 * the route vertices drawn on that floor. The first test builds a route across floors, then swaps
 * its ends, clears it, and picks a start with no path. The second calls findWay directly and then
 * cuts a node's links, expecting an unreachable target to throw IllegalStateException rather than
 * return a path.
 */
package com.symetix.main.chipexpo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.Button;

import java.nio.FloatBuffer;

import org.junit.Test;

import com.symetix.main.androidlib.controls.Controller;

public class RouteTest extends AppTestBase {

	/**
	 * Reads from a duplicate so the shared routevertex buffer keeps its own position; duplicate()
	 * has an independent position and limit, so copying limit() floats leaves the app's buffer
	 * untouched.
	 */
	private float[] route() {
		FloatBuffer b = activity.control.gldata.data.routevertex.duplicate();
		float[] f = new float[b.limit()];
		b.get(f);
		return f;
	}

	private String text(int id) {
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void routeBetweenFloorsSwapClearAndNoWay() {
		start();
		Controller c = activity.control;
		click(R.id.btn_sc_menu_1);
		click(R.id.alib_header_panel_btn_4);
		assertTrue(shown(R.id.ll_route));

		click(R.id.btn_map_1);
		assertEquals(activity.getString(R.string.fromhere), activity.headerPanel.getName());
		pick(2, "Микрон");
		assertTrue(shown(R.id.cell_map));
		assertEquals("Микрон", text(R.id.btn_map_1));
		click(R.id.btn_map_3);
		pick(2, "Элвис");
		assertEquals("Элвис", text(R.id.btn_map_3));
		// The path 0,3,4,6 spans floors, and the buffer holds only the current floor's part:
		// 200,350 to 800,350 on floor 0, and a different segment once btn_map_bot_1 changes floor.
		assertArrayEquals(new int[] {0, 3, 4, 6}, c.way);
		assertTrue(c.gldata.data.enablegraph);
		assertEquals(0, c.mapdata.getCurrentFloorNum());
		assertArrayEquals(new float[] {200, 350, 800, 350}, route(), 0);
		click(R.id.btn_map_bot_1);
		assertArrayEquals(new float[] {800, 450, 200, 450}, route(), 0);

		// Swap exchanges the two labels and reverses way end to end, so node 6 becomes the first
		// entry and node 0 the last; the shown floor is expected to move to 1.
		click(R.id.btn_map_swap);
		assertEquals("Элвис", text(R.id.btn_map_1));
		assertEquals("Микрон", text(R.id.btn_map_3));
		assertEquals(6, c.way[0]);
		assertEquals(0, c.way[c.way.length - 1]);
		assertEquals(1, c.mapdata.getCurrentFloorNum());

		// Clearing turns the overlay off and empties the start label; Миландр then gives the noway
		// toast, and the overlay stays off.
		click(R.id.btn_map_2);
		assertFalse(c.gldata.data.enablegraph);
		assertEquals("", text(R.id.btn_map_1));
		click(R.id.btn_map_1);
		pick(2, "Миландр");
		assertEquals(activity.getString(R.string.noway), toast());
		assertFalse(c.gldata.data.enablegraph);

		click(R.id.alib_header_panel_btn_2);
		assertFalse(shown(R.id.ll_route));
	}

	@Test
	public void findWayDropsStraightNodesButKeepsFloorChanges() {
		start();
		// By the test's premise, straight intermediate nodes are dropped, so the way from 0 to
		// target 1 is just its two ends.
		assertArrayEquals(new int[] {0, 2}, activity.control.mapdata.findWay(0, 1));
		assertArrayEquals(new int[] {0, 3, 4, 6}, activity.control.mapdata.findWay(0, 2));
		// with the stairs cut, Элвис on floor 2 cannot be reached: no way, not a line through walls
		activity.control.mapdata.grafNodes[3].linked = new short[] {2};
		// If findWay returns at all, fail() ends the test; only IllegalStateException is caught,
		// so any other exception also fails it.
		try {
			activity.control.mapdata.findWay(0, 2);
			fail();
		} catch (IllegalStateException e) {
		}
	}
}
