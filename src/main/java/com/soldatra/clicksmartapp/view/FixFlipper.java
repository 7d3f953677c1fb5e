package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper of the floor plan screen, kept under its own name for the layouts.
 */
public class FixFlipper extends ViewFlipper {

    public FixFlipper(Context context) {
        super(context);
    }

    public FixFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
