/*
 * Periodically probes devices over HTTP and reports which ones are reachable. startPolling
 * schedules a runnable on a Handler that, after 2 s and then every 12 s, starts one background
 * CheckTask per device returned by ElanTable.getSelectedDevicesByCloud(false). Each task pings the
 * device's /api endpoint, stores the result in the device and in ElanTable, and records
 * unreachable devices as "ip:port" strings in pendingDevices, a list shared by all tasks and
 * guarded by synchronizing on it. On the main thread each result goes to the Listener and becomes
 * a WebSocketService command, so setListener must be called before any check finishes.
 */
package com.soldatra.clicksmartapp.network;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.provider.ElanTable;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConnectionChecker {
    private Runnable pollRunnable;
    private Handler handler;
    private List<String> pendingDevices = new ArrayList<String>();

    /**
     * Delay between polling passes, measured from when the previous pass launched its tasks rather
     * than from when they finished.
     */
    private long pollIntervalMs = 12000;// Every 12s
    /**
     * Used for both the connect timeout and the read timeout of a ping.
     */
    private long connectTimeoutMs = 10000;

    private  Listener listener;
public ConnectionChecker() {
    // new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
    // that has one, such as the main thread.
    handler = new Handler();
    pendingDevices = new ArrayList<String>();

}
    /**
     * Runs a single check right away; periodic polling only begins if startPolling is called.
     */
    public ConnectionChecker(Device3 device) {
        pendingDevices = new ArrayList<String>();
        checkDevice(device);
    }

    public void startPolling() {
        // A fresh Handler and runnable are created on each call, so stopPolling only cancels the
        // loop started by the most recent startPolling.
        handler = new Handler();
        pollRunnable = new Runnable() {
            @Override
            public void run() {

                Log.e("HANDLER","CHECK");

                for (Device3 device : ElanTable.getSelectedDevicesByCloud(false))
                    launchCheck(device);
                // Re-posting itself keeps the loop running until stopPolling removes it.
                handler.postDelayed(this, pollIntervalMs);
            }
        };
        handler.postDelayed(pollRunnable, 2000);
    }

    public void stopPolling() {
        // Only a pass that is still queued is dropped; CheckTasks that have already started run to
        // completion.
        handler.removeCallbacks(pollRunnable);
    }

    private void checkDevice(Device3 device) {
        launchCheck(device);
    }

    private void launchCheck(Device3 device) {
        // THREAD_POOL_EXECUTOR lets checks for several devices run in parallel instead of one at a
        // time on AsyncTask's serial executor.
        new CheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,device);
    }

    private Boolean pingDevice(Device3 device) {
        // While the deviceInAction preference is set, every device is reported as reachable and no
        // network traffic is sent.
        if (PrefsStore.INSTANCE.getBoolean("deviceInAction"))
            return true;
        HttpURLConnection connection = null;
        try {
            final String url = "http://" + device.ip + ":" + device.port + "/api";

                Log.e("CONN", "CHECK CONN");
                connection = (HttpURLConnection) (new URL(url)).openConnection();
                connection.setReadTimeout((int) connectTimeoutMs);
                connection.setConnectTimeout((int) connectTimeoutMs);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                // Reachability means only that the connection opened; the response status and body
                // are never read.
                connection.connect();
                Log.e("CONN", "CONN OK");

            return true;
        } catch (Exception e) {
            Log.e("CONN", "CONN FAILED");

            return false;
        } finally {
            // The connection is released whether the ping succeeded or failed.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The result string is the device ip followed by "ok" or "fail", and onStatusResult parses it
     * back.
     */
    private class CheckTask extends AsyncTask<Device3,Void,String> {
        /**
         * Holds the device object that was pinged; this object, not the ElanTable lookup, is what
         * gets passed to the listener.
         */
        private Device3 checked;
        protected String doInBackground(Device3... device) {
            checked = device[0];
            return checkDeviceStatus(device);
        }
        protected String checkDeviceStatus(Device3... devices) {
            if (pingDevice(devices[0])) {
                synchronized (pendingDevices) {
                // Keys are "ip:port", so one ip on two ports is tracked as two separate entries.
                if (pendingDevices.contains(devices[0].ip + ":" + devices[0].port)) {
                    pendingDevices.remove(devices[0].ip + ":" + devices[0].port);
                }
                }

               devices[0].connected=true;

                // The connected flag is persisted in ElanTable on the background thread, before
                // the result reaches the main thread.
                ElanTable.updateAvailable(devices[0]);

                return devices[0].ip+"ok";

            } else {
                synchronized (pendingDevices) {
                if (!pendingDevices.contains(devices[0].ip + ":" + devices[0].port)) {
                    pendingDevices.add(devices[0].ip + ":" + devices[0].port);

                }
                }
                devices[0].connected=false;
                ElanTable.updateAvailable(devices[0]);
                return devices[0].ip+"fail";
            }

        }

        protected void onPostExecute(String result) {
            onStatusResult(result);
        }
        protected void onStatusResult(String result) {

            if(result.contains("fail")) {
                // For a result of "<ip>fail", lastIndexOf strips the suffix to recover the ip; the
                // looked-up record only decides whether the callback fires.
                Device3 device = ElanTable.getByIp(result.substring(0, result.lastIndexOf("fail")));
                if (device != null) {
                device = checked;
                listener.onDeviceDisconnected(device);
                // While an alarm is active, reachability changes leave websocket connections
                // untouched.
                if(!Application.getInstance().getAlarmActive()) {
                    Application.getInstance().startService(new Intent(Application.getInstance(), WebSocketService.class).putExtra("CLOSE_SPECIFIC_WEBSOCKET", device.ip));
                }
                }
            }
            if(result.contains("ok")) {
                Device3 device = ElanTable.getByIp(result.substring(0, result.lastIndexOf("ok")));
                if (device != null) {
                device = checked;
                listener.onDeviceConnected(device);
                if(!Application.getInstance().getAlarmActive()) {

                    Application.getInstance().startService(new Intent(Application.getInstance(), WebSocketService.class).putExtra("OPEN_SPECIFIC_WEBSOCKET", device.ip));
                }
                }

            }
            List<String> snapshot;
            synchronized (pendingDevices) {
            if(pendingDevices.size() > 0) {
              try {
                  // Drops entries whose device is gone or inactive. Any exception here clears
                  // the whole list.
                  for (String dev : new ArrayList<String>(pendingDevices)) {
                      if(dev != null) {
                          // The ip is everything before the last colon of the "ip:port" key.
                          Device3 device = ElanTable.getByIp(dev.substring(0, dev.lastIndexOf(":")));
                          if(device!= null) {
                              if (!device.active)
                                  pendingDevices.remove(dev);
                          } else
                              pendingDevices.remove(dev);
                      } else
                          pendingDevices.remove(dev);
                  }
              } catch (Exception e) {
                  pendingDevices.clear();
              }
            }
            // The copy is taken under the lock, so the listener reads a list that other tasks
            // cannot change underneath it.
            snapshot = new ArrayList<String>(pendingDevices);
            }
            listener.onPendingUpdated(snapshot);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onPendingUpdated(List<String> devices);
        void onDeviceConnected(Device3 devices);
        void onDeviceDisconnected(Device3 devices);
    }
}
