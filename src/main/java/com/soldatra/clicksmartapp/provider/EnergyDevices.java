/*
 * Stores UsageRecord objects in the energy_devices table through the application's content
 * resolver and reads them back. save maps each record field onto a column, turning arrays, lists
 * and the checksum into Java-serialized byte blobs, then inserts or updates depending on whether a
 * row with the same uniqueId already exists. toEnergyDevice reverses that mapping, and
 * getAllDevices applies it to every row. The two mappings must stay paired: a field written to a
 * column has to be read from that same column, with a cast to the type that was serialized into
 * it.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.model.UsageRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class EnergyDevices implements BaseColumns{

    /**
     * Built from the provider authority and the table path in Fields; every query, insert and
     * update in this class goes through it.
     */
    public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/" + EnergyDevices.Fields.CONTENT_URL);

    /**
     * Upserts on the record's currency value, which is written to the uniqueId column, so the same
     * value must be used for the existence check and for the update's where clause.
     */
    public static void save(UsageRecord energyDevice) {
        ContentValues energyDeviceValues = new ContentValues();
        energyDeviceValues.put(Fields.NAME,                         energyDevice.tariff);       //Device name
        energyDeviceValues.put(Fields.UNIQUE_ID,                    energyDevice.currency);     //Device uid
        energyDeviceValues.put(Fields.UNITS,                        energyDevice.accountNumber);

        energyDeviceValues.put(Fields.IS_USED,                      energyDevice.isActive);
        energyDeviceValues.put(Fields.UNIT_TYPE,                    energyDevice.billingCycle);
        energyDeviceValues.put(Fields.DIVIDER,                      energyDevice.dailyCost);
        energyDeviceValues.put(Fields.OFFSET,                       energyDevice.totalCost);
        // The checksum is serialized like the collections rather than stored as raw bytes, so
        // toEnergyDevice has to deserialize it and cast it back to byte[].
        energyDeviceValues.put(Fields.OFFSET_ID, serialize          (energyDevice.checksum));
        energyDeviceValues.put(Fields.FLAG,                         energyDevice.note);
        energyDeviceValues.put(Fields.PRIORITY,                     energyDevice.year);
        energyDeviceValues.put(Fields.INDEX_MEASURE_UNIT,           energyDevice.month);
        // A null collection still yields a blob, one holding a serialized null, and deserialize
        // turns that back into null on read.
        energyDeviceValues.put(Fields.DAY_VALUES, serialize         (energyDevice.dailyUsage));
        energyDeviceValues.put(Fields.WEEK_VALUES, serialize        (energyDevice.weeklyUsage));
        energyDeviceValues.put(Fields.MONTH_VALUES, serialize       (energyDevice.monthlyUsage));
        energyDeviceValues.put(Fields.YEAR_VALUES, serialize        (energyDevice.monthlyTotals));
        energyDeviceValues.put(Fields.HOUR_VALUES, serialize        (energyDevice.hourlyUsage));
        energyDeviceValues.put(Fields.YESTERDAY_OR_TOMORROW_HOUR_VALUES, serialize  (energyDevice.hourlyCost));

        // Booleans are read back by comparing the stored integer with 1.
        energyDeviceValues.put(Fields.REPEAT_HISTORY_DOWNLOAD,      energyDevice.isSynced);
        // Optional values are put only when set: a rate of -1 or below, or a null string or type,
        // leaves the column out entirely. An update therefore keeps that column's previous value,
        // and an insert leaves it unset.
        if (energyDevice.rate > -1)
            energyDeviceValues.put(Fields.PRICE,                        energyDevice.rate);
        if (energyDevice.address != null)
            energyDeviceValues.put(Fields.TYPE,                    energyDevice.address);
        if (energyDevice.meterName != null)
            energyDeviceValues.put(Fields.TARIF,                    energyDevice.meterName);
        if (energyDevice.utilityType != null)
            energyDeviceValues.put(Fields.ENERGY_TYPE,              energyDevice.utilityType.getLabel());
        if (energyDevice.unit != null)
            energyDeviceValues.put(Fields.ACTUAL_VALUE,             energyDevice.unit);


        // When currency is null, String.valueOf turns it into the text "null" in both the lookup
        // and the update arguments, so it matches rows whose uniqueId is that text.
        boolean exists = exists(energyDevice.currency);
        if (!exists) {
            Application.getAppContentResolver().insert(contentUri, energyDeviceValues);
        } else {
            Application.getAppContentResolver().update(contentUri, energyDeviceValues, Fields.UNIQUE_ID + " =?", new String[]{String.valueOf(energyDevice.currency)});
        }
    }

    /**
     * Returns null when the resolver gives no cursor. Otherwise it returns one record per row, in
     * whatever order the provider returns them, because no sort order is passed.
     */
    public static UsageRecord[] getAllDevices() {
        UsageRecord[] result = null;
        String[] projection = new String[]{
                Fields.NAME,
                Fields.UNIQUE_ID,
                Fields.UNITS,
                Fields.ENERGY_TYPE,
                Fields.PRICE,
                Fields.IS_USED,
                Fields.TYPE,
                Fields.TARIF,
                Fields.ACTUAL_VALUE,
                Fields.UNIT_TYPE,
                Fields.DIVIDER,
                Fields.FLAG,
                Fields.PRIORITY,
                Fields.INDEX_MEASURE_UNIT,
                Fields.DAY_VALUES,
                Fields.WEEK_VALUES,
                Fields.MONTH_VALUES,
                Fields.YEAR_VALUES,
                Fields.HOUR_VALUES,
                Fields.REPEAT_HISTORY_DOWNLOAD,
                Fields.OFFSET,
                Fields.OFFSET_ID,
                Fields.YESTERDAY_OR_TOMORROW_HOUR_VALUES
        };
        Cursor cursor = Application.getAppContentResolver().query(contentUri, projection, null, null, null);
        if (cursor != null) {
            // The array is sized from getCount and indexed by getPosition, which runs 0..count-1
            // as moveToNext steps through, so each slot is filled exactly once.
            result = new UsageRecord[cursor.getCount()];
            try {
                while (cursor.moveToNext()) {
                    result[cursor.getPosition()] = toEnergyDevice(cursor);
                }
            } finally {
                // Runs even if a row mapping throws, so the cursor is released either way.
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Columns are looked up by name, so this works on any cursor whose projection includes them.
     * Only the last five columns are checked for presence and left at the UsageRecord defaults
     * when absent; every other column must be in the projection.
     */
    public static UsageRecord toEnergyDevice(Cursor cursor){
        UsageRecord result = new UsageRecord();

        result.tariff                 = cursor.getString(cursor.getColumnIndex(Fields.NAME));
        result.currency               = cursor.getString(cursor.getColumnIndex(Fields.UNIQUE_ID));
        result.accountNumber          = cursor.getString(cursor.getColumnIndex(Fields.UNITS));
        result.isActive               = cursor.getInt(cursor.getColumnIndex(Fields.IS_USED)) == 1;
        result.billingCycle           = cursor.getString(cursor.getColumnIndex(Fields.UNIT_TYPE));
        result.dailyCost              = cursor.getDouble(cursor.getColumnIndex(Fields.DIVIDER));
        result.totalCost              = cursor.getDouble(cursor.getColumnIndex(Fields.OFFSET));
        // Each blob cast must match what save serialized into that column. A null blob gives null,
        // and a blob that cannot be read is logged and also gives null.
        result.checksum               = (byte[]) deserialize(cursor.getBlob(cursor.getColumnIndex(Fields.OFFSET_ID)));
        result.note                   = cursor.getString(cursor.getColumnIndex(Fields.FLAG));
        result.year                   = cursor.getInt(cursor.getColumnIndex(Fields.PRIORITY));
        result.month                  = cursor.getInt(cursor.getColumnIndex(Fields.INDEX_MEASURE_UNIT));
        result.dailyUsage             = (ArrayList<Float>) deserialize(cursor.getBlob(cursor.getColumnIndex(Fields.DAY_VALUES)));
        result.weeklyUsage            = (float[]) deserialize(cursor.getBlob(cursor.getColumnIndex(Fields.WEEK_VALUES)));
        result.monthlyUsage           = (List<float[]>) deserialize(cursor.getBlob(cursor.getColumnIndex(Fields.MONTH_VALUES)));
        result.monthlyTotals          = (float[]) deserialize(cursor.getBlob(cursor.getColumnIndex(Fields.YEAR_VALUES)));
        result.hourlyUsage            = (float[]) deserialize(cursor.getBlob(cursor.getColumnIndex(Fields.HOUR_VALUES)));
        result.hourlyCost             = (float[]) deserialize(cursor.getBlob(cursor.getColumnIndex(Fields.YESTERDAY_OR_TOMORROW_HOUR_VALUES)));
        result.isSynced               = cursor.getInt(cursor.getColumnIndex(Fields.REPEAT_HISTORY_DOWNLOAD)) == 1;
        // This checks whether the column is in the cursor, not whether its value is null.
        if (cursor.getColumnIndex(Fields.PRICE) != -1)
            result.rate                   = cursor.getDouble(cursor.getColumnIndex(Fields.PRICE));
        if (cursor.getColumnIndex(Fields.TYPE) != -1)
            result.address                     = cursor.getString(cursor.getColumnIndex(Fields.TYPE));
        if (cursor.getColumnIndex(Fields.TARIF) != -1)
            result.meterName                   = cursor.getString(cursor.getColumnIndex(Fields.TARIF));
        if (cursor.getColumnIndex(Fields.ENERGY_TYPE) != -1)
            result.utilityType             = UsageRecord.UtilityType.fromLabel(cursor.getString(cursor.getColumnIndex(Fields.ENERGY_TYPE)));
        if (cursor.getColumnIndex(Fields.ACTUAL_VALUE) != -1)
            result.unit                   = cursor.getString(cursor.getColumnIndex(Fields.ACTUAL_VALUE));

        return result;
    }

    /**
     * Column names shared by save, the projection and toEnergyDevice. CONTENT_URL is the path
     * segment for contentUri, not a column.
     */
    private interface Fields {
        final static String CONTENT_URL = "energy_devices";
        final static String NAME = "name";
        final static String UNIQUE_ID = "uniqueId";
        final static String UNITS = "units";
        final static String ENERGY_TYPE = "energyType";
        final static String PRICE = "price";
        final static String IS_USED = "isUsed";
        final static String TYPE = "type";
        final static String TARIF = "tarif";
        final static String ACTUAL_VALUE = "actualValue";
        final static String UNIT_TYPE = "unitType";
        final static String DIVIDER = "divider";
        final static String OFFSET = "offset";
        final static String OFFSET_ID = "offsetId";
        final static String FLAG = "flag";
        final static String PRIORITY = "priority";
        final static String INDEX_MEASURE_UNIT = "indexMeasureUnit";
        final static String DAY_VALUES = "dayValues";
        final static String WEEK_VALUES = "weekValues";
        final static String MONTH_VALUES = "monthValues";
        final static String YEAR_VALUES = "yearValues";
        final static String HOUR_VALUES = "hourValues";
        final static String YESTERDAY_OR_TOMORROW_HOUR_VALUES = "yesterdayOrTomorrowHoursValues";
        final static String REPEAT_HISTORY_DOWNLOAD = "repeatHistoryDownload";
    }

    /**
     * True when at least one row has this uniqueId, since moveToFirst succeeds only on a non-empty
     * cursor. A null cursor gives false.
     */
    public static boolean exists(String uuid) {
        boolean result = false;
        Cursor cursor = Application.getAppContentResolver().query(contentUri, null, Fields.UNIQUE_ID + " =?", new String[]{String.valueOf(uuid)}, null);
        if (cursor != null) {
            try {
                result = cursor.moveToFirst()? true : false;
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Writes obj with Java serialization into an in-memory buffer. On an IOException, including an
     * object that cannot be serialized, the trace is printed and the bytes written so far are
     * returned, which may be empty or partial.
     */
    public static byte[] serialize(Object obj){
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o = null;
        try {
            o = new ObjectOutputStream(b);
            o.writeObject(obj);
            o.flush();
            // Flushing and closing before toByteArray ensures the whole stream has reached the
            // buffer.
            o.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b.toByteArray();
    }

    /**
     * A null array gives null. Read or class-lookup failures are printed and also give null, so to
     * callers a failed read looks the same as a stored null.
     */
    public static Object deserialize(byte[] bytes){
        Object result = null;
        if (bytes != null) {
            try {
                result = new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
