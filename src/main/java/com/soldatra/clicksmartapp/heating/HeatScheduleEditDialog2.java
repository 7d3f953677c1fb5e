/*
 * Runs a dialog that creates or edits one heating schedule time slot: a header picks the day and
 * the start and end times, an expandable list picks the temperature mode, and a footer saves or
 * deletes. newInstance packs the schedule, the slot (null for a new one), the day index and the
 * slot position (-1 for new) into arguments, which onCreate unpacks before onCreateDialog builds
 * the view. The day and time pickers report back through dispatch, which updates dayPosition,
 * fromMinutes and toMinutes and their labels. Saving checks the day and the slot count, splits
 * intervals that wrap past midnight, and hands the resulting slots to the ScheduleListener. That
 * listener must be set through setScheduleListener before the user saves, or nothing is sent.
 */
package com.soldatra.clicksmartapp.heating;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.callback.ScheduleListener;
import com.soldatra.clicksmartapp.common.DeviceLimits;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;
import com.soldatra.clicksmartapp.view.TimePickerDialogFragment;

public class HeatScheduleEditDialog2 extends DialogFragment implements View.OnClickListener, ActionDispatcher {

    /**
     * Header label for the chosen day, kept so dispatch can rewrite it after the day picker
     * returns.
     */
    private TextView dayText;

    /**
     * Localized day names indexed 0 to 6 starting with Monday; dayPosition and originalDayPosition
     * index into this array, and the day picker's returned string is matched back against these
     * names.
     */
    private final static int[] dayNames = new int[]{R.string.temp_schedule_monday,
            R.string.temp_schedule_tuesday,
            R.string.temp_schedule_wednesday,
            R.string.temp_schedule_thursday,
            R.string.temp_schedule_friday,
            R.string.temp_schedule_saturday,
            R.string.temp_schedule_sunday};

    /**
     * Slot passed in for editing, or null for a new one; the save methods overwrite it with
     * freshly built slots.
     */
    private HeatingSchedule.TimeSlot editedInterval;

    /**
     * Zero-based index of the highlighted mode row, kept equal to mode minus one.
     */
    private int selectedModeIndex = 0;

    /**
     * One-based temperature mode written into saved slots; it defaults to 1 for a new slot.
     */
    private int mode;

    private ModeAdapter adapter;

    private ScheduleListener scheduleListener;

    private HeatingSchedule schedule;

    /**
     * Currently chosen day; -1 means no day, which blocks saving.
     */
    private int dayPosition = 0;

    /**
     * Day the slot was opened on, compared against dayPosition to detect a move to another day.
     */
    private int originalDayPosition = 0;

    /**
     * Index of the slot within its day; -1 marks a new slot and is passed through to the listener
     * unchanged.
     */
    private int position;

    /**
     * Both hold seconds since midnight: bindHeader multiplies the stored minute by 60, and every
     * reader divides by 3600 for hours and by 60 for the minute remainder. Both stay 0 until set,
     * so a new slot with no chosen end time ends at 00:00.
     */
    private int fromMinutes = 0;
    private int toMinutes = 0;

    /**
     * Set only for existing slots, when the picked day differs from originalDayPosition. It blocks
     * deletion, forces the slot-limit check, and switches saves to the dispatch variant that
     * carries the original day.
     */
    private boolean dayChanged = false;

    private boolean isNewInterval = false;
    private ExpandableListView listView;
    /**
     * Read in onCreateDialog and used to choose between the white and default layouts, drawables
     * and colors everywhere else, so it must be set before createContentView runs.
     */
    private boolean whiteTheme = false;

