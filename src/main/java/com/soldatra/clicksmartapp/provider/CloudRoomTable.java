/*
 * Static helpers over the cloud_rooms content URI of DatabaseProvider: a loader, a lookup by name
 * and MAC, a filtered full list and deletes. Each read goes through fromCursor. It puts position,
 * name, server_id and mac_address into the code, label, description and hint fields of
 * ControlInfo, and turns type into a Room.RoomType. getAll keeps only rooms whose MAC address
 * CloudDeviceTable reports as selected.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.model.ControlInfo;
import com.soldatra.clicksmartapp.model.Room;

import java.util.ArrayList;
import java.util.List;

public class CloudRoomTable implements BaseColumns {

	public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/cloud_rooms");

	public static CursorLoader createLoader(Context context) {
		String[] projection = new String[] {
				"_id",
				"name",
				"position",
				"mac_address",
				"type",
				"server_id",
		};
		// Rooms are ordered by position, then by MAC address among equal positions; getAll uses
		// the same order.
		return new CursorLoader(context, contentUri, projection, null, null, "position ASC, mac_address");
	}

	public static ControlInfo findByNameAndMac(String name, String macAddress) {
		ControlInfo rtn = null;

		String[] projection = new String[] {
				"_id",
				"name",
				"position",
				"mac_address",
				"type",
				"server_id",
		};

		Cursor cursor = Application.getAppContentResolver().query(contentUri, projection,
				"name =? AND mac_address =?", new String[] { name, macAddress },
				null);
		if (cursor != null) {
			// The loop reads every match, so when several rows share the name and MAC the last one
			// read is returned; no match, or a null cursor, gives null.
			while (cursor.moveToNext()) {
				rtn = fromCursor(cursor);
			}
			cursor.close();
		}

		return rtn;
	}

	public static List<ControlInfo> getAll() {

		List<ControlInfo> rooms = new ArrayList<ControlInfo>();

		String[] projection = new String[] {
				"_id",
				"name",
				"position",
				"mac_address",
				"type",
				"server_id",
		};

		Cursor cursor = Application.getAppContentResolver().query(contentUri, projection, null, null, "position ASC, mac_address");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ControlInfo c = fromCursor(cursor);
				// hint holds the row's mac_address, so the selection check is made per controller
				// MAC.
				if (CloudDeviceTable.isDeviceSelected(c.hint)) {
					rooms.add(c);
				}
			}
			cursor.close();
		}

		return rooms;
	}

	public static ControlInfo fromCursor(Cursor cursor) {
		ControlInfo rm = new ControlInfo();
		rm.code = cursor.getInt(cursor.getColumnIndex("position"));
		rm.label = cursor.getString(cursor.getColumnIndex("name"));
		rm.description = cursor.getString(cursor.getColumnIndex("server_id"));
		rm.hint = cursor.getString(cursor.getColumnIndex("mac_address"));
		rm.valueType = Room.RoomType.fromLabel(cursor.getString(cursor.getColumnIndex("type")));
		return rm;
	}

	public static void deleteByMac(String macAddress) {
		Application.getAppContentResolver().delete(contentUri, "mac_address =?", new String[] { macAddress });
	}

	public static void deleteAll() {
		Application.getAppContentResolver().delete(contentUri, null, null);
	}
}
