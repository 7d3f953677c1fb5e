/*
 * Holds one command as parallel key and value arrays, where keys[i] pairs with values[i], plus the
 * target device address.
 */
package com.soldatra.clicksmartapp.model;

import java.io.Serializable;

/**
 * Saved device command
 */
public class DeviceCommand implements Serializable {
    public String keys[];
    public String values[];
    public String address;

    public DeviceCommand(String[] keys, String[] values, String address) {
        this.keys = keys;
        this.values = values;
        this.address = address;
    }

}
