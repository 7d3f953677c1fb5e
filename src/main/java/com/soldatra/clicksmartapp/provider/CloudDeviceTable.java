/*
 * Counts, checks selection of, and deletes entries in the cloud_devices table through the
 * application-wide content resolver. Devices are identified by their mac_address column.
 */
package com.soldatra.clicksmartapp.provider;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.soldatra.clicksmartapp.common.Application;

public class CloudDeviceTable implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.authority + "/cloud_devices");


    /**
     * Returns the number of devices in cloud table.
     */
    public static int count() {
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI,
                new String[]{"count(*) AS count"}, null, null, null);
        try {
            // A count(*) query without grouping returns a single row, even for an empty table, so
            // the total is read from index 0 of that row.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }


    public static boolean isDeviceSelected(String macAddress) {
        // True only when a row has this MAC address and its isSelected column equals 1; no match
        // or a null cursor gives false.
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI, null, "mac_address =? AND isSelected =1" ,
                new String[]{macAddress}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        }
        return false;
    }

    public static void deleteAllDevices() {
        Application.getAppContentResolver().delete(CONTENT_URI, null, null);
    }


    public static void deleteByMac(String macAddress) {
        Application.getAppContentResolver().delete(CONTENT_URI, "mac_address =?", new String[]{macAddress});
    }
}
