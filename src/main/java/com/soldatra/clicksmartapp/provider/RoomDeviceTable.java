/*
 * Reads and writes devices in the cloud_room_devices table and converts each row into a Device
 * through readDevice. Several columns hold serialized objects: states, addresses and old_states
 * are blobs that DeviceContract deserializes into ControlState and Channel arrays. updateOldStates
 * snapshots a device's current channels into old_states, which readDevice later exposes as
 * outputs. Rows are matched by name and mac_address, or by row id for the widget flag.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.model.Channel;
import com.soldatra.clicksmartapp.model.ControlState;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;

import java.util.ArrayList;
import java.util.List;

public class RoomDeviceTable implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.authority + "/cloud_room_devices");

    public static void updateOldStates(Device d) {
        ContentValues values = new ContentValues();
        // The channel array is serialized into the old_states blob; readDevice turns that blob
        // back into outputs.
        values.put("old_states", DeviceContract.serialize(d.channels));
        // Matches deviceKey against the MAC address and address against the room name, the same
        // pairing readDevice uses when filling those fields.
        Application.getAppContentResolver().update(CONTENT_URI, values, "name =? AND mac_address =? AND room_name =?",
                new String[]{d.name, d.deviceKey, d.address});
    }

    public static CursorLoader createLoader(Context context) {
        // The projection includes every column readDevice reads, the optional ones too, so rows
        // from this loader fill every Device field.
        String[] projection = new String[]{
                RoomDeviceTable._ID,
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
                "server_id"
        };

        return new CursorLoader(context, CONTENT_URI, projection, null, null, "name ASC");
    }


    public static Device getDevice(String name, String macAddress) {
        // Returns the first row matching both name and MAC address, or null; the finally block
        // closes the cursor even when the method returns from inside the try.
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI, null, "name=? AND mac_address =?",
                new String[]{name, macAddress}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return readDevice(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public static List<Device> getAllDevices() {
        List<Device> list = new ArrayList<Device>();
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI,
                new String[]{"_id", "name", "position", "mac_address", "type", "icon_type", "room_name", "states",
                        "old_states", "addresses", "read_only", "isWidget", "server_id"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(readDevice(cursor));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * @return all devices marked as widgets
     */
    public static Device[] getWidgets(ContentResolver resolver) {
        String[] projection = new String[]{
                RoomDeviceTable._ID,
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
                "server_id"
        };
        // Every column is read, and only rows whose isWidget flag is 1 are included.
        Cursor c = resolver.query(CONTENT_URI,
                null, "isWidget=1", null, null);

        // The array is sized by the row count and filled by cursor position, so row i lands in
        // slot i; no matching rows give an empty array.
        Device[] list = new Device[c.getCount()];
        if (c.moveToFirst()) {
            do {
                int pos = c.getPosition();
                list[pos] = readDevice(c);
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    public static Device readDevice(Cursor c) {
        Device device = new Device();
        // Each column lands in a Device field of another name, for example server_id into
        // description, room_name into address and read_only into disabled.
        device.order = c.getInt(c.getColumnIndex("position"));
        device.name = c.getString(c.getColumnIndex("name"));
        device.description = c.getString(c.getColumnIndex("server_id"));
        device.deviceKey = c.getString(c.getColumnIndex("mac_address"));
        device.deviceType = Device.DeviceType.fromName(c.getString(c.getColumnIndex("type")));
        device.schedule = Device2.DeviceIcon.fromLabel(c.getString(c.getColumnIndex("icon_type")));
        device.address = c.getString(c.getColumnIndex("room_name"));
        // The casts need the blobs to hold a serialized ControlState array and Channel array
        // respectively, or a ClassCastException follows.
        device.registers = (ControlState[]) DeviceContract.deserialize(c.getBlob(c.getColumnIndex("states")));
        device.channels = (Channel[]) DeviceContract.deserialize(c.getBlob(c.getColumnIndex("addresses")));
        device.disabled = c.getInt(c.getColumnIndex("read_only")) > 0;
        // isWidget, old_states and _id are optional; when a projection lacks one, the matching
        // field keeps its default.
        if (c.getColumnIndex("isWidget") != -1) {
            device.pending = c.getInt(c.getColumnIndex("isWidget")) > 0;
        }
        if (c.getColumnIndex("old_states") != -1) {
            device.outputs = (Channel[]) DeviceContract.deserialize(c.getBlob(c.getColumnIndex("old_states")));
        }
        if (c.getColumnIndex("_id") != -1) {
            device.startTime = c.getInt(c.getColumnIndex("_id"));
        }
        return device;
    }


    public static void deleteByMac(String macAddress) {
        Application.getAppContentResolver().delete(CONTENT_URI, "mac_address =?", new String[]{macAddress});
    }


    public static void deleteAllDevices() {
        Application.getAppContentResolver().delete(CONTENT_URI, null, null);
    }

    /**
     * Updates Widget column (1/0) for a single device.
     *
     * @param id     row id
     */
    public static void setWidget(boolean widget, long id) {
        // Example: setWidget(true, 12) sets isWidget on row 12, after which getWidgets includes
        // that device.
        updateWidget(widget, id);
    }

    private static void updateWidget(boolean widget, long id) {
        ContentValues cv = new ContentValues();
        cv.put("isWidget", widget);
        // The row id is concatenated into the selection string rather than bound as an argument.
        Application.getAppContentResolver().update(RoomDeviceTable.CONTENT_URI, cv,
                RoomDeviceTable._ID + "=" + id, null);
    }
}
