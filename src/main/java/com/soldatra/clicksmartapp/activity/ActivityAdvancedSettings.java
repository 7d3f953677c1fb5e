/*
 * Shows a list of advanced settings read from a string array and opens a different settings screen
 * for each tapped row. While the screen is resumed, it polls device connections and listens for
 * detector-alarm, installation and loading broadcasts. It also rechecks the selected devices for
 * newer firmware and stores the result in a preference, which the list adapter reads to decide
 * whether one row shows a badge. The alarm bar lists the devices whose detectors are in alarm
 * unless alarms are muted, and its mute button silences them. Receivers registered in onResume are
 * unregistered again in onPause.
 */
package com.soldatra.clicksmartapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.camera.ActivityCamerasSettings;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.DataUtils;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.network.ConnectionChecker;
import com.soldatra.clicksmartapp.network.FirmwareUpdater;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.heating.ActivityHeatSetting;
import com.soldatra.clicksmartapp.heating.ActivityHeatSettings;
import com.soldatra.clicksmartapp.weather.ActivityWeatherSettings;
import com.soldatra.clicksmartapp.widget.ActivityWidgetSettings;

import java.util.Calendar;
import java.util.List;

public class ActivityAdvancedSettings extends BaseActivity implements AdapterView.OnItemClickListener, ConnectionChecker.Listener {

	/**
	 * Row labels loaded in onCreate; the adapter's count and order come from this array, and
	 * onItemClick maps row positions to screens by the same index.
	 */
	private String[] settingNames;

	SettingsAdapter settingsAdapter;

	private RelativeLayout alarmBar;
	private TextView alarmText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.lockOrientation(this);

