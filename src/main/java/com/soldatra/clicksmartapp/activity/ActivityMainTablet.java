/*
 * Drives the main screen: a row of tab buttons switches between a swipeable pager of rooms and
 * single-content tabs for scenes, cameras, alarm, intercom and weather, and a side panel shows
 * either a battery list or one device's control panel in place of the left menu. Strips for
 * disconnected units, battery warnings and active alarms are refreshed by broadcast receivers
 * registered in onResume and unregistered in onPause, and by the ConnectionChecker listener
 * callbacks. Shared state lives in PrefsStore keys such as pref_update_available, CLOUD_CONNECTED
 * and the mute flag, which receivers and checkForUpdates write and other handlers read. Every tab
 * switch goes through selectTab, which repaints all tab icons and sets currentTab, followed by the
 * matching show method. On resume it can also compare each selected unit's clock with the phone's
 * and offer to push the phone time.
 */
package com.soldatra.clicksmartapp.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.m;
import android.support.v4.b.x;
import android.support.v4.view.ViewPager;
import android.support.v7.a.c;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.camera.CameraListFragment;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DataUtils;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.FirmwareTypes;
import com.soldatra.clicksmartapp.common.ManualViewer;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.devices.BatteryListFragment;
import com.soldatra.clicksmartapp.devices.BoolDeviceDialog;
import com.soldatra.clicksmartapp.devices.ClimateFragment;
import com.soldatra.clicksmartapp.devices.ColorPickerFragment;
import com.soldatra.clicksmartapp.devices.AlarmFragment;
import com.soldatra.clicksmartapp.devices.GateFragment;
import com.soldatra.clicksmartapp.devices.HeatModeFragment;
import com.soldatra.clicksmartapp.devices.LightPickerDialog;
import com.soldatra.clicksmartapp.devices.ShuttersFragment;
import com.soldatra.clicksmartapp.devices.WhiteDeviceFragment;
import com.soldatra.clicksmartapp.elan.ActivityElan;
import com.soldatra.clicksmartapp.heating.valve.HeatValveDialog;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.ConnectionChecker;
import com.soldatra.clicksmartapp.network.FirmwareUpdater;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.CameraTable;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceTable;
import com.soldatra.clicksmartapp.view.CustomViewPager;
import com.soldatra.clicksmartapp.view.DevicesPagerAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Main activity that shows essential control of rooms, scenes etc.
 */
public class ActivityMainTablet extends ServiceActivity implements View.OnClickListener, View.OnLongClickListener, ConnectionChecker.Listener {

    /**
     * Static reference set to this instance in each onResume.
     */
    private static ActivityMainTablet currentInstance;

    // indexes
    private static int ROOMS_TAB = 0;
    /**
     * Tab indexes, counted from ROOMS_TAB at 0 up to SETTINGS_TAB at 7. selectTab switches on the
     * literal numbers 0 to 7, while onClick compares currentTab against these fields, so changing
     * one of these values without editing selectTab would highlight a different icon than the tab
     * onClick believes is open.
     */
    private static int SCENE_TAB = 1;
    private static int CAM_TAB = 2;
    private static int ALARM_TAB = 3;
    private static int INTERCOM_TAB = 4;
    private static int WEATHER_TAB = 5;
    private static int ENERGY_TAB = 6;
    private static int SETTINGS_TAB = 7;

    /**
     * Both are set only by setupRoomPager: the name is the first room's label, and the index ends
     * as the last position whose label equals it. That is 0 unless a later room carries the same
     * label (labels A, B, A give index 2).
     */
    private String currentRoomName;
    private int currentRoomIndex;
    /**
     * Row of page dots under the room pager, one ImageView per room, rebuilt on setup and on every
     * page change.
     */
    private LinearLayout slideIndicator;

    /**
     * Adapter and pager exist only while the rooms tab is shown; releasePager sets both to null
     * when a content tab takes over, and setupRoomPager creates them again.
     */
    private DevicesPagerAdapter pagerAdapter;
    public CustomViewPager viewPager;
    private TextView elanStatusText;

    /**
     * Status strips: elanStatusBar lists disconnected units, batteryStatusBar is toggled by
     * updateBatteryStatusBar, and alarmBar with alarmText is driven by detectorAlarmReceiver and
     * the mute button.
     */
    private LinearLayout elanStatusBar;
    private LinearLayout batteryStatusBar;
    private RelativeLayout alarmBar;
    private TextView alarmText;
    private Animation animLeft;
    private Animation animRight;

    /**
     * Created on the first onResume, with this activity as its listener, and reused afterwards;
     * polling starts in onResume and stops in onPause and onDestroy.
     */
    private ConnectionChecker networkManager;
    /**
     * Whatever showSideMenu or openDeviceDetail last placed in R.id.sidecontent, or null;
     * hideSideMenu passes it to a transaction and clears it.
     */
    private m sideFragment;
    /**
     * Rooms as returned by RoomContract.getAllRooms in setupRoomPager; the page listener reads
     * labels and keys from it by page position.
     */
    private List<Room> rooms;

