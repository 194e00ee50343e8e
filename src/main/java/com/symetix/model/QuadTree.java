/*
 * Spatial index for hit tests on map polygons. The constructor inserts each polygon by its
 * bounding box into QuadTreeChild nodes covering 0..width by 0..height, and selection walks only
 * the nodes whose bounds hold the point. Nodes store indices, so selectElement needs the same
 * array the tree was built from.
 */
package com.symetix.model;

import com.symetix.model.geometry.Polygon;

public class QuadTree {

	private static final int MAX_DEPTH = 6;

	private QuadTreeChild root;

	public QuadTree(Polygon[] polygons, int width, int height) {
		root = new QuadTreeChild(0, 0, width, height);
		for (int i = 0; i < polygons.length; i++) add(root, 0, i, polygons[i]);
	}

	// the polygon goes to the deepest node whose bounds hold its bbox
	private void add(QuadTreeChild node, int depth, int index, Polygon p) {
		// Below depth 6 a node may split; at depth 6, or when no child holds the whole box, the
		// index stays in the current node.
		if (depth < MAX_DEPTH) {
			if (node.childs == null) {
				int mx = (node.minX + node.maxX) / 2;
				int my = (node.minY + node.maxY) / 2;
				node.childs = new QuadTreeChild[] {
						new QuadTreeChild(node.minX, node.minY, mx, my),
						new QuadTreeChild(mx, node.minY, node.maxX, my),
						new QuadTreeChild(node.minX, my, mx, node.maxY),
						new QuadTreeChild(mx, my, node.maxX, node.maxY) };
			}
			for (QuadTreeChild c : node.childs) {
				if (c.contains(p.minX, p.minY, p.maxX, p.maxY)) {
					add(c, depth + 1, index, p);
					return;
				}
			}
		}
		node.items.add(index);
	}

	public int selectElement(int zoom, int x, int y, Polygon[] polygons, boolean onlyDestinations) {
		return select(root, x, y, polygons, onlyDestinations, -1);
	}

	private int select(QuadTreeChild node, int x, int y, Polygon[] polygons, boolean onlyDestinations, int best) {
		// A node that does not hold the point returns best unchanged, which skips its whole
		// subtree.
		if (!node.contains(x, y)) return best;
		for (int i : node.items) {
			// Where polygons overlap the highest index wins, e.g. a point inside polygons 0 and 2
			// gives 2; with onlyDestinations, polygons with a negative destIndex are skipped.
			if (i > best && !(onlyDestinations && polygons[i].destIndex < 0) && polygons[i].contains(x, y)) best = i;
		}
		if (node.childs != null) {
			for (QuadTreeChild c : node.childs) best = select(c, x, y, polygons, onlyDestinations, best);
		}
		return best;
	}

}
