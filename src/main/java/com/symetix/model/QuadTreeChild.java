/*
 * One QuadTree node: an inclusive rectangle, children that QuadTree creates on first insert, and
 * the polygon indices kept at this level. Both contains overloads count points on the edges as
 * inside.
 */
package com.symetix.model;

import java.util.ArrayList;

public class QuadTreeChild {

	int minX, minY, maxX, maxY;
	QuadTreeChild[] childs;
	ArrayList<Integer> items = new ArrayList<Integer>();

	QuadTreeChild(int minX, int minY, int maxX, int maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	boolean contains(int x, int y) {
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}

	boolean contains(int x1, int y1, int x2, int y2) {
		return x1 >= minX && x2 <= maxX && y1 >= minY && y2 <= maxY;
	}

}
