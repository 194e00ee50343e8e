/*
 * Colours for the NS, S and H states, read as six RGBA values: the three fills first, then the
 * three strokes.
 */
package com.symetix.model.geometry;

import com.symetix.io.basictypes.DataReader;

import java.io.IOException;
import java.io.InputStream;

public class PolygonStyle {

	public int fillNS, fillS, fillH, strokeNS, strokeS, strokeH;

	public static PolygonStyle read(InputStream in) throws IOException {
		PolygonStyle s = new PolygonStyle();
		s.fillNS = DataReader.readColorRGBA(in);
		s.fillS = DataReader.readColorRGBA(in);
		s.fillH = DataReader.readColorRGBA(in);
		s.strokeNS = DataReader.readColorRGBA(in);
		s.strokeS = DataReader.readColorRGBA(in);
		s.strokeH = DataReader.readColorRGBA(in);
		return s;
	}

}
