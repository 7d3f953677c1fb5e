/*
 * Persists heating schedules in the tempSchedule table, each keyed by its server_id column.
 * saveSchedule flattens a schedule JSON object into columns, keeping the nested modes and schedule
 * objects as JSON text, and readSchedule parses that text back into a HeatingSchedule through
 * HeatingSchedule's parsers. existsServerId decides whether saveSchedule inserts or updates.
 * deleteAllExcept removes every row whose server id is not in a given list.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.model.HeatingSchedule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TempScheduleTable implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.authority + "/tempSchedule");

    /**
     * These names are shared by the read and write paths; elan_mac is the one column spelled out
     * literally instead.
     */
    public static String nameColumn = "name";
    public static String hysteresisColumn = "hysteresis";
    public static String modesColumn = "modes";
    public static String serverIdColumn = "server_id";
    public static String scheduleColumn = "schedule";
    public static String elanIpColumn = "elan_ip";

    public static HeatingSchedule readSchedule(Cursor cursor) {
        HeatingSchedule schedule = new HeatingSchedule();
        schedule.name = cursor.getString(cursor.getColumnIndex(nameColumn));
        // Fields receive columns under other names: server_id goes to label, hysteresis to
        // lastUpdated as a double, elan_ip to startDate and elan_mac to endDate.
        schedule.label = cursor.getString(cursor.getColumnIndex(serverIdColumn));
        schedule.lastUpdated = cursor.getDouble(cursor.getColumnIndex(hysteresisColumn));
        schedule.startDate = cursor.getString(cursor.getColumnIndex(elanIpColumn));

        // A parse failure is printed and swallowed, so the schedule is still returned; if modes
        // fails to parse, the schedule column is not parsed either, since both sit in one try
        // block.
        try {
            schedule.temperatureRanges = HeatingSchedule.parseTemperatureRanges(cursor.getString(cursor.getColumnIndex(modesColumn)));
            schedule.daySchedules = HeatingSchedule.parseDaySchedules(cursor.getString(cursor.getColumnIndex(scheduleColumn)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // elan_mac is optional in the cursor, and saveSchedule writes it only when it is given.
        if (cursor.getColumnIndex("elan_mac") != -1) {
            schedule.endDate = cursor.getString(cursor.getColumnIndex("elan_mac"));
        }

        return schedule;
    }

    /**
     * scheduleJson needs label, modes, hysteresis and schedule keys; a missing key or wrong type
     * makes org.json throw JSONException before anything is written. Example: {"label":"Living
     * room","hysteresis":0.5,"modes":{...},"schedule":{...}} stores Living room as name and 0.5 as
     * hysteresis.
     */
    public static void saveSchedule(JSONObject scheduleJson, String serverId, String elanIp, String elanMac) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put(nameColumn, scheduleJson.getString("label"));
        contentValues.put(modesColumn, scheduleJson.getJSONObject("modes").toString());
        contentValues.put(hysteresisColumn, scheduleJson.getDouble("hysteresis"));
        contentValues.put(scheduleColumn, scheduleJson.getJSONObject("schedule").toString());
        contentValues.put(serverIdColumn, serverId);
        contentValues.put(elanIpColumn, elanIp);
        // Leaving elan_mac out when it is null means an update keeps the MAC already stored.
        if (elanMac != null) {
            contentValues.put("elan_mac", elanMac);
        }

        // server_id acts as the key: an existing row for the id is overwritten, otherwise a new
        // row is inserted.
        if (!existsServerId(serverId)) {
            Application.getAppContentResolver().insert(CONTENT_URI, contentValues);
        } else {
            Application.getAppContentResolver().update(CONTENT_URI, contentValues, serverIdColumn + "=?",
                    new String[]{String.valueOf(serverId)});
        }
    }

    public static void deleteAllSchedules() {
        Application.getAppContentResolver().delete(CONTENT_URI, null, null);
    }

    public static HeatingSchedule getScheduleByServerId(String serverId) {
        // A null server id returns null without querying.
        if (serverId != null) {
            Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI, null, serverIdColumn + "=?", new String[]{serverId}, null);
            try {
                if (cursor.moveToFirst()) {
                    HeatingSchedule schedule = readSchedule(cursor);
                    return schedule;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public static List<HeatingSchedule> getAllSchedules() {
        List<HeatingSchedule> list = new ArrayList<HeatingSchedule>();
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI, null, null, null, null);
        // Any exception while reading is printed, and the rows read before it are returned.
        try {
            while (cursor.moveToNext()) {
                list.add(readSchedule(cursor));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static void deleteSchedule(long id) {
        Application.getAppContentResolver().delete(CONTENT_URI, "_id=?", new String[]{String.valueOf(id)});
    }

    public static void deleteByServerId(String serverId) {
        Application.getAppContentResolver().delete(CONTENT_URI, serverIdColumn + "=?", new String[]{serverId});
    }

    public static HeatingSchedule getScheduleById(long id) {
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI, null, "_id=?", new String[]{String.valueOf(id)}, null);
        try {
            if (cursor.moveToFirst()) {
                HeatingSchedule record = readSchedule(cursor);
                return record;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    public static int count() {
        Cursor cursor =
                Application.getAppContentResolver().query(CONTENT_URI,
                        new String[]{"count(*) AS count"}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean existsServerId(String serverId) {
        // True when at least one row has this server id; the finally block closes the cursor on
        // every path.
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI,
                new String[]{serverIdColumn}, serverIdColumn + "=?", new String[]{String.valueOf(serverId)}, null);
        try {
            return cursor.moveToFirst();

        } finally {
            cursor.close();
        }
    }

    public static void deleteAllExcept(ArrayList<String> serverIdList) {
        String whereClause = "";
        // One server_id!=? term is added per id, each followed by " AND ".
        for (int i = 0, itemsCount = serverIdList.size(); i < itemsCount; i++) {
            whereClause += serverIdColumn + "!=? AND ";

        }
        // The trailing " AND " is cut off. Example: ["a", "b"] yields "server_id!=? AND
        // server_id!=?" with arguments a and b, deleting every row whose server id is neither; an
        // empty list leaves the clause empty with no arguments.
        if (whereClause.contains(" AND ")) {
            whereClause = whereClause.substring(0, whereClause.lastIndexOf(" AND "));
        }

        String[] whereArgs = new String[serverIdList.size()];
        whereArgs = serverIdList.toArray(whereArgs);
        Application.getAppContentResolver().delete(CONTENT_URI, whereClause, whereArgs);
    }
}
