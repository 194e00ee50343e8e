/*
 * A FrameLayout that shows one child by index and hides every other child with GONE. Moving to a
 * higher index plays the left-out/left-in pair, and moving to a lower one plays the right pair.
 * The first call, or repeating the current index, switches without animation.
 */
package com.symetix.main.androidlib.megacontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * держит панели экранов (дочерние view), показывает одну из них
 */
public class DisplayControl extends FrameLayout {
	private Animation leftIn, leftOut, rightIn, rightOut;
	private int current = -1;

	public DisplayControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAnimations(Animation leftIn, Animation leftOut, Animation rightIn, Animation rightOut) {
		this.leftIn = leftIn;
		this.leftOut = leftOut;
		this.rightIn = rightIn;
		this.rightOut = rightOut;
	}

	public void showPanel(int index) {
		// index must name an existing child, since the animated branch calls methods on it.
		View next = getChildAt(index);
		if (current >= 0 && current != index) {
			View old = getChildAt(current);
			if (index > current) {
				old.startAnimation(leftOut);
				next.startAnimation(leftIn);
			} else {
				old.startAnimation(rightOut);
				next.startAnimation(rightIn);
			}
		}
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(i == index ? VISIBLE : GONE);
		}
		current = index;
	}
}
