/*
 * A GLSurfaceView whose renderer draws the shared GLData under its lock, so controller rebuilds
 * never land mid-frame. It first draws the floor's triangles, lines and route in map units through
 * an orthographic projection around the current camera, then pins and the bubble as textured quads
 * in screen pixels. Resource bitmaps are uploaded once per GL context and cached by id. The bubble
 * label has a single texture that is replaced when the text changes.
 */
package com.symetix.main.androidlib.engine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.symetix.main.androidlib.controls.MyCustomR;
import com.symetix.main.androidlib.controls.SurfaceChangedListener;
import com.symetix.model.MapData;

import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Вид карты. Размер отдаёт слушателю из onSizeChanged (поток UI).
 */
public class GLView extends GLSurfaceView {

	private SurfaceChangedListener listener;

	public GLView(Context context, GLData gldata, SurfaceChangedListener listener, TextureHolder textures) {
		super(context);
		this.listener = listener;
		// false asks for a config without a depth buffer; nothing here uses depth testing.
		setEGLConfigChooser(false);
		setRenderer(new MapRenderer(gldata, context.getResources(), textures));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		listener.SetScreenWH(w, h);
	}

	/**
	 * Карта в координатах камеры, затем пины и пузырь в пикселях экрана.
	 */
	private static class MapRenderer implements GLSurfaceView.Renderer {

		private GLData gldata;
		private Resources res;
		private TextureHolder textures;
		/** id ресурса -> {текстура, ширина, высота} */
		private HashMap<Integer, int[]> images = new HashMap<Integer, int[]>();
		private String labelText;
		private int[] label;
		private FloatBuffer quad = DrawData.newBuffer(8);
		private FloatBuffer quadTex = DrawData.newBuffer(8);

		MapRenderer(GLData gldata, Resources res, TextureHolder textures) {
			this.gldata = gldata;
			this.res = res;
			this.textures = textures;
			// Texture corners in the same order as drawQuad's strip vertices: top-left,
			// bottom-left, top-right, bottom-right.
			quadTex.put(new float[] { 0, 0, 0, 1, 1, 0, 1, 1 }).flip();
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// A new surface has a new GL context with no textures, so the caches are dropped and
			// images upload again on demand.
			images.clear();
			label = null;
			labelText = null;
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
			gl.glViewport(0, 0, w, h);
		}

