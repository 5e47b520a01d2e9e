/*
 * An ExpandableListView that draws a floating group header over its rows. On every scroll it maps
 * the first visible row to a group and child, asks an IntCombiner adapter which header mode
 * applies, and lays the header out to match. dispatchDraw then paints the header above the rows.
 * The header must be supplied through setHeader, and onMeasure gives it its size. While the header
 * is pinned, a tap inside it toggles the first visible group instead of reaching the list.
 */
package com.welberex.directsearch.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import app.data.IntCombiner;
import app.data.ViewStateListener;

public class HistoryListView extends ExpandableListView implements AbsListView.OnScrollListener {
    private View headerView;
    /**
     * Header size from the latest onMeasure; both are zero until a header is set and the list is
     * measured.
     */
    private int headerHeight;
    private int headerWidth;
    private boolean headerVisible;
    /**
     * The last mode reported by the adapter; touches on the header are taken over only in pinned
     * mode.
     */
    private int headerMode = IntCombiner.HEADER_HIDDEN;
    private ViewStateListener headerListener;

    public HistoryListView(Context context) {
        this(context,null);
    }

    public HistoryListView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public HistoryListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The list listens to its own scrolling; a scroll listener set later would replace this
        // one and stop header updates.
        setOnScrollListener(this);
    }

    private void updateHeader(int groupPosition,int childPosition){
        // With no adapter, or with an adapter that is not an IntCombiner, the header state stays
        // as it was.
        if(null == getExpandableListAdapter())
            return;

        if(getExpandableListAdapter() instanceof IntCombiner){
            headerMode = ((IntCombiner)getExpandableListAdapter()).getHeaderMode(groupPosition,childPosition);

            // 1: header hidden, 2: header pushed up by the next group, 3: header pinned at the top
            switch (headerMode){
                case IntCombiner.HEADER_HIDDEN:
                    headerVisible = false;

                    break;
                case IntCombiner.HEADER_PUSHED_UP:
                    if(null != headerListener)
                        headerListener.onViewStateChanged(headerView, groupPosition, isGroupExpanded(groupPosition));

                    View childView = getChildAt(0);

                    int top = 0;

                    // When the first row's bottom is above the header's height, the header moves
                    // up by the difference. A bottom at 30 with a header 50 tall gives a top of
                    // -20.
                    if(childView.getBottom() < headerHeight){
                        top = childView.getBottom() - headerHeight;
                    }

                    headerView.measure(MeasureSpec.makeMeasureSpec(headerWidth,MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(headerHeight,MeasureSpec.EXACTLY));
                    headerView.layout(0,top,headerWidth,top + headerHeight);

                    headerVisible = true;

                    break;
                case IntCombiner.HEADER_PINNED:
                    if(null != headerListener)
                        headerListener.onViewStateChanged(headerView, groupPosition, isGroupExpanded(groupPosition));

                    headerView.measure(MeasureSpec.makeMeasureSpec(headerWidth,MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(headerHeight,MeasureSpec.EXACTLY));
                    headerView.layout(0,0,headerWidth,headerHeight);

                    headerVisible = true;

                    break;
            }
        }
    }

    public void setHeader(View view,ViewStateListener listener){
        this.headerView = view;
        this.headerListener = listener;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if(headerVisible){
            // Drawing after super places the header over the rows, using the bounds last set by
            // updateHeader or onLayout.
            drawChild(canvas,headerView,getDrawingTime());
        }
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public void onLayout(boolean changed, int l, int u, int r, int b) {
        super.onLayout(changed, l, u, r, b);

        if(null != headerView){
            // Puts the header back at the top on each layout; the next scroll callback may move it
            // again.
            headerView.layout(0,0,headerWidth,headerHeight);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(null != headerView){
            // Measured with the list's own specs; the result fixes headerWidth and headerHeight
            // for every later header layout.
            measureChild(headerView,widthMeasureSpec,heightMeasureSpec);

            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Turns the flat position of the first visible row into a packed group and child position;
        // for a group row the child part is -1.
        long packedPosition = getExpandableListPosition(firstVisibleItem);

        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

        updateHeader(groupPosition,childPosition);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            if(headerVisible){
                // In pinned mode the header sits at (0, 0), so its own drawing rect lines up with
                // the list's touch coordinates.
                Rect rect = new Rect();
                headerView.getDrawingRect(rect);

                if(rect.contains((int)ev.getX(),(int)ev.getY()) && headerMode == IntCombiner.HEADER_PINNED){
                    // Intercepting the down sends the rest of this gesture to onTouchEvent here
                    // rather than to a row.
                    return true;
                }
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        if(headerVisible){
            Rect rect = new Rect();
            headerView.getDrawingRect(rect);

            switch (ev.getAction()){
                case MotionEvent.ACTION_DOWN:
                    if(rect.contains((int)ev.getX(),(int)ev.getY()))
                        return true;
                    break;
                case MotionEvent.ACTION_UP:
                    int group = ExpandableListView.getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));

                    if(rect.contains((int)ev.getX(),(int)ev.getY()) && headerMode == IntCombiner.HEADER_PINNED){
                        if(isGroupExpanded(group)){
                            collapseGroup(group);
                        }else{
                            expandGroup(group);
                        }

                        return true;
                    }

                    break;
            }
        }

        return super.onTouchEvent(ev);
    }

}
