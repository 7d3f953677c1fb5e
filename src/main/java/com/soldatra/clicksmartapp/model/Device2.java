/*
 * Models a controllable home device from one of two JSON shapes: a local record keyed by "address"
 * and "dev_name", or a cloud record with a nested "device info" object. It holds the parsed state
 * datapoints and the available actions (CameraParam). getCommandType classifies a device from
 * those states and actions, and sendAction and sendCurrentState use that class to choose actions
 * and values. Local devices are sent through sendRequest and buildCommand, all others through
 * ApiClient. applyUpdate takes pushed state changes, stores them through DeviceContract, and keeps
 * an active-detector count and an alarm id list in PrefsStore in step with alarm states. State
 * lookups rely on parseStates' layout, which puts a synthetic "locked" entry at index 0.
 */
package com.soldatra.clicksmartapp.model;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.DeviceDatapoint.DataType;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.CloudRpcClient;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.scenes.SceneSettingsFragment;
import com.soldatra.clicksmartapp.widget.ActivityWidget;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device record shared by the UI, network and storage code; it is Serializable, so every
 * non-transient field here travels with it, while the transient scene and selection fields do not.
 */
public class Device2 implements Serializable {
	public String deviceId;
	public long uniqueId;

	public String name;
	public DeviceIcon icon;
	/**
	 * Filled by parseStates, so index 0 is the synthetic "locked" datapoint and the device's own
	 * keys follow in JSON iteration order.
	 */
	public DeviceDatapoint[] states;
	/**
	 * Read through getOldState; sendAction saves a brightness value before switching off by
	 * calling DeviceContract.updateOldState rather than writing this array directly.
	 */
	public DeviceDatapoint[] oldStates; // last calculated (with not null
										// values) states for on/off toggle
										// device functionality
	public ArrayList<JSONObject> pendingCommands = new ArrayList<>();

	/**
	 * Transient, like the scene lists below, so these are left out when the device is serialized
	 * and come back null.
	 */
	public transient SparseBooleanArray selectedItems;

	public transient ArrayList<SceneSettingsFragment.ActionGroup> selectedScenes;
	public transient ArrayList<SceneSettingsFragment.ActionGroup> scenes;

	public CameraParam[] actions;

	/**
	 * Set to true only by the two-argument constructor; it routes sendAction through sendRequest
	 * and cuts multi-value commands down to the brightness value alone.
	 */
	public boolean local = false;

	public String mac;
	public String type;
	public String vendor;
	public String product;
	public String schedule;
	public String secondSchedule;
	public String style;

	public String primaryActions;
	public String actionsInfo;
	public String heatingDevices;
	public String coolingDevices;

	/**
	 * Both JSON constructors leave this false after parsing.
	 */
	public boolean changed;
	public double offset;
	public double secondOffset;
	public double maxTemp;
	public int zone;
	public String sourceId;

	public TemperatureSensor temperatureSensor;
	public String address;
	public String description;
	public String secondaryActions;

	public Device2() {
	}

	/**
	 * Builds a local device. "address" must be numeric, because its long value becomes deviceId,
	 * and "read_only" is required whenever "state" is present. The same "dev_type" number both
	 * selects the actions from the raw device map and becomes type, which buildCommand later
	 * parses back with Integer.valueOf.
	 */
	public Device2(JSONObject json, String mac)
			throws JSONException {
		this.mac = mac;
		deviceId = String.valueOf(json.getLong("address"));
		if (json.has("icon"))
			icon = DeviceIcon.fromLabel(json.getString("icon"));
		else
			icon = DeviceIcon.notDefined;
		name = json.getString("dev_name");

		changed = false;

		if (json.has("state")) {
			states = parseStates(json.getJSONObject("state"), json.getBoolean("read_only"));
		}
		if (json.has("dev_type")) {
			actions = loadActions(json.getInt("dev_type"));
			type = String.valueOf(json.getInt("dev_type"));
		}

		local = true;
	}

	/**
	 * Builds a cloud device. "device info", "id", "product type" and "label" are required and
	 * throw JSONException when missing; every other key is optional and leaves its field at the
	 * default. The device-list arrays are kept as JSON text rather than parsed.
	 */
	public Device2(JSONObject json, String sourceId, String mac)
			throws JSONException {
		this.sourceId = sourceId;
		this.mac = mac;
		JSONObject dI = json.getJSONObject("device info");

		if(json.has("IR product info")){
			JSONObject irProd = json.getJSONObject("IR product info");
			if(irProd.has("product")){
				product = irProd.getString("product");
			}
			if(irProd.has("vendor")){
				vendor = irProd.getString("vendor");
			}
			if(irProd.has("description")){
				description = irProd.getString("description");
			}
		}
		if (dI.has("type")) {
			icon = DeviceIcon.fromLabel(dI.getString("type"));
		} else
			icon = DeviceIcon.notDefined;
		deviceId = json.getString("id");
		type = dI.getString("product type");

		if (dI.has("address")) {
			// A JSON null address is stored as an empty string, while an absent key leaves address
			// null.
			address = dI.isNull("address") ? "" : dI.getString("address");
		}

		if (json.has("heating devices")) {
			heatingDevices = json.getJSONArray("heating devices").toString();
		}

		if (json.has("cooling devices")) {
			coolingDevices = json.getJSONArray("cooling devices").toString();
		}

		if (json.has("schedule")) {
			schedule = json.getString("schedule");
		}
		// Any failure reading "schedule2" stores "0", and the block below also stores "0" when
		// "schedule" exists without "schedule2"; with neither key, secondSchedule stays null.
		if (json.has("schedule2")) {
			try{
				secondSchedule = json.getString("schedule2");
			}
			catch (Exception e){
				secondSchedule = "0";
			}
		}

		if (json.has("schedule")) {
			if(!json.has("schedule2")){
				secondSchedule = "0";
			}
		}

		if (json.has("temperature sensor")) {
			temperatureSensor = new TemperatureSensor(json.getJSONObject("temperature sensor"));
		}

		if (json.has("offset")) {
			offset = json.getDouble("offset");
		}
		if (json.has("offset2")) {
			secondOffset = json.getDouble("offset2");
		}
		if (json.has("MaxTemp")) {
			maxTemp = json.getDouble("MaxTemp");
		}

		if (json.has("zone")) {
			zone = json.getInt("zone");
		}

		if (json.has("styleControll")) {
			style = json.getString("styleControll");
		}

		name = dI.getString("label");
		// When "actions info" is absent, actions stays null, and getCommandType then reports
		// noAction because it checks that null first.
		if (json.has("actions info")) {
			actions = parseActions(json.getJSONObject("actions info"));
			actionsInfo = json.getJSONObject("actions info").toString();
		}
		if (json.has("primary actions")) {
			primaryActions = json.getJSONArray("primary actions").toString();
		}
		if (json.has("secondary actions")) {
			secondaryActions = json.getJSONArray("secondary actions").toString();
		}
		changed = false;
	}

