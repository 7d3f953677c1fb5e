/*
 * Adapts CircularSeekBar for callers that want a listener typed to this class, and adds switches
 * for temperature mode and for locking touch without greying. The given listener is wrapped in a
 * base-class listener that hands on this object instead of the base reference.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The small arc of the room list tiles. In temperature mode the arc shows an offset around its
 * middle.
 */
public class CircularSeekBarSmall extends CircularSeekBar {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(CircularSeekBarSmall seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBarSmall seekBar);

        void onStopTrackingTouch(CircularSeekBarSmall seekBar);
    }

    public CircularSeekBarSmall(Context context) {
        super(context);
    }

    public CircularSeekBarSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An overload rather than an override, since its parameter type differs; the base method
     * taking the base listener type can still be called.
     */
    public void setOnSeekArcChangeListener(final OnSeekArcChangeListener listener) {
        super.setOnSeekArcChangeListener(new CircularSeekBar.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(CircularSeekBarSmall.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                listener.onStartTrackingTouch(CircularSeekBarSmall.this);
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                listener.onStopTrackingTouch(CircularSeekBarSmall.this);
            }
        });
    }

    public void setTouchEnable(boolean enabled) {
        // Always passes false for grey, so disabling never fades the arc; enabling still restores
        // full opacity.
        setTouchEnabled(enabled, false);
    }

    public void setShowTempMode(boolean showTempMode) {
        // Read by the base onDraw, which then draws progress outward from the middle of the arc.
        mShowTempMode = showTempMode;
        invalidate();
    }
}
