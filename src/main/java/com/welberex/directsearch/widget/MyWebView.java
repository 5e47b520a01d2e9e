/*
 * A Tencent X5 WebView that keeps clicked links inside itself and reports vertical drags to a
 * ScrollChangedCallback. Touch events pass through a GestureDetector in onInterceptTouchEvent
 * before normal handling. Only onDown and onScroll do any work, and every gesture method returns
 * false, so the detector never consumes an event.
 */
package com.welberex.directsearch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class MyWebView extends WebView implements GestureDetector.OnGestureListener {

    private GestureDetector gestureDetector;
    private ScrollChangedCallback scrollCallback;
    private float lastRawY;

    private WebViewClient linkClient = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Loads each requested URL in this same view and returns true to mark the request as
            // handled here.
            webView.loadUrl(url);

            return true;
        }
    };

    public MyWebView(Context context) {
        this(context,null);

        setWebViewClient(linkClient);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        this(context, attrs,0);

        setWebViewClient(linkClient);
    }

    public MyWebView(Context context,AttributeSet attrs,int defStyleAttr){
        super(context, attrs, defStyleAttr);

        setWebViewClient(linkClient);

        gestureDetector = new GestureDetector(context,this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Records the finger's raw screen Y at the start of each gesture, for onScroll to compare
        // against.
        lastRawY = e.getRawY();

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float rawY = e2.getRawY();
        boolean up;

        // up means the finger has moved toward the top of the screen since the last recorded
        // event.
        if(lastRawY > rawY){
            up = true;
        }else{
            up = false;
        }

        if (null != scrollCallback) {
            // Reports only when the detector's distance agrees with that direction. A finger
            // moving from raw Y 500 to 480 gives up with distanceY 20, so (0, 20) is passed on; a
            // mismatched pair is dropped.
            if ((up && distanceY > 0) || !up && distanceY < 0) {
                scrollCallback.onScrolled((int) distanceX, (int) distanceY);
            }
        }

        lastRawY = rawY;

        return  false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public interface ScrollChangedCallback{
        void onScrolled(int disX,int disY);
    }

    public void setOnScrollChangedCallback(ScrollChangedCallback callback){
        this.scrollCallback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);

        return super.onInterceptTouchEvent(ev);
    }

}
