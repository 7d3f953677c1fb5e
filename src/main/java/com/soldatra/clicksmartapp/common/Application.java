/*
 * Process-wide singleton that the rest of the app reaches through static helpers. The constructor
 * stores the instance, and most static methods use it to read resources, system services or
 * PrefsStore. onCreate tags crash reports with the selected devices, stops a websocket service
 * still marked as connected, and resets the dev-lab and port flags that getServerUrl reads. The
 * alarm path runs updateAlarmState into startAlarm or stopAlarm. These share the mediaPlayer field
 * and the isAlarmOn preference, which stops a second startAlarm from restarting sound and
 * vibration until stopAlarm clears it. Other helpers cover layout sizing, unit conversion,
 * permission checks, local table cleanup and appending to a log file.
 */
package com.soldatra.clicksmartapp.common;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityMain;
import com.soldatra.clicksmartapp.activity.ActivityMainTablet;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.network.WebSocketService;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.DeviceTypeTable;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.FloorPlans;
import com.soldatra.clicksmartapp.provider.HeatSources;
import com.soldatra.clicksmartapp.provider.ProductTypes;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomTypeContract;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocketImpl;

public class Application extends android.app.Application{


    /**
     * Set by the constructor, so getInstance() returns null only before the framework has built
     * the Application. Among the static helpers, only getStringById checks for that case.
     */
    private static Application instance;

    /**
     * Read only by startAlarm: when true, starting the alarm also brings the main activity to the
     * front.
     */
    private boolean alarmActive = false;

    /**
     * Player for the looping alarm sound. startAlarm creates it; stopAlarm stops it, releases it
     * and sets it back to null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Android builds one Application object per process before other components run, so assigning
     * here makes getInstance usable from them.
     */
    public Application() {
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    public boolean getAlarmActive()
    {
        return alarmActive;
    }
    public void setAlarmActive(boolean active)
    {
        this.alarmActive = active;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public static boolean isDevLab() {
        return PrefsStore.INSTANCE.getBoolean(getInstance().getString(R.string.epdevlab));
    }

    public static boolean isPort9443() {
        return PrefsStore.INSTANCE.getBoolean(getInstance().getString(R.string.cloudAdd9ToPort));
    }

    public static String getServerUrl(int id) {
        String str = isDevLab() ? getStringById(R.string.devlab_url) :  getStringById(R.string.cloud_url);
        if (isPort9443()) {
            if (!str.contains("9443")) {
                str = str.replace("443", "9443");
            }
        } else {
            if (str.contains("9443")) {
                str = str.replace("9443", "443");
            }
        }
        return str;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        a.a.a.a.c.a(this, new Crashlytics());
        // Sets the crash-report user name from the version and hostname of each selected device
        // (see updateCrashlyticsUser).
        updateCrashlyticsUser();

        // Reports the device language and country as one content view event, e.g. "Current
        // Language: de,DE".
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Current Language: " + Locale.getDefault().getLanguage()
                + "," + Locale.getDefault().getCountry())
                .putContentType("Language")
                .putContentId("language"));

        com.google.firebase.a_2.a(getBaseContext());

        Log.d("Firebase token", FirebaseInstanceId.a().d() + " ");

        //turn off the websocket running
        if (PrefsStore.INSTANCE.getBoolean("IS_WEBSOCKET_CONNECTED")) {
            Intent intent = new Intent(this, WebSocketService.class);
            stopService(intent);

            PrefsStore.INSTANCE.setBoolean("IS_WEBSOCKET_CONNECTED", false);
        }

        // Both server flags are reset on every start, so getServerUrl returns the cloud URL
        // without the 9443 rewrite until something sets them again.
        PrefsStore.INSTANCE.setBoolean(getString(R.string.epdevlab), false);
        PrefsStore.INSTANCE.setBoolean(getString(R.string.cloudAdd9ToPort), false);

        // Turns on debug logging in the websocket library and in Volley unconditionally.
        WebSocketImpl.DEBUG = true;

        VolleyLog.DEBUG = true;
        VolleyLog.setTag("Volley");
        Log.isLoggable("Volley", Log.VERBOSE);
    }

    /**
     * The build variant is detected from the package name: true when it contains "promo".
     */
    public static boolean isPromo() {
        return getInstance().getPackageName().contains("promo");
    }

