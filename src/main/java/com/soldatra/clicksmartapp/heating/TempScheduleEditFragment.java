/*
 * Lists saved temperature schedules sorted by name and lets the user open, add or delete them.
 * Building the view sets up a tempSchedule ScheduleListAdapter and requests a cursor over
 * TempScheduleTable.CONTENT_URI, and the load callbacks pass each cursor to the adapter. A tap
 * opens TempScheduleAddFragment with the row id, and the primary action opens it with -1 for a new
 * schedule. A long press asks for confirmation, then sends an HTTP DELETE to the schedule's server
 * and removes the local row only when that request succeeds.
 */
package com.soldatra.clicksmartapp.heating;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.n;
import android.support.v4.b.x;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.util.Log;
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
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import org.json.JSONObject;

public class TempScheduleEditFragment extends m implements z.a_2<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        Response.ErrorListener, Response.Listener<JSONObject>,
            ActionCallback {

    /**
     * The activity must implement PlayerListener, because view creation uses this field without a
     * null check.
     */
    private PlayerListener listener;
    private ScheduleListAdapter adapter;
    private long scheduleId;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_temp_schedule_edit, container, false);
        TextView emptyView = (TextView) root.findViewById(android.R.id.empty);
        emptyView.setText(R.string.temp_schedule_settings_empty_list);

        adapter = new ScheduleListAdapter(k(), ScheduleListAdapter.ScheduleListType.tempSchedule);
        ListView lv = (ListView) root.findViewById(android.R.id.list);
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);
        lv.setAdapter(adapter);
        lv.setEmptyView(emptyView);

        listener.onPositionChanged(R.string.back);
        listener.onPlay();

        s().a(0, null, this);
        return root;
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);

        if (activity instanceof PlayerListener) {
            listener = (PlayerListener) activity;
        }
    }

    @Override
    public void onNavigateBack() {
        k().finish();
    }

    @Override
    public void onPrimaryAction() {
        showAddFragment(-1);
    }

    @Override
    public j<Cursor> a(int id, Bundle args) {
        // No selection is given, so every schedule row is returned, ordered by name ascending.
        return new android.support.v4.content.i(k(), TempScheduleTable.CONTENT_URI, null, null, null, TempScheduleTable.nameColumn + " ASC");
    }

    @Override
    public void a(j<Cursor> loader, Cursor data) {
        adapter.b(data);
    }

    @Override
    public void a(j<Cursor> loader) {
        adapter.b(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cursor row id is positive for saved rows, so TempScheduleAddFragment loads the
        // existing schedule.
        showAddFragment(id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, final long id) {
        // The confirmation text includes the name shown in the pressed row.
        ConfirmDialog.showConfirmDialog(k(),
                a(R.string.confirm_delete_timeSchedule, new Object[]{((TextView) view.findViewById(R.id.roomItemText)).getText()}),
                null, new Runnable() {
                    @Override
                    public void run() {
                        // Each confirmed delete records its row in scheduleId; the response
                        // listener below removes the row of its own request.
                        scheduleId = id;
                        // The server_id string set as the tag by ScheduleListAdapter.bindView.
                        String sid = (String) view.getTag();
                        HeatingSchedule schedule = TempScheduleTable.getScheduleByServerId(sid);
                        String url = "http://" + schedule.startDate + "/api/temperature/schedules/" + sid;
                        ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, null, url,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // The local row is deleted only after the server accepts
                                        // the delete. A failed request goes to onErrorResponse and
                                        // leaves the row in place.
                                        TempScheduleTable.deleteSchedule(id);
                                    }
                                },
                                (Response.ErrorListener) TempScheduleEditFragment.this);
                    }
                });

        return true;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // When no context is available, the failure is logged instead of shown as a toast.
        n context = k();
        if (context != null) {
            Toast.makeText(context, R.string.temp_schedule_failed_delete, Toast.LENGTH_SHORT).show();
        } else {
            Log.e(TempScheduleEditFragment.class.toString(), "Context for creating Toast is null. Original request failed.", error);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        TempScheduleTable.deleteSchedule(scheduleId);
    }

    /**
     * Add and edit share one entry point, tagged "add"; the id decides whether a new schedule is
     * created or an existing one is loaded.
     */
    private void showAddFragment(long id) {
        x trans = m().a();
        trans.b(R.id.tempScheduleContent, TempScheduleAddFragment.newInstance(id), "add");
        trans.b();
    }
}
