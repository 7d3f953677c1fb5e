/*
 * Runs the promo screen. On each resume it checks in the background that the promo server answers
 * at its /api path, then either shows a warning or asks RequestService to install data.
 * Installation progress arrives as two broadcasts named after the package. The end broadcast marks
 * the data installed, hands loader id 0 to the loader manager and restarts WebSocketService with
 * the promo extra. The loader's first room is passed to the FragDevices fragment, whose commands
 * come back through sendCommand and run as FetchTask.
 */
package com.soldatra.clicksmartapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.camera.BaseCameraFragment;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.network.FetchTask;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.network.WebSocketService;
import com.soldatra.clicksmartapp.provider.RoomContract;

import java.net.HttpURLConnection;
import java.net.URL;

public class ActivityPromo extends ServiceActivity implements LoaderManager.LoaderCallbacks<Cursor>, BaseCameraFragment.CommandListener {
    /**
     * Set by the installation end broadcast and cleared by the begin broadcast. requestInstall
     * does nothing while it is true.
     */
    private boolean installed = false;
    private LinearLayout warningLayout;
    private boolean whiteTheme = false;
    /**
     * Holds the launching intent's action, and stays empty when that action is an empty string.
     */
    public String action = "";
    public static String promoAction = "com.soldatra.clicksmartapp.promo";

    private BroadcastReceiver installBeginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(getClass().toString(), "Installation Begin");
            // This wait dialog stays up until the end broadcast dismisses it.
            DialogManager.INSTANCE.showDialogCancelable(R.string.downloadingNewData, getSupportFragmentManager(), "wait", false);
            installed = false;
        }
    };

    private BroadcastReceiver installEndReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(getClass().toString(), "Installation End");
            DialogManager.INSTANCE.dismissDialog();
            installed = true;
            getSupportLoaderManager().a(0, null, ActivityPromo.this);
            stopService(new Intent(ActivityPromo.this, WebSocketService.class));
            startService(new Intent(ActivityPromo.this, WebSocketService.class).putExtra("promoExtra", true).setAction(promoAction));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));

        setContentView(whiteTheme ? R.layout.white_promo : R.layout.promo);
        if (!getIntent().getAction().isEmpty())
            action = getIntent().getAction();
        warningLayout = (LinearLayout) findViewById(R.id.elanWarning);
        // Hidden until a failed connection check shows it.
        warningLayout.setVisibility(View.GONE);
        setBackButton(R.string.back);

        if (Application.isPromo()) {
            findViewById(R.id.controlBox).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PrefsStore.INSTANCE.setString("isPromo", "true");
        // The action names are the package name followed directly by INSTALLATION_BEGIN or
        // INSTALLATION_END, with no separator.
        registerReceiver(installBeginReceiver, new IntentFilter(getPackageName() + "INSTALLATION_BEGIN"));
        registerReceiver(installEndReceiver, new IntentFilter(getPackageName() + "INSTALLATION_END"));
        // Runs on the thread pool so the blocking HTTP check stays off the main thread. The result
        // comes back in ConnectionCheckTask.onPostExecute.
        new ConnectionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getString(R.string.promoElanIP) + "/api");
    }

    /**
     * Called after every successful check, so the install request repeats on each resume until the
     * end broadcast sets installed.
     */
    public void requestInstall() {
        if (!installed) {
            startService(new Intent(this, RequestService.class).putExtra("requestType", RequestService.RequestType.install).setAction("promoAction"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that exception is logged here.
        try {
            unregisterReceiver(installEndReceiver);
            unregisterReceiver(installBeginReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(ActivityMain.class.toString(), e.getMessage(), e);
        }

        getSupportLoaderManager().a(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.controlBoxLeft:

                onBackPressed();
            default:
        }
    }

    /**
     * Called by the device fragment. The arguments go to FetchTask in the order mode, command, id,
     * and a null id sends nothing.
     */
    @Override
    public void sendCommand(String id, String mode, String command) {
        if (id != null) {
            new FetchTask().execute(mode, command, id);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id is ignored, so any id yields the same rooms loader.
        return RoomContract.getNonIrRoomsLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the first room is shown, and an empty result leaves the fragment unchanged.
        if (data.getCount() > 0) {
            data.moveToFirst();
            Room room = RoomContract.readRoom(data);

            FragDevices promoFragment = (FragDevices) getSupportFragmentManager().findFragmentById(R.id.promoDevices);
            promoFragment.selectRoom(room);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private Boolean checkConnection(String url) {
        URL host;

        try {
            Log.e("CONN", "CHECK CONN");
            DialogManager.INSTANCE.showDialogCancelable(R.string.checkElanStatus, getSupportFragmentManager(), "wait", false);

            if (!url.contains("http://")) {
                url = "http://" + url;
            }

            host = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) host.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            conn.disconnect();
            Log.e("CONN", "CONN OK");
            DialogManager.INSTANCE.dismissDialog();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CONN", "CONN FAILED");
            DialogManager.INSTANCE.dismissDialog();
            return false;
        }
    }

    private class ConnectionCheckTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... url) {
            return checkStatus(url);
        }

        @Override
        protected void onPostExecute(String result) {
            showStatus(result);
        }

        protected String checkStatus(String... url) {
            if (checkConnection(url[0]))
                return "ok";
            else return "fail";
        }

        protected void showStatus(String result) {
            // Compares the result with "fail" case-insensitively. Any other result, including
            // "ok", hides the warning and requests installation.
            if (result.equalsIgnoreCase("fail")) {
                warningLayout.setVisibility(View.VISIBLE);
            } else {
                warningLayout.setVisibility(View.GONE);
                requestInstall();
            }
        }
    }
}
