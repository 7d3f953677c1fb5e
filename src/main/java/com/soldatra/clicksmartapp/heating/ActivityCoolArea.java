/*
 * Edits a heating/cooling area device: a new one when the intent has no "areaId" extra, otherwise
 * one loaded by that server id. The header collects name, temperature sensor, main and holiday
 * schedule, and a combi temperature or offset. The expandable list shows devices from two chained
 * loaders (id 0 fills heating, id 1 fills cooling), with per-device selection kept in two maps
 * keyed by deviceId. Save validates the inputs, posts a JSON description to the area's controller
 * host and waits for a "loadingFinished" broadcast before returning to ActivityHeatSetting. The
 * static controllerHost follows the chosen sensor's controller and gates the schedule pickers.
 */
package com.soldatra.clicksmartapp.heating;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.callback.ActionDispatcher.ActionField;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.DeviceLimits;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;
import com.soldatra.clicksmartapp.provider.loader.AreaLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCoolArea extends ServiceActivity implements
        LoaderManager.LoaderCallbacks<List<Device2>>, Response.ErrorListener, Response.Listener<JSONObject>,
        ActionDispatcher {
    /**
     * The area being edited; the header listeners, pickers and loaders all write into this one
     * object, and saveArea serialises it.
     */
    private Device2 area;
    private LayoutInflater inflater;
    private ExpandableListView areaList;
    private CoolAreaAdapter adapter;
    /**
     * Heating and cooling rows shown by the adapter; each is replaced wholesale by onLoadFinished
     * or on a sensor change, never edited in place.
     */
    private List<Device2> coolingDevices;
    private List<Device2> heatingDevices;
    /**
     * Per-device selection state keyed by deviceId, in insertion order so buildDeviceJson emits
     * devices in load order; the adapter reads and mutates these same DeviceChoice objects.
     */
    private LinkedHashMap<String, DeviceChoice> heatingSelection;
    private LinkedHashMap<String, DeviceChoice> coolingSelection;
    private EditText nameEdit;
    private TextView sensorText;
    private TextView scheduleText;
    private TextView holidayText;
    /**
     * Schedules currently shown; only their names go to the screen, while their labels are copied
     * into area.schedule and area.secondSchedule.
     */
    private HeatingSchedule schedule;
    private HeatingSchedule holidaySchedule;

    /**
     * Kept so the combi row inside the list header can be shown or hidden later when the sensor
     * changes.
     */
    private View headerView;

    /**
     * Static so getControllerHost can hand it out without an instance; a null value makes both
     * schedule buttons refuse to open and show the empty-sensor error instead.
     */
    public static String controllerHost = null;
    /**
     * True only when no "areaId" extra was given; it stops an existing-area-only combi value from
     * being written into the header.
     */
    private boolean isNewArea = false;
	private Activity activity;
	/**
	 * Set once the return countdown starts, so repeated finish broadcasts do not queue a second
	 * dialog or a second return.
	 */
	private boolean isFinishing = false;

    /**
     * Read once in onCreate from PrefsStore; every layout and drawable choice in the activity and
     * its adapter branches on it.
     */
    private boolean whiteTheme = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme must be known before setContentView, because the layout resource itself depends on
        // it.
        Application.lockOrientation(this);

        whiteTheme = PrefsStore.INSTANCE.getBoolean(this.getString(R.string.enableWhite));

        setContentView((whiteTheme?R.layout.white_activity_cool_area:R.layout.activity_cool_area));
        inflater = LayoutInflater.from(this);
        activity = this;

        areaList = (ExpandableListView) findViewById(R.id.areaList);

        headerView = inflater.inflate((whiteTheme?R.layout.white_heat_cool_area_add_header:R.layout.heat_cool_area_add_header),
                areaList, false);

        // setHeader must run before anything below touches nameEdit, sensorText, scheduleText or
        // holidayText, since it is the only place they are assigned.
        setHeader(headerView);

        View footerView = inflater.inflate((whiteTheme?R.layout.white_heat_cool_area_add_footer:R.layout.heat_cool_area_add_footer),
                areaList, false);

        areaList.addHeaderView(headerView);
        areaList.addFooterView(footerView);
        if (getIntent().hasExtra("areaId")) {
            area = DeviceContract.findByServerId(getIntent().getStringExtra(
                    "areaId"));

            // A sensor key that no longer resolves in DeviceContract is dropped, leaving the
            // sensor text empty so validateInput forces a new pick; a resolved sensor gets its
            // current name as title.
            if(area.temperatureSensor != null) {
                Device2 sensor = DeviceContract.findByServerId(area.temperatureSensor.key);
                if(sensor != null) {
                    area.temperatureSensor.title = sensor.name;
                }
                else {
                    area.temperatureSensor = null;
                }
            }

            // When the area has no sourceId, the host is cleared until a sensor is picked.
            controllerHost = area.sourceId;

            // The holiday lookup below is guarded because any failure there just means "no holiday
            // schedule"; the main schedule lookup is not guarded.
            schedule = TempScheduleTable.getScheduleByServerId(area.schedule);

            try {
                holidaySchedule = TempScheduleTable.getScheduleByServerId(area.secondSchedule);
            }
            catch(Exception ex) {
                holidaySchedule = null;
            }

        } else {
            area = new Device2();
            area.type = "HeatCoolArea";
            area.icon = Device2.DeviceIcon.temperatureRegulationArea;

            isNewArea = true;
            controllerHost = null;
        }

        // area is assigned by now, which matters because setText fires the TextWatcher that writes
        // back into area.name.
        nameEdit.setText(area.name == null ? null : area.name);
        sensorText.setText(area.temperatureSensor == null ? null : area.temperatureSensor.toString());
        scheduleText.setText(schedule == null ? null : schedule.name);
        holidayText.setText(holidaySchedule == null ? null : holidaySchedule.name);

        // A non-positive maxTemp falls back to 10, so a new area's combi picker starts at 10 and
        // the header would show "10.0".
        if(area.maxTemp <= 0)
            area.maxTemp = 10;

        // The combi row is hidden by layout default and revealed only for a combi sensor
        // datapoint.
        if( area.temperatureSensor != null) {
            if (area.temperatureSensor.state.type == DeviceDatapoint.DataType.combi) {
                headerView.findViewById(R.id.combi).setVisibility(View.VISIBLE);
            }
        }

        // Existing areas show their stored maxTemp with one decimal, e.g. 21.5 becomes "21.5".
        if(!isNewArea) {
            TextView temp_combi = (TextView) headerView.findViewById(R.id.heat_cool_area_temp_combi);
            temp_combi.setText(String.format("%.1f", area.maxTemp));
        }

        // Lists and maps start empty; the adapter reads them directly, so they must exist before
        // setAdapter and before onResume starts loader 0.
        coolingDevices = new ArrayList<Device2>();
        heatingDevices = new ArrayList<Device2>();
        heatingSelection = new LinkedHashMap<String, ActivityCoolArea.DeviceChoice>();
        coolingSelection = new LinkedHashMap<String, ActivityCoolArea.DeviceChoice>();
        adapter = new CoolAreaAdapter(this);
        areaList.setAdapter(adapter);
        
        footerView.findViewById(R.id.save).setOnClickListener(this);

        setBackButton(R.string.back);
    }

    /**
     * Binds the header widgets and their listeners; the name field mirrors every edit into
     * area.name, and the combi temperature field opens showTemperaturePicker.
     */
    public void setHeader(View header) {
        nameEdit = (EditText) header.findViewById(R.id.name);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                area.name = s.toString();
            }
        });
        sensorText = (TextView) header.findViewById(R.id.tempSensorText);
        scheduleText = (TextView) header.findViewById(R.id.tempScheduleText);
        holidayText = (TextView) header.findViewById(R.id.tempScheduleHolidayText);

        header.findViewById(R.id.tempSensor).setOnClickListener(this);
        header.findViewById(R.id.tempSchedule).setOnClickListener(this);
        header.findViewById(R.id.tempScheduleHoliday).setOnClickListener(this);

        final TextView combi = (TextView) header.findViewById(R.id.heat_cool_area_temp_combi);
        combi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTemperaturePicker(combi);
            }
        });
    }

    /**
     * Checks in order and stops at the first failure with a toast: empty name, a temperature
     * sensor with the same name ignoring case but another deviceId, no sensor, no schedule, and
     * neither map having a selected device. Returns true only when every check passes; a
     * JSONException also yields false.
     */
    public boolean validateInput() {
        boolean valid = false;
        if (TextUtils.isEmpty(nameEdit.getText())) {
            Toast.makeText(this, getString(R.string.nameError),
                    Toast.LENGTH_SHORT).show();
        } else {
        	
        	boolean nameExist = false;
        	if(!TextUtils.isEmpty(area.name)) {
        		Device2[] sensors = DeviceContract.getTemperatureSensors(Application.getAppContentResolver());
        		for(Device2 s : sensors) {
        			// For a new area deviceId is null, so equals returns false for every sensor
        			// and any name clash counts.
        			if(s.name.equalsIgnoreCase(area.name) && !s.deviceId.equals(area.deviceId)) {
        				nameExist = true;
        				break;
        			}
        		}
        	}
        	if(nameExist) { 
        		Toast.makeText(this, R.string.nameExist, Toast.LENGTH_SHORT).show();
        	}
        	else if (TextUtils.isEmpty(sensorText.getText())) {
                Toast.makeText(this, getString(R.string.heat_cool_area_empty_sensor_error),
                        Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(scheduleText.getText())) {
                Toast.makeText(this, getString(R.string.heat_cool_area_empty_schedule_error),
                        Toast.LENGTH_SHORT).show();
            } else {

                // Must run before saveArea, which calls length() on secondSchedule; normalising a
                // null to "" makes the holiday schedule optional.
                if(TextUtils.isEmpty(area.secondSchedule))
                    area.secondSchedule = "";

                try {
                    // Builds both arrays only to test emptiness; an area is valid with selections
                    // in just one of the two lists.
                    if (buildDeviceJson(heatingSelection).length() == 0
                            && buildDeviceJson(coolingSelection).length() == 0) {
                        Toast.makeText(this,
                                R.string.heat_cool_area_empty_cooling_heating_devices,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        valid = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return valid;
    }

    @Override
    public void onBackPressed() {
        // finish after super keeps the activity from staying on the stack whatever the base class
        // does on back.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks from the footer save button, the back control and the three header
        // rows registered in setHeader and onCreate.
        switch (v.getId()) {
            case R.id.save: {
                // saveArea only runs after validation, which also fills secondSchedule that
                // saveArea depends on.
                if (validateInput()) {
                    saveArea();
                }
            }
            break;
            case R.id.controlBoxLeft:
                finish();
                break;
            case R.id.tempSensor: {
                SensorPickerFragment picker = new SensorPickerFragment();
                picker.setListener(new ActionDispatcher() {

                    @Override
                    public void dispatchAll(ActionField actionField,
                                            Object... values) {

                    }

                    @Override
                    public void dispatch(ActionField actionField, Object value) {
                        // The picked sensor becomes the area's sensor and toggles the combi row to
                        // match its datapoint type.
                        area.temperatureSensor = (Device2.TemperatureSensor) value;

                        sensorText.setText(area.temperatureSensor.toString());
                        if (area.temperatureSensor.state.type == DeviceDatapoint.DataType.combi)
                            ActivityCoolArea.this.headerView.findViewById(R.id.combi).setVisibility(View.VISIBLE);
                        else
                            ActivityCoolArea.this.headerView.findViewById(R.id.combi).setVisibility(View.GONE);

                        // The area's host is taken from the sensor's own device record; if the
                        // lookup fails the previous sourceId and controllerHost stay as they were.
                        try {
                            Device2 controller = DeviceContract
                                    .findByServerId(area.temperatureSensor.key);

                            area.sourceId = controller.sourceId;
                            controllerHost = area.sourceId;

                        } catch (Exception ex) {
                        }

                        // Changing the sensor discards both device lists and all selections and
                        // installs a fresh adapter, because the devices on offer depend on the
                        // area's source.
                        coolingDevices = new ArrayList<Device2>();
                        heatingDevices = new ArrayList<Device2>();
                        heatingSelection.clear();
                        coolingSelection.clear();

                        adapter = new CoolAreaAdapter(ActivityCoolArea.this);
                        areaList.setAdapter(adapter);

                        // The schedule text is cleared so validation demands a schedule picked
                        // again for the new controller.
                        scheduleText.setText(null);
                        // destroyLoader before initLoader forces a fresh load with the new
                        // sourceId; initLoader alone would hand back the existing loader and its
                        // old data.
                        getLoaderManager().destroyLoader(0);
                        getLoaderManager()
                                .initLoader(0, null, ActivityCoolArea.this);
                    }
                });
                picker.a(e(), "sensorPicker");
                break;
            }
            case R.id.tempSchedule: {

                // Schedules can only be picked once a sensor has set controllerHost.
                if (controllerHost == null) {
                    Toast.makeText(this,
                            getString(R.string.heat_cool_area_empty_sensor_error),
                            Toast.LENGTH_SHORT).show();
                } else {
                    AreaPickerDialog picker = new AreaPickerDialog();
                    picker.setListener(new ActionDispatcher() {

                        @Override
                        public void dispatchAll(ActionField actionField,
                                                Object... values) {

                        }

                        @Override
                        public void dispatch(ActionField actionField, Object value) {
                            // The name is shown, while the schedule's label is what is stored on
                            // the area and sent as "schedule".
                            schedule = (HeatingSchedule) value;
                            scheduleText.setText(schedule.name);
                            area.schedule = schedule.label;
                        }
                    });
                    picker.a(e(), "schedulePicker");
                }

                break;
            }
            case R.id.tempScheduleHoliday: {

                if (controllerHost == null) {
                    Toast.makeText(this,
                            getString(R.string.heat_cool_area_empty_sensor_error),
                            Toast.LENGTH_SHORT).show();
                } else {
                    AreaPickerDialog picker = new AreaPickerDialog();
                    picker.setListener(new ActionDispatcher() {

                        @Override
                        public void dispatchAll(ActionField actionField,
                                                Object... values) {

                        }

                        @Override
                        public void dispatch(ActionField actionField, Object value) {
                            // Same flow as the main schedule but stores into secondSchedule, which
                            // saveArea sends as "schedule2".
                            holidaySchedule = (HeatingSchedule) value;

                            holidayText.setText(holidaySchedule.name);
                            area.secondSchedule = holidaySchedule.label;

                        }
                    });
                    picker.a(e(), "schedulePicker");
                }

                break;
            }
        }
    }

    
    /**
     * Shows a finishing dialog and, three seconds later, dismisses it and starts
     * ActivityHeatSetting with FLAG_ACTIVITY_CLEAR_TOP; isFinishing makes every call after the
     * first do nothing.
     */
    public void returnToHeatSettings() {
       if(!isFinishing) {
    	   DialogManager.INSTANCE.showDialogCancelable(R.string.finishing, e(), "finishDialog", false);
	        if(activity != null) {
	        	Log.e(getClass().toString(),"finishDialogIf");
	        	// Set before posting so a broadcast arriving during the three-second delay does
	        	// not start a second countdown.
	        	isFinishing = true;
	        	Handler handler= new Handler();
	            handler.postDelayed(new Runnable() {
	            	  public void run() {
	            		  DialogManager.INSTANCE.dismissDialog();
			              startActivity(new Intent(activity,ActivityHeatSetting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

	            	  }
	            	}, 3000);
	            

	        }
	        else {
	        	Log.e(getClass().toString(), "finishDialogElse");
	            DialogManager.INSTANCE.dismissDialog();
	            startActivity(new Intent(ActivityCoolArea.this,
	                    ActivityHeatSetting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	        }
       }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is only registered after a save, so unregistering it when it was never
        // registered throws; the exception is swallowed.
        try {
            unregisterReceiver(finishReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Fires on the "loadingFinished" action registered in saveArea; it closes the saving dialog
     * unless the finishing dialog is already up, then starts the return.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isFinishing)
        	   DialogManager.INSTANCE.dismissDialog();

            returnToHeatSettings();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        Application.hideSystemUi(this.getWindow().getDecorView());

        // Starts the chain at loader 0; onLoadFinished then starts loader 1.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<Device2>> onCreateLoader(int arg0, Bundle arg1) {
        Loader<List<Device2>> loader = null;
        // Ids 0 and 1 both build the same AreaLoader from the area's deviceId and sourceId; any
        // other id returns null.
        if (arg0 < 2) {
            loader = new AreaLoader(this, area.deviceId, area.sourceId);
        }
        return loader;
    }

    // Loader 0 fills the heating list, then starts loader 1 for the cooling list
    @TargetApi(14)
    @Override
    public void onLoadFinished(Loader<List<Device2>> arg0, List<Device2> arg1) {
        switch (arg0.getId()) {
            case 0: {
                // Copies the result so later loader deliveries cannot change the list the adapter
                // is showing.
                heatingDevices = new ArrayList<Device2>(arg1);
                try {
                    loadDevices(heatingDevices, heatingSelection, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Loader 1 is started from here, so cooling data always arrives after heating;
                // loader 0 is then destroyed so the next onResume reloads.
                getLoaderManager().initLoader(1, null, this);
                
        		getLoaderManager().destroyLoader(0);
            }
            break;
            case 1: {
                coolingDevices = new ArrayList<Device2>(arg1);
                try {
                    loadDevices(coolingDevices, coolingSelection, true);
                } catch (JSONException e) {

                    e.printStackTrace();
                }
        		getLoaderManager().destroyLoader(1);
            }
            break;
        }
        
        // Runs for both ids, so the list refreshes after each of the two loads.
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the static host set by onCreate or the sensor picker; null until a sensor with a
     * resolvable controller is known.
     */
    public static String getControllerHost() {
        return controllerHost;
    }

    /**
     * Also called with null from saveArea on a JSON error; it closes the wait dialog and shows the
     * failed-add toast.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        DialogManager.INSTANCE.dismissDialog();
        Toast.makeText(this, R.string.heat_cool_area_failed_add,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * A successful response is only logged; the screen stays on the wait dialog until the
     * "loadingFinished" broadcast arrives.
     */
    @Override
    public void onResponse(JSONObject response) {
        logResponse(response);
    }

    public void logResponse(JSONObject response) {
        Log.e(this.getClass().toString(), response.toString());
    }

    public void saveArea() {
    	
        DialogManager.INSTANCE.showDialog(R.string.savingCoolArea,
                e(), "waitDialog");

        registerReceiver(finishReceiver, new IntentFilter("loadingFinished"));

        try {
            JSONObject request = new JSONObject();
            // "id" is only sent for an existing area; a new area posts without one.
            if (area.deviceId != null) {
                request.put("id", area.deviceId);
            }
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("label", area.name);
            deviceInfo.put("product type", area.type);
            deviceInfo.put("type", area.icon.getLabel());
            request.put("device info", deviceInfo);
            request.put("schedule", area.schedule);
            // A missing holiday schedule is sent as the number 0 instead of an empty label.
            if (area.secondSchedule.length() > 0) {
                request.put("schedule2", area.secondSchedule);
            } else {
                request.put("schedule2", 0);
            }
            // The sensor is sent as a one-entry object mapping the sensor key to its state
            // datapoint key.
            JSONObject sensor = new JSONObject();
            sensor.put(area.temperatureSensor.key,
                    area.temperatureSensor.state.key);
            request.put("temperature sensor", sensor);
            // MaxTemp is only included for a combi sensor, matching when the combi row is visible.
            if(area.temperatureSensor != null && area.temperatureSensor.state.type == DeviceDatapoint.DataType.combi)
                request.put("MaxTemp", area.maxTemp);

            request.put("heating devices", buildDeviceJson(heatingSelection));
            request.put("cooling devices", buildDeviceJson(coolingSelection));

            String url = "http://" + area.sourceId + "/api/devices";

            ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, request, url, this,
                    this);

        } catch (JSONException ex) {
            onErrorResponse(null);
        }

    }

    /**
     * Turns a selection map into a JSON array holding only selected entries, in map order.
     * Example: {h1: selected, central}, {h2: not selected} gives [{"id":"h1","central
     * source":true}]; an empty or all-unselected map gives an empty array, which validateInput
     * treats as "no devices".
     */
    private static JSONArray buildDeviceJson(
            LinkedHashMap<String, DeviceChoice> devices) throws JSONException {
        JSONArray selectedDevices = new JSONArray();

        Iterator<String> keys = devices.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            DeviceChoice choice = devices.get(key);

            if (choice.isSelected) {
                JSONObject device = new JSONObject();
                device.put("id", key);
                device.put("central source", choice.isCentralSource);
                selectedDevices.put(device);
            }
        }

        return selectedDevices;
    }

    @Override
    public void onLoaderReset(Loader<List<Device2>> arg0) {

    }

    /**
     * Adds one DeviceChoice per loaded device, pre-selecting those stored on the area. The stored
     * JSON strings are parsed only when both area.coolingDevices and area.heatingDevices are
     * non-empty; isCooling picks which one to read. Example: heatingDevices [{"id":"h1","central
     * source":true}] with devices h1, h2 gives h1 selected and central, h2 unselected.
     */
    private void loadDevices(List<Device2> devices,
                             LinkedHashMap<String, DeviceChoice> choices, boolean isCooling)
            throws JSONException {
        HashMap<String, Boolean> selectedDevices = new HashMap<String, Boolean>();
        if (!TextUtils.isEmpty(area.coolingDevices)
                && !TextUtils.isEmpty(area.heatingDevices)) {
            String deviceString = isCooling ? area.coolingDevices
                    : area.heatingDevices;

            JSONArray deviceArray = new JSONArray(deviceString);
            int num = deviceArray.length();
            for (int i = 0; i < num; i++) {
                // getJSONObject, getString and getBoolean throw JSONException on a missing or
                // mistyped entry, which the caller catches and prints.
                JSONObject object = deviceArray.getJSONObject(i);
                selectedDevices.put(object.getString("id"),
                        object.getBoolean("central source"));
            }
        }

        for (Device2 dev : devices) {
            // Devices already present keep their existing choice, so reloads after onResume do not
            // wipe the user's ticks.
            if (choices.containsKey(dev.deviceId)) {
                continue;
            }
            DeviceChoice choice = new DeviceChoice();
            choice.isHeating = !isCooling;
            if (selectedDevices.containsKey(dev.deviceId)) {
                choice.isSelected = true;
                choice.isCentralSource = selectedDevices.get(dev.deviceId);
            }
            choices.put(dev.deviceId, choice);
        }
    }

    /**
     * Mutable per-device state shared between the maps and the checkboxes; isHeating tells
     * canSelectMore which map and limit to check.
     */
    public static class DeviceChoice {
        public boolean isSelected;
        public boolean isCentralSource;
        public boolean isHeating;
    }

    /**
     * Child 0 of a group is a static header row and children 1..n map to list entries n-1, so
     * every position lookup subtracts one. getGroupCount returns 1, so only group 0, backed by
     * heatingDevices and heatingSelection, is ever rendered.
     */
    private class CoolAreaAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;

        public CoolAreaAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition == 0) {
                // The +1 accounts for the header row at child position 0; e.g. 2 heating devices
                // give 3 children.
                return heatingDevices.size() + 1;
            } else {
                return coolingDevices.size() + 1;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getDevice(groupPosition, childPosition);
        }

        public Device2 getDevice(int groupPosition, int childPosition) {
            // Group 1 reads the cooling list and every other position the heating list;
            // childPosition must be at least 1 because of the header row.
            return (groupPosition == 1 ? coolingDevices : heatingDevices).get(childPosition - 1);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // All child ids are 0 and hasStableIds is false, so the list cannot rely on ids to
            // track rows.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            View header = convertView;
            if (header == null) {
                if(whiteTheme)
                    header = inflater.inflate(R.layout.white_heat_cool_area_group_item, parent, false);
                else
                    header = inflater.inflate(R.layout.heat_cool_area_group_item, parent, false);
            }

            TextView nameView = (TextView) header.findViewById(R.id.title);
            nameView.setHint(getString(R.string.heat_cool_area_add_heating));

            // Expanded and collapsed groups swap the arrow image, background and side lines; the
            // upper line is shown only for the expanded first group.
            if (isExpanded) {
                ImageView arrow = (ImageView) header.findViewById(R.id.modeArrow);
                if (whiteTheme)
                    arrow.setImageResource(R.drawable.w_nastaveni_sipka_rozbalena);
                else
                    arrow.setImageResource(R.drawable.sipka_rozbalena);

                if (whiteTheme)
                    header.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_pruhledny);
                else
                    header.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pozadi);

                header.findViewById(R.id.viewLeft).setVisibility(View.VISIBLE);
                header.findViewById(R.id.viewRight).setVisibility(View.VISIBLE);
                if (groupPosition == 0) {
                    header.findViewById(R.id.viewUpper).setVisibility(
                            View.VISIBLE);
                } else {
                    header.findViewById(R.id.viewUpper).setVisibility(View.GONE);
                }

            } else {
                ImageView arrow = (ImageView) header.findViewById(R.id.modeArrow);
                if (whiteTheme)
                    arrow.setImageResource(R.drawable.w_nastaveni_sipka_zabalena);
                else
                    arrow.setImageResource(R.drawable.sipka_zabalena);
                if (whiteTheme)
                    header.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_fialovy);
                else
                    header.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_modry_on);
                header.findViewById(R.id.viewLeft).setVisibility(View.GONE);
                header.findViewById(R.id.viewRight).setVisibility(View.GONE);
                header.findViewById(R.id.viewUpper).setVisibility(View.GONE);
            }
            return header;

        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // Child type 0 is the header row, anything else a device row, so recycled views are
            // only reused for the same kind of row.
            return getChildType(groupPosition, childPosition) == 0 ? createHeaderView(
                    convertView, parent) : createChildView(groupPosition,
                    childPosition, isLastChild, convertView, parent);
        }

        private View createChildView(int groupPosition, int childPosition,
                                     boolean isLastChild, View convertView, ViewGroup parent) {
            View device = convertView;

            if (device == null) {
                if(whiteTheme)
                    device = inflater.inflate(R.layout.white_heat_cool_area_child_item, parent, false);
                else
                    device = inflater.inflate(R.layout.heat_cool_area_child_item, parent, false);
            }

            final Device2 area = (Device2) getDevice(groupPosition,
                    childPosition);
            TextView nameView = (TextView) device
                    .findViewById(android.R.id.text1);
            nameView.setText(area.name);

            // The choice must already exist for this deviceId; loadDevices creates one for every
            // device it loads.
            DeviceChoice choice = (groupPosition == 0 ? heatingSelection
                    : coolingSelection).get(area.deviceId);
            final CheckBox central = (CheckBox) device.findViewById(R.id.central_source);
            central.setChecked(choice.isCentralSource);
            // The choice is stored as a tag so each click listener reads the choice bound to the
            // row right now.
            central.setTag(choice);
            central.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeviceChoice choice = (DeviceChoice) v.getTag();
                    choice.isCentralSource = central.isChecked();
                }
            });

            final CheckBox add = (CheckBox) device.findViewById(R.id.add);
            add.setChecked(choice.isSelected);
            add.setTag(choice);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceChoice choice = (DeviceChoice) v.getTag();
                    // The new state is written first so canSelectMore counts it; if the count then
                    // exceeds the limit the tick and the state are rolled back and a toast
                    // explains which limit was hit.
                    choice.isSelected = add.isChecked();
                    if (!canSelectMore(choice.isHeating)) {
                        add.setChecked(false);
                        choice.isSelected = false;
                        Toast.makeText(
                                ActivityCoolArea.this,
                                choice.isHeating ? R.string.max_heat_cool_area_heat_device_error
                                        : R.string.max_heat_cool_area_cool_device_error,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The central-source box is only usable while the device is added, and is
                        // unticked when the device is removed.
                        central.setEnabled(add.isChecked());
                        if (central.isChecked() && !add.isChecked()) {
                            central.setChecked(false);
                        }
                    }
                }
            });
            central.setEnabled(add.isChecked());
            device.findViewById(R.id.viewBottom).setVisibility(View.GONE);
            // Only the last row shows the bottom line; with 3 children that is position 2.
            if (childPosition == getChildrenCount(groupPosition) - 1) {
                device.findViewById(R.id.viewBottom)
                        .setVisibility(View.VISIBLE);
            }
            return device;

        }

        /**
         * Counts selected choices in the heating or cooling map, including one just ticked, and
         * compares with the limit from DeviceLimits. Example: limit 3 and a fourth tick gives 4,
         * which returns false.
         */
        private boolean canSelectMore(boolean heating) {
            LinkedHashMap<String, DeviceChoice> map = heating ? heatingSelection
                    : coolingSelection;
            Collection<DeviceChoice> choices = map.values();

            int max = heating ? DeviceLimits.getHeatingDevicesMaxCount()
                    : DeviceLimits.getCoolingDevicesMaxCount();

            int num = 0;
            for (DeviceChoice choice : choices) {
                num = choice.isSelected ? num + 1 : num;
            }

            return num <= max;
        }

        private View createHeaderView(View convertView, ViewGroup parent) {
            // The header row has no data to bind, so a recycled view is returned unchanged.
            if (convertView == null) {
                if(whiteTheme)
                    convertView = inflater.inflate(R.layout.white_heat_cool_area_child_header_item,
                            parent, false);
                else
                    convertView = inflater.inflate(R.layout.heat_cool_area_child_header_item,
                            parent, false);
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // The header row at position 0 cannot be selected; every device row can.
            return childPosition != 0;
        }

        @Override
        public int getChildTypeCount() {
            // Two view types, header and device row, matching the values returned by getChildType.
            return 2;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return childPosition == 0 ? 0 : 1;
        }
    }

    /**
     * The activity's own dispatcher methods do nothing; each picker gets its own anonymous
     * dispatcher in onClick instead.
     */
    @Override
    public void dispatch(ActionField actionField, Object value) {

    }

    @Override
    public void dispatchAll(ActionField actionField, Object... values) {

    }

    /**
     * For a combi sensor the picker edits area.maxTemp within the default limits, otherwise
     * area.offset within the heat-cool offset limits. On OK the chosen value is stored on the area
     * and written into the field with one decimal. The sensor's state is read without a null
     * check, so this must only be reached once a sensor is set.
     */
    private void showTemperaturePicker (final TextView field) {
        LayoutInflater inflater = LayoutInflater.from(ActivityCoolArea.this);
        final HeatTempPicker picker = (HeatTempPicker) inflater
                .inflate(R.layout.heat_temp_picker,
                        null);

        if(area.temperatureSensor.state.type == DeviceDatapoint.DataType.combi) {
            picker.setTemperature(area.maxTemp);
            picker.setMaxTemp(DeviceLimits.defaultMaxValue);
            picker.setMinTemp(DeviceLimits.defaultMinValue);
        }
        else {
            picker.setTemperature(area.offset);
            picker.setMaxTemp(DeviceLimits.getHeatCoolOffsetMax());
            picker.setMinTemp(DeviceLimits.getHeatCoolOffsetMin());
        }
        // Caps the number of characters the picker accepts at 3.
        picker.setMaxLength(3);

        new android.support.v7.a.c.a_2(ActivityCoolArea.this)
                .b(picker)
                .a(R.string.temp_schedule_pick_temperature)
                .b(android.R.string.cancel, null)
                .a(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // The sensor type is checked again when OK is pressed, since it
                                // decides whether maxTemp or offset receives the picked value.
                                if(area.temperatureSensor.state.type == DeviceDatapoint.DataType.combi) {
                                    area.maxTemp = picker.getTemperature();
                                    field.setText(String.format("%.1f",
                                            area.maxTemp));
                                }
                                else {
                                    area.offset = picker.getTemperature();
                                    field.setText(String.format("%.1f",
                                            area.offset));
                                }
                            }
                        }).c();
    }
}
