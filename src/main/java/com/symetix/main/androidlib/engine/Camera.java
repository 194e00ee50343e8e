package com.symetix.main.androidlib.engine;

/**
 * x, y - точка карты в центре экрана, zoom - пикселей экрана на единицу карты.
 */
public class Camera {
	public float x, y, zoom = 1;
	public int screenWidth, screenHeight;
}
