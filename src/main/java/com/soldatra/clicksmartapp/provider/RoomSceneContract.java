/*
 * Loads the scenes placed in one room and converts each row to a SceneLocation. The loader
 * requests prefixed columns (rs., s., r.) that come back under the underscore aliases
 * readRoomScene reads, so the projection and the reader must change together.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.soldatra.clicksmartapp.model.SceneLocation;

public class RoomSceneContract implements BaseColumns {
    public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority +
            "/room_scenes");

    /**
     * Filters on the room id and orders the rows by scene name.
     */
    public static android.support.v4.content.CursorLoader getRoomSceneLoader(Context context,
                                                                             String roomId) {
        String colRoomId = "rs.id_room";

        String[] projection = {
                "s.elan_ip",
                "s.server_id",

                "r.name",

                "rs.id_room",
                "rs.id_scene",
                "rs.coordx",
                "rs.coordy"
        };

        String where = colRoomId + "=?";

        return new android.support.v4.content.CursorLoader(context, contentUri, projection, where,
                new String[]{ String.valueOf(roomId) }, "s.name");
    }

    public static SceneLocation readRoomScene(Cursor cursor) {
        SceneLocation roomScene = new SceneLocation();
        roomScene.timestamp = cursor.getColumnIndex(BaseColumns._ID);
        // Fields are reused for other data: name holds the room id, address the room name,
        // updatedAt the scene id, key the scene's server id and gatewayMac its elan_ip.
        roomScene.name = cursor.getString(
                cursor.getColumnIndex("rs_id_room"));
        roomScene.address = cursor.getString(
                cursor.getColumnIndex("r_name"));
        roomScene.updatedAt = cursor.getLong(
                cursor.getColumnIndex("rs_id_scene"));
        roomScene.latitude = cursor.getDouble(
                cursor.getColumnIndex("rs_coordx"));
        roomScene.longitude = cursor.getDouble(
                cursor.getColumnIndex("rs_coordy"));
        roomScene.key = cursor.getString(
                cursor.getColumnIndex("s_server_id"));
        roomScene.gatewayMac = cursor.getString(
                cursor.getColumnIndex("s_elan_ip"));
        return roomScene;
    }
}
