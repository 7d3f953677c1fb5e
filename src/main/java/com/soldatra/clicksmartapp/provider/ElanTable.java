/*
 * Persists smart-home controller records (Device3) in the "elan" table of the app's content
 * provider, and reads them back. Every access goes through the application-wide ContentResolver.
 * Writers build ContentValues from a Device3 and choose insert or update based on its id, its
 * address or its MAC. Readers query with a column projection and turn each row into a Device3
 * through fromCursor, so any projection used with fromCursor must include the columns that
 * fromCursor reads without a check. Selection is stored per row in isSelected. When the "isPromo"
 * preference is "true", the selected-device queries return every non-RFPM row instead.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device3;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers only; the _ID column inherited from BaseColumns doubles as the device id and as
 * Device3.timestamp.
 */
public class ElanTable implements BaseColumns {
    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.authority + "/elan");

    /**
     * Writes one device. Most fields are added only when set, so an update leaves stored values
     * alone for fields that are null, 0 or -1 on the object.
     */
    public static void save(Device3 d) {
        ContentValues cv = new ContentValues();

        if (d.ip != null)              cv.put("ip", d.ip);
        if (d.label != null)            cv.put("name", d.label);
        // A port of 0 is treated as unset and is not written.
        if (d.port != 0)            cv.put("port", d.port);
        if (d.mac != null)      cv.put("mac_address", d.mac);
        if (d.version != null)     cv.put("fw_version", d.version);
        if (d.hostname != null)         cv.put("fw_type", d.hostname);
        if (d.deviceType != 0)      cv.put("hw_version", d.deviceType);

        // For a local device, only an inactive state is written here, which clears the selection.
        // An active local device keeps whatever isSelected the row already has. A cloud device
        // gets isSelected only on insert, further down.
        if (!d.fromCloud && !d.active) {
            cv.put("isSelected", d.active);
        }

        if (d.apiVersion != null)                 cv.put("api_version", d.apiVersion);
        // channel uses -1 as its unset marker, unlike most other int fields, which use 0.
        if (d.channel != -1)             cv.put("changes_counter", d.channel);
        if (d.firmwareUrl != null)                      cv.put("ws_url", d.firmwareUrl);
        if (d.serverAddress != null)         cv.put("configuration_url", d.serverAddress);
        if (d.devicesUrl != null)             cv.put("devices_url", d.devicesUrl);
        if (d.roomsUrl != null)                cv.put("rooms_url", d.roomsUrl);
        if (d.location != null)            cv.put("floorplan_url", d.location);
        if (d.room != null)               cv.put("scenes_url", d.room);
        if (d.zone != null)               cv.put("ir_url", d.zone);
        if (d.category != null)           cv.put("energy_url", d.category);
        if (d.icon != null)             cv.put("giom_url", d.icon);
        if (d.iconName != null)      cv.put("temperature_url", d.iconName);
        // active_energy is written only for the values 0 and 1. Any other minValue leaves the
        // stored column untouched.
        if (d.minValue == 0 ||
            d.minValue == 1)          cv.put("active_energy", d.minValue);
        if (d.maxValue != 0)                cv.put("active_giom", d.maxValue);
        if (d.tempSources != null)          cv.put("temp_sources", d.tempSources);
        if (d.tempSchedules != null)        cv.put("temp_schedules", d.tempSchedules);
        if (d.protocol != null)            cv.put("elan_type", d.protocol);
        // The fields from here to isCloud are written on every save, even when they are null or
        // false, so they always overwrite the row.
        cv.put("isAvailable", d.connected);
        cv.put("isRfpm", d.rfpm);
        cv.put("lastAuthRefresh", d.lastAuthRefresh);
        cv.put("authToken", d.byteData);
        cv.put("password", d.serial);
        cv.put("username", d.firmware);
        cv.put("currentTime", d.currentTime);
        cv.put("timezone", d.timezone);
        cv.put("rememberPassword", d.rememberPassword);
        cv.put("isCloud", d.fromCloud);


        // RFPM devices skip the duplicate check. With no id, they are always inserted as a new
        // row.
        if (d.rfpm) { // Handle RFPM device separately
            if (d.id > -1) {
                Application.getAppContentResolver().update(CONTENT_URI, cv, _ID+"="+d.id, null);
            } else {
                Application.getAppContentResolver().insert(CONTENT_URI, cv);
            }
        } else {
            if (d.id > -1) {
                Application.getAppContentResolver().update(CONTENT_URI, cv, _ID+"="+d.id, null);
            } else if (!existsByIpPortOrMac(d.ip, String.valueOf(d.port), d.mac, d.fromCloud)) { // device doesn't already exist
                if (d.fromCloud) cv.put("isSelected", d.active);
                Application.getAppContentResolver().insert(CONTENT_URI, cv);
            } else {
                // Reached when a row already exists for this device. Only rows with this exact ip
                // and port are updated, so a row found by MAC alone under another ip is not
                // changed.
                Application.getAppContentResolver().update(CONTENT_URI, cv, "ip=? AND port=?",
                        new String[] { String.valueOf(d.ip), String.valueOf(d.port) });
            }
        }
    }

    /**
     * Stores only the selection flag. A cloud device without an ip is matched by MAC. Every other
     * device is matched by ip and port, so all rows sharing that pair change together.
     */
    public static void updateSelected(Device3 d) {
        ContentValues cv = new ContentValues();
        if (d.active) {
            cv.put("isSelected", 1);
        } else {
            cv.put("isSelected", 0);
        }
        if (TextUtils.isEmpty(d.ip) && d.fromCloud) { // Cloud device
            Application.getAppContentResolver().update(CONTENT_URI, cv, "mac_address=?",
                    new String[] { String.valueOf(d.mac) });
        } else { // Local device
            Application.getAppContentResolver().update(CONTENT_URI, cv, "ip=? AND port=?",
                    new String[] { String.valueOf(d.ip), String.valueOf(d.port) });
        }
    }

    /**
     * Stores only the availability flag. A local device is matched by ip alone, so every row on
     * that ip changes, whatever its port.
     */
    public static void updateAvailable(Device3 d) {
        ContentValues cv = new ContentValues();
        if (d.connected) {
            cv.put("isAvailable", 1);
        } else {
            cv.put("isAvailable", 0);
        }
        if (TextUtils.isEmpty(d.ip) && d.fromCloud) { // Cloud device
            Application.getAppContentResolver().update(CONTENT_URI, cv, "mac_address=?",
                    new String[] { String.valueOf(d.mac) });
        } else { // Local device
            Application.getAppContentResolver().update(CONTENT_URI, cv, "ip=?",
                    new String[] { String.valueOf(d.ip) });
        }
    }

    /**
     * Builds a Device3 from the cursor's current row without moving it. name, ip, isSelected,
     * isCloud, port and rememberPassword are read unguarded, so the cursor must contain those
     * columns. Every other column is read only if the projection has it; otherwise the Device3
     * default is kept.
     */
    public static Device3 fromCursor(Cursor c) {
        Device3 d = new Device3();

        d.label = c.getString(c.getColumnIndex("name"));
        d.ip = c.getString(c.getColumnIndex("ip"));
        // Integer flags become booleans by testing > 0; for example, a stored 1 gives true and 0
        // gives false.
        d.active = c.getInt(c.getColumnIndex("isSelected")) > 0;
        d.fromCloud = c.getInt(c.getColumnIndex("isCloud")) > 0;
        d.port = c.getInt(c.getColumnIndex("port"));
        if (c.getColumnIndex(_ID) != -1)                    d.id = c.getInt(c.getColumnIndex(_ID));
        // timestamp takes the row id, the same value getSaveStatus reports as its timestamp.
        if (c.getColumnIndex(_ID) != -1)                    d.timestamp = d.id;
        if (c.getColumnIndex("fw_version") != -1)           d.version = c.getString(c.getColumnIndex("fw_version"));
        if (c.getColumnIndex("fw_type") != -1)              d.hostname = c.getString(c.getColumnIndex("fw_type"));
        if (c.getColumnIndex("hw_version") != -1)           d.deviceType = c.getInt(c.getColumnIndex("hw_version"));
        if (c.getColumnIndex("mac_address") != -1)          d.mac = c.getString(c.getColumnIndex("mac_address"));
        if (c.getColumnIndex("api_version") != -1)          d.apiVersion = c.getString(c.getColumnIndex("api_version"));
        if (c.getColumnIndex("changes_counter") != -1)      d.channel = c.getInt(c.getColumnIndex("changes_counter"));
        if (c.getColumnIndex("ws_url") != -1)               d.firmwareUrl = c.getString(c.getColumnIndex("ws_url"));
        if (c.getColumnIndex("configuration_url") != -1)    d.serverAddress = c.getString(c.getColumnIndex("configuration_url"));
        if (c.getColumnIndex("devices_url") != -1)          d.devicesUrl = c.getString(c.getColumnIndex("devices_url"));
        if (c.getColumnIndex("rooms_url") != -1)            d.roomsUrl = c.getString(c.getColumnIndex("rooms_url"));
        if (c.getColumnIndex("floorplan_url") != -1)        d.location = c.getString(c.getColumnIndex("floorplan_url"));
        if (c.getColumnIndex("scenes_url") != -1)           d.room = c.getString(c.getColumnIndex("scenes_url"));
        if (c.getColumnIndex("ir_url") != -1)               d.zone = c.getString(c.getColumnIndex("ir_url"));
        if (c.getColumnIndex("energy_url") != -1)           d.category = c.getString(c.getColumnIndex("energy_url"));
        if (c.getColumnIndex("giom_url") != -1)             d.icon = c.getString(c.getColumnIndex("giom_url"));
        if (c.getColumnIndex("temperature_url") != -1)      d.iconName = c.getString(c.getColumnIndex("temperature_url"));
        if (c.getColumnIndex("active_energy") != -1)        d.minValue = c.getInt(c.getColumnIndex("active_energy"));
        if (c.getColumnIndex("active_giom") != -1)          d.maxValue = c.getInt(c.getColumnIndex("active_giom"));
        if (c.getColumnIndex("temp_sources") != -1)         d.tempSources = c.getString(c.getColumnIndex("temp_sources"));
        if (c.getColumnIndex("temp_schedules") != -1)       d.tempSchedules = c.getString(c.getColumnIndex("temp_schedules"));
        if (c.getColumnIndex("elan_type") != -1)            d.protocol = c.getString(c.getColumnIndex("elan_type"));
        if (c.getColumnIndex("isAvailable") != -1)          d.connected = c.getInt(c.getColumnIndex("isAvailable")) > 0;

        if (c.getColumnIndex("isRfpm") != -1)               d.rfpm = c.getInt(c.getColumnIndex("isRfpm"))>0;
        if (c.getColumnIndex("lastAuthRefresh") != -1)      d.lastAuthRefresh = c.getLong(c.getColumnIndex("lastAuthRefresh"));
        if (c.getColumnIndex("password") != -1)             d.serial = c.getString(c.getColumnIndex("password"));
        if (c.getColumnIndex("username") != -1)             d.firmware = c.getString(c.getColumnIndex("username"));
        if (c.getColumnIndex("currentTime") != -1)          d.currentTime = c.getString(c.getColumnIndex("currentTime"));
        if (c.getColumnIndex("timezone") != -1)             d.timezone = c.getInt(c.getColumnIndex("timezone"));
        d.rememberPassword = c.getInt(c.getColumnIndex("rememberPassword")) > 0;
        if (c.getColumnIndex("authToken") != -1)            d.byteData = c.getString(c.getColumnIndex("authToken"));

        return d;
    }

    /**
     * Loader for the device list UI. It leaves out the promoPanel row and RFPM rows, keeps one
     * cloud flag, and sorts by name.
     */
    public static CursorLoader createCursorLoader(Context context, boolean isCloud) {
        return new CursorLoader(
            context,
            CONTENT_URI,
            null,
            "name!='promoPanel' AND isRfpm=0 AND isCloud="+(isCloud ? 1 : 0),
            null,
            "name ASC");
    }

    /**
     * Returns the selected non-RFPM devices, excluding promoPanel, from both cloud and local. In
     * promo mode, this list is replaced by getNonRfpmDevices, which ignores selection and includes
     * promoPanel.
     */
    public static List<Device3> getSelectedDevices() {
        final List<Device3> result = new ArrayList<>();

        final String[] projection = { _ID, "name", "ip", "port", "isSelected", "changes_counter",
            "ws_url", "configuration_url",
            "devices_url", "rooms_url", "floorplan_url", "scenes_url", "ir_url",
            "energy_url", "giom_url", "temperature_url",
            "active_energy", "active_giom", "temp_sources", "temp_schedules",
            "elan_type", "isAvailable", "fw_type", "fw_version", "isRfpm", "lastAuthRefresh",
            "mac_address", "password", "username", "currentTime", "timezone", "rememberPassword", "authToken", "isCloud" };

        Cursor cursor = Application.getAppContentResolver().query(
                CONTENT_URI,
                projection,
                "isSelected=1 AND name!='promoPanel' AND isRfpm=0",
                null,
                null
        );

        // moveToNext starts before the first row, so an empty cursor gives an empty list.
        while(cursor.moveToNext()) {
            Device3 d = fromCursor(cursor);
            result.add(d);
        }

        // The promo check runs after the cursor has been read. The cursor stays open until the end
        // either way.
        if (PrefsStore.INSTANCE.getString("isPromo").equalsIgnoreCase("true")) {
            result.clear();
            for (Device3 device: getNonRfpmDevices()) { // Promo mode: all non-RFPM devices
                result.add(device);
            }
        }

        cursor.close();
        return result;
    }

    /**
     * Same as getSelectedDevices, with an extra cloud-flag filter. In promo mode that filter is
     * dropped too, because the result comes from getNonRfpmDevices.
     */
    public static List<Device3> getSelectedDevicesByCloud(boolean isCloud) {
        final List<Device3> result = new ArrayList<>();

        final String[] projection = { _ID, "name", "ip", "port", "isSelected", "changes_counter",
            "ws_url", "configuration_url",
            "devices_url", "rooms_url", "floorplan_url", "scenes_url", "ir_url",
            "energy_url", "giom_url", "temperature_url",
            "active_energy", "active_giom", "temp_sources", "temp_schedules",
            "elan_type", "isAvailable", "fw_type", "fw_version", "isRfpm", "lastAuthRefresh",
            "mac_address", "password", "username", "currentTime", "timezone", "rememberPassword", "authToken", "isCloud" };

        Cursor cursor = Application.getAppContentResolver().query(
            CONTENT_URI,
            projection,
            "isSelected=1 AND name!='promoPanel' AND isRfpm=0 AND isCloud="+(isCloud ? 1 : 0),
            null,
            null
        );

        while(cursor.moveToNext()) {
            Device3 d = fromCursor(cursor);
            result.add(d);
        }

        if (PrefsStore.INSTANCE.getString("isPromo").equalsIgnoreCase("true")) {
            result.clear();
            for (Device3 device: getNonRfpmDevices()) { // Promo mode: all non-RFPM devices
                result.add(device);
            }
        }

        cursor.close();
        return result;
    }

    /**
     * Selected non-RFPM devices of one elan_type, with no promo override. The projection has no
     * fw_version, so version keeps its default on these objects.
     */
    public static List<Device3> getSelectedDevicesByElanType(String elanType) {
        final List<Device3> result = new ArrayList<>();

        final String[] projection = { _ID, "name", "ip", "port", "isSelected", "changes_counter",
             "ws_url", "configuration_url",
             "devices_url", "rooms_url", "floorplan_url", "scenes_url", "ir_url",
             "energy_url", "giom_url", "temperature_url",
             "active_energy", "active_giom", "temp_sources", "temp_schedules",
             "elan_type", "isAvailable", "fw_type", "isRfpm", "lastAuthRefresh", "password", "username",
             "currentTime", "timezone", "rememberPassword", "authToken", "isCloud", "mac_address" };

        Cursor cursor = Application.getAppContentResolver().query(
               CONTENT_URI,
               projection,
               "isSelected=1 AND elan_type=? AND name!='promoPanel' AND isRfpm=0", // Filter out RFPM
               new String[] { String.valueOf(elanType) },
               null
        );

        while(cursor.moveToNext()) {
            Device3 d = fromCursor(cursor);
            result.add(d);
        }

        cursor.close();
        return result;
    }

    /**
     * Selected cloud devices. Unlike the other selected queries, this one does not exclude RFPM
     * rows or promoPanel.
     */
    public static List<Device3> getSelectedCloudDevices() {
        final List<Device3> result = new ArrayList<>();

        final String[] projection = { _ID, "name", "ip", "port", "isSelected", "changes_counter",
            "ws_url", "configuration_url",
            "devices_url", "rooms_url", "floorplan_url", "scenes_url", "ir_url",
            "energy_url", "giom_url", "temperature_url",
            "active_energy", "active_giom", "temp_sources", "temp_schedules",
            "elan_type", "isAvailable", "fw_type", "isRfpm", "lastAuthRefresh",
            "password", "username", "currentTime", "timezone", "rememberPassword", "authToken", "isCloud", "mac_address" };

        Cursor cursor = Application.getAppContentResolver().query(
            CONTENT_URI,
            projection,
            "isCloud=1 AND isSelected=1",
            null,
            null
        );

        while(cursor.moveToNext()) {
            Device3 d = fromCursor(cursor);
            result.add(d);
        }

        cursor.close();
        return result;
    }

    /**
     * Get RFPM device
     * @return RFPM device
     */
    public static Device3 getSelectedRfpmDevice() {
        // A null projection returns all columns, which covers every column fromCursor reads.
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI,
                null,
                "isSelected=1 AND isRfpm=1",
                null,
                null
        );

        Device3 selectedRfpmDevice = null;
        if (cursor != null) {
            try {
                // Only the first matching row is used. Null is returned when there is no match or
                // the cursor is null.
                if (cursor.moveToFirst()) {
                    selectedRfpmDevice = fromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return selectedRfpmDevice;
    }

    /**
     * The id is concatenated into the selection rather than bound, which works because it is a
     * long.
     */
    public static boolean hasSelectedDeviceWithId(long id) {
        Cursor c = Application.getAppContentResolver().query(
            CONTENT_URI,
            new String[] { _ID },
            "isSelected=1 AND "+_ID+"="+id,
            null,
            null
        );

        boolean found = (c != null && c.getCount() > 0);
        if (c != null) c.close();
        return found;
    }

    /**
     * The query has no sort order and no cloud or RFPM filter. "First" is whichever selected row
     * the provider returns first, and -1 means none is selected.
     */
    public static long getFirstSelectedId() {
        long firstSelectedId = -1;
        Cursor c = Application.getAppContentResolver().query(
            CONTENT_URI,
            new String[] { ElanTable._ID },
            "isSelected=1",
            null,
            null
        );

        try {
            if (c.moveToFirst()) {
                firstSelectedId = c.getLong(0);
            }
        } finally {
            c.close();
        }

        return firstSelectedId;
    }

    /**
     * True when at least one selected cloud row has this MAC.
     */
    public static boolean isSelectedCloudMac(String mac) {
        Cursor cursor = Application.getAppContentResolver().query(
                CONTENT_URI,
                null,
                "mac_address =? AND "
                        +"isSelected =1 AND "
                        +"isCloud =1",
                new String[] {mac},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            } else {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Clears the selection on each device listed by getSelectedDevicesByCloud. In promo mode that
     * list holds all non-RFPM rows, but the isCloud term in each update still limits changes to
     * the requested side.
     */
    public static void deselectAll(boolean isCloud) {
        ContentValues cv = new ContentValues();
        List<Device3> selectedDevices = getSelectedDevicesByCloud(isCloud);

        cv.put("isSelected", false);
        for (Device3 d: selectedDevices) {
            Application.getAppContentResolver().update(
                    CONTENT_URI,
                    cv,
                    _ID +"="+ d.id+" AND isCloud="+(isCloud ? 1 : 0),
                    null
            );
        }
    }

    /**
     * The id is concatenated into the selection.
     */
    public static void deleteById(long id) {
        Application.getAppContentResolver().delete(
                CONTENT_URI,
                _ID+"="+id,
                null
        );
    }

    /**
     * Removes every cloud row, whether selected or not.
     */
    public static void deleteCloudDevices() {
        Application.getAppContentResolver().delete(
                CONTENT_URI,
                "isCloud=1",
                null
        );
    }

    /**
     * Nulls the per-session columns on the selected local devices, or on all non-RFPM devices in
     * promo mode. ws_url and the identity columns are kept.
     */
    public static void clearRuntimeFields() {
        ContentValues cv = new ContentValues();

        List<Device3> selectedDevices = getSelectedDevicesByCloud(false);
        cv.putNull("changes_counter");
        cv.putNull("configuration_url");
        cv.putNull("devices_url");
        cv.putNull("rooms_url");
        cv.putNull("floorplan_url");
        cv.putNull("scenes_url");
        cv.putNull("ir_url");
        cv.putNull("energy_url");
        cv.putNull("giom_url");
        cv.putNull("temperature_url");
        cv.putNull("active_energy");
        cv.putNull("active_giom");
        cv.putNull("temp_sources");
        cv.putNull("temp_schedules");

        // Each update matches by ip only, so every row sharing a listed device's ip is cleared,
        // including cloud rows with that ip.
        for (Device3 d: selectedDevices) {
            Application.getAppContentResolver().update(
                CONTENT_URI,
                cv,
                "ip=?",
                new String[] { String.valueOf(d.ip) }
            );
        }
    }

    /**
     * Returns the row with this id, or null when there is none.
     */
    public static Device3 getById(long id) {
        Cursor cursor = Application.getAppContentResolver().query(
                CONTENT_URI,
                null,
                _ID + "=?",
                new String[]{String.valueOf(id)},
                null);

        try {
            if (cursor.moveToFirst()) {
                return fromCursor(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * First row with this ip, or null. The projection has no mac_address, so mac keeps its default
     * on the result.
     */
    public static Device3 getByIp(String ip) {

        Cursor cursor = Application.getAppContentResolver().query(
                CONTENT_URI,
                    new String[] { _ID, "name", "ip", "port", "isSelected", "changes_counter",
                            "ws_url", "configuration_url", "devices_url", "rooms_url", "floorplan_url",
                            "scenes_url", "ir_url", "energy_url", "giom_url", "temperature_url", "active_energy",
                            "active_giom", "temp_sources", "temp_schedules", "elan_type", "isAvailable",
                            "fw_type", "fw_version", "isRfpm", "lastAuthRefresh", "password", "username",
                            "currentTime", "timezone", "rememberPassword", "authToken", "isCloud" },
                "ip=?",
                new String[]{String.valueOf(ip)},
                null);

        // A null cursor returns null from the else branch. An empty cursor falls through to the
        // final return null.
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return fromCursor(cursor);
                }
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Looks a device up by MAC within one side (cloud or local). This projection does include
     * mac_address.
     */
    public static Device3 getByMacAndCloud(String mac, boolean isCloud) {
        Cursor cursor = Application.getAppContentResolver().query(
                CONTENT_URI,
                new String[] { _ID, "name", "ip", "port", "isSelected", "changes_counter",
                        "ws_url", "configuration_url", "devices_url", "rooms_url", "floorplan_url",
                        "scenes_url", "ir_url", "energy_url", "giom_url", "temperature_url", "active_energy",
                        "active_giom", "temp_sources", "temp_schedules", "elan_type", "isAvailable",
                        "fw_type", "fw_version", "isRfpm", "lastAuthRefresh", "password", "username",
                        "currentTime", "timezone", "rememberPassword", "authToken", "isCloud", "mac_address" },
                "mac_address=? AND isCloud="+(isCloud?1:0),
                new String[]{String.valueOf(mac)},
                null);

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return fromCursor(cursor);
                }
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Matches only selected rows. The projection has no mac_address.
     */
    public static Device3 getByIpAndPort(String ip, int port) {
        Cursor cursor = Application.getAppContentResolver().query(
                CONTENT_URI,
                new String[] { _ID, "name", "ip", "port", "isSelected", "changes_counter",
                        "ws_url", "configuration_url", "devices_url", "rooms_url", "floorplan_url",
                        "scenes_url", "ir_url", "energy_url", "giom_url", "temperature_url", "active_energy",
                        "active_giom", "temp_sources", "temp_schedules", "elan_type", "isAvailable",
                        "fw_type", "fw_version", "isRfpm", "lastAuthRefresh", "password", "username",
                        "currentTime", "timezone", "rememberPassword", "authToken", "isCloud" },
                "ip=? AND port=? AND isSelected=1",
                new String[]{String.valueOf(ip), String.valueOf(port)},
                null);

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return fromCursor(cursor);
                }
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Returns the id of the row that matches MAC, ip and port together, or -1 when there is none.
     */
    public static long findId(Device3 device) {
        Cursor cursor = Application.getAppContentResolver().query(
                CONTENT_URI,
                new String[] { _ID },
                "mac_address=? AND ip=? AND port=?",
                new String[] { device.mac, device.ip, String.valueOf(device.port) },
                null
        );

        try {
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                return id;
            } else {
                return -1;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * SQL AND binds tighter than OR, so the selection reads (ip and port and cloud flag) OR (MAC
     * and cloud flag). The three arguments bind in that order: ip, port, MAC.
     */
    private static boolean existsByIpPortOrMac(String ip, String port, String mac, boolean isCloud) {
        Cursor cursor = Application.getAppContentResolver().query(
                CONTENT_URI,
                new String[] { "ip" },
                "ip=? AND port=? AND isCloud="+(isCloud ? 1 : 0)
                        + " OR mac_address=? AND isCloud="+(isCloud ? 1 : 0),
                new String[] { String.valueOf(ip), port, String.valueOf(mac) },
                null
        );

        try {
            if (cursor.moveToFirst()) {
                return true;
            } else {
                return false;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * count(*) runs over every row except promoPanel, including RFPM and cloud rows. The aggregate
     * always yields one row, so moveToFirst lands on the count.
     */
    public static int countDevices() {
        Cursor cursor = Application.getAppContentResolver().query(
                CONTENT_URI,
                new String[] { "count(*) AS count" },
                "name!='promoPanel'",
                null,
                null
        );

        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Classifies a device against stored rows in three steps, stopping at the first hit. saved
     * means MAC, ip and port all match. updated means the same MAC and port but a different ip.
     * newest means neither matched. For the first two, the matching row's id and name are copied
     * into the result.
     */
    public static Device3.SyncState getSaveStatus(Device3 device) {

        // Identical device exists locally
        Cursor cursor = Application.getAppContentResolver().query(
                CONTENT_URI,
                new String[] { _ID, "name" },
                "mac_address=? AND ip=? AND port=?",
                new String[] { device.mac, device.ip, String.valueOf(device.port) },
                null
        );

        Device3.SyncState result = new Device3.SyncState();
        // The finally block closes the first cursor even on the early return, before the second
        // query reuses the variable.
        try {
            if (cursor.moveToFirst()) {
                result.setStatus(Device3.SyncStatus.saved);
                result.setTimestamp(cursor.getLong(0));
                result.setName(cursor.getString(1));
                return result;
            }
        } finally {
            cursor.close();
        }

        // Device exists on other IP
        cursor = Application.getAppContentResolver().query(
                CONTENT_URI,
                new String[] { _ID, "name" },
                "mac_address=? AND ip!=? AND port=?",
                new String[] { device.mac, device.ip, String.valueOf(device.port) },
                null);

        try {
            if (cursor.moveToFirst()) {
                result.setStatus(Device3.SyncStatus.updated);
                result.setTimestamp(cursor.getLong(0));
                result.setName(cursor.getString(1));
                return result;
            }
        } finally {
            cursor.close();
        }

        // Does not exist
        result.setStatus(Device3.SyncStatus.newest);

        return result;
    }

    /**
     * Every non-RFPM row, whether selected or not, cloud or local, and including promoPanel. This
     * list is the promo-mode result of the selected-device queries.
     */
    public static List<Device3> getNonRfpmDevices() {
        List<Device3> result = new ArrayList<>();

        final String[] projection = { _ID, "name", "ip", "port", "isSelected", "changes_counter",
            "ws_url", "configuration_url",
            "devices_url", "rooms_url", "floorplan_url", "scenes_url", "ir_url",
            "energy_url", "giom_url", "temperature_url",
            "active_energy", "active_giom", "temp_sources", "temp_schedules",
            "elan_type", "isAvailable", "fw_type", "fw_version", "isRfpm", "lastAuthRefresh",
            "mac_address", "password", "username", "currentTime", "timezone", "rememberPassword", "authToken", "isCloud" };

        Cursor cursor = Application.getAppContentResolver().query(
                CONTENT_URI,
                projection,
                "isRfpm=0",
                null,
                null
        );

        while(cursor.moveToNext()) {
            Device3 d = fromCursor(cursor);
            result.add(d);
        }

        cursor.close();

        return result;
    }

    /**
     * Deletes cloud rows whose MAC is not among the given devices. One mac_address!=? term is
     * added per device, and they bind in list order.
     */
    public static void deleteCloudDevicesExcept(List<Device3> result) {
        List<String> excludedMacs = new ArrayList<>();

        for (Device3 device: result) {
            excludedMacs.add(device.mac);
        }

        String selection = "isCloud=1 AND ";
        String[] selectionArgs = new String[excludedMacs.size()];

        for (int i = 0, excludedMacsSize = excludedMacs.size(); i < excludedMacsSize; i++) {
            selection = selection + "mac_address!=? AND ";
        }

        // Drop the trailing " AND "
        if (selection.contains(" AND ")) {
            // Trims the final " AND ". With two devices the selection becomes "isCloud=1 AND
            // mac_address!=? AND mac_address!=?". With an empty list, "isCloud=1 AND " becomes
            // "isCloud=1", which deletes every cloud row.
            selection = selection.substring(0, selection.lastIndexOf(" AND "));
        }

        Application.getAppContentResolver().delete(
                CONTENT_URI,
            selection,
                excludedMacs.toArray(selectionArgs)
        );
    }

}
