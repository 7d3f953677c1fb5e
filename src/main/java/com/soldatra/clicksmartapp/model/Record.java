/*
 * Named serializable entry; updatedAt starts at -1 and both flags start false.
 */
package com.soldatra.clicksmartapp.model;

import java.io.Serializable;

public class Record implements Serializable{
    public String name;
    public String description;
    public String note;
    public long updatedAt = -1;
    public boolean selected = false;
    public boolean enabled = false;
}
