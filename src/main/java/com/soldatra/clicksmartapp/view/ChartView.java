/*
 * Holds one chart object and, on each draw, passes it the canvas and the view's rectangle inside
 * the padding; nothing is drawn while the chart is null.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a chart of the chart library over the whole view.
 */
public class ChartView extends View {

    private b.a.a.a_2 chart;
    private final Rect area = new Rect();

    public ChartView(Context context) {
        super(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChart(b.a.a.a_2 chart) {
        this.chart = chart;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (chart != null) {
            // A 200 by 100 view with 10 px of padding on every side gives the rectangle (10, 10,
            // 190, 90).
            area.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            chart.draw(canvas, area);
        }
    }
}
