/*
 * Shows a dialog of devices that report a temperature and hands the chosen reading to an
 * ActionDispatcher. The dialog is built with an empty sensors list. The cursor from
 * DeviceContract.newDevicesLoader then refills that list with devices that have a temperature,
 * temperatureOut or temperatureIn state but no mode state, and the adapter is told to redraw.
 * Tapping a row takes the Device2 from the row tag and gathers its readings. A single reading is
 * dispatched directly; several open a second dialog to choose among them.
 */
package com.soldatra.clicksmartapp.heating;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.support.v7.a.c;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.provider.DeviceContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Picker dialog listing devices that report a temperature. The chosen reading is passed to the
 * listener as a Device2.TemperatureSensor.
 */
public class SensorPickerFragment extends l implements z.a_2<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Null until setListener is called; both dispatch sites check for null, so a pick made before
     * then is dropped.
     */
    private ActionDispatcher listener;
    private SensorListAdapter sensorAdapter;
    /**
     * Shared by SensorListAdapter and the cursor callbacks. It is created only in c(), so clear()
     * and add() in the callbacks change the very list the adapter shows.
     */
    private List<Device2> sensors;

    @Override
    public Dialog c(Bundle savedInstanceState) {
        c.a_2 dialogBuilder = new c.a_2(k(), R.style.MaterialDialog);
        sensors = new ArrayList<>();
        dialogBuilder.a(R.string.heat_cool_area_sensor_picker_title);
        sensorAdapter = new SensorListAdapter(k(), sensors);
        // No click listener is given here; row taps reach onItemClick through the ListView
        // listener set below.
        dialogBuilder.a(sensorAdapter, null);
        // Stays after the adapter is assigned, because the cursor callbacks call
        // sensorAdapter.notifyDataSetChanged.
        s().a(0, null, this);

        c dialog = dialogBuilder.b();
        ListView lv = dialog.a();
        lv.setOnItemClickListener(this);
        return dialog;
    }

    @Override
    public j<Cursor> a(int id, Bundle args) {
        return DeviceContract.newDevicesLoader(k());
    }

    @Override
    public void a(j<Cursor> loader, Cursor cursor) {
        // Clearing first makes a reload replace the list rather than append to it: a second cursor
        // with 3 matching devices leaves 3 rows, not the old count plus 3.
        sensors.clear();
        // An empty cursor skips the loop, and the notify below then shows an empty list.
        if (cursor.moveToFirst()) {
            do {
                Device2 d = DeviceContract.cursorToDevice(cursor);
                // For example, a device with only temperatureIn is listed, while one with
                // temperature and a mode state is left out.
                if (d.getStateByType(DeviceDatapoint.DataType.temperature) != null
                        || d.getStateByType(DeviceDatapoint.DataType.temperatureOut) != null
                        || d.getStateByType(DeviceDatapoint.DataType.temperatureIn) != null) {
                    if (d.getStateByType(DeviceDatapoint.DataType.mode) == null) {
                        sensors.add(d);
                    }
                }
            } while (cursor.moveToNext());
        }

        sensorAdapter.notifyDataSetChanged();
    }

    @Override
    public void a(j<Cursor> loader) {
        // Drops every device and redraws, so no rows remain from the previous cursor.
        sensors.clear();
        sensorAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The tag was set in SensorListAdapter.getView.
        final Device2 device = (Device2) view.getTag();
        // Readings are gathered in the order temperatureOut, temperatureIn, temperature, then
        // combi. That order is the row order of the second dialog and the index used by `which`.
        final ArrayList<DeviceDatapoint> types = new ArrayList<>();
        if (device.getStateByType(DeviceDatapoint.DataType.temperatureOut) != null) {
            types.add(device.getStateByType(DeviceDatapoint.DataType.temperatureOut));
        }
        if (device.getStateByType(DeviceDatapoint.DataType.temperatureIn) != null) {
            types.add(device.getStateByType(DeviceDatapoint.DataType.temperatureIn));
        }
        if (device.getStateByType(DeviceDatapoint.DataType.temperature) != null) {
            types.add(device.getStateByType(DeviceDatapoint.DataType.temperature));
        }
        // A combi entry with the fixed value "0.0" is added for devices that have a combi state or
        // whose type is "RFSTI-11G".
        if (device.getStateByType(DeviceDatapoint.DataType.combi) != null || device.type.equals("RFSTI-11G")) {
            types.add(new DeviceDatapoint("combi", "0.0"));
        }

        a();

        // A single reading is used directly, otherwise the user picks which one
        if (types.size() == 1) {
            // The filter in the cursor callback means each listed device has at least one reading,
            // so types is never empty. A device with only temperatureIn lands here; one with
            // temperatureOut and temperatureIn gets a two-row dialog.
            Device2.TemperatureSensor sensor = new Device2.TemperatureSensor(device.deviceId, types.get(0), device.name);
            if (this.listener != null) {
                // The field argument is always null for these picks.
                this.listener.dispatch(null, sensor);
            }
        } else {
            c.a_2 dialogBuilder = new c.a_2(k());
            dialogBuilder.a(R.string.heat_cool_area_sensor_type_picker)
                    .a(new SensorTypeAdapter(k(), types), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // `which` indexes types directly because SensorTypeAdapter wraps the
                            // same list. In the two-reading example, which = 1 selects
                            // temperatureIn.
                            Device2.TemperatureSensor sensor = new Device2.TemperatureSensor(device.deviceId, types.get(which), device.name);

                            if (SensorPickerFragment.this.listener != null) {
                                SensorPickerFragment.this.listener.dispatch(null, sensor);
                            }
                        }
                    })
                    .c();
        }
    }

    /**
     * Each row shows the device name with its icon and carries the Device2 as its tag for
     * onItemClick.
     */
    private class SensorListAdapter extends ArrayAdapter<Device2> {
        private LayoutInflater inflater;

        public SensorListAdapter(Context context, List<Device2> data) {
            // -1 is passed as the layout because getView inflates simple_list_item_1 itself.
            super(context, -1, data);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            // A recycled row is reused as is; its text, icon and tag are all overwritten below.
            if (convertView == null) {
                view = (TextView) this.inflater.inflate(
                        android.R.layout.simple_list_item_1, parent, false);
            } else {
                view = (TextView) convertView;
            }

            final Device2 item = getItem(position);
            // Takes the entry at index 1 of the array from ResourceHelper.getDeviceIcons for the
            // device's icon.
            final int icon = ResourceHelper.getDeviceIcons(item.icon)[1];
            view.setText(item.name);
            view.setCompoundDrawablesWithIntrinsicBounds(l().getDrawable(icon), null, null, null);
            // onItemClick recovers the Device2 from this tag.
            view.setTag(item);
            return view;
        }
    }

    /**
     * Each row shows the sensor name for the datapoint's type.
     */
    private class SensorTypeAdapter extends ArrayAdapter<DeviceDatapoint> {
        private LayoutInflater inflater;

        public SensorTypeAdapter(Context context, List<DeviceDatapoint> data) {
            super(context, -1, data);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            if (convertView == null) {
                view = (TextView) this.inflater.inflate(
                        android.R.layout.simple_list_item_1, parent, false);
            } else {
                view = (TextView) convertView;
            }

            final DeviceDatapoint item = getItem(position);
            // The row label is a string resource chosen by the datapoint's type.
            final String name = getContext().getString(ResourceHelper.getTemperatureSensorName(item.type));
            view.setText(name);
            return view;
        }
    }

    /**
     * Sets the receiver of the chosen TemperatureSensor; without it, picks are not dispatched.
     */
    public void setListener(ActionDispatcher listener) {
        this.listener = listener;
    }
}