		// The same white-theme preference is read again in getView, so rows use the matching white
		// item layout.
		if(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite)))
			setContentView(R.layout.white_activity_settings);
		else
			setContentView(R.layout.activity_settings);

		alarmBar = (RelativeLayout) findViewById(R.id.alarmBar);
		alarmText = (TextView) findViewById(R.id.alarmTxt);
		// Clicks on the mute button go to onClick; onClick treats any other view id as a request
		// to return to ActivitySettings.
		findViewById(R.id.mute).setOnClickListener(this);

		settingNames   = getResources().getStringArray(R.array.settings_advanced);
		ListView lv_ges = (ListView) findViewById(R.id.settingsList);
		settingsAdapter = new SettingsAdapter(this);
		lv_ges.setAdapter(settingsAdapter);
		lv_ges.setOnItemClickListener(this);

		setBackButton(R.string.back);
		setHomeVisible(false);

		if(Application.isTablet()){
			ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
			Application.fitViewWidth((ViewGroup) vg.getChildAt(0), R.id.mainLayout);
		}

	}

	@Override
	protected void onStart(){
		super.onStart();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}

	private ConnectionChecker detectorClient;

	@Override
	public void onResume() {
		super.onResume();

		Application.hideSystemUi(getWindow().getDecorView());

		checkForUpdates();

		// The checker is created only once and then reused; polling starts on every resume and
		// stops in onPause.
		if(detectorClient == null){
			detectorClient = new ConnectionChecker();
			detectorClient.setListener(this);
		}
		detectorClient.startPolling();

		registerReceiver(detectorActiveReceiver, new IntentFilter("detector_active_notification"));

		// installBeginReceiver is registered for two actions, so both installation begin and
		// loading begin show the same wait dialog.
		registerReceiver(installBeginReceiver, new IntentFilter(getPackageName() + "INSTALLATION_BEGIN"));
		registerReceiver(installEndReceiver, new IntentFilter(getPackageName() + "INSTALLATION_END"));
		registerReceiver(installBeginReceiver, new IntentFilter(getPackageName() + "LOADING_BEGIN"));

		// Both loading-finished actions rerun checkForUpdates, but only the package-prefixed one
		// also dismisses the wait dialog.
		registerReceiver(loadingFinishedReceiver, new IntentFilter(getPackageName() + "loadingFinished"));
		registerReceiver(globalLoadingFinishedReceiver, new IntentFilter("loadingFinished"));

		if(settingsAdapter != null){
			settingsAdapter.notifyDataSetChanged();
		}
		Application.updateAlarmState();

	}

	@Override
	public void onPause() {
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the catch swallows it, and any unregister calls after the failing one in
		// this block are then not made.
		try {
			if(detectorClient != null)
				detectorClient.stopPolling();
			unregisterReceiver(detectorActiveReceiver);

			unregisterReceiver(installBeginReceiver);
			unregisterReceiver(installEndReceiver);

			unregisterReceiver(loadingFinishedReceiver);
			unregisterReceiver(globalLoadingFinishedReceiver);

		} catch (IllegalArgumentException iae) {
			;
		}
	}

	/**
	 * Resets the update flag, then sets it again for each selected device whose stored version
	 * compares below the installed hash. The installed hash must be non-null and the newest
	 * version non-empty. Ends by refreshing the list so the badge follows the flag.
	 */
	private void checkForUpdates(){
		boolean updatesFound;
		List<Device3> devices = ElanTable.getSelectedDevicesByCloud(false);
		PrefsStore.INSTANCE.setBoolean("pref_update_available", Boolean.valueOf(false));
		if(devices != null){
			updatesFound = false;
			for (Device3 device : devices) {
				String hostname = device.hostname;
				String newestHash = device.version;
				String installedHash	= FirmwareUpdater.getStoredHash(hostname, getApplicationContext());
				if(DataUtils.compareVersions(newestHash, installedHash).intValue() < 0 && installedHash != null &&
						!newestHash.equals("")) {
					Log.d(getClass().toString(), "New version available");
					boolean updateRunning = false;
					// A pending firmware update is tied to one device through its timestamp. It
					// counts as running only while elanFWUpdate is set and fewer than 30000 ms
					// have passed. For example, a start time of 100000 is still running at 125000
					// (130000 > 125000) but not at 131000, and in that case the pending record is
					// cleared.
					if(PrefsStore.INSTANCE.getLong("elanFWUpdateID") == device.timestamp){
						if(PrefsStore.INSTANCE.getBoolean("elanFWUpdate") &&
								PrefsStore.INSTANCE.getLong("elanFWUpdateTime") + 30000L > Calendar.getInstance().getTimeInMillis()){
							// a firmware update is still running on this device
							updateRunning = true;
						} else {
							PrefsStore.INSTANCE.setLong("elanFWUpdateID", -1l);
							PrefsStore.INSTANCE.setLong("elanFWUpdateTime", 0l);
							PrefsStore.INSTANCE.setBoolean("elanFWUpdate", Boolean.valueOf(false));
						}
					}
					// A running update keeps the badge hidden, but updatesFound is still set, so
					// the preference below is left as it is.
					if(!updateRunning)
						PrefsStore.INSTANCE.setBoolean("pref_update_available", Boolean.valueOf(true));
					updatesFound = true;
				}
			}
		} else {
			PrefsStore.INSTANCE.setBoolean("pref_update_available", Boolean.valueOf(false));
			updatesFound = false;
		}

		if(!updatesFound)
			PrefsStore.INSTANCE.setInteger(getString(R.string.alertForExistingInstallationsOnly), Integer.valueOf(1));

		// update menu title
		settingsAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds one row per entry of settingNames; every row reports item id 0.
	 */
	class SettingsAdapter extends BaseAdapter{

		private LayoutInflater inflater;

		/**
		 * A single holder field is reused across calls and reassigned from the view's tag on each
		 * getView.
		 */
		private ViewHolder viewHolder;

		private class ViewHolder{
			TextView nameText;
		}

		public SettingsAdapter(Context context){
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount(){
			return settingNames.length;
		}

		@Override
		public Object getItem(int position){
			return getSettingName(position);
		}

		public String getSettingName(int position){
			return settingNames[position];
		}

		@Override
		public long getItemId(int position){
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View view = convertView;

			// New rows are inflated only when no recycled view is given; the holder is stored as
			// the view's tag so a recycled view can reuse its TextView.
			if(view == null){
				if(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite)))
					view = inflater.inflate(R.layout.white_item_settings, parent , false);
				else
					view = inflater.inflate(R.layout.item_settings, parent , false);

				viewHolder = new ViewHolder();
				viewHolder.nameText = (TextView) view.findViewById(R.id.itemSettingsText);
				view.setTag(viewHolder);
			}

			viewHolder = (ViewHolder) view.getTag();
			viewHolder.nameText.setText(getSettingName(position).toLowerCase());

			// show badge if update is available
			view.findViewById(R.id.badge).setVisibility(View.INVISIBLE);
			// The badge is hidden first because a recycled view may still carry it from another
			// row. It is shown only on the row whose label equals the "others" string, and only
			// while pref_update_available is true.
			if(getSettingName(position).equals(getString(R.string.others))){
				if(PrefsStore.INSTANCE.getBoolean("pref_update_available"))
					view.findViewById(R.id.badge).setVisibility(View.VISIBLE);
				else
					view.findViewById(R.id.badge).setVisibility(View.INVISIBLE);
			}

			return view;
		}

	}

	/**
	 * receiver for getting notifications if at least one detector changes state
	 */
	private BroadcastReceiver detectorActiveReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {

			// The count of detectors in alarm and the ";"-separated id list both come from stored
			// preferences. If the count is positive but the list is empty or only ";", the alarm
			// text keeps its previous value.
			int numberOfDetectorsAlarm = PrefsStore.INSTANCE.getInteger(getString(R.string.numberOfDetectorsActive));
			String hostnameOfActiveDetectors = PrefsStore.INSTANCE.getString(Application.getInstance().getString(R.string.alarmsOn));

			String deviceNames = "";
			String finalDeviceNames;
			if(numberOfDetectorsAlarm > 0){
				// A list that is only ";" counts as empty. For example, "a;b" becomes "A, B, ",
				// and the trailing ", " is cut to give "A, B". Ids with no stored device are
				// skipped.
				if(!TextUtils.isEmpty(hostnameOfActiveDetectors) && !hostnameOfActiveDetectors.equals(";")){
					String[] devicesHostnames = hostnameOfActiveDetectors.split(";");
					for (String deviceHostname : devicesHostnames) {
						Device2 device = DeviceContract.findByServerId(deviceHostname);
						if(device != null){
							deviceNames += device.name + ", ";
						}
					}

					if(deviceNames.length() > 2)
						finalDeviceNames = deviceNames.substring(0, deviceNames.length() - 2);
					else
						finalDeviceNames = deviceNames;


					// show alarm with device names
					alarmText.setText("ALARM! " + finalDeviceNames);
				}

				// While the mute preference is set, the bar stays hidden even with detectors in
				// alarm.
				if(PrefsStore.INSTANCE.getBoolean(getString(R.string.muteAlarmAndVibrator)))
					alarmBar.setVisibility(View.GONE);
				else
					alarmBar.setVisibility(View.VISIBLE);
			} else {
				alarmText.setText("ALARM!");
				alarmBar.setVisibility(View.GONE);
			}

		}
	};

	/**
	 * Install and loading receivers
	 */
	private BroadcastReceiver installBeginReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String TAG = this.getClass().toString();
			Log.i(TAG, "Installation Begin");
			// The dialog is shown through getActivityContext and is closed by installEndReceiver
			// or loadingFinishedReceiver.
			DialogManager.INSTANCE.showDialogCancelable(R.string.downloadingNewData, getActivityContext(), "wait", false);
		}
	};

	private BroadcastReceiver installEndReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String TAG = this.getClass().toString();
			Log.i(TAG, "Installation End");
			DialogManager.INSTANCE.dismissDialog();
		}
	};

	private BroadcastReceiver loadingFinishedReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes the wait dialog opened by installBeginReceiver, then recomputes the update
			// badge from the newly loaded device data.
			DialogManager.INSTANCE.dismissDialog();
			checkForUpdates();
		}
	};

	private BroadcastReceiver globalLoadingFinishedReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// The global broadcast only recomputes the badge; it leaves any dialog open.
			checkForUpdates();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions above 8 fall through the switch and do nothing, so the array in
		// R.array.settings_advanced must keep the order of these cases.
		Intent i;
		// Rows 0 and 1 both open the same screen.
		switch(position){
			case 0:
			    i = new Intent(this, ActivityOthersSettings.class);
				startActivity(i);
				break;
			case 1:
				i = new Intent(this, ActivityOthersSettings.class);
				startActivity(i);
				break;
			case 2:
				i = new Intent(this, ActivityWeatherSettings.class);
				startActivity(i);
				break;
			case 3:
				i = new Intent(this, ActivityWidgetSettings.class);
				startActivity(i);
				break;
			case 4:
				i = new Intent(this, ActivityHeatSetting.class);
				startActivity(i);
				break;
			case 5:
				i = new Intent(this, ActivityHeatSettings.class);
				startActivity(i);
				break;
			case 6:
				i = new Intent(this, ActivityConfiguration.class);
				startActivity(i);
				break;
			case 7:
				i = new Intent(this, ActivityCamerasSettings.class);
				startActivity(i);
				break;
			case 8:
				i = new Intent(this, ActivityIRControllerSettings.class);
				startActivity(i);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;

		// Muting stops the alarm and stores the mute preference, so detectorActiveReceiver keeps
		// the bar hidden on later broadcasts.
		if(v.getId() == R.id.mute){
			Application.stopAlarm();
			PrefsStore.INSTANCE.setBoolean(getString(R.string.muteAlarmAndVibrator), Boolean.valueOf(true));
			alarmBar.setVisibility(View.GONE);
		} else {
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing ActivitySettings to the front and
			// finishes the activities above it, including this one.
			i= new Intent(this, ActivitySettings.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);		}
	}

	@Override
	public void onBackPressed(){
		// super.onBackPressed is not called; back always returns to ActivitySettings with the back
		// stack above it cleared.
		Intent i = new Intent(this, ActivitySettings.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);	}

	@Override
	public void onPendingUpdated(List<String> pendingUpdates) {
		// nothing to do
	}

	@Override
	public void onDeviceConnected(Device3 device) {
		// The connection state is saved through ElanTable so other screens see it.
		device.connected = true;
		ElanTable.updateAvailable(device);
	}

	@Override
	public void onDeviceDisconnected(Device3 device) {
		// Stored the same way as in onDeviceConnected, so the saved state follows the latest poll
		// result.
		device.connected = false;
		ElanTable.updateAvailable(device);
	}

}
