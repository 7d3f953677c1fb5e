/*
 * Lets the user create or edit one heating time slot in a dialog. Two pickers hold the start and
 * end as seconds of the day, a mode picker holds the heating mode, and save or erase buttons
 * report the result. newInstance packs the slot, its position and an editing-limit flag into a
 * bundle, a(Bundle) reads them into fields, and buildView fills the pickers from those fields. On
 * save, picker seconds become minutes of the day, and one or two TimeSlot objects go to the
 * ScheduleListener; a slot whose end is not after its start is split at midnight. Every dispatch
 * is skipped unless setScheduleListener was called.
 */
package com.soldatra.clicksmartapp.heating;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ScheduleListener;
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.view.HeatModePickerView;
import com.soldatra.clicksmartapp.view.NumberPicker;

public class HeatScheduleEditDialog extends android.support.v4.b.l implements View.OnClickListener, HeatModePickerView.HeatModeChangeListener {

    private HeatModePickerView heatModePicker;

    private ScheduleListener scheduleListener;

    /**
     * The slot passed in, or null when creating a new one; each save replaces it with the newly
     * built slot.
     */
    private HeatingSchedule.TimeSlot schedule;

    /**
     * Heating mode to save; it is 1 when there is no slot, and it follows the mode picker through
     * onModeChanged.
     */
    private int mode;

    /**
     * Index of the edited slot, sent back with the delete action and with the current-day add
     * action.
     */
    private int position;

    /**
     * When true and a slot exists, the time pickers and erase button are disabled, while the mode
     * picker and save stay usable.
     */
    private boolean limitEditing;



    public static HeatScheduleEditDialog newInstance(HeatingSchedule.TimeSlot timesSlot, int position, boolean limitEdiing){
        HeatScheduleEditDialog f = new HeatScheduleEditDialog();

        // Supply the time slot, its position and the editing limit as arguments.
        Bundle args = new Bundle();
        // The key "mode" holds the whole TimeSlot, not just its mode, and a(Bundle) reads it back
        // under the same key.
        args.putSerializable("mode", timesSlot);
        args.putInt("position", position);
        args.putBoolean("limitEditing",limitEdiing);
        f.g(args);

        return f;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        schedule = (HeatingSchedule.TimeSlot) j().getSerializable("mode");
        position = j().getInt("position");
        // A missing slot falls back to mode 1, matching the new-slot case in buildView.
        mode = schedule == null ? 1 : schedule.mode;
        limitEditing = j().getBoolean("limitEditing");

    }



