// Stand-in for android.support.v4.app.NotificationCompat(.Builder): builds a platform Notification.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder mBuilder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            // Wraps the platform builder directly, while the support library's builder keeps its
            // own fields and builds per API level.
            mBuilder = new Notification.Builder(context);
        }

        /** setSmallIcon(int) */
        public Builder a(int icon) { mBuilder.setSmallIcon(icon); return this; }
        /** setContentTitle(CharSequence) */
        public Builder a(CharSequence title) { mBuilder.setContentTitle(title); return this; }
        /** setContentText(CharSequence) */
        public Builder b(CharSequence text) { mBuilder.setContentText(text); return this; }
        /** setAutoCancel(boolean) */
        public Builder a(boolean autoCancel) { mBuilder.setAutoCancel(autoCancel); return this; }
        /** setSound(Uri) */
        @SuppressWarnings("deprecation")
        public Builder a(Uri sound) { mBuilder.setSound(sound); return this; }
        /** setContentIntent(PendingIntent) */
        public Builder a(PendingIntent intent) { mBuilder.setContentIntent(intent); return this; }
        /** build() */
        public Notification a() { return mBuilder.build(); }
    }
}
