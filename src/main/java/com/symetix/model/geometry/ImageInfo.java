/*
 * A rectangle of four shorts, x, y, w and h, read from the stream in that order.
 */
package com.symetix.model.geometry;

import com.symetix.io.basictypes.DataReader;

import java.io.IOException;
import java.io.InputStream;

public class ImageInfo {

	public short x, y, w, h;

	public static ImageInfo read(InputStream in) throws IOException {
		ImageInfo ii = new ImageInfo();
		ii.x = DataReader.readShort(in);
		ii.y = DataReader.readShort(in);
		ii.w = DataReader.readShort(in);
		ii.h = DataReader.readShort(in);
		return ii;
	}

}
