/*
 * Background loader that reads one device row, chosen by server_id, from the devices URI of
 * DeviceContract and delivers it as a Device2. The latest cursor stays open in a field with a
 * ForceLoadContentObserver registered on it, so a change to the data triggers a new load.
 * releaseCursor closes that cursor and clears the cached device. getDeviceIds is a separate
 * synchronous query over all device rows.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.soldatra.clicksmartapp.model.Device2;

public class DeviceLoader extends AsyncTaskLoader<Object> {

	/**
	 * Registered on each new cursor in queryDevice; a content change on it forces a new load.
	 */
	final ForceLoadContentObserver observer = new ForceLoadContentObserver();

	private String serverId;
	private Cursor cursor;
	private Device2 device;

	public DeviceLoader(Context context, String serverId) {
		super(context);
		this.serverId = serverId;
	}

	public Device2 queryDevice() {
		// The previous load's cursor is closed and its device dropped, so a row that is gone
		// gives null.
		releaseCursor();
		String[] deviceProjection = getProjection();
		cursor = getContext().getContentResolver().query(DeviceContract.devicesUri, deviceProjection, "server_id=?", new String[] { serverId }, null);
		cursor.registerContentObserver(observer);

		// Only the first matching row is used; with no match device stays null.
		if (cursor.moveToFirst()) {
			device = DeviceContract.cursorToDevice(cursor);
		}
		return device;
	}

    /**
     * Collects the "id" of every entry in heatingDevices and then coolingDevices for each
     * temperatureRegulationArea row. Duplicates are kept.
     */
    public List<String> getDeviceIds() {
        // A null projection returns every column of every device row; rows are filtered by type
        // inside the loop.
        Cursor cursor = getContext().getContentResolver().query(DeviceContract.devicesUri, null, null, null, null);
        List<String> ids = new ArrayList<String>();

        if (cursor.moveToFirst()) {
            do {
                if (cursor.getString(cursor.getColumnIndex("type")).equals(Device2.DeviceIcon.temperatureRegulationArea.getLabel())) {
                    Device2 device = DeviceContract.cursorToDevice(cursor);
                    JSONArray da = null;
                    // A JSON error ends parsing for this row only. Ids already added stay,
                    // coolingDevices is skipped if heatingDevices failed, and the loop goes on to
                    // the next row.
                    try {
                        da = new JSONArray(device.heatingDevices);
                        for (int j = 0; j < da.length(); j++) {
                            JSONObject dobj = da.getJSONObject(j);
                            ids.add(dobj.getString("id"));
                        }
                        da = new JSONArray(device.coolingDevices);
                        for (int j = 0; j < da.length(); j++) {
                            JSONObject dobj = da.getJSONObject(j);
                            ids.add(dobj.getString("id"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ids;
    }

    @Override
    public Object loadInBackground() {
		return queryDevice();
	}

	protected String[] getProjection() {
		return new String[] { 
                "name",
                "type",
                "schedule",
                "holiday_schedule",
                "heatingDevices",
                "coolingDevices",
                "server_id",
                "product_type",
				"address",
                "state",
                "actions",
                "_id",
                "oldState",
                "styleControll",
                "temperatureSensor",
                "isCloud",
                "elan_mac" };
	}

	@Override
	public void deliverResult(Object data) {
		// After a reset the result is not kept and the cursor field is closed.
		if (isReset()) {
			releaseCursor();
		} else {
			Device2 oldDevice = device;
			device = (Device2) data;
			if (isStarted()) {
				super.deliverResult(data);
			}
			// When a different result replaces an earlier one, releaseCursor runs after delivery;
			// it closes the cursor field and sets device back to null.
			if (oldDevice != null && oldDevice != data) {
				releaseCursor();
			}
		}
	}

	@Override
	protected void onStartLoading() {
		// A cached device is delivered at once, so a restarted loader shows data before any new
		// query.
		if (device != null) {
			deliverResult(device);
		}
		// A new query runs when a content change was recorded while stopped, or when nothing is
		// cached.
		if (takeContentChanged() || device == null) {
			forceLoad();
		}
	}

	@Override
	public void onCanceled(Object device) {
		releaseCursor();
	}

	@Override
	protected void onReset() {
		j();
		if (device != null) {
			releaseCursor();
		}
		device = null;
	}

	/**
	 * Clearing device as well means the next onStartLoading queries again.
	 */
	protected void releaseCursor() {
		if (cursor != null) {
			cursor.close();
		}
		device = null;
	}
}
