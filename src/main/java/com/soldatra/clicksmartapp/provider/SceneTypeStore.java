/*
 * Keeps the sceneTypes table as a set of names, always through the application content resolver at
 * contentUri. addIfAbsent looks a name up before inserting it, getAllNames reads the name of every
 * row, and deleteNamesExcept removes each row whose name is not in the given list.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.soldatra.clicksmartapp.common.Application;

import java.util.ArrayList;

/**
 * Names of the scene types, one row each in the sceneTypes table.
 */
public class SceneTypeStore implements BaseColumns {
	public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/sceneTypes");

	public static void addIfAbsent(String name) {
		// Only checks whether any row matches; the insert further down is a separate call made
		// after this cursor is closed.
		Cursor cursor = Application.getAppContentResolver().query(contentUri, new String[] { "name" },
				"name=?", new String[] { name }, null);
		try {
			if (cursor.moveToFirst()) return;
		} finally {
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("name", name);
		Application.getAppContentResolver().insert(contentUri, values);
	}

	public static String[] getAllNames() {
		Cursor cursor = Application.getAppContentResolver().query(contentUri,
				new String[] { "name" }, null, null, null);
		// The array is sized from the row count and filled by cursor position, so row 0 goes to
		// index 0 and an empty table gives an empty array.
		String[] rtn = new String[cursor.getCount()];
		try {
			while (cursor.moveToNext()) {
				rtn[cursor.getPosition()] = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return rtn;
	}

	public static void deleteNamesExcept(ArrayList<String> names) {
		String selection = "";
		// One "name!=?" per name, joined by AND and bound in list order: for ["a", "b"] the
		// selection is "name!=? AND name!=?" with the arguments a and b.
		for (int i = 0, e = names.size(); i < e; i++) {
			selection += (i > 0 ? " AND " : "") + "name!=?";
		}
		Application.getAppContentResolver().delete(contentUri, selection, names.toArray(new String[] {}));
	}
}
