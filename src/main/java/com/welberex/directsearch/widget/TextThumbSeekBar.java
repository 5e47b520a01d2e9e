/*
 * A seek bar that draws a percentage label near the thumb on every draw. The label shows the
 * progress plus the absolute value of mix, minus 5, kept between 0% and 100%. Its x position
 * follows the thumb, with an offset that moves from one side to the other across the bar.
 */
package com.welberex.directsearch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.welberex.directsearch.R;

public class TextThumbSeekBar extends AppCompatSeekBar {
    private int textOffset;
    private TextPaint textPaint;
    private int mix = 0;

    public TextThumbSeekBar(@NonNull Context context) {
        this(context,null);
    }

    public TextThumbSeekBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,android.R.attr.seekBarStyle);
    }

    public TextThumbSeekBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        float density = context.getResources().getDisplayMetrics().density;

        // Converts 49dp and 12dp to pixels with rounding; at density 2 these come to 98 and 24.
        textOffset = (int)(49 * density + 0.5f);

        textPaint = new TextPaint();

        textPaint.setColor(getResources().getColor(R.color.littleblack));
        textPaint.setTextSize((int)(12 * density + 0.5f));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String des ;

        int mix = this.mix;

        if(mix < 0){
            mix = mix * -1;
        }

        // With progress 40 and mix -10 the sum is 50, giving "45%"; sums below 5 show 0% and sums
        // above 105 show 100%.
        if(getProgress() + mix < 5){
            des = String.valueOf(0) + "%";
        }else if((getProgress() + mix >= 5) && (getProgress() + mix <= 105)){
            des = String.valueOf(getProgress() + mix - 5) + "%";
        }else{
            des = String.valueOf(100) + "%";
        }

        Rect rect = new Rect();

        textPaint.getTextBounds(des,0,des.length(),rect);

        int left = getPaddingLeft() -getThumbOffset();
        int right = getPaddingRight() - getThumbOffset();

        int barWidth = getWidth() - left -right;

        float fraction = ((float)getProgress()) / getMax();
        // At fraction 0 the text sits half of textOffset right of left, and at fraction 1 it sits
        // half of textOffset left of the far end, which keeps the label away from both ends.
        float x = left + barWidth * fraction + textOffset * (0.5f - fraction);
        // Adds half the text height to the vertical centre so the label's baseline centres it
        // vertically.
        float y = getHeight() / 2f + rect.height() / 2f;

        canvas.drawText(des,x,y,textPaint);
    }

    public void setMix(int mix){
        this.mix = mix;
    }
}
