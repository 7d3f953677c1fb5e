/*
 * Stores and reads smart-home device records in the "devices" table behind the app's content
 * provider, converting between Device2 objects and rows. Writers fill ContentValues and send them
 * through the application content resolver, matching rows by _id or by the server id column. Array
 * and object fields (actions, states, old states, temperature sensor) are kept as Java-serialized
 * blobs written by serialize and read back by deserialize. Readers query a cursor and map rows
 * with cursorToDevice, which skips optional columns a projection leaves out. updateStateFromJson
 * also keeps alarm bookkeeping in PrefsStore, a ';'-separated list of server ids with an active
 * alarm plus a counter, and starts or stops the app alarm from it.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Column names are private, so callers reach the table only through these static helpers; _ID
 * comes from BaseColumns.
 */
public class DeviceContract implements BaseColumns {

    private static final String TABLE_NAME = "devices";
    private static final String COLUMN_NAME_SERVER_ID = "server_id";
    private static final String COLUMN_NAME_ADDRESS = "address";
    private static final String COLUMN_NAME_NAME = "name";
    private static final String COLUMN_NAME_TYPE = "type";
    private static final String COLUMN_NAME_STATE = "state";
    /**
     * Holds a second serialized DeviceDatapoint array, written by updateOldState and read into
     * Device2.oldStates.
     */
    private static final String COLUMN_NAME_OLD_STATE = "oldState";
    private static final String COLUMN_NAME_PRODUCT_TYPE = "product_type";
    private static final String COLUMN_NAME_ELAN_IP = "elan_ip";
    private static final String COLUMN_NAME_ACTIONS = "actions";
    private static final String COLUMN_NAME_ACTIONS_INFO = "actionsInfo";
    private static final String COLUMN_NAME_FAVOURITE = "favourite";
    private static final String COLUMN_NAME_TEMPERATURE_SENSOR = "temperatureSensor";
    private static final String COLUMN_NAME_COOLING_DEVICES = "coolingDevices";
    private static final String COLUMN_NAME_HEATING_DEVICES = "heatingDevices";
    private static final String COLUMN_NAME_PRIMARY_ACTIONS = "primaryActions";
    private static final String COLUMN_NAME_SECONDARY_ACTIONS = "secondaryActions";
    private static final String COLUMN_NAME_SCHEDULE = "schedule";
    private static final String COLUMN_NAME_HOLIDAY_SCHEDULE = "holiday_schedule";
    private static final String COLUMN_NAME_TEMPERATURE_OFFSET = "temperatureOffset";
    private static final String COLUMN_NAME_X_TEMPERATURE_OFFSET = "temperatureOffsetOut";
    private static final String COLUMN_NAME_COMBI_MAX_TEMP = "combiMaxTemp";
    private static final String COLUMN_NAME_ELAN_MAC = "elan_mac";
    /**
     * Mapped to Device2.changed: saveDevice may write it, setWidget sets it, and getWidgets
     * selects rows where it equals 1.
     */
    private static final String COLUMN_NAME_IS_WIDGET = "isWidget";
    /**
     * Mapped to Device2.local in both directions; on read, any stored value above 0 counts as
     * true.
     */
    private static final String COLUMN_NAME_IS_CLOUD = "isCloud";
    private static final String COLUMN_NAME_PRODUCT = "product";
    private static final String COLUMN_NAME_DESCRIPTION = "description";
    private static final String COLUMN_NAME_VENDOR = "vendor";
    private static final String COLUMN_NAME_STYLE_CONTROLL = "styleControll";

    /**
     * Requested as a projection column by getStatesByIds; its values are never read back from the
     * cursor.
     */
    private static final String ALIAS_ZONE = "zone";

    /**
     * Every query, insert, update and delete in this class goes through this URI, built from the
     * provider authority and the table name.
     */
    public static final Uri devicesUri = Uri.parse("content://" + DatabaseProvider.authority + "/" + DeviceContract.TABLE_NAME);

