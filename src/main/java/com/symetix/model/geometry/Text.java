/*
 * A map label: int x and y, then a style and a string id read as shorts, in that order.
 */
package com.symetix.model.geometry;

import com.symetix.io.basictypes.DataReader;

import java.io.IOException;
import java.io.InputStream;

public class Text {

	public int x, y;
	public short style, stringId;

	public static Text read(InputStream in) throws IOException {
		Text t = new Text();
		t.x = DataReader.readInt(in);
		t.y = DataReader.readInt(in);
		t.style = DataReader.readShort(in);
		t.stringId = DataReader.readShort(in);
		return t;
	}

}
