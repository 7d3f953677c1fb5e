/*
 * Edits one temperature schedule and, once it is valid, starts ActivityTimeSchedule with it.
 * newInstance stores an id in the arguments, and the override taking a Bundle loads that schedule
 * from TempScheduleTable when the id is positive or creates a new HeatingSchedule otherwise. The
 * view lists the schedule's temperature ranges through TempModeAdapter, whose rows open a picker
 * that writes the value straight into the range. The server choice comes back through dispatch
 * into startDate. onPrimaryAction checks the name, the server, the ranges and lastUpdated in that
 * order before leaving.
 */
package com.soldatra.clicksmartapp.heating;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.x;
import android.support.v7.a.c;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionCallback;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.common.DeviceLimits;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class TempScheduleAddFragment extends m implements View.OnClickListener, ActionCallback, ActionDispatcher {

    /**
     * An id of 0 or less means a new schedule. TempScheduleEditFragment passes -1 for a new
     * schedule and the row id for an existing one.
     */
    public static TempScheduleAddFragment newInstance(long id) {
        TempScheduleAddFragment fragment = new TempScheduleAddFragment();
        Bundle args = new Bundle();
        args.putLong("temp_schedule_id", id);
        fragment.g(args);
        return fragment;
    }

    /**
     * Shared by validation, dispatch and TempModeAdapter, which holds this schedule's
     * temperatureRanges array.
     */
    private HeatingSchedule schedule;

    private TempModeAdapter modeAdapter;
    private TextView elanText;
    /**
     * The activity must implement PlayerListener, because view creation calls this field without a
     * null check.
     */
    private PlayerListener listener;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        Bundle args = j();
        long id = args.getLong("temp_schedule_id");

        // Bundle.getLong gives 0 for a missing key, so a missing id creates a new schedule, just
        // as -1 does.
        if (id > 0) {
            schedule = TempScheduleTable.getScheduleById(id);
        } else {
            schedule = new HeatingSchedule();
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_heat_list, container, false);
        // The adapter holds the schedule's own temperatureRanges array, so values set through the
        // picker change the schedule directly and are what onPrimaryAction validates.
        modeAdapter = new TempModeAdapter(k(), schedule.temperatureRanges);

        ListView lv = (ListView) root.findViewById(android.R.id.list);
        View header = inflater.inflate(R.layout.heat_temp_schedule_add_header, lv, false);
        bindHeader(header);
        lv.addHeaderView(header);

        header = inflater.inflate(R.layout.heat_source_add_list_header, lv, false);
        ((TextView) header.findViewById(android.R.id.text1)).setText(R.string.heat_temp_schedule_add_sub_header);
        lv.addHeaderView(header);

        lv.setAdapter(modeAdapter);

        // Sets the title and primary button text for this step.
        listener.onPositionChanged(R.string.time_schedule_settings_title);
        listener.onPositionSelected(R.string.next);

        return root;
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        if (activity instanceof PlayerListener) {
            this.listener = (PlayerListener) activity;
        }
    }

    public void bindHeader(View v) {
    }

    @Override
    public void onNavigateBack() {
        x trans = m().a();
        trans.b(R.id.tempScheduleContent, new TempScheduleEditFragment());
        trans.b();
    }

    @Override
    public void onPrimaryAction() {
        // Checks run in order and stop at the first failure, which shows a single toast.
        if (TextUtils.isEmpty(schedule.name)) {
            Toast.makeText(k(), R.string.nameError, Toast.LENGTH_SHORT).show();
        } else if (schedule.startDate == null) {
            // startDate holds the "ip:port" string chosen in the server picker.
            // TempScheduleEditFragment uses it as the host of its DELETE URL.
            Toast.makeText(k(), R.string.pleaseSelectElan, Toast.LENGTH_SHORT).show();
        } else {
            // Double.MIN_VALUE marks a temperature that has not been set
            for  (HeatingSchedule.TemperatureRange range : schedule.temperatureRanges) {
                // For example, min 18.0 and max 16.5 is rejected, while min 18.0 and max 21.0
                // passes. Equal bounds also pass.
                if (range.maxTemperature == Double.MIN_VALUE || range.minTemperature == Double.MIN_VALUE ||
                        range.maxTemperature < range.minTemperature) {
                    Toast.makeText(k(), R.string.temp_schedule_empty_mode_temperature, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // A lastUpdated still equal to Double.MIN_VALUE stops the save with the hysteresis
            // message.
            if (schedule.lastUpdated == Double.MIN_VALUE) {
                Toast.makeText(k(), R.string.temp_schedule_error_hysteresis, Toast.LENGTH_SHORT).show();
                return;
            }

            this.onNavigateBack();

            // The schedule travels as the "tempSchedule" extra, so HeatingSchedule must be a type
            // that Intent.putExtra accepts.
            a(new Intent(k(), ActivityTimeSchedule.class)
                    .putExtra("tempSchedule", schedule));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectElan:
                List<String> servers = new ArrayList<>();
                // Only servers whose zone is null are offered, each as "ip:port". With none, the
                // picker gets an empty array.
                for (Device3 server : RequestService.servers) {
                    if (server.zone == null) {
                        servers.add(server.ip + ":" + server.port);
                    }
                }

                // ActionField.elanList labels the result so dispatch can route it back.
                PickerDialogFragment f = PickerDialogFragment.newInstance(servers.toArray(new String[servers.size()]), ActionField.elanList);
                f.setListener((ActionDispatcher) this);
                f.a(n(), "picker");
                break;
        }
    }

    @Override
    public void dispatch(ActionField field, Object param) {
        // field must be non-null, since switching on a null enum throws NullPointerException; any
        // field other than elanList is ignored.
        switch (field) {
            case elanList:
                // The selected "ip:port" string is stored as the schedule's server.
                schedule.startDate = (String) param;
                elanText.setText((String) param);
                break;
        }
    }

    @Override
    public void dispatchAll(ActionField field, Object... params) {

    }

    /**
     * Indexes the ranges array directly, so the position is both the array index and the item id.
     */
    private class TempModeAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private HeatingSchedule.TemperatureRange[] modes;

        public TempModeAdapter(Context context, HeatingSchedule.TemperatureRange[] modes) {
            this.inflater = LayoutInflater.from(context);
            this.modes = modes;
        }

        @Override
        public int getCount() {
            return modes.length;
        }

        @Override
        public Object getItem(int position) {
            return getMode(position);
        }

        public HeatingSchedule.TemperatureRange getMode(int position) {
            return modes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = this.inflater.inflate(R.layout.heat_temp_schedule_add_mode_item, parent, false);
            } else {
                view = convertView;
            }
            final HeatingSchedule.TemperatureRange mode = getMode(position);

            TextView modeText = (TextView) view.findViewById(R.id.mode);
            // The label text and the icon are both looked up from mode.id.
            modeText.setText(a(ResourceHelper.getHeatModeName(mode.id)).toUpperCase());
            modeText.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getHeatModeIcon(mode.id), 0, 0, 0);

            TextView tempViews = (TextView) view.findViewById(R.id.mode_min);
            // "%.1f" uses the default locale. An unset value of Double.MIN_VALUE shows as "0.0",
            // and 21.0 shows as "21.0".
            tempViews.setText(String.format("%.1f", mode.minTemperature));
            tempViews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Edits the minimum bound of this same range object.
                    showTemperaturePicker(mode, false);
                }
            });

            return view;
        }
    }

    /**
     * isMax chooses which bound is read and written. The picker is bounded by DeviceLimits, and
     * the range object is the one held in schedule.temperatureRanges, so OK changes the schedule
     * itself. Cancel leaves the range unchanged.
     */
    private void showTemperaturePicker(final HeatingSchedule.TemperatureRange range, final boolean isMax) {
        LayoutInflater inflater = LayoutInflater.from(k());
        final HeatTempPicker picker = (HeatTempPicker) inflater.inflate(R.layout.heat_temp_picker, null);
        picker.setTemperature(isMax ? range.maxTemperature : range.minTemperature);
        picker.setMinTemp(DeviceLimits.getTemperatureMin());
        picker.setMaxTemp(DeviceLimits.getTemperatureMax());
        new c.a_2(k())
                .b(picker)
                .a(R.string.temp_schedule_pick_temperature)
                .b(android.R.string.cancel, null)
                .a(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isMax) {
                            range.maxTemperature = picker.getTemperature();
                        } else {
                            range.minTemperature = picker.getTemperature();
                        }

                        // Redraws the rows so the new value shows.
                        modeAdapter.notifyDataSetChanged();
                    }
                }).c();
    }
}
