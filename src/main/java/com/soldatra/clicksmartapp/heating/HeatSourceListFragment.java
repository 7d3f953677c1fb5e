/*
 * Lists the stored heat sources by name and sends the user to HeatSourceFragment to edit one or
 * add one. A tap passes the row id, and the primary action passes -1 for a new source; a new
 * source is refused when no temperature sensor exists. A long press asks for confirmation and then
 * sends a DELETE to the "TEMP_SOURCES" URL plus the row's String tag. On success, the local row
 * with the matching list id is removed through pendingId, which is shared by the request listeners
 * and onDeleteResponse.
 */
package com.soldatra.clicksmartapp.heating;

import android.app.Activity;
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
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.HeatSources;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import org.json.JSONObject;

public class HeatSourceListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Response.ErrorListener, Response.Listener ,ActionCallback{

    private PlayerListener host;
    private ScheduleListAdapter adapter;
    /**
     * List row id of the source being deleted; HeatSources.deleteById uses it once the server
     * confirms.
     */
    private long pendingId;

    @Override
    public void onResponse(Object response) {
        // Routes this fragment's own success callback to the same local delete, driven by
        // pendingId.
        onDeleteResponse((JSONObject)response);
    }

    public HeatSourceListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_heat_source_edit, container, false);
        TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        emptyView.setText(R.string.heat_source_settings_empty_list);

        adapter = new ScheduleListAdapter(k(), ScheduleListAdapter.ScheduleListType.heatCoolSource);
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
    public void onNavigateBack() {
        k().finish();
    }

    @Override
    public void onPrimaryAction() {
        // -1 marks a new source; HeatSourceFragment treats any id of zero or below as new.
        showSourceEditor(-1);
    }

    private void showSourceEditor(long sourceId) {
        // Adding a source needs at least one temperature sensor; opening an existing source (id of
        // zero or more) is always allowed.
        if (DeviceContract.countTemperatureSensors() == 0 && sourceId < 0) {
            Toast.makeText(k(), R.string.add_heat_source_error, Toast.LENGTH_SHORT).show();
            return;
        }

        FragmentTransaction ft = m().a();
        // Uses the same R.id.sourceContent container that HeatSourceFragment.onNavigateBack fills
        // with a new list.
        ft.b(R.id.sourceContent, HeatSourceFragment.newInstance(sourceId), "add");
        ft.b();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection, so every heat source row is listed.
        return new CursorLoader(k(),HeatSources.contentUri,null,null,null, HeatSources.nameColumn + " ASC");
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
        // The adapter's row id is passed on as the source id that HeatSourceFragment looks up with
        // findById.
        showSourceEditor(id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, final long id) {
        ConfirmDialog.showConfirmDialog(k(), getString(R.string.confirm_delete_centralSource,
                ((TextView) view.findViewById(R.id.roomItemText)).getText()),null,new Runnable () {

            @Override
            public void run() {
                pendingId = id;
                // The tag is the server's id for the source, used only in the URL; for example,
                // "s3" gives the TEMP_SOURCES URL plus "/s3". The local row is removed by the list
                // id instead.
                String sourceId = (String)view.getTag();
                String url = PrefsStore.INSTANCE.getString("TEMP_SOURCES") + "/" + sourceId;
                // Each request gets its own listener holding its row id, so a second confirmation
                // before the first response does not change which row is removed.
                ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE,null,url,new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        pendingId = id;
                        onDeleteResponse((JSONObject)response);
                    }
                },HeatSourceListFragment.this);

            }
        });
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (k() != null) {
            Toast.makeText(k(), R.string.heat_source_failed_delete, Toast.LENGTH_SHORT).show();
        }
    }

    public void onDeleteResponse(JSONObject response) {
        // Removes the row whose list id was last stored in pendingId.
        HeatSources.deleteById(pendingId);
    }


}
