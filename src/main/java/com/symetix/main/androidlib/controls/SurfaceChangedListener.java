/*
 * Receives a pair of ints: GLView sends its size, SwitchToFloor sends the floor number and 0.
 */
package com.symetix.main.androidlib.controls;

public interface SurfaceChangedListener {
	void SetScreenWH(int width, int height);
}
