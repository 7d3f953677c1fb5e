/*
 * Shows the settings menu, whose rows open other configuration screens, and also hosts an alarm
 * bar and a firmware-update badge. onCreate picks the layout and the row labels from stored
 * preferences. onResume re-checks device update status, starts connection polling, registers the
 * broadcast receivers, reloads the labels and clears local tables when ElanTable reports no
 * devices. onPause stops polling and unregisters the receivers. The pieces share state through
 * PrefsStore keys: refreshUpdateStatus writes "pref_update_available", which SettingsAdapter reads
 * to show the badge, and the mute flag written by onClick is read by the detector receiver.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.cloud.ActivityCloudAccountsSettings;
import com.soldatra.clicksmartapp.cloud.ActivityCloudSettings;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DataUtils;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.device_schedule.ActivityDeviceSettings;
import com.soldatra.clicksmartapp.elan.ActivityElan;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.ConnectionChecker;
import com.soldatra.clicksmartapp.network.FirmwareUpdater;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.DeviceTypeTable;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.FloorPlans;
import com.soldatra.clicksmartapp.provider.HeatSources;
import com.soldatra.clicksmartapp.provider.ProductTypes;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceContract;
import com.soldatra.clicksmartapp.provider.RoomTypeContract;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;
import com.soldatra.clicksmartapp.scenes.ActivityScenes;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySettings extends ServiceActivity implements AdapterView.OnItemClickListener, ConnectionChecker.Listener {

    /**
     * Row labels read by SettingsAdapter on every call; onItemClick maps positions by index, so
     * its cases must follow the order of whichever array CLOUD_CONNECTED selects.
     */
    private String[] settingsItems;
    private ListView settingsList;
    SettingsAdapter settingsAdapter;

    //region alarm bar
    private ConnectionChecker networkMonitor;
    private RelativeLayout alarmBar;
    private TextView alarmText;
    /**
     * Rebuilds the alarm bar on each "detector_active_notification" broadcast from the alarmsOn
     * preference, a ";"-separated list of sensor server ids; ids with no matching device are
     * skipped.
     */
    private BroadcastReceiver detectorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int numberOfActiveDetectors = PrefsStore.INSTANCE.getInteger(getString(R.string.numberOfDetectorsActive));
            String sAlerts =  PrefsStore.INSTANCE.getString(Application.getInstance().getString(R.string.alarmsOn));
            String alarmsOnLabel = "";

            if(numberOfActiveDetectors > 0){
                // An empty list or a lone ";" leaves the previous alarm text unchanged, though the
                // bar's visibility is still set below.
                if(!TextUtils.isEmpty(sAlerts) && !sAlerts.equals(";")){
                    String[] sSensors = sAlerts.split(";");

                    for(String sSensor : sSensors){
                        Device2 pSensor = DeviceContract.findByServerId(sSensor);
                        if(pSensor != null){
                            alarmsOnLabel += pSensor.name + ", ";
                        }
                    }

                    // Drops the trailing ", " added after the last name, e.g. "Hall, Door, "
                    // becomes "Hall, Door"; if no id matched, the label stays empty and the text
                    // becomes "ALARM! ".
                    if(alarmsOnLabel.length() > 2){
                        alarmsOnLabel = alarmsOnLabel.substring(0, alarmsOnLabel.length() - 2);
                    }

                    alarmText.setText("ALARM! "+ alarmsOnLabel);

                }
                // Detectors can be active while the bar stays hidden, because the mute button
                // stores this flag.
                if(PrefsStore.INSTANCE.getBoolean(getString(R.string.muteAlarmAndVibrator))){
                    alarmBar.setVisibility(View.GONE);
                }else {
                    alarmBar.setVisibility(View.VISIBLE);
                }

            }else{
                    // With no active detectors the text is reset and the bar is hidden whatever
                    // the mute flag says.
                    alarmText.setText("ALARM!");
                    alarmBar.setVisibility(View.GONE);
            }
        }
    };
    //endregion


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application.lockOrientation(this);

        // The same enableWhite flag is read again in getView, so rows are inflated to match this
        // screen's theme.
        if(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))){
            setContentView(R.layout.white_activity_settings);
        }else{
            setContentView(R.layout.activity_settings);
        }

        alarmBar = findViewById(R.id.alarmBar);
        alarmText = findViewById(R.id.alarmTxt);
        // Clicks on the mute button go to this activity's onClick, which separates them from other
        // views by id.
        findViewById(R.id.mute).setOnClickListener(this);

        boolean isCloudConnected = PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED");
        // The labels are loaded again in onResume, because the cloud flag may change while another
        // screen is on top.
        settingsItems = getResources().getStringArray(isCloudConnected ? R.array.settings_w_cloud : R.array.settings);
        settingsList = (ListView) findViewById(R.id.settingsList);
        settingsAdapter = new SettingsAdapter(this);
        settingsList.setAdapter(settingsAdapter);
        settingsList.setOnItemClickListener(this);

        setBackButton(R.string.back);
        setHelpButton(false);

        /*
		 * Sets up the customized view width for tablets
		 */
        if (Application.isTablet()) {
            // On tablets, the first child of the content frame is passed to fitViewWidth so the
            // main layout width can be adjusted.
            ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            Application.fitViewWidth(rootView, R.id.mainLayout);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        Application.hideSystemUi(this.getWindow().getDecorView());

        // This runs after onCreate has built settingsAdapter, which refreshUpdateStatus calls at
        // its end.
        refreshUpdateStatus();

        // create the monitor if it does not exist yet
        if (networkMonitor == null){
            // The checker is created once and reused; its polling starts on each resume and stops
            // in onPause, and it reports back through onDeviceConnected and onDeviceDisconnected.
            networkMonitor = new ConnectionChecker();
            networkMonitor.setListener(this);
        }
        networkMonitor.startPolling();

        // register for detector active or not
        registerReceiver(detectorReceiver, new IntentFilter("detector_active_notification"));

        registerReceiver(installationBeginReceiver, new IntentFilter(getPackageName() + "INSTALLATION_BEGIN"));
        registerReceiver(installationEndReceiver, new IntentFilter(getPackageName() + "INSTALLATION_END"));
        // One receiver serves both the install-begin and loading-begin actions, so the single
        // unregisterReceiver call in onPause removes both filters.
        registerReceiver(installationBeginReceiver, new IntentFilter(getPackageName() + "LOADING_BEGIN"));
        registerReceiver(loadingFinishedReceiver, new IntentFilter(getPackageName() + "loadingFinished"));
        // Listens for the unprefixed "loadingFinished" action; unlike the package-prefixed
        // receiver, it only recomputes the badge and leaves any dialog open.
        registerReceiver(globalLoadingFinishedReceiver, new IntentFilter("loadingFinished"));

        if (settingsAdapter != null) {
            settingsAdapter.notifyDataSetChanged();
        }

        Application.updateAlarmState();

        boolean isCloudConnected = PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED");
        // The array is swapped and the adapter notified so that the row count and labels follow a
        // cloud flag changed elsewhere.
        settingsItems = getResources().getStringArray(isCloudConnected ? R.array.settings_w_cloud : R.array.settings);
        if (settingsAdapter != null) {
            settingsAdapter.notifyDataSetChanged();
        }


        // Clears selection, focus and cached row views left over from before the activity was
        // paused.
        settingsList.requestLayout();
        settingsList.clearChoices();
        settingsList.invalidateViews();
        settingsList.clearFocus();


        // With no Elan devices stored, local room, device, type, floor plan and heat source data
        // is wiped; scenes and schedules are deleted only where the cloud flag is false, and
        // ElanTable only has its runtime fields cleared.
        if(ElanTable.countDevices() == 0){
            RoomDeviceContract.deleteAll();
            RoomContract.deleteAll();
            DeviceContract.deleteAll();
            SceneStore.deleteByCloudFlag(false);
            FloorPlans.deleteAll();
            RoomTypeContract.deleteAll();
            DeviceTypeTable.deleteAll();
            ProductTypes.deleteAll();
            HeatSources.deleteAll();
            TempScheduleTable.deleteAllSchedules();
            ScheduleTable.deleteByCloudFlag(false);
            ElanTable.clearRuntimeFields();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling is stopped first; an IllegalArgumentException from unregisterReceiver, thrown
        // for a receiver that is not registered, is swallowed.
        try{
            if (networkMonitor != null) {
                networkMonitor.stopPolling();
            }
            unregisterReceiver(detectorReceiver);
            unregisterReceiver(installationBeginReceiver);
            unregisterReceiver(installationEndReceiver);
            unregisterReceiver(loadingFinishedReceiver);
            unregisterReceiver(globalLoadingFinishedReceiver);
        } catch (IllegalArgumentException ignored){}
        // Cleared on every pause, whether or not the unregistering succeeded.
        PrefsStore.INSTANCE.setBoolean(getString(R.string.isInConfigurationMenu), false);
    }


    @Override
    public void onBackPressed() {
        // Back starts the main screen with CLEAR_TOP instead of just finishing, and picks the
        // tablet or phone variant.
        if (Application.isTablet()) {
            startActivity(new Intent(this, ActivityMainTablet.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            startActivity(new Intent(this, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }


    /**
     * Resets both flags, then for each selected non-cloud device sends an asynchronous GET and
     * compares firmware versions; the static-IP flag is set only later, when a response arrives,
     * so readers may see false until then.
     */
    private void refreshUpdateStatus() {
        boolean updateAvailable = false;
        List<Device3> devices = ElanTable.getSelectedDevicesByCloud(false);
        PrefsStore.INSTANCE.setBoolean("pref_update_available", false);
        PrefsStore.INSTANCE.setBoolean("pref_has_static_ip", false);

        if (devices != null) {
            for (final Device3 registeredDevice : devices) {

                // ask the device whether it uses DHCP or a static IP
                String url = "http://" + registeredDevice.ip + ":" + registeredDevice.port + "/tcp.shtml";
                // A DHCP value of 0 sets the static-IP flag; a missing key or invalid JSON is only
                // logged, and the flag stays as it was.
                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject parser = new JSONObject(response);
                            int dhcpType = parser.getInt("DHCP");
                            if(dhcpType == 0){ //if dhcpType == 0 then  it's static otherwise dynamic
                                PrefsStore.INSTANCE.setBoolean("pref_has_static_ip", true);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                };
                // Network errors are ignored, so an unreachable device never sets the static-IP
                // flag.
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                };
                ApiClient.INSTANCE.sendRequest(Request.Method.GET, url, null, listener, errorListener);

                String version = registeredDevice.version;
                String knownVersion = FirmwareUpdater.getStoredHash(registeredDevice.hostname, getApplicationContext());
                // An update is flagged when compareVersions ranks the device version below the
                // stored hash for the same hostname and the device reports a non-empty version.
                if (DataUtils.compareVersions(version, knownVersion) < 0 && knownVersion != null && !version.equals("")) {
                    Log.d(getClass().toString(), "New version available");
                    updateAvailable = true;
                    boolean wasAvailable = PrefsStore.INSTANCE.getBoolean("pref_update_available");
                    PrefsStore.INSTANCE.setBoolean("pref_update_available", true);
                    // An elanFWUpdateID equal to this device's timestamp marks an update of it as
                    // started. For example, with elanFWUpdateTime = T and the time now T+20000,
                    // T+30000 is still later, so the badge keeps its earlier state; from T+30000
                    // on, the tracking keys are reset and the badge shows.
                    if (PrefsStore.INSTANCE.getLong("elanFWUpdateID") == registeredDevice.timestamp) {
                        if (!PrefsStore.INSTANCE.getBoolean("elanFWUpdate") || PrefsStore.INSTANCE.getLong("elanFWUpdateTime") + 30000 <= Calendar.getInstance().getTimeInMillis()) {
                            PrefsStore.INSTANCE.setLong("elanFWUpdateID", -1L);
                            PrefsStore.INSTANCE.setLong("elanFWUpdateTime", 0L);
                            PrefsStore.INSTANCE.setBoolean("elanFWUpdate", false);
                        } else {
                            // an update of this device started less than 30 seconds ago
                            PrefsStore.INSTANCE.setBoolean("pref_update_available", wasAvailable);
                        }
                    }
                }
            }
        }else{
            // With no device list, no update can be found, so the flag is cleared.
            PrefsStore.INSTANCE.setBoolean("pref_update_available", false);
        }


        if (!updateAvailable) {
            // Stored as 1 only when no device showed a newer version; a found update leaves the
            // stored value as it was.
            PrefsStore.INSTANCE.setInteger(getString(R.string.alertForExistingInstallationsOnly), Integer.valueOf(1));
        }

        // Redraws the rows so getView picks up the new badge flag.
        settingsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The flag is read again on each click so the index mapping follows the labels loaded in
        // the last onResume.
        if(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")){
            switch (i) {
                case 0:
                    startActivity(new Intent(ActivitySettings.this, ActivityElan.class));
                    break;
                case 1:
                    startActivity(new Intent(ActivitySettings.this, ActivityCloudAccountsSettings.class));
                    break;
                case 2:
                    startActivity(new Intent(ActivitySettings.this, ActivityCloudSettings.class));
                    break;
                case 3:
                    startActivity(new Intent(ActivitySettings.this, ActivityDeviceSettings.class));
                    break;
                case 4:
                    // In this branch the flag was just read as true, so this position shows the
                    // roomCloudSettingsNotAccessed message instead of opening room settings.
                    if(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")){
                        Application.showMessageDialog(this, getString(R.string.roomCloudSettingsNotAccessed), "Error");
                    }else{
                        startActivity(new Intent(ActivitySettings.this, ActivityRoomSettings.class));
                    }
                    break;
                case 5:
                    startActivity(new Intent(ActivitySettings.this, ActivityScenes.class));
                    break;
                case 6:
                    startActivity(new Intent(ActivitySettings.this, ActivityAdvancedSettings.class));
                default:
                    break;
            }
        }else{
            // Without the cloud-settings entry, every position from 2 on is one lower than in the
            // cloud branch.
            switch (i) {
                case 0:
                    startActivity(new Intent(ActivitySettings.this, ActivityElan.class));
                    break;
                case 1:
                    startActivity(new Intent(ActivitySettings.this, ActivityCloudAccountsSettings.class));
                    break;
                case 2:
                    startActivity(new Intent(ActivitySettings.this, ActivityDeviceSettings.class));
                    break;
                case 3:
                    startActivity(new Intent(ActivitySettings.this, ActivityRoomSettings.class));
                    break;
                case 4:
                    startActivity(new Intent(ActivitySettings.this, ActivityScenes.class));
                    break;
                case 5:
                    startActivity(new Intent(ActivitySettings.this, ActivityAdvancedSettings.class));
                    break;
                default:
                    break;
            }
        }


    }


    @Override
    public void onClick(View view) {
        // Stores the mute flag so that later detector broadcasts keep the bar hidden.
        if (view.getId() == R.id.mute) {
            Application.stopAlarm();
            PrefsStore.INSTANCE.setBoolean(getString(R.string.muteAlarmAndVibrator), true);
            alarmBar.setVisibility(View.GONE);
        }else{
            // Any other view routed here goes to the main screen, as back does.
            if (Application.isTablet()) {
                startActivity(new Intent(this, ActivityMainTablet.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else {
                startActivity(new Intent(this, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }

    /**
     * Reads the outer settingsItems array directly, so replacing the array and calling
     * notifyDataSetChanged is enough to change the rows.
     */
    class SettingsAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * One holder field is reused across rows; it is reassigned from the row's tag on every
         * getView call.
         */
        private SettingsAdapter.ViewHolder holder;

        public SettingsAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }


        @Override
        public int getCount() {
            return settingsItems.length;
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        public String getItemText(int position) {
            return settingsItems[position];
        }


        @Override
        public long getItemId(int i) {
            // Every row reports id 0; onItemClick uses only the position.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Only new views are inflated; a recycled view keeps the layout it was inflated with,
            // even if the enableWhite flag has changed since.
            if (view == null) {
                if(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))){
                    view = inflater.inflate(R.layout.white_item_settings, viewGroup, false);
                }else{
                    view = inflater.inflate(R.layout.item_settings, viewGroup, false);
                }

                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.itemSettingsText);

                view.setTag(holder);
            }

            holder = (ViewHolder) view.getTag();
            // Only the shown text is lowercased; the badge check below compares the label as
            // stored.
            holder.label.setText(getItemText(i).toLowerCase());

            // Hidden first because a recycled view may still show the badge from another row.
            view.findViewById(R.id.badge).setVisibility(View.INVISIBLE);
            // show the update badge on the advanced settings item
            if (getItemText(i).equals(getString(R.string.advanced_settings)))
            {
                if (PrefsStore.INSTANCE.getBoolean("pref_update_available"))
                    view.findViewById(R.id.badge).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.badge).setVisibility(View.INVISIBLE);
            }

            return view;
        }

        private class ViewHolder {
            TextView label;
        }
    }

    /**
     * Shows the downloadingNewData dialog through DialogManager on an install-begin or
     * loading-begin broadcast.
     */
    private BroadcastReceiver installationBeginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(getClass().toString(), "Installation Begin");
            DialogManager.INSTANCE.showDialogCancelable(R.string.downloadingNewData, getSupportFragmentManager(), "wait", false);
        }
    };

    /**
     * Closes the dialog opened by the install-begin receiver.
     */
    private BroadcastReceiver installationEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(getClass().toString(), "Installation End");
            DialogManager.INSTANCE.dismissDialog();
        }
    };

    @Override
    public void onPendingUpdated(List<String> pendingList) { }

    @Override
    public void onDeviceConnected(Device3 pDevice) {
        // Stores the new reachability in ElanTable through the device's connected flag.
        pDevice.connected = true;
        ElanTable.updateAvailable(pDevice);
    }

    @Override
    public void onDeviceDisconnected(Device3 pDevice) {
        pDevice.connected = false;
        ElanTable.updateAvailable(pDevice);
    }

    /**
     * On the package-prefixed loading-finished action, closes any open dialog, then recomputes the
     * update badge.
     */
    private BroadcastReceiver loadingFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogManager.INSTANCE.dismissDialog();
            refreshUpdateStatus();
        }
    };


    /**
     * Recomputes the badge only, leaving any open dialog in place.
     */
    private BroadcastReceiver globalLoadingFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUpdateStatus();
        }
    };

}
