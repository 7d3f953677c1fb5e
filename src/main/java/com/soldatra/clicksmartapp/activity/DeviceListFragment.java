/*
 * Lists stored devices from DeviceContract's devices URI, sorted by name, leaving out IR products
 * and rows with any heating, cooling, schedule or temperature-sensor value. The adapter stores
 * each row's Device2 as its view tag, and the click handlers read the device from there. A tap
 * opens AddDeviceFragment for that device, and the primary action opens it for a new Device2. A
 * long press asks for confirmation, then sends DELETE to the device's source host and removes the
 * local row only if the server succeeds. The host activity must implement PlayerListener, because
 * building the view calls it.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.x;
import android.support.v4.b.z;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionCallback;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import org.json.JSONObject;

public class DeviceListFragment extends android.support.v4.b.m implements z.a_2<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Response.ErrorListener,
        Response.Listener, ActionCallback {

    private DeviceAdapter adapter;
    /**
     * Assigned only when the activity implements PlayerListener. a(LayoutInflater, ...) calls it
     * without a null check, so any other host activity fails there.
     */
    private PlayerListener host;
    private ListView deviceList;
    /**
     * The device most recently confirmed for deletion; deleteDevice removes this one.
     */
    private Device2 selectedDevice;

    @Override
    public void onResponse(Object response) {
        deleteDevice((JSONObject) response);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_devices_edit, container, false);
        deviceList = (ListView) fragmentView.findViewById(R.id.deviceList);
        View noDeviceText = fragmentView.findViewById(R.id.deviceEmptyView);
        deviceList.setEmptyView(noDeviceText);
        deviceList.setOnItemLongClickListener(this);
        deviceList.setOnItemClickListener(this);
        adapter = new DeviceAdapter(k(), null, false);
        deviceList.setAdapter(adapter);
        host.onPositionChanged(R.string.back);
        host.onPlay();
        return fragmentView;
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        if (activity instanceof PlayerListener)
            host = (PlayerListener) activity;
    }

    @Override
    public void u() {
        super.u();
        // Loader 0 is requested on every u() call with this fragment as the callback object.
        s().a(0, null, this);
    }

    @Override
    public android.support.v4.content.j<Cursor> a(int i, Bundle bundle) {
        String[] projection = { "name",
                "type", "server_id",
                "product_type", "elan_ip",
                "address", "state",
                "actions", "_id",
                "oldState",
                "temperatureOffset" };
        // The filter is a literal string with no selection arguments. It excludes IR products and
        // any device that has a temperature sensor, heating devices, cooling devices or a schedule
        // set.
        String selection = "temperatureSensor IS NULL AND "
                + "heatingDevices IS NULL AND "
                + "coolingDevices IS NULL AND "
                + "schedule IS NULL AND "
                + "product_type!='IR'";
        return new android.support.v4.content.i(k(), DeviceContract.devicesUri, projection,
                selection, null, "name ASC");
    }

    @Override
    public void a(android.support.v4.content.j<Cursor> loader, Cursor cursor) {
        adapter.b(cursor);
    }

    @Override
    public void a(android.support.v4.content.j<Cursor> loader) {
        adapter.b(null);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
        final DeviceListFragment listener = this;
        // The row's displayed name is read from the view for the confirmation message.
        CharSequence deviceName = ((TextView) view.findViewById(R.id.roomItemText)).getText();
        ConfirmDialog.showConfirmDialog(k(),
                a(R.string.confirm_delete_device, deviceName), null, new Runnable() {
                    public void run() {
                        // Each request gets its own success callback holding its device, so a
                        // second confirmation before the first response does not replace it.
                        final Device2 device = (Device2) view.getTag();
                        selectedDevice = device;
                        String url = "http://" + device.sourceId
                                + "/api/devices/" + device.deviceId;
                        ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, null, url, new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                // The local row is removed only after the server reports success.
                                // On failure this fragment's onErrorResponse shows a toast, and
                                // the row stays.
                                DeviceContract.deleteByServerId(device.deviceId);
                            }
                        }, listener);
                    }
                });
        return true;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(k(), R.string.cannotDeleteDevice, Toast.LENGTH_SHORT).show();
    }

    // Remove the deleted device locally
    public void deleteDevice(JSONObject json) {
        // Removes the device stored in selectedDevice; the JSON content is not read.
        DeviceContract.deleteByServerId(selectedDevice.deviceId);
    }

    // Edit a device
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showDeviceFragment((Device2) view.getTag());
    }

    private void showDeviceFragment(Device2 device) {
        x ft = m()
                .a();
        // Puts an AddDeviceFragment for the given device into deviceContent under the tag "add".
        ft.b(R.id.deviceContent, AddDeviceFragment.newInstance(device), "add");
        ft.b();
    }

    // Close the hosting activity
    @Override
    public void onNavigateBack() {
        k().finish();
    }

    // Add new device
    @Override
    public void onPrimaryAction() {
        // A freshly constructed Device2 is passed, so AddDeviceFragment starts with a blank
        // device.
        showDeviceFragment(new Device2());
    }

    // Map devices to listView
    class DeviceAdapter extends android.support.v4.widget.g {

        private LayoutInflater inflater;

        public DeviceAdapter(Context context, Cursor c,
                             boolean autoRequery) {
            super(context, c, autoRequery);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void a(View view, Context context, Cursor cursor) {
            // Converts the current row to a Device2, shows its name and stores it as the view tag
            // for the click handlers.
            Device2 device = DeviceContract.cursorToDevice(cursor);
            TextView deviceName = (TextView) view.findViewById(R.id.roomItemText);
            deviceName.setText(device.name);
            view.setTag(device);
        }

        @Override
        public View a(Context context, Cursor cursor, ViewGroup parent) {
            // A new row view is inflated from item_menu, and binding fills it in afterwards.
            View view = inflater.inflate(R.layout.item_menu, parent, false);
            return view;
        }

    }
}
