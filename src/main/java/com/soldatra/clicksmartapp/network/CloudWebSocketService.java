/*
 * A started service that opens one websocket to the cloud on its first start and keeps it in
 * client; later starts do nothing until onClose clears the field, and the start after that
 * connects again. The open and closed state is copied into the IS_CLOUD_WEBSOCKET_CONNECTED
 * preference. Each text frame is parsed as JSON and dispatched by the keys it carries to the
 * device, box or scene models, or turned into schedule broadcasts. START_STICKY asks the system to
 * recreate the service after it is killed.
 */
package com.soldatra.clicksmartapp.network;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.Scene;

import java.net.URI;
import java.util.HashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * Live updates from the cloud: one websocket at WS_URL (or ws://<cloud>/v1/ws), authorised by
 * CLOUD_AUTHKEY. Device states, box presence and the outcome of scene and schedule changes are
 * handed on to the models and broadcasts. Binding is not supported.
 */
public class CloudWebSocketService extends Service {

    /**
     * volatile because onStartCommand writes it on the main thread while onClose writes it on the
     * websocket's own thread.
     */
    private volatile WebSocketClient client;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (client == null) {
            String url = PrefsStore.INSTANCE.getString("WS_URL");
            if (TextUtils.isEmpty(url)) {
                url = getString(R.string.cloud_ip_port).replaceFirst("^http", "ws") + "/v1/ws";
            }
            // The token goes in the jwt query parameter and is appended even when the stored key
            // is empty.
            url += "?jwt=" + PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
            try {
                // The last argument is the connect timeout in milliseconds, here 10 s; Draft_6455
                // is the standard RFC 6455 handshake.
                client = new WebSocketClient(new URI(url), new Draft_6455(), new HashMap<String, String>(), 10 * 1000) {
                    @Override
                    public void onOpen(ServerHandshake handshake) {
                        PrefsStore.INSTANCE.setBoolean("IS_CLOUD_WEBSOCKET_CONNECTED", true);
                    }

                    @Override
                    public void onMessage(String message) {
                        handleMessage(message);
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        PrefsStore.INSTANCE.setBoolean("IS_CLOUD_WEBSOCKET_CONNECTED", false);
                        // Clears the field only if it still holds this socket, so a late close of
                        // an old socket cannot drop a newer one.
                        if (CloudWebSocketService.this.client == this) CloudWebSocketService.this.client = null;
                    }

                    @Override
                    public void onError(Exception ex) {
                        Log.d(CloudWebSocketService.class.getSimpleName(), "error", ex);
                    }
                };
                // connect returns at once and opens the socket on its own thread; the field is
                // already set, so an immediate second start does not open another.
                client.connect();
            } catch (Exception e) {
                // A malformed URL throws before client is assigned, so the field stays null and
                // the next start tries again.
                e.printStackTrace();
            }
        }
        return START_STICKY;
    }

    /**
     * {mac, eui, state...}: device state; {mac, action}: box presence; {result, scene_id, mac?}:
     * scene saved (or, with mac, deleted); {result, schedule_id, mac?}: the same for schedules.
     */
    static void handleMessage(String message) {
        try {
            JSONObject msg = new JSONObject(message);
            // A mac key counts as a deletion only in the scene and schedule branches; device and
            // box messages are matched first by eui or action.
            boolean deleted = msg.has("mac");
            if (msg.has("eui")) {
                Device2.applyUpdate(msg);
            } else if (msg.has("action")) {
                Device3.applyCloudUpdate(msg);
            } else if (msg.has("scene_id")) {
                if (deleted) Scene.onSceneDeleteResult(msg);
                else Scene.onSceneSaveResult(msg);
            } else if (msg.has("schedule_id")) {
                // A missing result reads as false and takes the failure path.
                boolean result = msg.optBoolean("result");
                Intent intent;
                if (!deleted) {
                    intent = new Intent(result ? "INTENT_CLOUD_SCHEDULE_SAVE_SUCCESS" : "INTENT_CLOUD_SCHEDULE_SAVE_FAILED")
                            .putExtra("SCHEDULE_ALTER_SCHEDULE_ID", msg.getInt("schedule_id"));
                } else if (result) {
                    intent = new Intent("SCHEDULE_DELETE_SUCCESS")
                            .putExtra("SCHEDULE_DELETE_SCHEDULE_ID", msg.getInt("schedule_id"))
                            .putExtra("INTENT_CLOUD_METHOD_REQUEST_ACTION_MAC_ADDRESS", msg.getString("mac"));
                } else {
                    // err_code 254 selects the not-exists action; any other code selects the
                    // generic failure.
                    intent = new Intent(msg.optInt("err_code") == 254 ? "SCHEDULE_DELETE_NOT_EXISTS" : "SCHEDULE_DELETE_FAIL");
                }
                Application.getInstance().sendBroadcast(intent);
            }
        } catch (Exception e) {
            // Bad JSON or a missing key read with getInt or getString drops the whole message with
            // only a stack trace.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Closing here can also fire onClose, which finds the field already cleared; the flag is
        // reset below in any case.
        if (client != null) {
            client.close();
            client = null;
        }
        PrefsStore.INSTANCE.setBoolean("IS_CLOUD_WEBSOCKET_CONNECTED", false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means a bindService call never receives a connection.
        return null;
    }
}
