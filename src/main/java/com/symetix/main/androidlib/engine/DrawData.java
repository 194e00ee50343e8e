package com.symetix.main.androidlib.engine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Буферы текущего этажа: x,y на вершину и r,g,b,a на вершину; линии и маршрут - пары концов отрезков (GL_LINES).
 */
public class DrawData {
	public boolean enablegraph;
	public float[] backgroundcolor = new float[4];
	public FloatBuffer vertextodrawTR = newBuffer(0), colorsTR = newBuffer(0),
			linesvertex = newBuffer(0), linescoord = newBuffer(0), routevertex = newBuffer(0);

	/** Прямой буфер на floats чисел в родном порядке байт. */
	public static FloatBuffer newBuffer(int floats) {
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}
