package com.soldatra.clicksmartapp.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityOthersSettings;

/**
 * Service for handling incoming Firebase messages.
 */
public class FirebaseMessageService extends FirebaseMessagingService {
	
	/**
	 * Only a notification payload produces a visible notification; a data-only message is just
	 * logged.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d("MyFirebaseMsgService", "From: " + remoteMessage.a());
		
		// Check if message contains a data payload.
		if (remoteMessage.b().size() > 0) {
			Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.b());
			
		}
		
		// Check if message contains a notification payload.
		if (remoteMessage.c() != null) {
			Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.c().a());
			sendNotification(remoteMessage.c().a());
		}
	}
	
	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param messageBody FCM message body received.
	 */
	private void sendNotification(String messageBody) {
		Intent intent = new Intent(this, ActivityOthersSettings.class);
		// CLEAR_TOP brings back an existing settings activity in the task instead of stacking
		// another copy on top of it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT makes this pending intent usable only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT);
		
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.a(R.drawable.w_eshop_logo_elko)
				.a("Firebase Message")
				.b(messageBody)
				.a(true)
				.a(defaultSoundUri)
				.a(pendingIntent);
		
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The fixed ID of 0 means each new message replaces the previous notification rather than
		// adding another.
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.a());
	}
	
}