    public static boolean isA1Attack() { return getInstance().getPackageName().contains("a1attack"); }

    /**
     * Compares the current width, which follows orientation, with 600dp. For example, a 360x640dp
     * screen reports 640 in landscape and so counts as a tablet there.
     */
    public static boolean isTablet() {
        return getInstance().getResources().getConfiguration().screenWidthDp >= 600;
    }

    /**
     * Hides the navigation bar in immersive mode. The listener set here replaces any visibility
     * listener already on the view.
     */
    public static void hideSystemUi(final View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The hide-navigation bit is clear when the bar has come back, so it is hidden
                // again 5 seconds later. The Handler is created here, so it posts to the looper of
                // the thread that delivers this callback.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
                        }
                    }, 5 * 1000);
                }
            }
        });

    }




    /**
     * The decimal separator is always '.', whatever the locale; the other symbols follow the
     * default locale. "#.#" prints at most one fraction digit and drops a zero one, e.g. 21.36
     * gives "21.4" and 20.0 gives "20".
     */
    public static DecimalFormat createDecimalFormat() {
        DecimalFormatSymbols userLocaleSymbols = new DecimalFormatSymbols(Locale.getDefault());
        userLocaleSymbols.setDecimalSeparator('.');

        return new DecimalFormat("#.#",
                userLocaleSymbols);
    }

    /**
     * Same 600dp rule as isTablet, but read from the activity's own configuration. Wide screens
     * lock to landscape and others to portrait, and the sensor chooses which of the two sides.
     */
    public static void lockOrientation(Activity activity) {
        if (activity.getResources().getConfiguration().screenWidthDp >= 600) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        }
    }

    /**
     * Returns 90 percent of the screen width in dp units, truncated: 360dp gives 324.
     */
    public static int getContentWidth() {
        return (int)(0.90F * getInstance().getResources().getConfiguration().screenWidthDp);
    }

    /**
     * Sets the child's width to getContentWidth and centres it. The child's layout params must be
     * of the matching container class, or the cast throws. Containers of any other type are left
     * unchanged.
     */
    public static void fitViewWidth(View baseView, int viewId) {
        if (baseView instanceof LinearLayout) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) baseView.findViewById(viewId).getLayoutParams();
            params.width = getContentWidth();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            baseView.findViewById(viewId).setLayoutParams(params);
        }
        if (baseView instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) baseView.findViewById(viewId).getLayoutParams();
            params.width = getContentWidth();
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            baseView.findViewById(viewId).setLayoutParams(params);
        }
    }

    /**
     * Changes the live Configuration in place back to font scale 1 and sets scaledDensity equal to
     * density, so sp sizes render like dp. Example: at fontScale 1.3 and density 2.0,
     * scaledDensity becomes 2.0 instead of 2.6. Metrics are refreshed from the default display
     * before updateConfiguration applies them.
     */
    public static void resetFontScale(){
        final Resources resources = getInstance().getResources();
        final Configuration configuration = resources.getConfiguration();
        Log.d("font scale", "" + configuration.fontScale);
        if (configuration.fontScale != 1) {
            Log.d("font scale", "rescaling");
            configuration.fontScale = (float) 1.0;
            DisplayMetrics metrics = getInstance().getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getInstance().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getInstance().getResources().updateConfiguration(configuration, metrics);
            Log.d("font scale", "new scale " + configuration.fontScale);
        }

    }

    /**
     * Does nothing when isAlarmOn is already set, so repeated calls from updateAlarmState do not
     * stack sounds. It also does nothing when alarm and vibration are muted, and in that case
     * isAlarmOn stays false.
     */
    public static void startAlarm() {
        Vibrator vibrator = (Vibrator)getInstance().getSystemService(Context.VIBRATOR_SERVICE);

        if (!PrefsStore.INSTANCE.getBoolean(getInstance().getString(R.string.isAlarmOn))) {
            if (!PrefsStore.INSTANCE.getBoolean(getInstance().getString(R.string.muteAlarmAndVibrator))) {
                if (vibrator.hasVibrator()) {
                    // Pattern: wait 0 ms, vibrate 1000 ms, pause 1000 ms. Repeat index 0 loops it
                    // until stopAlarm cancels.
                    long[] pattern = {0, 1000, 1000};
                    vibrator.vibrate(pattern, 0);
                }

                // Falls back from the default notification sound to the alarm sound, then to the
                // ringtone, whenever a type has no default URI.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (notification == null) {
                    notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    if (notification == null) {
                        notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    }
                }
                // MediaPlayer.create returns null when it cannot prepare the sound, which the next
                // check handles. Looping keeps the sound playing until stopAlarm.
                MediaPlayer ringtone = MediaPlayer.create(getInstance(), notification);
                getInstance().setMediaPlayer(ringtone);
                if (getInstance().getMediaPlayer() != null) {
                    if (!getInstance().getMediaPlayer().isPlaying()) {
                        getInstance().getMediaPlayer().setLooping(true);
                        getInstance().getMediaPlayer().start();
                    }
                }

                // Opens the tablet or phone main activity. NEW_TASK is required because the start
                // comes from the application context, not from an activity.
                if (getInstance().getAlarmActive()) {
                    Intent redirectIntent = new Intent();

                    getInstance().startActivity(redirectIntent.setClass(getInstance(),
                            Application.isTablet() ? ActivityMainTablet.class : ActivityMain.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                }
                // Set only after sound and vibration have started; this is what makes the next
                // call return early.
                PrefsStore.INSTANCE.setBoolean(getInstance().getString(R.string.isAlarmOn), true);
            }
        }
    }

    /**
     * Works from any state. It cancels vibration, stops the player if it is playing, releases it
     * and clears the field so a later startAlarm builds a new one. Finally it clears isAlarmOn so
     * the alarm can start again.
     */
    public static void stopAlarm() {
        Vibrator vibrator = (Vibrator)getInstance().getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }

        if (getInstance().getMediaPlayer() != null) {
            if (getInstance().getMediaPlayer().isPlaying()) {
                getInstance().getMediaPlayer().setLooping(false);
                getInstance().getMediaPlayer().stop();
            }
            getInstance().getMediaPlayer().release();
            getInstance().setMediaPlayer(null);
        }

        PrefsStore.INSTANCE.setBoolean(getInstance().getString(R.string.isAlarmOn), false);
    }

    /**
     * The alarm runs while the stored count of active detectors is above zero: 1 starts it, 0
     * stops it. The detector_active_notification broadcast is sent in both cases.
     */
    public static void updateAlarmState() {

        if (PrefsStore.INSTANCE.getInteger(getInstance().getString(R.string.numberOfDetectorsActive)) > 0) {
            startAlarm();
            getInstance().sendBroadcast(new Intent("detector_active_notification"));
        } else {
            stopAlarm();
            getInstance().sendBroadcast(new Intent("detector_active_notification"));
        }
    }

    /**
     * Clears runtime fields and the selection in ElanTable, and calls the cloud-flag deletes on
     * rooms, devices, scenes and schedules with false. It also empties floor plans, room types,
     * device types, product types, heat sources and temporary schedules.
     */
    public void disableDataSync() {
        ElanTable.clearRuntimeFields();
        ElanTable.deselectAll(false);
        RoomContract.deleteByCloudFlag(false);
        DeviceContract.deleteCloud(false);
        SceneStore.deleteByCloudFlag(false);

        FloorPlans.deleteAll();
        RoomTypeContract.deleteAll();
        DeviceTypeTable.deleteAll();
        ProductTypes.deleteAll();
        HeatSources.deleteAll();

        TempScheduleTable.deleteAllSchedules();
        ScheduleTable.deleteByCloudFlag(false);

        RoomContract.deleteByCloudFlag(false);
        DeviceContract.deleteCloud(false);
        SceneStore.deleteByCloudFlag(false);
        ScheduleTable.deleteByCloudFlag(false);
    }

    /**
     * Counterpart of disableDataSync: removes cloud devices from ElanTable and calls the same
     * cloud-flag deletes with true, leaving the type tables untouched.
     */
    public void enableDataSync() {
        ElanTable.deleteCloudDevices();
        RoomContract.deleteByCloudFlag(true);
        DeviceContract.deleteCloud(true);
        SceneStore.deleteByCloudFlag(true);
        ScheduleTable.deleteByCloudFlag(true);
    }

    /**
     * Both steps print their exceptions and carry on, so no failure reaches the caller. The
     * TLSv1.2 SSLContext is only requested, never kept.
     */
    public static void initSecurityProviders(Context context) {
        try {
            SSLContext.getInstance("TLSv1.2");

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        try {
            com.google.android.gms.c.a_2.a(context.getApplicationContext());
        } catch (com.google.android.gms.common.c e) {
            e.printStackTrace();
        }
        catch (com.google.android.gms.common.b_2 e) {
            e.printStackTrace();
        }

    }

    /**
     * Below Android M permissions are granted at install, so the result there is always true. From
     * M on, read is checked before write, and one toast appears for whichever is missing first. No
     * permission is requested here.
     */
    public static boolean checkStoragePermission() {
        boolean havePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.support.v4.b.a_2.b(instance,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(instance, getStringById(R.string.requiredPermissionData), Toast.LENGTH_SHORT).show();
                havePermission = false;
            } else {
                if (android.support.v4.b.a_2.b(instance,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(instance, getStringById(R.string.requiredPermissionData), Toast.LENGTH_SHORT).show();
                    havePermission = false;
                }
            }
        }
        return havePermission;
    }

    /**
     * The Ok button's listener is empty, so the button adds no action of its own.
     */
    public static void showMessageDialog(Activity activity, String message, String header) {
        new android.support.v7.a.c.a_2(activity, R.style.MaterialDialog)
                .a(header)
                .b(message)
                .a("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .b()
                .show();
    }


    /**
     * Scales by densityDpi / 160: at 480 dpi, 10dp becomes 30px. dpToPxWithContext does the same
     * with the given context's metrics.
     */
    public static float dpToPx(float dp){
        return dp * ((float)getInstance().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float dpToPxWithContext(Context context, float dp){
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);

    }

    /**
     * Converts with the DIP unit, so the user's font scale is not applied and the result matches a
     * dp conversion.
     */
    public static float spToPx(float sp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sp, getInstance().getResources().getDisplayMetrics());
    }

    /**
     * Returns a single space instead of failing when no instance exists yet.
     */
    public static String getStringById(int id) {
        return instance != null ? getInstance().getString(id) : " ";
    }

    // Dimmers switch by press and hold instead of on/off taps.
    public static boolean isHoldToDimEnabled() {
        return PrefsStore.INSTANCE.getBoolean("holdToDim");
    }

    public static ContentResolver getAppContentResolver() {
        return getInstance().getContentResolver();
    }


    /**
     * Resets the identifier, email and name. If ElanTable returns any selected devices for cloud
     * flag false, the name becomes one "version+hostname;" entry per device, e.g.
     * "v1+hostA;v2+hostB;".
     */
    public static void updateCrashlyticsUser() {
        Crashlytics.setUserIdentifier("Android-elan-fw-version");
        Crashlytics.setUserEmail("");
        Crashlytics.setUserName("null");

        List<Device3> devices = ElanTable.getSelectedDevicesByCloud(false);
        if (devices != null && devices.size() > 0) {
            String crashlyticsUserName = "";
            for (Device3 device3 : devices) {
                crashlyticsUserName += String.format("%s+%s;", device3.version, device3.hostname);
            }
            Crashlytics.setUserName(crashlyticsUserName);

        }

    }
    /**
     * Appends the text and a "\n\r" terminator to log/log.txt under the app's external files
     * directory, creating the folder and file when absent. Each call opens and closes the file and
     * writes in the platform default charset. Nothing is written when the directory is null, and
     * any I/O error is only printed.
     */
    public static void appendLog(String text)
    {
        if (getInstance().getExternalFilesDir(null) != null) {
            File logDirectory = new File(getInstance().getExternalFilesDir(null).getAbsolutePath() + "/log/");
            if (!logDirectory.exists()) {
                logDirectory.mkdirs();
            }
            File logFile = new File(logDirectory, "log.txt");

            try {
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                //true to set append to file flag
                FileOutputStream fout = new FileOutputStream(logFile,true);
                OutputStreamWriter myOutWriter =
                        new OutputStreamWriter(fout);

                myOutWriter.append(text);
                myOutWriter.append("\n\r");

                myOutWriter.flush();
                myOutWriter.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
