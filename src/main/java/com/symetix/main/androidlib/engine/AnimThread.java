/*
 * A daemon thread, started by its own constructor, checks the controller's refresh flag about
 * every 30 ms and asks the view for one frame when it is set, so many changes between checks cost
 * one render. The touch methods run on the caller's thread and turn one-finger gestures into Move
 * or ProcessClick calls.
 */
package com.symetix.main.androidlib.engine;

import android.view.MotionEvent;

import com.symetix.main.androidlib.controls.Controller;

/**
 * Перерисовывает вид, когда controller.needrefresh, и разбирает касания одним пальцем.
 */
public class AnimThread extends Thread {

	private Controller controller;
	private volatile GLView view;
	private volatile boolean running = true;
	private int downX, downY, lastX, lastY;
	private boolean moved;

	public AnimThread(Controller controller, GLView view) {
		this.controller = controller;
		this.view = view;
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		while (running) {
			if (controller.needrefresh) {
				// Cleared before rendering, so a change made meanwhile sets it again and gets its
				// own frame.
				controller.needrefresh = false;
				view.requestRender();
			}
			try {
				sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void stopIt() {
		running = false;
	}

	public void ChangeView(GLView v) {
		view = v;
	}

	/** поток UI: сдвиг больше 10 px - перетаскивание, иначе отпускание - нажатие */
	public void ProcessClickEvent(int x, int y, MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A squared distance over 100 means more than 10 px; after that, dragging stays on
			// until the next press.
			if (moved || (x - downX) * (x - downX) + (y - downY) * (y - downY) > 100) {
				moved = true;
				controller.Move(x - lastX, y - lastY);
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) controller.ProcessClick(x, y);
			break;
		}
	}

	/** оставшийся палец после щипка: следующий сдвиг считается от него, нажатия не будет */
	public void ProcessSecondFinger(int x, int y) {
		lastX = x;
		lastY = y;
		moved = true;
	}
}
