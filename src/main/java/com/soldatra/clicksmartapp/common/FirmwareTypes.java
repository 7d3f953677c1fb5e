package com.soldatra.clicksmartapp.common;

/**
 * Names of the eLAN firmware types (the "<type> version" keys of /api info and the firmware
 * components), and the preference keys of the rate-the-app dialog.
 */
public class FirmwareTypes {
    public static final String[] TYPES = {"ELAN-RF", "ELAN-IR"};

    public static final String KEY_LAUNCH_COUNT = "launch_count";
    public static final String KEY_RATING_DONE = "rating_done";
}
