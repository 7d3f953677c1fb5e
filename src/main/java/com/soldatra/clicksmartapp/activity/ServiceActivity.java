package com.soldatra.clicksmartapp.activity;

import android.content.Intent;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.network.CloudWebSocketService;
import com.soldatra.clicksmartapp.network.RequestService;

/**
 * Zakladni aktivita:
 * ---> Application.getInstance().setAlarmActive(false) v onResume(),
 * ---> Application.getInstance().setAlarmActive(true) v onPause();
 * v ActivityMain navic spusti RequestService a pri pripojenem cloudu bez websocketu
 * znovu spusti CloudWebSocketService
 */
public abstract class ServiceActivity extends ControlBarActivity {

	@Override
	public void onResume() {
		super.onResume();
		// Cleared here and set again in onPause, so it is false only while a ServiceActivity is in
		// front.
		Application.getInstance().setAlarmActive(false);

		// v ActivityMain spusti RequestService s pozadavkem install
		if (this instanceof ActivityMain)
			startService(new Intent(this, RequestService.class).putExtra("requestType", RequestService.RequestType.install));

		// Runs after setAlarmActive(false) above. Keep that order for the getAlarmActive() check.
		if (PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED") && !PrefsStore.INSTANCE.getBoolean("IS_CLOUD_WEBSOCKET_CONNECTED") && !Application.getInstance().getAlarmActive()) {
			// nejprve zastavi Service, kdyby nahodou bezela, a az pote ji znovu spusti
			stopService(new Intent(this, CloudWebSocketService.class));
			startService(new Intent(this, CloudWebSocketService.class));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Set while no ServiceActivity is in front.
		Application.getInstance().setAlarmActive(true);
	}

}
