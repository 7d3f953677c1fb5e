/*
 * Shows and controls one gate, either as a local Device2 read from its state datapoints or as a
 * cloud room Device read from its state channel; which one is chosen depends on whether a
 * "cloudRoomDevice" entry is present at creation. Incoming data for id 0 (local) or id 1 (cloud)
 * is copied into the gate fields, and the matching update method then repaints the state
 * indicators, the direction and sensor text and the battery warning. Button clicks send the
 * matching command through ApiClient for a local device, or as an encoded state-channel value for
 * a cloud device. The show steps must run in their set order, because later steps append to the
 * text and may replace images that earlier steps set.
 */
package com.soldatra.clicksmartapp.devices;

import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityMainTablet;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.CameraParam.ParamAction;
import com.soldatra.clicksmartapp.model.Channel;
import com.soldatra.clicksmartapp.model.Channel.ChannelType;
import com.soldatra.clicksmartapp.model.ControlState.ControlKind;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.model.PacketBits;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceLoader;
import com.soldatra.clicksmartapp.provider.SingleDeviceLoader;

import org.json.JSONObject;

public class GateFragment extends m implements z.a_2<Object>, View.OnClickListener {

	private Device cloudRoomDevice;
	private Device2 device;
	/**
	 * Position code shared by both data paths: 1 open, 2 interposition open, 3 interposition
	 * close, 4 closed; any other value leaves every indicator off.
	 */
	private int gateState;
	/**
	 * Raw text values from the local datapoints, such as "up"/"down" and "opened"/"closed"; only
	 * the local path uses these.
	 */
	private String direction, sensor;
	private View rootView;
	private TextView stateDirectionView;
	private boolean batteryOk = false, initialLoaded = false, whiteTheme = false;

	/**
	 * The arguments built here hold only the "device" key, so a fragment made this way always
	 * takes the local Device2 path.
	 */
	public static GateFragment newInstance(Device2 device) {
		GateFragment ret = new GateFragment();
		Bundle args = new Bundle();
		args.putSerializable("device", device);
		ret.g(args);
		return ret;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		// Only one of the two device fields is assigned here; the other stays null, and later code
		// checks cloudRoomDevice for null to pick the path.
		if (j().containsKey("cloudRoomDevice")) {
			cloudRoomDevice = (Device)j().getSerializable("cloudRoomDevice");
		} else {
			device = (Device2)j().getSerializable("device");
		}
	}
	
	@Override
	public View a(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		// The theme flag is read before inflating because the layout, the back button image and
		// every indicator drawable depend on it.
		whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
		// Heights above 508 dp get the plain layout and smaller ones get the _800dp variant; for
		// example, 600 dp uses fragment_gate_lomax and 480 dp uses fragment_gate_lomax_800dp.
		int resID = k().getResources().getConfiguration().screenHeightDp > 508 ?
				(whiteTheme ? R.layout.white_fragment_gate_lomax : R.layout.fragment_gate_lomax) :
				(whiteTheme ? R.layout.white_fragment_gate_lomax_800dp : R.layout.fragment_gate_lomax_800dp);

		rootView = inflater.inflate(resID, container, false);
		stateDirectionView = (TextView)rootView.findViewById(R.id.stateDirection);
		rootView.findViewById(R.id.stop).setOnClickListener(this);
		rootView.findViewById(R.id.open).setOnClickListener(this);
		rootView.findViewById(R.id.openBtn).setOnClickListener(this);
		rootView.findViewById(R.id.close).setOnClickListener(this);
		rootView.findViewById(R.id.closeBtn).setOnClickListener(this);
		rootView.findViewById(R.id.interpositionOpen).setOnClickListener(this);
		rootView.findViewById(R.id.interpositionClose).setOnClickListener(this);

		setupBackButton(rootView, R.string.back);
		return rootView;
	}
	
	@Override
	public void u() {
		super.u();
		// The screen is repainted at once from the object already held, then id 0 or id 1 is
		// passed on, matching the ids used by the creation callback below.
		if (cloudRoomDevice == null) {
			updateFromDevice();
			s().a(0, null, this);
		} else {
			updateFromCloudRoom();
			s().a(1, null, this);
		}
	}

