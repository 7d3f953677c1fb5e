/*
 * Maps Scene objects to rows of the scenes table behind the app's content provider and back. query
 * runs a selection ordered by name and converts each row with fromCursor, and the public getters
 * wrap it. save updates the row with the scene's server_id, or inserts one if none matched.
 * Deletes select rows by server_id, by scene id plus box MAC, by cloud flag, by MAC, or by every
 * server_id not in a given list. The loaders use the same name ordering for list screens.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.model.DeviceCommand;
import com.soldatra.clicksmartapp.model.Scene;

import java.util.ArrayList;
import java.util.List;

/**
 * Local (eLAN) and cloud scenes in the scenes table. key is server_id, label is name, gatewayMac
 * is elan_ip, mac is elan_mac, isLoaded is isWidget, index is address and timestamp is _id.
 */
public class SceneStore implements BaseColumns {
    public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/scenes");

    public static Scene fromCursor(Cursor c) {
        Scene s = new Scene();
        // The row _id goes into timestamp, which is the id setWidget expects.
        s.timestamp = c.getLong(c.getColumnIndex(_ID));
        s.key = c.getString(c.getColumnIndex("server_id"));
        s.label = c.getString(c.getColumnIndex("name"));
        s.gatewayMac = c.getString(c.getColumnIndex("elan_ip"));
        s.mac = c.getString(c.getColumnIndex("elan_mac"));
        s.isLoaded = c.getInt(c.getColumnIndex("isWidget")) > 0;
        s.isCloud = c.getInt(c.getColumnIndex("isCloud")) > 0;
        s.groupId = c.getInt(c.getColumnIndex("position"));
        s.index = c.getInt(c.getColumnIndex("address"));
        // A NULL scene_id becomes -1.
        s.sceneId = c.isNull(c.getColumnIndex("scene_id")) ? -1 : c.getInt(c.getColumnIndex("scene_id"));
        int icon = c.getInt(c.getColumnIndex("icon_type"));
        // Icons are stored as enum ordinals; an out-of-range number falls back to notDefined, and
        // reordering the enum changes which icon stored rows show.
        s.icon = icon >= 0 && icon < Scene.SceneIcon.values().length ? Scene.SceneIcon.values()[icon] : Scene.SceneIcon.notDefined;
        // The actions blob is deserialized and cast back to a DeviceCommand array.
        s.actions = (DeviceCommand[]) DeviceContract.deserialize(c.getBlob(c.getColumnIndex("actions")));
        return s;
    }

    public static Scene getScene(String key) {
        Scene[] scenes = query(Application.getAppContentResolver(), "server_id=?", new String[] { key });
        // If several rows share the key, the first by name wins; with none the result is null.
        return scenes.length > 0 ? scenes[0] : null;
    }

    public static Scene[] getScenes(ContentResolver cr, boolean isCloud) {
        // The boolean flag is compared as the text "1" or "0" against the stored integer.
        return query(cr, "isCloud=?", new String[] { isCloud ? "1" : "0" });
    }

    public static List<Scene> getAll(boolean isCloud) {
        List<Scene> result = new ArrayList<>();
        for (Scene s : getScenes(Application.getAppContentResolver(), isCloud)) result.add(s);
        return result;
    }

    private static Scene[] query(ContentResolver cr, String selection, String[] args) {
        Cursor c = cr.query(contentUri, null, selection, args, "name ASC");
        // Sized from the row count and filled by cursor position, so the array holds exactly the
        // rows in name order.
        Scene[] rtn = new Scene[c.getCount()];
        try {
            while (c.moveToNext()) rtn[c.getPosition()] = fromCursor(c);
        } finally {
            c.close();
        }
        return rtn;
    }

    public static CursorLoader createLoader(Context context) {
        return new CursorLoader(context, contentUri, null, null, null, "name ASC");
    }

    public static CursorLoader createScenesLoader(Context context, boolean isCloud) {
        return new CursorLoader(context, contentUri, null, "isCloud=?", new String[] { isCloud ? "1" : "0" }, "name ASC");
    }

    /**
     * Updates the row with the scene's server_id, or inserts one; the widget flag is left as it is.
     */
    public static void save(Scene scene) {
        ContentValues values = new ContentValues();
        values.put("server_id", scene.key);
        values.put("name", scene.label);
        values.put("elan_ip", scene.gatewayMac);
        values.put("elan_mac", scene.mac);
        values.put("isCloud", scene.isCloud);
        values.put("address", scene.index);
        values.put("scene_id", scene.sceneId);
        // A null icon is stored as 0, the first ordinal.
        values.put("icon_type", scene.icon != null ? scene.icon.ordinal() : 0);
        values.put("actions", DeviceContract.serialize(scene.actions));
        ContentResolver cr = Application.getAppContentResolver();
        // update returns the number of rows changed; 0 means no row has this server_id, so a new
        // one is inserted. isWidget is never put here, so an existing row keeps its flag.
        if (cr.update(contentUri, values, "server_id=?", new String[] { scene.key }) == 0) {
            cr.insert(contentUri, values);
        }
    }

    /**
     * rowId is the table _id, which fromCursor stores in Scene.timestamp.
     */
    public static void setWidget(boolean isWidget, long rowId) {
        ContentValues values = new ContentValues();
        values.put("isWidget", isWidget);
        Application.getAppContentResolver().update(contentUri, values, _ID + "=?", new String[] { String.valueOf(rowId) });
    }

    public static void deleteScene(String key) {
        Application.getAppContentResolver().delete(contentUri, "server_id=?", new String[] { key });
    }

    public static void deleteScene(int sceneId, String mac) {
        // Matches by scene number and MAC together, since the same scene number can exist on
        // several boxes.
        Application.getAppContentResolver().delete(contentUri, "scene_id=? AND elan_mac=?",
                new String[] { String.valueOf(sceneId), mac });
    }

    public static void deleteByCloudFlag(boolean isCloud) {
        Application.getAppContentResolver().delete(contentUri, "isCloud=?", new String[] { isCloud ? "1" : "0" });
    }

    public static void deleteByElanMac(String mac) {
        Application.getAppContentResolver().delete(contentUri, "elan_mac=?", new String[] { mac });
    }

    /**
     * Deletes the local scenes whose server_id is not listed.
     */
    public static void deleteExcept(ArrayList<String> keys) {
        deleteExcept("isCloud=0", keys);
    }

    public static void deleteCloudExcept(ArrayList<Scene> scenes) {
        ArrayList<String> keys = new ArrayList<>();
        for (Scene s : scenes) keys.add(s.key);
        deleteExcept("isCloud=1", keys);
    }

    private static void deleteExcept(String selection, ArrayList<String> keys) {
        // Example: keys a and b give "isCloud=0 AND server_id!=? AND server_id!=?" with those two
        // args. An empty list deletes every row with that flag, and rows with a NULL server_id are
        // never deleted, because != against NULL is not true in SQL.
        for (int i = 0; i < keys.size(); i++) selection += " AND server_id!=?";
        Application.getAppContentResolver().delete(contentUri, selection, keys.toArray(new String[] {}));
    }
}
