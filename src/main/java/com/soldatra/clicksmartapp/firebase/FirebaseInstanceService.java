/*
 * Receives Firebase Instance ID token refreshes, fetches the current registration token, logs that
 * a refresh happened without printing the token, and passes the token to a private forwarding
 * method.
 */
package com.soldatra.clicksmartapp.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Service that receives refreshed Firebase registration tokens.
 */
public class FirebaseInstanceService extends FirebaseInstanceIdService {
	
	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().d();
		Log.d("MyFirebaseIIDService", "Refreshed token");
		
		sendRegistrationToServer(refreshedToken);
	}
	
	private void sendRegistrationToServer(String token) {
	}
	
}
