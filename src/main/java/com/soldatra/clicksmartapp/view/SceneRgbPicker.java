/*
 * Wraps a scene listener in a ColorPickerView listener, so both the changing colour and the
 * finally picked colour arrive through the one onColorChanged call.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The colour wheel of the scene editor: a ColorPickerView whose listener only hears colour
 * changes.
 */
public class SceneRgbPicker extends ColorPickerView {

    public interface OnSceneRgbPickerColorChangeListener {
        void onColorChanged(int color);
    }

    public SceneRgbPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call replaces the earlier wrapper. The given listener is called directly, so it must
     * not be null.
     */
    public void setOnSceneRgbPickerColorChangeListener(final OnSceneRgbPickerColorChangeListener listener) {
        setOnColorChangeListner(new OnColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                listener.onColorChanged(color);
            }

            @Override
            public void onColorPicked(int color) {
                listener.onColorChanged(color);
            }
        });
    }
}
