package com.dg.ui;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyOverScrollWebViewTest {

    @Test
    public void listenerGetsOverscrollAndTouchesAndNoneIsFine() {
        MyOverScrollWebView view = new MyOverScrollWebView(RuntimeEnvironment.getApplication());
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        view.onOverScrolled(0, -40, false, true);
        view.dispatchTouchEvent(down);

        List<String> seen = new ArrayList<>();
        view.setOnOverScrolledListener(new OnOverScrollListener() {
            @Override
            public void onOverScroll(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                seen.add(scrollX + "," + scrollY + "," + clampedX + "," + clampedY);
            }

            @Override
            public void onTouch(MotionEvent ev) {
                seen.add("touch " + ev.getAction());
            }
        });
        view.onOverScrolled(0, -40, false, true);
        view.dispatchTouchEvent(down);
        assertEquals(List.of("0,-40,false,true", "touch 0"), seen);
    }
}
