package com.soldatra.clicksmartapp.devices;

import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.x;
import android.view.View;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.heating.valve.HeatValveDialog;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.provider.DeviceContract;

public class ActivityActionDevices extends ServiceActivity {
	private Device2 device;
	private m fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Application.lockOrientation(this);
		setContentView(R.layout.activity_action_device);

		// The "batteryList" extra is checked first, so when it is present any "deviceId" extra is
		// ignored.
		if (getIntent().hasExtra("batteryList")) {
			fragment = BatteryListFragment.R();

			if (fragment != null) {
				x ft = e().a();
				ft.b(R.id.fragDevice, fragment);
				ft.b();
			} else {
				finish();
			}
		} else {
			device = DeviceContract.findByServerId(getIntent().getStringExtra("deviceId"));

			// The command type picks which screen is shown. Each case needs a matching newInstance
			// factory that takes the device.
			// A "Nilan" climate unit is not routed by its command type: its "on" action would make
			// it a switch.
			switch ("Nilan".equals(device.type) ? Device2.DeviceType.noAction : Device2.getCommandType(device)) {
			case white:
				fragment = WhiteDeviceFragment.newInstance(device);
				break;
			case rgb:
				fragment = ColorPickerFragment.newInstance(device);
				break;
			case heatCollArea:
				fragment = HeatModeFragment.newInstance(device);
				break;
			case heatThermoVentil:
				fragment = HeatValveDialog.newInstance(device);
				break;
			case integer:
				fragment = LightPickerDialog.newInstance(device);
				break;
			case shutters:
				fragment = ShuttersFragment.newInstance(device);
				break;
			case bool:
				fragment = BoolDeviceDialog.newInstance(device);
				break;
			case gate:
				fragment = GateFragment.newInstance(device);
				break;
			case detector:
				fragment = AlarmFragment.newInstance(device);
				break;
			// Only type "Nilan" gets a screen here. Any other type leaves the fragment null, and
			// the activity then closes.
			default:
				if (device.type.equals("Nilan")){
					fragment = ClimateFragment.newInstance(device);
				}else {
					fragment = null;
				}
			}

			// A device with no states is not shown at all. The activity closes rather than open an
			// empty control.
			if (fragment != null && device.states != null) {
				x ft = e().a();
				ft.b(R.id.fragDevice, fragment);
				ft.b();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.controlBoxLeft:
			finish();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Application.hideSystemUi(getWindow().getDecorView());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
