/*
 * Holds the content URI and a fixed projection for the energy_history table, whose columns are a
 * device UID, a date in milliseconds and a history data field; nothing here reads or writes rows.
 */
package com.soldatra.clicksmartapp.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class EnergyHistory implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/" + Fields.CONTENT_URL);

    public static final String[] projection = {
            Fields.DEVICE_UID,
            Fields.DATE_IN_MILIS,
            Fields.HISTORY_DATA
    };

    private static interface Fields {
        public static final String CONTENT_URL = "energy_history";
        public static final String DEVICE_UID = "deviceUID";
        public static final String DATE_IN_MILIS = "dateInMilis";
        public static final String HISTORY_DATA = "historyData";
    }
}
