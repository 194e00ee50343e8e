/*
 * A vector from the from point to the to point; Norm leaves a zero-length vector unchanged, and
 * Scal is the dot product.
 */
package com.symetix.model.geometry.math;

public class mVector {

	public double x, y;

	public mVector(mPoint to, mPoint from) {
		x = to.x - from.x;
		y = to.y - from.y;
	}

	public void Norm() {
		double len = Math.sqrt(x * x + y * y);
		if (len > 0) {
			x /= len;
			y /= len;
		}
	}

	public double Scal(mVector v) {
		return x * v.x + y * v.y;
	}

}
