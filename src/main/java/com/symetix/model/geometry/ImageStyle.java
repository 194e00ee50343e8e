/*
 * Six strings read in a fixed order, grouped in pairs by the NS, S and H prefixes; dispose sets
 * all six back to null.
 */
package com.symetix.model.geometry;

import com.symetix.io.basictypes.DataReader;

import java.io.IOException;
import java.io.InputStream;

public class ImageStyle {

	public String NSfName, NSimName, SfName, SimName, HfName, HimName;

	public static ImageStyle read(InputStream in) throws IOException {
		ImageStyle s = new ImageStyle();
		s.NSfName = DataReader.readString(in);
		s.NSimName = DataReader.readString(in);
		s.SfName = DataReader.readString(in);
		s.SimName = DataReader.readString(in);
		s.HfName = DataReader.readString(in);
		s.HimName = DataReader.readString(in);
		return s;
	}

	public void dispose() {
		NSfName = NSimName = SfName = SimName = HfName = HimName = null;
	}

}
