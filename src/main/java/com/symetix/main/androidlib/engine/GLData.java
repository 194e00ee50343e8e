package com.symetix.main.androidlib.engine;

import com.symetix.main.androidlib.controls.MyCustomR;
import com.symetix.model.MapData;

/**
 * Всё, что рисует GLView. Менять под synchronized (gldata). mapdata и myR ставит Controller.
 */
public class GLData {
	public Camera[] cam;
	public DrawData data = new DrawData();
	public Bubble bubble = new Bubble(), bubblefromhere = new Bubble(), bubbletohere = new Bubble();
	public MapData mapdata;
	public MyCustomR myR;
}
