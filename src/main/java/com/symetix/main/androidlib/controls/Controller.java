/*
 * Holds the loaded map and fills the GLData the renderer reads. Switching map or floor rebuilds
 * that floor's vertex and color buffers, camera calls edit the current floor's Camera, and taps
 * either hit the bubble or select a polygon. Choosing both a start and an end runs a path search,
 * and its nodes become route segments on the current floor. Changes set needrefresh for
 * AnimThread. SwitchToMap must succeed before the other calls, since they index mapdata.floors and
 * gldata.cam.
 */
package com.symetix.main.androidlib.controls;

import android.content.Context;

import com.symetix.main.androidlib.engine.Bubble;
import com.symetix.main.androidlib.engine.Camera;
import com.symetix.main.androidlib.engine.DrawData;
import com.symetix.main.androidlib.engine.GLData;
import com.symetix.main.androidlib.engine.GLView;
import com.symetix.model.FloorData;
import com.symetix.model.MapData;
import com.symetix.model.QuadTree;
import com.symetix.model.geometry.GrafNode;
import com.symetix.model.geometry.Polygon;
import com.symetix.model.geometry.Stroke;

import java.nio.FloatBuffer;

/**
 * Управление картой: загрузка, этажи, камеры, пузырь, маршрут.
 * Экран -> карта: mapX = cam.x + (sx - cam.screenWidth/2f)/cam.zoom, так же по y.
 */
public class Controller {

	public MapData mapdata;
	public GLData gldata;
	public GLView view;
	public int fromdestid = -2, todestid = -2;
	public volatile boolean needrefresh;
	public Context context;
	public MyCustomR myR;
	/** узлы графа текущего маршрута или null */
	public int[] way;

	private BubbleClickListener bubbleListener;
	private FromToBubbleClickListener fromtoListener;
	private SurfaceChangedListener newclickListener;
	/**
	 * While these are 0, fit leaves each camera's zoom unchanged.
	 */
	private int screenW, screenH;

	public Controller(Context context, MyCustomR myR) {
		this.context = context;
		this.myR = myR;
		gldata = new GLData();
		gldata.myR = myR;
	}

	public void setView(GLView view) {
		this.view = view;
	}

	public void setonbubbleclicklistener(BubbleClickListener l) {
		bubbleListener = l;
	}

	public void setonfromtobubbleclicklistener(FromToBubbleClickListener l) {
		fromtoListener = l;
	}

	public void setonnewclick(SurfaceChangedListener l) {
		newclickListener = l;
	}

	/** false when the map could not be loaded */
	public boolean SwitchToMap(String maindir, String mapsdir, String name) {
		// Held so the renderer, which draws under the same lock, never pairs the new map with old
		// cameras.
		synchronized (gldata) {
			mapdata = new MapData();
			mapdata.Load(maindir + mapsdir, name);
			if (mapdata.floors == null) return false;
			gldata.mapdata = mapdata;
			gldata.cam = new Camera[mapdata.floors.length];
			for (int i = 0; i < mapdata.floors.length; i++) {
				FloorData floor = mapdata.floors[i];
				floor.quadTree = new QuadTree(floor.polygons, floor.width, floor.height);
				gldata.cam[i] = new Camera();
				fit(gldata.cam[i], floor);
			}
			// Old selections point at destinations of the previous map, so pins, bubble and route
			// are reset.
			fromdestid = -2;
			todestid = -2;
			way = null;
			gldata.data.enablegraph = false;
			gldata.bubble.needshowbubble = false;
			gldata.bubblefromhere.needshowbubble = false;
			gldata.bubbletohere.needshowbubble = false;
			mapdata.setCurrentFloor((short) 0);
			build(0);
		}
		return true;
	}

	public void SwitchToFloor(int n) {
		mapdata.setCurrentFloor((short) n);
		build(n);
		if (newclickListener != null) {
			newclickListener.SetScreenWH(n, 0);
		}
	}

	public void SetScreenWH(int w, int h) {
		// Only a real size change refits the cameras; repeated calls with the same size keep the
		// user's pan and zoom.
		if (w != screenW || h != screenH) {
			screenW = w;
			screenH = h;
			for (int i = 0; i < gldata.cam.length; i++) {
				fit(gldata.cam[i], mapdata.floors[i]);
			}
		}
		needrefresh = true;
	}

	public void ZoomIn() {
		gldata.cam[mapdata.getCurrentFloorNum()].zoom *= 1.5f;
		needrefresh = true;
	}

	public void ZoomOut() {
		gldata.cam[mapdata.getCurrentFloorNum()].zoom /= 1.5f;
		needrefresh = true;
	}

