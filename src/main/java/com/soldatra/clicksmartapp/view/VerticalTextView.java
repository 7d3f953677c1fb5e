/*
 * Measures with the width and height specs swapped and then swaps the measured size back, so the
 * box fits text laid along its height. onDraw draws the text layout on a turned canvas instead of
 * calling TextView's own drawing.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView turned by 90 degrees, read from bottom to top.
 */
public class VerticalTextView extends TextView {

    public VerticalTextView(Context context) {
        super(context);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        canvas.save();
        // Moving to the bottom edge and then rotating by -90 degrees makes the text's x axis run
        // upward from the bottom-left corner. The padding shift that follows applies in that
        // turned frame.
        canvas.translate(0, getHeight());
        canvas.rotate(-90);
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }
}
