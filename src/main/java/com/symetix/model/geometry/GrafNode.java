/*
 * A routing graph node read from a stream: floor, x and y, node type, then a count and that many
 * pairs of linked node number and link length.
 */
package com.symetix.model.geometry;

import com.symetix.io.basictypes.DataReader;

import java.io.IOException;
import java.io.InputStream;

public class GrafNode {

	public short floor, node_type;
	public int x, y;
	public short[] linked;
	public int[] linkLength;

	public int getLength() {
		return linked.length;
	}

	public static GrafNode read(InputStream in) throws IOException {
		GrafNode g = new GrafNode();
		g.floor = DataReader.readShort(in);
		g.x = DataReader.readInt(in);
		g.y = DataReader.readInt(in);
		g.node_type = DataReader.readShort(in);
		short n = DataReader.readShort(in);
		// linked and linkLength are parallel arrays of the same length n; getLength reports that
		// length.
		g.linked = new short[n];
		g.linkLength = new int[n];
		for (int i = 0; i < n; i++) {
			g.linked[i] = DataReader.readShort(in);
			g.linkLength[i] = DataReader.readInt(in);
		}
		return g;
	}

}
