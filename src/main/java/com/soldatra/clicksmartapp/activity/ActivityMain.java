/*
 * Runs the app's main screen: a swipeable pager of sections, a slide-in side menu of navigation
 * buttons, and status bars for alarms, disconnected devices and battery. The set of pager sections
 * is rebuilt on every onResume from stored rooms, cameras, selected devices and preference
 * switches, keeping the page the user was on when it is still in range. onResume also registers a
 * group of broadcast receivers and starts connection polling, and onPause stops polling and
 * unregisters the same receivers, so they act only while the screen is in the foreground.
 * Firmware-update state is shared through preference flags that refreshUpdateBadge recomputes per
 * device and the update receivers read, and a badge view mirrors the flag. If enabled, each
 * device's clock is compared with the phone's and the user is offered to push the phone's time.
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
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DataUtils;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.FirmwareTypes;
import com.soldatra.clicksmartapp.common.ManualViewer;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.devices.ActivityActionDevices;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.ConnectionChecker;
import com.soldatra.clicksmartapp.network.FirmwareUpdater;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.CameraTable;
import com.soldatra.clicksmartapp.provider.CloudDeviceTable;
import com.soldatra.clicksmartapp.provider.CloudRoomTable;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceTable;
import com.soldatra.clicksmartapp.view.CustomViewPager;
import com.soldatra.clicksmartapp.view.MainPagerAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for its own view clicks, long clicks and ConnectionChecker callbacks. The static
 * instance field is set on each resume and cleared on destroy.
 */
public class ActivityMain extends ServiceActivity implements View.OnClickListener, View.OnLongClickListener, ConnectionChecker.Listener {

    private LinearLayout sideMenu;
    private Animation animLeft, animRight;
    private ImageView sideMenuBtn;
    private TextView elanStatusText;
    private LinearLayout elanStatusBar;
    private LinearLayout batteryStatusBar;
    private TextView alarmText;
    private RelativeLayout alarmBar;
    /**
     * menuBtnParams keeps the side menu button's layout params from the inflated layout, so
     * onResume can put the button back after any change.
     */
    private RelativeLayout.LayoutParams wrapParams, menuBtnParams;
    private CustomViewPager pager;
    private MainPagerAdapter pagerAdapter;
    private LinearLayout pageIndicators;
    private ConnectionChecker connectionManager;
    int unusedCounter = 0;
    private ArrayList<String> pageTitles = new ArrayList<>();
    private List<ImageView> pageIndicatorViews = new ArrayList<>();
    private String[] menuTitles;
    /**
     * Page to restore after the pager is rebuilt; -1 means none. onResume stores the pager
     * position here before calling setupPager, which reapplies it only if it is still a valid
     * index.
     */
    private int currentPage = -1;
    public List<String> disconnectedNames = new ArrayList<>();
    private boolean whiteTheme = false;
    private ImageButton connectionIcon;
    /**
     * Posted with a 5 second delay when a disconnect broadcast arrives and removed when a connect
     * broadcast follows. The icon therefore turns red only if the connection stays lost for the
     * full 5 seconds, and short drops never show.
     */
    private Runnable connectionLostRunnable = new Runnable() {
        @Override
        public void run() {
            connectionIcon.setImageResource(R.color.red);
        }
    };

