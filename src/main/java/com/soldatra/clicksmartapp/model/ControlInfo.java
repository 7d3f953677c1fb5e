/*
 * Serializable description of one control: a numeric code, display texts and a Room.RoomType value
 * type.
 */
package com.soldatra.clicksmartapp.model;

import java.io.Serializable;

public class ControlInfo implements Serializable{
    public int code;
    public String label;
    public String description;
    public String hint;
    public Room.RoomType valueType;
}
