/*
 * Lets the user enter or edit the address and port of an ELAN device, then checks them, talks to
 * the device over HTTP and stores the result through ElanTable. Setup reads the isNew and
 * fromGuide flags, then either loads the stored Device3 by id or starts a new one, and the view is
 * built from that record. Saving a new device runs in order: validateInput, downloadLabel, then
 * saveDevice. Saving an existing device skips the label download. saveDevice fetches /api, checks
 * for duplicates, saves the record, posts the label back and then leaves the screen. The elan and
 * label fields carry state between these asynchronous callbacks.
 */
package com.soldatra.clicksmartapp.elan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.b.m;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.applicationGuide.ActivityApplicationGuide;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.FirmwareTypes;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.ElanTable;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddElanFragment extends m implements OnClickListener {

	/**
	 * Record being edited. It is changed by validateInput and by the response handlers, and only
	 * ElanTable.save persists it.
	 */
	private Device3 elan;
	private boolean isNew;
	private PlayerListener.ExtendedPlayerListener playerListener;
	private boolean fromGuide = false;
	/**
	 * Label read from the device by downloadLabel. When it stays empty, saveDevice falls back to
	 * the firmware type name.
	 */
	private String label = "";

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		// A missing fromGuide key leaves the flag false. An existing device is loaded from
		// ElanTable by the id argument.
		isNew = j().getBoolean("isNew");
		if (j().containsKey("fromGuide"))
			fromGuide = j().getBoolean("fromGuide");

		if (!isNew) {
			elan = ElanTable.getById(j().getLong("id"));
		} else {
			elan = new Device3();
		}
	}

	@Override
	public void a(Activity activity) {
		super.a(activity);
		// The check is against PlayerListener, but the cast is to ExtendedPlayerListener. The
		// field stays null if the activity does not implement PlayerListener.
		if(activity instanceof PlayerListener){
			playerListener = (PlayerListener.ExtendedPlayerListener) activity;
		}
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;

		// The white layout is chosen when the preference keyed by the enableWhite string is true.
		if(PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))){
			view = inflater.inflate(R.layout.white_frag_add_elan, container, false);
		}else{
			view = inflater.inflate(R.layout.frag_add_elan, container, false);
		}

		EditText ipName = (EditText) view.findViewById(R.id.ipName);
		ipName.setText(elan.label);
		EditText ipAddress = (EditText) view.findViewById(R.id.ipAddress);
		ipAddress.setText(elan.ip);
		ipAddress.setRawInputType(InputType.TYPE_CLASS_PHONE);
		EditText ipPort = (EditText) view.findViewById(R.id.ipPort);
		// The port is an int, so it is concatenated into a string for display.
		ipPort.setText("" + elan.port);

		// These four views start hidden. The reboot views come back only for existing devices
		// outside the guide.
		view.findViewById(R.id.username).setVisibility(View.GONE);
		view.findViewById(R.id.password).setVisibility(View.GONE);
		view.findViewById(R.id.elan_reboot).setVisibility(View.GONE);
		view.findViewById(R.id.elan_reboot_title).setVisibility(View.GONE);

		// A new device has no MAC, firmware or name yet, so those views are hidden. Its name comes
		// from the device label in saveDevice.
		if(isNew){
			view.findViewById(R.id.ipName).setVisibility(View.GONE);
			view.findViewById(R.id.elan_mac_title).setVisibility(View.GONE);
			view.findViewById(R.id.elan_mac).setVisibility(View.GONE);
			view.findViewById(R.id.elan_fw_version_title).setVisibility(View.GONE);
			view.findViewById(R.id.elan_fw_version).setVisibility(View.GONE);
		}else{
			TextView mac = (TextView) view.findViewById(R.id.elan_mac);
			mac.setText(elan.mac);
			TextView fw = (TextView) view.findViewById(R.id.elan_fw_version);
			fw.setText(elan.version);

			view.findViewById(R.id.ipName).setVisibility(View.VISIBLE);
			view.findViewById(R.id.elan_reboot).setOnClickListener(this);
		}
		if(fromGuide){
			view.findViewById(R.id.titleFromGuide).setVisibility(View.VISIBLE);
			view.findViewById(R.id.saveFromGuide).setVisibility(View.VISIBLE);
			view.findViewById(R.id.saveFromGuide).setOnClickListener(this);
			view.findViewById(R.id.save).setVisibility(View.GONE);
			if(!isNew)
				view.findViewById(R.id.configureCloud).setVisibility(View.VISIBLE);
		}else{
			playerListener.onPositionChanged(R.string.back);
			if(!isNew){
				view.findViewById(R.id.elan_reboot).setVisibility(View.VISIBLE);
				view.findViewById(R.id.elan_reboot_title).setVisibility(View.VISIBLE);
				view.findViewById(R.id.configureCloud).setVisibility(View.VISIBLE);
			}
		}
		// Both listeners are attached even when the button is hidden, so a hidden button simply
		// never fires.
		view.findViewById(R.id.configureCloud).setOnClickListener(this);
		view.findViewById(R.id.save).setOnClickListener(this);

		return view;
	}
	@Override
	public void u() {
		super.u();
		// For an existing device, the firmware info is refreshed from the device. Request errors
		// are ignored.
		if(!isNew)
			requestInfo(elan, new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					parseVersionInfo(response);
				}

				public void parseVersionInfo(JSONObject response){
					try {
						JSONObject info = response.getJSONObject("info");

						// The first type in FirmwareTypes.TYPES with a "<type> version" key wins.
						// For example, an info object holding "ELAN-IR version":"3.1.0" sets
						// protocol "ir", version "3.1.0" and hostname "ELAN-IR". Any other
						// matching type gives "rf".
						for (String type : FirmwareTypes.TYPES) {
							if (info.has(type + " version")){
								if(type.equals("ELAN-IR"))
									elan.protocol = "ir";
								else
									elan.protocol = "rf";
								elan.version = info.getString(type + " version");
								elan.hostname = ""+type;
								break;
							}
						}
						ElanTable.save(elan);
						// The displayed version is updated only while the view exists.
						// downloadLabel then sets only the label field, because isNew is false
						// here.
						if(t() != null)
							((TextView) t().findViewById(R.id.elan_fw_version)).setText(elan.version);

						downloadLabel();
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
	}

	public static void requestInfo(Device3 elan, Listener<JSONObject> listener, ErrorListener errorListener){

		String url = "http://"+elan.ip+":"+elan.port+"/api";
		ApiClient.INSTANCE.sendJsonRequest(Method.GET, null, url, listener, errorListener);
	}

	/**
	 * Returns 0 on success, or the string resource id of the first failed check. Each field that
	 * passes is written into elan right away, so earlier fields stay changed even when a later
	 * check fails.
	 */
	private int validateInput(){
		// validate inputs
		EditText ipName = (EditText) t().findViewById(R.id.ipName);
		// The name is checked only for existing devices, because the name field is hidden for new
		// ones.
		if(!isNew)
			if (TextUtils.isEmpty(ipName.getText())) {
				return R.string.nameError;
			} else {
				elan.label = ipName.getText().toString();
			}

		EditText ipAddress = (EditText) t().findViewById(R.id.ipAddress);
		if (TextUtils.isEmpty(ipAddress.getText())) {
			return R.string.ipError;
		} else {
			elan.ip = ipAddress.getText().toString();
		}

		EditText ipPort = (EditText) t().findViewById(R.id.ipPort);
		if (TextUtils.isEmpty(ipPort.getText())) {
			return R.string.portError;
		} else {
			try {
				// Non-numeric text such as "abc" throws NumberFormatException, which maps to
				// portErrorNumber.
				elan.port = Integer.valueOf(ipPort.getText().toString());
			} catch (NumberFormatException e) {
				return R.string.portErrorNumber;
			}
			String url = "http://"+elan.ip+":"+elan.port;
			if (!URLUtil.isValidUrl(url)) {
				return  R.string.portErrorNumber;
			}
		}
		return 0;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.elan_reboot:
			// Sends a POST to /reboot with no body. Either outcome is shown as a toast, but only
			// while k() is non-null.
			String url = "http://"+elan.ip+":"+elan.port+"/reboot";
			ApiClient.INSTANCE.sendRequest(Method.POST, url, (String)null, new Listener<String>() {
				@Override
				public void onResponse(String response) {
					showRebootResult(response);
				}

				public void showRebootResult(String response) {
					if(k() != null)
						Toast.makeText(k(), a(R.string.reboot_succesfull), Toast.LENGTH_SHORT).show();;
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(k() != null)
						Toast.makeText(k(), a(R.string.reboot_failed), Toast.LENGTH_SHORT).show();;
				}
			});
			break;
		case R.id.controlBoxRight:
			// After validation, downloadLabel calls saveDevice only when isNew is true.
			int error = validateInput();
			if(error != 0){
				Toast.makeText(k(), error, Toast.LENGTH_SHORT).show();
			}else{
				downloadLabel();
			}
			break;
		case R.id.controlBoxLeft:
			((ActivityElan)k()).showGuide(false);
			break;
		case R.id.saveFromGuide:
		case R.id.save:
			// validate inputs
			int err = validateInput();
			if(err != 0){
				Toast.makeText(k(), err, Toast.LENGTH_SHORT).show();
			}else{
				// A new device first needs its label from the device. An existing device keeps the
				// label the user typed.
				if(isNew){
					downloadLabel();
				}else{
					saveDevice();
				}
			}
			break;
		case R.id.configureCloud:
			// A negative result from compareVersions against 3.0.162 blocks the cloud dialog. The
			// toast uses the Application instance, so it does not depend on k().
			if(RequestService.compareVersions(elan.version, "3.0.162" ) <0)
			{
				Toast.makeText(Application.getInstance(), R.string.functionNotAvailableOldFW, Toast.LENGTH_LONG).show();
				break;
			}
			AddElanDialogFragment.newInstance(elan).a(m(), "cloudsettings");
			break;
		}

	}

	private void downloadLabel(){
		// Fetches the stored device label. Any failure, including a missing "ELAN label" key,
		// shows the not-reachable toast, and in that case saveDevice is not reached.
		String url = "http://"+elan.ip+":"+elan.port+"/api/configuration/label";
		ApiClient.INSTANCE.sendJsonRequest(Method.GET, null, url, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				handleLabelResponse(response);				
			}

			public void handleLabelResponse(JSONObject response){
				try {
					Log.d("downloadElanLabel", response.toString());
					// An empty label leaves the label field unchanged, so the fallback to the
					// firmware type still applies later.
					if (!TextUtils.isEmpty(response.getString("ELAN label"))) {
						// the label arrives as Latin-1, re-decode it as UTF-8
						try {
							label = new String(
									response.getString("ELAN label").getBytes("ISO-8859-1"),
									"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							// If the charset cannot be decoded, the raw string is used instead.
							label = response.getString("ELAN label");
						}
					}

					// This is the only place where the chain for a new device continues into
					// saveDevice.
					if(isNew)
						saveDevice();
				} catch (JSONException e) {
					e.printStackTrace();
					if(k() != null)
						Toast.makeText(k(), R.string.elan_not_reacheable, Toast.LENGTH_SHORT).show();
				}

			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(k() != null)
					Toast.makeText(k(), R.string.elan_not_reacheable, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Sends a POST of {"ELAN label": label} to the label endpoint. Any exception while building
	 * the request is only logged, and neither listener is called in that case.
	 */
	public static void uploadLabel(Device3 elan, Listener<JSONObject> listener, ErrorListener errorListener){
		try {
			JSONObject o = new JSONObject();

			o.put("ELAN label", elan.label);
			String url = "http://"+elan.ip+":"+elan.port+"/api/configuration/label";
			ApiClient.INSTANCE.sendJsonRequest(Method.POST, o, url, listener, errorListener);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void saveDevice(){
		// The wait dialog is dismissed on success and on request error alike.
		DialogManager.INSTANCE.showDialog(R.string.waitPls, n(), "waitDialog");
		String url = "http://"+elan.ip+":"+elan.port+"/api";
		ApiClient.INSTANCE.sendJsonRequest(Method.GET, null, url, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				handleInfoResponse(response);

			}

			public void handleInfoResponse(JSONObject response){
				DialogManager.INSTANCE.dismissDialog();
				try {
					JSONObject info = response.getJSONObject("info");

					for (String type : FirmwareTypes.TYPES) {
						if (info.has(type + " version")){
							if(type.equals("ELAN-IR"))
								elan.protocol = "ir";
							else 
								elan.protocol = "rf";
							elan.version = info.getString(type + " version");
							elan.hostname = ""+type;
							// When no label was downloaded, the firmware type name becomes the
							// label.
							if(TextUtils.isEmpty(label))
								label = type;
							break;
						}
					}
					// A name the user already entered is kept. Only an empty elan.label takes the
					// downloaded or fallback label.
					if(TextUtils.isEmpty(elan.label))
						elan.label = label;

					// The MAC is upper-cased before findId compares this record against stored
					// ones.
					elan.mac = info.getString("MAC address").toUpperCase();
					elan.group = info.getString("API version");

					// refuse to save when another stored ELAN already matches this one
					long id = ElanTable.findId(elan);
					// When findId returns elan.timestamp, the record matches itself and is saved.
					// When they differ, the record is saved only if elan.timestamp is positive and
					// no match was found (id below 0). For example, timestamp 5 with findId -1
					// saves, while timestamp 5 with findId 7 shows elan_exists_error and stops.
					if(elan.timestamp != id) {
						if (elan.timestamp > 0 && id < 0)
							ElanTable.save(elan);
						else {
							if (k() != null)
								Toast.makeText(k(), R.string.elan_exists_error, Toast.LENGTH_SHORT).show();
							return;
						}
					} else {
						ElanTable.save(elan);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					if(k() != null)
						Toast.makeText(k(), R.string.elan_not_reacheable, Toast.LENGTH_SHORT).show();
					return;
				}
				// The label is posted only after a successful save. If the upload fails, a toast
				// is shown but the stored record remains.
				uploadLabel(elan, new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						handleUploadResponse(response);

					}

					public void handleUploadResponse(JSONObject response){
						// On success, the screen closes in one of two ways: the guide opens its
						// device list, or ActivityElan hides its guide.
						if(k() != null)
							if(fromGuide)
								((ActivityApplicationGuide)k()).openDeviceListFragment();
							else
								((ActivityElan)k()).showGuide(false);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(k() != null)
							Toast.makeText(k(), R.string.elan_not_reacheable, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(k() != null)
					Toast.makeText(k(), R.string.elan_not_reacheable, Toast.LENGTH_SHORT).show();
				DialogManager.INSTANCE.dismissDialog();
			}
		});
	}
}
