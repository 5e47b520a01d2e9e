/*
 * A RelativeLayout whose vertical scroll is clamped between zero and the height of the child with
 * id toolbar, so scrolling can at most hide that toolbar. computeScroll steps an OverScroller and
 * applies each position through the same clamp.
 */
package com.welberex.directsearch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.welberex.directsearch.R;

public class ScrollLayout extends RelativeLayout {
    private View toolbar;
    private OverScroller scroller;
    private int maxScroll;

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        scroller = new OverScroller(context);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // A child with id toolbar is required, because onSizeChanged reads its height.
        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    public void computeScroll() {
        if(scroller.computeScrollOffset()){
            scrollTo(0,scroller.getCurrY());

            // Invalidating requests another frame, which calls computeScroll again until the
            // scroller finishes.
            invalidate();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The layout scrolls at most the toolbar's height, enough to hide it; the children are
        // measured before this runs, their layout comes after.
        maxScroll = toolbar.getMeasuredHeight();
    }

    @Override
    public void scrollTo(int x, int y) {
        // With maxScroll 120, a request for y 150 becomes 120 and a request for -10 becomes 0.
        if(y < 0)
            y = 0;

        if(y > maxScroll){
            y = maxScroll;
        }

        if(y != getScrollY())
            super.scrollTo(x, y);
    }
}
