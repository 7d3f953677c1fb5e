/*
 * Fills a fixed 61.3 × 19.3 dp rounded rectangle at the view's top-left. It is red until
 * setPaintColor changes the colour and triggers a redraw.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.soldatra.clicksmartapp.common.ResourceHelper;

public class RoundRect extends View
{
    private RectF rect;
    private Paint paint;

    public RoundRect(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        rect = new RectF(0f, 0f, ResourceHelper.dpToPx(61.3f, context), ResourceHelper.dpToPx(19.3f, context));
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The corner radii differ per axis, 1.5 dp horizontally and 4 dp vertically, and are
        // converted on each draw.
        canvas.drawRoundRect(rect, ResourceHelper.dpToPx(1.5f, getContext()), ResourceHelper.dpToPx(4.0f, getContext()), paint);
    }

    public void setPaintColor(int color)
    {
        paint.setColor(color);
        invalidate();
    }
}
