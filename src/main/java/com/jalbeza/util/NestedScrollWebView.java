package com.jalbeza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;

/**
 * A WebView that passes its vertical scrolling to a nested-scrolling parent (a CoordinatorLayout)
 * while toolbarScroll is true, so the parent can hide and show the toolbar. The
 * NestedScrollingChild methods are the platform View's.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public boolean toolbarScroll;

    private int lastY;
    private int nestedOffsetY;
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!toolbarScroll) {
            return super.onTouchEvent(ev);
        }
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int y = (int) ev.getY();
        event.offsetLocation(0, nestedOffsetY);
        boolean result;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                result = super.onTouchEvent(event);
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                int dy = lastY - y;
                // The parent may take part of the move first (showing or hiding the toolbar).
                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                    dy -= scrollConsumed[1];
                    event.offsetLocation(0, -scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                lastY = y - scrollOffset[1];
                int oldScrollY = getScrollY();
                result = super.onTouchEvent(event);
                int scrolled = getScrollY() - oldScrollY;
                // What the page could not scroll goes back to the parent.
                if (dispatchNestedScroll(0, scrolled, 0, dy - scrolled, scrollOffset)) {
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                    lastY -= scrollOffset[1];
                }
                break;
            default:
                result = super.onTouchEvent(event);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    stopNestedScroll();
                }
                break;
        }
        event.recycle();
        return result;
    }
}
