package com.soldatra.clicksmartapp.callback;

import android.view.MotionEvent;
import android.view.View;

/**
 * Callbacks for click, raw touch and long-click events on an item, each given the item's position.
 */
public interface ItemTouchListener {
    void onItemClick2(View view, int position);
    void onItemTouch(View view, MotionEvent event, int position);
    void onItemLongClick2(View view, int position);
}
