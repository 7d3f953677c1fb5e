/*
 * Keeps the list of room type names behind the roomTypes URI. Names can be read as an array,
 * inserted only when absent, and deleted either all at once or all except a given list.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.soldatra.clicksmartapp.common.Application;

import java.util.ArrayList;

public class RoomTypeContract {
    public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority +
            "/roomTypes");

    /**
     * Fills the array by cursor position. An empty table yields a zero-length array, because
     * moveToFirst fails and nothing is written.
     */
    public static String[] getRoomTypeNames() {

        String[] projection = new String[]{
                "name"
        };

        Cursor cursor = Application.getAppContentResolver().query(contentUri, projection,
                null, null, null);

        String[] list = new String[cursor.getCount()];

        try {
            if (cursor.moveToFirst()) {
                do {
                    list[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex(
                            "name"));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return list;
    }

    /**
     * Inserts only when existsByName finds no row with this name, so repeated calls with the same
     * name add it once.
     */
    public static void addRoomTypeIfAbsent(String name) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);

        if (!existsByName(String.valueOf(name))) {
            Application.getAppContentResolver().insert(contentUri, contentValues);
        }
    }

    public static void deleteAll() {
        Application.getAppContentResolver().delete(contentUri, null, null);
    }

    private static boolean existsByName(String name) {
        boolean exists = false;

        String[] projection = new String[]{
                "name",
        };

        Cursor cursor = Application.getAppContentResolver().query(contentUri, projection,
                "name=?", new String[]{ String.valueOf(name) }, null);

        try {
            exists = cursor.moveToFirst();
        } finally {
            cursor.close();
        }

        return exists;
    }

    /**
     * Deletes every row whose name is not in names; for example, ["Kitchen","Bath"] gives "name!=?
     * AND name!=?". The loop only builds the clauses, and toArray fills the pre-sized
     * selectionArgs with the names in list order.
     */
    public static void deleteExceptNames(ArrayList<String> names) {
        String selection = "";
        String[] selectionArgs = new String[names.size()];
        int count = names.size();
        for (int i = 0; i < count; ++i) {
            selection += "name!=? AND ";
        }

        // Removes the trailing " AND "; an empty list leaves an empty selection with no arguments.
        if (selection.contains(" AND ")) {
            selection = selection.substring(0, selection.lastIndexOf(" AND "));
        }

        Application.getAppContentResolver().delete(contentUri, selection,
                names.toArray(selectionArgs));
    }
}