	@Override
	public void v() {
		super.v();
		// Both ids are passed here whichever path is active.
		s().a(0);
		s().a(1);
	}

	@Override
	public j<Object> a(int id, Bundle args) {
		// loader 0 watches the local device, loader 1 the cloud room device
		return id == 0 ? new DeviceLoader(k(), device.deviceId) :
			new SingleDeviceLoader(k(), cloudRoomDevice.name, cloudRoomDevice.deviceKey);
	}

	@Override
	public void a(j<Object> loader, Object data) {
		// Null data is ignored, so the screen keeps whatever it last showed.
		if (data == null)
			return;
		if (loader.n() == 0) {
			// After the first load, local data is applied only when statesDiffer accepts it against
			// the current device. Anything else is dropped and the screen keeps its previous
			// state.
			if (Device2.statesDiffer(device, (Device2)data)) {
				device = (Device2)data;
				updateFromDevice();
			} else if (!initialLoaded) {
				device = (Device2)data;
				updateFromDevice();
				initialLoaded = true;
			}
		} else {
			// Cloud room data is applied each time it arrives, with no comparison against the
			// previous object.
			cloudRoomDevice = (Device)data;
			updateFromCloudRoom();
		}
	}

	@Override
	public void a(j<Object> loader) {
	}

	private void updateFromCloudRoom() {
		// With no channels the method returns before touching any view, so the previous display
		// stays as it was.
		if (cloudRoomDevice.channels == null)
			return;
		// These locals shadow the String fields direction and sensor; the cloud path works only
		// with the integer readings and never writes those fields.
		int motor = 0, direction = 0, sensor = 0, sensorOpenClose = 0;
		for (Channel ch : cloudRoomDevice.channels) {
			switch (ch.type) {
			// All readings come from the state-type channel; if there are several such channels,
			// the last one in the list wins.
			case state:
				gateState = ch.readSensor(ChannelType.state);
				motor = ch.readSensor(ChannelType.motor);
				direction = ch.readSensor(ChannelType.direction);
				sensor = ch.readSensor(ChannelType.sensor);
				sensorOpenClose = ch.readSensor(ChannelType.sensorOpenClose);
				// Any positive battery reading counts as OK; zero or a negative value shows the
				// warning.
				batteryOk = ch.readSensor(ChannelType.battery) > 0;
				break;
			default:
				// just ignore the other channels
				break;
			}
		}
		// Order matters: the direction text is set first, the sensor status is appended to it, and
		// the sensor step may replace the close image that showGateState set.
		showGateState();
		showGateDirection(motor, direction);
		showSensorStatus(sensor, sensorOpenClose);
		showBatteryIndicator();
		((TextView)rootView.findViewById(R.id.deviceName)).setText(cloudRoomDevice.name);
	}
	