    @Override
    public Dialog c(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(k(), d());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.setOnDismissListener(this);

        dialog.setContentView(buildView());

        // Fixed 550 dp width converted to pixels by Application.dpToPx, with full height.
        dialog.getWindow().setLayout((int) Application.dpToPx(550), ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    private View buildView(){

        View view = LayoutInflater.from(k()).inflate(R.layout.heat_schedule_edit_dialog, null);

        NumberPicker numberPicker = (NumberPicker)view.findViewById(R.id.fromPicker);
        numberPicker.setMinSeconds(0);
        // 86400 seconds is 24 hours, so either picker can reach minute 1440, the end of the day.
        numberPicker.setMaxSeconds(86400);

        final NumberPicker toNumberPicker = (NumberPicker)view.findViewById(R.id.toPicker);
        toNumberPicker.setMinSeconds(0);
        toNumberPicker.setMaxSeconds(86400);


        // With no slot there is nothing to erase, so the erase button and its divider are hidden.
        if (schedule == null) {
            view.findViewById(R.id.eraseBtn).setVisibility(View.GONE);
            view.findViewById(R.id.divider).setVisibility(View.GONE);
            mode = 1;
        } else {
            // Stored minutes become picker seconds by multiplying by 60.
            numberPicker.setSeconds(schedule.startMinute * 60);
            toNumberPicker.setSeconds(schedule.endMinute * 60);
            if ( limitEditing )
            {
                toNumberPicker.setEnabled(false);
                numberPicker.setEnabled(false);
                view.findViewById(R.id.eraseBtn).setEnabled(false);
            }

            mode = schedule.mode;
        }

        heatModePicker = (HeatModePickerView) view.findViewById(R.id.heatModePicker);
        heatModePicker.setMode(mode);
        heatModePicker.setOnHeatModeChangeListener(this);

        view.findViewById(R.id.saveBtn).setOnClickListener(this);
        view.findViewById(R.id.eraseBtn).setOnClickListener(this);

        return view;
    }

    @Override
    public void onModeChanged(int aMode) {
        // Echoes the new mode back to the picker and keeps it in the field that the save methods
        // copy into each slot.
        heatModePicker.setMode(aMode);
        mode = aMode;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.eraseBtn:
                if ( scheduleListener != null ) {
                    // Erasing sends only the position, and b() is called whether or not a listener
                    // is set.
                    scheduleListener.dispatch(ScheduleListener.ScheduleAction.deleteTimeSchedule, position);
                }
                b();
                break;
            case R.id.saveBtn:
                try {
                    saveSchedule();
                }catch (NumberFormatException e){
                    // If saving throws NumberFormatException, a toast is shown and b() is not
                    // called.
                    Toast.makeText(k(), R.string.temp_schedule_dialog_error_wrong_time,Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void saveSchedule(){

        NumberPicker fromNumberPicker = (NumberPicker) c().findViewById(R.id.fromPicker);
        // Splits seconds into whole hours and leftover minutes; for example, 27000 seconds gives
        // from 7 and fromMinutes 30, which is minute 450.
        int from = fromNumberPicker.getSeconds() / (60 * 60);
        int fromMinutes = (fromNumberPicker.getSeconds() - from * 60 * 60) / 60;
        if ( from*60 + fromMinutes > 1440  ){
            Toast.makeText(k(), R.string.temp_schedule_dialog_error_wrong_time,Toast.LENGTH_SHORT).show();
            return;
        }

        NumberPicker toNumberPicker = (NumberPicker) c().findViewById(R.id.toPicker);
        int to = toNumberPicker.getSeconds() / (60 * 60);
        int toMinutes = (toNumberPicker.getSeconds() - to * 60 * 60) / 60;
        if ( to*60 + toMinutes > 1440  ){
            Toast.makeText(k(), R.string.temp_schedule_dialog_error_wrong_time,Toast.LENGTH_SHORT).show();
            return;
        }

        // Equal start and end also take this branch, so 08:00 to 08:00 becomes 480–1440 plus
        // 0–480.
        if (to*60 + toMinutes <= from*60 + fromMinutes ){
            // End is not after start: save in two parts across midnight
            saveOvernightSchedule(from, fromMinutes, to, toMinutes);
        }else
            saveSingleDaySchedule(from, fromMinutes, to, toMinutes);

        // Reached only after both times pass the 1440-minute check.
        b();
    }

    private void saveSingleDaySchedule(int from, int fromMinutes, int to, int toMinutes){

        schedule =  new HeatingSchedule.TimeSlot();
        schedule.mode = mode;
        schedule.startMinute =  from*60 + fromMinutes;
        schedule.endMinute =  to*60 + toMinutes;
        // Duration is positive here because the branch in saveSchedule guarantees the end is after
        // the start.
        schedule.duration = schedule.endMinute - schedule.startMinute;

        if ( scheduleListener != null )
            scheduleListener.dispatch(ScheduleListener.ScheduleAction.addCurrentDaySchedule, schedule, position );
    }

    private void saveOvernightSchedule(int from, int fromMinutes, int to, int toMinutes){

        schedule =  new HeatingSchedule.TimeSlot();
        schedule.mode = mode;
        schedule.startMinute =  from*60 + fromMinutes;
        // The first part runs from the start to minute 1440; for example, 22:00 to 06:00 gives
        // 1320–1440, duration 120, sent with the edited position.
        schedule.endMinute =  1440;
        schedule.duration = schedule.endMinute - schedule.startMinute;

        if ( scheduleListener != null )
            scheduleListener.dispatch(ScheduleListener.ScheduleAction.addCurrentDaySchedule, schedule, position );

        // Now next day

        schedule =  new HeatingSchedule.TimeSlot();
        schedule.mode = mode;
        schedule.startMinute =  0;
        schedule.endMinute =  to*60 + toMinutes;
        schedule.duration = schedule.endMinute - schedule.startMinute;

        // The next-day part, 0 to the end minute, goes out with position -1, and an end of 00:00
        // gives duration 0, so nothing is sent.
        if ( scheduleListener != null && schedule.duration != 0 )
            scheduleListener.dispatch(ScheduleListener.ScheduleAction.addNextDaySchedule, schedule, -1 );
    }

    public void setScheduleListener(ScheduleListener aScheduleListener){
        this.scheduleListener = aScheduleListener;
    }
}
