package com.soldatra.clicksmartapp.provider.loader;

import android.content.Context;

import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.DeviceLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a heating device like DeviceLoader, plus its open-window state and the window detectors on
 * the same eLAN.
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
		List<Device2> found = new ArrayList<>();
		if (device != null) {
			DeviceDatapoint state = device.getStateByType(DeviceDatapoint.DataType.openWindow);
			tracking = state != null;
			windowOpen = state != null && state.active;
			for (Device2 d : DeviceContract.getDevicesByElanIp(device.sourceId)) {
				if (d.icon == Device2.DeviceIcon.windowDetector) found.add(d);
			}
		}
		devices = found;
		return device;
	}
}
