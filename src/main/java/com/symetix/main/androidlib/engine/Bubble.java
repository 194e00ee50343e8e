package com.symetix.main.androidlib.engine;

/**
 * Пузырь или пин на карте: x, y - точка привязки в координатах карты, level - этаж.
 */
public class Bubble {
	public boolean needshowbubble;
	public int dest = -1, level;
	public float x, y;
}
