/*
 * Callbacks DragNDropListView fires when a row drag starts, moves and ends.
 */
package com.soldatra.clicksmartapp.dragdrop;

import android.widget.ExpandableListView;

public interface DragListener {
    void onDragStart(int childPosition);

    void onDragMove(int x, int y, ExpandableListView parent);

    void onDragEnd(int childPosition);
}
