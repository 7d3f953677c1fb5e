/*
 * Edits one device's weekly time schedule and saves it either to the local controller over HTTP or
 * to the cloud service. The schedule comes from the intent and lives in DeviceScheduleTimeView,
 * which holds the editable copy; TempScheduleDialog reports edits back through dispatch, which
 * pushes them into that view. Saving reads the view's schedule, builds JSON with buildScheduleJson
 * and then takes one of two paths. The local path POSTs to the controller and waits for a
 * "loadingFinished" broadcast; the cloud path sends the JSON and waits for a success or failure
 * broadcast, with a 5000 ms timeout. Receivers and the timeout are set up per save, and onPause
 * tears them down.
 */
package com.soldatra.clicksmartapp.device_schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.applicationGuide.ActivityApplicationGuide;
import com.soldatra.clicksmartapp.callback.ScheduleListener;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Schedule;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.CloudRpcClient;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.scenes.ActivitySceneSettings;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ScheduleListener so the interval dialog it opens can report edits through dispatch.
 */
public class ActivityDeviceTimeSchedule extends ServiceActivity implements ScheduleListener {
    /**
     * Switches between two button sets; showSaveButtons picks child 1 or child 0.
     */
    private ViewFlipper buttonFlipper;
    private DeviceScheduleTimeView scheduleView;
    /**
     * Created by startSaveTimeout and kept in fields so that onPause can cancel a pending timeout.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    /**
     * Reassigned from scheduleView on every save click; the receivers and network callbacks read
     * it afterwards.
     */
    private Schedule deviceSchedule;
    private Activity hostActivity;
    /**
     * JSON of the cloud save in flight, passed to ScheduleTable.saveSchedule on success and
     * cleared to null on success, failure, error or timeout.
     */
    private JSONObject pendingJson;
    /**
     * Set by either cloud broadcast; once true, the HTTP reply starts no timeout and a running
     * timeout does nothing.
     */
    private boolean saveDone = false;
    /**
     * Guards finishScreen so its dialog and delayed navigation run only once.
     */
    private boolean finishing = false;
    /**
     * When true, confirming "back" and the delayed finish go to page 4 of the application guide,
     * with its list shown, instead of finishing or going to device settings.
     */
    private boolean fromGuide = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.lockOrientation(this);
        // The stored white-theme preference picks between two layouts that must both contain the
        // view ids looked up below.
        if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
            setContentView(R.layout.white_activity_device_schedule_time);
        } else {
            setContentView(R.layout.activity_device_schedule_time);
        }
        hostActivity = this;
        scheduleView = (DeviceScheduleTimeView) findViewById(R.id.time_schedule_view);
        setBackButton(R.string.back);

        if (getIntent().hasExtra("fromGuide")) {
            fromGuide = getIntent().getBooleanExtra("fromGuide", false);
        }

        // The schedule comes from one of three sources: a serialized Schedule, an id that the view
        // resolves itself (the field then takes whatever the view holds), or a new empty Schedule.
        if (getIntent().hasExtra("deviceSchedule")) {
            deviceSchedule = (Schedule) getIntent().getSerializableExtra("deviceSchedule");
            scheduleView.setDeviceSchedule(deviceSchedule);
        } else if (getIntent().hasExtra("scheduleId")) {
            if (!getIntent().getStringExtra("scheduleId").isEmpty()) {
                scheduleView.setDeviceScheduleById(getIntent().getStringExtra("scheduleId"));
                deviceSchedule = scheduleView.getDeviceSchedule();
            }
        } else {
            deviceSchedule = new Schedule();
            scheduleView.setDeviceSchedule(deviceSchedule);
        }

        buttonFlipper = (ViewFlipper) findViewById(R.id.AddAndSaveAndOk);
        findViewById(R.id.add).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);

        if (Application.isTablet()) {
            // Child 0 of the content frame is the root of the layout inflated above, which
            // fitViewWidth then resizes around mainLayout.
            ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            Application.fitViewWidth(rootView, R.id.mainLayout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.hideSystemUi(getWindow().getDecorView());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing ends any save in progress: the wait dialog closes, a pending timeout is
        // cancelled and every broadcast receiver is removed.
        DialogManager.INSTANCE.dismissDialog();

        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        unregisterReceivers();
    }

    /**
     * Each receiver is removed separately, so one that was never registered (for example
     * finishReceiver after a cloud save) throws inside unregisterQuietly without stopping the
     * others.
     */
    public void unregisterReceivers() {
        try {
            unregisterQuietly(finishReceiver);
            unregisterQuietly(saveSuccessReceiver);
            unregisterQuietly(saveFailedReceiver);
        } catch (Exception e) {
            Log.e(ActivitySceneSettings.class.toString(), e.getMessage(), e);
        }
    }

    private void unregisterQuietly(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.e(ActivitySceneSettings.class.toString(), e.getMessage(), e);
        }
    }

    /**
     * On API 33 and above, receivers are registered with RECEIVER_NOT_EXPORTED so broadcasts from
     * other apps cannot reach them; older versions lack that overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public void showSaveButtons(boolean show) {
        if (show) {
            buttonFlipper.setDisplayedChild(1);
        } else {
            buttonFlipper.setDisplayedChild(0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                // Opens the interval dialog for a new entry, with -1 for both indexes; its result
                // comes back through dispatch with this activity as listener.
                TempScheduleDialog tempScheduleDialog = TempScheduleDialog.newInstance(scheduleView.getDeviceSchedule(), null, -1, -1, false);
                tempScheduleDialog.setScheduleListener(this);
                tempScheduleDialog.show(getSupportFragmentManager(), "timeScheduleDialog");
                break;
            case R.id.save:
                try {
                    // Takes the view's current schedule, whose cloud flag chooses the save path; a
                    // JSONException is only printed, so the screen stays as it is.
                    deviceSchedule = scheduleView.getDeviceSchedule();
                    if (deviceSchedule.cloud) saveScheduleToCloud();
                    else sendSchedule();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ok:
                // Copies the selected entry onto the checked days, then clears the selection and
                // flips the buttons back to child 0.
                scheduleView.applyToCheckedDays();
                scheduleView.clearSelection();
                showSaveButtons(false);
                break;
            // Uses the same yes/no confirmation as onBackPressed.
            case R.id.controlBoxLeft:
                AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.MaterialDialog)
                        .setMessage(R.string.backButtonDialog)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(fromGuide){
                                    startActivity(new Intent(ActivityDeviceTimeSchedule.this,ActivityApplicationGuide.class)
                                            .putExtra("toPageNo",4)
                                            .putExtra("showList",true));
                                }
                                else finish();
                            }
                        }).create();
                alertDialog.show();
                break;
        }
    }

    /**
     * The param layout decides the action. With four params and param[3] not -1, the interval is
     * applied with index -1 at param[2], and param[1]..param[3] is selected 500 ms later. With
     * exactly three params, the update goes to index param[1] at param[2]. With fewer, updateEntry
     * gets param[1]. For example, (iv, 60, 3, 90) updates iv at 3, then selects 60..90. Four
     * params with param[3] == -1 do nothing.
     */
    @Override
    public void dispatch(ScheduleAction action, Object... param) {
        switch (action) {
            case addCurrentDaySchedule:
                if (param.length > 2) {
                    if(param.length > 3){
                        if((int)param[3] != -1){
                            int newStart = (int)param[1];
                            int newEnd = (int)param[3];
                            scheduleView.updateEntryAt((Schedule.ScheduleInterval)param[0],-1,(int)param[2]);

                            // The Handler is created on the UI thread, so the selection runs on
                            // the main looper after the update has already been handed to the
                            // view.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    scheduleView.selectEntry(newStart,newEnd);
                                }
                            }, 500);
                        }
                    }
                    else {
                        scheduleView.updateEntryAt((Schedule.ScheduleInterval) param[0], (int) param[1], (int) param[2]);
                    }
                } else {
                    scheduleView.updateEntry((Schedule.ScheduleInterval) param[0], (int) param[1]);
                }
                break;

            case addNextDaySchedule:
                // the day after the last one (6) wraps around to 0
                int d = (int) param[2];
                ++d;
                if (d == 7) d = 0;
                // Writes straight into deviceSchedule's day rather than through scheduleView,
                // unlike the other actions; for example, param[2] = 6 updates day 0.
                deviceSchedule.getDay(d).updateInterval((Schedule.ScheduleInterval) param[0], (int) param[1]);
                break;
            case deleteTimeSchedule:
                // Only selects the entry spanning param[0]..param[1] in the view.
                scheduleView.selectEntry((int) param[0], (int) param[1]);
                break;
        }
    }

    /**
     * super.onBackPressed is never called, so back only leaves after the user confirms; "no" just
     * closes the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.MaterialDialog)
                .setMessage(R.string.backButtonDialog)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(fromGuide){
                            startActivity(new Intent(ActivityDeviceTimeSchedule.this,ActivityApplicationGuide.class)
                                    .putExtra("toPageNo",4)
                                    .putExtra("showList",true));
                        }
                        else finish();
                    }
                }).create();
        alertDialog.show();

    }

    /**
     * Registered by sendSchedule for "loadingFinished"; it closes the wait dialog unless a finish
     * is already running, then calls finishScreen.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!finishing) DialogManager.INSTANCE.dismissDialog();
            finishScreen();
        }
    };

    /**
     * The first call shows a "finishing" dialog and, 3000 ms later, closes it and navigates.
     * hostActivity is set in onCreate, so the else branch only runs if that field is null, and it
     * navigates immediately without setting finishing. FLAG_ACTIVITY_CLEAR_TOP removes the
     * activities above an existing ActivityDeviceSettings, including this one.
     */
    public void finishScreen() {
        if (!finishing) {
            DialogManager.INSTANCE.showDialogCancelable(R.string.finishing, getSupportFragmentManager(), "finishDialog", false);
            if (hostActivity != null) {
                Log.e(getClass().toString(), "finishDialogIf");
                finishing = true;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.INSTANCE.dismissDialog();
                        if(fromGuide){
                            startActivity(new Intent(ActivityDeviceTimeSchedule.this,ActivityApplicationGuide.class)
                                    .putExtra("toPageNo",4)
                                    .putExtra("showList",true));
                        }
                        else startActivity(new Intent(hostActivity, ActivityDeviceSettings.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                    }
                }, 3000);
            } else {
                Log.e(getClass().toString(), "finishDialogElse");
                DialogManager.INSTANCE.dismissDialog();
                startActivity(new Intent(this, ActivityDeviceSettings.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }

    /**
     * Local save path. The wait dialog and finishReceiver are set up before the POST, so a
     * "loadingFinished" broadcast sent while the reply is still pending is not missed.
     */
    private void sendSchedule() throws JSONException {
        DialogManager.INSTANCE.showDialog(R.string.device_schedule_dialog_wait_tile, getSupportFragmentManager(), "waitDialog");
        registerAppReceiver(finishReceiver, new IntentFilter("loadingFinished"));
        JSONObject scheduleJsonObject = buildScheduleJson();

        String url = "http://" + deviceSchedule.elanIp + "/api/automat/schedules";
        ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, scheduleJsonObject, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Runs only when editing an existing schedule whose devices array was replaced;
                // the arrays are compared by reference. Removed devices whose automat state is
                // active get their automat action sent, and list membership uses Device2.equals.
                if (deviceSchedule.scheduleId != null && deviceSchedule.originalDevices != null && deviceSchedule.devices != deviceSchedule.originalDevices) {
                    Device2[] oldDevices = deviceSchedule.originalDevices;
                    List<Device2> newDevices = Arrays.asList(deviceSchedule.devices);

                    // switch off automat on devices removed from the schedule
                    for (Device2 oldDevice : oldDevices) {
                        if (!newDevices.contains(oldDevice)) {
                            DeviceDatapoint deviceDatapoint = oldDevice.getStateByType(DeviceDatapoint.DataType.automat);
                            if (deviceDatapoint != null && deviceDatapoint.active) {
                                CameraParam cameraParam = oldDevice.getActionByType(CameraParam.ParamAction.automat);
                                ApiClient.INSTANCE.sendAction(oldDevice.deviceId, new CameraParam[]{cameraParam}, false);
                            }
                        }
                    }
                }

                // After the controller accepts, device states are refreshed. Without a websocket
                // connection, the configuration is also fetched from the same schedules URL.
                startService(new Intent(ActivityDeviceTimeSchedule.this, RequestService.class).putExtra("requestType", RequestService.RequestType.states));
                if (!PrefsStore.INSTANCE.getBoolean("IS_WEBSOCKET_CONNECTED"))
                    startService(new Intent(ActivityDeviceTimeSchedule.this, RequestService.class).putExtra("requestType", RequestService.RequestType.configuration).putExtra("url", "http://" + deviceSchedule.elanIp + "/api/automat/schedules"));
            }
        }, new Response.ErrorListener() {
            // On failure it shows a toast and closes the dialog; finishReceiver stays registered
            // until onPause.
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ActivityDeviceTimeSchedule.this, R.string.device_schedule_dialog_failed_save, Toast.LENGTH_SHORT).show();
                DialogManager.INSTANCE.dismissDialog();
            }
        });
    }

    /**
     * Cloud and local JSON differ in key names and value shapes. The id goes under "schedule_id"
     * as a long for the cloud and under "id" as a string for the controller. A non-numeric cloud
     * id or mode value throws NumberFormatException, which is not a JSONException.
     */
    private JSONObject buildScheduleJson() throws JSONException {
        JSONObject scheduleJsonObject = new JSONObject();
        if (deviceSchedule.scheduleId != null)
            scheduleJsonObject.put(deviceSchedule.cloud ? "schedule_id" : "id", deviceSchedule.cloud ? Long.parseLong(deviceSchedule.scheduleId) : deviceSchedule.scheduleId);
        scheduleJsonObject.put("label", deviceSchedule.name);

        JSONObject modesJsonObject = new JSONObject();
        for (Schedule.ScheduleMode mode : deviceSchedule.modes) {
            JSONObject modeJsonObject = new JSONObject();
            int modeIndex = mode.index;
            // Cloud indexes for non-switch kinds are one lower; a cloud dimming mode with index 1
            // is stored under key "0".
            if (deviceSchedule.type != Device2.DeviceKind.switch_type && deviceSchedule.cloud) modeIndex -= 1;
            modesJsonObject.put(String.valueOf(modeIndex), modeJsonObject);

            // Dimming stores its level as "brightness" for the cloud and as "value" for the
            // controller.
            if (deviceSchedule.type == Device2.DeviceKind.diming_type) {
                modeJsonObject.put(deviceSchedule.cloud ? "brightness" : "value", Integer.parseInt(mode.value));
                modesJsonObject.put(String.valueOf(modeIndex), modeJsonObject);
            } else if (deviceSchedule.type == Device2.DeviceKind.rgb) {
                // RGB always sends "brightness", with colour keys red/green/blue for the cloud and
                // R/G/B locally.
                modeJsonObject.put("brightness", Integer.parseInt(mode.value));
                modeJsonObject.put(deviceSchedule.cloud ? "red" : "R", mode.red);
                modeJsonObject.put(deviceSchedule.cloud ? "green" : "G", mode.green);
                modeJsonObject.put(deviceSchedule.cloud ? "blue" : "B", mode.blue);
            } else if (deviceSchedule.type == Device2.DeviceKind.white) {
                modeJsonObject.put("brightness", Integer.parseInt(mode.value));
                modeJsonObject.put("white", mode.white);
            } else if (deviceSchedule.type == Device2.DeviceKind.switch_type && modeIndex == 2) {
                modeJsonObject.put("value", mode.value);
                modesJsonObject.put(String.valueOf(0), deviceSchedule.cloud ? mode.value : modeJsonObject);
            } else {
                modeJsonObject.put("value", mode.value);
                // The cloud gets the bare value, the controller a {"value": ...} object.
                modesJsonObject.put(String.valueOf(modeIndex), deviceSchedule.cloud ? mode.value : modeJsonObject);
            }

        }
        scheduleJsonObject.put("modes", modesJsonObject);

        JSONObject scheduleOfModesJsonObject = new JSONObject();
        // One array per day under daySchedule.dayKey, with each interval as a duration plus a
        // mode.
        for (Schedule.DaySchedule daySchedule : deviceSchedule.days) {
            JSONArray modeArray = new JSONArray();
            for (Schedule.ScheduleInterval scheduleInterval : daySchedule.intervals) {
                int mode = scheduleInterval.mode;
                // Shifted the same way as the mode keys above, so interval modes keep matching
                // them.
                if (deviceSchedule.type != Device2.DeviceKind.switch_type && deviceSchedule.cloud) mode -= 1;
                // Rewrites the interval object itself: start 10, end 25 with a stored duration of
                // 0 or 12 becomes 15.
                if (scheduleInterval.duration == 0 || scheduleInterval.duration != (scheduleInterval.end - scheduleInterval.start))
                    scheduleInterval.duration = scheduleInterval.end - scheduleInterval.start;
                JSONObject modeJsonObject = new JSONObject();
                modeJsonObject.put("duration", scheduleInterval.duration);
                // A switch interval with mode 2 is sent as mode 1 to the cloud and as mode 0
                // locally.
                if (deviceSchedule.type == Device2.DeviceKind.switch_type && mode == 2)
                    modeJsonObject.put("mode", deviceSchedule.cloud ? 1 : 0);
                else if (deviceSchedule.type == Device2.DeviceKind.switch_type && deviceSchedule.cloud)
                    modeJsonObject.put("mode", mode);
                else modeJsonObject.put("mode", mode);
                modeArray.put(modeJsonObject);
            }
            scheduleOfModesJsonObject.put(daySchedule.dayKey, modeArray);
        }
        scheduleJsonObject.put("schedule", scheduleOfModesJsonObject);

        JSONArray devicesJsonArray = new JSONArray();
        // The "devices" key is omitted entirely when devices is null; otherwise it lists device
        // ids only.
        if (deviceSchedule.devices != null) {
            for (Device2 device : deviceSchedule.devices) {
                devicesJsonArray.put(device.deviceId);
            }
            scheduleJsonObject.put("devices", devicesJsonArray);
        }

        // The cloud also needs the controller MAC. schedule_type starts from toTypeName and is
        // overwritten with "dimming" or "RGB" for those two kinds; the controller gets the name
        // under "type".
        if (deviceSchedule.cloud) {
            scheduleJsonObject.put("mac", deviceSchedule.elanMac);
            scheduleJsonObject.put("schedule_type", Device2.DeviceKind.toTypeName(deviceSchedule.type));
            if(deviceSchedule.type == Device2.DeviceKind.diming_type && deviceSchedule.cloud) scheduleJsonObject.put("schedule_type", "dimming");
            if(deviceSchedule.type == Device2.DeviceKind.rgb && deviceSchedule.cloud) scheduleJsonObject.put("schedule_type", "RGB");
        } else scheduleJsonObject.put("type", Device2.DeviceKind.toTypeName(deviceSchedule.type));

        return scheduleJsonObject;
    }

    /**
     * Gives the cloud 5000 ms after its HTTP reply to send a result broadcast, and if none
     * arrives, fails the save the same way saveFailedReceiver does. A success does not cancel the
     * runnable; saveDone makes it do nothing.
     */
    private void startSaveTimeout() {
        timeoutHandler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!saveDone) {
                    Toast.makeText(ActivityDeviceTimeSchedule.this, R.string.device_schedule_dialog_failed_save, Toast.LENGTH_SHORT).show();
                    DialogManager.INSTANCE.dismissDialog();
                    scheduleView.setSavingCloud(false);
                    pendingJson = null;
                    unregisterReceivers();
                }
            }
        };

        timeoutHandler.postDelayed(timeoutRunnable, 5000);
    }

    private BroadcastReceiver saveSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            saveDone = true;
            DialogManager.INSTANCE.dismissDialog();
            // A new id arrives as an int extra and is saved, along with pendingJson, to
            // ScheduleTable.
            if (intent.hasExtra("SCHEDULE_ALTER_SCHEDULE_ID")) {
                deviceSchedule.scheduleId = String.valueOf(intent.getIntExtra("SCHEDULE_ALTER_SCHEDULE_ID", 0));
                try {
                    ScheduleTable.saveSchedule(pendingJson, deviceSchedule);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // After saveScheduleToCloud the id is never null, so this check passes. Old devices
            // whose id matches no new device (ignoring case) get their automat action sent with
            // false, whatever their current state.
            if (!TextUtils.isEmpty(deviceSchedule.scheduleId)) {
                if (deviceSchedule.originalDevices != null && deviceSchedule.devices != deviceSchedule.originalDevices) {
                    Device2[] oldDevices = deviceSchedule.originalDevices;
                    List<Device2> newDevices = Arrays.asList(deviceSchedule.devices);

                    for (Device2 oldDevice : oldDevices) {
                        boolean devicesAreEqual = false;

                        for (Device2 newDevice : newDevices) {
                            if (newDevice.deviceId.equalsIgnoreCase(oldDevice.deviceId)) {
                                devicesAreEqual = true;
                                break;
                            }
                        }

                        if (!devicesAreEqual) {
                            CameraParam cameraParam = oldDevice.getActionByType(CameraParam.ParamAction.automat);
                            if (cameraParam != null)
                                Device2.sendRequest(oldDevice, new CameraParam[]{cameraParam}, new Object[]{false}, null, null);
                        }
                    }
                }
            }

            // Receivers stay registered here; onPause removes them as the screen is left for
            // device settings.
            Toast.makeText(hostActivity, R.string.configurationChanges, Toast.LENGTH_LONG).show();
            pendingJson = null;
            startActivity(new Intent(hostActivity, ActivityDeviceSettings.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    };

    private BroadcastReceiver saveFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marks the save as finished so the timeout does nothing, then undoes the saving state
            // and drops the receivers.
            saveDone = true;
            Toast.makeText(ActivityDeviceTimeSchedule.this, R.string.device_schedule_dialog_failed_save, Toast.LENGTH_SHORT).show();
            DialogManager.INSTANCE.dismissDialog();
            scheduleView.setSavingCloud(false);
            pendingJson = null;
            unregisterReceivers();
        }
    };

    private void saveScheduleToCloud() {
        pendingJson = null;

        if (deviceSchedule != null) {
            scheduleView.setSavingCloud(true);
            // NumberUtils.isCreatable is false for null or non-numeric text, giving 0: null
            // becomes "0", "-5" becomes "0" and "42" stays "42".
            long scheduleId = org.apache.commons.lang3.math.NumberUtils.isCreatable(deviceSchedule.scheduleId) ? Long.parseLong(deviceSchedule.scheduleId) : 0;
            // A negative id is clamped to 0. From here on deviceSchedule.scheduleId is never null.
            scheduleId = scheduleId >= 0 ? scheduleId : 0;
            deviceSchedule.scheduleId = String.valueOf(scheduleId);

            DialogManager.INSTANCE.showDialog(R.string.device_schedule_dialog_wait_tile, getSupportFragmentManager(), "waitDialog");
            // Reset before the receivers are registered, so a flag left by an earlier save cannot
            // suppress this save's timeout and a broadcast arriving before the reply is kept.
            saveDone = false;
            // Both receivers are in place before the request goes out, so a result broadcast that
            // arrives before the HTTP reply is still handled.
            registerAppReceiver(saveSuccessReceiver, new IntentFilter("INTENT_CLOUD_SCHEDULE_SAVE_SUCCESS"));
            registerAppReceiver(saveFailedReceiver, new IntentFilter("INTENT_CLOUD_SCHEDULE_SAVE_FAILED"));

            try {
                pendingJson = buildScheduleJson();

                String authKey = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
                // The cloud auth key from PrefsStore travels as the jwt query parameter.
                String url = Application.getStringById(R.string.cloud_ip_port) + "/v1/elanrf/autosh?jwt=" + authKey;

                // an existing schedule is updated, a new one is created
                int requestMethod = pendingJson.has("schedule_id") ? Request.Method.PATCH : Request.Method.POST;

                CloudRpcClient.INSTANCE.sendJsonRequest(requestMethod, url, pendingJson, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The HTTP reply starts a 5000 ms wait unless the save-success or
                        // save-failed broadcast has already arrived.
                        if (!saveDone) {
                            startSaveTimeout();
                        }
                    }
                }, new Response.ErrorListener() {
                    // On an HTTP error it shows a toast, closes the dialog and clears the saving
                    // state; no timeout is started.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(ActivityDeviceTimeSchedule.this, R.string.device_schedule_dialog_failed_save, Toast.LENGTH_SHORT).show();
                        DialogManager.INSTANCE.dismissDialog();
                        scheduleView.setSavingCloud(false);
                        pendingJson = null;
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