		public void onDrawFrame(GL10 gl) {
			float[] bg = gldata.data.backgroundcolor;
			gl.glClearColor(bg[0], bg[1], bg[2], bg[3]);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			synchronized (gldata) {
				if (gldata.cam == null) return;
				MapData map = gldata.mapdata;
				int level = map.getCurrentFloorNum();
				Camera c = gldata.cam[level];
				DrawData d = gldata.data;
				// Half the visible extent in map units: a 480 px wide screen at zoom 2 shows 240
				// units, 120 on each side of c.x.
				float hw = c.screenWidth / 2f / c.zoom, hh = c.screenHeight / 2f / c.zoom;
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadIdentity();
				// Bottom and top are swapped so y grows downward, matching the controller's
				// screen-to-map formula.
				gl.glOrthof(c.x - hw, c.x + hw, c.y + hh, c.y - hh, -1, 1);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
				draw(gl, GL10.GL_TRIANGLES, d.vertextodrawTR, d.colorsTR);
				gl.glLineWidth(1);
				draw(gl, GL10.GL_LINES, d.linesvertex, d.linescoord);
				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
				// The route uses one fixed color, so the color array is off; limit/2 turns floats
				// into 2D vertices.
				if (d.enablegraph && d.routevertex.limit() > 0) {
					gl.glLineWidth(4);
					gl.glColor4f(0.9f, 0.1f, 0.1f, 1);
					gl.glVertexPointer(2, GL10.GL_FLOAT, 0, d.routevertex);
					gl.glDrawArrays(GL10.GL_LINES, 0, d.routevertex.limit() / 2);
				}

				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadIdentity();
				// The second projection maps one unit to one pixel with the origin at top-left, so
				// the quads below are placed in screen pixels.
				gl.glOrthof(0, c.screenWidth, c.screenHeight, 0, -1, 1);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glEnable(GL10.GL_BLEND);
				// Source factor GL_ONE treats texture colors as premultiplied by alpha.
				gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTex);
				gl.glColor4f(1, 1, 1, 1);
				int ms = map.magicsize;
				MyCustomR r = gldata.myR;
				Bubble[] pins = { gldata.bubblefromhere, gldata.bubbletohere };
				int[] pinImages = { r.pin_red, r.pin_blue };
				for (int i = 0; i < 2; i++) {
					Bubble b = pins[i];
					if (b.needshowbubble && b.level == level) {
						int[] t = image(gl, pinImages[i]);
						// Pin height is ms and its width keeps the bitmap's aspect ratio, with the
						// bottom centre on the anchor: ms 40 and a 30x60 image give a 20 px wide
						// quad.
						float w = ms * t[1] / (float) t[2];
						drawQuad(gl, t[0], sx(c, b.x) - w / 2, sy(c, b.y) - ms, w, ms);
					}
				}
				Bubble b = gldata.bubble;
				if (b.needshowbubble && b.level == level) {
					// Same layout that ProcessClick hit-tests: left cap, a 4*ms background, right
					// cap, and an info icon over the right part of the background, with the top ms
					// above the anchor.
					float ax = sx(c, b.x), top = sy(c, b.y) - ms;
					drawQuad(gl, image(gl, r.bubble_left)[0], ax - 3 * ms, top, ms, ms);
					drawQuad(gl, image(gl, r.bubble_background)[0], ax - 2 * ms, top, 4 * ms, ms);
					drawQuad(gl, image(gl, r.bubble_right)[0], ax + 2 * ms, top, ms, ms);
					drawQuad(gl, image(gl, r.bubble_info_ns)[0], ax + ms, top, ms, ms);
					int[] t = label(gl, map.strings[map.destinations[b.dest].getNameId()]);
					// The label is 0.8*ms tall, its width follows the aspect ratio but is capped
					// at 3*ms, and it is centred half an ms left of the anchor: ms 40 and a 200x30
					// bitmap give h 32 and w min(120, 213) = 120.
					float h = ms * 0.8f, w = Math.min(3 * ms, h * t[1] / t[2]);
					drawQuad(gl, t[0], ax - 0.5f * ms - w / 2, top + 0.1f * ms, w, h);
				}
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glDisable(GL10.GL_BLEND);
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			}
		}

		private static float sx(Camera c, float x) {
			return (x - c.x) * c.zoom + c.screenWidth / 2f;
		}

		private static float sy(Camera c, float y) {
			return (y - c.y) * c.zoom + c.screenHeight / 2f;
		}

		private static void draw(GL10 gl, int mode, FloatBuffer v, FloatBuffer col) {
			if (v.limit() == 0) return;
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, v);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, col);
			gl.glDrawArrays(mode, 0, v.limit() / 2);
		}

		private void drawQuad(GL10 gl, int tex, float x, float y, float w, float h) {
			quad.clear();
			quad.put(new float[] { x, y, x, y + h, x + w, y, x + w, y + h }).flip();
			gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quad);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}

		private int[] image(GL10 gl, int id) {
			int[] t = images.get(id);
			if (t == null) {
				t = upload(gl, BitmapFactory.decodeResource(res, id));
				images.put(id, t);
			}
			return t;
		}

		/** одна текстура подписи, меняется вместе с текстом */
		private int[] label(GL10 gl, String text) {
			if (!text.equals(labelText)) {
				// Only one label texture exists at a time; the previous one is deleted before the
				// next upload.
				if (label != null) gl.glDeleteTextures(1, label, 0);
				label = upload(gl, textures.getLabel(text));
				labelText = text;
			}
			return label;
		}

		/**
		 * Returns {texture name, width, height}; clamping stops wrap-around sampling at the quad
		 * borders.
		 */
		private static int[] upload(GL10 gl, Bitmap bmp) {
			int[] t = new int[3];
			gl.glGenTextures(1, t, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, t[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
			t[1] = bmp.getWidth();
			t[2] = bmp.getHeight();
			return t;
		}
	}
}
