/*
 * Callbacks that MyOverScrollWebView makes on each over-scroll and each touch event.
 */
package com.dg.ui;

import android.view.MotionEvent;

public interface OnOverScrollListener {
	public void onOverScroll(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
	public void onTouch(MotionEvent ev);
}
