/*
 * A polyline whose closed flag and type come from the caller, while the stream gives style, a
 * point count and that many x, y int pairs.
 */
package com.symetix.model.geometry;

import com.symetix.io.basictypes.DataReader;

import java.io.IOException;
import java.io.InputStream;

public class Stroke {

	public boolean closed;
	public byte type;
	public short style;
	public int[] x, y;

	public static Stroke read(boolean closed, byte type, InputStream in) throws IOException {
		Stroke s = new Stroke();
		s.closed = closed;
		s.type = type;
		s.style = DataReader.readShort(in);
		short n = DataReader.readShort(in);
		s.x = new int[n];
		s.y = new int[n];
		for (int i = 0; i < n; i++) {
			s.x[i] = DataReader.readInt(in);
			s.y[i] = DataReader.readInt(in);
		}
		return s;
	}

}
