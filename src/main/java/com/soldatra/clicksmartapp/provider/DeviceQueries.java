/*
 * Builds loaders, a row mapper and favourite updates for the device table at
 * DeviceContract.devicesUri. A loader filters rows on the favourite flag, and toDevice turns each
 * row of such a cursor into a GeoPoint.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.util.SparseBooleanArray;

import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.GeoPoint;

public class DeviceQueries {

    public static CursorLoader createFavouritesLoader(Context context, boolean favourites) {
        String[] projection = new String[]{
                "name",
                "product_type",
                "type",
                "favourite",
                "_id"
        };
        // The flag is written straight into the selection as 1 or 0, so favourites=true gives
        // "favourite=1" and no selection arguments are needed.
        String selection = "favourite=" + (favourites ? "1" : "0");
        String sortOrder = "name ASC";
        return new CursorLoader(context, DeviceContract.devicesUri, projection, selection, null, sortOrder);
    }

    public static GeoPoint toDevice(Cursor c) {
        GeoPoint device = new GeoPoint();
        device.name = c.getString(c.getColumnIndex("name"));
        device.icon = Device2.DeviceIcon.fromLabel(c.getString(c.getColumnIndex("type")));
        device.type = c.getString(c.getColumnIndex("product_type"));
        // The row _id, not a time, is what goes into updatedAt.
        device.updatedAt = c.getLong(c.getColumnIndex("_id"));
        return device;
    }

    public static void setFavourite(long id, boolean value) {
        DeviceContract.setFavourite(id, value);
    }

    /**
     * Only entries whose value is true are passed on, each with its key as the id; keys mapped to
     * false are skipped.
     */
    public static void setFavourites(SparseBooleanArray array) {
        int size = array.size();
        for (int i = 0;i < size; i++)
            if (array.valueAt(i) == true)
                DeviceContract.setFavourite(array.keyAt(i), array.valueAt(i));
    }
}