    int counter =0;
    public List<String> disconnectedNames = new ArrayList<>();
    /**
     * Number of rooms at the last setupRoomPager call; sizes the dot list.
     */
    private int roomCount =0;
    /**
     * Index of the selected tab, written only in selectTab. onClick skips a tab button whose index
     * equals it, and updateBatteryStatusBar shows the battery strip only while it equals
     * ROOMS_TAB.
     */
    private int currentTab = ROOMS_TAB;
    /**
     * Read once in onCreate; picks between the two layouts and between each w_-prefixed drawable
     * or white colour and its counterpart everywhere below, so a theme change takes effect only
     * when the activity is created again.
     */
    private boolean whiteTheme = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be known before setContentView because it selects which layout is
        // inflated; every findViewById below then looks in that layout.
        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));

        int res = whiteTheme ? R.layout.white_activity_main_tablet : R.layout.activity_main_tablet;
        setContentView(res);

        animLeft = AnimationUtils.loadAnimation(this, R.anim.anim_left);
        animRight = AnimationUtils.loadAnimation(this, R.anim.anim_right);

        // All eight tab buttons share onClick; settingsBtn opens ActivitySettings there instead of
        // switching the tab row.
        findViewById(R.id.roomsBtn).setOnClickListener(this);
        findViewById(R.id.sceneBtn).setOnClickListener(this);
        findViewById(R.id.camBtn).setOnClickListener(this);
        findViewById(R.id.alarmBtn).setOnClickListener(this);
        findViewById(R.id.intercomBtn).setOnClickListener(this);
        findViewById(R.id.weatherBtn).setOnClickListener(this);
        findViewById(R.id.energyBtn).setOnClickListener(this);
        findViewById(R.id.settingsBtn).setOnClickListener(this);

        elanStatusBar = (LinearLayout) findViewById(R.id.elanStatusBar);
        elanStatusText = (TextView) findViewById(R.id.elanStatusBarTxt);
        batteryStatusBar = (LinearLayout) findViewById(R.id.baterryStatusBar);
        // Tapping the battery strip opens the battery list in the side panel through showSideMenu.
        batteryStatusBar.setOnClickListener(this);
        alarmBar = (RelativeLayout) findViewById(R.id.alarmBar);
        alarmText = (TextView) findViewById(R.id.alarmTxt);
        findViewById(R.id.mute).setOnClickListener(this);
        // Runs on every creation: it either counts this launch or, once enough launches are
        // counted, offers the rating dialog.
        showRatingIfNeeded();

        initActivity();


        // When the stored cloud flag is false the sign-in/out entry is relabelled for login;
        // otherwise the layout's own label stays.
        if(!PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")){
            handleNoCloudConnection();
        }

        // Buttons are hidden and weighted first, then the rooms tab is marked selected, which also
        // sets currentTab, and finally its pager is built. onResume runs layoutTabButtons again,
        // so the row follows later changes in cameras or preferences.
        layoutTabButtons();
        selectTab(ROOMS_TAB);

        showRoomsTab();

    }

    /**
     * Connects the left-menu buttons that onClick handles and onCreate does not set up.
     */
    private void initActivity() {
        findViewById(R.id.exitBtn).setOnClickListener(this);
        findViewById(R.id.historyBtn).setOnClickListener(this);
        findViewById(R.id.helpBtn).setOnClickListener(this);
        findViewById(R.id.eshopBtn).setOnClickListener(this);
        findViewById(R.id.signInOutBtn).setOnClickListener(this);
    }

    /**
     * Without a cloud connection the sign-in/out button offers login.
     */
    private void handleNoCloudConnection() {
        ((TextView) findViewById(R.id.signInOut)).setText(getString(R.string.login));
        ((ImageView) findViewById(R.id.signInOutImg)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_prihlaseni_new
                : R.drawable.prihlaseni_nastaveni_new);
    }

    /**
     * True from the moment showUpdateDialog builds its dialog until one of its two buttons is
     * pressed. compareAndSet lets only the first caller build a dialog, so repeated elan-api-old
     * broadcasts do not stack copies.
     */
    private AtomicBoolean updateDialogShowing = new AtomicBoolean(false);
    private c updateDialog = null;
    private void showUpdateDialog() {
        if (updateDialogShowing.compareAndSet(false, true)) {
            c.a_2 builder = new c.a_2(this, R.style.MaterialDialog);
            builder.a(R.string.elan_update_title);
            builder.a(false);
            builder.b(R.string.elan_need_update)
                    .a(false)
                    .a(R.string.elan_update_btn,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // Both buttons open another screen and clear the flag, so the
                                    // next old-API broadcast can show the dialog again.
                                    ActivityMainTablet.this.startActivity(new Intent(ActivityMainTablet.this, ActivityOthersSettings.class));
                                    updateDialogShowing.set(false);
                                }
                            })
                    .b(R.string.change_elan,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    ActivityMainTablet.this.startActivity(new Intent(ActivityMainTablet.this, ActivityElan.class));
                                    updateDialogShowing.set(false);
                                }
                            });

            // Kept in a field so elanApiNotOldReceiver can dismiss it when a later broadcast
            // reports the API is no longer old.
            updateDialog = builder.b();
            updateDialog.show();
        }
    }

    /**
     * Rebuilds the alarm strip on each detector_active_notification broadcast from two stored
     * values: the active detector count and a ';'-separated list of alarm sources. An entry
     * without ':' is a server id looked up in DeviceContract; an entry with ':' is split into two
     * parts passed to RoomDeviceTable.getDevice. Ids that resolve to no device are left out of the
     * text.
     */
    private BroadcastReceiver detectorAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int detectorsActive = PrefsStore.INSTANCE.getInteger(getString(R.string.numberOfDetectorsActive));
            String alarmNames = PrefsStore.INSTANCE.getString(Application.getInstance().getString(R.string.alarmsOn));
            String alarmName = "";
            if (detectorsActive > 0) {
                // A list that is empty or only ';' leaves the previous alarm text in place, but
                // the visibility below is still applied.
                if (!TextUtils.isEmpty(alarmNames) && !alarmNames.equals(";")) {
                    String[] names = alarmNames.split(";");

                    for (String name : names) {
                        if (!name.contains(":")) {
                            Device2 d = DeviceContract.findByServerId(name);

                            if (d != null) {
                                alarmName += d.name + ", ";
                            }
                        } else {
                            String[] tmp = name.split(":");
                            if (tmp.length > 0) {
                                Device localDevice = RoomDeviceTable.getDevice(tmp[0], tmp[1]);
                                if (localDevice != null) {
                                    alarmName += localDevice.name + ", ";
                                }
                            }
                        }


                    }
                    // Drops the trailing separator: names A and B give "A, B, ", cut to "A, B".
                    // With no name found the text stays empty and the strip reads "ALARM! ".
                    if (alarmName.length() > 2) {
                        alarmName = alarmName.substring(0, alarmName.length() - 2);
                    }
                    alarmText.setText("ALARM! " + alarmName);
                }

                // The mute flag, set by the mute button, keeps the strip hidden for as long as it
                // is true, even while detectors are active.
                if (PrefsStore.INSTANCE.getBoolean(getString(R.string.muteAlarmAndVibrator))) {
                    alarmBar.setVisibility(View.GONE);
                } else {
                    alarmBar.setVisibility(View.VISIBLE);
                }

            } else {
                // No active detectors: the text is reset to the bare prefix and the strip is
                // hidden regardless of the mute flag.
                alarmText.setText("ALARM!");
                alarmBar.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Recomputes the battery strip whenever a battery_notification broadcast arrives.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            updateBatteryStatusBar();
        }
    };


    /**
     * Recomputes the disconnected-unit strip from ElanTable on each
     * CLOUD_DEVICE_UPDATE_IS_AVAILABLE broadcast.
     */
    private BroadcastReceiver cloudUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            updateDisconnectedBar();
        }
    };

    /**
     * Install broadcasts come as a begin, end and error set: begin shows a wait dialog through
     * DialogManager, and end and error both dismiss it.
     */
    private BroadcastReceiver installBeginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(getClass().toString(), "Installation Begin");

            DialogManager.INSTANCE.showDialogCancelable(R.string.downloadingNewData, e(), "wait", false);
        }
    };

    private BroadcastReceiver installEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(getClass().toString(), "Installation End");

            DialogManager.INSTANCE.dismissDialog();
            // Relaunches this activity with FLAG_ACTIVITY_CLEAR_TOP, which clears any activities
            // above it in the task, then recomputes the update flag.
            startActivity(new Intent(ActivityMainTablet.this, ActivityMainTablet.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            checkForUpdates();
        }
    };


    private BroadcastReceiver installErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(getClass().toString(), "Installation Error");
            DialogManager.INSTANCE.dismissDialog();
            Toast.makeText(ActivityMainTablet.this, getString(R.string.downloadingNewDataError), Toast.LENGTH_SHORT).show();

        }
    };

    private BroadcastReceiver unauthorizedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismisses any dialog DialogManager is showing, such as the install wait dialog, and
            // reports bad credentials.
            Log.i(getClass().toString(), "Unauthorized device");

            DialogManager.INSTANCE.dismissDialog();
            Toast.makeText(ActivityMainTablet.this, R.string.cloudLoginBadCredentials, Toast.LENGTH_SHORT).show();
        }
    };

    private BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares the stored FW_VERSION with the hash stored for FW_TYPE. The flag becomes
            // true only when the hash exists, the version is non-empty and compareVersions reports
            // the version as lower; any other outcome writes false.
            final String versionValue = PrefsStore.INSTANCE.getString("FW_VERSION");
            String hash = FirmwareUpdater.getStoredHash(PrefsStore.INSTANCE.getString("FW_TYPE"), getApplicationContext());

            if (DataUtils.compareVersions(versionValue, hash) < 0 && hash != null && !versionValue.equals("")) {

                Log.d(getClass().toString(), "New version available");
                PrefsStore.INSTANCE.setBoolean("pref_update_available", true);

            } else {

                PrefsStore.INSTANCE.setBoolean("pref_update_available", false);

            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {


                }
            });
            Log.d(getClass().toString(), "CONNECTED!  " + versionValue + "/" + hash);
        }
    };

    private BroadcastReceiver loadingFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loadingFinished broadcast repeats the firmware check so that newly loaded units
            // are included.
            checkForUpdates();
        }
    };

    private BroadcastReceiver elanApiOldReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The old and not-old broadcasts open and close the same update dialog.
            showUpdateDialog();
        }
    };

    private BroadcastReceiver elanApiNotOldReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
        }
    };

    private BroadcastReceiver appApiOldReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * Recomputes pref_update_available across the units from
     * ElanTable.getSelectedDevicesByCloud(false). The flag is cleared first and then set by any
     * unit whose version compares lower than its stored hash, so it ends true when at least one
     * unit qualifies and false for a null or empty list. Each run overwrites whatever
     * connectedReceiver wrote.
     */
    private void checkForUpdates() {

        // CHECK firmware
        List<Device3> devices = ElanTable.getSelectedDevicesByCloud(false);
        PrefsStore.INSTANCE.setBoolean("pref_update_available", false);

        if (devices != null) {
            for (Device3 d : devices) {
                String versionValue = d.version;

                // Hashes are looked up by each unit's hostname, whereas connectedReceiver uses the
                // stored FW_TYPE.
                String hash = FirmwareUpdater.getStoredHash(d.hostname, getApplicationContext());

                if (DataUtils.compareVersions(versionValue, hash) < 0 && hash != null && !versionValue.equals("")) {
                    Log.d(getClass().toString(), "New version available");

                    PrefsStore.INSTANCE.setBoolean("pref_update_available", true);
                }
            }
        } else {
            PrefsStore.INSTANCE.setBoolean("pref_update_available", false);
        }

    }

    /**
     * Uses a SharedPreferences file named after the package. Each onCreate with a stored count of
     * 9 or less writes count + 1; from a stored 10 onward the count is left alone and the rating
     * dialog appears on every creation until KEY_RATING_DONE is true. Counting from zero, launches
     * 1 to 10 only count and launch 11 is the first to show the dialog.
     */
    private void showRatingIfNeeded() {

        int useCount = getSharedPreferences(getPackageName(), 0).getInt(FirmwareTypes.KEY_LAUNCH_COUNT, 0);

        if (useCount > 9) {
            if (!getSharedPreferences(getPackageName(), 0).getBoolean(FirmwareTypes.KEY_RATING_DONE, false)) {
                c.a_2 dialogBuilder = new c.a_2(this, R.style.MaterialDialog);
                final View rateDialog = getLayoutInflater().inflate(R.layout.dialog_rating, null);
                dialogBuilder.b(rateDialog);

                c alertDialog = dialogBuilder.c();
                alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                showRatingDialog(rateDialog, alertDialog);
            }
        } else {
            getSharedPreferences(getPackageName(), 0).edit().putInt(FirmwareTypes.KEY_LAUNCH_COUNT, useCount + 1).commit();
        }
    }

    /**
     * Wires the three buttons of the inflated rating layout. Yes and No both store
     * KEY_RATING_DONE, so the dialog never returns; Maybe only dismisses, so the next onCreate
     * offers it again.
     */
    private void showRatingDialog(View view, final c dialog) {
        final SharedPreferences.Editor prefsEditor = getSharedPreferences(getPackageName(), 0).edit();

        view.findViewById(R.id.rate_dialog_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=" + ActivityMainTablet.this.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // The market: scheme needs a store app; without one, startActivity throws
                // ActivityNotFoundException and the web store page is opened instead.
                try {
                    ActivityMainTablet.this.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    ActivityMainTablet.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + ActivityMainTablet.this.getPackageName())));
                }

                prefsEditor.putBoolean(FirmwareTypes.KEY_RATING_DONE, true);
                // commit writes the flag synchronously, so it is stored before the dialog goes
                // away.
                prefsEditor.commit();

                dialog.dismiss();
            }
        });

        view.findViewById(R.id.rate_dialog_maybe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.rate_dialog_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefsEditor.putBoolean(FirmwareTypes.KEY_RATING_DONE, true);
                prefsEditor.commit();

                dialog.dismiss();
            }
        });
    }

    /**
     * Everything registered or started here is undone in onPause, so each visit to the screen
     * re-reads state: the firmware flag, the clock check when the syncTime preference is on, alarm
     * and battery state, and the tab layout.
     */
    @Override
    public void onResume() {
        super.onResume();
        Application.resetFontScale();
        Application.hideSystemUi(getWindow().getDecorView());


        checkForUpdates();

        if (PrefsStore.INSTANCE.getBoolean(getString(R.string.syncTime))) {
            syncTimeWithServer();
        }

        // Twelve receivers, matching the twelve unregistered in onPause. Four listen to plain
        // action strings; the rest prefix the action with the package name, so a sender must build
        // the same string for its broadcast to arrive.
        registerReceiver(detectorAlarmReceiver, new IntentFilter("detector_active_notification"));
        registerReceiver(batteryReceiver, new IntentFilter("battery_notification"));
        registerReceiver(cloudUpdateReceiver, new IntentFilter("CLOUD_DEVICE_UPDATE_IS_AVAILABLE"));
        registerReceiver(installBeginReceiver, new IntentFilter(getPackageName() + "INSTALLATION_BEGIN"));
        registerReceiver(installEndReceiver, new IntentFilter(getPackageName() + "INSTALLATION_END"));
        registerReceiver(installErrorReceiver, new IntentFilter(getPackageName() + "INSTALLATION_ERROR"));
        registerReceiver(connectedReceiver, new IntentFilter(getPackageName() + "intent_connected"));
        registerReceiver(appApiOldReceiver, new IntentFilter(getPackageName() + "intent_app_api_old"));
        registerReceiver(elanApiOldReceiver, new IntentFilter(getPackageName() + "intent_elan_api_old"));
        registerReceiver(elanApiNotOldReceiver, new IntentFilter(getPackageName() + "intent_elan_api_not_old"));
        registerReceiver(loadingFinishedReceiver, new IntentFilter("loadingFinished"));
        registerReceiver(unauthorizedReceiver, new IntentFilter(getPackageName() + "UNAUTHORIZED_DEVICE"));


        // The receivers above are registered before RequestService is asked for an install, so any
        // install broadcast sent in response finds them in place.
        startService(new Intent(this, RequestService.class)
                .putExtra("requestType", RequestService.RequestType.install));

        Application.updateAlarmState();
        updateBatteryStatusBar();

        currentInstance = this;

        // The checker is created once and reused across resumes; only polling is started and
        // stopped.
        if (networkManager == null) {
            networkManager = new ConnectionChecker();
            networkManager.setListener(this);
        }
        networkManager.startPolling();


        // Re-run so that the camera, intercom, energy and alarm buttons follow changes made on
        // other screens.
        layoutTabButtons();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Polling stops before the receivers are removed.
        if (networkManager != null) {
            networkManager.stopPolling();
        }

        // One try covers all twelve calls; the set here must match the twelve registered in
        // onResume.
        try {
            unregisterReceiver(detectorAlarmReceiver);

            unregisterReceiver(batteryReceiver);
            unregisterReceiver(cloudUpdateReceiver);
            unregisterReceiver(installEndReceiver);
            unregisterReceiver(installErrorReceiver);
            unregisterReceiver(installBeginReceiver);
            unregisterReceiver(connectedReceiver);
            unregisterReceiver(elanApiOldReceiver);
            unregisterReceiver(elanApiNotOldReceiver);
            unregisterReceiver(appApiOldReceiver);


            unregisterReceiver(loadingFinishedReceiver);
            unregisterReceiver(unauthorizedReceiver);

        } catch (IllegalArgumentException e) {
            Log.e(ActivityMainTablet.class.toString(), e.getMessage(), e);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Polling is stopped here as well as in onPause.
            if (networkManager != null) {
                networkManager.stopPolling();
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public void onBackPressed() {

        // leftMenu is hidden only while side content is shown, so Back first closes the side panel
        // and only asks to exit when the left menu is already visible.
        if (findViewById(R.id.leftMenu).getVisibility() != View.VISIBLE) {
            hideSideMenu();
        } else {


            c.a_2 dialogBuilder = new c.a_2(this, R.style.MaterialDialog);
            dialogBuilder.b(R.string.confirm_exit_dialog_title)
                    .b(android.R.string.no, null)
                    .a(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // exit app
                            ExitActivity.exitApplication(ActivityMainTablet.this);
                        }
                    }).b().show();


        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Opening the options menu jumps straight to ActivitySettings; returning false means no
        // menu is displayed.
        startActivity(new Intent(this, ActivitySettings.class));
        return false;
    }


    /**
     * Tab buttons call selectTab, then the matching show method, then updateBatteryStatusBar,
     * which has to run after selectTab because the battery strip depends on currentTab. Each is
     * skipped when that tab is already selected, so the same content is not rebuilt.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {


            case R.id.exitBtn:
                // Same exit confirmation as onBackPressed; ExitActivity.exitApplication runs only
                // from the listener given with the yes label.
                c.a_2 dialogBuilder = new c.a_2(this, R.style.MaterialDialog);
                dialogBuilder.b(R.string.confirm_exit_dialog_title)
                        .b(android.R.string.no, null)
                        .a(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // exit app
                                ExitActivity.exitApplication(ActivityMainTablet.this);
                            }
                        }).b().show();

                break;


            case R.id.sceneBtn:
                if (currentTab != SCENE_TAB) {
                    selectTab(SCENE_TAB);
                    showSceneTab();
                    updateBatteryStatusBar();
                }


                break;


            case R.id.baterryStatusBar:

                showSideMenu();

                break;

            case R.id.mute:
                // Stops the alarm and stores the mute flag, so detectorAlarmReceiver keeps the
                // strip hidden on later broadcasts as well.
                Application.stopAlarm();
                PrefsStore.INSTANCE.setBoolean(getString(R.string.muteAlarmAndVibrator), true);
                alarmBar.setVisibility(View.GONE);
                break;


            case R.id.controlBoxRight:
                // The signout extra is the current cloud flag here, while signInOutBtn always
                // passes true.
                startActivity(new Intent(this, ActivityAppLoginForm.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("signout", PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")));
                break;



            case R.id.roomsBtn:
                if (currentTab != ROOMS_TAB) {
                    selectTab(ROOMS_TAB);
                    showRoomsTab();
                    updateBatteryStatusBar();
                }

                break;


            case R.id.camBtn:
                if (currentTab != CAM_TAB) {
                    selectTab(CAM_TAB);
                    showCamTab();
                    updateBatteryStatusBar();
                }

                break;


            case R.id.alarmBtn:
                if (currentTab != ALARM_TAB) {
                    selectTab(ALARM_TAB);
                    showAlarmTab();
                    updateBatteryStatusBar();
                }

                break;


            case R.id.intercomBtn:
                if (currentTab != INTERCOM_TAB) {
                    selectTab(INTERCOM_TAB);
                    showIntercomTab();
                    updateBatteryStatusBar();
                }

                break;


            case R.id.weatherBtn:
                if (currentTab != WEATHER_TAB) {
                    selectTab(WEATHER_TAB);
                    showWeatherTab();
                    updateBatteryStatusBar();
                }

                break;


            case R.id.energyBtn:
                if (currentTab != ENERGY_TAB) {
                    selectTab(ENERGY_TAB);
                    updateBatteryStatusBar();
                }

                break;


            case R.id.settingsBtn:
                // Settings opens another activity and leaves currentTab and the icons as they
                // were.
                startActivity(new Intent(this, ActivitySettings.class));
                break;


            case R.id.historyBtn:

                startActivity(new Intent(this, ActivityHistory.class));
                break;

            case R.id.helpBtn:
                ManualViewer.INSTANCE.openManual(this);
                break;

            case R.id.eshopBtn:
                startActivity(new Intent(this, ActivityEshop.class));
                break;


            case R.id.signInOutBtn:
                startActivity(new Intent(this, ActivityAppLoginForm.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("signout", true));
                break;
        }

    }

    @Override
    public boolean onLongClick(final View view) {
        // Returning false leaves long presses unconsumed.
        return false;
    }


    /**
     * Reads the list from e().f(), passes each non-null entry to transaction.a and finishes with
     * transaction.b; with a null list nothing happens.
     */
    private void removeFragments() {
        if (e().f() != null) {

            List<m> fragments = e().f();

            x transaction = e().a();
            for (m f: fragments)
                if (f != null)
                    transaction.a(f);

            transaction.b();
            e().f().size();
        }
    }

    /**
     * Shared start of every content tab: shows R.id.content, hides the pager layout, and drops the
     * pager and its adapter before the tab's own content is placed.
     */
    private void showContentLayout() {
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        findViewById(R.id.pagerLayout).setVisibility(View.GONE);
        releasePager();
    }

    /**
     * Reverse of showContentLayout: content area hidden, pager layout shown, and the pager rebuilt
     * from the current room list.
     */
    public void showRoomsTab() {
        removeFragments();
        findViewById(R.id.content).setVisibility(View.GONE);
        findViewById(R.id.pagerLayout).setVisibility(View.VISIBLE);
        setupRoomPager();
    }

    /**
     * Each content tab builds its class by name through m.a and hands it, with R.id.content, to
     * transaction.b; scenes, cameras, alarm, intercom and weather differ only in the class.
     */
    public void showSceneTab() {
        showContentLayout();

        // scenes
        x transaction = e().a();
        transaction.b(R.id.content, m.a(this, ScenesFragment.class.getName()));
        transaction.b();
    }

    public void showCamTab() {
        showContentLayout();

        x transaction = e().a();
        transaction.b(R.id.content, m.a(this, CameraListFragment.class.getName()));
        transaction.b();
    }


    public void showAlarmTab() {
        showContentLayout();

        x transaction = e().a();
        transaction.b(R.id.content, m.a(this, AlarmFragment.class.getName()));
        transaction.b();
    }

    public void showIntercomTab() {
        showContentLayout();

        x transaction = e().a();
        transaction.b(R.id.content, m.a(this, SipFragment.class.getName()));
        transaction.b();
    }

    public void showWeatherTab() {
        showContentLayout();

        x transaction = e().a();
        transaction.b(R.id.content, m.a(this, WeatherFragment.class.getName()));
        transaction.b();
    }


    /**
     * Side panel for battery details: a non-null result from BatteryListFragment.R goes into
     * R.id.sidecontent and replaces the left menu; with null the panel is closed instead.
     */
    public void showSideMenu() {

        sideFragment = BatteryListFragment.R();

        if (sideFragment != null) {
            // show side menu
            x transaction = e().a();
            transaction.b(R.id.sidecontent, sideFragment);
            transaction.b();

            showSideContent();

        } else {

            hideSideMenu();
        }
    }


    /**
     * @param deviceId id of the device whose control panel is shown
     * @param elanId not used
     */
    public void openDeviceDetail(String deviceId, String elanId) {
        // Looks up the device by server id and picks a panel from its command type; every case
        // sets sideFragment, and the default case sets it only for the type checked in the switch
        // expression.
        Device2 d = DeviceContract.findByServerId(deviceId);

        // A "Nilan" climate unit is not routed by its command type: its "on" action would make it
        // a switch.
        switch ("Nilan".equals(d.type) ? Device2.DeviceType.noAction : Device2.getCommandType(d)) {
            case white:
                sideFragment = WhiteDeviceFragment.newInstance(
                        d);

                break;


            case rgb:
                sideFragment = ColorPickerFragment.newInstance(
                        d);
                break;

            case heatCollArea:
                sideFragment = HeatModeFragment.newInstance(
                        d);
                break;


            case heatThermoVentil:
                sideFragment = HeatValveDialog.newInstance(d);
                break;

            case integer:
                sideFragment = LightPickerDialog.newInstance(
                        d);
                break;


            case shutters:
                sideFragment = ShuttersFragment.newInstance(
                        d);
                break;


            case bool:
                sideFragment = BoolDeviceDialog.newInstance(
                        d);
                break;


            case gate:
                sideFragment = GateFragment.newInstance(
                        d);
                break;


            case detector:
                sideFragment = AlarmFragment.newInstance(d);
                break;

            // Reached by devices routed to noAction by the type check above and by any command
            // type without a case; only that checked type gets ClimateFragment.
            default:

                if (d.type.equals("Nilan")) {
                    sideFragment = ClimateFragment.newInstance(
                            d);

                } else {
                    sideFragment = null;
                }


                break;
        }

        // A panel is shown only when one was chosen and the device has states; otherwise
        // hideSideMenu brings the left menu back.
        if (sideFragment != null && d.states != null) {
            // show side menu
            x transaction = e().a();
            transaction.b(R.id.sidecontent, sideFragment);
            transaction.b();

            showSideContent();
        } else {
            hideSideMenu();
        }
    }

    /**
     * Removes the pager's child views and drops the references, so the next setupRoomPager starts
     * from new objects, then runs removeFragments.
     */
    private void releasePager() {

        if (viewPager != null) {
            viewPager.removeAllViews();
            viewPager = null;
        }

        if (pagerAdapter != null) {
            pagerAdapter = null;
        }

        removeFragments();
    }

    /**
     * Builds the room pager: adapter, start page, page dots, current and neighbouring room labels,
     * a page listener that refreshes all of these, and a touch listener. With no rooms it returns
     * without touching any of them.
     */
    private void setupRoomPager() {
        rooms = RoomContract.getAllRooms();

        if (rooms.size() > 0) {

            currentRoomName = rooms.get(0).label;

            for (int i = 0; i < rooms.size(); i++) {
                if (rooms.get(i).label.equals(currentRoomName)) {
                    currentRoomIndex = i;
                }
            }


            // setup pagerAdapter
            roomCount = rooms.size();
            pagerAdapter = new DevicesPagerAdapter(e());
            viewPager = (CustomViewPager) findViewById(R.id.fragmentPager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentRoomIndex);


            // tecky
            slideIndicator = (LinearLayout) findViewById(R.id.slideTecky);
            slideIndicator.removeAllViews();
            final List<ImageView> images = new ArrayList<ImageView>();

            // Dots are tagged in reverse: with 3 rooms the list holds tags 2, 1, 0. Adding each at
            // index 0 below reverses them again, so the row reads 0, 1, 2 from left to right and
            // each dot's tag is its page position.
            for (int i = 0; i <= roomCount - 1; i++) {
                images.add(new ImageView(this));
                images.get(i).setTag((roomCount - 1) - i);
            }

            // Each dot is 50 pixels wide. The Integer tag is compared with the autoboxed index, so
            // the dot whose tag equals the current page gets the on image.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(50, LinearLayout.LayoutParams.WRAP_CONTENT);
            for (ImageView view : images) {
                if (view.getTag().equals(currentRoomIndex)) {
                    view.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_on : R.drawable.tecky_stranky_on);
                } else {
                    view.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_off : R.drawable.tecky_stranky_off);
                }

                slideIndicator.addView(view, 0, params);
            }


            // Labels are upper-cased. Left shows the previous room and right the next; at either
            // end the missing side is blank, so with 3 rooms at index 0 left is empty and right
            // shows room 1.
            final TextView actualText = (TextView) findViewById(R.id.actual);
            final TextView leftText = (TextView) findViewById(R.id.nextLeft);
            final TextView rightText = (TextView) findViewById(R.id.nextRight);
            actualText.setText(rooms.get(currentRoomIndex).label.toUpperCase());

            if (currentRoomIndex > 0) {
                leftText.setText(rooms.get(currentRoomIndex - 1).label.toUpperCase());
            } else {
                leftText.setText("");
            }

            if (currentRoomIndex < rooms.size() - 1) {
                rightText.setText(rooms.get(currentRoomIndex + 1).label.toUpperCase());
            } else {
                rightText.setText("");
            }


            if (currentRoomIndex == -1) {
                if (rooms.size() > 0) {
                    leftText.setText(rooms.get(rooms.size() - 1).label.toUpperCase());
                } else {
                    leftText.setText("");
                }

            }

            // Callback a_ receives the new position and indexes rooms with it: it updates the
            // centre label, asks RequestService for that room's state by its key, and repaints the
            // dots and side labels exactly as the setup above does.
            viewPager.a(new ViewPager.f() {
                @Override
                public void a_(int position) {
                    // show the selected room and request its state

                    actualText.setText(rooms.get(position).label.toUpperCase());

                    startService(new Intent(ActivityMainTablet.this, RequestService.class)
                            .putExtra("requestType", RequestService.RequestType.stateRoom).putExtra("roomId", rooms.get(position).key));

                    // The whole row is cleared and re-added in the same reversed order, so dot
                    // positions stay fixed while only their images change.
                    slideIndicator.removeAllViews();
                    for (ImageView view : images) {
                        if (view.getTag().equals(position)) {
                            view.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_on : R.drawable.tecky_stranky_on);
                        } else {
                            view.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_off : R.drawable.tecky_stranky_off);
                        }

                        slideIndicator.addView(view, 0, params);
                    }

                    if (position > 0) {
                        leftText.setText(rooms.get(position - 1).label.toUpperCase());
                    } else {
                        leftText.setText("");
                    }

                    if (position < rooms.size() - 1) {
                        rightText.setText(rooms.get(position + 1).label.toUpperCase());
                    } else {
                        rightText.setText("");
                    }
                }

                @Override
                public void a(int arg0, float arg1, int arg2) {

                }

                @Override
                public void b(int arg0) {

                }
            });


            // Between ACTION_DOWN and ACTION_UP the parent is asked not to intercept touches, so
            // the swipe gesture stays with the pager; every event is forwarded to the pager's own
            // onTouchEvent and reported as handled.
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            // Disallow the parent to intercept touch events.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            // Allow the parent to intercept touch events.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        }

                    }

                    // Handle pager touch events.
                    v.onTouchEvent(event);
                    return true;
                }

            });
        }
    }

    /**
     * Side content and left menu are shown one at a time; onBackPressed uses leftMenu's visibility
     * to tell which one is open.
     */
    public void showSideContent() {
        findViewById(R.id.leftMenu).setVisibility(View.GONE);
        findViewById(R.id.sidecontent).setVisibility(View.VISIBLE);
    }

    public void hideSideMenu() {
        findViewById(R.id.leftMenu).setVisibility(View.VISIBLE);
        findViewById(R.id.sidecontent).setVisibility(View.GONE);

        // The item passed to the transaction is the one stored in sideFragment; clearing the field
        // afterwards means a second call only toggles visibility.
        if (sideFragment != null) {
            x transaction = e().a();
            transaction.a(sideFragment);
            transaction.b();
            // fragment close transition
            transaction.a(8194);

            sideFragment = null;
        }
    }


    /**
     * Hidden first, then shown only on the rooms tab. It appears when any cloud device has a
     * battery datapoint that has a value and is not active, or when any local sensor returns false
     * from isBatteryOk. On every other tab it stays hidden.
     */
    private void updateBatteryStatusBar() {
        Device2[] devices = DeviceContract.getDevicesByServerIdsOrdered(getContentResolver(), null);

        // Hidden first, then any single matching device shows it; later devices never hide it
        // again within one call.
        batteryStatusBar.setVisibility(View.GONE);

        if (currentTab == ROOMS_TAB) {

            if (devices != null) {
                for (Device2 d : devices) {
                    if (d.getStateByType(DeviceDatapoint.DataType.battery) != null &&
                            d.getStateByType(DeviceDatapoint.DataType.battery).hasValue &&
                            !d.getStateByType(DeviceDatapoint.DataType.battery).active) {

                        batteryStatusBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Local devices from RoomDeviceTable are checked after the cloud ones, and only those
            // reporting isSensor count.
            List<Device> localDevices = RoomDeviceTable.getAllDevices();
            for (Device d : localDevices) {
                if (d.isSensor() && !d.isBatteryOk()) {
                    batteryStatusBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Builds the strip text from ElanTable's selected cloud units whose connected flag is false.
     * Units A and B disconnected give the disconnected label, ": ", then "A, B" once lastIndexOf
     * cuts the final ", ". With none disconnected the strip stays hidden.
     */
    private void updateDisconnectedBar() {
        elanStatusBar.setVisibility(View.GONE);
        List<Device3> selectedDevices = ElanTable.getSelectedCloudDevices();
        String names = getString(R.string.disconnected) + ": ";
        boolean disconnected = false;

        for (Device3 d : selectedDevices) {
            if (!d.connected) {
                names += d.label + ", ";
                disconnected = true;
            }
        }
        if (disconnected) {
            names = names.substring(0, names.lastIndexOf(", "));
            elanStatusBar.setVisibility(View.VISIBLE);
            elanStatusText.setText(names);

        } else {
            elanStatusBar.setVisibility(View.GONE);
        }
    }


    /**
     * After a one-second delay, reads the clock of each unit from
     * ElanTable.getSelectedDevicesByCloud(false) over HTTP. When a unit's time, shifted by its
     * half-hour zone, differs from the phone's time plus raw zone offset by more than 300 seconds,
     * a dialog offers to push the phone time, open ActivityOthersSettings, or do nothing. Request
     * errors are ignored.
     */
    public void syncTimeWithServer() {
        // new Handler binds to the calling thread's looper, here the main thread from onResume, so
        // the delayed runnable runs there.
        final Handler sync = new Handler();
        sync.postDelayed(new Runnable() {
            @Override
            public void run() {

                List<Device3> devices = ElanTable.getSelectedDevicesByCloud(false);

                for (Device3 d : devices) {

                    // One GET per unit to its ip and port; the same url is reused by that unit's
                    // PUT.
                    final String url = "http://" + d.ip + ":" + d.port + "/api/configuration/time";

                    ApiClient.INSTANCE.sendJsonRequest(Request.Method.GET, null, url, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {

                            try {
                                Calendar calendar = Calendar.getInstance(Locale.getDefault());

                                // timestamp is in seconds, as the later multiplication by 1000
                                // shows, and timezone in half hours; a missing key throws
                                // JSONException, caught below, and that unit gets no dialog.
                                long timestamp = response.getLong("timestamp");
                                int timezone = response.getInt("timezone");

                                // This is taken when the GET response arrives and is used for the
                                // comparison. The PUT sends the time read when the user confirms.
                                final long settedSystemTime = calendar.getTimeInMillis() / 1000;
                                // Raw offset in seconds from getRawOffset, which leaves daylight
                                // saving out.
                                final long settedSystemTimezone = calendar.getTimeZone().getRawOffset() / 1000;

                                // Worked shift below: timezone 2 adds 2 * 3600 / 2 = 3600 s; the
                                // product is halved with int division, so timezone 3 adds 5400 s.
                                DateFormat df = DateFormat.getDateTimeInstance();

                                // the server sends its timezone in half hours
                                timestamp += ((timezone * 3600) / 2);

                                Calendar base = null;

                                base = Calendar.getInstance(Locale.getDefault());
                                base.setTimeInMillis((long) timestamp * 1000);
                                // offset is the phone zone's full offset at that instant, daylight
                                // saving included, in milliseconds.
                                int offset = base.getTimeZone().getOffset((long) timestamp * 1000);

                                // The shown date subtracts that offset from the shifted timestamp
                                // before it is formatted in the phone's zone.
                                Date date = new Date(((long) timestamp - offset / 1000) * 1000);
                                // Example: server time 1,000,000 s with timezone 2 becomes
                                // 1,003,600; a phone at 1,000,000 s with a raw offset of 3600 also
                                // gives 1,003,600, so timediff is 0 and no dialog appears. A phone
                                // 400 s behind gives timediff 400.
                                long timediff = timestamp - (settedSystemTime + settedSystemTimezone);


                                // Differences of up to 300 s, five minutes, in either direction
                                // are tolerated.
                                if (timediff < -300 || timediff > 300) {
                                    // show dialog to sync data

                                    c.a_2 dialogBuilder = new c.a_2(ActivityMainTablet.this, R.style.MaterialDialog);
                                    dialogBuilder.a(getString(R.string.syncTimeTitle))
                                            .b(getString(R.string.syncTimeT, df.format(date)))

                                            .a(getString(R.string.syncTimeYes), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {


                                                    JSONObject jsonObject = new JSONObject();

                                                    try {
                                                        jsonObject.put("timestamp", Calendar.getInstance(Locale.getDefault()).getTimeInMillis() / 1000);
                                                        // The timezone goes back in half hours as a float: a
                                                        // raw offset of 3600 s sends 2.0 and 19800 s sends
                                                        // 11.0, because the cast to float happens before the
                                                        // division.
                                                        jsonObject.put("timezone", (float) settedSystemTimezone / 3600 * 2);

                                                        ApiClient.INSTANCE.sendJsonRequest(Request.Method.PUT, jsonObject, url, new Response.Listener<JSONObject>() {
                                                            @Override
                                                            public void onResponse(final JSONObject response) {


                                                            }
                                                        }, new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(final VolleyError error) {

                                                            }
                                                        });


                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            })
                                            .c(getString(R.string.action_settings), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                    startActivity(new Intent(ActivityMainTablet.this, ActivityOthersSettings.class));
                                                }
                                            })
                                            .b(getString(R.string.syncTimeNo), null)
                                            .b().show();

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError error) {

                        }
                    });

                    sync.removeCallbacks(this);
                }

            }
        }, 1000);


    }

    /**
     * ConnectionChecker listener: the names become the same strip text format as in
     * updateDisconnectedBar, and an empty list hides the strip; whichever of the two runs last
     * decides what shows.
     */
    @Override
    public void onPendingUpdated(List<String> list) {

        String names = getString(R.string.disconnected) + ": ";

        for (String s : list) {
            names += s + ", ";
        }

        if (list.size() > 0) {
            names = names.substring(0, names.lastIndexOf(", "));
            elanStatusBar.setVisibility(View.VISIBLE);
            elanStatusText.setText(names);
        } else {
            elanStatusBar.setVisibility(View.GONE);
        }

    }

    /**
     * Both connection callbacks store the new connected flag through ElanTable.updateAvailable;
     * neither touches the strip itself.
     */
    @Override
    public void onDeviceConnected(Device3 device) {
        device.connected = true;
        ElanTable.updateAvailable(device);
    }

    @Override
    public void onDeviceDisconnected(Device3 device) {
        device.connected = false;
        ElanTable.updateAvailable(device);
    }

    /**
     * Paints all eight tab buttons in their off state for the active theme; selectTab calls it
     * first and then repaints only the selected one, so exactly one tab looks selected.
     */
    private void updateTabIcons() {
        if (whiteTheme) {

            ((ImageView) findViewById(R.id.roomsImg)).setImageResource(R.drawable.w_mistnosti_off);
            ((TextView) findViewById(R.id.roomsTxt)).setTextColor(getResources().getColor(R.color.white_grey_to_white_click));

            ((ImageView) findViewById(R.id.sceneImg)).setImageResource(R.drawable.w_sceny_off);
            ((TextView) findViewById(R.id.sceneTxt)).setTextColor(getResources().getColor(R.color.white_grey_to_white_click));


            ((ImageView) findViewById(R.id.camImg)).setImageResource(R.drawable.w_kamery_off);
            ((TextView) findViewById(R.id.camTxt)).setTextColor(getResources().getColor( R.color.white_grey_to_white_click));

            ((ImageView) findViewById(R.id.alarmsImg)).setImageResource(R.drawable.w_alarm_off_tablet);
            ((TextView) findViewById(R.id.alarmsTxt)).setTextColor(getResources().getColor(R.color.white_grey_to_white_click));

            ((ImageView) findViewById(R.id.intercomImg)).setImageResource(R.drawable.w_intercom_off);
            ((TextView) findViewById(R.id.intercomTxt)).setTextColor(getResources().getColor(R.color.white_grey_to_white_click));

            ((ImageView) findViewById(R.id.weatherImg)).setImageResource(R.drawable.w_pocasi_off);
            ((TextView) findViewById(R.id.weatherTxt)).setTextColor(getResources().getColor(R.color.white_grey_to_white_click));

            ((ImageView) findViewById(R.id.energyImg)).setImageResource(R.drawable.w_mereni_energii_off);
            ((TextView) findViewById(R.id.energyTxt)).setTextColor(getResources().getColor(R.color.white_grey_to_white_click));

            ((ImageView) findViewById(R.id.settingsImg)).setImageResource(R.drawable.w_nastaveni_off_tablet);
            ((TextView) findViewById(R.id.settingsTxt)).setTextColor(getResources().getColor(R.color.white_grey_to_white_click));

        } else {
            ((ImageView) findViewById(R.id.roomsImg)).setImageResource(R.drawable.mistnosti_off);
            ((TextView) findViewById(R.id.roomsTxt)).setTextColor(getResources().getColor(R.color.room_text));

            ((ImageView) findViewById(R.id.sceneImg)).setImageResource(R.drawable.sceny_off);
            ((TextView) findViewById(R.id.sceneTxt)).setTextColor(getResources().getColor(R.color.room_text));

            ((ImageView) findViewById(R.id.camImg)).setImageResource(R.drawable.kamery_off);
            ((TextView) findViewById(R.id.camTxt)).setTextColor(getResources().getColor(R.color.room_text));

            ((ImageView) findViewById(R.id.alarmsImg)).setImageResource(R.drawable.alarm_off_tablet);
            ((TextView) findViewById(R.id.alarmsTxt)).setTextColor(getResources().getColor(R.color.room_text));

            ((ImageView) findViewById(R.id.intercomImg)).setImageResource(R.drawable.intercom_off);
            ((TextView) findViewById(R.id.intercomTxt)).setTextColor(getResources().getColor(R.color.room_text));

            ((ImageView) findViewById(R.id.weatherImg)).setImageResource(R.drawable.pocasi_off);
            ((TextView) findViewById(R.id.weatherTxt)).setTextColor(getResources().getColor(R.color.room_text));

            ((ImageView) findViewById(R.id.energyImg)).setImageResource(R.drawable.mereni_energii_off);
            ((TextView) findViewById(R.id.energyTxt)).setTextColor(getResources().getColor(R.color.room_text));

            ((ImageView) findViewById(R.id.settingsImg)).setImageResource(R.drawable.nastaveni_off_tablet);
            ((TextView) findViewById(R.id.settingsTxt)).setTextColor(getResources().getColor(R.color.room_text));


        }
    }

    /**
     * Hides optional tab buttons and spreads 100 weight units over the rest. Each button is made
     * visible first, so one hidden on an earlier pass can return. Starting from 8, one is
     * subtracted for no cameras, no sipkey preference, a null getSelectedRfpmDevice, no alarmKey
     * preference, and always for weather. Cameras present, intercom off, energy unit present and
     * alarm on give 8 - 1 - 1 = 6, about 16.67 each.
     */
    private void layoutTabButtons() {


        findViewById(R.id.camBtn).setVisibility(View.VISIBLE);
        int buttonCount = 8;
        if (CameraTable.count() < 1) {
            findViewById(R.id.camBtn).setVisibility(View.GONE);
            --buttonCount;
        }

        findViewById(R.id.intercomBtn).setVisibility(View.VISIBLE);
        if (!PrefsStore.INSTANCE.getBoolean(getString(R.string.sipkey))) {
            findViewById(R.id.intercomBtn).setVisibility(View.GONE);
            --buttonCount;
        }

        findViewById(R.id.energyBtn).setVisibility(View.VISIBLE);

        if (ElanTable.getSelectedRfpmDevice() == null) {
            findViewById(R.id.energyBtn).setVisibility(View.GONE);
            --buttonCount;
        }

        findViewById(R.id.alarmBtn).setVisibility(View.VISIBLE);
        if (!PrefsStore.INSTANCE.getBoolean(getString(R.string.alarmKey))) {
            findViewById(R.id.alarmBtn).setVisibility(View.GONE);
            --buttonCount;
        }

        findViewById(R.id.weatherBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.weatherBtn).setVisibility(View.GONE);
        --buttonCount;

        // buttonCount is at least 3 here, since rooms, scene and settings are never subtracted, so
        // the division never reaches zero.
        float size = 100.0F / buttonCount;

        setButtonWeight(R.id.roomsBtn, size);
        setButtonWeight(R.id.sceneBtn, size);
        setButtonWeight(R.id.camBtn, size);
        setButtonWeight(R.id.alarmBtn, size);
        setButtonWeight(R.id.intercomBtn, size);
        setButtonWeight(R.id.weatherBtn, size);
        setButtonWeight(R.id.energyBtn, size);
        setButtonWeight(R.id.settingsBtn, size);
    }

    /**
     * Weights are applied only when the button sits in a LinearLayout; other parents are left
     * unchanged. Hidden buttons still get a weight but, being GONE, take no space.
     */
    private void setButtonWeight(int id, float size) {

        if (findViewById(id).getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) findViewById(id).getLayoutParams();
            param.weight = size;
            findViewById(id).setLayoutParams(param);
        }
    }

    /**
     * Sets currentTab, resets every icon, then highlights the one for tab: purple for the white
     * theme and b_blue_water otherwise. Cases are the literals 0 to 7, matching the tab index
     * fields; any other value leaves every tab unhighlighted.
     */
    private void selectTab(int tab) {
        currentTab = tab;
        updateTabIcons();

        if (whiteTheme) {

            switch (tab) {
                case 0:
                    ((ImageView) findViewById(R.id.roomsImg)).setImageResource(R.drawable.w_mistnosti_on);
                    ((TextView) findViewById(R.id.roomsTxt)).setTextColor(getResources().getColor(R.color.purple));
                    break;


                case 1:
                    ((ImageView) findViewById(R.id.sceneImg)).setImageResource(R.drawable.w_sceny_on);
                    ((TextView) findViewById(R.id.sceneTxt)).setTextColor(getResources().getColor(R.color.purple));
                    break;


                case 2:
                    ((ImageView) findViewById(R.id.camImg)).setImageResource(R.drawable.w_kamery_on);
                    ((TextView) findViewById(R.id.camTxt)).setTextColor(getResources().getColor(R.color.purple));
                    break;


                case 3:
                    ((ImageView) findViewById(R.id.alarmsImg)).setImageResource(R.drawable.w_alarm_on_tablet);
                    ((TextView) findViewById(R.id.alarmsTxt)).setTextColor(getResources().getColor(R.color.purple));
                    break;

                case 4:
                    ((ImageView) findViewById(R.id.intercomImg)).setImageResource(R.drawable.w_intercom_on);
                    ((TextView) findViewById(R.id.intercomTxt)).setTextColor(getResources().getColor(R.color.purple));
                    break;


                case 5:
                    ((ImageView) findViewById(R.id.weatherImg)).setImageResource(R.drawable.w_pocasi_on);
                    ((TextView) findViewById(R.id.weatherTxt)).setTextColor(getResources().getColor(R.color.purple));
                    break;


                case 6:
                    ((ImageView) findViewById(R.id.energyImg)).setImageResource(R.drawable.w_mereni_energii_on);
                    ((TextView) findViewById(R.id.energyTxt)).setTextColor(getResources().getColor(R.color.purple));
                    break;


                case 7:
                    ((ImageView) findViewById(R.id.settingsImg)).setImageResource(R.drawable.w_nastaveni_on_tablet);
                    ((TextView) findViewById(R.id.settingsTxt)).setTextColor(getResources().getColor(R.color.purple));
                    break;

            }
        } else {



            switch (tab) {
                case 0:
                    ((ImageView) findViewById(R.id.roomsImg)).setImageResource(R.drawable.mistnosti_on);
                    ((TextView) findViewById(R.id.roomsTxt)).setTextColor(getResources().getColor(R.color.b_blue_water));
                    break;


                case 1:
                    ((ImageView) findViewById(R.id.sceneImg)).setImageResource(R.drawable.sceny_on);
                    ((TextView) findViewById(R.id.sceneTxt)).setTextColor(getResources().getColor(R.color.b_blue_water));
                    break;


                case 2:
                    ((ImageView) findViewById(R.id.camImg)).setImageResource(R.drawable.kamery_on);
                    ((TextView) findViewById(R.id.camTxt)).setTextColor(getResources().getColor(R.color.b_blue_water));
                    break;


                case 3:
                    ((ImageView) findViewById(R.id.alarmsImg)).setImageResource(R.drawable.alarm_on);
                    ((TextView) findViewById(R.id.alarmsTxt)).setTextColor(getResources().getColor(R.color.b_blue_water));
                    break;

                case 4:
                    ((ImageView) findViewById(R.id.intercomImg)).setImageResource(R.drawable.intercom_on);
                    ((TextView) findViewById(R.id.intercomTxt)).setTextColor(getResources().getColor(R.color.b_blue_water));
                    break;


                case 5:
                    ((ImageView) findViewById(R.id.weatherImg)).setImageResource(R.drawable.pocasi_on);
                    ((TextView) findViewById(R.id.weatherTxt)).setTextColor(getResources().getColor(R.color.b_blue_water));
                    break;


                case 6:
                    ((ImageView) findViewById(R.id.energyImg)).setImageResource(R.drawable.mereni_energii_on);
                    ((TextView) findViewById(R.id.energyTxt)).setTextColor(getResources().getColor(R.color.b_blue_water));
                    break;


                case 7:
                    ((ImageView) findViewById(R.id.settingsImg)).setImageResource(R.drawable.nastaveni_on_tablet);
                    ((TextView) findViewById(R.id.settingsTxt)).setTextColor(getResources().getColor(R.color.b_blue_water));
                    break;

            }
        }
    }


}
