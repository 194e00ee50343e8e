/*
 * A destination read from a binary stream: the caller passes its index, and the stream gives name
 * id, floor, a count-prefixed array of graph node numbers and the main node, in that order.
 */
package com.symetix.model;

import com.symetix.io.basictypes.DataReader;

import java.io.IOException;
import java.io.InputStream;

public class Destination {

	public short index, nameId, main_node;
	/** int: the activity boxes it as the floor number of setmode */
	public int level_num;
	public short[] graf_nodes;
	public int cattype;

	public short getNameId() {
		return nameId;
	}

	public static Destination read(short index, InputStream in) throws IOException {
		Destination d = new Destination();
		d.index = index;
		d.nameId = DataReader.readShort(in);
		// The short is widened to int, so a negative value stays negative.
		d.level_num = DataReader.readShort(in);
		short n = DataReader.readShort(in);
		d.graf_nodes = new short[n];
		for (int i = 0; i < n; i++) d.graf_nodes[i] = DataReader.readShort(in);
		d.main_node = DataReader.readShort(in);
		return d;
	}

}
