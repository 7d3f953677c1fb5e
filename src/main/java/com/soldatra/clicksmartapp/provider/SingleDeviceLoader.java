/*
 * Loads one Device, picked by name and MAC address from the room device table, on a background
 * thread and reloads it when the underlying data changes. loadInBackground runs queryDevice, which
 * keeps the query's cursor open with a ForceLoadContentObserver registered so a change to the data
 * triggers a new load. The last device is cached in a field so onStartLoading can deliver it at
 * once and skip a reload unless content has changed. Cancel and reset go through releaseCursor,
 * which closes the cursor and drops the cached device.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.soldatra.clicksmartapp.model.Device;

public class SingleDeviceLoader extends AsyncTaskLoader<Object> {

    /**
     * Registered on each query cursor; a change notification makes a started loader reload, or
     * marks content as changed while stopped.
     */
    final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private String name;
    private String macAddress;
    private Device device;
    private Cursor cursor;

    public SingleDeviceLoader(Context context, String name, String macAddress) {
        super(context);
        this.name = name;
        this.macAddress = macAddress;
    }

    public Device queryDevice() {
        String[] projection = getProjection();
        // The cursor from the previous load is closed before a new query replaces it.
        if (cursor != null) {
            cursor.close();
        }
        cursor = getContext().getContentResolver().query(RoomDeviceTable.CONTENT_URI,
                projection, "name=? AND mac_address=?",
                new String[]{name, macAddress}, null);
        cursor.registerContentObserver(observer);
        // When no row matches, the device field is left as it was, which on a first load is null.
        if (cursor.moveToFirst()) {
            device = RoomDeviceTable.readDevice(cursor);
        }
        return device;
    }

    /**
     * Returns the projection to pass to the query.
     */
    protected String[] getProjection() {
        // The projection has no _id column, so readDevice leaves the device's startTime unset.
        return new String[]{
                "name",
                "position",
                "mac_address",
                "type",
                "icon_type",
                "room_name",
                "states",
                "old_states",
                "addresses",
                "read_only",
                "isWidget",
                "server_id"};
    }

    @Override
    public void deliverResult(Object device) {
        // A result arriving after reset is discarded and its cursor released instead of delivered.
        if (isReset()) {
            releaseCursor();
            return;
        }

        Device oldDevice = this.device;
        this.device = (Device) device;

        if (isStarted()) {
            super.deliverResult(device);
        }

        // Release happens only when an earlier device exists and is a different object from the
        // new one.
        if (oldDevice != null && oldDevice != device) {
            releaseCursor();
        }
    }

    @Override
    protected void onStartLoading() {
        if (device != null) {
            deliverResult(device);
        }
        // Reloads when the observer flagged a change while stopped, or when nothing has been
        // loaded yet.
        if (takeContentChanged() || device == null) {
            forceLoad();
        }
    }

    @Override
    public void onCanceled(Object device) {
        // The load has been canceled, so we should release the resources associated with 'cursor'.
        releaseCursor();
    }

    @Override
    protected void onReset() {
        // Ensure the loader has been stopped.
        onStopLoading();
        if (device != null || cursor != null) {
            releaseCursor();
        }
        device = null;
    }

    protected void releaseCursor() {
        if (cursor != null) {
            cursor.close();
        }
        device = null;
    }

    @Override
    public Object loadInBackground() {
        return queryDevice();
    }
}
