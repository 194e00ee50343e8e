/*
 * A map polygon read from a stream: style, destination index, count-prefixed int vertex pairs,
 * then count-prefixed triangle indices. The bounding box is built while reading so that contains
 * and QuadTree can reject far points early.
 */
package com.symetix.model.geometry;

import com.symetix.io.basictypes.DataReader;

import java.io.IOException;
import java.io.InputStream;

public class Polygon {

	public short style;
	public short destIndex;
	public int[] x, y;
	public short[] triangles;
	public int minX, minY, maxX, maxY;

	public static Polygon read(InputStream in) throws IOException {
		Polygon p = new Polygon();
		p.style = DataReader.readShort(in);
		p.destIndex = DataReader.readShort(in);
		short n = DataReader.readShort(in);
		p.x = new int[n];
		p.y = new int[n];
		// With zero vertices the box stays inverted, min above max, so contains rejects every
		// point.
		p.minX = p.minY = Integer.MAX_VALUE;
		p.maxX = p.maxY = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			p.x[i] = DataReader.readInt(in);
			p.y[i] = DataReader.readInt(in);
			p.minX = Math.min(p.minX, p.x[i]);
			p.minY = Math.min(p.minY, p.y[i]);
			p.maxX = Math.max(p.maxX, p.x[i]);
			p.maxY = Math.max(p.maxY, p.y[i]);
		}
		short t = DataReader.readShort(in);
		p.triangles = new short[t];
		for (int i = 0; i < t; i++) p.triangles[i] = DataReader.readShort(in);
		return p;
	}

	// even-odd ray test
	public boolean contains(int px, int py) {
		if (px < minX || px > maxX || py < minY || py > maxY) return false;
		boolean in = false;
		for (int i = 0, j = x.length - 1; i < x.length; j = i++) {
			// An edge counts only when it straddles py, which also keeps y[j] - y[i] from being
			// zero; the double cast keeps the product out of int arithmetic.
			if ((y[i] > py) != (y[j] > py)
					&& px < (double) (x[j] - x[i]) * (py - y[i]) / (y[j] - y[i]) + x[i]) {
				in = !in;
			}
		}
		return in;
	}

}
