/*
 * A text style made of a colour read as RGBA followed by a short size, in that order.
 */
package com.symetix.model.geometry;

import com.symetix.io.basictypes.DataReader;

import java.io.IOException;
import java.io.InputStream;

public class TextStyle {

	public int color;
	public short size;

	public static TextStyle read(InputStream in) throws IOException {
		TextStyle s = new TextStyle();
		s.color = DataReader.readColorRGBA(in);
		s.size = DataReader.readShort(in);
		return s;
	}

}
