/*
 * Maps rows of the doorbell table of DatabaseProvider into DoorbellEntry objects and builds a
 * loader over them. fromCursor reads columns by index, so it relies on the column order of the
 * projection in createLoader.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import java.io.Serializable;

public class DoorbellTable implements BaseColumns {

	public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/doorbell");

	public static CursorLoader createLoader(Context context) {
		// fromCursor reads these by index: url at 0 through _id at 7, so the order here must not
		// change.
		String[] projection = new String[] { 
                "url",
				"name",
				"sipName",
                "type",
				"username",
				"password",
				"switchCode",
				"_id" };
		return new CursorLoader(context, contentUri, projection, null, null, null);
	}

	public static DoorbellTable.DoorbellEntry fromCursor(Cursor cursor) {
		DoorbellTable.DoorbellEntry rm = new DoorbellTable.DoorbellEntry();
		rm.url = cursor.getString(0);
		rm.name = cursor.getString(1);

		rm.sipName = cursor.getString(2);
		// type holds the ordinal of DoorbellBrand, e.g. 1 gives helios, so reordering the enum
		// changes what stored rows mean.
		rm.brand = DoorbellTable.DoorbellBrand.values()[cursor.getInt(3)];
		rm.username = cursor.getString(4);
		rm.password = cursor.getString(5);
		rm.switchCode = cursor.getString(6);
		rm.rowId = cursor.getInt(7);

		return rm;
	}

	public static class DoorbellEntry implements Serializable {

		public String url = "";
		public String name;
		public String sipName;
		public DoorbellBrand brand;

		public String username;
		public String password;
		public String switchCode;
		public int rowId;

		@Override
		public String toString() {

			return name;
		}
	}

	public enum DoorbellBrand {
		iHC, helios, dahua
	}
}
