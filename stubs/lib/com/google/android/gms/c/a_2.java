// Stand-in for Play services' com.google.android.gms.security.ProviderInstaller (ProGuard name
// com.google.android.gms.c.a_2): the platform's own security provider is used; installIfNeeded checks it offers TLSv1.2.
package com.google.android.gms.c;

import android.content.Context;

import com.google.android.gms.common.b_2;
import com.google.android.gms.common.c;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class a_2 {

    /** installIfNeeded */
    public static void a(Context context) throws c, b_2 {
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            throw new b_2("no TLSv1.2 provider: " + e.getMessage());
        }
    }
}
