/*
 * Callback that receives the Room whose configuration has changed.
 */
package com.soldatra.clicksmartapp.callback;

import com.soldatra.clicksmartapp.model.Room;

public interface ConfigListener {
    void onConfigChanged(Room room);
}
