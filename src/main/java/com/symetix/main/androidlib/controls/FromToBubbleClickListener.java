package com.symetix.main.androidlib.controls;

/**
 * type 1 - маршрут отсюда, 2 - сюда.
 */
public interface FromToBubbleClickListener {
	void SetFromTo(int type, int dest);
}
