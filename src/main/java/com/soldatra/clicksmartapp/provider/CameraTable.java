/*
 * Stores and reads camera entries through the app's content provider at the cameras URI, mapping
 * each CameraDevice field onto a table column. insertCamera and readCamera use the same
 * field-to-column pairing in opposite directions, so a change to one has to be made in the other.
 * createLoader and getAllCameras both sort on the name column, which holds CameraDevice.title.
 * count and getAllCameras go through the application-wide content resolver, while insertCamera and
 * deleteCamera take a resolver from the caller.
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
import com.soldatra.clicksmartapp.model.CameraDevice;

import java.util.ArrayList;
import java.util.List;

public class CameraTable implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.authority + "/cameras");

    /**
     * Loads every column of every camera row; callers turn each row into a CameraDevice with
     * readCamera.
     */
    public static CursorLoader createLoader(Context context) {
        return new CursorLoader(context, CONTENT_URI, null, null, null, "name ASC");
    }

    public static void insertCamera(ContentResolver mContentResolver, CameraDevice cameraDevice) {
        ContentValues values = new ContentValues();

        // Each column is paired with a CameraDevice field of another name, for example the
        // password column holds model and the down column holds password; readCamera reads them
        // back with the same pairing.
        values.put("video", cameraDevice.location);
        values.put("name", cameraDevice.title);
        values.put("user_name", cameraDevice.deviceId);
        values.put("password", cameraDevice.model);
        values.put("left", cameraDevice.host);
        values.put("right", cameraDevice.user);
        values.put("down", cameraDevice.password);
        values.put("up", cameraDevice.path);
        values.put("zoom_in", cameraDevice.url);
        values.put("zoom_out", cameraDevice.token);
        values.put("rawUrl", cameraDevice.label);
        // readCamera restores this with CameraType.valueOf, so the stored text has to match an
        // enum constant name or reading the row throws IllegalArgumentException.
        values.put("type", cameraDevice.cameraType.toString());
        values.put("audio", cameraDevice.streamUrl);

        // A non-zero lastUpdated is written as the row id, so re-inserting a camera read earlier
        // keeps its id; zero leaves the id to the provider.
        if (cameraDevice.lastUpdated != 0) {
            values.put("_id", cameraDevice.lastUpdated);
        }

        mContentResolver.insert(CONTENT_URI, values);
    }

    /**
     * Deletes a single camera.
     */
    public static void deleteCamera(long id, ContentResolver resolver) {
        resolver.delete(CONTENT_URI, "_id=?", new String[]{String.valueOf(id)});
    }

    public static CameraDevice readCamera(Cursor cursor) {
        CameraDevice cam = new CameraDevice();
        cam.title = cursor.getString(cursor.getColumnIndex("name"));
        cam.deviceId = cursor.getString(cursor.getColumnIndex("user_name"));
        cam.model = cursor.getString(cursor.getColumnIndex("password"));
        cam.location = cursor.getString(cursor.getColumnIndex("video"));
        cam.streamUrl = cursor.getString(cursor.getColumnIndex("audio"));
        cam.host = cursor.getString(cursor.getColumnIndex("left"));
        cam.user = cursor.getString(cursor.getColumnIndex("right"));
        cam.path = cursor.getString(cursor.getColumnIndex("up"));
        cam.password = cursor.getString(cursor.getColumnIndex("down"));
        cam.url = cursor.getString(cursor.getColumnIndex("zoom_in"));
        cam.token = cursor.getString(cursor.getColumnIndex("zoom_out"));
        // The row id comes back into lastUpdated, the same field insertCamera writes to _id.
        cam.lastUpdated = cursor.getLong(cursor.getColumnIndex("_id"));
        cam.label = cursor.getString(cursor.getColumnIndex("rawUrl"));
        String cameraType = cursor.getString(cursor.getColumnIndex("type"));
        cam.cameraType = CameraDevice.CameraType.valueOf(cameraType);
        return cam;
    }

    /**
     * Returns the number of cameras in this table.
     */
    public static int count() {
        // The projection asks for one aggregate count(*) column, so the total sits at column index
        // 0 of the first row, and no row gives 0.
        Cursor cursor =
                Application.getAppContentResolver().query(CONTENT_URI,
                        new String[]{"count(*) AS count"}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static List<CameraDevice> getAllCameras() {
        List<CameraDevice> list = new ArrayList<CameraDevice>();
        // Rows are read in ascending name order and the cursor is closed after the last one.
        Cursor cursor = Application.getAppContentResolver().query(CONTENT_URI, null, null, null, "name ASC");
        while (cursor.moveToNext()) {
            list.add(readCamera(cursor));
        }
        cursor.close();
        return list;
    }

}
