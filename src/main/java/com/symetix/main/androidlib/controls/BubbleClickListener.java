/*
 * Receives the destination index when the middle of the bubble is tapped.
 */
package com.symetix.main.androidlib.controls;

public interface BubbleClickListener {
	void ViewProfile(int dest);
}
