// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging: topic subscriptions are recorded here.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Firebase registers topics with its servers; this only records the topic in memory and logs
     * it.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
        Log.i("FirebaseMessaging", "subscribed to " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.i("FirebaseMessaging", "unsubscribed from " + topic);
    }

    /** The topics subscribed now. */
    public Set<String> getTopics() {
        return Collections.unmodifiableSet(topics);
    }
}