	/*
	 * For the device's command type (defined in #getCommandType) sends the
	 * appropriate command (commands) as a toggle button (which has only two
	 * states, ON and OFF). 'OFF' state is reflected by setting the minimal
	 * possible value of the action and 'ON' state is reflected by the last
	 * ON state.
	 */
	public static void sendAction(Device2 d) {
		// Acts only when there is primary-action text or at least one parsed action, and the
		// "locked" state is not active.
		if ((!TextUtils.isEmpty(d.primaryActions) || d.actions.length != 0)
				&& !d.isLocked()) {
			// For cloud devices other than IR, an empty primary-actions array ends the toggle.
			// Null or unparseable text is only logged, and the toggle carries on.
			if (!d.local && !d.type.equals("IR")) {
				try {
					JSONArray pAArray = new JSONArray(d.primaryActions);
					if (pAArray.length() == 0)
						return;
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			DeviceDatapoint cBright;
			CameraParam fResult;
			Object onOffResult;
			CameraParam[] actions = null;
			Object[] actionStates = null;
			// Each case either breaks with fResult and onOffResult set (and sometimes the full
			// arrays), or returns without sending anything.
			switch (getCommandType(d)) {
			case invalid:
				// An invalid device gets no command; instead RequestService is asked to refresh
				// the state of this one device, with notifications turned off.
				Intent iState = new Intent(Application.getInstance(),
						RequestService.class);
				iState.putExtra("requestType",
						RequestService.RequestType.states);
				iState.putExtra("devices", new String[] { d.deviceId });
				iState.putExtra("notif", false);
				Application.getInstance().startService(iState);
				return;
			case white:
				cBright = d.getStateByType(DataType.brightness);
				if (cBright != null) {
					fResult = d
							.getActionByType(CameraParam.ParamAction.brightness);
					// A brightness above zero counts as on. The current value is saved as an old
					// state and minInt is sent. Otherwise the saved value is restored, capped at
					// maxInt, or maxInt is sent when there is no non-zero saved value. Example:
					// saved 150 with maxInt 100 sends 100.
					if (cBright.intValue > 0) {
						Log.d(Device2.class.toString(),
								"Turning off -> Saving state to old states: " + d.deviceId);
						DeviceContract.updateOldState(new DeviceDatapoint[]{cBright}, d.deviceId);
						onOffResult = fResult.minInt;
					} else {
						DeviceDatapoint oldValue = d
								.getOldState(DataType.brightness);
						if (oldValue != null && oldValue.intValue != 0) {
							if (oldValue.intValue > fResult.maxInt)
								onOffResult = fResult.maxInt;
							else
								onOffResult = oldValue.intValue;
						} else {
							Log.d(Device2.class.toString(),
									"No old state -> using MAX value");
							onOffResult = fResult.maxInt;
						}
					}
					actions = new CameraParam[]{fResult,
							d.getActionByType(CameraParam.ParamAction.whiteBalance)};
					// White balance goes along with the brightness, and a state value of "null" is
					// sent as 10; local devices receive only the brightness value.
					actionStates = new Object[]{ onOffResult,
							d.getStateByType(DataType.whiteBalance).value.equalsIgnoreCase("null") ? 10
									: Integer.parseInt(d
									.getStateByType(DataType.whiteBalance).value) };
					if (d.local) {
						actions = new CameraParam[]{fResult} ;
						actionStates = new Object[]{onOffResult};
					}
					break;
				}
				return;
			case rgb:
				fResult = d.getActionByType(CameraParam.ParamAction.brightness);
				DeviceDatapoint bri = d
						.getStateByType(DataType.brightness);
				DeviceDatapoint dem = d.getStateByType(DataType.demo);
				// Toggles only when the brightness state and all three colour states exist; the
				// on/off decision then follows the same save-or-restore rule as the white case.
				if (bri != null
						&& d.getStateByType(DataType.red) != null
						&& d.getStateByType(DataType.green) != null
						&& d.getStateByType(DataType.blue) != null) {
					int r = 0;
					int g = 0;
					int b = 0;
					if (bri.intValue > 0) {
						Log.d(Device2.class.toString(),
								"Turning off -> Saving state to old states: " + d.deviceId);
						DeviceContract.updateOldState(new DeviceDatapoint[]{bri}, d.deviceId);
						onOffResult = fResult.minInt;
						// With demo active, switching off sets all three colour values to 255.
						if (dem != null && dem.active) {
							r = g = b = 255;
						}
					} else {
						DeviceDatapoint oldValue = d
								.getOldState(DataType.brightness);
						if (oldValue != null && oldValue.intValue != 0) {
							if (oldValue.intValue > fResult.maxInt)
								onOffResult = fResult.maxInt;
							else
								onOffResult = oldValue.intValue;
						} else {
							Log.d(Device2.class.toString(),
									"No old state -> using MAX value");
							onOffResult = fResult.maxInt;
						}
					}
					CameraParam red = d.getActionByType(CameraParam.ParamAction.red);
					CameraParam green = d.getActionByType(CameraParam.ParamAction.green);
					CameraParam blue = d.getActionByType(CameraParam.ParamAction.blue);
					actions = new CameraParam[]{red, green, blue, fResult};
					if (d.local)
						actions = new CameraParam[]{fResult};

					// Three cases pick the values. With demo active, the device gets the r, g, b
					// values chosen above plus brightness 0. When all colours are 0, it gets full
					// white {255,255,255} with brightness 127. Otherwise it gets the current
					// colours with the toggled brightness. Local devices keep only the last
					// element.
					if (dem != null && dem.active) {
						actionStates = new Object[]{r, g, b, 0};
						if (d.local)
							actionStates = new Object[]{0};
					}
					else if (d.getStateByType(DataType.red).intValue == 0 &&
							d.getStateByType(DataType.green).intValue == 0 &&
							d.getStateByType(DataType.blue).intValue == 0) {
						actionStates = new Object[]{255, 255, 255, 127};
						if (d.local)
							actionStates = new Object[]{127};
					}
					else {
						actionStates = new Object[]{
								d.getStateByType(DataType.red).intValue,
								d.getStateByType(DataType.green).intValue,
								d.getStateByType(DataType.blue).intValue,
								onOffResult};
						if (d.local) {
							actionStates = new Object[]{onOffResult};
						}
					}
					break;
				}
				return;
			// Shutters reverse direction: an active rollUp state sends rollDown, and anything else
			// sends rollUp. The value is true for local devices and JSONObject.NULL for cloud
			// ones.
			case shutters:
				DeviceDatapoint rollUp = d
						.getStateByType(DataType.rollUp);
				DeviceDatapoint rollDown = d
						.getStateByType(DataType.rollDown);
				if (d.local) {
					onOffResult = true;
				} else {
					onOffResult = JSONObject.NULL;
				}
				if (rollUp != null) {
					if (rollUp.active) {
						fResult = d
								.getActionByType(CameraParam.ParamAction.rollDown);
					} else {
						fResult = d.getActionByType(CameraParam.ParamAction.rollUp);
					}
					break;
				}
				return;
			case detector:
				// A detector command is sent only while its alarm state is active, and that
				// command is the deactivate action.
				DeviceDatapoint dp = d.getStateByType(DataType.alarm);
				if (dp != null && dp.active) {
					if (d.local)
						onOffResult = true;
					else
						onOffResult = JSONObject.NULL;
					fResult = d.getActionByType(CameraParam.ParamAction.deactivate);
					break;
				}
				return;
			default:
				// Other devices toggle brightness by the same rule as the white case. Without
				// brightness, they flip the "on" state, using the first boolean-typed action when
				// no action is tagged "on".
				cBright = d.getStateByType(DataType.brightness);
				if (cBright != null) {
					fResult = d.getActionByType(CameraParam.ParamAction.brightness);
					if (cBright.intValue > 0) {
						Log.d(Device2.class.toString(),
								"Turning off -> Saving state to old states: " + d.deviceId);
						DeviceContract.updateOldState(new DeviceDatapoint[]{cBright}, d.deviceId);
						onOffResult = fResult.minInt;
					} else {
						DeviceDatapoint oldValue = d.getOldState(DataType.brightness);
						if (oldValue != null && oldValue.intValue != 0) {
							if (oldValue.intValue > fResult.maxInt)
								onOffResult = fResult.maxInt;
							else
								onOffResult = oldValue.intValue;
						} else {
							Log.d(Device2.class.toString(),
									"No old state -> using MAX value");
							onOffResult = fResult.maxInt;
						}
					}
					break;
				}
				dp = d.getStateByType(DataType.on);
				if (dp != null) {
					CameraParam actionOnOff = d.getActionByType(CameraParam.ParamAction.on);
					if (actionOnOff == null)
						actionOnOff = d.getActionByParam(CameraParam.ParamType.boolParam);
					if (actionOnOff != null) {
						onOffResult = !dp.active;
						fResult = actionOnOff;
						break;
					}
				}
				return;
			}
			// Branches that only set fResult and onOffResult are wrapped here into one-element
			// arrays.
			if (actions == null)
				actions = new CameraParam[] { fResult };
			if (actionStates == null)
				actionStates = new Object[] { onOffResult };
			if (d.local) {
				sendRequest(d, actions, actionStates, null, null);
			}
			else {
				// Cloud sends are throttled through the shared "deviceInAction" flag and its
				// timestamp. A flag set more than 10 000 ms ago is cleared, and while the flag is
				// set a toast is shown instead of sending.
				if (PrefsStore.INSTANCE.getLong("deviceInActionLastTime") + 10000 < Calendar.getInstance().getTimeInMillis())
					PrefsStore.INSTANCE.setBoolean("deviceInAction", false);
				if (!PrefsStore.INSTANCE.getBoolean("deviceInAction")) {
					PrefsStore.INSTANCE.setLong("deviceInActionLastTime", Calendar.getInstance().getTimeInMillis());
					PrefsStore.INSTANCE.setBoolean("deviceInAction", true);
					ApiClient.INSTANCE.sendAction(d.deviceId, actions, actionStates);
				}
				else{
					Toast.makeText(Application.getInstance().getApplicationContext(), Application.getInstance().getString(R.string.deviceInProgress), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Posts the JSON from buildCommand to the cloud host from resources, passing the stored auth
	 * key as the jwt query parameter. The callback and error listener are handed on unchanged, and
	 * sendAction passes null for both.
	 */
	public static void sendRequest(Device2 d, CameraParam[] actions,
								   Object[] values, Response.Listener<JSONObject> callback,
								   Response.ErrorListener errorListener) {
		String token = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
		String url = Application.getStringById(R.string.cloud_ip_port)
				+ "/tech/elanrf/command?jwt=" + token;

		JSONObject command = buildCommand(d, actions, values);

		CloudRpcClient.INSTANCE.sendJsonRequest(Request.Method.POST, url, command, callback, errorListener);
	}

	/**
	 * Writes mac, a numeric dev_id and a numeric dev_type, so deviceId and type must parse as
	 * numbers. One action with one value gives fce set to that action's key. Several values are
	 * written only for an rgb device type, as fce "rgb" plus an array in the order given, such as
	 * r, g, b, brightness. Any exception is printed, and the command built up to that point is
	 * returned.
	 */
	public static JSONObject buildCommand(Device2 d, CameraParam[] actions, Object[] values) {
		JSONObject command = new JSONObject();
		JSONArray commands = new JSONArray();
		try {
			command.put("mac", d.mac);
			command.put("dev_id", Long.valueOf(d.deviceId));
			command.put("dev_type", Integer.valueOf(d.type));
			if (actions.length == 1 && values.length == 1) {
				command.put("fce", actions[0].key);
				command.put("value", values[0]);
			} else {
				if (getDeviceType(d) == DeviceType.rgb) {
					command.put("fce", "rgb");
					JSONArray vals = new JSONArray();
					for (Object val : values) {
						vals.put(val);
					}
					command.put("value", vals);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return command;
	}

	/**
	 * Sets a fixed level instead of toggling: max picks maxInt or true, otherwise minInt or false.
	 * No old state is saved, no throttle flag is checked, and the command always goes through
	 * ApiClient. A locked device is left untouched.
	 */
	public static void sendCurrentState(Device2 d, boolean max) {
		CameraParam fResult;
		Object onOffResult;
		CameraParam[] actions = null;
		Object[] actionStates = null;

		if (!d.isLocked()) {
			switch (getCommandType(d)) {
			case rgb:
				Log.e(Device2.class.toString(), "RGB case");
				DeviceDatapoint bri = d.getStateByType(DataType.brightness);
				fResult = d.getActionByType(CameraParam.ParamAction.brightness);
				if (bri != null) {
					if (max)
						onOffResult = fResult.maxInt;
					else
						onOffResult = fResult.minInt;

					CameraParam red = d.getActionByType(CameraParam.ParamAction.red);
					CameraParam green = d.getActionByType(CameraParam.ParamAction.green);
					CameraParam blue = d.getActionByType(CameraParam.ParamAction.blue);
					// RGB devices keep their current colour values and change only the brightness,
					// which is sent as the fourth value.
					actions = new CameraParam[] {red, green, blue, fResult};
					actionStates = new Object[] { d.getStateByType(DataType.red).intValue,
							d.getStateByType(DataType.green).intValue,
							d.getStateByType(DataType.blue).intValue,
							onOffResult};
					Log.e(Device2.class.toString(), ""+actions.length+" Length actions");
					Log.e(Device2.class.toString(), ""+actionStates.length+" Length actionStates");

				} else
					return;
				break;
			default:
				DeviceDatapoint dp = d.getStateByType(DataType.brightness);
				if (dp != null) {
					fResult = d.getActionByType(CameraParam.ParamAction.brightness);
					if (max)
						onOffResult = fResult.maxInt;
					else
						onOffResult = fResult.minInt;
				} else {
					dp = d.getStateByType(DataType.on);
					if (dp != null) {
						CameraParam actionOnOff = d.getActionByType(CameraParam.ParamAction.on);
						if (actionOnOff == null)
							actionOnOff = d.getActionByParam(CameraParam.ParamType.boolParam);
						if (actionOnOff != null) {
							onOffResult = max;
							Log.e(Device2.class.toString(), "zapinam ON/OFF default");
							fResult = actionOnOff;
						} else
							return;
					} else
						return;
				}
				break;
			}
			if (actions == null)
				actions = new CameraParam[] { fResult };
			if (actionStates == null)
				actionStates = new Object[] { onOffResult };
			ApiClient.INSTANCE.sendAction(d.deviceId, actions, actionStates);
		}
	}

	/**
	 * Matches by key string. The scan stops at the first null entry, or at an entry with a null
	 * key, and returns null even if a later entry would match.
	 */
	public DeviceDatapoint getState(String state) {
		if (states != null) {
			for (DeviceDatapoint dP : states) {
				if (dP == null || dP.key == null)
					return null;
				if (dP.key.equals(state))
					return dP;
			}
		}
		return null;
	}

	public DeviceDatapoint getStateByType(DataType type) {
		return findState(type, states);
	}

	public DeviceDatapoint getOldState(DataType type) {
		return findState(type, oldStates);
	}

	/**
	 * Shared by getStateByType and getOldState; it returns the first datapoint with the given
	 * DataType and stops with null at the first null entry.
	 */
	private DeviceDatapoint findState(DataType type, DeviceDatapoint[] listOfStates) {
		if (listOfStates != null) {
			for (DeviceDatapoint dP : listOfStates) {
				if (dP == null)
					return null;
				if (dP.type == type)
					return dP;
			}
		}
		return null;
	}

	/**
	 * Applies a pushed state change to the device whose deviceId equals "eui", among the devices
	 * stored for "mac". It returns at once when there are no such devices or "eui" is missing.
	 */
	public static void applyUpdate(JSONObject data) throws JSONException {
		Device2[] devices = DeviceContract.getDevicesByElanMac(data
				.getString("mac"));
		if (devices == null || !(data.has("eui")))
			return;

		String eui = String.valueOf(data.getLong("eui"));

		for (Device2 d : devices) {
			if (d.deviceId.equals(eui)) {
				DeviceDatapoint locked = d.getState("locked");
				boolean isFirstToggleDevice = false;

				DeviceDatapoint[] newState;
				// The lock flag comes from an explicit "read_only", or else from the device's
				// previous "locked" datapoint, or else defaults to false. The whole message is
				// parsed as states, so its mac and eui keys become datapoints too.
				if (data.has("read_only")) {
					newState = parseStates(data, data.getBoolean("read_only"));
				} else if (locked != null) {
					newState = parseStates(data, locked.active);
				} else
					newState = parseStates(data, isFirstToggleDevice);

				DeviceContract.updateState(newState, d.deviceId);
				Application
						.getInstance()
						.sendBroadcast(
								new Intent(Application.getInstance(),
										ActivityWidget.class)
										.setAction(ActivityWidget.updateWidgetAction));
				boolean disarm = false;
				boolean alarm = false;
				boolean dynamicDisarm = false;
				// Records whether an alarm datapoint exists and whether it is active, reads the
				// disarm flag, and sends a battery broadcast for each battery datapoint.
				for (DeviceDatapoint tempDP : newState ) {
					if (tempDP.type == DataType.alarm) {
						alarm = true;
						dynamicDisarm = tempDP.active;
					}
					if(tempDP.type == DataType.disarm)
						disarm = tempDP.active;
					if (tempDP.type == DataType.battery)
						Application.getInstance().sendBroadcast(new Intent("battery_notification"));
				}
				// alarmsOn holds ids that each end in ";". Adding a leading ";" makes the match
				// cover whole ids: in "112;", id 12 does not match, because ";112;" does not
				// contain ";12;". An active alarm that is not disarmed and not yet listed clears
				// the mute flag, raises the count and appends the id. An inactive alarm is removed
				// only while the count is above zero.
				if (alarm) {
					int nActDet = PrefsStore.INSTANCE.getInteger(Application.getInstance().getString(R.string.numberOfDetectorsActive));
					String alarmsOnVal = PrefsStore.INSTANCE.getString(Application.getInstance().getString(R.string.alarmsOn));
					if (dynamicDisarm) {
						if (!disarm) {
							if (!(";" + alarmsOnVal).contains(";" + d.deviceId + ";")) {
								PrefsStore.INSTANCE.setBoolean(Application.getInstance().getString(R.string.muteAlarmAndVibrator), false);
								PrefsStore.INSTANCE.setInteger(Application.getInstance().getString(R.string.numberOfDetectorsActive), nActDet + 1);
								alarmsOnVal += d.deviceId + ";";
							}
						}
					} else {
						if (nActDet > 0) {
							if ((";" + alarmsOnVal).contains(";" + d.deviceId + ";")) {
								PrefsStore.INSTANCE.setInteger(Application.getInstance().getString(R.string.numberOfDetectorsActive), nActDet - 1);
								// Removing an id also drops its separator. For example,
								// "12;34;56;" minus "34" gives "12;56;".
								alarmsOnVal = (";" + alarmsOnVal).replace(";" + d.deviceId + ";", ";").substring(1);
							}
						}
					}
					// Collapses a doubled separator into one, so the list keeps its single ";"
					// after every id.
					if (alarmsOnVal.contains(";;"))
						alarmsOnVal = alarmsOnVal.replace(";;", ";");
					PrefsStore.INSTANCE.setString(Application.getInstance().getString(R.string.alarmsOn), alarmsOnVal);
					// The count is read again after the update. Above zero without disarm, the
					// alarm starts; at zero or below, it stops. A positive count while disarmed
					// leaves the alarm as it is.
					if (PrefsStore.INSTANCE.getInteger(Application.getInstance().getString(R.string.numberOfDetectorsActive)) > 0) {
						if (!disarm) {
							Application.startAlarm();
							Application.getInstance().sendBroadcast(new Intent("detector_active_notification"));
						}
					}
					else {
						Application.stopAlarm();
						Application.getInstance().sendBroadcast(new Intent("detector_active_notification"));
					}
				}
			}
		}
	}

	/**
	 * Slot 0 holds a "locked" datapoint carrying lockState and is written only when the first key
	 * is read, so an empty object gives a one-slot array holding null. An "rgb" array expands into
	 * red, green and blue entries. Example: {rgb:[1,2,3], brightness:5} gives five slots: locked,
	 * red, green, blue, brightness. A JSON null rgb gives three entries whose value is "null".
	 */
	public static DeviceDatapoint[] parseStates(JSONObject states, boolean lockState) {
		Iterator<?> keys = states.keys();
		DeviceDatapoint[] results = new DeviceDatapoint[states.length()+1];
		if(states.has("rgb"))
			results = new DeviceDatapoint[states.length()+3];
		int counter = 1;
		while (keys.hasNext()) {
			String key = (String) keys.next();
			try {
				if(counter == 1)
					results[0] = new DeviceDatapoint("locked", String.valueOf(lockState));
				if(key.equals("rgb")){
					if (states.get("rgb") != JSONObject.NULL) {
						for (int i = 0; i < states.getJSONArray("rgb").length(); i++) {
							String name = i == 0 ? "red" : i == 1 ? "green" : "blue";
							results[counter] = new DeviceDatapoint(name, String.valueOf(states.getJSONArray("rgb").getInt(i)));
							if (i < states.getJSONArray("rgb").length() - 1)
								counter++;
						}
					}
					else {
						results[counter] = new DeviceDatapoint("red", "null");
						counter++;
						results[counter] = new DeviceDatapoint("green", "null");
						counter++;
						results[counter] = new DeviceDatapoint("blue", "null");
					}
				}
				else {
					results[counter] = new DeviceDatapoint(key, states.getString(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A key whose value cannot be read still fills its slot, with an empty datapoint,
				// so the following keys keep their positions.
				results[counter] = new DeviceDatapoint();
			}
			counter++;
		}
		return results;
	}
	/**
	 * Same as parseStates but without the "locked" slot or rgb expansion: one datapoint per key,
	 * in iteration order.
	 */
	public static DeviceDatapoint[] parseSimpleStates(JSONObject states) {
		Iterator<?> keys = states.keys();
		DeviceDatapoint[] results = new DeviceDatapoint[states.length()];
		int counter = 0;
		while (keys.hasNext()) {
			String key = (String) keys.next();
			try {
				DeviceDatapoint dp = new DeviceDatapoint(key, states.getString(key));
				results[counter] = dp;
			} catch (JSONException e) {
				e.printStackTrace();
				results[counter] = new DeviceDatapoint();
			}
			counter++;
		}
		return results;
	}

	/**
	 * Reads the raw api_dev_map resource completely as UTF-8 text and looks up deviceType as a
	 * string key, then parses that entry's "properties" object into actions. A read failure or an
	 * unknown type returns an empty array, while malformed JSON throws JSONException.
	 */
	public static CameraParam[] loadActions(int deviceType) throws JSONException {
		final int BUFFER_SIZE = 1024;
		String json = null;

		try {
			InputStream is = Application.getInstance().getResources().openRawResource(R.raw.api_dev_map);
			Writer writer = new StringWriter();
			char[] buffer = new char[BUFFER_SIZE];
			try {
				Reader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
				json = writer.toString();
			} catch (IOException e) {
				Log.e(Device2.class.toString(), e.getMessage(), e);
			} finally {
				is.close();
			}

		} catch (IOException e) {
			Log.e(Device2.class.toString(), e.getMessage(), e);
		}

		CameraParam[] result = new CameraParam[0];
		if (json != null) {
			JSONObject rpcDeviceMap = new JSONObject(json);
			if (rpcDeviceMap.has(String.valueOf(deviceType))) {
				JSONObject deviceProperties = rpcDeviceMap.getJSONObject(
						String.valueOf(deviceType)).getJSONObject("properties");
				result = parseActions(deviceProperties);
			}
		}
		return result;
	}

	/**
	 * Makes one CameraParam per key, in the object's iteration order, which sets the order later
	 * seen by the action lookups and classifiers.
	 */
	public static CameraParam[] parseActions(JSONObject actions)
			throws JSONException {
		Iterator<String> keys = actions.keys();
		CameraParam[] results = new CameraParam[actions.length()];
		int counter = 0;
		while (keys.hasNext()) {
			String key = keys.next();
			CameraParam dPair = new CameraParam(key,
					actions.getJSONObject(key));
			results[counter] = dPair;
			counter++;
		}
		return results;
	}

	/**
	 * Like the two lookups below, returns the first match in actions order, or null when nothing
	 * matches, and expects actions to be non-null.
	 */
	public CameraParam getActionByName(String actionName) {
		for (CameraParam act : actions) {
			if (act.key.equals(actionName))
				return act;
		}
		return null;
	}

	public CameraParam getActionByType(CameraParam.ParamAction action) {
		for (CameraParam act : actions) {
			if (act.action == action)
				return act;
		}
		return null;
	}

	public CameraParam getActionByParam(CameraParam.ParamType paramType) {
		for (CameraParam act : actions) {
			if (act.paramType == paramType)
				return act;
		}
		return null;
	}

	/**
	 * A device with no "locked" datapoint counts as unlocked; isAutomatic and isDelayed follow the
	 * same rule.
	 */
	public boolean isLocked() {
		DeviceDatapoint dps = getStateByType(DataType.locked);
		return dps == null ? false : dps.active;
	}

	public boolean isAutomatic() {
		DeviceDatapoint dp = getStateByType(DataType.automat);
		return dp == null ? false : dp.active;
	}

	public boolean isDelayed() {
		DeviceDatapoint dp = getStateByType(DataType.delay);
		return dp == null ? false : dp.active;
	}

	/**
	 * Compares values at the same index without regard to case, so the order of the states
	 * matters. A length difference counts as a difference.
	 */
	public static boolean statesDiffer(Device2 d1, Device2 d2) {
		if (d1.states.length == d2.states.length) {
			int different = 0;
			for (int y = 0; y < d1.states.length; y++) {
				DeviceDatapoint h1 = d1.states[y];
				DeviceDatapoint h2 = d2.states[y];
				if (!h1.value.equalsIgnoreCase(h2.value))
					different++;
			}
			if (different == 0)
				return false;
			else
				return true;
		} else
			return true;
	}

	/**
	 * Same comparison on bare arrays, where a null array on either side also counts as a
	 * difference.
	 */
	public static boolean statesDiffer(DeviceDatapoint[] dp1,
			DeviceDatapoint[] dp2) {
		if (dp1 != null && dp2 != null && dp1.length == dp2.length) {
			int different = 0;
			for (int y = 0; y < dp1.length; y++) {
				DeviceDatapoint h1 = dp1[y];
				DeviceDatapoint h2 = dp2[y];
				if (!h1.value.equalsIgnoreCase(h2.value))
					different++;
			}
			if (different == 0)
				return false;
			else
				return true;
		} else
			return true;
	}

	public enum DeviceKind {
		switch_type, diming_type, shutters_type, white, rgb;

		/**
		 * Accepts the spelling pairs "diming"/"dimming" and "rgb"/"RGB"; toTypeName writes
		 * "diming" and "rgb", so both names map back to the same kind.
		 */
		public static DeviceKind fromTypeName(String typeName) {
			if (typeName.equals("switch"))
				return switch_type;
			else if (typeName.equals("shutters"))
				return shutters_type;
			else if (typeName.equals("diming") || typeName.equals("dimming"))
				return diming_type;
			else if (typeName.equals("rgb") || typeName.equals("RGB"))
				return rgb;
			else if (typeName.equals("white"))
				return DeviceKind.white;
			else
				return null;
		}

		public static String toTypeName(DeviceKind deviceKind) {
			if (deviceKind == switch_type)
				return "switch";
			else if (deviceKind == shutters_type)
				return "shutters";
			else if (deviceKind == diming_type)
				return "diming";
			else if (deviceKind == rgb)
				return "rgb";
			else if( deviceKind == white)
				return "white";
			else
				return null;
		}

		/**
		 * Checks run in order and the first match wins, so a code containing both "RGB" and
		 * "White" gives rgb. Numeric codes must match exactly, while the others match as
		 * substrings.
		 */
		public static DeviceKind fromProductCode(String productCode) {
			if (productCode.contains("RFSA") || productCode.contains("RFUS")
					|| productCode.contains("RFSC") || productCode.equals("1")
					|| productCode.equals("2"))
				return switch_type;
			else if (productCode.contains("RFJA") || productCode.equals("3"))
				return shutters_type;
			else if (productCode.contains("RGB") || productCode.equals("6"))
				return rgb;
			else if (productCode.contains("White") || productCode.equals("13"))
				return DeviceKind.white;
			else if (productCode.contains("RFDA") || productCode.contains("RFDEL") || productCode.contains("RFDSC")
					|| productCode.contains("RFDAC") || productCode.equals("4") || productCode.equals("5"))
				return diming_type;
			else
				return null;
		}

		/**
		 * A null kind makes the switch throw NullPointerException, which is caught here, so the
		 * method returns null.
		 */
		public static String toKey(DeviceKind kind) {
			String key = null;

			try {
				switch (kind) {
				case switch_type:
					key = "switch_type";
					break;
				case shutters_type:
					key = "shutters_type";
					break;
				case diming_type:
					key = "diming_type";
					break;
				case rgb:
					key = "rgb";
					break;
				case white:
					key = "white";
					break;
				default:
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return key;
		}

		public static DeviceKind fromKey(String key) {
			DeviceKind kind;

			switch (key) {
			case "switch_type":
				kind = switch_type;
				break;
			case "shutters_type":
				kind = shutters_type;
				break;
			case "diming_type":
				kind = diming_type;
				break;
			case "rgb":
				kind = rgb;
				break;
			case "white":
				kind = white;
				break;
			default:
				kind = null;
				break;
			}

			return kind;
		}
	}

	/**
	 * Each constant carries its name as sent, which toString returns; return_type therefore reads
	 * and writes "return".
	 */
	public enum RemoteButton {
		volume_up("volume_up"), volume_down("volume_down"), channel_up(
				"channel_up"), channel_down("channel_down"), channel_select(
				"channel_select"), guide("guide"), mute("mute"), exit("exit"), info(
				"info"), power_off("power_off"), tools("tools"), return_type(
				"return"), arrow_up("arrow_up"), arrow_down("arrow_down"), arrow_left(
				"arrow_left"), arrow_right("arrow_right"), ok("ok"), button_one(
				"button_one"), button_two("button_two"), button_three(
				"button_three"), button_four("button_four"), button_five(
				"button_five"), button_six("button_six"), button_seven(
				"button_seven"), button_eight("button_eight"), button_nine(
				"button_nine"), button_zero("button_zero"), button_a("button_a"), button_b(
				"button_b"), button_c("button_c"), button_d("button_d"), button_channel(
				"button_channel"), button_keyboard("button_keyboard"), sub_info(
				"sub_info"), sub_exit("sub_exit"),

		unknown(""),

		smart("smart"), menu("menu"), fw("fw"), rw("rw"), pause("pause"), rec(
				"rec"), play("play"), stop("stop"), ff_fw("ff_fw"), ff_rw(
				"ff_rw");

		private String value;

		RemoteButton(String value) {
			this.value = value;
		}

		/**
		 * Compares against toString values, so it matches the sent names rather than the constant
		 * names. A null or unmatched name gives unknown.
		 */
		public static RemoteButton fromName(String name) {
			if (name == null)
				return unknown;

			if (name.equals(volume_down.toString()))
				return volume_down;
			else if (name.equals(volume_up.toString()))
				return volume_up;
			else if (name.equals(channel_down.toString()))
				return channel_down;
			else if (name.equals(channel_select.toString()))
				return channel_select;
			else if (name.equals(channel_up.toString()))
				return channel_up;
			else if (name.equals(guide.toString()))
				return guide;
			else if (name.equals(mute.toString()))
				return mute;
			else if (name.equals(exit.toString()))
				return exit;
			else if (name.equals(info.toString()))
				return info;
			else if (name.equals(sub_exit.toString()))
				return sub_exit;
			else if (name.equals(sub_info.toString()))
				return sub_info;
			else if (name.equals(power_off.toString()))
				return power_off;
			else if (name.equals(tools.toString()))
				return tools;
			else if (name.equals(return_type.toString()))
				return return_type;
			else if (name.equals(arrow_up.toString()))
				return arrow_up;
			else if (name.equals(arrow_down.toString()))
				return arrow_down;
			else if (name.equals(arrow_left.toString()))
				return arrow_left;
			else if (name.equals(arrow_right.toString()))
				return arrow_right;
			else if (name.equals(ok.toString()))
				return ok;
			else if (name.equals(button_a.toString()))
				return button_a;
			else if (name.equals(button_b.toString()))
				return button_b;
			else if (name.equals(button_c.toString()))
				return button_c;
			else if (name.equals(button_d.toString()))
				return button_d;
			else if (name.equals(button_channel.toString()))
				return button_channel;
			else if (name.equals(button_one.toString()))
				return button_one;
			else if (name.equals(button_two.toString()))
				return button_two;
			else if (name.equals(button_three.toString()))
				return button_three;
			else if (name.equals(button_four.toString()))
				return button_four;
			else if (name.equals(button_five.toString()))
				return button_five;
			else if (name.equals(button_six.toString()))
				return button_six;
			else if (name.equals(button_seven.toString()))
				return button_seven;
			else if (name.equals(button_eight.toString()))
				return button_eight;
			else if (name.equals(button_nine.toString()))
				return button_nine;
			else if (name.equals(button_zero.toString()))
				return button_zero;
			else if (name.equals(button_keyboard.toString()))
				return button_keyboard;
			else if (name.equals(smart.toString()))
				return smart;
			else if (name.equals(menu.toString()))
				return menu;
			else if (name.equals(fw.toString()))
				return fw;
			else if (name.equals(rw.toString()))
				return rw;
			else if (name.equals(pause.toString()))
				return pause;
			else if (name.equals(rec.toString()))
				return rec;
			else if (name.equals(play.toString()))
				return play;
			else if (name.equals(stop.toString()))
				return stop;
			else if (name.equals(ff_fw.toString()))
				return ff_fw;
			else if (name.equals(ff_rw.toString()))
				return ff_rw;
			else
				return unknown;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * States take precedence, in this order: invalid, motor, detect, inside or outside
	 * temperature, the full thermostat-valve set, the collector-area set, then any temperature.
	 * After that, the first action in array order that decides the type wins. Brightness means
	 * integer only when a colour action is missing: with [brightness, red, green, blue],
	 * brightness is skipped and red gives rgb.
	 */
	public static DeviceType getDeviceType(Device2 d){
		DeviceType deviceType;
		if (d.getStateByType(DataType.invalid) != null) {
			deviceType = DeviceType.invalid;
		} else if (d.getStateByType(DataType.motor) != null) {
			deviceType = DeviceType.gate;
		} else if (d.getStateByType(DataType.detect) != null) {
			deviceType = DeviceType.detector;
		} else if (d.getStateByType(DataType.temperatureIn) != null
				|| d.getStateByType(DataType.temperatureOut) != null) {
			deviceType = DeviceType.heatTwoTemp;
		} else if (d.getStateByType(DataType.temperature) != null
				&& d.getStateByType(DataType.openWindow) != null
				&& d.getStateByType(DataType.openValve) != null
				&& d.getStateByType(DataType.battery) != null
				&& d.getStateByType(DataType.requestTemperature) != null
				&& d.getStateByType(DataType.openWindowSensitivity) != null
				&& d.getStateByType(DataType.openWindowOffTime) != null) {
			deviceType = DeviceType.heatThermoVentil;
		} else if (d.getStateByType(DataType.temperature) != null
				&& d.getStateByType(DataType.mode) != null
				&& d.getStateByType(DataType.correction) != null) {
			deviceType = DeviceType.heatCollArea;
		} else if (d.getStateByType(DataType.temperature) != null) {
			deviceType = DeviceType.heatReal;
		} else if (d.actions == null) {
			deviceType = DeviceType.noAction;
		} else {
			for (CameraParam action : d.actions) {
				if (action.action == CameraParam.ParamAction.red ||
						action.action == CameraParam.ParamAction.green ||
						action.action == CameraParam.ParamAction.blue) {
					deviceType = DeviceType.rgb;
					return deviceType;
				} else if (action.action == CameraParam.ParamAction.brightness &&
						(d.getActionByType(CameraParam.ParamAction.blue) == null
								|| d.getActionByType(CameraParam.ParamAction.red) == null
								|| d.getActionByType(CameraParam.ParamAction.green) == null)) {
					deviceType = DeviceType.integer;
					return deviceType;
				} else if (action.action == CameraParam.ParamAction.on) {
					deviceType = DeviceType.bool;
					return deviceType;
				} else if (action.action == CameraParam.ParamAction.rollDown ||
						action.action == CameraParam.ParamAction.rollUp) {
					deviceType = DeviceType.shutters;
					return deviceType;
				}
			}
			deviceType = DeviceType.noAction;
		}
		return deviceType;
	}
	/**
	 * Chooses the command shape that sendAction switches on. A safeon action comes first, then
	 * invalid, detect before motor, and whiteBalance giving white. Heating types come only from
	 * actions here. The remaining actions are scanned in the same first-match way as
	 * getDeviceType.
	 */
	public static DeviceType getCommandType(Device2 d) {
		DeviceType type;
		if (d.actions != null && d.getActionByType(CameraParam.ParamAction.safeon) != null) {
			type = DeviceType.safeon;
		} else if (d.getStateByType(DataType.invalid) != null) {
			type = DeviceType.invalid;
		} else if (d.getStateByType(DataType.detect) != null) {
			type = DeviceType.detector;
		} else if (d.getStateByType(DataType.motor) != null) {
			type = DeviceType.gate;
		} else if (d.getStateByType(DataType.whiteBalance) != null) {
			type = DeviceType.white;
		} else if (d.getStateByType(DataType.invalid) != null) {
			type = DeviceType.invalid;
		} else if (d.actions == null) {
			type = DeviceType.noAction;
		}  else if (d.getActionByType(CameraParam.ParamAction.correction) != null
				&& d.getActionByType(CameraParam.ParamAction.mode) != null) {
			type = DeviceType.heatCollArea;
		} else if (d.getActionByType(CameraParam.ParamAction.openWindowOffTime) != null
				&& d.getActionByType(CameraParam.ParamAction.openWindowSensitivity) != null
				&& d.getActionByType(CameraParam.ParamAction.requestedTemperatue) != null) {
			type = DeviceType.heatThermoVentil;
		} else {
			for (CameraParam action : d.actions) {
				if (action.action == CameraParam.ParamAction.red ||
					action.action == CameraParam.ParamAction.green ||
					action.action == CameraParam.ParamAction.blue) {
					type = DeviceType.rgb;
					return type;
				} else if (action.action == CameraParam.ParamAction.brightness &&
						(d.getActionByType(CameraParam.ParamAction.blue) == null
								|| d.getActionByType(CameraParam.ParamAction.red) == null
								|| d.getActionByType(CameraParam.ParamAction.green) == null)) {
					type = DeviceType.integer;
					return type;
				} else if (action.action == CameraParam.ParamAction.on) {
					type = DeviceType.bool;
					return type;
				} else if (action.action == CameraParam.ParamAction.rollDown ||
						action.action == CameraParam.ParamAction.rollUp) {
					type = DeviceType.shutters;
					return type;
				}

			}
			type = DeviceType.noAction;
		}
		return type;
	}

	public enum DeviceType {
		rgb, shutters, noAction, integer, bool, invalid, heatThermoVentil, heatCollArea, heatReal, heatTwoTemp, tv,
		white, gate, safeon, detector
	}

	/**
	 * Labels are the strings used in JSON; fromLabel also accepts them with spaces replaced by
	 * underscores.
	 */
	public enum DeviceIcon {

		notDefined("notDefined"), light("light"), dimmedLight("dimmed light"), heating("heating"), thermometer("thermometer"), blinds(
				"blinds"), rgbLight("rgb light"), irrigation("irrigation"), appliance(
				"appliance"), lamp("lamp"), ventilation("ventilation"), dehumidifier(
				"dehumidifier"), gate("gate"), detector("detector"), climatization(
				"climatization"), temperatureRegulationArea(
				"temperature regulation area"), homecinema("home cinema"), bluray(
				"blue ray"), projector("projector"), amplifier("amplifier"), airconditioning(
				"air conditioning"), shutters("shutters"), camera("camera"), TV("TV"), lock("lock"), DVD("DVD"), floodDetector("flood detector"),
		windowDetector("window detector"), motionDetector("motion detector"), parkingSensor("parking sensor"),
		smokeDetector("smoke detector"),	arrowUp("arrow up"), arrowDown("arrow down"), arrowLeft("arrow left"), arrowRight("arrow right");

		private String label;

		DeviceIcon(String value) {
			this.label = value;
		}

		/**
		 * Changes the label on the shared enum constant, so getLabel and fromLabel everywhere in
		 * the app see the new value afterwards.
		 */
		public DeviceIcon withLabel(String value) {
			this.label = value;
			return this;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * Matches the raw label or the label with underscores turned into spaces, e.g.
		 * "dimmed_light" gives dimmedLight. An unmatched label returns notDefined.
		 */
		public static DeviceIcon fromLabel(String label) {
			String orLabel = label;
			label = label.replace("_", " ");
			for (DeviceIcon deviceIcon : DeviceIcon.values()) {
				if (deviceIcon.label.equals(orLabel)
						|| deviceIcon.label.equals(label))
					return deviceIcon;
			}

			return DeviceIcon.notDefined;
		}
	}

	/**
	 * Temperature sensor linked to a device
	 */
	static public class TemperatureSensor implements Serializable {

		public String key;
		public DeviceDatapoint state;
		public String title;

		public TemperatureSensor(String key, DeviceDatapoint state, String title) {
			this.key = key;
			this.state = state;
			this.title = title;
		}

		/**
		 * Uses only the object's first key, so the object needs at least one key. The value stored
		 * at that key becomes the datapoint's key, and the datapoint starts with the value "0.0".
		 */
		public TemperatureSensor(JSONObject jsonObject) throws JSONException {
			Iterator<?> keys = jsonObject.keys();
			this.key = (String) keys.next();
			state = new DeviceDatapoint(jsonObject.getString(this.key), "0.0");
		}

		@Override
		public String toString() {
			return title + " - " + Application.getStringById(ResourceHelper.getTemperatureSensorName(state.type));
		}
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Two devices are equal when their uniqueId values match; any other object falls back to
	 * Object identity.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Device2) {
			Device2 device = (Device2) o;
			return (uniqueId == device.uniqueId);
		}
		return super.equals(o);
	}
}
