/*
 * A line style made of a colour read as RGBA followed by a short width, in that order.
 */
package com.symetix.model.geometry;

import com.symetix.io.basictypes.DataReader;

import java.io.IOException;
import java.io.InputStream;

public class LineStyle {

	public int strokeNS_RGBA;
	public short width;

	public static LineStyle read(InputStream in) throws IOException {
		LineStyle s = new LineStyle();
		s.strokeNS_RGBA = DataReader.readColorRGBA(in);
		s.width = DataReader.readShort(in);
		return s;
	}

}
