/*
 * Models a scene with a list of device commands, built from either a cloud scene JSON or a gateway
 * scene JSON. Both constructors parse the "actions" array into DeviceCommand objects through
 * parseActions. Two static handlers turn cloud save and delete replies into app-wide broadcasts,
 * and the delete handler also removes the local copy through SceneStore. Icons are stored as
 * indexes into SceneIcon, so the order of its constants is part of the data format.
 */
package com.soldatra.clicksmartapp.model;

import android.content.Intent;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.provider.SceneStore;

import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scene model with commands
 */
public class Scene implements Serializable {
    public ConfigItem[] devices;
    public String key;
    public int groupId;
    public String gatewayMac;
    public String label;
    public SceneIcon icon;
    public long timestamp;
    public String mac;
    public int index;
    public boolean isLoaded;
    public boolean isCloud = false;
    public DeviceCommand[] actions;
    public int sceneId = -1;

    public Scene() {

    }

    /**
     * Cloud scene: the key is the scene_id as text, or "label;mac" when scene_id is absent, in
     * which case sceneId stays -1. Without an "address" key, index copies sceneId.
     */
    public Scene(JSONObject o, String cloudMac) throws JSONException {
        this.label = o.getString("label");
        this.icon = SceneIcon.notDefined;
        this.mac = cloudMac;

        if (o.has("scene_id")) {
            sceneId = o.getInt("scene_id");
            key = String.valueOf(sceneId);
        } else {
            key = label + ";" + this.mac;
        }
        if (!o.has("address")) {
            this.index = sceneId;
        }
        // Only icon numbers below the count of SceneIcon constants are applied; others keep
        // notDefined.
        if (o.has("icon_type") && o.getInt("icon_type") < SceneIcon.values().length) {
            icon = SceneIcon.values()[o.getInt("icon_type")];
        }
        actions = parseActions(o.getJSONArray("actions"));

        isLoaded = false;
        isCloud = true;
    }

    /**
     * Gateway scene: the key comes from "id", mac holds the preset's MAC and gatewayMac holds the
     * gateway's MAC.
     */
    public Scene(JSONObject o, String mac, String presetMac) throws JSONException {
        key = o.getString("id");
        label = o.getString("label");
        gatewayMac = mac;
        this.mac = presetMac;

        actions = parseActions(o.getJSONArray("actions"));

        isLoaded = false;
        isCloud = false;
        icon = SceneIcon.notDefined;
        if (o.has("icon_type")) {
            icon = SceneIcon.values()[o.getInt("icon_type")];
        }
    }

    /**
     * A missing "result" counts as failure. On success the reply must carry scene_id, which is
     * sent as the SCENE_ALTER_SCENE_ID extra.
     */
    public static void onSceneSaveResult(JSONObject msg) throws JSONException {
        boolean result = false;
        if (msg.has("result")) {
            result = msg.getBoolean("result");
        }
        if (result) {
            int sceneId = msg.getInt("scene_id");
            Application.getInstance().sendBroadcast(new Intent("INTENT_CLOUD_SCENE_SAVE_SUCCESS").putExtra("SCENE_ALTER_SCENE_ID", sceneId));
        } else {
            Application.getInstance().sendBroadcast(new Intent("INTENT_CLOUD_SCENE_SAVE_FAILED"));
        }
    }

    /**
     * On success the scene is deleted locally before the success broadcast. On failure err_code is
     * required; 254 and 255 each map to their own broadcast, and any other code sends nothing.
     */
    public static void onSceneDeleteResult(JSONObject msg) throws JSONException {
        boolean result = false;
        if (msg.has("result")) {
            result = msg.getBoolean("result");
        }
        if (result) {
            String mac = msg.getString("mac");
            int sceneId = msg.getInt("scene_id");
            SceneStore.deleteScene(sceneId, mac);
            Application.getInstance().sendBroadcast(new Intent("SCENE_DELETE_SUCCESS"));
        } else {
            if (msg.getInt("err_code") == 254) {
                Application.getInstance().sendBroadcast(new Intent("SCENE_DELETE_NOT_EXISTS"));
            }
            if (msg.getInt("err_code") == 255) {
                Application.getInstance().sendBroadcast(new Intent("SCENE_DELETE_FAIL"));
            }

        }

    }

    /**
     * Accepts two action shapes, {"address": 12, "cmd": {...}} and {"12": {...}}. In the second
     * shape the first key is taken as the address, and an empty object throws
     * NoSuchElementException. The output keeps input order, one command per action.
     */
    public DeviceCommand[] parseActions(JSONArray data) throws JSONException {
        DeviceCommand[] commands = new DeviceCommand[data.length()];
        int index = 0;
        for (int i = 0, len = data.length(); i < len; i++) {
            JSONObject currentAction = data.getJSONObject(i);
            String address;
            JSONObject actionJson;
            if (currentAction.has("cmd") && currentAction.has("address")) {
                address = String.valueOf(currentAction.getLong("address"));
                actionJson = currentAction.getJSONObject("cmd");
            } else {
                // other structure
                address = currentAction.keys().next();
                actionJson = currentAction.getJSONObject(address);
            }
            DeviceCommand command = parseAction(address, actionJson);
            commands[index] = command;
            index++;
        }
        return commands;
    }

    /**
     * Copies every key of the command into parallel keys and values arrays, reading each value
     * with getString. When an "rgba" array is present it is replaced by red, green, blue and
     * brightness from its first four entries, and any other keys in the command are dropped. For
     * example, {"rgba":[255,0,0,100]} yields red 255, green 0, blue 0 and brightness 100.
     */
    private DeviceCommand parseAction(String address, JSONObject actionJson) throws JSONException {
        Iterator<String> iterator = actionJson.keys();
        String[] keys = new String[actionJson.length()];
        String[] values = new String[actionJson.length()];
        int index = 0;
        if (actionJson.has("rgba")) {
            JSONObject rgbaJson = new JSONObject();
            rgbaJson.put("red", actionJson.getJSONArray("rgba").getInt(0));
            rgbaJson.put("green", actionJson.getJSONArray("rgba").getInt(1));
            rgbaJson.put("blue", actionJson.getJSONArray("rgba").getInt(2));
            rgbaJson.put("brightness", actionJson.getJSONArray("rgba").getInt(3));
            values = new String[rgbaJson.length()];
            keys = new String[rgbaJson.length()];
            iterator = rgbaJson.keys();
            actionJson = rgbaJson;
        }
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = actionJson.getString(key);
            keys[index] = key;
            values[index] = value;
            index++;
        }
        DeviceCommand command = new DeviceCommand(keys, values, address);
        return command;
    }

    /**
     * The JSON constructors index values() with icon_type, so inserting or reordering constants
     * changes which icon stored numbers select.
     */
    public enum SceneIcon {
        notDefined("notDefined"),
        holiday("holiday"),
        house("house"),
        film("film"),
        summer("summer"),
        night("night"),
        rest("rest"),
        party("party"),
        romantic("romantic"),
        light("light"),
        shutters("shutters"),
        winter("winter");

        private String label;

        SceneIcon(String label) {
            this.label = label;
        }

        public SceneIcon withLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * Underscores become spaces before matching; no match falls back to notDefined.
         */
        public static SceneIcon fromLabel(String label) {
            String label2 = label.replace("_", " ");
            for (SceneIcon e : SceneIcon.values()) {
                if (e.label.equals(label) || e.label.equals(label2)) {
                    return e;
                }
            }
            return notDefined.withLabel(label);
        }
    }


}
