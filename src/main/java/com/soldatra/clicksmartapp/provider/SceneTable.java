/*
 * Reads and updates scene rows in the cloud_scenes table of DatabaseProvider, mapping each row to
 * a Config. getScenes returns only rows flagged isWidget, and setWidget changes that flag for one
 * row by its _id.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.model.Config;
import com.soldatra.clicksmartapp.model.ConfigItem;

public class SceneTable implements BaseColumns {
    public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/cloud_scenes");

    public static Config[] getScenes(ContentResolver cr) {
	String[] projection = new String[] { "position", "name",
		"address", "icon_type", "mac_address",
		"isWidget", BaseColumns._ID, "actions" };

	// Only widget scenes are read, and each goes into the array slot that matches its cursor
	// position.
	Cursor c = cr.query(SceneTable.contentUri, null, "isWidget=1", null, null);
	Config[] rtn = new Config[c.getCount()];
	if (c.moveToFirst()) {
	    do {
		int rowIndex = c.getPosition();
		rtn[rowIndex] = SceneTable.fromCursor(c);
	    } while (c.moveToNext());
	}
	c.close();

	return rtn;
    }

    public static Config fromCursor(Cursor cursor) {
	Config rm = new Config();
	// Config fields carry scene data: position goes to version, mac_address to unit, address to
	// minValue, icon_type to maxValue, isWidget to enabled and _id to address.
	rm.version = cursor.getInt(cursor.getColumnIndex("position"));
	rm.label = cursor.getString(cursor.getColumnIndex("name"));
	rm.unit = cursor.getString(cursor.getColumnIndex("mac_address"));
	rm.minValue = cursor.getInt(cursor.getColumnIndex("address"));
	rm.maxValue = cursor.getInt(cursor.getColumnIndex("icon_type"));
	rm.enabled = cursor.getInt(cursor.getColumnIndex("isWidget")) > 0;
	// The actions blob is turned back into a ConfigItem array by DeviceContract.deserialize.
	rm.items = (ConfigItem[]) (ConfigItem[]) DeviceContract.deserialize(cursor.getBlob(cursor.getColumnIndex("actions")));

	// _id is optional, so cursors without it still map; address then keeps the Config default.
	if (cursor.getColumnIndex(BaseColumns._ID) != -1) {
	    rm.address = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
	}
	return rm;
    }

    public static void deleteAll() {
	Application.getAppContentResolver().delete(contentUri, null, null);
    }

    public static void setWidget(final boolean isWidget, long rowId) {
		updateWidget(isWidget, rowId);
    }

    private static void updateWidget(boolean isWidget, long rowId) {
	ContentValues contentValues = new ContentValues();
	contentValues.put("isWidget", isWidget);
	// The row id is a long joined into the selection text, so no selection arguments are passed.
	Application.getAppContentResolver().update(contentUri, contentValues, BaseColumns._ID + "=" + rowId, null);
    }
}