    /**
     * Changes only the favourite column of the row whose _id matches; when no row matches, nothing
     * changes.
     */
    public static void setFavourite(long id, boolean isFavourite) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_FAVOURITE, isFavourite);
        Application.getAppContentResolver().update(devicesUri, values, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Upsert keyed by server id: existsByServerId decides between updating every row with that
     * server id and inserting a new one. The sensor, style, mac, widget flag and state columns are
     * put only under their conditions, so an update keeps what is stored for them when the device
     * does not supply them.
     */
    public static void saveDevice(Device2 device) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_ACTIONS, DeviceContract.serialize(device.actions));
        values.put(COLUMN_NAME_ACTIONS_INFO, device.actionsInfo);
        values.put(COLUMN_NAME_NAME, device.name);
        // device.icon must be non-null here, because getLabel is called on it.
        values.put(COLUMN_NAME_TYPE, device.icon.getLabel());
        values.put(COLUMN_NAME_PRODUCT, device.product);
        values.put(DeviceContract.COLUMN_NAME_ELAN_IP, device.sourceId);
        values.put(DeviceContract.COLUMN_NAME_VENDOR, device.vendor);
        values.put(DeviceContract.COLUMN_NAME_DESCRIPTION, device.description);
        values.put(DeviceContract.COLUMN_NAME_SERVER_ID, device.deviceId);
        values.put(DeviceContract.COLUMN_NAME_PRODUCT_TYPE, device.type);
        values.put(DeviceContract.COLUMN_NAME_ADDRESS, device.address);
        values.put(DeviceContract.COLUMN_NAME_PRIMARY_ACTIONS, device.primaryActions);
        values.put(DeviceContract.COLUMN_NAME_SECONDARY_ACTIONS, device.secondaryActions);
        values.put(DeviceContract.COLUMN_NAME_SCHEDULE, device.schedule);
        values.put(DeviceContract.COLUMN_NAME_HOLIDAY_SCHEDULE, device.secondSchedule);
        values.put(DeviceContract.COLUMN_NAME_HEATING_DEVICES, device.heatingDevices);
        values.put(DeviceContract.COLUMN_NAME_COOLING_DEVICES, device.coolingDevices);
        values.put(COLUMN_NAME_IS_CLOUD, device.local);
        values.put(COLUMN_NAME_TEMPERATURE_OFFSET, device.offset);
        values.put(COLUMN_NAME_X_TEMPERATURE_OFFSET, device.secondOffset);
        values.put(COLUMN_NAME_COMBI_MAX_TEMP, device.maxTemp);

        Device2.TemperatureSensor sensor = device.temperatureSensor;
        if (sensor != null) {
            values.put(COLUMN_NAME_TEMPERATURE_SENSOR, DeviceContract.serialize(sensor));
        }
        // The flag is written only when changed is false, and then as false; when changed is true,
        // an update leaves the stored flag as it was.
        if (!device.changed) {
            values.put(COLUMN_NAME_IS_WIDGET, device.changed);
        }
        if (device.style  != null) {
            values.put(COLUMN_NAME_STYLE_CONTROLL, device.style);
        }
        if (!(device.mac == null)) {
            values.put(COLUMN_NAME_ELAN_MAC, device.mac);
        }

        // States are stored only for local devices that carry them; otherwise the stored state is
        // kept on update, and no state is set on insert.
        if( device.local && device.states != null) {
            values.put(COLUMN_NAME_STATE, DeviceContract.serialize(device.states));
        }

        // The existence check and the write are two separate resolver calls.
        if (existsByServerId(device.deviceId)) {
            Application.getAppContentResolver().update(devicesUri,values, COLUMN_NAME_SERVER_ID + "=?", new String[]{String.valueOf(device.deviceId)});
        } else {
            Application.getAppContentResolver().insert(devicesUri, values);
        }
    }

    /**
     * Replaces the serialized states of every row with this server id, with no comparison against
     * what is stored.
     */
    public static void updateState(DeviceDatapoint[] states, String serverId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_STATE, DeviceContract.serialize(states));
        Application.getAppContentResolver().update(devicesUri, values, COLUMN_NAME_SERVER_ID + "=?", new String[]{String.valueOf(serverId)});
    }

    /**
     * Parses the incoming JSON into datapoints, updates the alarm bookkeeping in PrefsStore when
     * an alarm datapoint is present, then stores the new states.
     */
    public static void updateStateFromJson(JSONObject stateObject, String serverId) {
        byte[] bytes = readStateBlob(serverId);
        // The stored row is loaded first so that its states can be compared with the incoming ones
        // before writing.
        Device2 device = findByServerId(serverId);
        DeviceDatapoint[] newStates = Device2.parseSimpleStates(stateObject);
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_STATE, DeviceContract.serialize(newStates));

        // These flags are gathered over all new datapoints; when several alarm or disarm
        // datapoints appear, the last one wins.
        boolean updateDevicePreferences = false;
        boolean isActive = false;
        boolean muteState = false;

        for (DeviceDatapoint states : newStates) {
            if( states.type == DeviceDatapoint.DataType.locked) {
                boolean locked = states.active;
            } if( states.type == DeviceDatapoint.DataType.tamper) {
                String tamper = states.value;
            } if( states.type == DeviceDatapoint.DataType.alarm) {
                isActive = states.active;
                updateDevicePreferences = true;
            }
            if( states.type == DeviceDatapoint.DataType.disarm) {
                muteState = states.active;
            }
            // One broadcast goes out for each battery datapoint, whatever its value.
            if( states.type == DeviceDatapoint.DataType.battery) {
                Application.getInstance().sendBroadcast(new Intent("battery_notification"));
            }
        }
        if (updateDevicePreferences) {
            // The detector counter and the alarms list live in PrefsStore under keys taken from
            // string resources.
            int numberOfDetectorsActive = PrefsStore.INSTANCE.getInteger(Application.getInstance().getString(R.string.numberOfDetectorsActive));

            String alarms = PrefsStore.INSTANCE.getString(Application.getInstance().getString(R.string.alarmsOn));
            if(isActive) {
                if(!muteState){
                    // Prefixing ';' makes the match exact: with alarms "12;34;", id "4" is tested
                    // as ";4;" against ";12;34;" and is not found, so it is counted as new, while
                    // "34" is found and skipped.
                    if (!(";" + alarms).contains(";" + serverId + ";")) {
                        // A newly active detector clears the mute flag, so the fresh alarm is not
                        // silenced by an earlier mute.
                        PrefsStore.INSTANCE.setBoolean(Application.getInstance().getString(R.string.muteAlarmAndVibrator), false);
                        PrefsStore.INSTANCE.setInteger(Application.getInstance().getString(R.string.numberOfDetectorsActive), ++numberOfDetectorsActive);
                        alarms += serverId + ";";
                    }
                }
            } else {
                // The counter is decreased only while positive and only for an id on the list, so
                // repeated inactive reports for one id decrease it once.
                if (numberOfDetectorsActive > 0) {
                    if ((";" + alarms).contains(";" + serverId + ";")) {
                        PrefsStore.INSTANCE.setInteger(Application.getInstance().getString(R.string.numberOfDetectorsActive), --numberOfDetectorsActive);
                        // Removing an id also drops its separator. For "12;34;56;", removing 34
                        // gives "12;56;".
                        alarms = (";" + alarms).replace(";" + serverId + ";", ";").substring(1);
                    }
                }
            }
            // Collapses doubled separators, for example "12;;34;" becomes "12;34;".
            if (alarms.contains(";;")) {
                alarms = alarms.replace(";;", ";");
            }
            PrefsStore.INSTANCE.setString(Application.getInstance().getString(R.string.alarmsOn), alarms);

            // The counter is read back from PrefsStore: when positive and not muted, the alarm
            // starts and a broadcast is sent; when zero or less, the alarm stops and a broadcast
            // is sent; when positive but muted, nothing happens.
            if (PrefsStore.INSTANCE.getInteger(Application.getInstance().getString(R.string.numberOfDetectorsActive)) > 0) {
                if (!muteState) {
                    Application.startAlarm();
                    Application.getInstance().sendBroadcast(new Intent("detector_active_notification"));

                }
            } else {
                Application.stopAlarm();
                Application.getInstance().sendBroadcast(new Intent("detector_active_notification"));

            }
        }
        // With no stored row the update below still runs, but its selection matches no rows.
        if (device != null) {
            // The new states are written only when Device2.statesDiffer returns true for the stored
            // and incoming states; otherwise the row is left as it is and only a debug line is
            // logged.
            if (Device2.statesDiffer(device.states, newStates)) {
                Application.getAppContentResolver().update(devicesUri, values, COLUMN_NAME_SERVER_ID + "=?", new String[]{String.valueOf(serverId)});
            } else {
                Log.d("insertOrUpdateState", "no update state");
            }
        } else {
            Application.getAppContentResolver().update(devicesUri, values, COLUMN_NAME_SERVER_ID + "=?", new String[]{String.valueOf(serverId)});
        }
    }

    /**
     * Writes the serialized array into the oldState column of every row with this server id,
     * leaving the current state column untouched.
     */
    public static void updateOldState(DeviceDatapoint[] states, String serverId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_OLD_STATE, DeviceContract.serialize(states));
        Application.getAppContentResolver().update(devicesUri, values, COLUMN_NAME_SERVER_ID + "=?", new String[]{String.valueOf(serverId)});
    }


    /**
     * Returns true when at least one row has the server id; the cursor is closed in finally even
     * if moveToFirst throws.
     */
    public static boolean existsByServerId(String serverId) {
        boolean result;
        Cursor cursor = Application.getAppContentResolver().query(devicesUri, new String[]{COLUMN_NAME_SERVER_ID}, COLUMN_NAME_SERVER_ID + "=?", new String[]{String.valueOf(serverId)}, null);
        try {
            result = cursor.moveToFirst();
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the raw state blob of the first matching row, or null when there is no row or the
     * column is null.
     */
    private static byte[] readStateBlob(String serverId) {
        byte[] blob = null;
        Cursor cursor = Application.getAppContentResolver().query(devicesUri, new String[]{COLUMN_NAME_STATE}, COLUMN_NAME_SERVER_ID + "=?", new String[]{String.valueOf(serverId)}, null);
        try {
            if (cursor.moveToFirst()) {
                blob = cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_STATE));
            }
        } finally {
            cursor.close();
        }
        return blob;
    }

    /**
     * Queries every column (null projection) so cursorToDevice can fill all fields; returns null
     * when no row has this _id.
     */
    public static Device2 findById(long id) {
        Device2 device = null;
        Cursor cursor = Application.getAppContentResolver().query(devicesUri, null, "_id=?", new String[]{String.valueOf(id)}, null);

        try {
            if (cursor.moveToFirst()) {
                device = cursorToDevice(cursor);
            }
        } finally {
            cursor.close();
        }
        return device;
    }

    /**
     * Loader over all rows whose product type is not 'IR', sorted by name; the projection has
     * every column that cursorToDevice reads without a check.
     */
    public static CursorLoader newDevicesLoader(Context context) {
        String[] projection = { COLUMN_NAME_NAME, COLUMN_NAME_TYPE, COLUMN_NAME_SERVER_ID, COLUMN_NAME_PRODUCT_TYPE, COLUMN_NAME_ELAN_IP, COLUMN_NAME_ADDRESS, COLUMN_NAME_STATE, COLUMN_NAME_ACTIONS, COLUMN_NAME_ACTIONS_INFO, _ID, COLUMN_NAME_OLD_STATE, COLUMN_NAME_IS_CLOUD };
        return new CursorLoader(context, devicesUri, projection, COLUMN_NAME_PRODUCT_TYPE + "!=\'IR\'", null, COLUMN_NAME_NAME + " ASC");
    }

    /**
     * Ids are written into the selection as literals: ids 3 and 7 give "_id=3 OR _id=7 OR ",
     * trimmed to "_id=3 OR _id=7".
     */
    public static CursorLoader newDevicesLoaderByIds(Context context, Long... ids) {
        String[] projection = { COLUMN_NAME_NAME, COLUMN_NAME_TYPE, COLUMN_NAME_SERVER_ID, COLUMN_NAME_PRODUCT_TYPE, COLUMN_NAME_ELAN_IP, COLUMN_NAME_ADDRESS, COLUMN_NAME_STATE, COLUMN_NAME_ACTIONS, COLUMN_NAME_ACTIONS_INFO, _ID, COLUMN_NAME_OLD_STATE, COLUMN_NAME_IS_CLOUD };
        String selection = "";
        for(Long id : ids) {
            selection += _ID +"="+ id+" OR ";
        }
        if(selection.contains("OR")) {
            selection = selection.substring(0,selection.lastIndexOf(" OR "));
        }
        return new CursorLoader(context, devicesUri, projection, selection, null , COLUMN_NAME_NAME + " ASC");
    }

    /**
     * Loader for the rows whose elan_ip equals the argument, bound as a parameter and sorted by
     * name.
     */
    public static CursorLoader newDevicesLoaderByElanIp(Context context, String elanIp) {
        String[] projection = { COLUMN_NAME_NAME, COLUMN_NAME_TYPE, COLUMN_NAME_SERVER_ID, COLUMN_NAME_PRODUCT_TYPE, COLUMN_NAME_ADDRESS, COLUMN_NAME_STATE, COLUMN_NAME_ACTIONS, COLUMN_NAME_ACTIONS_INFO, _ID, COLUMN_NAME_OLD_STATE, COLUMN_NAME_IS_CLOUD };
        return new CursorLoader(context, devicesUri, projection, COLUMN_NAME_ELAN_IP +"=?", new String[]{elanIp}, COLUMN_NAME_NAME + " ASC");
    }

    /**
     * One "server_id=? OR" per id, with the ids bound as arguments in the same order. The
     * projection lacks the blob columns that cursorToDevice reads without a check, but has all
     * that cursorToBasicDevice needs.
     */
    public static CursorLoader newDevicesLoaderByServerIds(Context context, String... serverIds) {
        String[] projection = { COLUMN_NAME_NAME, COLUMN_NAME_TYPE, COLUMN_NAME_SERVER_ID, COLUMN_NAME_PRODUCT_TYPE, COLUMN_NAME_ADDRESS, COLUMN_NAME_ELAN_IP, _ID, COLUMN_NAME_IS_CLOUD};
        String selection  = "";
        for(String serverId : serverIds) {
            selection += COLUMN_NAME_SERVER_ID+"=? OR ";
        }
        if(selection.contains("OR")) {
            selection = selection.substring(0,selection.lastIndexOf(" OR "));
        }
        return new CursorLoader(context, devicesUri, projection, selection, serverIds, COLUMN_NAME_NAME + " ASC");
    }

    /**
     * Returns one Device2 per matching row with only deviceId set; a null id array gives a null
     * selection, so every row is returned.
     */
    public static Device2[] getDevicesByServerIds(ContentResolver resolver, String... serverIds) {
        String[] projection = { COLUMN_NAME_SERVER_ID};
        String selection  = "";
        if(serverIds != null) {
            for(String serverId : serverIds) {
                selection += COLUMN_NAME_SERVER_ID+"=? OR ";
            }
            if(selection.contains("OR")) {
                selection = selection.substring(0,selection.lastIndexOf(" OR "));
            }
        } else {
            selection = null;
        }

        Cursor cursor = resolver.query(devicesUri, projection, selection, serverIds, null);

        // The array is sized to the row count and filled by cursor position, so element i is row
        // i.
        Device2 [] devices = new Device2[cursor.getCount()];
        if(cursor.moveToFirst()) {
            do {
                Device2 device = new Device2();
                device.deviceId = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SERVER_ID));
                devices[cursor.getPosition()] = device;
            } while(cursor.moveToNext());
        }
        cursor.close();
        return devices;
    }

    /**
     * Reads all columns of every row (null projection and selection) and maps each row with
     * cursorToDevice.
     */
    public static Device2[] getAllDevices(ContentResolver resolver) {
        String[] projection = { COLUMN_NAME_NAME, COLUMN_NAME_TYPE, COLUMN_NAME_SERVER_ID, COLUMN_NAME_PRODUCT_TYPE, COLUMN_NAME_ELAN_IP, COLUMN_NAME_ADDRESS, COLUMN_NAME_STATE, COLUMN_NAME_ACTIONS, COLUMN_NAME_ACTIONS_INFO, _ID, COLUMN_NAME_OLD_STATE, COLUMN_NAME_IS_CLOUD };

        Cursor cursor = resolver.query(devicesUri, null, null, null, null);

        Device2 [] devices = new Device2[cursor.getCount()];
        if(cursor.moveToFirst()) {
            do {
                devices[cursor.getPosition()] = cursorToDevice(cursor);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return devices;
    }

    /**
     * Rows with product type 'HeatCoolArea', sorted by name; moveToNext from the starting position
     * visits each row, and an empty cursor gives an empty list.
     */
    public static List<Device2> getHeatCoolAreas(ContentResolver resolver) {
        List<Device2> devices = new ArrayList<>();
        Cursor cursor = resolver.query(devicesUri, null, COLUMN_NAME_PRODUCT_TYPE + " " + "=" + "\'HeatCoolArea\'", null, COLUMN_NAME_NAME + " ASC");

        while(cursor.moveToNext()) {
            devices.add(DeviceContract.cursorToDevice(cursor));
        }
        cursor.close();

        return devices;
    }

    /**
     * Fetches the rows for the given server ids, then reorders them to follow the order of the
     * ids; a null id array returns every row in cursor order.
     */
    public static Device2[] getDevicesByServerIdsOrdered(ContentResolver resolver, String[] serverIdsOrdered) {
        final String[] projection = { COLUMN_NAME_NAME, COLUMN_NAME_TYPE, COLUMN_NAME_SERVER_ID, COLUMN_NAME_PRODUCT_TYPE, COLUMN_NAME_ELAN_IP, COLUMN_NAME_ADDRESS, COLUMN_NAME_STATE, COLUMN_NAME_OLD_STATE, COLUMN_NAME_ACTIONS, COLUMN_NAME_ACTIONS_INFO, _ID, COLUMN_NAME_IS_WIDGET, COLUMN_NAME_IS_CLOUD };
        String selection  = "";
        if(serverIdsOrdered != null) {
            for (String serverId : serverIdsOrdered) {
                selection += " " + COLUMN_NAME_SERVER_ID + "=? OR ";
            }
            if (selection.contains("OR")) {
                selection = selection.substring(0, selection.lastIndexOf(" OR "));
            }
        } else { selection = null; }

        Cursor cursor = resolver.query(devicesUri, projection, selection, serverIdsOrdered, null);

        Device2 [] devices = new Device2[cursor.getCount()];
        // Output buffer for the reordered devices, the same length as the fetched array.
        Device2 [] orderedDevices = new Device2[cursor.getCount()];
        if(cursor.moveToFirst()) {
            do {
                devices[cursor.getPosition()] = cursorToDevice(cursor);
            } while(cursor.moveToNext());
        }
        cursor.close();

        if(serverIdsOrdered != null) {
            // Regroup the devices following the iteration order of the distinct server ids
            Set<String> set = new LinkedHashSet<>();
            // The LinkedHashSet drops repeated ids and keeps first-seen order, so ids
            // ["b","a","b"] put b's devices before a's; rows sharing one server id stay together
            // in cursor order.
            set.addAll(Arrays.asList(serverIdsOrdered));
            int i = 0;
            for (String serverId : set) {
                for (Device2 device : devices) {
                    if (device.deviceId.equals(serverId)) {
                        orderedDevices[i++] = device;
                    }
                }
            }
            devices = orderedDevices;
        }
        return devices;
    }

    /**
     * Returns every row whose elan_ip equals the argument, in cursor order, mapped with
     * cursorToDevice.
     */
    public static Device2[] getDevicesByElanIp(String elanIp) {
        final String[] projection = { COLUMN_NAME_NAME, COLUMN_NAME_TYPE, COLUMN_NAME_SERVER_ID, COLUMN_NAME_PRODUCT_TYPE, COLUMN_NAME_ELAN_IP, COLUMN_NAME_ADDRESS, COLUMN_NAME_STATE, COLUMN_NAME_OLD_STATE, COLUMN_NAME_ACTIONS, COLUMN_NAME_ACTIONS_INFO, _ID, COLUMN_NAME_IS_CLOUD };
        Cursor cursor = Application.getAppContentResolver().query(devicesUri, projection, COLUMN_NAME_ELAN_IP + "=?", new String[]{String.valueOf(elanIp)}, null);
        Device2 [] devices = new Device2[cursor.getCount()];
        if(cursor.moveToFirst()) {
            do {
                devices[cursor.getPosition()] = cursorToDevice(cursor);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return devices;
    }

    /**
     * Queries all columns for rows whose elan_mac equals the argument, so cursorToDevice fills the
     * optional fields too.
     */
    public static Device2[] getDevicesByElanMac(String macAddress) {
        Cursor cursor = Application.getAppContentResolver().query(devicesUri, null, COLUMN_NAME_ELAN_MAC + "=?", new String[]{String.valueOf(macAddress)}, null);
        Device2 [] devices = new Device2[cursor.getCount()];
        if(cursor.moveToFirst()) {
            do {
                devices[cursor.getPosition()] = cursorToDevice(cursor);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return devices;
    }

    /**
     * Always returns a Device2; only uniqueId and icon are set, and only when a row matches,
     * otherwise the object keeps its defaults.
     */
    public static Device2 findTypeByServerId(String serverId) {
        final String[] projection = { _ID, COLUMN_NAME_TYPE };
        Cursor cursor = Application.getAppContentResolver().query(devicesUri, projection, COLUMN_NAME_SERVER_ID +"=?", new String[]{serverId}, null);
        Device2 device = new Device2();
        if (cursor.moveToFirst()) {
            device.uniqueId = cursor.getLong(cursor.getColumnIndex(_ID));
            device.icon = Device2.DeviceIcon.fromLabel(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TYPE)));
        }
        cursor.close();
        return device;
    }

    /**
     * Returns the first row with this server id as a fully mapped device, or null when none
     * exists.
     */
    public static Device2 findByServerId(String serverId) {
        Device2 device = null;
        Cursor cursor = Application.getAppContentResolver().query(devicesUri, null, COLUMN_NAME_SERVER_ID + "=?", new String[]{serverId}, null);

        try {
            if (cursor.moveToFirst()) {
                device = cursorToDevice(cursor);
            }
        } finally {
            cursor.close();
        }
        return device;
    }

    /**
     * Returns the first row whose name is exactly equal to the argument, or null.
     */
    public static Device2 findByName(String name) {
        Device2 device = null;
        Cursor cursor = Application.getAppContentResolver().query(devicesUri, null, COLUMN_NAME_NAME + "=?", new String[]{name}, null);

        try {
            if (cursor.moveToFirst()) {
                device = cursorToDevice(cursor);
            }
        } finally {
            cursor.close();
        }
        return device;
    }

    /**
     * Returns devices holding only uniqueId and states; an empty id array returns an empty list
     * without a query.
     */
    public static List<Device2> getStatesByIds(Long... ids) {
        List<Device2> devices = new ArrayList<>();
        if( ids.length != 0 ) {
            String[] projection = {_ID, COLUMN_NAME_STATE, ALIAS_ZONE };
            String selection = "";
            for (Long id : ids) {
                // Ids go into the selection as literals joined by " OR ", for example "_id=4 OR
                // _id=9".
                selection += _ID + "=" + id + " OR ";
            }
            if (selection.contains("OR")) {
                selection = selection.substring(0, selection.lastIndexOf(" OR "));
            }
            Cursor cursor = Application.getAppContentResolver().query(devicesUri, projection, selection, null, null);
            DeviceDatapoint[] states;
            while (cursor.moveToNext()) {
                Device2 device = new Device2();
                device.uniqueId = cursor.getLong(cursor.getColumnIndex(_ID));
                // When the stored blob is null, deserialize gives null, so the device's states are
                // null.
                states = (DeviceDatapoint[]) DeviceContract.deserialize(cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_STATE)));
                device.states = states;
                devices.add(device);
            }
            cursor.close();
        }
        return devices;
    }


    /**
     * Returns every row whose temperature sensor blob is not NULL, with all columns mapped.
     */
    public static Device2[] getTemperatureSensors(ContentResolver resolver) {
        final String[] projection = {COLUMN_NAME_NAME, COLUMN_NAME_TYPE, COLUMN_NAME_SERVER_ID, COLUMN_NAME_PRODUCT_TYPE, COLUMN_NAME_ADDRESS, COLUMN_NAME_STATE, COLUMN_NAME_OLD_STATE, COLUMN_NAME_ACTIONS, _ID, COLUMN_NAME_IS_CLOUD };
        Cursor cursor = resolver.query(devicesUri,null, COLUMN_NAME_TEMPERATURE_SENSOR + " NOT NULL", null, null);
        Device2[] devices = new Device2[cursor.getCount()];
        if(cursor.moveToFirst()) {
            do {
                devices[cursor.getPosition()] = cursorToDevice(cursor);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return devices;
    }

    /**
     * Reads actions, oldState, state, address, name, type, server_id, product_type and _id without
     * checking, so the cursor must contain them; every later column is read only if present,
     * otherwise the Device2 default stays.
     */
    public static Device2 cursorToDevice(Cursor cursor) {
        Device2 device = new Device2();
        // The casts assume each blob was written by serialize from that type; a null blob yields
        // null.
        device.actions = (CameraParam[]) DeviceContract.deserialize(cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_ACTIONS)));
        device.oldStates = (DeviceDatapoint[]) DeviceContract.deserialize(cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_OLD_STATE)));
        device.states = (DeviceDatapoint[]) DeviceContract.deserialize(cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_STATE)));
        device.address = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ADDRESS));
        device.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME));
        device.icon = Device2.DeviceIcon.fromLabel(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TYPE)));
        device.deviceId = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SERVER_ID));
        device.type = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PRODUCT_TYPE));
        device.uniqueId = cursor.getLong(cursor.getColumnIndex(_ID));
        if(cursor.getColumnIndex(COLUMN_NAME_IS_CLOUD) != -1)
            device.local = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_IS_CLOUD)) > 0;
        if(cursor.getColumnIndex(COLUMN_NAME_IS_WIDGET) != -1)
            device.changed = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_IS_WIDGET)) > 0;
        if(cursor.getColumnIndex(COLUMN_NAME_STYLE_CONTROLL) != -1)
            device.style = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_STYLE_CONTROLL));
        if(cursor.getColumnIndex(COLUMN_NAME_ELAN_IP) != -1)
            device.sourceId = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ELAN_IP));
        if(cursor.getColumnIndex(COLUMN_NAME_ACTIONS_INFO) != -1)
            device.actionsInfo = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ACTIONS_INFO));
        if(cursor.getColumnIndex(COLUMN_NAME_PRODUCT) != -1)
            device.product = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PRODUCT));
        if(cursor.getColumnIndex(COLUMN_NAME_VENDOR) != -1)
            device.vendor = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_VENDOR));
        if(cursor.getColumnIndex(COLUMN_NAME_DESCRIPTION) != -1)
            device.description = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DESCRIPTION));
        if(cursor.getColumnIndex(COLUMN_NAME_TEMPERATURE_SENSOR) != -1) {
            device.temperatureSensor = (Device2.TemperatureSensor) DeviceContract.deserialize(cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_TEMPERATURE_SENSOR)));
        }
        if(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_TEMPERATURE_OFFSET) != -1)
            device.offset = cursor.getDouble(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_TEMPERATURE_OFFSET));
        if(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_X_TEMPERATURE_OFFSET) != -1)
            device.secondOffset = cursor.getDouble(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_X_TEMPERATURE_OFFSET));
        if(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_COMBI_MAX_TEMP) != -1)
            device.maxTemp = cursor.getDouble(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_COMBI_MAX_TEMP));
        if(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_COOLING_DEVICES) != -1)
            device.coolingDevices = cursor.getString(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_COOLING_DEVICES));
        if(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_HEATING_DEVICES) != -1)
            device.heatingDevices = cursor.getString(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_HEATING_DEVICES));
        if(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_PRIMARY_ACTIONS) != -1)
            device.primaryActions = cursor.getString(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_PRIMARY_ACTIONS));
        if(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_SECONDARY_ACTIONS) != -1)
            device.secondaryActions = cursor.getString(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_SECONDARY_ACTIONS));
        if(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_SCHEDULE) != -1)
            device.schedule = cursor.getString(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_SCHEDULE));
        if(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_HOLIDAY_SCHEDULE) != -1)
            device.secondSchedule = cursor.getString(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_HOLIDAY_SCHEDULE));
        if(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_ELAN_MAC) != -1)
            device.mac = cursor.getString(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_ELAN_MAC));

        return device;
    }

    /**
     * Lighter mapping without blob fields; it needs address, name, type, server_id, product_type,
     * elan_ip, _id and isCloud, and only elan_mac is optional.
     */
    public static Device2 cursorToBasicDevice(Cursor cursor) {
        Device2 device = new Device2();
        device.address = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ADDRESS));
        device.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME));
        device.icon = Device2.DeviceIcon.fromLabel(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TYPE)));
        device.deviceId = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SERVER_ID));
        device.type = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PRODUCT_TYPE));
        device.sourceId = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ELAN_IP));
        device.uniqueId = cursor.getLong(cursor.getColumnIndex(_ID));
        device.local = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_IS_CLOUD)) > 0;
        if(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_ELAN_MAC) != -1)
            device.mac = cursor.getString(cursor.getColumnIndex(DeviceContract.COLUMN_NAME_ELAN_MAC));
        return device;
    }

    /**
     * A null selection deletes every row in the table.
     */
    public static void deleteAll() {
        Application.getAppContentResolver().delete(devicesUri, null, null);
    }

    /**
     * Deletes the rows whose isCloud column equals 1 when the argument is true, or 0 when it is
     * false.
     */
    public static void deleteCloud(boolean cloudDevices) {
        Application.getAppContentResolver().delete(devicesUri, DeviceContract.COLUMN_NAME_IS_CLOUD+"="+ (cloudDevices ? "1" : "0"), null);
    }

    public static void deleteByServerId(String id) {
        Application.getAppContentResolver().delete(devicesUri, DeviceContract.COLUMN_NAME_SERVER_ID+"=?", new String[]{id});
    }

    /**
     * Deletes only rows that match the mac and also have isCloud set to 1.
     */
    public static void deleteCloudByElanMac(String elanMacAddress) {
        Application.getAppContentResolver().delete(devicesUri, DeviceContract.COLUMN_NAME_ELAN_MAC +"=? AND "+ COLUMN_NAME_IS_CLOUD + "=1", new String[]{elanMacAddress});
    }

    /**
     * Uses Java object serialization; an IOException is only printed, and the bytes written up to
     * that point are returned.
     */
    public static byte[] serialize(Object obj) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(obj);
            os.flush();
            os.close();
        } catch(IOException e) { e.printStackTrace();}
        return out.toByteArray();
    }

    /**
     * Returns null for null input, and null when reading fails with an IOException or
     * ClassNotFoundException, which are only printed.
     */
    public static Object deserialize(byte[] data)  {
        Object object = null;
        if(data != null) {
            try {
                ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data));
                object = is.readObject();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
            return object;
    }

    // Deletes every device whose server id is not in the given list
    public static void deleteExceptServerIds(ArrayList<String> serverIds) {
        // Each id adds "server_id!=? AND ", with the trailing " AND " removed: ["a","b"] gives
        // "server_id!=? AND server_id!=?", so only rows a and b survive.
        String selection = "";
        for(String serverId : serverIds) {
            selection += COLUMN_NAME_SERVER_ID+"!=? AND ";
        }
        if(selection.contains(" AND ")) {
            selection = selection.substring(0,selection.lastIndexOf(" AND "));
        }
        Application.getAppContentResolver().delete(devicesUri, selection, serverIds.toArray(new String[0]));
    }

    /**
     * Counts rows with a non-null temperature sensor through a count(*) projection; returns 0 when
     * the cursor has no first row.
     */
    public static int countTemperatureSensors() {
        int result;
        String count = "count(*) AS count";
        Cursor cursor = Application.getAppContentResolver().query(devicesUri, new String[] {count}, DeviceContract.COLUMN_NAME_TEMPERATURE_SENSOR + " NOT NULL",null, null);
        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            result = cursor.getInt(0);
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns every row whose isWidget flag equals 1, with all columns mapped.
     */
    public static Device2[] getWidgets(ContentResolver resolver) {
        final String [] projection = { COLUMN_NAME_NAME, COLUMN_NAME_TYPE, COLUMN_NAME_SERVER_ID, COLUMN_NAME_PRODUCT_TYPE, COLUMN_NAME_ELAN_IP, COLUMN_NAME_ADDRESS, COLUMN_NAME_STATE, COLUMN_NAME_ACTIONS, COLUMN_NAME_ACTIONS_INFO, _ID, COLUMN_NAME_OLD_STATE, COLUMN_NAME_IS_WIDGET, COLUMN_NAME_IS_CLOUD};
        Cursor cursor = resolver.query(devicesUri,null,COLUMN_NAME_IS_WIDGET + "=1", null, null);
        Device2[] devices = new Device2[cursor.getCount()];
        if (cursor.moveToFirst()) {
            do {
                devices[cursor.getPosition()] = cursorToDevice(cursor);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return devices;
    }

    public static void setWidget(boolean value, long id) {
        updateWidget(value, id);
    }

    /**
     * The id is written into the selection as a literal; the boolean is stored through
     * ContentValues.
     */
    private static void updateWidget(boolean value, long id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_IS_WIDGET, value);
        Application.getAppContentResolver().update(devicesUri, values,_ID + "=" + id, null);
    }

    /**
     * Reads the cursor from its current position to the end and closes it. Local devices match on
     * mac, others on sourceId (elan_ip), which must then be non-null.
     */
    public static List<Device2> filterDevices(Cursor cursor, String ipAddress, String macAddress) {
        List<Device2> result = new ArrayList<>();

        while(cursor.moveToNext()) {
            Device2 compare = DeviceContract.cursorToDevice(cursor);
            if(compare.local) {
                if(compare.mac != null && compare.mac.equals(macAddress)) {
                    // The row is mapped again, so the list holds an object separate from the one
                    // used for the comparison.
                    result.add(DeviceContract.cursorToDevice(cursor));
                }
            } else {
                if(compare.sourceId.equals(ipAddress)) {
                    result.add(DeviceContract.cursorToDevice(cursor));
                }
            }
        }
        cursor.close();
        return result;
    }
}
