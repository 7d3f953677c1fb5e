package com.soldatra.clicksmartapp.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Exposes only the content URI of the ips table and defines no columns.
 */
public class IpAddresses implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/" + IpAddresses.Fields.CONTENT_URL);

    private static interface Fields {
        public static final String CONTENT_URL = "ips";
    }
}
