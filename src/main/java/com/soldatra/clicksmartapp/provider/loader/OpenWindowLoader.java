/*
 * Loads the device for serverId through DeviceLoader's queryDevice and returns it. Alongside that,
 * it fills three public fields as side results: whether the device has an open-window state,
 * whether that state is active, and which of its heating devices accept an open-window sensitivity
 * action.
 */
package com.soldatra.clicksmartapp.provider.loader;

import android.content.Context;

import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.DeviceLoader;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a heating device like DeviceLoader, plus its open-window state and the devices of its
 * heating list that take an open-window sensitivity.
 */
public class OpenWindowLoader extends DeviceLoader {
	public boolean tracking;
	public boolean windowOpen;
	public List<Device2> devices = new ArrayList<>();

	public OpenWindowLoader(Context context, String serverId) {
		super(context, serverId);
	}

	@Override
	public Object loadInBackground() {
		Device2 device = queryDevice();
		// Collected in a local list and assigned to devices only at the end, so devices is
		// replaced in one step; a null device leaves it empty.
		List<Device2> found = new ArrayList<>();
		if (device != null) {
			DeviceDatapoint state = device.getStateByType(DeviceDatapoint.DataType.openWindow);
			tracking = state != null;
			windowOpen = state != null && state.active;
			try {
				JSONArray heating = new JSONArray(device.heatingDevices);
				for (int i = 0; i < heating.length(); i++) {
					// Each entry of heatingDevices is an object whose "id" is a server id; ids
					// that are not found, and devices without that action, are skipped.
					Device2 d = DeviceContract.findByServerId(heating.getJSONObject(i).getString("id"));
					if (d != null && d.actions != null && d.getActionByType(CameraParam.ParamAction.openWindowSensitivity) != null) found.add(d);
				}
			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}
		}
		devices = found;
		return device;
	}
}
