/*
 * Lists Elan devices from ElanTable, lets the user choose which are active, and deletes a device
 * from the cloud and from local storage. A loader from ElanTable.createCursorLoader feeds
 * ElanAdapter. Its rows toggle a device's active flag through ElanTable.updateSelected and, after
 * a confirmed long press, send a DELETE request through CloudRpcClient. Local rows tied to the
 * device's MAC are removed only in the success callback, so a failed request leaves local data in
 * place. It reuses the cloud account list layout and only changes its title.
 */
package com.soldatra.clicksmartapp.cloud;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.TextFormatter;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.network.CloudRpcClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Popis - zoznam vytvorenych cloudovych zariadeni
 */

public class CloudElanFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView elanList;
    private ElanAdapter adapter;
    /**
     * Read in onCreateView and reused by newView when it inflates rows.
     */
    private boolean whiteTheme = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        View layout = inflater.inflate(whiteTheme ? R.layout.white_frag_cloud_list_acc : R.layout.frag_cloud_list_acc, container, false);

        adapter = new ElanAdapter(getActivity());
        elanList = (ListView) layout.findViewById(android.R.id.list);
        elanList.setEmptyView(layout.findViewById(R.id.cameraEmptyView));
        elanList.setAdapter(adapter);

        TextView title = (TextView) layout.findViewById(R.id.cloudTxt);
        // The layout is shared with the account list; only the header text changes, to selectElan.
        title.setText(getString(R.string.selectElan));

        return layout;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Loader id 0 belongs to this fragment's own LoaderManager, so it does not clash with the
        // account list's loader of the same id.
        getLoaderManager().initLoader(0, null, this);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return ElanTable.createCursorLoader(getActivity(), true);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor is ignored. onLoaderReset swaps in null so the adapter stops holding the
        // cursor the loader releases.
        if (cursor != null) {
            if (adapter == null) {
                adapter = new ElanAdapter(getActivity());
            }
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    static class ElanViewHolder {
        ImageView icon;
        TextView title;
        CheckBox checkBox;
        FrameLayout container;
        RelativeLayout layout;
    }

    class ElanAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        public ElanAdapter(Context context) {
            // No initial cursor and autoRequery off, so rows come only from swapCursor.
            super(context, null, false);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {

            // A device object is built for each binding, and the listeners below change and save
            // this same object.
            final Device3 device = ElanTable.fromCursor(cursor);
            final ElanViewHolder holder = (ElanViewHolder) view.getTag();

            // The active flag drives both the icon and the checkbox.
            holder.icon.setImageResource(device.active ? R.drawable.elan_modry : R.drawable.elan_bily);
            holder.checkBox.setChecked(device.active);
            // The label goes between ## markers for the 1.5x span, with the MAC on a second line.
            holder.title.setText(TextFormatter.styleBetween("##" + device.label + "##\n" + device.mac, "##",
                    new RelativeSizeSpan(1.5f)));

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // posledne vybrate zariadenie sa neda odznacit
                    if (holder.checkBox.isChecked()) {
                        // With two devices active, unticking one leaves one and is allowed; with
                        // only one active, the tap does nothing. The object and checkbox change at
                        // once, and updateSelected stores the change.
                        if (ElanTable.getSelectedCloudDevices().size() > 1) {
                            device.active = false;
                            holder.checkBox.setChecked(false);
                            ElanTable.updateSelected(device);
                        }
                    } else {
                        device.active = true;
                        holder.checkBox.setChecked(true);
                        ElanTable.updateSelected(device);
                    }

                }
            });

            // A long press asks for confirmation naming the label and MAC, then deletes the device
            // remotely. Returning true consumes the long press.
            holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String msg = getString(R.string.confirm_delete_cloud_elan, device.label, device.mac);
                    ConfirmDialog.showConfirmDialog(getActivity(), msg, null, new Runnable() {
                        @Override
                        public void run() {
                            // A JSONException from building the object is only printed, in which
                            // case no request is sent and nothing is deleted.
                            try {
                                JSONObject json = new JSONObject();
                                json.put("mac", device.mac);

                                // The DELETE goes to /v1/devices with the MAC and the stored
                                // CLOUD_AUTHKEY as query parameters; a DELETE carries no body.
                                String authKey = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
                                String requestPart = "/v1/devices?mac=" + device.mac + "&jwt=" + authKey;
                                // The request part is appended to the cloud_ip_port string
                                // resource to form the full URL.
                                String requestUrl = Application.getStringById(R.string.cloud_ip_port) + requestPart;

                                CloudRpcClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, requestUrl, json, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // Local cleanup runs only after the server responds: first
                                        // the device row by its timestamp, then the cloud rooms,
                                        // cloud devices, schedules and scenes matched by its MAC.
                                        ElanTable.deleteById(device.timestamp);
                                        RoomContract.deleteCloudByElanMac(device.mac);
                                        DeviceContract.deleteCloudByElanMac(device.mac);
                                        ScheduleTable.deleteByElanMac(device.mac);
                                        SceneStore.deleteByElanMac(device.mac);
                                        Toast.makeText(Application.getInstance(), R.string.deleteSmartboxSuccessful, Toast.LENGTH_SHORT).show();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // On failure only a toast is shown, and the local data and
                                        // the list row stay as they were.
                                        Toast.makeText(Application.getInstance(), R.string.deleteSmartboxFailed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return true;
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Row layouts are the same as the account list's, chosen by whiteTheme.
            View view = inflater.inflate(whiteTheme ? R.layout.white_item_elan : R.layout.item_elan, parent, false);
            ElanViewHolder holder = new ElanViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.elan_image);
            holder.title = (TextView) view.findViewById(R.id.elan_text);
            holder.checkBox = (CheckBox) view.findViewById(R.id.elan_cbx);
            holder.container = (FrameLayout) view.findViewById(R.id.container);
            holder.layout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
            view.setTag(holder);
            return view;
        }

    }
}
