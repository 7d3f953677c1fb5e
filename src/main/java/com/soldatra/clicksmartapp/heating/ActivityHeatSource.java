/*
 * Lets the user create or edit a heat source: a list header collects a name, an ELAN chosen from
 * the "rf" ELANs and a device, and an expandable list shows the temperature-sensor devices on that
 * ELAN as checkable areas. When the intent carries "sourceId", the stored Thermostat fills the
 * header and its availableModes entries come up checked. Picking an ELAN restarts loader 0, whose
 * cursor rebuilds devices and areaChecked through fillAreas. Save runs validate and then
 * submitSource, which POSTs JSON and waits for a "loadingFinished" broadcast before opening
 * ActivityHeatSetting. All steps share the source, devices and areaChecked fields.
 */
package com.soldatra.clicksmartapp.heating;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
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
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.DeviceLimits;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.Thermostat;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.HeatSources;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the loader callback, the Volley success and error listener and the ActionDispatcher that
 * receives the ELAN picker result.
 */
public class ActivityHeatSource extends ServiceActivity implements LoaderManager.LoaderCallbacks, Response.ErrorListener, Response.Listener, ActionDispatcher {

    private ExpandableListView expandableList;
    /**
     * The adapter keeps this same list instance, so fillAreas must clear and refill it in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<Device2> devices = new ArrayList<>();
    private EditText nameInput;
    private TextView elanText;
    private TextView deviceText;
    /**
     * Maps a device id to its checked state. The LinkedHashMap keeps load order, so areas are sent
     * in the order the cursor returned them. It can also hold ids taken from availableModes that
     * are not in the current device list.
     */
    private LinkedHashMap<String, Boolean> areaChecked;
    /**
     * Stays null until an ELAN is picked or loaded from an existing source; while it is null,
     * onCreateLoader builds no query and the device picker refuses to open.
     */
    private String elanIp = null;
    /**
     * Set to false when editing; only the max-sources check reads it.
     */
    private boolean newSource = true;
    private boolean whiteTheme = false;
    private Thermostat source;
    /**
     * Set by the first finishAndOpenSetting call so that later broadcasts do not start the
     * finishing sequence again.
     */
    private boolean finishing = false;
    private Activity activity;
    private Device2 selectedDevice;
    private HeatCoolAreaAdapter adapter;
    /**
     * Registered in submitSource for the "loadingFinished" action. It is the only path from a
     * submitted source to the settings screen, because onResponse just logs.
     */
    private BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While already finishing, the finishing dialog is left showing, and
            // finishAndOpenSetting below then does nothing.
            if(!finishing)
                DialogManager.INSTANCE.dismissDialog();
            finishAndOpenSetting();
        }
    };

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onAreasLoaded(loader, (Cursor) data);
    }

    @Override
    public void onResponse(Object response) {
        // A successful response only logs; navigation waits for the broadcast.
        logResponse((JSONObject)response);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.lockOrientation(this);
        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        setContentView(whiteTheme ? R.layout.white_activity_heat_source : R.layout.activity_heat_source);
        LayoutInflater inflater = LayoutInflater.from(this);
        activity =this;
        expandableList = (ExpandableListView) findViewById(R.id.list);

        // Header and footer are inflated against the list without being attached (false), so that
        // addHeaderView and addFooterView can attach them.
        View header = inflater.inflate(whiteTheme ? R.layout.white_heat_source_add_header :
                                                    R.layout.heat_source_add_header, expandableList, false);
        View footer = inflater.inflate(whiteTheme ? R.layout.white_heat_cool_area_add_footer :
                                                    R.layout.heat_cool_area_add_footer, expandableList, false);
        expandableList.addHeaderView(header);
        expandableList.addFooterView(footer);
        // Must run before the intent branch below, because it assigns nameInput, elanText and
        // deviceText, which that branch writes to.
        setHeader(header);
        footer.findViewById(R.id.save).setOnClickListener(this);

        // The stored Thermostat fields are mapped as they stand: id fills the name, serialNumber
        // the ELAN, and name is looked up as the device's server id.
        if(getIntent().hasExtra("sourceId")){
            source = HeatSources.findByServerId(getIntent().getStringExtra("sourceId"));
            newSource = false;
            // The TextWatcher from setHeader fires here and writes the same text back into
            // source.id, which is already set.
            nameInput.setText(source.id);
            elanText.setText(source.serialNumber);
            elanIp = source.serialNumber;
            selectedDevice = DeviceContract.findByServerId(source.name);
            deviceText.setText(selectedDevice.name);
        }
        else {
            source = new Thermostat();
        }

        // Created after the intent branch; fillAreas only runs once the loader started in onResume
        // delivers, so the map exists by then.
        areaChecked = new LinkedHashMap<>();
        adapter = new HeatCoolAreaAdapter(this, devices);
        expandableList.setAdapter(adapter);
        setBackButton(R.string.back);
    }

    public void setHeader(View header){
        nameInput = (EditText) header.findViewById(R.id.name);
        // Keeps source.id in step with the typed name on every edit; validate and submitSource
        // read source.id, not the EditText.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                source.id = s.toString();
            }
        });
        elanText = (TextView) header.findViewById(R.id.elan);
        deviceText = (TextView) header.findViewById(R.id.selectDeviceText);
        deviceText.setText(selectedDevice == null ? null : selectedDevice.name);
        // One picker instance per header. Its listener stores the chosen Device2 as
        // selectedDevice, which validate and submitSource both depend on.
        final HeatSourcePickerDialog picker = new HeatSourcePickerDialog();
        picker.setOnDeviceSelectedListener(new ActionDispatcher() {
            @Override
            public void dispatch(ActionField action, Object value) {
                selectedDevice = (Device2) value;
                deviceText.setText(selectedDevice.name);
            }

            @Override
            public void dispatchAll(ActionField action, Object... values) {

            }
        });
        header.findViewById(R.id.selectDevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device picker opens only after an ELAN is known; otherwise a toast asks for
                // one.
                if(elanIp != null)
                    picker.show(getSupportFragmentManager(), "devicePicker");
                else
                    Toast.makeText(ActivityHeatSource.this, getString(R.string.pleaseSelectElan), Toast.LENGTH_SHORT).show();
            }
        });
        elanText.setOnClickListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        Application.hideSystemUi(getWindow().getDecorView());
        // initLoader reuses an existing loader 0 on later resumes. Only dispatch forces a new
        // query, by destroying the loader first.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        DialogManager.INSTANCE.dismissDialog();
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, which is the case unless submitSource ran. Pausing during a submit therefore
        // drops the pending "loadingFinished" broadcast.
        try {
            unregisterReceiver(loadingReceiver);
        }catch (IllegalArgumentException e){}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.save:
                if(validate())
                    submitSource();
                break;
            case R.id.controlBoxLeft:
                finish();
                break;
            case R.id.elan:
                // Each entry is formatted as "ip:port". The chosen string comes back through
                // dispatch with ActionField.elanList and becomes both elanIp and
                // source.serialNumber.
                List<Device3> devices = ElanTable.getSelectedDevicesByElanType("rf");
                String[] elanIps = new String[devices.size()];
                for(int i = 0;i<devices.size();i++)
                    elanIps[i] = devices.get(i).ip +":"+devices.get(i).port;
                PickerDialogFragment pickerDialog = PickerDialogFragment.newInstance(elanIps, ActionField.elanList);
                pickerDialog.setListener(this);
                pickerDialog.show(getSupportFragmentManager(), "picker");
                break;
        }
    }

    /**
     * Shows the finishing dialog, sets finishing and, 3000 ms later, dismisses it and starts
     * ActivityHeatSetting with FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an existing
     * instance of that screen. Calls made while finishing is true do nothing.
     */
    public void finishAndOpenSetting(){
        if(!finishing) {
            DialogManager.INSTANCE.showDialogCancelable(R.string.finishing, getSupportFragmentManager(), "finishDialog", false);
            if (activity != null) {
                Log.e(getClass().toString(), "finishDialogIf");
                finishing = true;
                // The Handler binds to the calling thread's looper, so the delayed start runs on
                // the thread that received the broadcast.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.INSTANCE.dismissDialog();
                        startActivity(new Intent(activity, ActivityHeatSetting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                }, 3000);
            } else {
                Log.e(getClass().toString(), "finishDialogElse");
                DialogManager.INSTANCE.dismissDialog();
                startActivity(new Intent(this, ActivityHeatSetting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }

    /**
     * Runs the checks in order; the first one that fails shows its toast and returns false, so
     * later checks never run.
     */
    public boolean validate(){
        if(selectedDevice == null){
            Toast.makeText(this, R.string.heat_source_failed_no_device, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Both a null and an empty name are rejected here.
        if(source.id == null || source.id.length() == 0){
            Toast.makeText(this, R.string.heat_source_failed_no_name, Toast.LENGTH_SHORT).show();
            return false;
        }
        // a name may only be reused by the source that is being edited
        if(source.id.length()>0) {
            List<Thermostat> names = HeatSources.getAllHeatSources();
            for (Thermostat name : names) {
                if (name.id.equalsIgnoreCase(source.id) && !name.description.equals(source.description)) {
                    Toast.makeText(this, R.string.nameExist, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        if(source.serialNumber == null){
            Toast.makeText(this, R.string.pleaseSelectElan, Toast.LENGTH_SHORT).show();
            return false;
        }
        else {
            // ORs every value in the map, so a checked id left over from availableModes counts
            // even if that device is no longer listed.
            boolean oneChecked = false;
            for(boolean property : areaChecked.values())
                oneChecked = oneChecked | property;
            if(!oneChecked){
                Toast.makeText(this, R.string.heat_source_failed_no_area, Toast.LENGTH_SHORT).show();
                return false;
            }
            if(DeviceContract.countTemperatureSensors() == 0){
                Toast.makeText(this, R.string.add_heat_source_error, Toast.LENGTH_SHORT).show();
                return false;
            }
            List<Thermostat> sources = HeatSources.getAllHeatSources();
            // The limit applies only to new sources. With a maximum of 4 and 4 stored sources,
            // adding is refused but editing any of them still passes.
            if((sources.size() >= DeviceLimits.getSourcesMax()) && newSource){
                Toast.makeText(this, getString(R.string.maxSources, DeviceLimits.getSourcesMax()+""), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the wait dialog and registers the receiver before sending, so the completion broadcast
     * cannot arrive ahead of the registration. The body carries label, source type, device, the
     * checked areas and, when source.description is set, id.
     */
    public void submitSource(){
        DialogManager.INSTANCE.showDialog(R.string.addDeviceDialog, getSupportFragmentManager(), "waitDialog");
        registerReceiver(loadingReceiver, new IntentFilter("loadingFinished"));
        try{
            JSONObject json = new JSONObject();
            json.put("label", source.id);
            json.put("source type", source.mode.getLabel());
            json.put("device", selectedDevice.deviceId);
            if(source.description != null)
                json.put("id", source.description);
            JSONArray managedAreas = new JSONArray();
            // The map can hold ids that came from availableModes. Only ids that still exist in
            // DeviceContract are sent.
            for (String key : areaChecked.keySet())
                if(areaChecked.get(key) && DeviceContract.existsByServerId(key))
                    managedAreas.put(key);

            json.put("areas", managedAreas);
            // The target URL is read from preferences under "TEMP_SOURCES"; this activity handles
            // both the success and the error callback.
            ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, json, PrefsStore.INSTANCE.getString("TEMP_SOURCES"), this, this);
        }catch(JSONException e){
            // A JSON build failure is reported like a failed request: the wait dialog closes and a
            // toast appears, while the receiver stays registered until onPause.
            onErrorResponse(null);
        }
    }

    /**
     * Handles the ELAN picker result and ignores null. The loader is destroyed before initLoader
     * because initLoader alone would keep the loader built for the previous elanIp.
     */
    @Override
    public void dispatch(ActionField action, Object value) {
        switch (action){
            case elanList:
                if(value != null) {
                    elanText.setText((String)value);
                    source.serialNumber = (String) value;
                    elanIp = (String) value;
                    getLoaderManager().destroyLoader(0);
                    getLoaderManager().initLoader(0, null, this);
                }
                break;
        }
    }

    @Override
    public void dispatchAll(ActionField action, Object... objects) {

    }

    /**
     * Rebuilds both collections from the cursor with every area unchecked, so checks made by hand
     * are lost on a reload. The cursor is rewound before and after reading; if converting a row
     * throws, the lists keep the rows read so far.
     */
    public void fillAreas(Cursor c){
        devices.clear();
        areaChecked.clear();
        c.moveToPosition(-1);
        try {
            while(c.moveToNext()){
                Device2 device = DeviceContract.cursorToDevice(c);
                devices.add(device);
                areaChecked.put(device.deviceId, false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            c.moveToPosition(-1);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Selects only devices that have a temperatureSensor value and sit on the chosen ELAN,
        // sorted by name.
        return elanIp != null ? new CursorLoader(this, DeviceContract.devicesUri, null, "temperatureSensor NOT NULL AND elan_ip=?", new String[]{elanIp}, "name ASC") : null;
    }

    /**
     * fillAreas resets every check, so the saved availableModes ids are marked again after each
     * load, including after an ELAN change.
     */
    public void onAreasLoaded(Loader<Cursor> loader, Cursor cursor){
        fillAreas(cursor);
        if(source.availableModes != null) {
            for (String availableArea : source.availableModes)
                areaChecked.put(availableArea, true);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader loader) {}

    @Override
    public void onErrorResponse(VolleyError error) {
        DialogManager.INSTANCE.dismissDialog();
        Toast.makeText(this, R.string.heat_cool_area_failed_add, Toast.LENGTH_SHORT).show();
    }

    public void logResponse(JSONObject response){
        Log.e(getClass().toString(),response.toString());
    }

    /**
     * Shows one fixed group whose children are the shared devices list; the check state lives in
     * the activity's areaChecked.
     */
    class HeatCoolAreaAdapter extends BaseExpandableListAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<Device2> devices;

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getDevice(groupPosition, childPosition);
        }

        public HeatCoolAreaAdapter(Context context, List<Device2> devices){
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return devices.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        /**
         * groupPosition is ignored because there is only one group.
         */
        public Device2 getDevice(int groupPosition, int childPosition){
            return devices.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every child id is 0, which hasStableIds returning false allows.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Swaps the arrow, the background and the side and top strips between the expanded and
         * collapsed looks. The top strip appears only for group 0, which is the only group.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if(convertView == null)
                convertView = inflater.inflate(whiteTheme ? R.layout.white_heat_cool_area_group_item : R.layout.heat_cool_area_group_item, parent, false);
            ((TextView)convertView.findViewById(R.id.title)).setText(getString(R.string.heat_source_heat_cool_areas));
            if(isExpanded){
                ((ImageView)convertView.findViewById(R.id.modeArrow)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_rozbalena : R.drawable.sipka_rozbalena);
                convertView.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_pruhledny : R.drawable.pozadi);
                convertView.findViewById(R.id.viewLeft).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.viewRight).setVisibility(View.VISIBLE);
                if(groupPosition == 0)
                    convertView.findViewById(R.id.viewUpper).setVisibility(View.VISIBLE);
                else
                    convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
            }
            else{
                ((ImageView)convertView.findViewById(R.id.modeArrow)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena : R.drawable.sipka_zabalena);
                convertView.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_fialovy : R.drawable.pruh_modry_on);
                convertView.findViewById(R.id.viewLeft).setVisibility(View.GONE);
                convertView.findViewById(R.id.viewRight).setVisibility(View.GONE);
                convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * areaChecked.get is unboxed to a boolean, which relies on fillAreas having added a key
         * for every listed device. A click toggles the entry, treating a missing key as unchecked,
         * then redraws the list.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if(convertView == null)
                convertView = inflater.inflate(whiteTheme ? R.layout.white_item_room_child : R.layout.item_room_child, parent, false);
            CheckedTextView checkText = (CheckedTextView) convertView.findViewById(R.id.deviceTextCheck);
            checkText.setCheckMarkDrawable(whiteTheme ? R.drawable.white_cbx_select : R.drawable.cbx_select);
            checkText.setText(devices.get(childPosition).name);
            checkText.setChecked(areaChecked.get(devices.get(childPosition).deviceId));
            checkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Device2 item = devices.get(childPosition);
                    if (areaChecked.containsKey(item.deviceId))
                        areaChecked.put(item.deviceId, !areaChecked.get(item.deviceId));
                    else
                        areaChecked.put(item.deviceId, true);
                    adapter.notifyDataSetChanged();
                }
            });
            convertView.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_pruhledny : R.drawable.pozadi);
            // The last row gets the closing background, unless it is also the first row.
            if(childPosition == getChildrenCount(groupPosition)-1 && childPosition != 0)
                convertView.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_fialovy : R.drawable.pruh_modry_on);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Position 0 reports not selectable, but its CheckedTextView has its own click
            // listener, so it can still be toggled.
            return childPosition != 0;
        }
    }
}
