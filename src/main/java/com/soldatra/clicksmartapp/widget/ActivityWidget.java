/*
 * Home-screen widget provider that binds the list in each widget instance to
 * WidgetRemoteViewService and turns item taps into commands. onUpdate attaches the remote adapter
 * and a click template to every widget id. A tapped item comes back as a deviceClick broadcast to
 * onReceive, which loads four arrays from content providers, flattens them through refreshItems
 * and acts according to the tapped item's runtime type. An UPDATE_WIDGET_AFTER_DEVICE_STATE_UPDATE
 * broadcast rebuilds every placed instance and tells each list that its data changed.
 */
package com.soldatra.clicksmartapp.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.model.Config;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.network.WebSocketService;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceTable;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.SceneTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityWidget extends AppWidgetProvider {


	public static String widgetTag = "widget";

	public static String devicesAdapter = "devicesAdapter";

	private boolean initialized = false;

	public static String deviceClickAction = "deviceClick";
	/**
	 * Sent by the settings screen after saving; onReceive handles it by redrawing all instances.
	 */
	public static String updateWidgetAction = "UPDATE_WIDGET_AFTER_DEVICE_STATE_UPDATE";

	/**
	 * Flattened widget entries in the order built by refreshItems; the click position extra is
	 * used as an index into this list.
	 */
	private List<Object> items = new ArrayList<>();

	private boolean updating= false;
	
	
	private Device2[] devices;
	private Scene[] scenes;
	private Device[] cloudRoomDevices;
	private Config[] groups;


	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {

		Log.e("WIDGET onUPDATE", "true");

		Intent wsService = new Intent(new Intent(context, WebSocketService.class));
		
		



		for(int i= 0; i< appWidgetIds.length; i++) {


			int currentWidgetId = appWidgetIds[i];

			Intent intent = new Intent(context, WidgetRemoteViewService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, currentWidgetId);
			// Intent equality ignores extras, so storing the intent as its own data URI keeps the
			// adapter intents for different widget ids distinct.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));



			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
			views.setRemoteAdapter(R.id.words, intent);



			Intent templateIntent = new Intent(context, ActivityWidget.class);
			templateIntent.setAction(deviceClickAction);
			// Request code i is the loop index, and FLAG_UPDATE_CURRENT replaces the extras of an
			// existing pending intent in that slot.
			PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, i, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// The fill-in intent of each list item is merged into this template, so a tap arrives
			// here as a deviceClick broadcast carrying that item's extras.
			views.setPendingIntentTemplate(R.id.words, clickPendingIntent);


			appWidgetManager.updateAppWidget(appWidgetIds[i], views);

		}
		
		
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				Log.e("onUpdate RUNNABLE", "true");

				onUpdate(context, appWidgetManager, appWidgetIds);
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.words);

			}
		};




		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}


	@Override
	public void onReceive(final Context context, Intent intent) {
		super.onReceive(context, intent);



		// Only clicks that carry extras are handled, and the position falls back to 0 when the
		// extra is absent.
		if(intent.getAction().equals(deviceClickAction) && intent.getExtras().size() > 0){



			int index = intent.getIntExtra("position", 0);


			// Each source array is read from its provider only while it is null, so an instance
			// that already loaded the arrays keeps them instead of re-reading.
			if(devices == null) {
				devices = DeviceContract.getWidgets(Application.getAppContentResolver());

			}

			if(scenes == null) {
				scenes = SceneStore.getScenes(Application.getAppContentResolver(), false);
			}

			if(cloudRoomDevices == null) {
				cloudRoomDevices = RoomDeviceTable.getWidgets(Application.getAppContentResolver());
			}

			if(groups == null) {
				groups = SceneTable.getScenes(Application.getAppContentResolver());
			}

			refreshItems();



			// The runtime type of the entry chooses the action: Device2 goes through sendAction,
			// Device through sendCommand and Scene through an HTTP call, while Config entries
			// match no branch and send nothing.
			if(items.get(index) instanceof Device2){
				Device2 d = (Device2)items.get(index);
				
				Log.e("WIDGET onRECEIVE", "device: " + d.name);

				Device2.sendAction(d);
				

			}
			if(items.get(index) instanceof Device){
				Device d = (Device)items.get(index);
				
				Log.e("WIDGET onRECEIVE", "cloudRoomDevice: " + d.name);

				Device.sendCommand(d, false, -1L);
				
			}
			if(items.get(index) instanceof Scene){
				Scene s = (Scene)items.get(index);
				
				Log.e("WIDGET onRECEIVE", "scene: " + s.label);
				String tempGateway = "http://" + s.gatewayMac+"/api/scenes/";
				ApiClient.INSTANCE.sendSceneAction(tempGateway, s.key);
				
			}
		}

		if(intent.getAction().equals(updateWidgetAction)){


			// The broadcast carries no widget ids, so every placed instance of this provider is
			// looked up here.
			ComponentName thisWidget = new ComponentName(context, ActivityWidget.class);
			int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);

			onUpdate(context,AppWidgetManager.getInstance(context), appWidgetIds);
			// Makes the factory of each list reload its data, because re-binding the views alone
			// does not refresh the collection contents.
			AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetIds, R.id.words);
		}

	}
	
	/**
	 * Builds items as all devices, then only the scenes with isLoaded set, then cloud room
	 * devices, then groups. For example, with 2 devices and 3 scenes of which only the second is
	 * loaded, position 2 maps to that scene and position 3 to the first cloud room device.
	 */
	private void refreshItems() {
		items.clear();
		Collections.addAll(items, devices);
		for (Scene scene : scenes) if (scene.isLoaded) items.add(scene);
		Collections.addAll(items, cloudRoomDevices);
		Collections.addAll(items, groups);
		

	}
	

}
