/*
 * A LinearLayout that consumes every touch event reaching its own onTouchEvent. Touches that its
 * children leave unhandled therefore stop at the bar and do not pass to the views behind it.
 */
package com.welberex.directsearch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class BottomBarLayout extends LinearLayout {
    public BottomBarLayout(Context context) {
        super(context);
    }

    public BottomBarLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only this constructor forces horizontal orientation.
        setOrientation(HORIZONTAL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return true;
    }
}
