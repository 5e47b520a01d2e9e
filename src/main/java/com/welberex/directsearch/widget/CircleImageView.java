/*
 * Draws the ImageView's content clipped to a circle centred in the view, with a radius of half the
 * shorter side. The clip path is built once on the first draw and reused afterwards. The canvas is
 * saved and restored around the clipped draw.
 */
package com.welberex.directsearch.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

@SuppressLint("AppCompatCustomView")
public class CircleImageView extends ImageView {
    private PaintFlagsDrawFilter drawFilter = null;
    private Path clipPath = null;

    public CircleImageView(Context context) {
        super(context);

        initView(context);
    }

    public CircleImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public CircleImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context){
        // Clears no paint flags and adds anti-aliasing and bitmap filtering to each paint while
        // the filter is set.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        if(null == clipPath){
            clipPath = new Path();

            // A 200 by 100 view gives centre (100, 50) and radius 50; the path keeps the size seen
            // at the first draw.
            clipPath.addCircle(w/2f,h/2f,Math.min(w/2f,h/2f), Path.Direction.CCW);
            clipPath.close();
        }

        int st = canvas.save();

        canvas.setDrawFilter(drawFilter);

        canvas.clipPath(clipPath, Region.Op.INTERSECT);

        super.onDraw(canvas);

        // Restoring drops both the clip and the draw filter, so later drawing on this canvas is
        // not affected by them.
        canvas.restoreToCount(st);
    }

}
