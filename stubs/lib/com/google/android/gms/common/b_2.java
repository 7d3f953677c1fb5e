// Stand-in for Play services' GooglePlayServicesNotAvailableException (ProGuard name com.google.android.gms.common.b_2).
package com.google.android.gms.common;

public class b_2 extends Exception {

    public b_2(String message) {
        super(message);
    }
}
