/*
 * Lets the user create or edit a heating/cooling area and send it to the gateway. a(Bundle) loads
 * the stored area named by the "device_id" argument, or starts a new one. The device lists arrive
 * through the loader callback: its case 0 fills the heating list and calls s().a(1, null, this),
 * and its case 1 fills the cooling list. Each device in those lists gets a Selection in a
 * per-group map, pre-ticked from the area's stored JSON, and the check boxes edit those same
 * objects. onPrimaryAction validates the area, then submitArea posts it as JSON and waits for a
 * "loadingFinished" broadcast before moving on to the edit screen.
 */
package com.soldatra.clicksmartapp.heating;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.x;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionCallback;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.common.DeviceLimits;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatCoolAreaAddFragment extends m implements z.a_2<List<Device2>>,
		Response.ErrorListener, Response.Listener<JSONObject>, ActionCallback {

	/**
	 * Set only when the attached activity implements PlayerListener, yet the view-creation method
	 * calls it without a null check, so the host activity must implement that interface.
	 */
	private PlayerListener callbacks;
	private SelectionAdapter expandableAdapter;
	/**
	 * Static, so the last area loaded with a sourceId sets the value for every instance; a new
	 * area leaves the previous value in place.
	 */
	public static String gatewayAddress = null;

	private ExpandableListView deviceList;
	/**
	 * Keyed by device id, in the order of the loaded heating list; the values are the same objects
	 * the check boxes hold as tags, so a click updates this map directly.
	 */
	private LinkedHashMap<String, Selection> heatingSelections;
	private LinkedHashMap<String, Selection> coolingSelections;

	/**
	 * Replaced with a fresh copy of each loader result; the adapter takes its child counts and
	 * device positions from this list and from coolingDevices.
	 */
	private List<Device2> heatingDevices;
	private List<Device2> coolingDevices;

	/**
	 * Either the stored record found by server id or a new record; submitArea reads its name,
	 * type, icon, schedule, sensor, offset and sourceId.
	 */
	private Device2 area;
	private HeatingSchedule schedule;

	/**
	 * A successful response is only logged; dismissing the dialog and navigating away wait for the
	 * "loadingFinished" broadcast.
	 */
	@Override
	public void onResponse(JSONObject response) {
		logResponse( response );
	}

	/**
	 * Fires after submitArea registers it. It dismisses the wait dialog and calls onNavigateBack, which
	 * swaps in HeatCoolAreaEditFragment.
	 */
	private BroadcastReceiver loadingFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DialogManager.INSTANCE.dismissDialog();
			onNavigateBack();
		}
	};

	/**
	 * The id goes into the Bundle under "device_id", and a(Bundle) reads it back under that same
	 * key.
	 */
	public static HeatCoolAreaAddFragment newInstance(String deviceId) {
		HeatCoolAreaAddFragment f = new HeatCoolAreaAddFragment();
		Bundle args = new Bundle();
		args.putString("device_id", deviceId);
		f.g(args);
		return f;
	}

	/**
	 * Resolves the area in three cases. An empty id, or an id that matches no stored device,
	 * yields a new Device2 with type "HeatCoolArea" and the regulation-area icon. A matched id
	 * yields the stored record, with its sensor name refreshed and its schedule looked up.
	 */
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

		String areaId = j().getString("device_id");

		if (!TextUtils.isEmpty(areaId)) {
			area = DeviceContract.findByServerId(areaId);
		}

		if (area != null) {

			// Copies the name from the stored sensor device. If that device no longer exists, the
			// reference is dropped, and onPrimaryAction will then reject the area until a sensor is set.
			if (area.temperatureSensor != null) {
				Device2 tempSensor = DeviceContract.findByServerId(area.temperatureSensor.key);
				if (tempSensor != null){
					area.temperatureSensor.title = tempSensor.name;
				}
				else{
					area.temperatureSensor = null;
				}
			}

			if (area.sourceId != null) {
				gatewayAddress = area.sourceId;
			}



			// The schedule is looked up by the id stored in area.schedule and is kept only in this
			// field.
			schedule = TempScheduleTable.getScheduleByServerId(area.schedule);
		}
		else{
			area = new Device2();
			area.type = "HeatCoolArea";
			area.icon = Device2.DeviceIcon.temperatureRegulationArea;
		}

		// Created empty here and filled later in the loader callback; the adapter's row bindings
		// expect a Selection for each listed device.
		heatingSelections = new LinkedHashMap<String, Selection>();
		coolingSelections = new LinkedHashMap<String, Selection>();
	}

	@Override
	public void a(Activity activity) {
		super.a(activity);
		if (activity instanceof PlayerListener) {
			callbacks = (PlayerListener) activity;
		}
	}

	/**
	 * Inflates the layout, adds the header, and attaches an adapter that starts out empty, so each
	 * group shows only its header row until the loader callback delivers data.
	 */
	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate( R.layout.frag_heat_cool_area_add, container, false);

		deviceList = (ExpandableListView) view.findViewById(android.R.id.list);

		View header = inflater.inflate(R.layout.heat_cool_area_add_header,
				deviceList, false);
		updateHeader(header);


		coolingDevices = new ArrayList<Device2>();
		heatingDevices = new ArrayList<Device2>();
		expandableAdapter = new SelectionAdapter(k());

		// The header is added before setAdapter, because ListView before API 19 throws
		// IllegalStateException for headers added afterwards.
		deviceList.addHeaderView(header);
		deviceList.setAdapter(expandableAdapter);

		callbacks.onPositionChanged(R.string.heating_area_settings_title);
		callbacks.onPause2();

		return view;
	}

	private void updateHeader(View header) {
		if ( area == null ) return;





	}



	@Override
	public void u() {
		super.u();
		s().a(0, null, this);
	}

	@Override
	public void v() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, which is the case unless submitArea ran, so that exception is swallowed.
		super.v();
		DialogManager.INSTANCE.dismissDialog();
		try {
			k().unregisterReceiver(loadingFinishedReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public j<List<Device2>> a(int arg0, Bundle arg1) {
		return null;
	}

	/**
	 * Branches on loader.n(). Case 0 copies the heating result, builds its selections, then calls
	 * s().a(1, null, this) and s().a(0); case 1 does the same for cooling and calls s().a(1). If
	 * the stored JSON fails to parse, the exception is printed and no Selection is added for that
	 * group. The adapter is refreshed in both cases.
	 */
	@TargetApi(14)
	@Override
	public void a(j<List<Device2>> loader,
			List<Device2> result) {
		switch (loader.n()) {
		case 0:
			heatingDevices = new ArrayList<Device2>( result );
			try {
				populateSelections(heatingDevices, heatingSelections,false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			s().a(1, null, this);
			s().a(0);
			break;
		case 1:
			coolingDevices = new ArrayList<Device2>(result);
			try {
				populateSelections(coolingDevices,coolingSelections,true);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			s().a(1);
			break;
		}
		expandableAdapter.notifyDataSetChanged();

	}

	/**
	 * Builds an id-to-central map from the area's stored JSON, then puts one Selection per device.
	 * Example: heatingDevices = [{"id":"a","central source":true}] with devices a and b gives a
	 * selected and central, and b unselected. A repeated device id replaces the earlier entry.
	 */
	private void populateSelections(List<Device2> devices, LinkedHashMap<String, Selection> selections, boolean isCooling) throws JSONException {
		String devicesJson;
		Map<String,Boolean> devicesJsonMap = new HashMap<String,Boolean>();
		// Stored selections are read only when the area has non-empty strings for both the heating
		// and the cooling list.
		if(!TextUtils.isEmpty(area.coolingDevices) && !TextUtils.isEmpty(area.heatingDevices)){
			if(isCooling){
				devicesJson = area.coolingDevices;
			}
			else{
				devicesJson =  area.heatingDevices;
			}
			JSONArray array = new JSONArray(devicesJson);
			int arrayLength = array.length();
			for(int i =0;i<arrayLength;i++){
				JSONObject j = array.getJSONObject(i);
				String id = j.getString("id");
				// getBoolean throws JSONException when the key is missing, which aborts the whole
				// group before any Selection is added.
				boolean central = j.getBoolean("central source");
				devicesJsonMap.put(id,central);
			}
		}

		for (Device2 device : devices) {
			Selection selection = new Selection();
			// isHeating tells canAddDevice which group, and which limit, the entry belongs to.
			selection.isHeating = !isCooling;
			if(devicesJsonMap.containsKey(device.deviceId)){
				selection.selected = true;
				selection.centralSource = devicesJsonMap.get(device.deviceId);
			}
			selections.put(device.deviceId, selection);
		}
	}

	@Override
	public void a(j<List<Device2>> loader) {
	}

	@Override
	public void onNavigateBack() {
		x tr = m().a();
		tr.b(R.id.areaContent, new HeatCoolAreaEditFragment());
		tr.b();

	}

	/**
	 * Checks run in this order: name, temperature sensor, schedule id, at least one ticked device
	 * in either group, and at least one stored schedule. The first check that fails shows its
	 * toast and returns. Example: a name is set but the sensor is null, so only the sensor toast
	 * appears. A JSONException in the device check is printed, and validation carries on.
	 */
	@Override
	public void onPrimaryAction() {
		if(TextUtils.isEmpty(area.name)){
			Toast.makeText( k(), R.string.nameError, Toast.LENGTH_SHORT).show();
			return;
		}
		if(area.temperatureSensor == null){
			Toast.makeText( k(), R.string.heat_cool_area_empty_sensor_error, Toast.LENGTH_SHORT).show();
			return;
		}
		if(TextUtils.isEmpty(area.schedule)){
			Toast.makeText( k(), R.string.heat_cool_area_empty_schedule_error, Toast.LENGTH_SHORT).show();
			return;
		}



		try {
			if(toJsonArray(heatingSelections).length()==0 && toJsonArray(coolingSelections).length()==0){
				Toast.makeText( k(), R.string.heat_cool_area_empty_cooling_heating_devices, Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ( TempScheduleTable.count() == 0 ) {
			Toast.makeText( k(), R.string.add_heat_cool_area_error, Toast.LENGTH_SHORT ).show();
			return;
		}

		submitArea();

	}

	/**
	 * The wait dialog and the receiver are set up before the request is sent, so a broadcast
	 * arriving at any later point finds a listener.
	 */
	private void submitArea() {
		DialogManager.INSTANCE.showDialog( R.string.addDeviceDialog, m(),
				"waitDialog" );

		k().registerReceiver( loadingFinishedReceiver, new IntentFilter( "loadingFinished" ) );
		try {
			JSONObject json = new JSONObject();
			// "id" is sent only for an area that already has one, so a new area goes out without
			// it.
			if(area.deviceId!=null){json.put( "id", area.deviceId );}
			JSONObject deviceInfo = new JSONObject();
			deviceInfo.put( "label", area.name );
			deviceInfo.put( "product type", area.type );
			deviceInfo.put( "type", area.icon.getLabel() );
			json.put( "device info", deviceInfo );
			json.put( "schedule", area.schedule );
			JSONObject tempSensorJson = new JSONObject();
			// The sensor is sent as a one-entry object that maps the sensor key to its current
			// state value.
			tempSensorJson.put( area.temperatureSensor.key, area.temperatureSensor.state.value );
			json.put( "temperature sensor", tempSensorJson );
			json.put( "temperature offset", area.offset );
			json.put("heating devices",toJsonArray(heatingSelections));
			json.put("cooling devices",toJsonArray(coolingSelections));

			String url = "http://" + area.sourceId + "/api/devices";

			ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, json, url, this, this);
		} catch (JSONException e) {
			// A JSON build failure goes through the same path as a network error. The receiver
			// stays registered until v() removes it.
			onErrorResponse( null );
		}
	}

	/**
	 * Emits only ticked entries, in map order, each as {"id": key, "central source": flag}. An
	 * empty map, or one with nothing ticked, gives an empty array, and onPrimaryAction counts on
	 * that.
	 */
	private static JSONArray toJsonArray(LinkedHashMap<String, Selection> selections) throws JSONException {
		JSONArray jsonArr = new JSONArray();
		for ( String key : selections.keySet() ) {
			Selection selection = selections.get( key );
			if ( selection.selected ) {
				JSONObject selectionJson = new JSONObject();
				selectionJson.put("id",key);
				selectionJson.put( "central source", selection.centralSource );
				jsonArr.put(selectionJson);
			}
		}
		return jsonArr;
	}


	@Override
	public void onErrorResponse( VolleyError error ) {
		DialogManager.INSTANCE.dismissDialog();
		if (k() != null)
		{
			Toast.makeText(k(), R.string.heat_cool_area_failed_add, Toast.LENGTH_SHORT ).show();
		}

	}

	public void logResponse( JSONObject response ) {
		Log.e(getClass().toString(), response.toString());
	}






	/**
	 * One per device row. The map and the row's check-box tags share the same instance, so changes
	 * from clicks are exactly what toJsonArray later serializes.
	 */
	public static class Selection {
		public boolean selected;
		public boolean centralSource;
		public boolean isHeating;
	}

	/**
	 * Group 0 is heating and group 1 is cooling. In each group, child 0 is a header row, and child
	 * n (n ≥ 1) shows list item n − 1.
	 */
	private class SelectionAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater;



		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getDevice(groupPosition, childPosition);
		}

		public SelectionAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getGroupCount() {
			return 2;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Example: 3 heating devices give 4 heating children, the header plus 3 rows.
			int headerCount = 1;
			if ( groupPosition == 0 ) {
				return headerCount + heatingDevices.size();
			} else {
				return headerCount + coolingDevices.size();
			}
		}

		@Override
		public int getChildTypeCount() {
			return 2;
		}
		@Override
		public int getChildType(int groupPosition, int childPosition) {
			// Two view types keep recycled header views from being handed to device rows, and the
			// other way round.
			return childPosition == 0 ? 0 : 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		/**
		 * childPosition must be at least 1, because the index is childPosition − 1; getChildView
		 * routes position 0 to the header instead.
		 */
		public Device2 getDevice(int groupPosition,
				int childPosition) {
			return groupPosition == 1 ? ( coolingDevices.get(childPosition - 1) )
					: ( heatingDevices.get(childPosition - 1) );
		}


		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if ( convertView == null ) {
				convertView = inflater.inflate(
						R.layout.heat_cool_area_group_item, parent, false );
			}
			TextView title = (TextView) convertView.findViewById(android.R.id.text1);
			if ( groupPosition == 0 )
				title.setText(R.string.heat_cool_area_add_heating);
			else
				title.setText(R.string.heat_cool_area_add_cooling);

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if ( getChildType( groupPosition, childPosition ) == 0 ) {
				return getHeaderView( convertView, parent );
			} else {
				return getDeviceView( groupPosition, childPosition, isLastChild, convertView, parent );
			}

		}


		/**
		 * Rebinds a possibly recycled row to the device's Selection. The listeners are attached
		 * again on every bind and read the Selection from the view's tag, so a recycled row always
		 * edits the entry it now shows.
		 */
		private View getDeviceView( int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent ) {
			if ( convertView == null ) {
				convertView = inflater.inflate(
						R.layout.heat_cool_area_child_item, parent, false );
			}
			Device2 device = getDevice(groupPosition, childPosition);
			TextView label = (TextView) convertView
					.findViewById(android.R.id.text1);
			label.setText(device.name);

			final LinkedHashMap<String, Selection> selections = (groupPosition == 0 ? heatingSelections
					: coolingSelections);
			final Selection selection = selections.get(device.deviceId);
			final CheckBox centralSource = (CheckBox) convertView
					.findViewById(R.id.central_source);
			centralSource.setChecked(selection.centralSource);
			centralSource.setTag(selection);
			centralSource.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Selection selection = (Selection) v.getTag();
					selection.centralSource = centralSource.isChecked();
				}
			});

			final CheckBox add = (CheckBox) convertView
					.findViewById(R.id.add);
			add.setChecked( selection.selected );
			add.setTag( selection );
			add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick( View v ) {
					Selection selection = (Selection) v.getTag();
					selection.selected = add.isChecked();

					// selected is set before the limit check, so the count already includes the
					// new tick. Example: with a limit of 2 and 2 already ticked, a third tick
					// gives a count of 3, so it is reverted and a toast is shown. Unticking always
					// passes, because the count falls.
					if ( canAddDevice( selection.isHeating ) ) {
						centralSource.setEnabled(add.isChecked());
						// A row that is no longer added gets its central-source box disabled and
						// unchecked on screen.
						if (centralSource.isChecked() && !add.isChecked()) {
							centralSource.setChecked(false);
						}
					} else {
						// Max overall of devices
						add.setChecked( false );
						selection.selected = false;
						Toast.makeText( k(), selection.isHeating ? R.string.max_heat_cool_area_heat_device_error : R.string.max_heat_cool_area_cool_device_error, Toast.LENGTH_LONG ).show();
					}
				}
			});
			// Sets the central-source box's initial enabled state from the bound Selection, for
			// first binds and recycled rows alike.
			centralSource.setEnabled(add.isChecked());

			return convertView;
		}

		/**
		 * Counts the ticked entries in the requested group and compares the count with that
		 * group's limit from DeviceLimits.
		 */
		private boolean canAddDevice( boolean asHeatingDevice ) {
			Collection<Selection> selections = (asHeatingDevice ? heatingSelections.values() : coolingSelections.values());

			int maxAllowed = !asHeatingDevice ? DeviceLimits.getCoolingDevicesMaxCount() : DeviceLimits.getHeatingDevicesMaxCount();
			int count = 0;

			for ( Selection selection : selections ) {
				if ( selection.selected ) {
					count++;
				}
			}
			return count <= maxAllowed;
		}

		private View getHeaderView( View convertView, ViewGroup parent ) {
			if ( convertView == null ) {
				convertView = inflater.inflate( R.layout.heat_cool_area_child_header_item, parent, false );
			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// The header row at child 0 cannot be selected; only device rows can.
			return childPosition != 0;
		}

	}
}
