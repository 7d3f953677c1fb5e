/*
 * Scene plus map coordinates, name, address and update time; BaseColumns adds _ID and _COUNT.
 */
package com.soldatra.clicksmartapp.model;

import android.provider.BaseColumns;

/**
 * Scene location for table
 */
public class SceneLocation extends Scene implements BaseColumns {
    public double latitude, longitude;
    public String name, address;
    public long updatedAt;

}