	/** lite - идёт жест, отдельной работы на этот случай нет */
	public void ZoomMult(float k, boolean lite) {
		gldata.cam[mapdata.getCurrentFloorNum()].zoom *= k;
		needrefresh = true;
	}

	/** сдвиг на dx, dy пикселей экрана */
	public void Move(float dx, float dy) {
		Camera cam = gldata.cam[mapdata.getCurrentFloorNum()];
		// Screen pixels become map units by dividing by zoom: a 30 px drag to the right at zoom 2
		// moves the camera 15 units left, so the map follows the finger.
		cam.x -= dx / cam.zoom;
		cam.y -= dy / cam.zoom;
		needrefresh = true;
	}

	public void GoToDest(int dest, int level) {
		Polygon p = findPolygon(dest, level);
		if (p == null) return;
		show(gldata.bubble, dest, level, p);
		gldata.cam[level].x = gldata.bubble.x;
		gldata.cam[level].y = gldata.bubble.y;
		needrefresh = true;
	}

	/** dest -2 снимает начало и маршрут; ошибка поиска пути уходит вызывающему, начало остаётся */
	public void SetFromHere(int dest) {
		fromdestid = dest;
		setPin(gldata.bubblefromhere, dest);
		route();
	}

	public void SetToHere(int dest) {
		todestid = dest;
		setPin(gldata.bubbletohere, dest);
		route();
	}

	/**
	 * Нажатие в точке экрана. Пузырь: высота magicsize, низ на точке привязки, ширина 6*magicsize по центру;
	 * левые magicsize пикселей - отсюда, правые - сюда, середина - профиль.
	 */
	public void ProcessClick(int sx, int sy) {
		int level = mapdata.getCurrentFloorNum();
		Camera cam = gldata.cam[level];
		Bubble b = gldata.bubble;
		int ms = mapdata.magicsize;
		needrefresh = true;
		if (b.needshowbubble && b.level == level) {
			// Bubble anchor in screen pixels: anchor x 110, camera x 100, zoom 2 and width 480
			// give ax = 10*2 + 240 = 260.
			float ax = (b.x - cam.x) * cam.zoom + cam.screenWidth / 2f;
			float ay = (b.y - cam.y) * cam.zoom + cam.screenHeight / 2f;
			// With ms 40 and ax 260 the box spans x 140..380 and y from ay-40 to ay; x below 180
			// means from, above 340 means to.
			if (sx >= ax - 3 * ms && sx <= ax + 3 * ms && sy >= ay - ms && sy <= ay) {
				if (sx < ax - 2 * ms) {
					// Both listeners are called without null checks, so they must be set before
					// taps arrive.
					fromtoListener.SetFromTo(1, b.dest);
				} else if (sx > ax + 2 * ms) {
					fromtoListener.SetFromTo(2, b.dest);
				} else {
					bubbleListener.ViewProfile(b.dest);
				}
				return;
			}
		}
		FloorData floor = mapdata.floors[level];
		float mx = cam.x + (sx - cam.screenWidth / 2f) / cam.zoom;
		float my = cam.y + (sy - cam.screenHeight / 2f) / cam.zoom;
		// Zoom and map point are truncated to ints; a negative index means nothing was hit, and
		// the bubble is hidden.
		short idx = floor.selectElement((int) cam.zoom, (int) mx, (int) my);
		if (idx >= 0) {
			show(b, floor.getPolygonDestinationIndex(idx), level, floor.polygons[idx]);
		} else {
			b.needshowbubble = false;
		}
	}

	/**
	 * Centres the camera on the floor and takes the smaller ratio so the whole floor fits: a
	 * 480x800 screen and a 1000x500 floor give min(0.48, 1.6) = 0.48.
	 */
	private void fit(Camera cam, FloorData floor) {
		cam.screenWidth = screenW;
		cam.screenHeight = screenH;
		cam.x = floor.width / 2f;
		cam.y = floor.height / 2f;
		if (screenW > 0) {
			cam.zoom = Math.min((float) screenW / floor.width, (float) screenH / floor.height);
		}
	}

	private Polygon findPolygon(int dest, int level) {
		for (Polygon p : mapdata.floors[level].polygons) {
			if (p.destIndex == dest) return p;
		}
		return null;
	}

	/** пузырь в центре рамки полигона */
	private void show(Bubble b, int dest, int level, Polygon p) {
		b.dest = dest;
		b.level = level;
		b.x = (p.minX + p.maxX) / 2f;
		b.y = (p.minY + p.maxY) / 2f;
		b.needshowbubble = true;
	}

