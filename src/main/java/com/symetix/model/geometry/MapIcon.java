/*
 * An icon placed on the map: two int coordinates followed by a short style number, read in that
 * order.
 */
package com.symetix.model.geometry;

import com.symetix.io.basictypes.DataReader;

import java.io.IOException;
import java.io.InputStream;

public class MapIcon {

	public int x, y;
	public short style;

	public static MapIcon read(InputStream in) throws IOException {
		MapIcon m = new MapIcon();
		m.x = DataReader.readInt(in);
		m.y = DataReader.readInt(in);
		m.style = DataReader.readShort(in);
		return m;
	}

}
