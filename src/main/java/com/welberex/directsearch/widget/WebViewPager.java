/*
 * Touches are handled by where the gesture starts. dispatchTouchEvent decides on ACTION_DOWN
 * whether the gesture began outside the current page and keeps that decision until the next
 * ACTION_DOWN. Inside the page, normal dispatch runs; outside it, events go only to the tap
 * detector and the pager's own onTouchEvent. isCanScroll gates both intercepting and dragging.
 */
package com.welberex.directsearch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the browser windows. Swiping is only on in multi-window mode (setIsCanScroll), where
 * the pager is shown scaled down (setFullScreen(false)); a tap there outside the current page
 * reports onLayoutClick, while a drag outside it still moves between pages.
 */
public class WebViewPager extends ViewPager {
    private boolean isCanScroll = true;
    private boolean fullScreen = true;
    // Whether the current gesture started outside the current page in multi-window mode.
    private boolean outsidePage;
    private OnLayoutClickListener layoutClickListener;
    /**
     * Fed only gestures that start outside the page. Because it sees the whole gesture, a drag is
     * not reported as a tap.
     */
    private GestureDetector tapDetector;

    public WebViewPager(Context context) {
        super(context);
        init(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (layoutClickListener != null) layoutClickListener.onLayoutClick();
                return true;
            }
        });
    }

    public void setIsCanScroll(boolean isCanScroll) {
        this.isCanScroll = isCanScroll;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setOnLayoutClickListener(OnLayoutClickListener listener) {
        this.layoutClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            outsidePage = !fullScreen && !isOnCurrentPage(ev);
        }
        // In full screen, outsidePage is always false, so the pager behaves like a plain ViewPager
        // apart from the scroll gate.
        if (!outsidePage) return super.dispatchTouchEvent(ev);
        // Outside the page no child gets the gesture: a tap reports the click, a drag pages.
        tapDetector.onTouchEvent(ev);
        // This call skips onInterceptTouchEvent. With isCanScroll off it does not scroll.
        // Returning true keeps the rest of the gesture coming here.
        onTouchEvent(ev);
        return true;
    }

    // At rest the current page fills the pager, so its place on screen is the pager's own,
    // scaled as MainActivity scales it. Screen coordinates work whether the event came through
    // the normal dispatch or was handed on by the parent.
    private boolean isOnCurrentPage(MotionEvent ev) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        float x = ev.getRawX() - location[0];
        float y = ev.getRawY() - location[1];
        // Example: pager width 1000, scaleX 0.6, left edge on screen at 200. A touch at raw x 700
        // gives 500 and is on the page; raw x 850 gives 650, past 600, and is outside.
        return x >= 0 && y >= 0 && x <= getWidth() * getScaleX() && y <= getHeight() * getScaleY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With scrolling off, the pager never takes a gesture from its children.
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onTouchEvent(ev);
    }

    public interface OnLayoutClickListener {
        void onLayoutClick();
    }
}