	private void updateFromDevice() {
		if (device.states == null)
			return;
		// The fields keep their old values between calls, so a datapoint type missing from a newer
		// state list leaves the previous reading on screen.
		for (DeviceDatapoint dp : device.states) {
			switch (dp.type) {
			case doors:
				gateState = dp.intValue;
				break;
			case direction:
				direction = dp.value;
				break;
			case sensor:
				sensor = dp.value;
				break;
			case battery:
				batteryOk = dp.active;
				break;
			default:
				// just ignore the other types
				break;
			}
		}
		showGateState();
		showDirectionText();
		showSensorText();
		showBatteryIndicator();
		((TextView)rootView.findViewById(R.id.deviceName)).setText(device.name);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// On tablets the side menu is hidden; on other devices finish() closes the screen.
		case R.id.controlBoxLeft:
			if (Application.isTablet())
				((ActivityMainTablet)k()).hideSideMenu();
			else
				k().finish();
			break;
		case R.id.open:
		case R.id.openBtn:
			// On the local path the command is sent only when the device exposes a gateOpen
			// action; otherwise the click does nothing.
			if (cloudRoomDevice == null) {
				CameraParam param = device.getActionByType(ParamAction.gateOpen);
				if (param != null)
					ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[] {param}, JSONObject.NULL);
			} else {
				// On the cloud path the command value uses the same numbering as gateState: 1
				// open, 2 interposition open, 3 interposition close, 4 close. It is encoded by the
				// state channel and sent with the state register's value.
				Channel ch = cloudRoomDevice.getChannel(ChannelType.state);
				if (ch != null)
					Device.sendValues(cloudRoomDevice, null, cloudRoomDevice.getRegister(ControlKind.state).value,
							PacketBits.toLong(ch.encodeSetValue(1L)));
			}
			break;
		case R.id.interpositionOpen:
			if (cloudRoomDevice == null) {
				CameraParam param = device.getActionByType(ParamAction.gateInterpositionOpen);
				if (param != null)
					ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[] {param}, JSONObject.NULL);
			} else {
				Channel ch = cloudRoomDevice.getChannel(ChannelType.state);
				if (ch != null)
					Device.sendValues(cloudRoomDevice, null, cloudRoomDevice.getRegister(ControlKind.state).value,
							PacketBits.toLong(ch.encodeSetValue(2L)));
			}
			break;
		case R.id.interpositionClose:
			if (cloudRoomDevice == null) {
				CameraParam param = device.getActionByType(ParamAction.gateInterpositionClose);
				if (param != null)
					ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[] {param}, JSONObject.NULL);
			} else {
				Channel ch = cloudRoomDevice.getChannel(ChannelType.state);
				if (ch != null)
					Device.sendValues(cloudRoomDevice, null, cloudRoomDevice.getRegister(ControlKind.state).value,
							PacketBits.toLong(ch.encodeSetValue(3L)));
			}
			break;
		case R.id.close:
		case R.id.closeBtn:
			if (cloudRoomDevice == null) {
				CameraParam param = device.getActionByType(ParamAction.gateClose);
				if (param != null)
					ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[] {param}, JSONObject.NULL);
			} else {
				Channel ch = cloudRoomDevice.getChannel(ChannelType.state);
				if (ch != null)
					Device.sendValues(cloudRoomDevice, null, cloudRoomDevice.getRegister(ControlKind.state).value,
							PacketBits.toLong(ch.encodeSetValue(4L)));
			}
			break;
		case R.id.stop:
			if (cloudRoomDevice == null) {
				CameraParam param = device.getActionByType(ParamAction.stop);
				if (param != null)
					ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[] {param}, JSONObject.NULL);
			}
			break;
		}
	}
	
	private void showGateDirection(int motor, int direction) {
		// Any positive motor reading counts as moving; direction 0 then means down and any other
		// value means up. For example, motor=1 with direction=0 shows gateDirectionDown, while
		// motor=0 shows gateDirectionNull whatever the direction.
		if (motor > 0) {
			if (direction == 0) 
				stateDirectionView.setText(a(R.string.gateDirectionDown));
			else
				stateDirectionView.setText(a(R.string.gateDirectionUp));
		} else {
			stateDirectionView.setText(a(R.string.gateDirectionNull));
		}
	}
	
	private void showSensorStatus(int sensor, int sensorOpenClose) {
		// The status is appended after " - " to the text that showGateDirection wrote, so it must
		// run after it; a sensor value of 0 appends nothing.
		if (sensor != 0) {
			if (sensorOpenClose == 0) {
				stateDirectionView.setText(stateDirectionView.getText() + " - "+ a(R.string.gateSensorClosed));
			} else {
				stateDirectionView.setText(stateDirectionView.getText()+" - " + a(R.string.gateSensorOpened));
				// When the sensor reports open while the gate state is 4 (closed), the close
				// indicator is switched to the zavreno_chyba drawable, replacing the image from
				// showGateState.
				if (gateState == 4) {
					((ImageView) rootView.findViewById(R.id.close)).setImageResource(whiteTheme ? 
							R.drawable.w_lomax_zavreno_on_chyba : R.drawable.zavreno_chyba);
				}
			}
		}
	}
	
	private void showDirectionText() {
		// A null direction is mapped to the empty string, because a switch on a null String throws
		// NullPointerException; it then falls to gateDirectionNull.
		switch(direction == null ? "" : direction) {
		case "up": 
			stateDirectionView.setText(a(R.string.gateDirectionUp));
			break;
		case "down":
			stateDirectionView.setText(a(R.string.gateDirectionDown));
			break;
		default:
			stateDirectionView.setText(a(R.string.gateDirectionNull));
			break;	
		}
	}
	/**
	 * This mirrors showSensorStatus for the local text values and appends to the direction text,
	 * so it must follow showDirectionText; unknown or null values append nothing.
	 */
	private void showSensorText() {
		if (sensor != null) {
			switch(sensor) {
			case "opened": 
				stateDirectionView.setText(stateDirectionView.getText() + " - " + a(R.string.gateSensorOpened));
				if (gateState == 4){
					((ImageView) rootView.findViewById(R.id.close)).setImageResource(whiteTheme ? 
							R.drawable.w_lomax_zavreno_on_chyba : R.drawable.zavreno_chyba);
				}
				break;
			case "closed":
				stateDirectionView.setText(stateDirectionView.getText() + " - " +a(R.string.gateSensorClosed));
				break;
			default:
				break;	
			}
		}
	}
	
	private void showGateState() {
		// Resetting first ensures at most one indicator is lit, and it clears the one lit by the
		// previous state.
		resetStateIndicators();
		switch(gateState) {
		case 1: 
			((ImageView) rootView.findViewById(R.id.open)).setImageResource(whiteTheme ? 
					R.drawable.w_lomax_otevreno_on_velke : R.drawable.otevreno_on);
			rootView.findViewById(R.id.openTxt).setVisibility(View.VISIBLE);
			break;
		case 2:
			((ImageView) rootView.findViewById(R.id.interpositionOpen)).setImageResource(whiteTheme ? 
					R.drawable.w_lomax_skoro_otevreno_on_velke : R.drawable.skoro_otevreno_on);
			rootView.findViewById(R.id.indeterminate_openTxt).setVisibility(View.VISIBLE);
			break;
		case 3:
			((ImageView) rootView.findViewById(R.id.interpositionClose)).setImageResource(whiteTheme ? 
					R.drawable.w_lomax_skoro_zavreno_on_velke : R.drawable.skoro_zavreno_on);
			rootView.findViewById(R.id.indeterminate_closeTxt).setVisibility(View.VISIBLE);
			break;
		case 4:
			((ImageView) rootView.findViewById(R.id.close)).setImageResource(whiteTheme ? 
					R.drawable.w_zavreno_on : R.drawable.zavreno_on);
			rootView.findViewById(R.id.closeTxt).setVisibility(View.VISIBLE);
			break;
		}
	}

	private void showBatteryIndicator() {
		// INVISIBLE rather than GONE keeps the warning's space in the layout, so the views around
		// it do not shift when the battery state changes.
		if (!batteryOk) {
			rootView.findViewById(R.id.batteryState).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.batteryState).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Every indicator is set to its off drawable and every label is hidden, including a close
	 * image that an earlier sensor step replaced.
	 */
	private void resetStateIndicators() {
		((ImageView) rootView.findViewById(R.id.open)).setImageResource(whiteTheme ? 
				R.drawable.w_lomax_otevreno_off_velke : R.drawable.otevreno_off);
		((ImageView) rootView.findViewById(R.id.interpositionOpen)).setImageResource(whiteTheme ? 
				R.drawable.w_lomax_skoro_otevreno_off_velke : R.drawable.skoro_otevreno_off);
		((ImageView) rootView.findViewById(R.id.interpositionClose)).setImageResource(whiteTheme ? 
				R.drawable.w_lomax_skoro_zavreno_off_velke : R.drawable.skoro_zavreno_off);
		((ImageView) rootView.findViewById(R.id.close)).setImageResource(whiteTheme ? 
				R.drawable.w_zavreno_off : R.drawable.zavreno_off);

		rootView.findViewById(R.id.openTxt).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.indeterminate_openTxt).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.indeterminate_closeTxt).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.closeTxt).setVisibility(View.INVISIBLE);
	}

	private void setupBackButton(View rv, int captionRes) {
		((TextView)rv.findViewById(R.id.controlBoxLeftText)).setText(a(captionRes));
		((ImageView)rv.findViewById(R.id.controlBoxLeftImage)).setImageResource(
				whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena : R.drawable.back_btn);
		// Clicks on this control reach the controlBoxLeft case of onClick.
		rv.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
	}

}
