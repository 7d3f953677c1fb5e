// Stand-in for Play services' GooglePlayServicesRepairableException (ProGuard name com.google.android.gms.common.c).
package com.google.android.gms.common;

public class c extends Exception {

    public c(String message) {
        super(message);
    }
}