    /**
     * Stores all inputs as fragment arguments so they survive re-creation; pass a null slot and
     * pos -1 for a new interval.
     */
    public static HeatScheduleEditDialog2 newInstance(HeatingSchedule schedule, HeatingSchedule.TimeSlot aInterval, int dayPosition, int pos, boolean limitEditing) {
        HeatScheduleEditDialog2 dialog = new HeatScheduleEditDialog2();
        Bundle bun = new Bundle();
        bun.putSerializable("schedule", schedule);
        bun.putSerializable("mode", aInterval);
        bun.putInt("dayPosition", dayPosition);
        bun.putInt("position", pos);
        bun.putBoolean("limitEditing", limitEditing);
        dialog.setArguments(bun);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schedule = (HeatingSchedule) getArguments().getSerializable("schedule");
        editedInterval = (HeatingSchedule.TimeSlot) getArguments().getSerializable("mode");
        dayPosition = getArguments().getInt("dayPosition");
        position = getArguments().getInt("position");
        // A new slot starts in mode 1, which highlights the first mode row.
        mode = editedInterval == null ? 1 : editedInterval.mode;
        selectedModeIndex = mode - 1;
        originalDayPosition = getArguments().getInt("dayPosition");
        // Position -1 is the only signal for a new slot; such a slot always goes through the
        // slot-limit check and never sets dayChanged.
        if (position == -1) {
            isNewInterval = true;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme preference is read here, before createContentView, because the layouts and the
        // adapter depend on it.
        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        Dialog result = new Dialog(getActivity(),
                whiteTheme ? R.style.WhiteDialogTheme : this.getTheme());
        result.setCanceledOnTouchOutside(true);
        result.setCancelable(true);
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the inflated layout's own shape is drawn.
        result.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // The fragment itself is the dismiss listener, so DialogFragment's own dismissal handling
        // still runs.
        result.setOnDismissListener(this);
        result.setContentView(createContentView());
        return result;
    }

    private View createContentView() {
        int layoutId = whiteTheme ? R.layout.white_heat_schedule_edit_dialog_new : R.layout.heat_schedule_edit_dialog_new;
        View result = LayoutInflater.from(getActivity()).inflate(layoutId, null, false);
        listView = (ExpandableListView) result.findViewById(R.id.list);
        layoutId = whiteTheme ? R.layout.white_heat_schedule_edit_dialog_header : R.layout.heat_schedule_edit_dialog_header;
        View header = LayoutInflater.from(getActivity()).inflate(layoutId, listView, false);
        bindHeader(header);
        layoutId = whiteTheme ? R.layout.white_heat_schedule_edit_dialog_footer : R.layout.heat_schedule_edit_dialog_footer;
        View footer = LayoutInflater.from(getActivity()).inflate(layoutId, listView, false);
        bindFooter(footer);
        // Header and footer are added before setAdapter, the order older ListView implementations
        // need for header views to appear.
        listView.addHeaderView(header);
        listView.addFooterView(footer);
        // Mode rows come straight from the schedule's temperature ranges; child position i
        // corresponds to mode i + 1.
        adapter = new ModeAdapter(getActivity(), schedule.temperatureRanges);
        listView.setAdapter(adapter);
        return result;
    }

    private void bindHeader(View header) {
        header.findViewById(R.id.selectDay).setOnClickListener(this);
        header.findViewById(R.id.selectFrom).setOnClickListener(this);
        header.findViewById(R.id.selectTo).setOnClickListener(this);
        dayText = (TextView) header.findViewById(R.id.selectDayText);
        // A day of -1 leaves the layout's default text.
        if (dayPosition != -1) {
            dayText.setText(dayNames[dayPosition]);
        }
        if (editedInterval != null) {
            // Converts the stored minute of day into seconds: startMinute 90 gives 5400, which
            // renders as 01:30 (5400 / 3600 = 1 hour, (5400 - 3600) / 60 = 30).
            fromMinutes = editedInterval.startMinute * 60;
            int hours = fromMinutes / 3600;
            int minutes = (fromMinutes - hours * 3600) / 60;
            ((TextView) header.findViewById(R.id.selectFromText)).setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
            // The end time is converted the same way: endMinute 1440 becomes 86400 and shows as
            // 24:00.
            toMinutes = editedInterval.endMinute * 60;
            hours = (toMinutes) / 3600;
            minutes = (toMinutes - hours * 3600) / 60;
            ((TextView) header.findViewById(R.id.selectToText)).setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
        }
    }

    private void bindFooter(View footer) {
        footer.findViewById(R.id.delete).setOnClickListener(this);
        footer.findViewById(R.id.save).setOnClickListener(this);
        // A new slot has nothing to delete, so its delete button is hidden.
        if (editedInterval == null) {
            footer.findViewById(R.id.delete).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces editedInterval with a new slot built from the given times and sends it for the
     * current day; 08:00 to 17:30 gives start 480, end 1050 and duration 570. When the day was
     * moved, the five-argument dispatch also passes originalDayPosition.
     */
    private void saveSameDayInterval(int fromHours, int fromMins, int toHours, int toMins) {
        editedInterval = new HeatingSchedule.TimeSlot();
        editedInterval.mode = mode;
        editedInterval.startMinute = fromHours * 60 + fromMins;
        editedInterval.endMinute = toHours * 60 + toMins;
        editedInterval.duration = editedInterval.endMinute - editedInterval.startMinute;
        if (scheduleListener != null) {
            if (dayChanged) {
                scheduleListener.dispatch(ScheduleListener.ScheduleAction.addCurrentDaySchedule, editedInterval, this.position, this.dayPosition, this.originalDayPosition);
            } else {
                scheduleListener.dispatch(ScheduleListener.ScheduleAction.addCurrentDaySchedule, editedInterval, this.position, this.dayPosition);
            }
        }
    }

    // Splits an interval crossing midnight into a part ending at midnight and a part starting on the next day
    private void saveOvernightInterval(int fromHours, int fromMins, int toHours, int toMins) {
        // For 22:00 to 06:00 the first slot runs from 1320 to 1440 with duration 120 on
        // dayPosition and keeps the slot position. The second runs from 0 to 360 with duration 360
        // and is sent as a next-day slot with position -1, the same marker used for a new slot.
        editedInterval = new HeatingSchedule.TimeSlot();
        editedInterval.mode = mode;
        editedInterval.startMinute = (fromHours) * 60 + fromMins;
        editedInterval.endMinute = 24 * 60;
        editedInterval.duration = editedInterval.endMinute - editedInterval.startMinute;
        if (scheduleListener != null) {
            if (dayChanged) {
                scheduleListener.dispatch(ScheduleListener.ScheduleAction.addCurrentDaySchedule, editedInterval, this.position, this.dayPosition, this.originalDayPosition);
            } else {
                scheduleListener.dispatch(ScheduleListener.ScheduleAction.addCurrentDaySchedule, editedInterval, this.position, this.dayPosition);
            }
        }
        editedInterval = new HeatingSchedule.TimeSlot();
        editedInterval.mode = mode;
        editedInterval.startMinute = 0;
        editedInterval.endMinute = (toHours) * 60 + toMins;
        editedInterval.duration = editedInterval.endMinute - editedInterval.startMinute;
        if (scheduleListener != null) {
            // An end of exactly 00:00 gives a zero-length second part, which is not sent; 22:00 to
            // 00:00 yields only 1320 to 1440.
            if (editedInterval.duration != 0) {
                scheduleListener.dispatch(ScheduleListener.ScheduleAction.addNextDaySchedule, editedInterval, -1, this.dayPosition);
            }
        }
    }

    /**
     * Must be called before the user saves or deletes; with no listener, both buttons just close
     * the dialog.
     */
    public void setScheduleListener(ScheduleListener schListener) {
        scheduleListener = schListener;
    }

    /**
     * Returns false when no day is chosen, or when a new slot would exceed the device's interval
     * limit for that day. Edits of existing slots on their original day skip the limit check.
     */
    private boolean validateSelection() {
        if (dayPosition == -1) {
            Toast.makeText(getActivity(), R.string.selectDay, Toast.LENGTH_SHORT).show();
        } else {
            // With a limit of 6 and a day already holding 6 slots, a new slot or one moved to that
            // day is refused, while editing one of those 6 in place passes.
            if (schedule.getDaySchedule(dayPosition).slots.size() >= DeviceLimits.getSchedulesIntervalMax()) {
                if (isNewInterval || dayChanged) {//Edit existujiciho neni problem, ale pridavat novy ano
                    Toast.makeText(getActivity(), getString(R.string.maxIntervals, DeviceLimits.getSchedulesIntervalMax() + ""), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            return true;
        }
        // Reached only when no day is chosen, after the toast.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.save:
                try {
                    // Validation runs first, so saveChanges only builds and sends slots for a day
                    // that can accept them.
                    if (validateSelection()) {
                        saveChanges();
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.selectDay:
                // The picker receives localized names and returns the chosen string, which
                // dispatch maps back to an index.
                String[] days = new String[dayNames.length];
                for (int i = 0; i < dayNames.length; i++) {
                    days[i] = getString(dayNames[i]);
                }
                PickerDialogFragment dialogDay = PickerDialogFragment.newInstance(days, ActionField.days);
                dialogDay.setListener(this);
                dialogDay.show(getFragmentManager(), "dayPicker");
                break;
            case R.id.delete:
                if (scheduleListener != null) {
                    if (dayChanged) {
                        // A slot moved to another day is not deleted, because position indexes the
                        // original day while dayPosition now names another one.
                        Toast.makeText(getActivity(), "Byl zmenen den, nelze smazat...", Toast.LENGTH_SHORT).show();
                    } else {
                        scheduleListener.dispatch(ScheduleListener.ScheduleAction.deleteTimeSchedule, this.position, this.dayPosition);
                    }
                }
                // Dismisses in every branch, including when there is no listener and after the
                // refusal toast.
                dismiss();
                break;
            case R.id.selectFrom: {
                // The picker is seeded with the current value in seconds and reports back through
                // dispatch with this field.
                TimePickerDialogFragment dialogTime = TimePickerDialogFragment.newInstance(ActionField.fromTime, fromMinutes);
                dialogTime.setListener(this);
                dialogTime.show(getFragmentManager(), "fromPicker");
            }
            break;
            case R.id.selectTo: {
                TimePickerDialogFragment dialogTime = TimePickerDialogFragment.newInstance(ActionField.toTime, toMinutes);
                dialogTime.setListener(this);
                dialogTime.show(getFragmentManager(), "toPicker");
            }
            break;
        }
    }

    @Override
    public void dispatch(ActionField field, Object value) {
        switch (field) {
            case days:
                // The name is matched case-insensitively against each localized day; with no
                // match, dayPosition keeps its old value.
                if (value != null) {
                    for (int i = 0; i < dayNames.length; i++) {
                        if (((String) value).equalsIgnoreCase(getString(dayNames[i]))) {
                            // New slots never set dayChanged because they have no original day;
                            // choosing the original day again clears the flag.
                            if (!isNewInterval) {
                                if (originalDayPosition != i) {
                                    dayChanged = true;
                                } else {
                                    dayChanged = false;
                                }
                            }
                            dayPosition = i;
                            break;
                        }
                    }
                    dayText.setText(getString(dayNames[dayPosition]));
                }
                break;
            case fromTime:
                if (value != null) {
                    // The picker value is decoded as seconds, as in the header: 27000 shows as
                    // 07:30.
                    fromMinutes = (Integer) value;
                    int hours = fromMinutes / 3600;
                    int minutes = (fromMinutes - hours * 3600) / 60;
                    ((TextView) getDialog().findViewById(R.id.selectFromText)).setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
                }
                break;
            case toTime:
                if (value != null) {
                    toMinutes = (Integer) value;
                    int hours = toMinutes / 3600;
                    int minutes = (toMinutes - hours * 3600) / 60;
                    ((TextView) getDialog().findViewById(R.id.selectToText)).setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
                }
                break;

        }
    }

    @Override
    public void dispatchAll(ActionField field, Object... values) {

    }

    /**
     * Re-checks the day, then splits each stored time into hours and minutes and rejects values
     * past 24:00 (1440 minutes).
     */
    private void saveChanges() {
        if (dayPosition == -1) {
            Toast.makeText(getActivity(), R.string.setDay, Toast.LENGTH_SHORT).show();
        } else {
            int fromHours = fromMinutes / 3600;
            int fromMins = (fromMinutes - fromHours * 3600) / 60;
            // For example, 90000 seconds is 25:00 and is refused, while exactly 86400 (24:00)
            // passes.
            if (fromHours * 60 + fromMins > 24 * 60) {
                Toast.makeText(getActivity(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT).show();
                return;
            }
            int toHours = toMinutes / 3600;
            int toMins = (toMinutes - toHours * 3600) / 60;
            if (toHours * 60 + toMins > 24 * 60) {
                Toast.makeText(getActivity(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT).show();
                return;
            }
            // An end at or before the start is treated as crossing midnight, so 22:00 to 06:00
            // splits in two. Equal times such as 08:00 to 08:00 cover a full day as 480 to 1440
            // plus 0 to 480.
            if (toHours * 60 + toMins <= fromHours * 60 + fromMins) {
                saveOvernightInterval(fromHours, fromMins, toHours, toMins);
            } else {
                saveSameDayInterval(fromHours, fromMins, toHours, toMins);
            }
            // Closes only after a save; the time-error paths return early and leave the dialog
            // open.
            dismiss();
        }
    }

    /**
     * Expandable list with a single group, the mode header, whose children are the temperature
     * ranges; a tap on a row is handled by a listener inside that row rather than by list
     * selection.
     */
    private class ModeAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;

        private HeatingSchedule.TemperatureRange[] modes;

        /**
         * The group index is ignored because there is only one group; childPos indexes modes
         * directly.
         */
        public HeatingSchedule.TemperatureRange getChildItem(int groupPos, int childPos) {
            return modes[childPos];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildItem(groupPosition, childPosition);
        }

        public ModeAdapter(Context ctx, HeatingSchedule.TemperatureRange[] modes1) {
            inflater = LayoutInflater.from(ctx);
            modes = modes1;
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return modes.length;
        }

        @Override
        public Object getGroup(int i) {
            return null;
        }

        @Override
        public long getGroupId(int i) {
            return i;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // All children share id 0 and hasStableIds is false, so the list works by position
            // rather than by id.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View result = convertView;
            if (result == null) {
                int layoutId = whiteTheme ? R.layout.white_heat_cool_area_group_item : R.layout.heat_cool_area_group_item;
                result = inflater.inflate(layoutId, parent, false);
            }
            ((TextView) result.findViewById(R.id.title)).setText(R.string.tempModes);
            // The expanded and collapsed states use different arrows, backgrounds and side
            // borders; viewUpper shows only above the first group.
            if (isExpanded) {
                ((ImageView) result.findViewById(R.id.modeArrow)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_rozbalena : R.drawable.sipka_rozbalena);
                result.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_pruhledny : R.drawable.pozadi);
                result.findViewById(R.id.viewLeft).setVisibility(View.VISIBLE);
                result.findViewById(R.id.viewRight).setVisibility(View.VISIBLE);
                if (groupPosition == 0) {
                    result.findViewById(R.id.viewUpper).setVisibility(View.VISIBLE);
                } else {
                    result.findViewById(R.id.viewUpper).setVisibility(View.GONE);
                }
            } else {
                ((ImageView) result.findViewById(R.id.modeArrow)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena : R.drawable.sipka_zabalena);
                result.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_fialovy : R.drawable.pruh_modry_on);
                result.findViewById(R.id.viewLeft).setVisibility(View.GONE);
                result.findViewById(R.id.viewRight).setVisibility(View.GONE);
                result.findViewById(R.id.viewUpper).setVisibility(View.GONE);
            }
            return result;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View result = convertView;
            if (result == null) {
                int layoutId = whiteTheme ? R.layout.white_heat_temp_schedule_add_mode_item : R.layout.heat_temp_schedule_add_mode_item;
                result = inflater.inflate(layoutId, parent, false);
            }
            LinearLayout lLayout = (LinearLayout) result.findViewById(R.id.selectMode);
            // The listener is reattached on every bind, so a recycled row reports its current
            // childPosition. It updates both mode fields and redraws all rows so the highlight
            // moves.
            lLayout.findViewById(R.id.selectMode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedModeIndex = childPosition;
                    mode = selectedModeIndex + 1;
                    adapter.notifyDataSetChanged();
                }
            });
            HeatingSchedule.TemperatureRange item = getChildItem(groupPosition, childPosition);
            TextView tempMode = (TextView) result.findViewById(R.id.mode);
            // The mode name is looked up from the range's id, not from the row position.
            tempMode.setText(getString(ResourceHelper.getHeatModeName(item.id)).toLowerCase());
            TextView temp = (TextView) result.findViewById(R.id.mode_min);
            temp.setText(String.format("%.1f\u00b0", item.minTemperature));
            temp.setBackgroundResource(android.R.color.transparent);
            temp.setTextColor(ResourceHelper.getHeatModeColor(item.id));
            // The selected row gets a solid background and contrast text; other rows get a
            // transparent background and show the temperature in the mode's own color.
            if (selectedModeIndex == childPosition) {
                tempMode.setTextColor(whiteTheme ? Color.WHITE : Color.BLACK);
                lLayout.setBackgroundResource(whiteTheme ? R.color.purple : android.R.color.holo_blue_light);
                temp.setTextColor(whiteTheme ? Color.WHITE : Color.BLACK);
            } else {
                tempMode.setTextColor(whiteTheme ? getResources().getColor(R.color.w_grey) : Color.WHITE);
                lLayout.setBackgroundResource(android.R.color.transparent);
                temp.setTextColor(ResourceHelper.getHeatModeColor(item.id));
            }
            result.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_pruhledny : R.drawable.pozadi);
            // The last row gets the closing stripe background unless it is also the only row.
            if (childPosition == getChildrenCount(groupPosition) - 1 && childPosition != 0) {
                result.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_fialovy : R.drawable.pruh_modry_on);
            }
            return result;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Row 0 reports itself as not selectable to the list; mode changes come from each
            // row's own click listener set in getChildView.
            return childPosition != 0;
        }
    }
}
