/*
 * Stores named boolean settings in the settings_helper table, one row per name. saveSetting uses
 * hasSetting to choose between updating the existing row and inserting a new one, and getSetting
 * reads the flag back.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.soldatra.clicksmartapp.common.Application;

public class SettingsHelperTable implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.authority + "/settings_helper");

    public static void saveSetting(String name, Boolean value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("bool_value", value);

        if (hasSetting(name)) {
            Application.getAppContentResolver().update(CONTENT_URI, contentValues, "name =?", new String[]{name});
        } else {
            Application.getAppContentResolver().insert(CONTENT_URI, contentValues);
        }
    }

    /**
     * Gives false when the name has no row or the query returns a null cursor, and true only for a
     * stored value above zero, so the result is never null.
     */
    public static Boolean getSetting(String name) {
        Cursor c =
                Application.getAppContentResolver().query(CONTENT_URI,
                        new String[]{"name", "bool_value"}, "name=?", new String[]{String.valueOf(name)}, null);
        if (c != null) {
            boolean selected = false;
            if (c.moveToFirst()) {
                selected = c.getInt(c.getColumnIndex("bool_value")) > 0;
            }
            c.close();
            return selected;
        } else {
            return false;
        }

    }

    public static boolean hasSetting(String name) {
        Cursor c = Application.getAppContentResolver().query(CONTENT_URI,
                new String[]{"name"}, "name=?", new String[]{String.valueOf(name)}, null);
        if (c != null) {
            // moveToFirst succeeds only when at least one row has this name.
            boolean scheduleExists = c.moveToFirst();
            c.close();
            return scheduleExists;
        }
        return false;
    }

}
