/*
 * Lists the stored time schedules in a themed guide screen, filled through ScheduleAdapter from
 * ScheduleTable.createLoader after u() calls s().a with id 0. Taps and the left button open
 * ActivityApplicationGuide's schedule editor, and the right button advances the guide. A confirmed
 * long press sends an HTTP DELETE; on success the anonymous listener restores selectedSchedule and
 * routes through onResponse into deleteSchedules. That method first sends automat off to each of
 * the schedule's devices whose automat state is active, then deletes the local row; a failure only
 * shows a toast.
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
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.model.Schedule;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import org.json.JSONObject;

public class ScheduleGuideFragment extends m
        implements z.a_2<Cursor>, View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Response.ErrorListener, Response.Listener,
        ActionCallback {

    private ScheduleAdapter adapter;
    private PlayerListener host;
    private ListView listView;
    /**
     * Holds the schedule of the latest confirmed delete; deleteSchedules reads its scheduleId for
     * both the lookup and the delete.
     */
    private Schedule selectedSchedule;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {

        boolean isWhiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
        View view;

        if (isWhiteTheme) {
            view = inflater.inflate(R.layout.white_fragment_room_edit_guide, container, false);

        }else {
            view = inflater.inflate(R.layout.fragment_room_edit_guide, container, false);
        }

        listView = (ListView) view.findViewById(R.id.roomList);
        TextView emptyView = (TextView)view.findViewById(R.id.roomEmptyView);
        // noSchedules is shown while the adapter has no rows, including before the first cursor
        // arrives.
        emptyView.setText(R.string.noSchedules);
        listView.setEmptyView(view.findViewById(R.id.roomEmptyView));
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        adapter = new ScheduleAdapter(k(), null, false);
        listView.setAdapter(adapter);
        view.findViewById(R.id.leftButton).setOnClickListener(this);
        view.findViewById(R.id.rightButton).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.leftButtonText)).setText(a(R.string.addSchedules));
        ((TextView)view.findViewById(R.id.titleFromGuideText)).setText(a(R.string.schedules));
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
        // Repeated on each u() call; a(int, Bundle) answers id 0 with ScheduleTable.createLoader.
        s().a(0, null, this);

    }


    @Override
    public void onNavigateBack() {
        k().finish();
    }

    @Override
    public void onPrimaryAction() {
        // Opens the editor for a blank Schedule, as the left button does.
        selectSchedule(new Schedule());
    }

    public void onErrorResponse(VolleyError error) {
        // Runs for a failed DELETE; the local schedule and its devices' automat state stay
        // untouched.
        Toast.makeText(k(), R.string.cannotDeleteSchedules, Toast.LENGTH_SHORT).show();

    }

    class ScheduleAdapter extends g {

        private LayoutInflater inflater;

        public ScheduleAdapter(Context context, Cursor cursor, boolean autoRequery) {
            super(context, cursor, autoRequery);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Reads the row with ScheduleTable.fromCursor and stores the Schedule as the view tag,
         * which both click handlers cast back.
         */
        public void a(View view, Context context, Cursor cursor) {

            Schedule schedule = ScheduleTable.fromCursor(cursor);
            TextView textName = (TextView) view.findViewById(R.id.itemText);
            textName.setText(schedule.name);
            view.setTag(schedule);
        }

        @Override
        public View a(Context context, Cursor cursor, ViewGroup viewGroup) {

            // Both item layouts must contain itemText, because a(View, Context, Cursor) fills it.
            if (PrefsStore.INSTANCE.getBoolean(ScheduleGuideFragment.this.a(R.string.enableWhite))) {
                return inflater.inflate(R.layout.white_item_menu, viewGroup, false);
            }
            else{
                return inflater.inflate(R.layout.item_menu, viewGroup, false);
            }
        }
    }

    @Override
    public void onResponse(Object response) {

            // The cast assumes a JSONObject response; deleteSchedules ignores its content and
            // works only from selectedSchedule.
            deleteSchedules((JSONObject)response);

    }

    public void deleteSchedules(JSONObject response) {
        // The stored schedule is looked up before its row is deleted at the end, since the loop
        // below walks that schedule's devices list.
        Schedule schedule = ScheduleTable.findByServerId(selectedSchedule.scheduleId);
        if (schedule != null) {
            // For example, a schedule with three devices where one has an active automat datapoint
            // makes one sendAction call, carrying that device's automat param and false; the other
            // two are skipped.
            for (Device2 device : schedule.devices) {
                DeviceDatapoint datapoint = device.getStateByType(DeviceDatapoint.DataType.automat);
                if (datapoint != null && datapoint.active) {
                    CameraParam param = device.getActionByType(CameraParam.ParamAction.automat);
                    ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{param}, (Boolean)false);
                }
            }
        }
        // Runs even when the lookup found nothing, so every successful DELETE removes the local
        // row.
        ScheduleTable.deleteByServerId(selectedSchedule.scheduleId);
    }

    @Override
    public j<Cursor> a(int id, Bundle bundle) {
        return ScheduleTable.createLoader(k());
    }

    @Override
    public void a(j<Cursor> loader, Cursor cursor) {
        adapter.b(cursor);
    }

    @Override
    public void a(j<Cursor> loader) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
        // The dialog text includes the row's visible name; nothing is sent unless the Runnable
        // runs.
        ConfirmDialog.showConfirmDialog(k(), a(R.string.confirm_delete_timeSchedule, ((TextView)view.findViewById(R.id.itemText)).getText()), null, new Runnable() {
            @Override
            public void run() {
                // deleteSchedules reads the schedule id from this field, so the listener sets it
                // back to this row's schedule when the response arrives.
                final Schedule target = (Schedule) view.getTag();
                selectedSchedule = target;
                String url = "http://" + selectedSchedule.elanIp + "/api/automat/schedules/" + selectedSchedule.scheduleId;
                ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, null, url, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        selectedSchedule = target;
                        ScheduleGuideFragment.this.onResponse(response);
                    }
                }, ScheduleGuideFragment.this);
            }
        });
        // Consumes the long press so the row is not also opened by onItemClick.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectSchedule((Schedule)view.getTag());
    }

    /**
     * The cast requires k() to be an ActivityApplicationGuide; any other type throws
     * ClassCastException.
     */
    private void selectSchedule(Schedule schedule) {
        ((ActivityApplicationGuide)k()).openScheduleFragment(schedule);
    }

    @Override
    public void onClick(View view) {
        // Any other clicked id is ignored.
        switch (view.getId()) {
            case R.id.leftButton:
                ((ActivityApplicationGuide)k()).openScheduleFragment(new Schedule());
                break;
            case R.id.rightButton:
                ((ActivityApplicationGuide)k()).showNextPage();
                break;
        }

    }

}
