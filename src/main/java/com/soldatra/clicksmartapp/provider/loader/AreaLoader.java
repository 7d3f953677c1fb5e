package com.soldatra.clicksmartapp.provider.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.provider.DeviceContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices of the area's eLAN that can heat or cool it: all but the area itself and other
 * temperature regulation areas.
 */
public class AreaLoader extends AsyncTaskLoader<List<Device2>> {
	private final String deviceId;
	private final String sourceId;

	public AreaLoader(Context context, String deviceId, String sourceId) {
		super(context);
		this.deviceId = deviceId;
		this.sourceId = sourceId;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public List<Device2> loadInBackground() {
		List<Device2> rtn = new ArrayList<>();
		for (Device2 d : DeviceContract.getDevicesByElanIp(sourceId)) {
			if (!d.deviceId.equals(deviceId) && d.icon != Device2.DeviceIcon.temperatureRegulationArea) rtn.add(d);
		}
		return rtn;
	}
}