	private void setPin(Bubble b, int dest) {
		// Hidden first, so -2, or a destination without a polygon on its level, leaves the pin
		// hidden.
		b.needshowbubble = false;
		if (dest == -2) return;
		int level = mapdata.destinations[dest].level_num;
		Polygon p = findPolygon(dest, level);
		if (p != null) show(b, dest, level, p);
	}

	private void route() {
		// The old route is dropped before searching; the finally block rebuilds the route buffer
		// and asks for a frame even when findWay throws.
		way = null;
		gldata.data.enablegraph = false;
		try {
			if (fromdestid != -2 && todestid != -2) {
				way = mapdata.findWay(fromdestid, todestid);
				gldata.data.enablegraph = true;
			}
		} finally {
			buildRoute(mapdata.getCurrentFloorNum());
			needrefresh = true;
		}
	}

	/**
	 * Counts vertices first to size each direct buffer exactly, then fills 2 position and 4 color
	 * floats per triangle vertex, and 4 and 8 per line segment.
	 */
	private void build(int n) {
		synchronized (gldata) {
			FloorData floor = mapdata.floors[n];
			DrawData d = gldata.data;
			int cnt = 0;
			for (Polygon p : floor.polygons) {
				cnt += p.triangles.length;
			}
			FloatBuffer tr = DrawData.newBuffer(cnt * 2);
			FloatBuffer trc = DrawData.newBuffer(cnt * 4);
			for (Polygon p : floor.polygons) {
				int c = mapdata.polyStyles[p.style].fillNS;
				for (short t : p.triangles) {
					tr.put(p.x[t]).put(p.y[t]);
					putColor(trc, c);
				}
			}
			cnt = 0;
			for (Stroke s : floor.strokes) cnt += segments(s);
			for (Stroke s : floor.lines) cnt += segments(s);
			FloatBuffer lv = DrawData.newBuffer(cnt * 4);
			FloatBuffer lc = DrawData.newBuffer(cnt * 8);
			putStrokes(floor.strokes, lv, lc);
			putStrokes(floor.lines, lv, lc);
			tr.flip();
			trc.flip();
			lv.flip();
			lc.flip();
			// Whole buffers are swapped under the gldata lock, so a frame sees either the old
			// floor or the new one.
			d.vertextodrawTR = tr;
			d.colorsTR = trc;
			d.linesvertex = lv;
			d.linescoord = lc;
			buildRoute(n);
			needrefresh = true;
		}
	}

	/**
	 * Open strokes of n points give n-1 segments, closed ones n, and fewer than 2 points none.
	 */
	private int segments(Stroke s) {
		int n = s.x.length;
		return n < 2 ? 0 : (s.closed ? n : n - 1);
	}

	/** type 0 - контур, цвет strokeNS стиля полигона; type 1 - линия, цвет из lineStyles */
	private void putStrokes(Stroke[] strokes, FloatBuffer lv, FloatBuffer lc) {
		for (Stroke s : strokes) {
			int c = s.type == 0 ? mapdata.polyStyles[s.style].strokeNS : mapdata.lineStyles[s.style].strokeNS_RGBA;
			int segs = segments(s);
			for (int i = 0; i < segs; i++) {
				int j = (i + 1) % s.x.length;
				lv.put(s.x[i]).put(s.y[i]).put(s.x[j]).put(s.y[j]);
				putColor(lc, c);
				putColor(lc, c);
			}
		}
	}

	/** отрезки маршрута, оба конца которых на этаже n */
	private void buildRoute(int n) {
		synchronized (gldata) {
			GrafNode[] g = mapdata.grafNodes;
			// Sized for the worst case; k counts the floats actually written. Nodes on floors
			// 1,1,1,0,0 give 8 floats for floor 1 and 4 for floor 0, and the step between floors
			// is never drawn.
			float[] f = new float[way == null ? 0 : way.length * 4];
			int k = 0;
			for (int i = 0; way != null && i + 1 < way.length; i++) {
				GrafNode a = g[way[i]], b = g[way[i + 1]];
				if (a.floor == n && b.floor == n) {
					f[k++] = a.x;
					f[k++] = a.y;
					f[k++] = b.x;
					f[k++] = b.y;
				}
			}
			FloatBuffer rv = DrawData.newBuffer(k);
			rv.put(f, 0, k).flip();
			gldata.data.routevertex = rv;
		}
	}

	private static void putColor(FloatBuffer b, int c) {
		// Unpacks ARGB into r, g, b, a in 0..1, the order the GL color arrays use: 0x80FF0000
		// gives 1, 0, 0, 0.502.
		b.put(((c >> 16) & 255) / 255f).put(((c >> 8) & 255) / 255f).put((c & 255) / 255f).put((c >>> 24) / 255f);
	}
}
