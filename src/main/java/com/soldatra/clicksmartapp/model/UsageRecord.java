/*
 * Serializable holder for one utility meter's account details, costs and usage series. Usage is
 * kept in fixed-size buckets: 24 hourly values for both usage and cost, 7 weekly values and 12
 * monthly totals. A daily list is filled by the constructor with 365 zeros, indexed 0 to 364.
 */
package com.soldatra.clicksmartapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UsageRecord implements Serializable {
    public String meterName;
    public String unit;
    public UtilityType utilityType;
    public String tariff = "";
    public String currency = "";
    public String billingCycle = "";
    public String meterNumber = "";
    public String supplier = "";
    public String accountNumber = "";
    public double rate = 0;
    public boolean isActive = false;
    public double dailyCost = 1;
    public double totalCost = 0;
    /**
     * Fixed four-byte buffer, all zero until set.
     */
    public byte checksum[] = new byte[4];
    public String note = "";
    public String address;


    public int year = 0;
    public int month = 0;
    public float hourlyUsage[] = new float[24];
    public float hourlyCost[] = new float[24];
    public List<Float>dailyUsage = new ArrayList<>();
    public float weeklyUsage[] = new float[7];
    public List<float[]> monthlyUsage = new ArrayList<>();

    public float monthlyTotals[] = new float[12];

    public boolean isSynced = false;

    public UsageRecord() {
        // one zero entry per day of the year
        for (int i = 0; i < 365; i++) {
            dailyUsage.add(0f);
        }
    }


    public enum UtilityType {
        coldWater("cold water"),
        hotWater("hot water"),
        gas("gas"),
        electricity("electricity");

        private String label;

        UtilityType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Exact, case-sensitive match on labels such as "cold water"; an unknown or null label
         * yields coldWater.
         */
        public static UtilityType fromLabel(String label) {
            for (UtilityType e : UtilityType.values()) {
                if (e.label.equals(label)) {
                    return e;
                }
            }
            return coldWater;
        }
    }
}
