/*
 * Draws four equal-width bars, the one matching the current mode at full opacity and the rest at
 * alpha 90. It maps a finger lift to a mode from 1 to 4 and reports it to the listener. Touch does
 * not change the drawn mode: the listener has to call setMode, which redraws. A mode outside 1 to
 * 4 leaves every bar faded.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Four side-by-side fields for the heat modes 1 (off) to 4 (high), coloured as in the schedule
 * view. A tap reports the mode to the listener; the chosen one is drawn solid, the others faded.
 */
public class HeatModePickerView extends View {

    public interface HeatModeChangeListener {
        void onModeChanged(int mode);
    }

    /**
     * Index i holds the colour of mode i + 1.
     */
    private static final int[] COLORS = {Color.rgb(120, 160, 200), Color.rgb(240, 200, 60),
            Color.rgb(240, 140, 40), Color.rgb(220, 50, 40)};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mode = 1;
    private HeatModeChangeListener listener;

    public HeatModePickerView(Context context) {
        super(context);
    }

    public HeatModePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public void setOnHeatModeChangeListener(HeatModeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() / (float) COLORS.length;
        for (int i = 0; i < COLORS.length; i++) {
            paint.setColor(COLORS[i]);
            paint.setAlpha(i + 1 == mode ? 255 : 90);
            // Each bar is inset 2 px on both sides, leaving a 4 px gap between neighbours.
            canvas.drawRect(i * width + 2, 0, (i + 1) * width - 2, getHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            // With width 400, x = 250 gives (int) (0.625 * 4) = 2, reported as mode 3. An x beyond
            // either edge, as when a drag ends outside, is clamped to mode 1 or 4.
            int field = (int) (event.getX() / getWidth() * COLORS.length);
            listener.onModeChanged(Math.max(0, Math.min(field, COLORS.length - 1)) + 1);
        }
        // True for every action, DOWN included, so the view keeps receiving the gesture until its
        // UP.
        return true;
    }
}
