/*
 * Reads and writes the room_devices links that place a device at coordinates inside a room, and
 * turns joined device, room and link columns into GeoPoint objects. The loaders request prefixed
 * columns (rd., d., r.), while readRoomDeviceSummary and readRoomDevice read the matching
 * underscore aliases, so each reader must be paired with a projection that supplies its columns.
 * Links are written one at a time with insert and removed per room or all at once. getDeviceUrls
 * resolves linked ids through DeviceContract.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.model.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class RoomDeviceContract implements BaseColumns {
    public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority +
            "/room_devices");

    /**
     * Summary loader for one room: its four columns are exactly the ones readRoomDeviceSummary
     * reads, and no sort order is given.
     */
    public static android.support.v4.content.CursorLoader getRoomDevicesLoader(Context context,
                                                                               String roomId) {
        String colRoomId = "rd.id_room";

        String[] projection = {
                "d.server_id",
                "rd.coordx",
                "rd.coordy",
                "d.type"
        };

        String where = colRoomId + "=?";

        return new android.support.v4.content.CursorLoader(context, contentUri, projection, where,
                new String[]{ String.valueOf(roomId) }, null);
    }

    /**
     * Full-detail loader for one room, sorted by device name. Its projection supplies every column
     * readRoomDevice reads, including the three optional ones.
     */
    public static android.support.v4.content.CursorLoader getRoomDeviceDetailsLoader(Context context,
                                                                                     String roomId) {
        String colRoomId = "rd.id_room";

        String[] projection = {
                "d.actions",
                "d.actionsInfo",
                "d.address",
                "d.favourite",
                "d.name",
                "d.product_type",
                "d.elan_ip",
                "d.server_id",
                "d.state",
                "d.oldState",
                "d.type",
                "d.primaryActions",
                "d.secondaryActions",
                "d.heatingDevices",
                "d.coolingDevices",
                "d.holiday_schedule",
                "d.styleControll",
                "d.isCloud",
                "d.elan_mac",

                "r.name",

                "rd.id_room",
                "rd.id_device",
                "rd.coordx",
                "rd.coordy"
        };

        String where = colRoomId + "=?";

        return new android.support.v4.content.CursorLoader(context, contentUri, projection, where,
                new String[]{ String.valueOf(roomId) }, "d.name");
    }

    /**
     * Loads every link across all rooms with the detail projection plus r.elan_type, which
     * readRoomDevice does not read. An exception on one row is printed and ends the loop, and the
     * devices read before it are returned.
     */
    public static List<GeoPoint> getAllRoomDevices() {
        String[] projection = {
                "d.actions",
                "d.actionsInfo",
                "d.address",
                "d.favourite",
                "d.name",
                "d.product_type",
                "d.elan_ip",
                "d.server_id",
                "d.state",
                "d.oldState",
                "d.type",
                "d.primaryActions",
                "d.secondaryActions",
                "d.heatingDevices",
                "d.coolingDevices",
                "d.holiday_schedule",
                "d.styleControll",
                "d.isCloud",
                "d.elan_mac",

                "r.name",
                "r.elan_type",

                "rd.id_room",
                "rd.id_device",
                "rd.coordx",
                "rd.coordy"
        };

        Cursor cursor = Application.getAppContentResolver().query(contentUri, projection,
                null, null, null);

        List<GeoPoint> devices = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                GeoPoint device = readRoomDevice(cursor);
                devices.add(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return devices;
    }

    /**
     * Removes every link row for the room, addressing id_room without the rd. prefix that the
     * loaders use.
     */
    public static void deleteByRoom(String roomId) {
        Application.getAppContentResolver().delete(contentUri, "id_room=?", new String[]{ roomId });
    }

    /**
     * Fields map as name2 to id_room, latitude to coordx, longitude to coordy and id to id_device.
     * readRoomDevice reads id_device back into both updatedAt and id.
     */
    public static void insert(GeoPoint device) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id_room", device.name2);
        contentValues.put("coordx", device.latitude);
        contentValues.put("coordy", device.longitude);
        contentValues.put("id_device", Long.valueOf(device.uniqueId));

        Application.getAppContentResolver().insert(contentUri, contentValues);
    }

    /**
     * Builds one REST URL per device linked to roomId, in cursor order.
     */
    public static String[] getDeviceUrls(String roomId) {
        String[] projection = {
                "id_device",
        };

        Cursor cursor = Application.getAppContentResolver().query(contentUri,
                projection, "id_room=?", new String[]{ roomId }, null);

        // The array length equals the row count and each slot is filled at the cursor position, so
        // a room with no links yields an empty array.
        String[] list = new String[cursor.getCount()];
        while (cursor.moveToNext()) {
            GeoPoint device = new GeoPoint();
            device.updatedAt = cursor.getLong(cursor.getColumnIndex("id_device"));

            Device2 device2 = DeviceContract.findById(device.updatedAt);
            list[cursor.getPosition()] = "http://" + device2.sourceId +
                    "/api/devices/" + device2.deviceId;
        }

        cursor.close();

        return list;
    }

    /**
     * Reads only the coordinates, server id and icon from a getRoomDevicesLoader row; all other
     * GeoPoint fields keep their defaults.
     */
    public static GeoPoint readRoomDeviceSummary(Cursor cursor) {
        GeoPoint roomDevice = new GeoPoint();
        roomDevice.latitude = cursor.getDouble(
                cursor.getColumnIndex("rd_coordx"));
        roomDevice.longitude = cursor.getDouble(
                cursor.getColumnIndex("rd_coordy"));
        roomDevice.deviceId = cursor.getString(
                cursor.getColumnIndex("d_server_id"));
        roomDevice.icon = Device2.DeviceIcon.fromLabel(cursor.getString(
                cursor.getColumnIndex("d_type")));
        return roomDevice;
    }

    // Joined columns are read by their table-prefixed aliases (e.g. "d_name", "rd_coordx").
    public static GeoPoint readRoomDevice(Cursor cursor) {
        GeoPoint roomDevice = new GeoPoint();
        // actions, state and oldState are stored as blobs and are turned back into arrays by
        // DeviceContract.deserialize.
        roomDevice.actions = (CameraParam[]) DeviceContract.deserialize(cursor.getBlob(
                cursor.getColumnIndex("d_actions")));
        roomDevice.states = (DeviceDatapoint[]) DeviceContract.deserialize(cursor.getBlob(
                cursor.getColumnIndex("d_state")));
        roomDevice.oldStates = (DeviceDatapoint[]) DeviceContract.deserialize(cursor.getBlob(
                cursor.getColumnIndex("d_oldState")));
        roomDevice.address = cursor.getString(
                cursor.getColumnIndex("d_address"));
        roomDevice.name = cursor.getString(
                cursor.getColumnIndex("d_name"));
        roomDevice.icon = Device2.DeviceIcon.fromLabel(cursor.getString(
                cursor.getColumnIndex("d_type")));
        roomDevice.type = cursor.getString(
                cursor.getColumnIndex("d_product_type"));
        roomDevice.primaryActions = cursor.getString(
                cursor.getColumnIndex("d_primaryActions"));
        roomDevice.secondaryActions = cursor.getString(
                cursor.getColumnIndex("d_secondaryActions"));
        // id here is set from the linked device id.
        roomDevice.uniqueId = cursor.getInt(cursor.getColumnIndex("rd_id_device"));
        // The room id goes into name2 and the room's name into title; this mirrors insert, which
        // writes name2 back as id_room.
        roomDevice.name2 = cursor.getString(
                cursor.getColumnIndex("rd_id_room"));
        roomDevice.title = cursor.getString(
                cursor.getColumnIndex("r_name"));
        roomDevice.updatedAt = cursor.getLong(
                cursor.getColumnIndex("rd_id_device"));
        roomDevice.latitude = cursor.getDouble(
                cursor.getColumnIndex("rd_coordx"));
        roomDevice.longitude = cursor.getDouble(
                cursor.getColumnIndex("rd_coordy"));
        roomDevice.deviceId = cursor.getString(
                cursor.getColumnIndex("d_server_id"));
        roomDevice.sourceId = cursor.getString(
                cursor.getColumnIndex("d_elan_ip"));
        roomDevice.secondSchedule = cursor.getString(
                cursor.getColumnIndex("d_holiday_schedule"));
        roomDevice.style = cursor.getString(
                cursor.getColumnIndex("d_styleControll"));
        // Any positive d_isCloud value counts as true.
        roomDevice.local = cursor.getInt(
                cursor.getColumnIndex("d_isCloud")) > 0;
        roomDevice.mac = cursor.getString(
                cursor.getColumnIndex("d_elan_mac"));

        // These three columns are read with getColumnIndexOrThrow inside try blocks, so a cursor
        // without them leaves the fields unset instead of failing the whole read.
        try {
            roomDevice.coolingDevices = cursor.getString(cursor.getColumnIndexOrThrow(
                    "d_coolingDevices"));
        } catch (IllegalArgumentException ignored) {

        }

        try {
            roomDevice.actionsInfo = cursor.getString(cursor.getColumnIndexOrThrow(
                    "d_actionsInfo"));
        } catch (IllegalArgumentException ignored) {

        }

        try {
            roomDevice.heatingDevices = cursor.getString(cursor.getColumnIndexOrThrow(
                    "d_heatingDevices"));
        } catch (IllegalArgumentException ignored) {

        }

        return roomDevice;
    }

    public static void deleteAll() {
        Application.getAppContentResolver().delete(contentUri, null, null);
    }
}
