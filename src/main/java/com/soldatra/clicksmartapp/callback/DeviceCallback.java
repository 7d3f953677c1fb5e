/*
 * Callback for a full refresh and for a single device being added or removed.
 */
package com.soldatra.clicksmartapp.callback;

import com.soldatra.clicksmartapp.model.Device3;

public interface DeviceCallback {
    void onRefresh();

    void onDeviceAdded(Device3 device);

    void onDeviceRemoved(Device3 device);
}
