/*
 * Maps rows behind the rooms content URI to Room objects and back, through the app-wide content
 * resolver. The loaders and query helpers use the same column projection, and readRoom turns each
 * row into a Room, so a column added to the projections must also be read there. readRooms and
 * getAllRooms drop cloud rooms whose MAC is not the selected one. save upserts keyed on server_id,
 * and the delete helpers prune rows by cloud flag, MAC, id or id list.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.model.Room;

import java.util.ArrayList;
import java.util.List;

public class RoomContract implements BaseColumns {

    /**
     * Every query, update and delete in this class targets this one URI, built from the
     * DatabaseProvider authority.
     */
    public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority +
            "/rooms");

    /**
     * Loader for rooms whose elan_type is anything other than "ir", sorted by name, so that
     * readRooms or readRoom can consume its cursor.
     */
    public static android.support.v4.content.CursorLoader getNonIrRoomsLoader(Context context) {
        String[] projection = new String[]{
                BaseColumns._ID,
                "name",
                "server_id",
                "floorplan",
                "type",
                "floorplan",
                "temp_source",
                "elanIp",
                "elan_type",
                "isCloud",
                "elan_mac"
        };

        return new android.support.v4.content.CursorLoader(context, contentUri, projection,
                "elan_type!=?", new String[]{ "ir" },
                "name ASC");
    }

    /**
     * Same projection and name ordering as the non-IR loader, but with no selection, so every row
     * is returned.
     */
    public static android.support.v4.content.CursorLoader getAllRoomsLoader(Context context) {
        String[] projection = new String[]{
                BaseColumns._ID,
                "name",
                "server_id",
                "floorplan",
                "type",
                "floorplan",
                "temp_source",
                "elanIp",
                "elan_type",
                "isCloud",
                "elan_mac"
        };

        return new android.support.v4.content.CursorLoader(context, contentUri, projection,
                null, null, "name ASC");
    }

    /**
     * Consumes and closes the cursor. Rooms flagged as cloud (isLoaded, read from isCloud) are
     * kept only when ElanTable accepts their elan_mac value; other rooms are always kept. An
     * exception during iteration is printed, and the rooms read so far are returned.
     */
    public static List<Room> readRooms(Cursor cursor) {
        List<Room> items = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                Room room = readRoom(cursor);

                if (room.isLoaded) {
                    if (ElanTable.isSelectedCloudMac(room.floor)) {
                        items.add(room);
                    }
                } else {
                    items.add(room);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return items;
    }

    /**
     * Synchronous counterpart of getAllRoomsLoader followed by readRooms: same projection,
     * ordering and cloud-MAC filtering, but an exception while reading propagates instead of being
     * printed.
     */
    public static List<Room> getAllRooms() {
        List<Room> items = new ArrayList<>();

        String[] projection = new String[]{
                BaseColumns._ID,
                "name",
                "server_id",
                "floorplan",
                "type",
                "floorplan",
                "temp_source",
                "elanIp",
                "elan_type",
                "isCloud",
                "elan_mac"
        };

        Cursor cursor = Application.getAppContentResolver().query(contentUri, projection, null,
                null, "name ASC");

        while (cursor.moveToNext()) {
            Room room = readRoom(cursor);

            if (room.isLoaded) {
                if (ElanTable.isSelectedCloudMac(room.floor)) {
                    items.add(room);
                }
            } else {
                items.add(room);
            }
        }

        cursor.close();

        return items;
    }

    /**
     * Returns every room whose elanIp equals ip, sorted by name, without the cloud-MAC filter used
     * by getAllRooms; an unmatched ip gives an empty list.
     */
    public static List<Room> getRoomsByElanIp(String ip) {
        List<Room> items = new ArrayList<>();

        String[] projection = new String[]{
                BaseColumns._ID,
                "name",
                "server_id",
                "floorplan",
                "type",
                "floorplan",
                "temp_source",
                "elanIp",
                "elan_type",
                "isCloud",
                "elan_mac"
        };

        Cursor cursor = Application.getAppContentResolver().query(contentUri, projection,
                "elanIp=?", new String[]{ ip },
                "name ASC");

        while (cursor.moveToNext()) {
            Room room = readRoom(cursor);
            items.add(room);
        }

        cursor.close();

        return items;
    }

    /**
     * The loop overwrites room on each row, so if several rows share a server_id the last one
     * returned wins; null means no row matched.
     */
    public static Room getRoomByServerId(String serverId) {
        Room room = null;

        String[] projection = new String[]{
                BaseColumns._ID,
                "name",
                "server_id",
                "floorplan",
                "type",
                "floorplan",
                "temp_source",
                "elanIp",
                "elan_type",
                "isCloud",
                "elan_mac"
        };

        Cursor cursor = Application.getAppContentResolver().query(contentUri, projection,
                "server_id=?", new String[]{ serverId }, null);

        while (cursor.moveToNext()) {
            room = readRoom(cursor);
        }

        cursor.close();

        return room;
    }

    /**
     * Reads the row at the cursor's current position without moving it. name, server_id, type,
     * floorplan, temp_source and isCloud are read unconditionally. elanIp, elan_type and elan_mac
     * are first checked for presence, so a cursor lacking them leaves those fields unset.
     */
    public static Room readRoom(Cursor cursor) {
        Room room = new Room();
        room.label = cursor.getString(cursor.getColumnIndex("name"));
        room.key = cursor.getString(cursor.getColumnIndex(
                "server_id"));
        room.type = Room.RoomType.fromLabel(cursor.getString(
                cursor.getColumnIndex("type")));
        room.floorplanImage = cursor.getString(
                cursor.getColumnIndex("floorplan"));
        room.roomId = cursor.getLong(cursor.getColumnIndex(
                "temp_source"));
        // Any positive stored value counts as true, which matches the 1/0 values that
        // deleteByCloudFlag selects on.
        room.isLoaded = cursor.getInt(cursor.getColumnIndex(
                "isCloud")) > 0;

        if (cursor.getColumnIndex(
                "elanIp") != -1) {
            room.ownerId = cursor.getString(cursor.getColumnIndex(
                    "elanIp"));
        }

        if (cursor.getColumnIndex(
                "elan_type") != -1) {
            room.protocol = cursor.getString(cursor.getColumnIndex(
                    "elan_type"));
        }

        if (cursor.getColumnIndex(
                "elan_mac") != -1) {
            room.floor = cursor.getString(cursor.getColumnIndex(
                    "elan_mac"));
        }

        return room;
    }

    /**
     * Sets temp_source on the room whose server_id equals roomId; a later save of that room resets
     * it to 0.
     */
    public static void updateTempSource(long tempSceneId, String roomId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("temp_source", tempSceneId);

        Application.getAppContentResolver().update(contentUri, contentValues,
                "server_id=?", new String[]{ roomId });
    }

    /**
     * Upsert keyed on server_id: existsByServerId decides between update and insert.
     */
    public static void save(Room room) {
        ContentValues values = new ContentValues();
        values.put("name", room.label);
        values.put("server_id", room.key);
        values.put("type", room.type.getLabel());
        values.put("floorplan", room.floorplanImage);
        // temp_source is always written as 0 here, which discards any value stored through
        // updateTempSource.
        values.put("temp_source", 0);
        values.put("elanIp", room.ownerId);
        values.put("isCloud", room.isLoaded);

        // elan_type and elan_mac are put only when non-null, so an update keeps the stored values
        // instead of clearing them.
        if (room.protocol != null) {
            values.put("elan_type", room.protocol);
        }

        if (room.floor != null) {
            values.put("elan_mac", room.floor);
        }

        if (existsByServerId(room.key)) {
            Application.getAppContentResolver().update(contentUri, values,
                    "server_id=?", new String[]{ String.valueOf(room.key) });
        } else {
            Application.getAppContentResolver().insert(contentUri, values);
        }
    }

    public static void deleteAll() {
        Application.getAppContentResolver().delete(contentUri, null, null);
    }

    /**
     * The flag is written into the selection as a literal 1 or 0; for example, true deletes the
     * rows where isCloud=1.
     */
    public static void deleteByCloudFlag(boolean isCloud) {
        Application.getAppContentResolver().delete(contentUri,
                "isCloud=" + (isCloud ? "1" : "0"), null);
    }

    public static void deleteByServerId(String serverId) {
        Application.getAppContentResolver().delete(contentUri,
                "server_id=?", new String[] {serverId});
    }

    /**
     * Removes only the cloud rooms with the given elan_mac; non-cloud rooms with the same elan_mac
     * stay.
     */
    public static void deleteCloudByElanMac(String mac) {
        Application.getAppContentResolver().delete(contentUri,
                "elan_mac=? AND isCloud=1",
                new String[] {mac});
    }

    /**
     * The projection is a single aggregate column, so column 0 of the first row holds the total.
     */
    public static int getCount() {
        String[] projection = new String[]{
                "count(*) AS count"
        };

        int count = 0;

        Cursor cursor = Application.getAppContentResolver().query(contentUri, projection, null,
                null, null);
        try {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } finally {
            cursor.close();
        }

        return count;
    }

    /**
     * True when at least one row has this server_id; moveToFirst returns false on an empty cursor.
     */
    private static boolean existsByServerId(String serverId) {
        boolean exists = false;

        String[] projection = new String[]{
                "server_id"
        };

        Cursor cursor = Application.getAppContentResolver().query(contentUri, projection,
                "server_id=?", new String[]{ String.valueOf(serverId) },
                null);

        try {
            exists = cursor.moveToFirst();
        } finally {
            cursor.close();
        }

        return exists;
    }

    /**
     * Builds one server_id!=? clause per id, joined by AND. For example, ["a","b"] gives
     * "server_id!=? AND server_id!=?" with args a and b, so only rooms outside the list are
     * deleted.
     */
    public static void deleteExceptServerIds(ArrayList<String> serverIds) {
        String selection = "";
        String[] selectionArgs = new String[serverIds.size()];
        int count = serverIds.size();
        for (int i = 0; i < count; ++i) {
            selection += "server_id!=? AND ";
            selectionArgs[i] = serverIds.get(i);
        }

        // Strips the trailing " AND " left by the loop. With an empty list, the selection stays an
        // empty string and selectionArgs is empty.
        if (selection.contains(" AND ")) {
            selection = selection.substring(0, selection.lastIndexOf(" AND "));
        }

        Application.getAppContentResolver().delete(contentUri, selection, selectionArgs);
    }
}