    /**
     * screen detector active
     **/

    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        // Rebuilds the alarm bar from two preferences: a count of active detectors and a
        // semicolon-separated list of alarm sources.
        @Override
        public void onReceive(Context context, Intent intent) {
            int sum = PrefsStore.INSTANCE.getInteger(getString(R.string.numberOfDetectorsActive));
            String alarmsOn = PrefsStore.INSTANCE.getString(Application.getInstance().getString(R.string.alarmsOn));
            String alarmDevices = "";
            // With a zero or negative count the else branch resets the text to the bare label and
            // hides the bar, whatever the source list holds.
            if (sum > 0) {
                // A list that is empty or only ";" leaves the previous text in place, but the
                // bar's visibility is still decided below.
                if (!TextUtils.isEmpty(alarmsOn) && !alarmsOn.equals(";")) {
                    String[] alarms = alarmsOn.split(";");
                    for (String alarm : alarms) {
                        // An entry without a colon is a server id looked up in DeviceContract; an
                        // entry like "3:7" is split and both parts are passed to RoomDeviceTable.
                        // For example "12;3:7" adds the name of server device 12, then the room
                        // device found for "3" and "7". Entries that match nothing are skipped
                        // silently.
                        if (!alarm.contains(":")) {
                            Device2 dev = DeviceContract.findByServerId(alarm);
                            if (dev != null) {
                                alarmDevices += dev.name + ", ";
                            }
                        } else {
                            String s[] = alarm.split(":");
                            if (s.length > 0) {
                                Device d = RoomDeviceTable.getDevice(s[0], s[1]);
                                if (d != null) {
                                    alarmDevices += d.name + ", ";
                                }
                            }
                        }
                    }
                    // Drops the trailing ", " left by the loop, so "Door, Window, " becomes "Door,
                    // Window". With no names found the string stays empty and the text reads just
                    // "ALARM! ".
                    if (alarmDevices.length() > 2) {
                        alarmDevices = alarmDevices.substring(0, alarmDevices.length() - 2);
                    }
                    alarmText.setText("ALARM! " + alarmDevices);
                }
                // The mute flag is set by the mute button in onClick. Once set it keeps the bar
                // hidden even while detectors are still active.
                if (PrefsStore.INSTANCE.getBoolean(getString(R.string.muteAlarmAndVibrator))) {
                    alarmBar.setVisibility(View.GONE);
                } else {
                    alarmBar.setVisibility(View.VISIBLE);
                }
            } else {
                alarmText.setText("ALARM!");
                alarmBar.setVisibility(View.GONE);
            }
        }
    };

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A battery broadcast carries no data here; it only calls hideBatteryStatus.
            hideBatteryStatus();
        }
    };

    private BroadcastReceiver cloudUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cloud device changes can flip connection state, so the disconnected-devices bar is
            // recomputed from ElanTable.
            updateDisconnectedStatus();
        }
    };

    private BroadcastReceiver cloudDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes whatever dialog DialogManager is holding, such as the downloading dialog
            // opened by installBeginReceiver.
            DialogManager.INSTANCE.dismissDialog();
        }
    };

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra key is spelled "Conected" and must match the sender exactly. A missing
            // extra defaults to false and is treated as a disconnect.
            if (intent.getBooleanExtra("Conected", false)) {
                connectionIcon.removeCallbacks(connectionLostRunnable);
                connectionIcon.setImageResource(R.color.green);
            } else {
                // Repeated disconnect broadcasts each post another copy. The removeCallbacks call
                // on connect drops every pending copy, so none of them turns the icon red after
                // the link is back.
                connectionIcon.postDelayed(connectionLostRunnable, 5000);
            }
        }
    };

    private BroadcastReceiver installBeginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(this.getClass().toString(), "Installation Begin");
            // Opens the downloading-new-data dialog through DialogManager. It stays up until
            // installEndReceiver, installErrorReceiver or cloudDownloadReceiver dismisses it.
            DialogManager.INSTANCE.showDialogCancelable(R.string.downloadingNewData, e(), "wait", false);
        }
    };

    private BroadcastReceiver installEndReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(this.getClass().toString(), "Installation End");
            DialogManager.INSTANCE.dismissDialog();
            // CLEAR_TOP brings the existing ActivityMain back to the front and finishes activities
            // stacked above it, so the screen reloads with the newly installed data. The badge is
            // then recomputed.
            startActivity(new Intent(ActivityMain.this, ActivityMain.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            refreshUpdateBadge();
        }
    };

    private BroadcastReceiver installErrorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(this.getClass().toString(), "Installation Error");
            DialogManager.INSTANCE.dismissDialog();
            // The progress dialog is closed first so the error dialog does not sit under it.
            showMessage(getString(R.string.downloadingNewDataError));
        }
    };

    private BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Compares the version stored under FW_VERSION with the stored hash for the stored
            // FW_TYPE. The update flag is set only when the device version sorts lower, a stored
            // hash exists and the device version is non-empty; every other case clears it.
            String fwDevice = PrefsStore.INSTANCE.getString("FW_VERSION");
            String fwHostname = FirmwareUpdater.getStoredHash(PrefsStore.INSTANCE.getString("FW_TYPE"),
                    getApplicationContext());

            if (DataUtils.compareVersions(fwDevice, fwHostname) < 0 && fwHostname != null && !fwDevice.equals("")) {
                Log.d(this.getClass().toString(), "New version available");
                PrefsStore.INSTANCE.setBoolean("pref_update_available", true);
            } else {
                PrefsStore.INSTANCE.setBoolean("pref_update_available", false);
            }

            runOnUiThread(new Runnable() {
                public void run() {
                }
            });

            Log.d(this.getClass().toString(), "CONNECTED!  " + fwDevice + "/" + fwHostname);
        }
    };

    private BroadcastReceiver loadingFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUpdateBadge();
        }
    };

    private BroadcastReceiver elanUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the update prompt only when no update is marked as running and the last
            // recorded update time is more than 30 seconds in the past. For example, with the time
            // stored at T, a broadcast at T+20s is ignored and one at T+31s shows the dialog.
            if (!PrefsStore.INSTANCE.getBoolean("elanFWUpdate") &&
                    (PrefsStore.INSTANCE.getLong("elanFWUpdateTime") + DateUtils.SECOND_IN_MILLIS * 30)
                            < Calendar.getInstance().getTimeInMillis()) {
                showUpdateDialog();
            }
        }
    };

    private BroadcastReceiver dismissDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closing the dialog here also resets the guard flag, so a later outdated-device
            // broadcast can show the dialog again.
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
                updateDialogShowing.set(false);
            }
        }
    };

    private BroadcastReceiver appApiOldReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Guards showUpdateDialog so only one update dialog exists at a time. It is reset by the
     * dialog's button and by dismissDialogReceiver.
     */
    private AtomicBoolean updateDialogShowing = new AtomicBoolean(false);

    private AlertDialog updateDialog = null;

    /**
     * compareAndSet keeps a second broadcast from stacking another dialog. The flag is cleared
     * in the button handler and when the dialog is dismissed by broadcast.
     */
    private void showUpdateDialog() {

        if (updateDialogShowing.compareAndSet(false, true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this, R.style.MaterialDialog);
            builder.a(R.string.elan_update_title);
            builder.a(false);
            // The button registered here opens ActivityOthersSettings and releases the guard. The
            // reference is kept in updateDialog so dismissDialogReceiver can close it from
            // outside.
            builder.b(R.string.elan_need_update).a(false).a(R.string.elan_update_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(ActivityMain.this, ActivityOthersSettings.class));
                            updateDialogShowing.set(false);
                        }
                    });
            updateDialog = builder.b();
            updateDialog.show();
        }
    }

    /**
     * Recomputes both the update-available and static-IP flags from scratch on every call and then
     * syncs the badge view with the update flag.
     */
    private void refreshUpdateBadge() {

        boolean alert = false;
        List<Device3> connectedDevices = ElanTable.getSelectedDevicesByCloud(false);

        // Both flags are cleared before the loop. A device that needs an update sets the update
        // flag again, and an HTTP reply later sets the static-IP flag.
        PrefsStore.INSTANCE.setBoolean("pref_update_available", false);
        PrefsStore.INSTANCE.setBoolean("pref_has_static_ip", false);

        if (connectedDevices != null) {
            for (final Device3 d : connectedDevices) {

                // Each device's tcp.shtml is requested asynchronously, so the static-IP flag can
                // change after this method returns. Only a reply whose JSON has DHCP equal to 0
                // sets it, and error replies are ignored.
                String url = "http://" + d.ip + ":" + d.port + "/tcp.shtml";

                ApiClient.INSTANCE.sendRequest(Request.Method.GET, url, (String) null, (Response.Listener<String>) (response) -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.getInt("DHCP") == 0) {
                            PrefsStore.INSTANCE.setBoolean("pref_has_static_ip", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, (Response.ErrorListener) (error) -> {
                });

                String fwDevice = d.version;
                String fwHostname = FirmwareUpdater.getStoredHash(d.hostname, getApplicationContext());

                // The same version rule as connectedReceiver, applied per device. Here the stored
                // hash is looked up by the device's hostname, and any single device with a newer
                // stored version makes alert true.
                if (DataUtils.compareVersions(fwDevice, fwHostname) < 0 && fwHostname != null && !fwDevice.equals("")) {
                    Log.d(this.getClass().toString(), "New version available");
                    boolean wasAvailable = PrefsStore.INSTANCE.getBoolean("pref_update_available");
                    PrefsStore.INSTANCE.setBoolean("pref_update_available", true);
                    alert = true;

                    // Special case for the device whose timestamp matches the stored update id.
                    // Within 30 seconds of the recorded update time, with the update marked
                    // running, the flag goes back to its value before this device was checked.
                    // Otherwise all three update markers are reset to -1, 0 and false. For
                    // example, with an update started at T, a refresh at T+10s restores the old
                    // flag, and one at T+40s clears the markers.
                    if (PrefsStore.INSTANCE.getLong("elanFWUpdateID") == d.timestamp) {
                        if (PrefsStore.INSTANCE.getBoolean("elanFWUpdate") &&
                                (PrefsStore.INSTANCE.getLong("elanFWUpdateTime") + DateUtils.SECOND_IN_MILLIS * 30)
                                        > Calendar.getInstance().getTimeInMillis()) {
                            PrefsStore.INSTANCE.setBoolean("pref_update_available", wasAvailable);
                            alert = true;
                        } else {
                            PrefsStore.INSTANCE.setLong("elanFWUpdateID", -1);
                            PrefsStore.INSTANCE.setLong("elanFWUpdateTime", 0);
                            PrefsStore.INSTANCE.setBoolean("elanFWUpdate", false);
                        }
                    }
                }
            }
        } else {
            PrefsStore.INSTANCE.setBoolean("pref_update_available", false);
        }

        // When no device needs an update, this integer preference is set to 1. Nothing in this
        // method ever sets it back.
        if (!alert) {
            PrefsStore.INSTANCE.setInteger(getString(R.string.alertForExistingInstallationsOnly), 1);
        }

        // INVISIBLE rather than GONE keeps the badge's space in the layout, so the surrounding
        // views do not shift when it toggles.
        if (PrefsStore.INSTANCE.getBoolean("pref_update_available")) {
            findViewById(R.id.badge).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.badge).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows a simple dialog with the downloading-new-data title and the given text. Its OK
     * listener does nothing beyond letting the dialog close.
     */
    public void showMessage(String message) {
        new AlertDialog.Builder(this, R.style.MaterialDialog).a(getString(R.string.downloadingNewData))
                .b(message).a("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).b().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is read once per activity instance. It picks the layout here and the drawables
        // used later, so changing the preference takes effect only when the activity is created
        // again.
        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        setContentView(whiteTheme ? R.layout.white_activity_main : R.layout.activity_main);
        sideMenu = (LinearLayout) findViewById(R.id.sideMenu);
        sideMenu.setVisibility(View.GONE);
        animLeft = AnimationUtils.loadAnimation(this, R.anim.anim_left);
        animRight = AnimationUtils.loadAnimation(this, R.anim.anim_right);
        sideMenuBtn = (ImageView) findViewById(R.id.sideMenuBtn);
        sideMenuBtn.setOnClickListener(this);
        // Raises the menu button above its siblings so the opening side menu and the pager do not
        // cover it.
        sideMenuBtn.bringToFront();
        ((TextView) findViewById(R.id.versionCode)).setText(getString(R.string.version) + " 2.0.106");
        // The help button also gets a long-click listener below. Because onLongClick returns
        // false, a long press on it still falls through to the normal click.
        findViewById(R.id.favouriteBtn).setOnClickListener(this);
        findViewById(R.id.sceneBtn).setOnClickListener(this);
        findViewById(R.id.inelsBtn).setOnClickListener(this);
        findViewById(R.id.cameraBtn).setOnClickListener(this);
        findViewById(R.id.signInOutBtn).setOnClickListener(this);
        findViewById(R.id.exitBtn).setOnClickListener(this);
        findViewById(R.id.helpBtn).setOnClickListener(this);
        findViewById(R.id.settingsBtn).setOnClickListener(this);
        findViewById(R.id.eshopBtn).setOnClickListener(this);
        findViewById(R.id.historyBtn).setOnClickListener(this);
        findViewById(R.id.helpBtn).setOnLongClickListener(this);
        findViewById(R.id.nextLeft).setOnClickListener(this);
        findViewById(R.id.nextRight).setOnClickListener(this);
        connectionIcon = (ImageButton) findViewById(R.id.elanConnectionIv);
        // When the cloud account is not connected, the sign-in/out entry shows the login label and
        // the icon matching the current theme.
        if (!PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")) {
            ((TextView) findViewById(R.id.signInOut)).setText(getString(R.string.login));
            ((ImageView) findViewById(R.id.signInOutImg)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_prihlaseni_new
                    : R.drawable.prihlaseni_nastaveni_new);

        }
        // Captured before any change so onResume can restore the button's original position.
        menuBtnParams = (RelativeLayout.LayoutParams) sideMenuBtn.getLayoutParams();
        wrapParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        elanStatusBar = (LinearLayout) findViewById(R.id.elanStatusBar);
        elanStatusText = (TextView) findViewById(R.id.elanStatusBarTxt);
        batteryStatusBar = (LinearLayout) findViewById(R.id.baterryStatusBar);
        batteryStatusBar.setOnClickListener(this);
        alarmBar = (RelativeLayout) findViewById(R.id.alarmBar);
        alarmText = ((TextView) findViewById(R.id.alarmTxt));
        findViewById(R.id.mute).setOnClickListener(this);
        pager = (CustomViewPager) findViewById(R.id.fragmentPager);
        pageIndicators = (LinearLayout) findViewById(R.id.slideTecky);
        // Runs on each creation. It either counts another launch or offers the rating dialog.
        showRatingDialogIfNeeded();
        refreshUpdateBadge();


    }

    /**
     * The launch counter lives in preferences named after the package. Calls that read 0 through 9
     * store the count plus one; once the stored value is 10 it stops growing. Every later call
     * builds the rating dialog, unless a rating answer has already been recorded. For example, the
     * 10th call reads 9 and stores 10, and the 11th reads 10 and builds the dialog.
     */
    private void showRatingDialogIfNeeded() {
        int runCount = getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt(
                FirmwareTypes.KEY_LAUNCH_COUNT, 0);
        if (runCount > 9) {

            if (!getSharedPreferences(getPackageName(), MODE_PRIVATE)
                    .getBoolean(FirmwareTypes.KEY_RATING_DONE, false)) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityMain.this,
                        R.style.MaterialDialog);

                final LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.dialog_rating, null);
                dialogBuilder.b(layout);
                final AlertDialog dialog = dialogBuilder.c();
                // Stretches the dialog window to the full screen width, with height fitted to the
                // content.
                dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

                setupRatingButtons(layout, dialog);
            }

        } else {
            SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE)
                    .edit();
            editor.putInt(FirmwareTypes.KEY_LAUNCH_COUNT, runCount + 1).commit();
        }
    }

    /**
     * One preferences editor is shared by the yes and no listeners. Both record the rating answer,
     * so the dialog is never offered again; "maybe" records nothing and the dialog comes back on a
     * later check.
     */
    private void setupRatingButtons(View layout, final AlertDialog dialog) {
        final SharedPreferences.Editor editor =
                getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();

        layout.findViewById(R.id.rate_dialog_yes).setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tries the store app's market URI first. If no activity can handle it, it
                    // falls back to the store's web page for the same package id.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("http://play.google.com/store/apps/details?id="
                                        + getPackageName())));
                    }
                    editor.putBoolean(FirmwareTypes.KEY_RATING_DONE, true);
                    editor.commit();
                    dialog.dismiss();
                }

            });

        layout.findViewById(R.id.rate_dialog_maybe).setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }

            });

        layout.findViewById(R.id.rate_dialog_no).setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    editor.putBoolean(FirmwareTypes.KEY_RATING_DONE, true);
                    editor.commit();
                    dialog.dismiss();
                }
            });
    }

    /**
     * Rebuilds the section list, the page indicator dots and the neighbour labels, then attaches a
     * fresh adapter. The int argument is not read.
     */
    public void setupPager(int page) {

        pager = null;
        pagerAdapter = null;
        pager = (CustomViewPager) findViewById(R.id.fragmentPager);

        menuTitles = getResources().getStringArray(R.array.menuSwitch);
        // Titles, indicator views and dot views are cleared first, because this runs on every
        // resume and would otherwise stack duplicates.
        pageTitles.clear();
        pageIndicatorViews.clear();
        pageIndicators.removeAllViews();
        pageTitles.addAll(Arrays.asList(menuTitles));

        // With exactly one room in total, either one local and no cloud rooms or none local and
        // one cloud room, the rooms section is relabelled as devices. This relies on the
        // menuSwitch array containing the rooms title; otherwise indexOf gives -1 and set throws.
        if ((RoomContract.getCount() == 1 && CloudRoomTable.getAll().size() == 0)
                || (RoomContract.getCount() == 0 && CloudRoomTable.getAll().size() == 1)) {
            pageTitles.set(pageTitles.indexOf(getString(R.string.rooms)), getString(R.string.devices));
        }

        // Each optional section is removed by its title string when its data or switch is absent:
        // no cameras, intercom off, no RFPM device selected, alarm off, weather off.
        // remove(Object) simply does nothing if the title is missing.
        if (CameraTable.count() < 1) {
            pageTitles.remove(getString(R.string.cameras));
        }
        if (!PrefsStore.INSTANCE.getBoolean(getString(R.string.sipkey))) {
            pageTitles.remove(getString(R.string.intercom));
        }
        if (ElanTable.getSelectedRfpmDevice() == null) {
            pageTitles.remove(getString(R.string.energy_measurement));
        }
        if (!PrefsStore.INSTANCE.getBoolean(getString(R.string.alarmKey))) {
            pageTitles.remove(getString(R.string.alarm));
        }
        if (!PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWeather))) {

            pageTitles.remove(getString(R.string.weather));
        }

        // menuTitles is replaced with the filtered titles, in the same order as pageTitles.
        menuTitles = new String[pageTitles.size()];
        menuTitles = pageTitles.toArray(menuTitles);

        if (e().f() != null) {
            e().f().clear();
        }

        pagerAdapter = new MainPagerAdapter(e(), this);
        if (pagerAdapter.b() > 0) {

            pager.setAdapter(pagerAdapter);

            int selection;

            // Starts on the devices page in the single-room case and on the rooms page otherwise.
            // The same room counts are evaluated again here, so they must agree with the relabel
            // decision above.
            if ((RoomContract.getCount() == 1 && CloudRoomTable.getAll().size() == 0)
                    || (RoomContract.getCount() == 0 && CloudRoomTable.getAll().size() == 1)) {
                selection = pageTitles.indexOf(getString(R.string.devices));
            } else {
                selection = pageTitles.indexOf(getString(R.string.rooms));
            }
            pager.setCurrentItem(selection);

            // Indicator i gets tag size-1-i, and each dot is later inserted at index 0, which
            // reverses the order again. With three pages the views tagged 2, 1, 0 end up laid out
            // as 0, 1, 2, so the dots read left to right in page order.
            for (int i = 0; i <= pageTitles.size() - 1; i++) {
                pageIndicatorViews.add(new ImageView(this));

                pageIndicatorViews.get(i).setTag(pageTitles.size() - 1 - i);
            }

            // Each dot gets a fixed width of 50 pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(50, ViewGroup.LayoutParams.WRAP_CONTENT);

            for (ImageView img : pageIndicatorViews) {
                // getTag returns the boxed Integer stored above. equals compares it by value with
                // the autoboxed selection, so the dot whose tag equals the page index is lit.
                if (img.getTag().equals(selection)) {
                    img.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_on : R.drawable.tecky_stranky_on);
                } else {
                    img.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_off : R.drawable.tecky_stranky_off);
                }
                pageIndicators.addView(img, 0, params);
            }

            final TextView actualTitle = (TextView) findViewById(R.id.actual);
            final TextView nextLeftText = (TextView) findViewById(R.id.nextLeft);
            final TextView nextRightText = (TextView) findViewById(R.id.nextRight);

            actualTitle.setText(pageTitles.get(selection).toUpperCase());
            // The neighbour labels are blank at either end of the list, for example at index 0
            // nothing is shown on the left.
            if (selection > 0) {
                nextLeftText.setText(pageTitles.get(selection - 1).toUpperCase());
            } else
                nextLeftText.setText("");
            if (selection < pageTitles.size() - 1) {
                nextRightText.setText(pageTitles.get(selection + 1).toUpperCase());
            } else
                nextRightText.setText("");

            // The first callback below takes the new page index and redraws the title, the dots,
            // the neighbour labels, the empty view and the menu button for that page.
            pager.a(new ViewPager.OnPageChangeListener() {
                @Override
                public void a_(int i) {
                    actualTitle.setText(pageTitles.get(i).toUpperCase());
                    // All dots are removed and added back in the same front-insert order, so their
                    // order stays the same and only the on/off images change.
                    pageIndicators.removeAllViews();
                    for (ImageView img : pageIndicatorViews) {
                        if (img.getTag().equals(i)) {
                            img.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_on : R.drawable.tecky_stranky_on);
                        } else {
                            img.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_off : R.drawable.tecky_stranky_off);
                        }
                        pageIndicators.addView(img, 0, params);
                    }
                    if (i > 0) {
                        nextLeftText.setText(pageTitles.get(i - 1).toUpperCase());
                    } else
                        nextLeftText.setText("");
                    if (i < pageTitles.size() - 1) {
                        nextRightText.setText(pageTitles.get(i + 1).toUpperCase());
                    } else
                        nextRightText.setText("");
                    // The empty view shows when there are neither local nor cloud devices. It is
                    // then forced hidden on the adapter's last index and beyond.
                    if (ElanTable.countDevices() < 1 && CloudDeviceTable.count() < 1)
                        findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                    else
                        findViewById(R.id.emptyView).setVisibility(View.GONE);

                    if (i >= pagerAdapter.b() - 1)
                        findViewById(R.id.emptyView).setVisibility(View.GONE);

                    // The side menu button is hidden while an EnergyFragment page is showing, and
                    // shown again on any other page.
                    if (pagerAdapter.a(i) instanceof EnergyFragment) {
                        sideMenuBtn.setVisibility(View.INVISIBLE);
                    } else {
                        sideMenuBtn.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void b(int i) {
                }

                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }
            });

            // Overrides the default selection with the page remembered by onResume, but only when
            // it is a valid index for the new adapter.
            if (currentPage >= 0 && pagerAdapter != null && currentPage < pagerAdapter.b()) {
                pager.setCurrentItem(currentPage);
            }

            pagerAdapter.c();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The font scale and system UI are reapplied on every resume.
        Application.resetFontScale();

        Application.hideSystemUi(getWindow().getDecorView());

        if (ElanTable.countDevices() < 1 && CloudDeviceTable.count() < 1) {
            findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.emptyView).setVisibility(View.GONE);
        }

        refreshUpdateBadge();

        // The time check runs only when the sync-time preference is on. It starts one second after
        // resume.
        if (PrefsStore.INSTANCE.getBoolean(getString(R.string.syncTime))) {
            syncDeviceTime();
        }

        // The side menu is always closed on return and the button's original layout params are
        // restored.
        sideMenu.setVisibility(View.GONE);
        sideMenuBtn.setLayoutParams(menuBtnParams);
        if (whiteTheme) {
            sideMenuBtn.setImageResource(R.drawable.white_tecky_nastaveni);
        }

        // Remembers the visible page before setupPager rebuilds the pager. If the pager has no
        // child views yet, it falls back to index 1, or to 0 when index 1 holds a ScenesFragment.
        if (pager != null && pagerAdapter != null) {
            currentPage = pager.getCurrentItem();

            if (pager.getChildCount() < 1) {
                currentPage = 1;
                if (pagerAdapter.a(currentPage) instanceof ScenesFragment)
                    currentPage--;
            }
        }

        setupPager(-1);

        // Some actions are plain strings and others are prefixed with the package name; senders
        // must use the same form. Every receiver registered here is unregistered in onPause, so a
        // new one must be added in both places.
        registerReceiver(alarmReceiver, new IntentFilter("detector_active_notification"));
        registerReceiver(batteryReceiver, new IntentFilter("battery_notification"));
        registerReceiver(cloudUpdateReceiver, new IntentFilter("CLOUD_DEVICE_UPDATE_IS_AVAILABLE"));
        registerReceiver(installBeginReceiver, new IntentFilter(getPackageName() + "INSTALLATION_BEGIN"));
        registerReceiver(installEndReceiver, new IntentFilter(getPackageName() + "INSTALLATION_END"));
        registerReceiver(installErrorReceiver, new IntentFilter(getPackageName() + "INSTALLATION_ERROR"));
        registerReceiver(connectionReceiver, new IntentFilter(getPackageName() + "ELAN_CONNECTION_CHANGED"));
        registerReceiver(connectedReceiver, new IntentFilter(getPackageName() + "intent_connected"));
        registerReceiver(appApiOldReceiver, new IntentFilter(getPackageName() + "intent_app_api_old"));
        registerReceiver(elanUpdateReceiver, new IntentFilter(getPackageName() + "intent_elan_api_old"));
        registerReceiver(dismissDialogReceiver, new IntentFilter(getPackageName() + "intent_elan_api_not_old"));
        registerReceiver(loadingFinishedReceiver, new IntentFilter("loadingFinished"));
        registerReceiver(cloudDownloadReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_DOWNLOAD_SUCCESS"));

        // An install request is sent to RequestService on every resume. Its begin, end and error
        // broadcasts drive the receivers registered above.
        startService(new Intent(this, RequestService.class)
                .putExtra("requestType", RequestService.RequestType.install));

        Application.updateAlarmState();
        hideBatteryStatus();
        // Points the static field at the resumed activity; onDestroy clears it.
        instance = this;
        // The checker is created once per activity with this as its listener. Polling is restarted
        // on each resume and stopped in onPause, so its callbacks arrive only while the screen is
        // in the foreground.
        if (connectionManager == null) {
            connectionManager = new ConnectionChecker();
            connectionManager.setListener(this);
        }

        connectionManager.startPolling();

        findViewById(R.id.signInOutBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.signInOutLine).setVisibility(View.VISIBLE);

        hideBatteryStatus();
        updateDisconnectedStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (connectionManager != null) {
            connectionManager.stopPolling();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that exception is caught and logged here.
        try {
            unregisterReceiver(alarmReceiver);
            unregisterReceiver(batteryReceiver);
            unregisterReceiver(cloudUpdateReceiver);
            unregisterReceiver(installEndReceiver);
            unregisterReceiver(installErrorReceiver);
            unregisterReceiver(installBeginReceiver);
            unregisterReceiver(connectionReceiver);
            unregisterReceiver(connectedReceiver);
            unregisterReceiver(elanUpdateReceiver);
            unregisterReceiver(dismissDialogReceiver);
            unregisterReceiver(appApiOldReceiver);
            unregisterReceiver(loadingFinishedReceiver);
            unregisterReceiver(cloudDownloadReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(ActivityMain.class.toString(), e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so destroying an older instance cannot clear a
        // newer one that resumed later.
        if (instance == this) {
            instance = null;
        }
        try {
            if (connectionManager != null) {
                connectionManager.stopPolling();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open side menu, with the slide-out animation and the icon reset.
        // Only when the menu is closed does it ask whether to exit the app.
        if (sideMenu.getVisibility() == View.VISIBLE) {
            sideMenu.startAnimation(animRight);
            sideMenu.setVisibility(View.GONE);
            if (whiteTheme) {
                sideMenuBtn.setImageResource(R.drawable.white_tecky_nastaveni);
            }
            pager.setVisibility(View.VISIBLE);
        } else {
            new AlertDialog.Builder(this, R.style.MaterialDialog).b(R.string.confirm_exit_dialog_title)
                    .b(android.R.string.no, null).a(android.R.string.yes,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {
                            ExitActivity.exitApplication(ActivityMain.this);
                        }
                    }).b().show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Opens settings instead of building a menu. Returning false tells the framework not to
        // show an options menu.
        startActivity(new Intent(this, ActivitySettings.class));
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exitBtn:
                new AlertDialog.Builder(this, R.style.MaterialDialog).b(R.string.confirm_exit_dialog_title).b(android.R.string.no, null).a(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        ExitActivity.exitApplication(ActivityMain.this);
                    }

                }).b().show();

                break;
            case R.id.sideMenuBtn:
                // Toggles the side menu with the slide animations. In the white theme the button
                // icon is swapped so it stays visible on the open menu.
                if (sideMenu.getVisibility() == View.GONE) {
                    sideMenu.setVisibility(View.VISIBLE);
                    sideMenu.startAnimation(animLeft);
                    wrapParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    if (whiteTheme) {
                        sideMenuBtn.setImageResource(R.drawable.tecky_nastaveni);
                    }
                } else {
                    sideMenu.startAnimation(animRight);
                    sideMenu.setVisibility(View.GONE);
                    pager.setVisibility(View.VISIBLE);
                    if (whiteTheme) {
                        sideMenuBtn.setImageResource(R.drawable.white_tecky_nastaveni);
                    }
                }
                break;
            case R.id.baterryStatusBar:
                startActivity(new Intent(this, ActivityActionDevices.class).putExtra("batteryList", true));
                break;
            case R.id.mute:
                // Stops the alarm and stores the mute flag, which alarmReceiver then honours by
                // keeping the bar hidden.
                Application.stopAlarm();
                PrefsStore.INSTANCE.setBoolean(getString(R.string.muteAlarmAndVibrator), true);
                alarmBar.setVisibility(View.GONE);
                break;
            case R.id.nextLeft:
                // Moves one page left with smooth scrolling; already on the first page nothing
                // happens.
                if (pager != null && pager.getCurrentItem() > 0) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                }
                break;
            case R.id.nextRight:
                if (pager != null && pager.getCurrentItem() < pageTitles.size()) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
                break;
            case R.id.controlBoxRight:
                startActivity(new Intent(this, ActivitySettings.class));
                break;
            case R.id.settingsBtn:
                startActivity(new Intent(this, ActivitySettings.class));
                break;
            case R.id.historyBtn:
                startActivity(new Intent(this, ActivityHistory.class));
                break;
            case R.id.favouriteBtn:
                startActivity(new Intent(this, ActivityFavouriteSettings.class));
                break;
            case R.id.helpBtn:
                ManualViewer.INSTANCE.openManual(this);
                break;
            case R.id.eshopBtn:
                startActivity(new Intent(this, ActivityEshop.class));
                break;
            case R.id.signInOutBtn:
                // Opens the login form with the signout extra set and CLEAR_TOP, which finishes
                // activities above an existing instance of the form.
                startActivity(new Intent(this, ActivityAppLoginForm.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("signout", true));
                break;
            default:
                break;
        }
    }

    /**
     * Every call ends with the battery bar hidden, whatever the device query returns.
     */
    private void hideBatteryStatus() {
        DeviceContract.getDevicesByServerIdsOrdered(getContentResolver(), null);

        batteryStatusBar.setVisibility(View.GONE);

    }

    /**
     * Lists every selected cloud device whose connected flag is false in the status bar. For
     * example, A off, B on and C off give "<disconnected label>: A, C". With none offline the bar
     * is hidden.
     */
    private void updateDisconnectedStatus() {

        elanStatusBar.setVisibility(View.GONE);

        List<Device3> devices = ElanTable.getSelectedCloudDevices();
        boolean any = false;
        String data = getString(R.string.disconnected) + ": ";

        for (Device3 d : devices) {
            if (!d.connected) {
                any = true;
                data += d.label + ", ";
            }
        }

        if (any) {
            // lastIndexOf trims the final ", " separator; the prefix itself ends in ": ", so it is
            // not matched.
            String offline = data.substring(0, data.lastIndexOf(", "));
            elanStatusBar.setVisibility(View.VISIBLE);
            elanStatusText.setText(offline);
        } else {
            elanStatusBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the fragment at the pager's current position, or null until setupPager has run.
     */
    public android.support.v4.b.m getCurrentFragment() {
        if (pagerAdapter != null && pager != null) {
            return pagerAdapter.a(pager.getCurrentItem());
        } else
            return null;
    }

    private static ActivityMain instance;

    @Override
    public void onPendingUpdated(List<String> pendingDevices) {
        String data = getString(R.string.disconnected) + ": ";

        for (String s : pendingDevices) {
            data += s + ", ";
        }

        if (pendingDevices.size() > 0) {
            String offline = data.substring(0, data.lastIndexOf(", "));
            elanStatusBar.setVisibility(View.VISIBLE);
            elanStatusText.setText(offline);
        } else {
            elanStatusBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDeviceConnected(Device3 device) {
        // Records the new connection state on the device object and passes it to ElanTable, which
        // the disconnected-status bar reads.
        device.connected = true;
        ElanTable.updateAvailable(device);
    }

    @Override
    public void onDeviceDisconnected(Device3 device) {
        device.connected = false;
        ElanTable.updateAvailable(device);
    }

    /**
     * After one second on a Handler bound to the calling thread, it fetches the time from each
     * selected device. If the device clock is more than five minutes off, it offers to push the
     * phone's time to that device.
     */
    public void syncDeviceTime() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                List<Device3> selCount = ElanTable.getSelectedDevicesByCloud(false);
                for (Device3 dev : selCount) {
                    // The same URL is used for the GET and for the later PUT, so the correction
                    // goes to the device that reported the drift.
                    final String url = "http://" + dev.ip + ":" + dev.port + "/api/configuration/time";
                    ApiClient.INSTANCE.sendJsonRequest(Request.Method.GET, null, url, (Response.Listener<JSONObject>) (response) -> {
                        try {
                            Calendar c = Calendar.getInstance(Locale.getDefault());
                            long timestamp = response.getLong("timestamp");
                            int timezone = response.getInt("timezone");// in half-hours

                            // Both values here are in seconds: the phone's current epoch time,
                            // rounded, and its zone's raw offset without daylight saving.
                            long milisCurrent = (long) Math.round(c.getTimeInMillis() / 1e3);
                            long tzCurrent = (c.getTimeZone().getRawOffset() / 1000);

                            DateFormat df = DateFormat.getDateTimeInstance();

                            long milis = timestamp;
                            // Converts the device reading to local seconds by adding half-hours
                            // times 1800. For example, timezone 2 adds 3600 seconds.
                            milis = milis + ((timezone * 3600) / 2);
                            Calendar c2 = Calendar.getInstance(Locale.getDefault());
                            c2.setTimeInMillis(milis * 1000);
                            // The phone zone's full offset, including daylight saving, is
                            // subtracted here and added back by DateFormat. The dialog therefore
                            // shows the device's local wall-clock reading.
                            int tzAndDst = c2.getTimeZone().getOffset(milis * 1000);
                            Date d = new Date((milis - (tzAndDst / 1000)) * 1000);

                            // Device local time minus phone local time. For example, timestamp
                            // 1000000 with timezone 2 gives 1003600, and a phone at 1000000 with
                            // raw offset 3600 also gives 1003600, so the drift is 0. A device six
                            // minutes behind gives -360 and triggers the dialog.
                            long drift = (milis - (milisCurrent + tzCurrent));

                            // Drift of up to 300 seconds either way, inclusive, is accepted
                            // silently.
                            if (drift < -300 || drift > 300) {
                                new AlertDialog.Builder(ActivityMain.this, R.style.MaterialDialog).a(getString(R.string.syncTimeTitle)).
                                        b(getString(R.string.syncTimeT, df.format(d)))
                                        .a(getString(R.string.syncTimeYes), (dialog, which) -> {

                                            JSONObject object = new JSONObject();
                                            try {
                                                // Pushes the phone's epoch seconds, read on
                                                // confirm, to the device.
                                                object.put("timestamp", Calendar.getInstance(Locale.getDefault()).getTimeInMillis() / 1000);
                                                // Sends the phone's raw offset back in half-hours as
                                                // a float. For example, 3600 seconds gives 2.0 and
                                                // 19800 gives 11.0.
                                                object.put("timezone", ((tzCurrent / 3600f) * 2));
                                                ApiClient.INSTANCE.sendJsonRequest(Request.Method.PUT, object, url, (Response.Listener<JSONObject>) (responseSet) -> {
                                                }, (Response.ErrorListener) (error) -> {
                                                });

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        })
                                        .c(getString(R.string.action_settings), (dialog, which) -> startActivity(new Intent(ActivityMain.this, ActivityOthersSettings.class)))
                                        .b(getString(R.string.syncTimeNo), null)
                                        .b().show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, (Response.ErrorListener) (error) -> {
                    });
                    h.removeCallbacks(this);
                }
            }
        }, 1000);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so the help button's click handler
        // still runs when the finger is lifted.
        return false;
    }
}
