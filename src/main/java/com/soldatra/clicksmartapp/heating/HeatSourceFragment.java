/*
 * Edits an existing heat source or creates a new one, listing candidate areas with checkboxes and
 * posting the result to the URL stored under "TEMP_SOURCES". The argument id picks the source; a
 * positive id also fixes the device row and limits the area query to its elan_ip. areaSelections
 * maps area id to checked state: onLoadFinished fills it, onItemClick toggles it, bindView reads
 * it, and saveSource turns it into the posted list. Before the POST, a wait dialog is shown and a
 * "loadingFinished" receiver is registered; that broadcast closes the dialog and goes back to the
 * list, while v() closes the dialog and unregisters the receiver.
 */
package com.soldatra.clicksmartapp.heating;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionCallback;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Thermostat;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.HeatSources;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatSourceFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, Response.ErrorListener, Response.Listener ,ActionCallback{
    private PlayerListener host;
    private AreaAdapter areaAdapter;
    /**
     * Device row named by source.name; it stays null for a new source, and onPrimaryAction refuses
     * to save while it is null.
     */
    private Device2 device;
    private Thermostat source;
    /**
     * Insertion order follows the cursor's name order, and then any extra ids from availableModes,
     * so the posted area list keeps that order.
     */
    private LinkedHashMap<String,Boolean> areaSelections;
    /**
     * Set from the source's serialNumber only when editing; it narrows the area query to devices
     * with that elan_ip.
     */
    private String elanIp = null;
    /**
     * Listens for the "loadingFinished" broadcast that saveSource registers for.
     */
    private BroadcastReceiver loadingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DialogManager.INSTANCE.dismissDialog();
            HeatSourceFragment.this.onNavigateBack();
        }
    };

    @Override
    public void onResponse(Object response) {
        onSendResult((JSONObject)response);
    }

    public HeatSourceFragment() {
        // Required empty public constructor
    }



    /**
     * Any id of zero or below means a new source; HeatSourceListFragment passes -1 for that case.
     */
    public static HeatSourceFragment newInstance(long sourceId) {
        HeatSourceFragment fragment = new HeatSourceFragment();
        Bundle args = new Bundle();
        args.putLong("heat_source_id", sourceId);

        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        long sourceId = j().getLong("heat_source_id");
        // The source found by findById is used without a null check, so a positive id must match
        // an existing row.
        if (sourceId > 0) {
            source = HeatSources.findById(sourceId);
            device = DeviceContract.findByServerId(source.name);
            elanIp = source.serialNumber;
        } else {
            source= new Thermostat();
        }
        areaSelections = new LinkedHashMap<String,Boolean>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_heat_list, container, false);
        areaAdapter = new AreaAdapter(k());
        ListView listView = (ListView) view.findViewById(android.R.id.list);

        View header = inflater.inflate(R.layout.heat_source_add_header, listView, false);
        onHeaderAttached(header);

        listView.setOnItemClickListener(this);
        // Two header views come before the adapter rows, so the first area sits at list position
        // 2; onItemClick depends on that offset.
        listView.addHeaderView(header);
        header = inflater.inflate(R.layout.heat_source_add_list_header, listView, false);
        listView.addHeaderView(header);
        listView.setAdapter(areaAdapter);

        host.onPositionChanged(R.string.heating_source_settings_title);
        host.onPause2();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PlayerListener) {
            host = (PlayerListener)activity;
        }
    }

    @Override
    public void onNavigateBack() {
        FragmentTransaction ft = m().a();
        ft.b(R.id.sourceContent, new HeatSourceListFragment());
        ft.b();
    }

    @Override
    public void onPrimaryAction() {
        // Checks run in a fixed order: device, label (source.id), serialNumber, at least one
        // checked area, any temperature sensor. The first check that fails shows its toast and
        // nothing is sent.
        if (device == null) {
            Toast.makeText(k(), R.string.heat_source_failed_no_device, Toast.LENGTH_SHORT).show();
        } else if (source.id == null) {
            Toast.makeText(k(), R.string.heat_source_failed_no_name, Toast.LENGTH_SHORT).show();
        } else if (source.serialNumber == null) {
            Toast.makeText(k(), R.string.pleaseSelectElan, Toast.LENGTH_SHORT).show();
        } else {
            boolean anyAreasSelected = false;

            // OR over all flags, so {a1:false, a2:true} gives true; every value is a non-null
            // Boolean, because the map is only filled with true or false.
            for (Boolean areaEnabled : areaSelections.values()) {
                anyAreasSelected |= areaEnabled;
            }

            if (!anyAreasSelected) {
                Toast.makeText(k(), R.string.heat_source_failed_no_area, Toast.LENGTH_SHORT).show();
            } else if (DeviceContract.countTemperatureSensors() == 0) {
                Toast.makeText(k(), R.string.add_heat_source_error, Toast.LENGTH_SHORT).show();
            } else {
                saveSource();
            }
        }
    }

    private void saveSource() {
        // The dialog and receiver are set up before the request, so the broadcast can close them;
        // the error path closes the dialog itself.
        DialogManager.INSTANCE.showDialog(R.string.addDeviceDialog,m(),"waitDialog");

        k().registerReceiver(this.loadingReceiver, new IntentFilter("loadingFinished"));
        try {
            JSONObject body = new JSONObject();
            body.put("label", source.id);
            body.put("source type", source.mode.getLabel());
            body.put("device", device.deviceId);

            if (source.description != null) {
                body.put("id", source.description);
            }

            JSONArray areas = new JSONArray();
            for (String areaId : areaSelections.keySet()) {
                // Only checked ids that still exist as device rows are sent, so {a1:true,
                // a2:false, x9:true} with no x9 row gives ["a1"].
                if (areaSelections.get(areaId) && DeviceContract.existsByServerId(areaId)) {
                    areas.put(areaId);
                }
            }
            body.put("areas", areas);
            // This fragment is both the success and the failure listener.
            ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, body, PrefsStore.INSTANCE.getString("TEMP_SOURCES"),this,this);
        } catch (JSONException e) {
            // A JSON build failure takes the same path as a network failure, with a null error:
            // the dialog closes and a toast is shown.
            onErrorResponse(null);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // When editing, only areas on the source's elan_ip are listed; a new source lists every
        // temperature-sensor device.
        if (elanIp != null) {
            return new CursorLoader(k(), DeviceContract.devicesUri, null,
                    "temperatureSensor NOT NULL AND elan_ip=?", new String[]{elanIp},
                    "name ASC");
        } else {
            return new CursorLoader(k(), DeviceContract.devicesUri, null,
                    "temperatureSensor NOT NULL", null,
                    "name ASC");
        }
    }

    @Override
    public void u() {
        super.u();
        s().a(0, null, this);
    }

    @Override
    public void v() {
        super.v();
        // Closing the dialog and removing the receiver here means a late "loadingFinished" no
        // longer navigates this fragment back.
        DialogManager.INSTANCE.dismissDialog();
        try {
            k().unregisterReceiver(this.loadingReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor.moveToFirst()) {
            do {
                Device2 area = DeviceContract.cursorToDevice(cursor);
                // Each load resets every listed area to unchecked and then re-checks the source's
                // own areas, so toggles made before a reload are lost.
                areaSelections.put(area.deviceId,false);
            } while (cursor.moveToNext());
        }

        if (source.availableModes != null) {
            for (String areaId : source.availableModes) {
                // Ids that the source lists but the cursor lacks still get entries; bindView never
                // shows them, and saveSource drops them if no device row exists.
                areaSelections.put(areaId, true);
            }
        }

        areaAdapter.b(cursor);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        areaAdapter.b(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 2) {
            // if statement for the headers of the listView
            Device2 item = (Device2)view.getTag();
            // A known id is flipped; an unknown id is added as checked.
            if (areaSelections.containsKey(item.deviceId)) {
                areaSelections.put(item.deviceId, !areaSelections.get(item.deviceId));
            } else {
                areaSelections.put(item.deviceId,true);
            }

            // Redraws the rows so bindView reads the updated flags into the checkboxes.
            areaAdapter.notifyDataSetChanged();
        }
    }

    private void onHeaderAttached(View headerView) {
        if (source == null) {

        }
    }

    private class AreaAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        public AreaAdapter(Context context) {
            super(context, null, false);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            return inflater.inflate(R.layout.heat_source_item_heat_area, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Every cursor row has a map entry, because onLoadFinished adds them before handing
            // over the cursor, so unboxing the flag below does not meet a null.
            Device2 area = DeviceContract.cursorToDevice(cursor);

            ((TextView)view.findViewById(android.R.id.text1)).setText(area.name);
            ((CheckBox)view.findViewById(android.R.id.checkbox))
                    .setChecked(areaSelections.get(area.deviceId));
            // The Device2 tag is what onItemClick reads to find the area id.
            view.setTag(area);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DialogManager.INSTANCE.dismissDialog();
        if (k() != null) {
            Toast.makeText(k(), R.string.heat_source_failed_add, Toast.LENGTH_SHORT).show();
        }
    }

    public void onSendResult(JSONObject response) {
        // Only logs; leaving the screen happens on the "loadingFinished" broadcast, not here.
        Log.e(getClass().toString(), "Send");
    }


}
