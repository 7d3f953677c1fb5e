/*
 * Settings screen that binds toggle rows to boolean preferences, opens the backup, guide, license
 * and static-IP screens, and runs firmware updates of the controllers. Tapping the firmware row
 * shows a wait dialog and asks FirmwareUpdater for updates. onFirmwaresFound lists the controllers
 * whose version is older than the stored one, and the picked entry goes to startFirmwareDownload.
 * That method either uploads a locally current image at once, or downloads it first and uploads
 * from onUpdateResult. After the HTTP upload, the outcome arrives as a broadcast caught by
 * successReceiver or failureReceiver, with a 30 second timeout as fallback, and ends in
 * onUploadSuccess or onUploadError. Four origin flags read from the intent decide where back
 * navigation and a finished update lead.
 */
package com.soldatra.clicksmartapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessaging;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.applicationGuide.ActivityApplicationGuide;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DataUtils;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.elan.ActivityDisableStaticIP;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.BackupManager;
import com.soldatra.clicksmartapp.network.ConnectionChecker;
import com.soldatra.clicksmartapp.network.FirmwareUpdate;
import com.soldatra.clicksmartapp.network.FirmwareUpdater;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.network.UpdateDataDialog;
import com.soldatra.clicksmartapp.network.WebSocketService;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOthersSettings extends ServiceActivity implements ConnectionChecker.Listener, FirmwareUpdate.UpdateCallback, FirmwareUpdater.UpdateListener {

    /**
     * Created lazily in onResume and reused afterwards; polls between onResume and onPause and
     * reports controller connectivity through the Listener callbacks below.
     */
    private ConnectionChecker updateChecker;
    /**
     * Its checkForUpdates runs once in onCreate, although the row that would show the dialog is
     * hidden.
     */
    private FragDownloadFirmwareDialog downloadDialog = new FragDownloadFirmwareDialog();
    /**
     * True only when the firmware image had to be fetched before upload; onUploadSuccess then
     * deletes the old firmware file.
     */
    private boolean firmwareDownloading = false;
    private BackupManager settingsDownloader = new BackupManager();
    private UpdateDataDialog settingsUploader = new UpdateDataDialog();
    /**
     * The update matched to the chosen controller by startFirmwareDownload; onUploadSuccess reads
     * its version and uses it for cleanup, so it must be set before any upload starts.
     */
    private FirmwareUpdate firmware;
    /**
     * Guards uploadFirmware so a second request cannot start while one is still waiting for its
     * broadcast or timeout; onUploadSuccess and onUploadError clear it.
     */
    private boolean uploadInProgress = false;
    /**
     * Holds the uploaded controller's timestamp after an HTTP success, or -1 after an HTTP error;
     * onUploadSuccess uses it as the id for ElanTable.getById and stores it in preferences.
     */
    private long firmwareUpdateId;
    /**
     * Handler and task for the 30 second upload timeout; both are nulled by cancelTimeout, so
     * startTimeout builds fresh ones after every cancel.
     */
    private Handler timeoutHandler;
    private Runnable timeoutTask;
    /**
     * Stops onFirmwaresFound from stacking a second picker; startFirmwareDownload resets it once a
     * choice is dispatched.
     */
    private boolean pickerShown = false;
    /**
     * Tracks whether the activity is in the foreground, so the picker is only shown while a
     * fragment transaction can still be committed.
     */
    private boolean resumed = false;
    /**
     * The four origin flags are checked in order: guide, login form, loading page, then app
     * update. The first one that is true decides where back navigation and the end of a successful
     * update lead.
     */
    private boolean fromGuide = false;
    private boolean fromLoginForm = false;
    private boolean fromLoadingPage = false;
    private boolean fromAppUpdate = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Once state is saved, committing a dialog fragment throws IllegalStateException, so the
        // picker must not be shown until onResume sets this again.
        resumed = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.lockOrientation(this);
        // Each flag keeps its default of false unless the extra is present, so an activity started
        // without extras routes to the advanced settings screen.
        if (getIntent().hasExtra("fromGuide")) {
            fromGuide = getIntent().getBooleanExtra("fromGuide", false);
        }
        if (getIntent().hasExtra("fromLoginForm")) {
            fromLoginForm = getIntent().getBooleanExtra("fromLoginForm", false);
        }
        if (getIntent().hasExtra("fromLoadingPage")) {
            fromLoadingPage = getIntent().getBooleanExtra("fromLoadingPage", false);
        }
        if (getIntent().hasExtra("fromAppUpdate")) {
            fromAppUpdate = getIntent().getBooleanExtra("fromAppUpdate", false);
        }
        // The same preference is flipped by the white-version toggle below, which recreates the
        // activity so this choice is made again.
        if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
            setContentView(R.layout.white_activity_other_settings);
        } else {
            setContentView(R.layout.activity_other_settings);
        }

        // Every toggle row follows one pattern: a click inverts the checked state and writes the
        // new value under its preference key, and the initial state is read from that key after
        // the listener is attached.
        final CheckedTextView showFavourites = (CheckedTextView) findViewById(R.id.favourites);
        showFavourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFavourites.setChecked(!showFavourites.isChecked());
                PrefsStore.INSTANCE.setBoolean(getString(R.string.favouritesAfterStartKey), showFavourites.isChecked());
            }
        });
        showFavourites.setChecked(PrefsStore.INSTANCE.getBoolean(getString(R.string.favouritesAfterStartKey)));

        final CheckedTextView showEpdevlab = (CheckedTextView) findViewById(R.id.epdevlab);
        showEpdevlab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEpdevlab.setChecked(!showEpdevlab.isChecked());
                PrefsStore.INSTANCE.setBoolean(getString(R.string.epdevlab), showEpdevlab.isChecked());
            }
        });
        showEpdevlab.setChecked(PrefsStore.INSTANCE.getBoolean(getString(R.string.epdevlab)));
        // This row, the port row and the weather row are bound like the others but hidden, so
        // their stored values can only change elsewhere.
        showEpdevlab.setVisibility(View.GONE);

        final CheckedTextView switchPort = (CheckedTextView) findViewById(R.id.switchPort);
        switchPort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchPort.setChecked(!switchPort.isChecked());
                PrefsStore.INSTANCE.setBoolean(getString(R.string.cloudAdd9ToPort), switchPort.isChecked());
            }
        });
        switchPort.setChecked(PrefsStore.INSTANCE.getBoolean(getString(R.string.cloudAdd9ToPort)));
        switchPort.setVisibility(View.GONE);

        final CheckedTextView syncTime = (CheckedTextView) findViewById(R.id.syncTime);
        syncTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncTime.setChecked(!syncTime.isChecked());
                PrefsStore.INSTANCE.setBoolean(getString(R.string.syncTime), syncTime.isChecked());
            }
        });
        syncTime.setChecked(PrefsStore.INSTANCE.getBoolean(getString(R.string.syncTime)));

        final CheckedTextView showWeather = (CheckedTextView) findViewById(R.id.showWeather);
        showWeather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWeather.setChecked(!showWeather.isChecked());
                PrefsStore.INSTANCE.setBoolean(getString(R.string.enableWeather), showWeather.isChecked());
            }
        });
        showWeather.setChecked(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWeather)));
        showWeather.setVisibility(View.GONE);

        final CheckedTextView selectWhiteVersion = (CheckedTextView) findViewById(R.id.selectwhiteVersion);
        selectWhiteVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectWhiteVersion.setChecked(!selectWhiteVersion.isChecked());
                PrefsStore.INSTANCE.setBoolean(getString(R.string.enableWhite), selectWhiteVersion.isChecked());
                // recreate runs onCreate again, which picks the other layout from the value just
                // saved.
                recreate();
            }
        });
        selectWhiteVersion.setChecked(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite)));

        final CheckedTextView showNotifications = (CheckedTextView) findViewById(R.id.notifications);
        showNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNotifications.setChecked(!showNotifications.isChecked());
                PrefsStore.INSTANCE.setBoolean(getString(R.string.firebaseSubscribe), showNotifications.isChecked());
                // The topic subscription follows the new checked state on every click, so the
                // preference and the messaging subscription change together.
                if (showNotifications.isChecked()) {
                    FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.firebaseSubscribeTopic));
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.firebaseSubscribeTopic));
                }
            }
        });
        showNotifications.setChecked(PrefsStore.INSTANCE.getBoolean(getString(R.string.firebaseSubscribe)));

        RelativeLayout downloadUpdateLayout = (RelativeLayout) findViewById(R.id.rl_downloadUpdate);
        downloadUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDialog.show(getSupportFragmentManager(), "downloadUpdates");
            }
        });
        // Hidden; firmware updates go through the upload row below, whose check also downloads
        // when needed.
        downloadUpdateLayout.setVisibility(View.GONE);

        RelativeLayout uploadFirmwareLayout = (RelativeLayout) findViewById(R.id.rl_uploadFirmware);
        uploadFirmwareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leads through FirmwareUpdater to onFirmwaresFound or to another callback of the
                // listener interface.
                checkForUpdate();
            }
        });
        uploadFirmwareLayout.setVisibility(View.VISIBLE);

        RelativeLayout downloadSettingsLayout = (RelativeLayout) findViewById(R.id.rl_downloadSettings);
        downloadSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsDownloader.downloadBackup(ActivityOthersSettings.this, getSupportFragmentManager());
            }
        });

        RelativeLayout uploadSettingsLayout = (RelativeLayout) findViewById(R.id.rl_uploadSettings);
        uploadSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsUploader.show(getSupportFragmentManager(), "uploadData");
            }
        });

        RelativeLayout guideLayout = (RelativeLayout) findViewById(R.id.guide);
        guideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ActivityOpeningMessage.class));
            }
        });

        RelativeLayout disableStaticIpLayout = (RelativeLayout) findViewById(R.id.disableStaticIP);
        disableStaticIpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ActivityDisableStaticIP.class));
            }
        });

        RelativeLayout licenseLayout = (RelativeLayout) findViewById(R.id.license);
        licenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ActivityLicense.class));
            }
        });

        final RelativeLayout resaveDevices = (RelativeLayout) findViewById(R.id.resaveDevices);
        // Hidden, so the resave handler below only runs if the row is made visible.
        resaveDevices.setVisibility(View.GONE);
        resaveDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wait dialog stays up until the delayed task at the end of this handler
                // dismisses it.
                DialogManager.INSTANCE.showDialog(R.string.addDeviceDialog, getSupportFragmentManager(), "waitDialog");
                Log.e(getClass().toString(), "SAVE START");
                // The socket service is stopped for the duration of the resave and started again
                // five seconds after the loop.
                stopService(new Intent(ActivityOthersSettings.this, WebSocketService.class));
                // Object.wait requires holding the object's monitor, which is why the loop runs
                // inside a synchronized block on this private object. Nothing else notifies it, so
                // every wait lasts the full 300 ms.
                final Object mutex = new Object();

                synchronized (mutex) {
                    // A null filter is passed, and every returned device is posted in order. Each
                    // iteration either posts once and waits 300 ms, or leaves early through
                    // continue or an exception without waiting. Ten posted devices therefore keep
                    // this thread blocked for about three seconds.
                    for (Device2 device : DeviceContract.getDevicesByServerIdsOrdered(getContentResolver(), null)) {

                        try {
                            Log.e(getClass().toString(), "FOR LOOP");
                            JSONObject json = new JSONObject();
                            // Heat/cool areas get a payload built from schedule, sensor and
                            // heating or cooling lists, with no address. Other devices get a
                            // numeric address and optional offset.
                            if (device.type.equals("HeatCoolArea")) {
                                if (device.deviceId != null) {
                                    json.put("id", device.deviceId);
                                }
                                JSONObject deviceInfo = new JSONObject();
                                deviceInfo.put("label", device.name);
                                deviceInfo.put("product type", device.type);
                                deviceInfo.put("type", device.icon.getLabel());
                                json.put("device info", deviceInfo);
                                json.put("schedule", device.schedule);

                                boolean isControllModuleKeyExist = false;
                                for (CameraParam item : device.actions) {
                                    if (item.action == CameraParam.ParamAction.controll)
                                        isControllModuleKeyExist = true;
                                }
                                // areas driven by a control module are not resaved
                                if (isControllModuleKeyExist) {
                                    continue;
                                }

                                // A stored second schedule of "0" is sent as the number 0, and any
                                // other value is sent as the stored string. When the second
                                // schedule is null, the key is left out.
                                if (device.secondSchedule != null) {
                                    if (!device.secondSchedule.equals("0")) {
                                        json.put("schedule2", device.secondSchedule);
                                    } else {
                                        json.put("schedule2", 0);
                                    }

                                }

                                // The sensor object maps the sensor's key to the key of its state
                                // datapoint, and is attached only when a sensor exists.
                                JSONObject tempSensorJSON = new JSONObject();
                                if (device.temperatureSensor != null) {
                                    tempSensorJSON.put(device.temperatureSensor.key, device.temperatureSensor.state.key);
                                    json.put("temperature sensor", tempSensorJSON);
                                }

                                // MaxTemp is sent only for sensors whose state is a combi
                                // datapoint.
                                if (device.temperatureSensor != null)
                                    if (device.temperatureSensor.state.type == DeviceDatapoint.DataType.combi)
                                        json.put("MaxTemp", device.maxTemp);


                                // Both lists are wrapped in JSONArray and sent even when empty.
                                json.put("heating devices", new JSONArray(device.heatingDevices));
                                json.put("cooling devices", new JSONArray(device.coolingDevices));

                            } else {

                                if (device.deviceId != null) {
                                    json.put("id", device.deviceId);
                                }


                                JSONObject deviceInfo = new JSONObject();
                                // The address must be a decimal integer string. A device without
                                // one (an IR device) ends in the handler below with a toast.
                                deviceInfo.put("address", Integer.parseInt(device.address));
                                deviceInfo.put("label", device.name);
                                deviceInfo.put("type", device.icon.getLabel());
                                deviceInfo.put("product type", device.type);
                                json.put("device info", deviceInfo);

                                // Only RF types carry an offset, and negative values are clamped:
                                // an offset of -3 is sent as 0 and 5 as 5.
                                if (isRfDevice(device.type)) {
                                    if (device.offset < 0)
                                        json.put("offset", 0);
                                    else
                                        json.put("offset", device.offset);
                                }
                                // The product code is mapped to a kind three times, and only
                                // switch, shutter and dimmer kinds are checked for automation.
                                if (Device2.DeviceKind.fromProductCode(device.type) == Device2.DeviceKind.switch_type ||
                                        Device2.DeviceKind.fromProductCode(device.type) == Device2.DeviceKind.shutters_type ||
                                        Device2.DeviceKind.fromProductCode(device.type) == Device2.DeviceKind.diming_type) {
                                    boolean isAutomatModuleKeyExist = false;
                                    for (CameraParam item : device.actions) {
                                        if (item.action == CameraParam.ParamAction.automat)
                                            isAutomatModuleKeyExist = true;
                                    }
                                    // devices with automation are not resaved
                                    if (isAutomatModuleKeyExist) {
                                        continue;
                                    }
                                }
                            }
                            // The request is queued without waiting for its answer. A success is
                            // ignored, and a failure only shows a toast, so the loop moves on
                            // regardless.
                            ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, json, PrefsStore.INSTANCE.getString("DEVICES_URL"),
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject jsonObject) {

                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Toast.makeText(ActivityOthersSettings.this, R.string.cannotAddDevice, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            mutex.wait(300);
                            Log.e(getClass().toString(), "SLEEP");
                        } catch (JSONException | NumberFormatException e) {
                            Toast.makeText(ActivityOthersSettings.this, R.string.cannotAddDevice, Toast.LENGTH_SHORT).show();


                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }


                    }
                }
                // This runs five seconds after the loop ends. It restarts the socket service, asks
                // RequestService to refresh the device list, and closes the wait dialog.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(getClass().toString(), "SAVE END");
                        startService(new Intent(ActivityOthersSettings.this, WebSocketService.class));
                        startService(new Intent(ActivityOthersSettings.this, RequestService.class)
                                .putExtra("requestType", RequestService.RequestType.devices));

                        DialogManager.INSTANCE.dismissDialog();
                    }
                }, 5000);


            }
        });


        TextView version = (TextView) findViewById(R.id.appVersion);
        try {
            // The catch covers a layout whose version view is missing and leaves the screen
            // without a version line.
            version.setText(this.getString(R.string.version) + "2.0.106");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        setBackButton(R.string.back);

        // Starts the download dialog's own update check on every creation, including recreate
        // after a layout switch.
        downloadDialog.checkForUpdates();

        if (Application.isTablet()) {
            // On tablets, the first child of the content view is handed to fitViewWidth together
            // with the main layout id.
            Application.fitViewWidth(((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0)), R.id.mainLayout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.hideSystemUi(getWindow().getDecorView());
        resumed = true;

        // The checker is built once and its listener set once; each resume only restarts polling,
        // and onPause stops it, so no polling runs in the background.
        if (updateChecker == null) {
            updateChecker = new ConnectionChecker();
            updateChecker.setListener(this);
        }
        updateChecker.startPolling();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (updateChecker != null) {
            updateChecker.stopPolling();
        }
    }

    @Override
    public void onPendingUpdated(List<String> pending) {
    }

    @Override
    public void onDeviceConnected(Device3 device) {
        // Connectivity changes are copied onto the device and saved through
        // ElanTable.updateAvailable, which keeps the stored availability current while this screen
        // is visible.
        device.connected = true;
        ElanTable.updateAvailable(device);
    }

    @Override
    public void onDeviceDisconnected(Device3 device) {
        device.connected = false;
        ElanTable.updateAvailable(device);
    }

    /**
     * Uses the same routing as onBackPressed; neither calls finish, so the destination is started
     * on top or reached through FLAG_ACTIVITY_CLEAR_TOP.
     */
    @Override
    public void onClick(View view) {
        if (fromGuide) {
            startActivity(new Intent(ActivityOthersSettings.this, ActivityApplicationGuide.class).putExtra("toPageNo", 0).putExtra("showList", true));
        } else if (fromLoginForm) {
            startActivity(new Intent(ActivityOthersSettings.this, ActivityAppLoginForm.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else if (fromLoadingPage) {
            startActivity(new Intent(ActivityOthersSettings.this, ActivityAppLoading.class).putExtra("progress", 100).putExtra("afterUpdate", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else if (fromAppUpdate) {
            startActivity(new Intent(ActivityOthersSettings.this, ActivityAppUpdate.class).putExtra("afterUpdate", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            startActivity(new Intent(ActivityOthersSettings.this, ActivityAdvancedSettings.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    @Override
    public void onBackPressed() {
        // The default system back behaviour is replaced entirely. Only the first true origin flag
        // counts, and with no flag set the advanced settings screen is brought back, clearing
        // activities above it.
        if (fromGuide) {
            startActivity(new Intent(ActivityOthersSettings.this, ActivityApplicationGuide.class).putExtra("toPageNo", 0).putExtra("showList", true));
        } else if (fromLoginForm) {
            startActivity(new Intent(ActivityOthersSettings.this, ActivityAppLoginForm.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else if (fromLoadingPage) {
            startActivity(new Intent(ActivityOthersSettings.this, ActivityAppLoading.class).putExtra("progress", 100).putExtra("afterUpdate", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else if (fromAppUpdate) {
            startActivity(new Intent(ActivityOthersSettings.this, ActivityAppUpdate.class).putExtra("afterUpdate", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            startActivity(new Intent(ActivityOthersSettings.this, ActivityAdvancedSettings.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * A plain substring test: any type containing one of the four fragments counts as RF, wherever
     * the fragment appears.
     */
    private boolean isRfDevice(String type) {
        return type.contains("RFSTI") || type.contains("RFTI") || type.contains("RFTC") || type.contains("RFATV");
    }

    /**
     * Each call posts the task again after 30 seconds. If no broadcast arrives by then, the task
     * cancels itself and reports an upload error, so the wait dialog never hangs forever.
     */
    private void startTimeout() {
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        if (timeoutTask == null) {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    ActivityOthersSettings.this.cancelTimeout();
                    ActivityOthersSettings.this.onUploadError(new VolleyError("404 Error"));
                }
            };
        }
        timeoutHandler.postDelayed(timeoutTask, 30000);
    }

    /**
     * Removing the pending task and nulling both fields makes the next startTimeout create a fresh
     * pair. Both receivers are unregistered every time, and the exception thrown for a receiver
     * that was never registered is ignored, so this is safe to call from either receiver or the
     * timeout.
     */
    private void cancelTimeout() {
        if (timeoutHandler != null && timeoutTask != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
            timeoutHandler = null;
            timeoutTask = null;
        }
        try {
            Application.getInstance().unregisterReceiver(successReceiver);
        } catch (Exception ex) {
            //not registered
        }
        try {
            Application.getInstance().unregisterReceiver(failureReceiver);
        } catch (Exception ex) {
            //not registered
        }
    }

    private void checkForUpdate() {
        // The wait dialog opened here is closed by a later step: upload result, failed download,
        // no matching firmware, or a picker closed without a choice.
        DialogManager.INSTANCE.showDialogWithOptions(R.string.update_checking_update, getSupportFragmentManager(), "TAG", false, false);
        FirmwareUpdater.checkForUpdates(this, getApplicationContext());
    }

    /**
     * A null device or a running upload makes this a no-op. The image is read through the firmware
     * selected in startFirmwareDownload and posted to the device's server address with "/firmware"
     * appended. Neither HTTP callback ends the update: both register a receiver and start the
     * timeout, and the result comes only from a broadcast or from the timeout.
     */
    private void uploadFirmware(final Device3 device) {
        if (!uploadInProgress && device != null) {
            uploadInProgress = true;
            DialogManager.INSTANCE.showDialog(R.string.update_uploading_update, getSupportFragmentManager(), "TAG");
            Log.d(getClass().toString(), "FW update upload starting");
            ApiClient.INSTANCE.sendBitmapRequest(Request.Method.POST, device.serverAddress + "/firmware", firmware.readFirmwareData(getApplicationContext()),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(getClass().toString(), "Firmware successfully uploaded");
                            // The device's timestamp is kept here and later used as the id for
                            // ElanTable.getById in onUploadSuccess.
                            firmwareUpdateId = device.timestamp;
                            // The action name is the app's package name followed by the
                            // BackupManager success suffix, so only that exact broadcast ends the
                            // wait.
                            Application.getInstance().registerReceiver(successReceiver, new IntentFilter(Application.getInstance().getPackageName() + BackupManager.uploadOkMessage));
                            startTimeout();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(getClass().toString(), "FW update failed");
                            // After an HTTP error, a success broadcast is not listened for. Only
                            // the failure broadcast or the 30 second timeout can close the update.
                            firmwareUpdateId = -1;
                            Application.getInstance().registerReceiver(failureReceiver, new IntentFilter(Application.getInstance().getPackageName() + BackupManager.uploadFailMessage));
                            startTimeout();
                        }
                    }
            );
        }
    }

    /**
     * Unregisters both receivers and stops the timeout first, so a late failure broadcast or a
     * pending timeout cannot report a second result.
     */
    private BroadcastReceiver successReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelTimeout();
            onUploadSuccess(firmwareUpdateId);
        }
    };

    /**
     * Ends a failed upload through the same cleanup as the timeout, then reports a generic error.
     */
    private BroadcastReceiver failureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelTimeout();
            onUploadError(new VolleyError("404 Error"));
        }
    };

    /**
     * The parameter shadows the field with the same value. The device is looked up by the
     * timestamp saved after the upload; with -1 no device is expected, and the version update is
     * skipped.
     */
    private void onUploadSuccess(long firmwareUpdateId) {
        uploadInProgress = false;
        Log.d(getClass().toString(), "Firmware successfully uploaded");
        Toast.makeText(Application.getInstance(), getString(R.string.update_sucessful), Toast.LENGTH_LONG).show();
        DialogManager.INSTANCE.dismissDialog();
        PrefsStore.INSTANCE.setBoolean("pref_update_available", false);
        // Only a freshly downloaded image is cleaned up; an image that was already current stays
        // in place.
        if (firmwareDownloading) {
            firmware.deleteOldFirmware(getApplicationContext());
        }
        // Asks RequestService to fetch the configuration again after the controller has taken the
        // new firmware.
        startService(new Intent(ActivityOthersSettings.this, RequestService.class)
                .putExtra("requestType", RequestService.RequestType.configuration));


        Device3 device = ElanTable.getById(firmwareUpdateId);
        if (device != null) {
            device.version = firmware.getVersion();
            ElanTable.save(device);
            Log.d(getClass().toString(), "Firmware successfully uploaded " + firmware.getVersion());
        }

        // The id, current time and flag are stored together so later screens can tell that a
        // controller update just finished; onUploadError writes -1, 0 and false to the same keys.
        PrefsStore.INSTANCE.setLong("elanFWUpdateID", firmwareUpdateId);
        PrefsStore.INSTANCE.setLong("elanFWUpdateTime", Calendar.getInstance().getTimeInMillis());
        PrefsStore.INSTANCE.setBoolean("elanFWUpdate", true);
        // Without any origin flag, the app goes straight to the main screen for the device form
        // factor. Otherwise a finishing dialog stays for 30 seconds before returning to the screen
        // the user came from.
        if (!fromGuide && !fromLoginForm && !fromLoadingPage && !fromAppUpdate) {
            if (Application.isTablet()) {
                startActivity(new Intent(Application.getInstance(), ActivityMainTablet.class));
            } else {
                startActivity(new Intent(Application.getInstance(), ActivityMain.class));
            }
        } else {
            DialogManager.INSTANCE.showDialogWithOptions(R.string.finishing, getSupportFragmentManager(), "finishing", false, false);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DialogManager.INSTANCE.dismissDialog();

                    if (fromLoginForm) {
                        startActivity(new Intent(ActivityOthersSettings.this, ActivityAppLoginForm.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else if (fromLoadingPage) {
                        startActivity(new Intent(ActivityOthersSettings.this, ActivityAppLoading.class).putExtra("progress", 100).putExtra("afterUpdate", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else if (fromAppUpdate) {
                        // An app-update origin also stores 1 under the app-update alert key before
                        // that screen is reopened.
                        PrefsStore.INSTANCE.setInteger(getString(R.string.alertAppUpdate), 1);
                        startActivity(new Intent(ActivityOthersSettings.this, ActivityAppUpdate.class).putExtra("afterUpdate", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else {
                        // Only the guide origin reaches this branch, since the other three flags
                        // were tested above.
                        startActivity(new Intent(ActivityOthersSettings.this, ActivityApplicationGuide.class).putExtra("toPageNo", 0).putExtra("showList", true));
                    }
                }
            }, 30000);
        }
    }

    /**
     * Clears the in-progress guard and the wait dialog, then resets the stored update id, time and
     * flag to -1, 0 and false. The error argument is only logged.
     */
    private void onUploadError(VolleyError error) {
        uploadInProgress = false;
        Log.d(getClass().toString(), "FW update failed", error);
        Toast.makeText(Application.getInstance(), getString(R.string.update_unsucessful), Toast.LENGTH_LONG).show();
        DialogManager.INSTANCE.dismissDialog();
        error.printStackTrace();
        PrefsStore.INSTANCE.setLong("elanFWUpdateID", -1);
        PrefsStore.INSTANCE.setLong("elanFWUpdateTime", 0);
        PrefsStore.INSTANCE.setBoolean("elanFWUpdate", false);
    }

    @Override
    public void onFirmwaresFound(final FirmwareUpdate[] firmwares) {
        // Controllers whose stored hash is empty are compared against a fixed fallback version. A
        // controller is listed only when its non-empty version compares lower than that reference.
        // Each entry is written as ip, colon and port.
        final List<Device3> availableElans = ElanTable.getSelectedDevicesByCloud(false);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < availableElans.size(); i++) {
            String version = availableElans.get(i).version;
            String storedHash = FirmwareUpdater.getStoredHash(availableElans.get(i).hostname, Application.getInstance());
            if (TextUtils.isEmpty(storedHash)) {
                storedHash = "3.0.162";
            }
            // compareVersions runs before the null and empty checks on the right, so it is called
            // with every controller's version.
            if (DataUtils.compareVersions(version, storedHash) < 0 && storedHash != null && !version.equals("")) {
                list.add(availableElans.get(i).ip + ":" + availableElans.get(i).port);
            }
        }
        // The list can be empty, and the picker is then shown with no entries.
        String[] stringArray = new String[list.size()];
        list.toArray(stringArray);
        PickerDialogFragment dialog = PickerDialogFragment.newInstance(stringArray, ActionDispatcher.ActionField.elanList);
        dialog.setListener(new ActionDispatcher() {
            @Override
            public void dispatch(ActionField field, Object value) {
                Device3 device = null;
                if (value != null) {
                    String item = (String) value;
                    // Everything from the last colon on is cut off, leaving the IP for
                    // ElanTable.getByIp. A null value or an unknown IP leaves the device null, and
                    // startFirmwareDownload then only closes the dialog.
                    if (item.contains(":")) {
                        item = item.substring(0, item.lastIndexOf(":"));
                    }
                    device = ElanTable.getByIp(item);
                }
                // A device with no server address gets one built from its IP and port, ending in
                // "/api/configuration". uploadFirmware appends "/firmware" to it.
                if (device != null && TextUtils.isEmpty(device.serverAddress)) {
                    device.serverAddress = "http://" + device.ip + ":" + device.port + "/api/configuration";
                }
                startFirmwareDownload(firmwares, device);
            }

            @Override
            public void dispatchAll(ActionField field, Object... params) {

            }
        });
        // When the activity is not in the foreground or a picker is already open, the result is
        // dropped and the wait dialog stays until the timeout or another path closes it.
        if (resumed && !pickerShown) {
            dialog.show(getSupportFragmentManager(), "picker");
            pickerShown = true;
        }
    }

    @Override
    public void onUpdateResult(boolean success, Device3 device) {
        // A failed download only closes the dialog. A successful one hands the device to
        // uploadFirmware, which ignores a null device or an upload already running.
        if (!success) {
            DialogManager.INSTANCE.dismissDialog();
        } else {
            uploadFirmware(device);
        }
    }

    /**
     * The firmware is matched by comparing its component name with the device's hostname, and the
     * first match wins. With no match, the update flag is cleared, the firmware cache is emptied,
     * and the upload row is hidden for the rest of this screen's life. The user then sees a
     * failure toast.
     */
    private void startFirmwareDownload(FirmwareUpdate[] firmwares, Device3 device) {
        // Cleared on every call, so the next check can show the picker again.
        if (pickerShown) {
            pickerShown = false;
        }
        if (device != null) {
            for (FirmwareUpdate update : firmwares) {
                if (update != null && update.getComponentName().equals(device.hostname)) {
                    firmware = update;
                    // An image already current on the phone is uploaded directly. Otherwise it is
                    // downloaded first, with this activity as listener, and uploaded from
                    // onUpdateResult.
                    if (firmware.isUpToDate(getApplicationContext())) {
                        firmwareDownloading = false;
                        uploadFirmware(device);
                    } else {
                        DialogManager.INSTANCE.showDialog(R.string.update_downloading_update, getSupportFragmentManager(), "TAG");
                        firmwareDownloading = true;
                        update.setListener(this);
                        update.startUpdate(this, device);
                    }
                    return;
                }
            }
            PrefsStore.INSTANCE.setBoolean("pref_update_available", false);
            FirmwareUpdater.clearFirmwareCache(getApplicationContext());
            findViewById(R.id.rl_uploadFirmware).setVisibility(View.GONE);
            DialogManager.INSTANCE.dismissDialog();
            Toast.makeText(getApplicationContext(), getString(R.string.update_unsucessful), Toast.LENGTH_LONG).show();
        } else {
            // A null device means no usable choice was made, so only the checking dialog is
            // closed.
            DialogManager.INSTANCE.dismissDialog();
        }
    }

}
