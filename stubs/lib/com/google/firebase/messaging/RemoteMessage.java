// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (a() = getFrom, b() = getData,
// c() = getNotification; Notification.a() = getBody), read from a message bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    static final String FROM = "from", BODY = "gcm.notification.body";

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString(FROM);
        String body = bundle.getString(BODY);
        notification = body != null ? new Notification(body) : null;
        // Firebase's getData also drops "google."-prefixed keys, "message_type" and
        // "collapse_key"; here only "from" and "gcm."-prefixed keys are left out.
        for (String key : bundle.keySet())
            if (!key.equals(FROM) && !key.startsWith("gcm.") && bundle.getString(key) != null)
                data.put(key, bundle.getString(key));
    }

    /** getFrom */
    public String a() {
        return from;
    }

    /** getData */
    public Map<String, String> b() {
        return data;
    }

    /** getNotification: null for a data-only message */
    public Notification c() {
        return notification;
    }

    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        /** getBody */
        public String a() {
            return body;
        }
    }
}
