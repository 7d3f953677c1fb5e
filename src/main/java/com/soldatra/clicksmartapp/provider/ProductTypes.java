/*
 * Keeps a set of product type names in the productTypes table, inserting a name only when no row
 * has it yet. getAllNames returns them sorted, leaving out HeatCoolArea, and deleteAllExcept
 * removes names that are not in a given list.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.soldatra.clicksmartapp.common.Application;

import java.util.ArrayList;

public class ProductTypes implements BaseColumns {
    public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/" + Fields.CONTENT_URL);

    public static void deleteAll() {
        Application.getAppContentResolver().delete(contentUri, null, null);
    }

    public static void save(String productType) {
        ContentValues productTypesValues = new ContentValues();
        productTypesValues.put(Fields.NAME, productType);
        // For a null productType, the lookup searches for the text "null", while the insert puts a
        // null into name.
        boolean exists = exists(String.valueOf(productType));
        if (!exists) {
            Application.getAppContentResolver().insert(contentUri, productTypesValues);
        }
    }

    /**
     * True when any row already holds this name; only the name column is projected, because only
     * existence matters.
     */
    private static boolean exists(String productType) {
        boolean result = false;
        String[] projection = new String[]{Fields.NAME};
        Cursor c = Application.getAppContentResolver().query(contentUri, projection, Fields.NAME + "=?", new String[]{productType}, null);
        try{
            if (c.moveToFirst())
                result = true;
        } finally {
            c.close();
        }
        return result;
    }

    public static String[] getAllNames() {
        String[] projection = new String[]{
                Fields.NAME
        };
        // The excluded name is bound as an argument. Rows whose name is NULL are also left out,
        // because a comparison with NULL is never true in SQL.
        String selection = Fields.NAME + "!=?";
        String[] selectionArgs = new String[]{"HeatCoolArea"};
        String sortOrder = Fields.NAME + " ASC";
        Cursor cursor = Application.getAppContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);
        // Sized to the row count and filled by cursor position, so the array keeps the ascending
        // name order.
        String[] result = new String[cursor.getCount()];
        try {
            if (cursor.moveToFirst()) {
                do {
                    result[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex(Fields.NAME));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Builds one "name!=?" per kept name, joined with AND. For example, ["Light","Socket"] gives
     * "name!=? AND name!=?", which deletes every other name. An empty list passes an empty
     * selection.
     */
    public static void deleteAllExcept(ArrayList<String> list) {
        String where = "";
        for (int i = 0, size = list.size(); i < size; i++)
            where += Fields.NAME + "!=? AND ";
        if (where.contains(" AND ")) where = where.substring(0, where.lastIndexOf(" AND "));
        Application.getAppContentResolver().delete(contentUri, where, list.toArray(new String[0]));
    }

    private interface Fields {
        final static String CONTENT_URL = "productTypes";
        final static String NAME = "name";
    }
}
