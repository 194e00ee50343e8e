/*
 * Map screen tests: floor switching, zoom buttons, one and two finger gestures, replacing the GL
 * view and bubble taps, plus direct checks of QuadTree selection and of MapData rejecting a floor
 * file with a corrupt block end. Touches are raw MotionEvents sent to the activity's map view, and
 * map positions become screen pixels through the camera of the current floor.
 */
package com.symetix.main.chipexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Test;

import com.symetix.main.androidlib.engine.Bubble;
import com.symetix.main.androidlib.engine.Camera;
import com.symetix.model.MapData;
import com.symetix.model.QuadTree;
import com.symetix.model.geometry.Polygon;
import com.symetix.utils.archive.zip.ZipDecompressor;

public class MapTest extends AppTestBase {

	/**
	 * Cameras are kept one per floor, so this follows floor changes.
	 */
	private Camera cam() {
		return activity.control.gldata.cam[activity.control.mapdata.getCurrentFloorNum()];
	}

	private String floorName() {
		return ((TextView) activity.findViewById(R.id.tv_map_bot)).getText().toString();
	}

	private void touch(int action, float... xy) {
		// Takes x, y pairs, one pointer per pair with ids 0, 1 and so on; every event gets the
		// same down and event time.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		activity.view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A tap at the screen point of map point (mx, my), offset by (dx, dy) pixels. */
	private void tap(float mx, float my, float dx, float dy) {
		Camera c = cam();
		// Map to screen: the offset from the camera centre times zoom, plus half the screen, e.g.
		// zoom 2, camera x 100, width 800 and mx 150 give sx = 50 * 2 + 400 = 500.
		float sx = (mx - c.x) * c.zoom + c.screenWidth / 2f + dx;
		float sy = (my - c.y) * c.zoom + c.screenHeight / 2f + dy;
		touch(MotionEvent.ACTION_DOWN, sx, sy);
		touch(MotionEvent.ACTION_UP, sx, sy);
		settle();
	}

	@Test
	public void floorsZoomPanPinchAndNewView() {
		start();
		click(R.id.btn_sc_menu_1);
		assertTrue(shown(R.id.cell_map));
		assertEquals(0, activity.control.mapdata.getCurrentFloorNum());
		assertEquals("1 этаж", floorName());
		// Button 1 goes up a floor and button 2 goes down; each does nothing at the last floor in
		// its direction.
		click(R.id.btn_map_bot_2);
		assertEquals(0, activity.control.mapdata.getCurrentFloorNum());
		click(R.id.btn_map_bot_1);
		assertEquals(1, activity.control.mapdata.getCurrentFloorNum());
		assertEquals("2 этаж", floorName());
		click(R.id.btn_map_bot_1);
		assertEquals(1, activity.control.mapdata.getCurrentFloorNum());
		click(R.id.btn_map_bot_2);
		assertEquals("1 этаж", floorName());

		Camera c = cam();
		assertTrue(c.screenWidth > 0);
		float zoom = c.zoom;
		// The starting zoom fits a 1000 by 800 map area on screen, e.g. a 480 by 800 screen gives
		// min(0.48, 1.0) = 0.48.
		assertEquals(Math.min(c.screenWidth / 1000f, c.screenHeight / 800f), zoom, 1e-6);
		click(R.id.btn_map_zoomin);
		// Zoom in multiplies by 1.5 and zoom out divides it back.
		assertEquals(zoom * 1.5f, c.zoom, 1e-6);
		click(R.id.btn_map_zoomout);
		assertEquals(zoom, c.zoom, 1e-6);

		float x = c.x;
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 150, 100);
		touch(MotionEvent.ACTION_MOVE, 170, 100);
		touch(MotionEvent.ACTION_UP, 170, 100);
		// A 70 pixel drag to the right moves the camera 70 / zoom map units left, and a drag opens
		// no bubble.
		assertEquals(x - 70 / zoom, c.x, 1e-3);
		assertFalse(activity.control.gldata.bubble.needshowbubble);

		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// The second pointer goes down with its index in the action bits; spreading the fingers
		// from 100 to 200 pixels apart doubles the zoom.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		touch(MotionEvent.ACTION_MOVE, 100, 100, 200, 100);
		touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 250, 100);
		assertEquals(zoom * 2, c.zoom, 1e-4);
		x = c.x;
		// After the second finger lifts, the remaining finger keeps panning: moving it from 50 to
		// 60 shifts the camera by 10 / zoom.
		touch(MotionEvent.ACTION_MOVE, 60, 100);
		touch(MotionEvent.ACTION_UP, 60, 100);
		assertEquals(x - 10 / c.zoom, c.x, 1e-3);

