/*
 * Keeps a list of device type names in the deviceTypes table of DatabaseProvider. addIfAbsent
 * inserts a name only after existsByName finds no row holding it. getAllNames reads every name
 * into an array, and the delete methods clear the table or prune it to a given set of names.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.soldatra.clicksmartapp.common.Application;

import java.util.ArrayList;

public class DeviceTypeTable implements BaseColumns {
	public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/deviceTypes");

	public static void deleteAll() {
		Application.getAppContentResolver().delete(contentUri, null, null);
	}

	public static void addIfAbsent(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		if (!existsByName(String.valueOf(name))) {
			Application.getAppContentResolver().insert(contentUri, values);
		}
	}

	private static boolean existsByName(String name) {

		Cursor cursor = Application.getAppContentResolver().query(contentUri, new String[] { "name" },
				"name=?", new String[] { name }, null);
		try {

			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	public static String[] getAllNames() {
		Cursor cursor = Application.getAppContentResolver().query(contentUri,
				new String[] { "name" }, null, null, null);
		// The array is sized from the row count, and each name is stored at its cursor position,
		// so the array follows the provider's default row order.
		String[] rtn = new String[cursor.getCount()];
		try {

			if (cursor.moveToFirst()) {
				do {
					rtn[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex("name"));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return rtn;
	}

	public static void deleteNamesExcept(ArrayList<String> ids) {

		String selection = "";
		// One "name!=?" clause per kept name, joined by AND with the trailing AND cut off; e.g.
		// ["a","b"] gives "name!=? AND name!=?" with the two names as arguments. An empty list
		// leaves the selection empty.
		for (int i = 0, e = ids.size(); i < e; i++) {
			selection += "name!=? AND ";
		}
		if (selection.contains(" AND ")) {
			selection = selection.substring(0, selection.lastIndexOf(" AND "));
		}

		Application.getAppContentResolver().delete(contentUri, selection, ids.toArray(new String[] {}));

	}
}
