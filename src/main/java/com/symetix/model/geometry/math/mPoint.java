/*
 * A point in doubles; Equal compares both coordinates within 1e-9.
 */
package com.symetix.model.geometry.math;

public class mPoint {

	public double x, y;

	public mPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public boolean Equal(mPoint p) {
		return Math.abs(x - p.x) < 1e-9 && Math.abs(y - p.y) < 1e-9;
	}

}
