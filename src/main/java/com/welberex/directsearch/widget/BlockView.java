/*
 * A plain View that serves as a gesture listener. Of the gesture callbacks, only a single tap does
 * anything: it is forwarded to the registered LayoutClickListener. Down, scroll and fling report
 * that they are unhandled. The view creates no GestureDetector itself, so these callbacks run only
 * when some detector is given this view as its listener.
 */
package com.welberex.directsearch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

public class BlockView extends View implements GestureDetector.OnGestureListener {

    private LayoutClickListener listener;

    public BlockView(Context context) {
        super(context);
    }

    public BlockView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BlockView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A listener must have been set through setOnLayoutClickListener first; returning true
        // marks the tap as consumed.
        listener.onLayoutClick();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public interface LayoutClickListener{
        void onLayoutClick();
    }

    public void setOnLayoutClickListener(LayoutClickListener listener){
        this.listener = listener;
    }

}
