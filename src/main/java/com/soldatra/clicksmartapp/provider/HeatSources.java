/*
 * Saves heat-source entries parsed from JSON into the heatSource table and maps rows back into
 * Thermostat objects. save upserts on server_id and stores the areas array as its JSON text;
 * toHeatSource parses that text back into a String array. The finders and getAllHeatSources all
 * pass their rows through toHeatSource. deleteAllExcept removes rows whose server_id is not in a
 * given list.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.model.Thermostat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatSources implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/heatSource");

    //column names
    public static String nameColumn                 = "name";
    /**
     * These column names are non-final statics shared by save, toHeatSource and every query, so
     * reassigning one changes all of them together.
     */
    public static String sourceTypeColumn           = "source_type";
    public static String areasColumn                = "areas";
    public static String serverIdColumn             = "server_id";
    public static String deviceColumn               = "device";
    public static String elanIpColumn               = "elan_ip";
    public static String continuousRegulationColumn = "continuous_regulation";
    public static String percentColumn              = "percent";

    /**
     * The keys label, "source type" (with a space), areas and device are required: a missing one
     * throws JSONException out of save before anything is written. linear and percent are
     * optional, and when absent their columns are left out, so an update keeps their earlier
     * values.
     */
    public static void save(JSONObject totalBTU, String ipSource, String elanIp, String mac) throws JSONException {
        ContentValues heatSourceValues = new ContentValues();
        heatSourceValues.put(nameColumn,                         totalBTU.getString("label"));
        heatSourceValues.put(sourceTypeColumn,                   totalBTU.getString("source type"));
        // Stored as JSON text, for example ["Kitchen","Hall"], which toHeatSource parses back.
        heatSourceValues.put(areasColumn,                        totalBTU.getJSONArray("areas").toString());
        heatSourceValues.put(deviceColumn,                       totalBTU.getString("device"));

        if (totalBTU.has("linear")) heatSourceValues.put(continuousRegulationColumn, totalBTU.getBoolean("linear"));
        if (totalBTU.has("percent")) heatSourceValues.put(percentColumn, totalBTU.getInt("percent"));
        heatSourceValues.put(serverIdColumn,  ipSource);
        heatSourceValues.put(elanIpColumn,    elanIp);
        // elan_mac is written only for a non-null mac, so an update with a null mac keeps the
        // stored one.
        if (mac != null)
            heatSourceValues.put("elan_mac", mac);

        // The upsert key is ipSource, the value written to server_id.
        boolean exists = existsByServerId(ipSource);
        if (!exists) {
            Application.getAppContentResolver().insert(contentUri, heatSourceValues);
        } else {
            Application.getAppContentResolver().update(contentUri, heatSourceValues, serverIdColumn + "=?", new String[]{String.valueOf(ipSource)});
        }
    }

    public static void deleteAll() {
        Application.getAppContentResolver().delete(contentUri, null, null);
    }

    public static void deleteById(long id) {
        Application.getAppContentResolver().delete(contentUri, BaseColumns._ID + "=?", new String[]{String.valueOf(id)});
    }

    public static void deleteByServerId(String serverId) {
        Application.getAppContentResolver().delete(contentUri, serverIdColumn + "=?", new String[]{serverId});
    }

    /**
     * _id goes to updatedAt, the name column to id and the device column to name. Everything
     * inside the try is best-effort: a JSONException while parsing areas is printed and leaves
     * availableModes unset, but isEnabled, step and firmware, assigned before it, keep their
     * values.
     */
    public static Thermostat toHeatSource(Cursor c) {
        Thermostat result = new Thermostat();

        result.updatedAt        = c.getLong(c.getColumnIndex(BaseColumns._ID));
        result.id               = c.getString(c.getColumnIndex(nameColumn));
        result.name             = c.getString(c.getColumnIndex(deviceColumn));
        result.mode             = Thermostat.ThermostatMode.fromLabel(c.getString(c.getColumnIndex(sourceTypeColumn)));
        result.description      = c.getString(c.getColumnIndex(serverIdColumn));
        result.serialNumber     = c.getString(c.getColumnIndex("elan_ip"));

        try {
            // Any positive stored value counts as enabled, and 0 gives false.
            result.isEnabled    = c.getInt(c.getColumnIndex(continuousRegulationColumn)) > 0 ? true : false;
            result.step         = c.getInt(c.getColumnIndex(percentColumn));
            // elan_mac is optional here because getAllHeatSources leaves it out of its projection,
            // so records from that list have no firmware set.
            if (c.getColumnIndex("elan_mac") != -1)
                result.firmware     = c.getString(c.getColumnIndex("elan_mac"));

            // With areas stored as ["Kitchen","Hall"], the result is a two-element array in the
            // same order.
            JSONArray jsonArray = new JSONArray(c.getString(c.getColumnIndex(areasColumn)));
            String[] availableStates = new String[jsonArray.length()];
            for (int i = 0, size = jsonArray.length(); i < size; ++i)
                availableStates[i] = jsonArray.getString(i);
            result.availableModes   = availableStates;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null when no row has this _id. The null projection returns every column, so elan_mac
     * is read when the table has it.
     */
    public static Thermostat findById(long id) {
        Thermostat result = null;
        Cursor cursor = Application.getAppContentResolver().query(contentUri,
                null,
                BaseColumns._ID + "=?",
                new String[]{String.valueOf(id)},
                null);
        try{
            if (cursor.moveToFirst()) result = toHeatSource(cursor);
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * If several rows share the server_id, the first one in cursor order is returned; no match
     * gives null.
     */
    public static Thermostat findByServerId(String serverId) {
        Thermostat result = null;
        Cursor cursor = Application.getAppContentResolver().query(contentUri, null, serverIdColumn + "=?", new String[]{String.valueOf(serverId)}, null);
        try{
            if (cursor.moveToFirst()) result = toHeatSource(cursor);
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Used by save to choose between insert and update; only server_id is projected, because only
     * the presence of a row matters.
     */
    private static boolean existsByServerId(String serverId) {
        boolean result = false;
        Cursor cursor = Application.getAppContentResolver().query(contentUri, new String[]{serverIdColumn}, serverIdColumn + "=?", new String[]{String.valueOf(serverId)}, null);
        try{
            if (cursor.moveToFirst()) result = true;
        } finally {
            cursor.close();
        }
        return result;
    }

    public static List<Thermostat> getAllHeatSources() {
        List<Thermostat> result = new ArrayList<Thermostat>();
        String[] projection = new String []{BaseColumns._ID, nameColumn, serverIdColumn, areasColumn,
                sourceTypeColumn, deviceColumn, elanIpColumn, continuousRegulationColumn,
                percentColumn};
        // Sorted by name, ascending; each row is mapped the same way as in the finders.
        Cursor cursor = Application.getAppContentResolver().query(contentUri, projection, null, null, nameColumn + " ASC");
        while (cursor.moveToNext()) {
            result.add(toHeatSource(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * Builds one "server_id!=?" per kept id, joined with AND. For example, ids ["a","b"] give
     * "server_id!=? AND server_id!=?", which deletes every row whose server_id is neither. An
     * empty list passes an empty selection with no arguments.
     */
    public static void deleteAllExcept(ArrayList<String> list) {
        String where = "";
        for (int i = 0, size = list.size(); i < size; i++)
            where += serverIdColumn + "!=? AND ";
        // Cuts at the last " AND " to drop the trailing separator left by the loop.
        if (where.contains(" AND ")) where = where.substring(0, where.lastIndexOf(" AND "));
        Application.getAppContentResolver().delete(contentUri, where, list.toArray(new String[0]));

    }
}
