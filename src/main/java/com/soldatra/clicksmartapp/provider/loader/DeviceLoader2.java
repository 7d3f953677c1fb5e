/*
 * Queries every column of the devices table, sorted by name ascending, on a background thread each
 * time the loader starts, and hands back the cursor wrapped as a DeviceRow.
 */
package com.soldatra.clicksmartapp.provider.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.v4.content.AsyncTaskLoader;

import com.soldatra.clicksmartapp.provider.DeviceContract;

/**
 * All stored devices, by name, as rows for DeviceContract.cursorToDevice. The receiver closes the
 * rows.
 */
public class DeviceLoader2 extends AsyncTaskLoader<DeviceLoader2.DeviceRow> {

	/**
	 * Adds nothing to CursorWrapper; it only gives the loader a result type of its own.
	 */
	public static class DeviceRow extends CursorWrapper {
		DeviceRow(Cursor cursor) {
			super(cursor);
		}
	}

	public DeviceLoader2(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public DeviceRow loadInBackground() {
		return new DeviceRow(getContext().getContentResolver().query(DeviceContract.devicesUri, null, null, null, "name ASC"));
	}
}
