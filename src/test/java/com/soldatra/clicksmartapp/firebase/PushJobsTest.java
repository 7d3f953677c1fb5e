/*
 * Drives the push-message path under Robolectric. A FirebaseMessageService is started with intent
 * extras shaped like an incoming topic message. The resulting notification, its text and its
 * target screen are then read back through the NotificationManager shadow. A second test clicks
 * the notifications checkbox of ActivityOthersSettings twice and checks that the FirebaseMessaging
 * topic subscription and the stored preference change together each time.
 */
package com.soldatra.clicksmartapp.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityOthersSettings;
import com.soldatra.clicksmartapp.common.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages: a message becomes a notification; the settings checkbox subscribes to the topic. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Test
    public void pushMessageShowsANotificationThatOpensTheSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // The message arrives as intent extras: the body sits under the notification body key and
        // the sender topic under from, and startCommand delivers it once.
        Robolectric.buildService(FirebaseMessageService.class, new Intent(app, FirebaseMessageService.class)
                .putExtra("from", "/topics/news").putExtra("gcm.notification.body", "Firmware 3.2 is out")).create().startCommand(0, 1);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Firmware 3.2 is out", shadowOf(n).getContentText().toString());
        // The pending intent saved in the notification must start the settings screen.
        assertEquals(ActivityOthersSettings.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second message with no notification body must not add a notification, so the manager
        // still holds only the one from before.
        Robolectric.buildService(FirebaseMessageService.class, new Intent(app, FirebaseMessageService.class)
                .putExtra("from", "/topics/news").putExtra("kind", "data only")).create().startCommand(0, 2);
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void notificationsCheckboxSubscribesAndUnsubscribes() {
        ActivityOthersSettings a = Robolectric.buildActivity(ActivityOthersSettings.class).setup().get();
        String topic = a.getString(R.string.firebaseSubscribeTopic);
        // Each click switches both the topic subscription and the stored flag, and the second
        // click must undo the first.
        a.findViewById(R.id.notifications).performClick();
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(topic));
        assertTrue(PrefsStore.INSTANCE.getBoolean(a.getString(R.string.firebaseSubscribe)));
        a.findViewById(R.id.notifications).performClick();
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains(topic));
        assertFalse(PrefsStore.INSTANCE.getBoolean(a.getString(R.string.firebaseSubscribe)));
        // Starts the instance service last; this only requires its creation and start to finish
        // without throwing.
        Robolectric.buildService(FirebaseInstanceService.class).create().startCommand(0, 1);
    }
}