		View old = activity.view;
		// The rebuilt GL view must sit in the map layout and be the one control holds, while the
		// old view is detached.
		activity.DeleteAndAddGlView();
		settle();
		assertNotSame(old, activity.view);
		assertSame(activity.view, activity.control.view);
		assertSame(activity.findViewById(R.id.rl_map_mega), activity.view.getParent());
		assertNull(old.getParent());
	}

	@Test
	public void tapShowsBubbleWhosePartsOpenProfileAndRouteEnds() {
		start();
		click(R.id.btn_sc_menu_1);
		int ms = activity.control.mapdata.magicsize;
		Bubble b = activity.control.gldata.bubble;
		// Map point (200, 200) opens the bubble for destination 0; taps half a magicsize above it
		// hit the bubble: the centre opens the company page, 2.5 magicsize left sets the route
		// start and 2.5 right sets the route end.
		tap(200, 200, 0, 0);
		assertTrue(b.needshowbubble);
		assertEquals(0, b.dest);

		tap(200, 200, 0, -ms / 2f);
		assertTrue(shown(R.id.cell_info));
		assertEquals("Микрон", activity.headerPanel.getName());
		assertTrue(shadowOf(activity.webview).getLastLoadedUrl().endsWith("/html/company0.html"));
		back();
		assertTrue(shown(R.id.cell_map));

		tap(200, 200, -2.5f * ms, -ms / 2f);
		assertEquals(0, activity.control.fromdestid);
		assertEquals("Микрон", ((Button) activity.findViewById(R.id.btn_map_1)).getText().toString());
		tap(200, 200, 2.5f * ms, -ms / 2f);
		assertEquals(0, activity.control.todestid);
		assertTrue(shown(R.id.ll_route));

		// A tap at (500, 350) closes the bubble, and one at (600, 200) opens it for destination 1.
		tap(500, 350, 0, 0);
		assertFalse(b.needshowbubble);
		tap(600, 200, 0, 0);
		assertEquals(1, b.dest);
	}

	private static Polygon poly(int dest, int... xy) throws IOException {
		// Writes the bytes Polygon.read expects: style 0, the destination, the vertex count, the
		// int coordinates in x, y order and a triangle count of 0.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		out.writeShort(dest);
		out.writeShort(xy.length / 2);
		for (int v : xy) out.writeInt(v);
		out.writeShort(0);
		return Polygon.read(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void quadTreePicksThePolygonUnderThePoint() throws IOException {
		// Polygon 2 is a horizontal band with destIndex -1, so it is found only when
		// onlyDestinations is false; (300, 300) lies in no polygon.
		Polygon[] ps = {
				poly(0, 10, 10, 90, 10, 90, 90, 10, 90),
				poly(1, 600, 600, 900, 600, 600, 900),
				poly(-1, 0, 400, 1000, 400, 1000, 500, 0, 500) };
		QuadTree t = new QuadTree(ps, 1000, 1000);
		assertEquals(0, t.selectElement(1, 50, 50, ps, true));
		assertEquals(1, t.selectElement(1, 650, 650, ps, true));
		// inside the triangle's box, outside the triangle
		assertEquals(-1, t.selectElement(1, 880, 880, ps, true));
		assertEquals(-1, t.selectElement(1, 300, 300, ps, true));
		assertEquals(-1, t.selectElement(1, 500, 450, ps, true));
		assertEquals(2, t.selectElement(1, 500, 450, ps, false));
	}

	@Test
	public void wrongBlockEndStopsLoadingTheFloor() throws IOException {
		File dir = new File(mainDir(), "bad");
		File zip = new File(dir, "map.zip");
		dir.mkdirs();
		// The asset is used as the map zip; extracting it under bad/map gives the floor files that
		// Load reads.
		java.nio.file.Files.copy(new File("src/main/assets/IPFNQK5VGF-android-1.0.4-debug.mp3").toPath(), zip.toPath());
		ZipDecompressor.extract2(zip.getPath(), dir.getPath() + "/map");
		MapData good = new MapData();
		good.Load(dir.getPath() + "/", "map");
		assertNotNull(good.floors[1].polygons);
		// the header block of floor 2 ends at byte 22
		RandomAccessFile f = new RandomAccessFile(new File(dir, "map/floor2.nmf"), "rw");
		// Writing 0x1234 over the two bytes there makes the block end check fail while floor 2
		// loads.
		f.seek(22);
		f.writeShort(0x1234);
		f.close();
		MapData bad = new MapData();
		bad.Load(dir.getPath() + "/", "map");
		// no half-loaded map is kept
		assertNull(bad.floors);
	}
}
