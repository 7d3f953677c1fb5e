/*
 * Extends Device2 with a position and title. The JSON constructor sets uniqueId from the given id
 * and reads latitude, then longitude, from the first two array entries, leaving both 0 when the
 * array is null.
 */
package com.soldatra.clicksmartapp.model;

import android.provider.BaseColumns;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Geo point for table
 */
public class GeoPoint extends Device2 implements BaseColumns {
    public double latitude, longitude;
    public String title;
    public long updatedAt;
    public String name2;

    public GeoPoint(JSONArray loc, String name, long random_id) throws JSONException {
        this.uniqueId = random_id;
        this.name2 = name;
        if (loc != null) {
            latitude = loc.getDouble(0);
            longitude = loc.getDouble(1);
        }
    }

    public GeoPoint() {
    }
}
