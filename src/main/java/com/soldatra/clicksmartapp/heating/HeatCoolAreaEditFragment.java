/*
 * When deletion is confirmed, the area is removed on its controller, and only a successful DELETE
 * removes the local device row. Without waiting for that reply, every heat source whose
 * availableModes still holds the area id is posted again with that id left out, and RequestService
 * is started to refresh the "sources" configuration. The host PlayerListener captured in onAttach
 * is used directly in onCreateView, so the activity must implement it. Adding a new area is
 * refused while TempScheduleTable has no rows.
 */
package com.soldatra.clicksmartapp.heating;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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
import com.soldatra.clicksmartapp.model.Thermostat;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.HeatSources;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists heating areas, sorted by name. An area is a device row with a temperature sensor. Tap
 * opens the area editor, long press deletes after confirmation, and the primary action adds a new
 * area. This fragment is the error listener for its area delete requests.
 */
public class HeatCoolAreaEditFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, Response.ErrorListener, Response.Listener, ActionCallback  {

    /**
     * Assigned only when the activity implements PlayerListener; onCreateView calls it without a
     * null check.
     */
    private PlayerListener host;
    private ScheduleListAdapter adapter;
    /**
     * Id of the area most recently chosen for deletion. Each delete keeps its own copy for its
     * responses.
     */
    private String selectedId;

    @Override
    public void onResponse(Object response) {
        // The cast expects every successful response body to be a JSONObject. Requests sent during a
        // delete use their own success listeners.
        onDeleteResponse((JSONObject)response);
    }

    public HeatCoolAreaEditFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_heat_cool_area_edit, container, false);
        TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        emptyView.setText(R.string.heat_area_settings_empty_list);

        // onItemClick and onItemLongClick read each row's tag as a String id and read its
        // R.id.roomItemText view, so the rows this adapter builds must provide both.
        adapter = new ScheduleListAdapter(k(), ScheduleListAdapter.ScheduleListType.heatCoolArea);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        host.onPositionChanged(R.string.back);
        host.onPlay();

        s().a(0, null, this);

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
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any device row with a non-null temperatureSensor column counts as an area;
        // HeatSourceFragment lists areas with the same filter.
        return new CursorLoader(k(), DeviceContract.devicesUri, null,
                "temperatureSensor NOT NULL", null,
                "name ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.b(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.b(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row tag is the area's server id, so the editor opens for an existing area rather
        // than a new one.
        showAreaEditor((String)view.getTag());

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
        // The message shows the row's visible name, and nothing is deleted until the Runnable runs
        // after confirmation; returning true consumes the long press, so no item click follows.
        ConfirmDialog.showConfirmDialog(k(), getString(R.string.confirm_delete_heatingArea,
                ((TextView) view.findViewById(R.id.roomItemText)).getText()),null,
                new Runnable() {

                    @Override
                    public void run() {
                        selectedId = (String)view.getTag();
                        final String deletedId = selectedId;
                        String url = "http://" + DeviceContract.findByServerId(deletedId).sourceId + "/api/devices/" + deletedId;
                        ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE,null,url,new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                // The local row is removed only on success; on failure this
                                // fragment's onErrorResponse shows a toast and the row stays.
                                DeviceContract.deleteByServerId(deletedId);
                            }
                        },HeatCoolAreaEditFragment.this);
                        // drop the deleted area from every heat source that still lists it
                        for (Thermostat source: HeatSources.getAllHeatSources() ) {
                            try {
                                JSONArray areas = new JSONArray();
                                // availableModes is compared with area ids here; every entry
                                // except the deleted one is copied, so ["a1","a2"] with "a2"
                                // deleted gives ["a1"].
                                for (String area : source.availableModes) {
                                    if (!area.equals(deletedId))
                                        areas.put(area);
                                }
                                // A shorter copy means the source listed the area at least once;
                                // sources that never listed it are not posted. With lengths 2 and
                                // 1, for example, the source is sent again.
                                if (source.availableModes.length != areas.length()) {
                                    // The body uses the same keys as
                                    // HeatSourceFragment.saveSource: label from id, "source type"
                                    // from the mode label, device from name, and the optional id
                                    // from description.
                                    JSONObject body = new JSONObject();
                                    body.put("label", source.id);
                                    body.put("source type", source.mode.getLabel());
                                    body.put("device", source.name);
                                    if (source.description != null)
                                        body.put("id", source.description);
                                    body.put("areas", areas);
                                    // Posted to the controller of the deleted area, looked up
                                    // again by deletedId.
                                    String url2 = "http://" + DeviceContract.findByServerId(deletedId).sourceId + "/api/temperature/sources";
                                    ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, body, url2, new Response.Listener() {
                                        @Override
                                        public void onResponse(Object response) {
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                        }
                                    });
                                    // One configuration refresh is started for each changed
                                    // source, right after its POST is queued.
                                    k().startService(new Intent(k(), RequestService.class)
                                            .putExtra("requestType", RequestService.RequestType.configuration)
                                            .putExtra("url", "sources"));
                                }
                            } catch (Exception e) {
                                // A failure for one source is printed, and the loop carries on
                                // with the next source.
                                e.printStackTrace();
                            }
                        }
                    }
                });
        return true;
    }

    @Override
    public void onNavigateBack() {
        Activity activity = k();
        activity.finish();
    }

    @Override
    public void onPrimaryAction() {
        showAreaEditor(null);
    }

    private void showAreaEditor(String id) {
        // A null id means a new area, which needs at least one schedule; editing an existing area
        // is allowed even when there are none.
        if (TempScheduleTable.count() == 0  && id == null) {
            Toast.makeText(k(), R.string.add_heat_cool_area_error, Toast.LENGTH_SHORT).show();
            return;
        }

        FragmentTransaction ft = m().a();
        // HeatCoolAreaAddFragment gets the id (null for a new area) under the tag "add".
        ft.b(R.id.areaContent, HeatCoolAreaAddFragment.newInstance(id), "add");
        ft.b();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (k() != null) {
            Toast.makeText(k(), R.string.heat_cool_area_failed_delete, Toast.LENGTH_SHORT).show();
        }
    }

    public void onDeleteResponse(JSONObject response) {
        // Removes the area whose id was chosen most recently; the DELETE sent on confirmation uses
        // its own listener instead.
        DeviceContract.deleteByServerId(selectedId);
    }
}
