/*
 * Lists the stored devices in a themed screen of the application guide and lets the user open, add
 * or delete them. a(LayoutInflater, ...) builds the list around DeviceAdapter; u() calls s().a
 * with id 0 and this fragment as callback, and the delivered cursor goes to the adapter, which
 * tags each row view with its Device2. Taps and the left button open ActivityApplicationGuide's
 * device editor, and the right button moves to the next guide page. A confirmed long press sends
 * an HTTP DELETE; success removes the local row by server id, and failure shows a toast.
 */
package com.soldatra.clicksmartapp.applicationGuide;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.support.v4.widget.g;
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
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import org.json.JSONObject;

public class DeviceGuideFragment extends m
        implements z.a_2<Cursor>, View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Response.ErrorListener, Response.Listener,
        ActionCallback {

    private DeviceAdapter deviceAdapter;
    /**
     * Set in a(Activity) only when the activity implements PlayerListener; otherwise it stays
     * null.
     */
    private PlayerListener host;
    private ListView listView;
    /**
     * Holds the device of the latest confirmed delete; deleteDevice reads its deviceId, so it must
     * be set before any success callback runs.
     */
    private Device2 selectedDevice;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {

        View view;

        if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
            view = inflater.inflate(R.layout.white_fragment_room_edit_guide, container, false);

        }else {
            view = inflater.inflate(R.layout.fragment_room_edit_guide, container, false);
        }
        listView = (ListView) view.findViewById(R.id.roomList);
        TextView emptyView = (TextView) view.findViewById(R.id.roomEmptyView);
        emptyView.setText(R.string.noDevices);
        // The empty view shows noDevices while the adapter has no rows; the adapter starts with a
        // null cursor until one is delivered.
        listView.setEmptyView(view.findViewById(R.id.roomEmptyView));
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        deviceAdapter = new DeviceAdapter(k(), null, false);
        listView.setAdapter(deviceAdapter);
        view.findViewById(R.id.leftButton).setOnClickListener(this);
        view.findViewById(R.id.rightButton).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.leftButtonText)).setText(a(R.string.addElements));
        ((TextView) view.findViewById(R.id.titleFromGuideText)).setText(a(R.string.devices));
        return view;

    }


    public void a(Activity activity) {
        super.a(activity);
        if (activity instanceof PlayerListener) {
            host = (PlayerListener)activity;
        }
    }


    @Override
    public void u() {
        super.u();
        // Runs on every u() call with id 0 and this fragment; a(int, Bundle) answers with
        // DeviceContract.newDevicesLoader.
        s().a(0, null, this);

    }


    @Override
    public void onNavigateBack() {
        k().finish();
    }

    @Override
    public void onPrimaryAction() {
        // Does the same as the left button: opens the editor for a blank Device2.
        selectDevice(new Device2());
    }

    public void onErrorResponse(VolleyError error) {
        // Error callback shared by every DELETE sent from onItemLongClick; when it fires, the
        // local row is kept.
        Toast.makeText(k(), R.string.cannotDeleteDevice, Toast.LENGTH_SHORT).show();

    }

    class DeviceAdapter extends g {

        private LayoutInflater inflater;

        public DeviceAdapter(Context context, Cursor cursor, boolean autoRequery) {
            super(context, cursor, autoRequery);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Turns the current row into a Device2 and tags the view with it; onItemClick and
         * onItemLongClick cast that tag back, so it must stay a Device2.
         */
        public void a(View view, Context context, Cursor cursor) {

            Device2 device2 = DeviceContract.cursorToDevice(cursor);
            TextView textName = (TextView) view.findViewById(R.id.itemText);
            textName.setText(device2.name);
            view.setTag(device2);
        }

        @Override
        public View a(Context context, Cursor cursor, ViewGroup viewGroup) {

            // The theme is read for each new row view; both item layouts need an itemText view for
            // a(View, Context, Cursor).
            if (PrefsStore.INSTANCE.getBoolean(DeviceGuideFragment.this.a(R.string.enableWhite))) {
                return inflater.inflate(R.layout.white_item_menu, viewGroup, false);
            }
            else{
                return inflater.inflate(R.layout.item_menu, viewGroup, false);
            }
        }
    }


    @Override
    public void onResponse(Object response) {

            // Success responses of the DELETE request below are treated as finished deletes.
            deleteDevice((JSONObject)response);

    }

    public void deleteDevice(JSONObject response) {
        // The response body is not read; only selectedDevice.deviceId decides which local row is
        // removed, so a null selectedDevice throws here.
        DeviceContract.deleteByServerId(selectedDevice.deviceId);
    }

    @Override
    public j<Cursor> a(int id, Bundle bundle) {
        return DeviceContract.newDevicesLoader(k());
    }

    @Override
    public void a(j<Cursor> loader, Cursor cursor) {
        // Hands each newly delivered cursor to the adapter's b method.
        deviceAdapter.b(cursor);
    }

    @Override
    public void a(j<Cursor> loader) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
        // The confirmation text embeds the row's displayed name; the delete only runs if the
        // dialog invokes the Runnable.
        ConfirmDialog.showConfirmDialog(k(), a(R.string.confirm_delete_device, ((TextView)view.findViewById(R.id.itemText)).getText()), null, new Runnable() {
            @Override
            public void run() {
                // Each request keeps its own device, so the local row deleted on success is the
                // one that was sent.
                final Device2 device = (Device2)view.getTag();
                selectedDevice = device;
                String url = "http://" + selectedDevice.sourceId + "/api/devices/" + selectedDevice.deviceId;
                ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, null, url, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        selectedDevice = device;
                        deleteDevice((JSONObject) response);
                    }
                }, DeviceGuideFragment.this);
            }
        });
        // Returning true consumes the long press, so onItemClick is not also fired for it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectDevice((Device2)view.getTag());
    }

    /**
     * The cast requires k() to be an ActivityApplicationGuide; any other type throws
     * ClassCastException.
     */
    private void selectDevice(Device2 deviceStored) {
        ((ActivityApplicationGuide)k()).openDeviceFragment(deviceStored);
    }

    @Override
    public void onClick(View view) {
        // Any other clicked id is ignored.
        switch (view.getId()) {
            case R.id.leftButton:
                ((ActivityApplicationGuide)k()).openDeviceFragment(new Device2());
                break;
            case R.id.rightButton:
                ((ActivityApplicationGuide)k()).showNextPage();
                break;
        }

    }

}
