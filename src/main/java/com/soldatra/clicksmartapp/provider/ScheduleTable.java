/*
 * Stores schedules in the deviceSchedule table of DatabaseProvider and maps rows to Schedule
 * objects. Rows are either local (isCloud=0, keyed by server_id and tagged with the controller IP
 * and MAC) or cloud (isCloud=1), and most delete methods are limited to one kind. fromCursor maps
 * rows for every read here and parses the stored modes, schedule and devices JSON through
 * Schedule. insert2 always adds a local row, while saveSchedule inserts or updates by server_id.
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
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Schedule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleTable implements BaseColumns {
	public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/deviceSchedule");
	public static String nameColumn = "name";
	public static String modesColumn = "modes";
	public static String serverIdColumn = "server_id";
	public static String scheduleColumn = "schedule";
	public static String typeColumn = "type";
	public static String devicesColumn = "devices";
	public static String elanIpColumn = "elanIP";

	public static Schedule fromCursor(Cursor cursor) {
		Schedule schedule = new Schedule();
		schedule.name = cursor.getString(cursor.getColumnIndex(nameColumn));
		schedule.scheduleId = cursor.getString(cursor.getColumnIndex(serverIdColumn));
		schedule.scheduleJson = cursor.getString(cursor.getColumnIndex(scheduleColumn));
		// type is stored as text and mapped through Device2.DeviceKind.fromTypeName; the parsers
		// below also receive it together with the cloud flag.
		schedule.type = Device2.DeviceKind.fromTypeName(cursor.getString(cursor.getColumnIndex(typeColumn)));
		schedule.cloud = cursor.getInt(cursor.getColumnIndex("isCloud")) > 0;
		schedule.position = cursor.getInt(cursor.getColumnIndex("position"));

		// elanIP and elan_mac are read only when the cursor has those columns.
		if (cursor.getColumnIndex(elanIpColumn) != -1) {
			schedule.elanIp = cursor.getString(cursor.getColumnIndex(elanIpColumn));
		}

		if (cursor.getColumnIndex("elan_mac") != -1) {
			schedule.elanMac = cursor.getString(cursor.getColumnIndex("elan_mac"));
		}


		// Any parse error is swallowed. The schedule keeps its plain fields and whichever of
		// modes, days and devices were set before the failure, in that order.
		try {
			schedule.modes = Schedule.parseModes(cursor.getString(cursor.getColumnIndex(modesColumn)),
					schedule.type, schedule.cloud);
			schedule.days = Schedule.parseSchedule(cursor.getString(cursor.getColumnIndex(scheduleColumn)),
					schedule.type, schedule.cloud);
			schedule.devices = Schedule.parseDevices(cursor.getString(cursor.getColumnIndex(devicesColumn)));
		} catch (Exception e) {
		}
		return schedule;
	}

	/**
	 * Expects label, modes, schedule, type and devices keys; a missing key throws JSONException
	 * before anything is written. elan_mac is stored only when given.
	 */
	public static void insert2(JSONObject schedule, String schId, String elanIP,String elanMac) throws JSONException {
		ContentValues values = new ContentValues();
		values.put(nameColumn, schedule.getString("label"));
		values.put(modesColumn, schedule.getJSONObject("modes").toString());
		values.put(scheduleColumn, schedule.getJSONObject("schedule").toString());
		values.put(serverIdColumn, schId);
		values.put(typeColumn, schedule.getString("type"));
		values.put(devicesColumn, schedule.getJSONArray("devices").toString());
		values.put(elanIpColumn, elanIP);
		values.put("isCloud", false);
		if(elanMac != null){
			values.put("elan_mac", elanMac);
		}

		Application.getAppContentResolver().insert(contentUri, values);
	}

	public static void saveSchedule(JSONObject schedule, Schedule scheduleEntry) throws JSONException {
		ContentValues values = new ContentValues();
		values.put(nameColumn, scheduleEntry.name);
		values.put(modesColumn, schedule.getJSONObject("modes").toString());
		values.put(scheduleColumn, schedule.getJSONObject("schedule").toString());
		values.put(serverIdColumn, scheduleEntry.scheduleId);
		// schedule_type takes precedence over type when both keys exist.
		if (schedule.has("schedule_type")) {
			values.put(typeColumn, schedule.getString("schedule_type"));
		} else {
			values.put(typeColumn, schedule.getString("type"));
		}
		values.put(devicesColumn, schedule.getJSONArray("devices").toString());
		values.put("isCloud", scheduleEntry.cloud);
		if(scheduleEntry.elanMac != null) {
			values.put("elan_mac", scheduleEntry.elanMac);
		}
		// Insert or update keyed on server_id; the existence check and the write are separate
		// resolver calls.
		if (!existsByServerId(scheduleEntry.scheduleId)) {
			Application.getAppContentResolver().insert(contentUri, values);
		} else {
			Application.getAppContentResolver().update(contentUri, values, serverIdColumn + "=?",
					new String[] { String.valueOf(scheduleEntry.scheduleId) });
		}
	}

	public static CursorLoader createLoader(Context context) {

		// All columns, sorted by schedule name.
		return new CursorLoader(context, contentUri, null, null, null, nameColumn + " ASC");
	}

	public static Schedule findByServerId(String serverId) {
		Schedule rtn = null;

		Cursor cursor = Application.getAppContentResolver().query(contentUri, null, serverIdColumn + "=?", new String[] { serverId }, null);
		try {
			// Only the first row for the server_id is mapped; null when there is none.
			if (cursor.moveToFirst()) {
				rtn = fromCursor(cursor);
			}
		} finally {
			cursor.close();
		}

		return rtn;
	}

	public static List<Device2> getAllDevices(ContentResolver cr) {
		List<Device2> rtn = new ArrayList<Device2>();
		List<Schedule> scheduleList = new ArrayList<Schedule>();
		// Schedules come sorted by name and their devices are flattened in that order. Schedules
		// without devices add nothing, and a device listed in two schedules appears twice.
		Cursor cursor = cr.query(contentUri, null, null, null, nameColumn + " ASC");

		while (cursor.moveToNext()) {
			Schedule schedule = fromCursor(cursor);
			scheduleList.add(schedule);
		}
		for (Schedule schedule : scheduleList) {
			if (schedule.devices == null || schedule.devices.length == 0) {
				continue;
			}
			for (Device2 device : schedule.devices) {
				rtn.add(device);
			}
		}
		cursor.close();

		return rtn;
	}

	private static boolean existsByServerId(String serverId) {

		Cursor cursor = Application.getAppContentResolver().query(contentUri, new String[] { serverIdColumn }, serverIdColumn + "=?",
				new String[] { String.valueOf(serverId) }, null);
		try {

			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	public static void deleteByCloudFlag(boolean isCloud) {
		// The flag goes into the selection as the literal 1 or 0.
		Application.getAppContentResolver().delete(contentUri, "isCloud=" + (isCloud ? "1" : "0"), null);
	}

	public static void deleteByElanMac(String elanMac) {
		// Only cloud rows for that controller MAC are removed; local rows with the same MAC stay.
		Application.getAppContentResolver().delete(contentUri, "elan_mac=? AND isCloud=1", new String[] { elanMac });
	}

	public static void deleteByServerId(String serverId) {
		Application.getAppContentResolver().delete(contentUri, serverIdColumn + "=?", new String[] { serverId });
	}

	public static void deleteByServerIdAndElanMac(String serverId, String elanMac) {
		Application.getAppContentResolver().delete(contentUri, serverIdColumn + "=? AND elan_mac=?", new String[] { serverId, elanMac });
	}

	public static List<Schedule> getAll() {
		List<Schedule> schedules = new ArrayList<Schedule>();
		Cursor cursor = Application.getAppContentResolver().query(contentUri, null, null, null, null);

		// A read error is printed and the schedules read so far are returned.
		try {
			while (cursor.moveToNext()) {
				Schedule schedule = fromCursor(cursor);
				schedules.add(schedule);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return schedules;
	}

	public static List<Schedule> getByElanMac(String elanMac) {
		List<Schedule> schedules = new ArrayList<Schedule>();
		Cursor cursor = Application.getAppContentResolver().query(contentUri, null, "elan_mac=?", new String[] { elanMac }, null);

		try {
			while (cursor.moveToNext()) {
				Schedule schedule = fromCursor(cursor);
				schedules.add(schedule);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return schedules;
	}

	public static void deleteLocalExcept(ArrayList<String> ids) {

		// One "server_id!=? AND isCloud=0" group per kept id, joined with AND and the last AND cut
		// off. E.g. ["7","9"] gives "server_id!=? AND isCloud=0 AND server_id!=? AND isCloud=0",
		// which deletes local rows with any other id. Cloud rows are never matched.
		String selection = "";
		for (int i = 0, e = ids.size(); i < e; i++) {
			selection += serverIdColumn + "!=? AND isCloud=0 AND ";
		}
		if (selection.contains(" AND ")) {
			selection = selection.substring(0, selection.lastIndexOf(" AND "));
		}
		// An empty list deletes every local row.
		if (ids.isEmpty()) {
			selection = "isCloud=0";
		}

		Application.getAppContentResolver().delete(contentUri, selection, ids.toArray(new String[] {}));

	}

	public static void deleteCloudExcept(List<Schedule> except) {

		List<String> selectionParts = new ArrayList<String>();

		// Arguments are added as name and MAC pairs, matching the two placeholders of each clause
		// below.
		for (Schedule r : except) {
			selectionParts.add(r.name);
			selectionParts.add(r.elanMac);
		}

		// one clause (with two placeholders) per kept schedule
		String selection = "";
		for (int i = 0, e = except.size(); i < e; i++) {
			selection += "((" + nameColumn + "!=? OR elan_mac!=?) AND isCloud=1) AND ";
		}
		// A cloud row is deleted only when, for every kept schedule, its name or its MAC differs,
		// so it survives if it matches any kept pair. E.g. one kept pair ("Living","AA") gives
		// "((name!=? OR elan_mac!=?) AND isCloud=1)".
		if (selection.contains(" AND ")) {
			selection = selection.substring(0, selection.lastIndexOf(" AND "));
		}
		// An empty list deletes every cloud row.
		if (except.isEmpty()) {
			selection = "isCloud=1";
		}

		Application.getAppContentResolver().delete(contentUri, selection, selectionParts.toArray(new String[] {}));

	}
}
