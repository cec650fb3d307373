/*
 * A WebView that reports a scroll change with unchanged positions on every touch-down, so
 * onScrollChanged runs each time the user touches the page.
 */
package com.jalvonex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class HATWebView extends WebView {

    public HATWebView(Context context) {
        super(context);
    }

    public HATWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HATWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // The old and new positions are equal, so the call marks the touch without any
            // movement. The event is then passed on unchanged.
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }

        return super.onTouchEvent(e);
    }

}
