// Stand-in for Firebase's com.google.firebase.FirebaseApp (ProGuard name com.google.firebase.a_2): keeps the
// application context for the other Firebase stand-ins; no Google service is contacted.
package com.google.firebase;

import android.content.Context;

public class a_2 {

    private static a_2 instance;
    private final Context context;

    private a_2(Context context) {
        this.context = context;
    }

    /** initializeApp */
    public static synchronized a_2 a(Context context) {
        if (instance == null)
            instance = new a_2(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    /** The initialised app, or null before initializeApp. */
    public static synchronized a_2 getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
