/*
 * Hosts one SceneSettingsFragment and turns its scene into a JSON body through buildSceneJson,
 * which writes the per-device commands in one of two shapes. saveScene posts the local shape to
 * the eLAN; on reply it starts RequestService and finishes through onSaved. saveCloudScene sends
 * the cloud shape, then waits for a success broadcast, a failure broadcast or a timeout.
 * waitingForCloud, the two receivers and saveTimeout make up the state of that path, and
 * stopWaitingForCloud clears it.
 */
package com.soldatra.clicksmartapp.scenes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.x;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.CloudRpcClient;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.scenes.SceneSettingsFragment.ActionGroup;
import com.soldatra.clicksmartapp.scenes.SceneSettingsFragment.ActionSetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Edits one scene (extra "scene", otherwise a new one) in SceneSettingsFragment and saves it to
 * the eLAN ("ip:port" in gatewayMac) or to the cloud. With "fromGuide" it is a step of the
 * application guide and returns to the guide's scene list after saving.
 */
public class ActivitySceneSettings extends ServiceActivity {
    /**
     * Read from the intent in onCreate; decides whether onSaved opens the guide's scene list.
     */
    public boolean fromGuide = false;
    /**
     * True exactly while both cloud receivers are registered; it keeps them from being
     * unregistered twice and stops a late HTTP reply from starting a timeout.
     */
    private boolean waitingForCloud = false;
    /**
     * Posts saveTimeout on the thread that created the activity.
     */
    private final Handler timeoutHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.lockOrientation(this);
        fromGuide = getIntent().getBooleanExtra("fromGuide", false);
        // Skipped when savedInstanceState is non-null, so a recreated activity does not add a
        // second SceneSettingsFragment; a missing "scene" extra passes null to newInstance.
        if (savedInstanceState == null) {
            x transaction = getSupportFragmentManager().a();
            transaction.a(android.R.id.content,
                    SceneSettingsFragment.newInstance((Scene) getIntent().getSerializableExtra("scene"), null));
            transaction.b();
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
        DialogManager.INSTANCE.dismissDialog();
        // Leaving the screen drops the receivers and timeout of a pending cloud save, so its
        // outcome is no longer reported here.
        stopWaitingForCloud();
    }

    @Override
    public void onClick(View v) {
    }

    private SceneSettingsFragment settings() {
        // The cast assumes the fragment added in onCreate still holds android.R.id.content; every
        // method below reads the scene through it.
        return (SceneSettingsFragment) getSupportFragmentManager().a(android.R.id.content);
    }

    /**
     * A scene needs a name, an eLAN (gatewayMac for a local scene, mac for a cloud one) and at
     * least one device. The first missing part is shown as a toast.
     */
    public boolean isSceneValid() {
        Scene scene = settings().getScene();
        // 0 means no error, and resource ids are never 0, so the first failing check decides the
        // toast; for example, a cloud scene with a label but an empty mac gets selectElan even
        // when gatewayMac is set.
        int error = 0;
        if (TextUtils.isEmpty(scene.label)) {
            error = R.string.fillName;
        } else if (TextUtils.isEmpty(scene.isCloud ? scene.mac : scene.gatewayMac)) {
            error = R.string.selectElan;
        } else if (settings().getSelectedDeviceIds().length == 0) {
            error = R.string.select_devices;
        }
        if (error != 0) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
        return error == 0;
    }

    /**
     * The chosen values of every selected device, as one command object per device. Values kept
     * as text ("true", "50") go out as JSON values.
     */
    private JSONObject buildSceneJson(boolean cloud) throws JSONException {
        Scene scene = settings().getScene();
        JSONObject json = new JSONObject();
        json.put("label", scene.label);
        if (scene.icon != null) {
            json.put("icon_type", scene.icon.ordinal());
        }
        JSONArray actions = new JSONArray();
        for (Device2 device : settings().getSelectedDevices()) {
            // Null entries and devices without scene settings are left out of the actions array.
            if (device == null || device.scenes == null) {
                continue;
            }
            JSONObject cmd = new JSONObject();
            // All groups of a device write into one cmd object, so a key set in two groups keeps
            // the later value; settings with a null value are left out.
            for (ActionGroup group : device.scenes) {
                for (ActionSetting setting : group.actions) {
                    if (setting.value != null) {
                        cmd.put(setting.action.key, setting.value instanceof String
                                ? new JSONTokener((String) setting.value).nextValue() : setting.value);
                    }
                }
            }
            if (cloud) {
                // The cloud form needs a numeric address: deviceId "42" becomes 42, while a
                // non-numeric id throws NumberFormatException, which the callers' JSONException
                // handlers do not catch.
                actions.put(new JSONObject().put("address", Long.parseLong(device.deviceId)).put("cmd", cmd));
            } else {
                // The local form keys the command by device id, as {"42": {...}}.
                actions.put(new JSONObject().put(device.deviceId, cmd));
            }
        }
        json.put("actions", actions);
        return json;
    }

