/*
 * A tree of destination nodes read depth first: each node is a name id, a type and a child count,
 * followed directly by its children in the same encoding.
 */
package com.symetix.model;

import com.symetix.io.basictypes.DataReader;

import java.io.IOException;
import java.io.InputStream;

public class DestinationNode {

	public short nameId, type;
	private DestinationNode[] childs;

	public DestinationNode[] getChilds() {
		return childs;
	}

	public static DestinationNode read(Destination[] dests, InputStream in) throws IOException {
		DestinationNode node = new DestinationNode();
		node.nameId = DataReader.readShort(in);
		node.type = DataReader.readShort(in);
		short n = DataReader.readShort(in);
		// With a count of zero or less, childs stays null, so callers of getChilds get null rather
		// than an empty array.
		if (n > 0) {
			node.childs = new DestinationNode[n];
			for (int i = 0; i < n; i++) node.childs[i] = read(dests, in);
		}
		return node;
	}

}
