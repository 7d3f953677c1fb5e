// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (a() = getInstance, d() = getToken): the token is
// made here once and kept in the app's preferences (in memory before FirebaseApp is initialised).
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.firebase.a_2;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** getInstance */
    public static FirebaseInstanceId a() {
        return INSTANCE;
    }

    /** getToken */
    public synchronized String d() {
        if (token != null)
            return token;
        a_2 app = a_2.getInstance();
        SharedPreferences prefs = app == null ? null
                : app.getApplicationContext().getSharedPreferences("firebase_instance_id", 0);
        token = prefs == null ? null : prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            if (prefs != null)
                prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
