/*
 * WebView that passes over-scroll callbacks and every touch event to one optional
 * OnOverScrollListener while keeping the normal WebView behaviour. The listener hears about an
 * over-scroll after super.onOverScrolled has run, and about a touch before super.onTouchEvent
 * handles it. With no listener set, it acts as a plain WebView. Each constructor only passes its
 * arguments to the matching WebView constructor.
 */
package com.dg.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class MyOverScrollWebView extends WebView {

	OnOverScrollListener overScrollListener;

	@Override
	protected void onOverScrolled(int scrollX, int scrollY,
			boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		if (overScrollListener != null) {
			overScrollListener.onOverScroll(scrollX, scrollY, clampedX, clampedY);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(overScrollListener!=null ){
			overScrollListener.onTouch(ev);
		}
		// onTouch returns nothing, so the listener cannot consume the touch; the WebView still
		// handles every event.
		return super.onTouchEvent(ev);
	}

	public void setOnOverScrolledListener(OnOverScrollListener listener) {
		overScrollListener = listener;
	}

	public MyOverScrollWebView(Context context) {
		super(context);
	}
	
	public MyOverScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyOverScrollWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyOverScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("deprecation")
    public MyOverScrollWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }
}
