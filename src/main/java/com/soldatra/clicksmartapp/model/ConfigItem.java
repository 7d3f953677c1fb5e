/*
 * Empty serializable element type stored in Config.items.
 */
package com.soldatra.clicksmartapp.model;

import java.io.Serializable;

public class ConfigItem implements Serializable {
}
