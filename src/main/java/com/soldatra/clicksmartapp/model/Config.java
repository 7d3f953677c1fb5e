/*
 * Serializable holder of a labelled configuration entry with address, version, value range, unit
 * and items.
 */
package com.soldatra.clicksmartapp.model;

import java.io.Serializable;

public class Config implements Serializable {

    public boolean enabled = false;
    public String label;
    public long address;
    public int version;
    public int minValue;
    public int maxValue;
    public String unit;
    public ConfigItem[] items;
}