    public void saveScene() {
        final Scene scene = settings().getScene();
        // gatewayMac supplies the host and port, so the request goes to /api/scenes on that eLAN.
        final String url = "http://" + scene.gatewayMac + "/api/scenes";
        try {
            JSONObject json = buildSceneJson(false);
            // Without a key, no "id" is sent.
            if (scene.key != null) {
                json.put("id", scene.key);
            }
            // Shown only after the JSON is built, so a JSONException leaves no dialog open;
            // onSaved or the error listener dismisses it.
            DialogManager.INSTANCE.showDialog(R.string.savingDialog, getSupportFragmentManager(), "waitDialog");
            ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, json, url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The scenes are read again from the eLAN, so the list shows the saved scene.
                    startService(new Intent(ActivitySceneSettings.this, RequestService.class)
                            .putExtra("requestType", RequestService.RequestType.configuration).putExtra("url", url));
                    // waitingForCloud is false on this path, so the stopWaitingForCloud call in
                    // onSaved only removes any pending timeout.
                    onSaved();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // After a failed save, the activity stays open with the edited scene.
                    DialogManager.INSTANCE.dismissDialog();
                    Toast.makeText(ActivitySceneSettings.this, R.string.deviceCommFailed, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The HTTP reply only starts a 5000 ms wait; the outcome comes over the cloud websocket as a
     * save-success or save-failed broadcast.
     */
    public void saveCloudScene() {
        Scene scene = settings().getScene();
        try {
            JSONObject json = buildSceneJson(true);
            json.put("mac", scene.mac);
            // A sceneId of 0 or more selects PATCH and sends "scene_id"; a negative one, such as
            // -1, selects POST without it.
            if (scene.sceneId >= 0) {
                json.put("scene_id", scene.sceneId);
            }
            // The stored CLOUD_AUTHKEY goes in the jwt query parameter.
            String url = Application.getStringById(R.string.cloud_ip_port) + "/v1/elanrf/scenes?jwt="
                    + PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
            DialogManager.INSTANCE.showDialog(R.string.savingDialog, getSupportFragmentManager(), "waitDialog");
            // The receivers are registered before the request goes out, so a broadcast that
            // arrives before the HTTP reply is still caught.
            registerAppReceiver(saveSuccessReceiver, new IntentFilter("INTENT_CLOUD_SCENE_SAVE_SUCCESS"));
            registerAppReceiver(saveFailedReceiver, new IntentFilter("INTENT_CLOUD_SCENE_SAVE_FAILED"));
            waitingForCloud = true;
            CloudRpcClient.INSTANCE.sendJsonRequest(scene.sceneId >= 0 ? Request.Method.PATCH : Request.Method.POST,
                    url, json, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // If a broadcast or onPause has already ended the wait, no timeout
                            // starts; for example, a success broadcast before the reply calls
                            // onSaved, which clears waitingForCloud.
                            if (waitingForCloud) {
                                timeoutHandler.postDelayed(saveTimeout, 5000);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // An HTTP error ends the wait at once through onSaveFailed, which also
                            // unregisters the receivers.
                            onSaveFailed();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED, so other apps
        // cannot send to them; earlier versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void stopWaitingForCloud() {
        // Removing the timeout does nothing when none is posted; unregistering is guarded because
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        timeoutHandler.removeCallbacks(saveTimeout);
        if (waitingForCloud) {
            waitingForCloud = false;
            unregisterReceiver(saveSuccessReceiver);
            unregisterReceiver(saveFailedReceiver);
        }
    }

    /**
     * Ends a local save from its HTTP reply, or a cloud save from the success broadcast; in the
     * guide, ActivityScenes opens with fromGuide before this activity finishes.
     */
    private void onSaved() {
        stopWaitingForCloud();
        DialogManager.INSTANCE.dismissDialog();
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
        if (fromGuide) {
            startActivity(new Intent(this, ActivityScenes.class).putExtra("fromGuide", true));
        }
        finish();
    }

    /**
     * Reached from a cloud HTTP error, the timeout or the failure broadcast; unlike onSaved, it
     * keeps the activity open.
     */
    private void onSaveFailed() {
        stopWaitingForCloud();
        DialogManager.INSTANCE.dismissDialog();
        Toast.makeText(this, R.string.deviceCommFailed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posted 5000 ms after the cloud HTTP reply; it fires only if no broadcast came first, since
     * both broadcast paths remove it through stopWaitingForCloud.
     */
    private final Runnable saveTimeout = new Runnable() {
        @Override
        public void run() {
            onSaveFailed();
        }
    };

    /**
     * Each receiver only routes to onSaved or onSaveFailed, and both of those unregister the
     * receivers.
     */
    private final BroadcastReceiver saveSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSaved();
        }
    };

    private final BroadcastReceiver saveFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSaveFailed();
        }
    };
}
