/*
 * Edits one interval of a weekly Schedule in a dialog. The caller passes the schedule, the
 * interval (null for a new one), a day index and the interval's position; the dialog shows a day
 * picker, from/to time pickers and an expandable list of the schedule's modes. Picker results come
 * back through dispatch, which updates fields and header texts, and tapping a mode row updates
 * mode and selectedModeIndex. Save validates the day and the interval count, turns the picked
 * times into minutes of day and hands one or two ScheduleInterval objects to the ScheduleListener,
 * splitting ranges that cross midnight. Delete sends the position and day instead, and nothing is
 * reported unless setScheduleListener was called first.
 */
package com.soldatra.clicksmartapp.device_schedule;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.b.l;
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
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DeviceLimits;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.Schedule;
import com.soldatra.clicksmartapp.model.Schedule.ScheduleInterval;
import com.soldatra.clicksmartapp.model.Schedule.ScheduleMode;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;
import com.soldatra.clicksmartapp.view.TimePickerDialogFragment;

/**
 * Serves as the click listener for the header and footer buttons and as the ActionDispatcher that
 * receives day and time picker results.
 */
public class TempScheduleDialog extends l implements View.OnClickListener, ActionDispatcher {
	/**
	 * Localized day names, Monday first; dayIndex 0..6 indexes this array, and the day picker's
	 * options are built from it in this order, so dispatch can map the chosen name back to an
	 * index.
	 */
	private static final int[] dayNameIds = {
			R.string.temp_schedule_monday,
			R.string.temp_schedule_tuesday,
			R.string.temp_schedule_wednesday,
			R.string.temp_schedule_thursday,
			R.string.temp_schedule_friday,
			R.string.temp_schedule_saturday,
			R.string.temp_schedule_sunday,
	};
	private Schedule schedule;
	/**
	 * Mode row drawn as selected; for switch schedules it equals mode, for every other type it is
	 * mode - 1.
	 */
	private int selectedModeIndex = 0;
	private int dayIndex = 0;
	private int originalDayIndex = 0;
    /**
     * Picker values split as 3600 per hour and 60 per minute, e.g. 27000 shows 07:30. Both stay 0
     * for a new interval until a time is picked, so saving untouched pickers gives 00:00 to 00:00,
     * which saves as a full day 0 to 1440.
     */
    private int fromMinutes = 0;
    private int toMinutes = 0;
	/**
	 * Mode value written into every saved interval.
	 */
	private int mode;
	private Schedule.ScheduleInterval editedInterval;
	/**
	 * Index of the edited interval within its day, or -1 for a new interval.
	 */
	private int position;
	private ModeListAdapter adapter;
	private ExpandableListView listView;
	private TextView dayText;
	private ScheduleListener listener;
    /**
     * Set only for an existing interval whose day was changed in the picker; it selects the
     * dispatch call that also passes originalDayIndex.
     */
    private boolean dayChanged = false;
    private boolean isNewInterval = false;
	private boolean whiteTheme = false;
	
	/**
	 * Packs the arguments under fixed keys; the interval goes under "mode" and is read back as
	 * editedInterval, with null meaning a new interval.
	 */
	public static TempScheduleDialog newInstance(Schedule schedule, ScheduleInterval adjustedTime, 
			int day, int adjustedTimeIndex, boolean limit) {
		TempScheduleDialog d = new TempScheduleDialog();
		Bundle args = new Bundle();
		args.putSerializable("schedule", schedule);
		args.putSerializable("mode", adjustedTime);
		args.putInt("dayPosition", day);
		args.putInt("position", adjustedTimeIndex);
		args.putBoolean("limitEditing", limit);
		d.g(args);
		return d;	
	}
	
	/**
	 * Reads the arguments and picks the starting mode. For a new interval rgb, white and dimming
	 * schedules start at mode 5 (row 4), switch schedules at mode 1 (row 1) and any other type at
	 * mode 1 (row 0). An edited interval keeps its own mode with the same per-type mode-to-row
	 * offset.
	 */
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		schedule = (Schedule) j().getSerializable("schedule");
		editedInterval = (ScheduleInterval) j().getSerializable("mode");
		dayIndex = j().getInt("dayPosition");
		position = j().getInt("position");
		mode = editedInterval == null ? 0 : editedInterval.mode;
		switch (schedule.type) {
			case rgb:
			case white:
			case diming_type:
				if (editedInterval == null) {
					mode = 5;
				}
				selectedModeIndex = mode-1;
				break;
			case switch_type:
				if (editedInterval == null) {
					mode = 1;
				}
				selectedModeIndex = mode;
				break;
			default:
				if (editedInterval == null) {
					mode = 1;
				}
				selectedModeIndex = mode -1;
		 }

		originalDayIndex = j().getInt("dayPosition");

        // Only a new interval is held to the interval-count limit in isValidSelection, and for it
        // dayChanged is never set.
        if (position == -1)
            isNewInterval = true;
    }

	/**
	 * whiteTheme must be read here before createContentView, which picks every layout and drawable
	 * by it.
	 */
	@Override
	public Dialog c(Bundle savedInstanceState) {
		whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
		Dialog d = new Dialog(k(), whiteTheme ? R.style.WhiteDialogTheme : R.style.DialogTheme);
		d.setCanceledOnTouchOutside(true);
		d.setCancelable(true);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        d.setOnDismissListener(this);
		
		d.setContentView(createContentView());	

		
		return d;
	}
	
	private View createContentView() {
		LayoutInflater inflater = LayoutInflater.from(k());
		View v = inflater.inflate(whiteTheme ? R.layout.white_heat_schedule_edit_dialog_new : R.layout.heat_schedule_edit_dialog_new, null, false);
		listView = (ExpandableListView) v.findViewById(R.id.list);
		View header = LayoutInflater.from(k()).inflate(whiteTheme ? R.layout.white_heat_schedule_edit_dialog_header : R.layout.heat_schedule_edit_dialog_header, listView, false);
		bindDayAndTimeViews(header);
		View footer = LayoutInflater.from(k()).inflate(whiteTheme ? R.layout.white_heat_schedule_edit_dialog_footer : R.layout.heat_schedule_edit_dialog_footer, listView, false);
		bindButtons(footer);
		// Header and footer are added before setAdapter, which ListView on older Android releases
		// requires.
		listView.addHeaderView(header);
		listView.addFooterView(footer);
		adapter = new ModeListAdapter(k(), schedule.modes);
		listView.setAdapter(adapter);
        if (Application.isTablet())
            Application.fitViewWidth(v, R.id.list);
		return v;
	}
	
	private void bindDayAndTimeViews(View parent) {
		parent.findViewById(R.id.selectDay).setOnClickListener(this);
		parent.findViewById(R.id.selectFrom).setOnClickListener(this);
		parent.findViewById(R.id.selectTo).setOnClickListener(this);	
		dayText = (TextView) parent.findViewById(R.id.selectDayText);
		// With -1 no day is chosen yet, so the text keeps whatever the layout sets.
		if (dayIndex != -1)
			dayText.setText(dayNameIds[dayIndex]);

		// Interval start and end are minutes of day; multiplying by 60 gives the picker's unit,
		// e.g. start 450 becomes 27000 and shows 07:30.
		if (editedInterval != null) {
			fromMinutes = editedInterval.start * 60;
			int fromhours = fromMinutes / 3600;
			int fromminutes = (fromMinutes - (fromhours * 3600)) / 60;
			TextView selectFromButton = (TextView) parent.findViewById(R.id.selectFromText);
			selectFromButton.setText(String.format("%02d", fromhours) + ":" + String.format("%02d", fromminutes));

			toMinutes = editedInterval.end * 60;
			int tohours = toMinutes / 3600;
			int tominutes = (toMinutes - (tohours * 3600)) / 60;

			TextView selectToButton = (TextView) parent.findViewById(R.id.selectToText);
			selectToButton.setText(String.format("%02d", tohours) + ":" + String.format("%02d", tominutes));
		}
	}
	
	private void bindButtons(View parent) {
		parent.findViewById(R.id.delete).setOnClickListener(this);
		parent.findViewById(R.id.save).setOnClickListener(this);
		// Delete is offered only when an existing interval was passed in.
		if (editedInterval == null)
			parent.findViewById(R.id.delete).setVisibility(View.GONE);
	}
	
	/**
	 * Builds the interval in minutes of day with duration end minus start, e.g. 08:00 to 17:30
	 * gives start 480, end 1050, duration 570, and reports it for dayIndex at position; when the
	 * day changed, originalDayIndex is passed as well.
	 */
	private void saveInterval(int fromHour, int fromMinute, int toHour, int toMinute) {
		editedInterval = new ScheduleInterval();
		editedInterval.mode = mode;
		editedInterval.start = fromHour * 60 + fromMinute;
		editedInterval.end = toHour * 60 + toMinute;
		editedInterval.duration = (editedInterval.end - editedInterval.start);
        if (listener != null) {
            if (dayChanged)
                listener.dispatch(ScheduleListener.ScheduleAction.addCurrentDaySchedule, editedInterval, position, dayIndex, originalDayIndex);
            else
                listener.dispatch(ScheduleListener.ScheduleAction.addCurrentDaySchedule, editedInterval, position, dayIndex);
        }
	}

    // An interval crossing midnight is stored as the rest of this day plus the start of the next day.
    private void saveSplitInterval(int fromHour, int fromMinute, int toHour, int toMinute) {
        // First part runs from the start to 1440 on the chosen day, e.g. 22:00 to 06:00 gives 1320
        // to 1440 with duration 120, reported the same way as saveInterval.
        editedInterval = new ScheduleInterval();
        editedInterval.mode = mode;
        editedInterval.start = fromHour * 60 + fromMinute;
        editedInterval.end = 24 * 60;
        editedInterval.duration = (editedInterval.end - editedInterval.start);
        if (listener != null) {
            if (dayChanged)
                listener.dispatch(ScheduleListener.ScheduleAction.addCurrentDaySchedule, editedInterval, position, dayIndex, originalDayIndex);
            else
                listener.dispatch(ScheduleListener.ScheduleAction.addCurrentDaySchedule, editedInterval, position, dayIndex);
        }

        // Second part runs from 0 to the end on the following day and is always reported as a new
        // interval with position -1.
        editedInterval = new ScheduleInterval();
        editedInterval.mode = mode;
        editedInterval.start = 0;
        editedInterval.end = toHour * 60 + toMinute;
        editedInterval.duration = (editedInterval.end - editedInterval.start);
        // A zero-length tail is dropped, so 22:00 to 00:00 saves only 1320 to 1440.
        if (listener != null && editedInterval.duration != 0)
            listener.dispatch(ScheduleListener.ScheduleAction.addNextDaySchedule, editedInterval, -1, dayIndex);
    }
	
	public void setScheduleListener(ScheduleListener l) {
		listener = l;
	}

	/**
	 * Shows a toast and returns false when no day is chosen, or when a new interval would go into
	 * a day that already holds the device maximum; edits of existing intervals skip the count
	 * check.
	 */
	private boolean isValidSelection() {
		boolean valid = false;
		if (dayIndex == -1)
			Toast.makeText(k(), R.string.selectDay, Toast.LENGTH_SHORT).show();
		else if (schedule.getDay(dayIndex).intervals.size() >= DeviceLimits.getSchedulesIntervalMax() && isNewInterval) {
			Toast.makeText(k(), a(R.string.maxIntervals, DeviceLimits.getSchedulesIntervalMax() +""), Toast.LENGTH_SHORT).show();
		} else 
			valid = true;
		return valid;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.selectDay:
				// Options follow dayNameIds order, so the string sent back to dispatch matches one
				// of these names.
				String[] days = new String[dayNameIds.length];
				for (int i = 0; i < dayNameIds.length; i++)
					days[i] =  a(dayNameIds[i]);
				PickerDialogFragment dialog = PickerDialogFragment.newInstance(days, ActionDispatcher.ActionField.days);
				dialog.setListener(this);
				dialog.a(m(), "dayPicker");
				break;

			case R.id.selectFrom:
                // The picker opens at the current value, which is 0 for a new interval until a
                // time is chosen.
                TimePickerDialogFragment timePickerFrom = TimePickerDialogFragment.newInstance(ActionDispatcher.ActionField.fromTime, fromMinutes);
                timePickerFrom.setListener(this);
                timePickerFrom.a(m(), "fromPicker");
				break;

			case R.id.selectTo:
                TimePickerDialogFragment timePickerTo = TimePickerDialogFragment.newInstance(ActionDispatcher.ActionField.toTime, toMinutes);
                timePickerTo.setListener(this);
                timePickerTo.a(m(), "toPicker");
                break;

			case R.id.save:
				// A NumberFormatException thrown during validation or saving is shown as a
				// wrong-time toast instead of propagating.
				try {
					if (isValidSelection())
						saveSchedule();
				} catch (NumberFormatException e) {
					Toast.makeText(k(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.delete:
				// Deletion is reported with the original position and the current dayIndex;
				// without a listener nothing is reported.
				if (listener != null)
					listener.dispatch(ScheduleListener.ScheduleAction.deleteTimeSchedule, position, dayIndex);
				b();
				break;
		}
	}
	
	/**
	 * Shows a single group titled by schedule type whose children are the schedule's modes; the
	 * selection lives in the outer selectedModeIndex, and rows are redrawn through
	 * notifyDataSetChanged after each tap.
	 */
	private class ModeListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater;
		private ScheduleMode[] modes;
		
		public ModeListAdapter(Context ctx, ScheduleMode[] modes) {
			inflater = LayoutInflater.from(ctx);
			this.modes = modes;
		}

		@Override
		public int getGroupCount() {
			return 1;
		}

		@Override
		public int getChildrenCount(int arg0) {
			return modes.length;
		}

		@Override
		public Object getGroup(int arg0) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getModeAt(groupPosition, childPosition);
		}
		
		public ScheduleMode getModeAt(int groupPosition, int childPosition) {
			return modes[childPosition];
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {			
				convertView = inflater.inflate(whiteTheme ? R.layout.white_heat_cool_area_group_item : R.layout.heat_cool_area_group_item, parent, false);
			}
		
			TextView tw = (TextView) convertView.findViewById(R.id.title);
			switch (schedule.type) {
			case switch_type:
				 tw.setText(R.string.switchModes);
				 break;
			case shutters_type:
				 tw.setText(R.string.shutterModes);
				 break;
			case rgb:
				 tw.setText(R.string.rgbModes);
				 break;
			case white:
				 tw.setText(R.string.whiteModes);
				 break;
			case diming_type:
				 tw.setText(R.string.dimmingModes);
				 break;
			default:
				 tw.setText(R.string.switchModes);
				 break;
			}
					

			// Expanded and collapsed states swap the arrow and background; viewUpper is shown only
			// for group 0, the only group this adapter has.
			if (isExpanded) {
				((ImageView)convertView.findViewById(R.id.modeArrow)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_rozbalena : R.drawable.sipka_rozbalena);
				convertView.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_pruhledny : R.drawable.pozadi);
				convertView.findViewById(R.id.viewLeft).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.viewRight).setVisibility(View.VISIBLE);
				if (groupPosition == 0)
					convertView.findViewById(R.id.viewUpper).setVisibility(View.VISIBLE);
				else
					convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
			} else {
				((ImageView)convertView.findViewById(R.id.modeArrow)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena : R.drawable.sipka_zabalena);
				convertView.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_fialovy : R.drawable.pruh_modry_on);
				convertView.findViewById(R.id.viewLeft).setVisibility(View.GONE);
				convertView.findViewById(R.id.viewRight).setVisibility(View.GONE);
				convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
			}
			
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			
			if (convertView == null) {			
				convertView = inflater.inflate(whiteTheme ? R.layout.white_heat_temp_schedule_add_mode_item : R.layout.heat_temp_schedule_add_mode_item, parent, false);
			}
			final ScheduleMode scheduleMode = modes[childPosition];
			LinearLayout modeLayout = ((LinearLayout) convertView.findViewById(R.id.selectMode));
			modeLayout.findViewById(R.id.selectMode).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // Switch schedules store 1 when the tapped mode's name equals the "on" string
                    // and 0 otherwise; other types store row + 1, the same offset used when the
                    // dialog is created.
                    selectedModeIndex = childPosition;
                    switch (schedule.type) {
                        case switch_type:
                            if (a(ResourceHelper.getDeviceModeName(scheduleMode.index, schedule.type)).equals(a(R.string.device_mode_on)))
                                mode = 1;
                            else
                                mode = 0;
                            break;
                        default:
                            mode = selectedModeIndex + 1;
                            break;
                    }

                    adapter.notifyDataSetChanged();
				}
			});
			TextView modeName = (TextView) convertView.findViewById(R.id.mode);
			modeName.setText(a(ResourceHelper.getDeviceModeName(scheduleMode.index, schedule.type)).toLowerCase());
			TextView modeMinutes = (TextView) convertView.findViewById(R.id.mode_min);
			modeMinutes.setBackgroundResource(android.R.color.transparent);
			modeMinutes.setTextColor(Color.WHITE);
			// The row matching selectedModeIndex gets the highlight colors; all others are reset,
			// since recycled views may carry an earlier highlight.
			if (selectedModeIndex == childPosition) {
				modeName.setTextColor(whiteTheme ? Color.WHITE : Color.BLACK);
				modeLayout.setBackgroundResource(whiteTheme ? R.color.purple : android.R.color.holo_blue_light);
				modeMinutes.setTextColor(whiteTheme ? Color.WHITE : Color.BLACK);
			} else {
				modeName.setTextColor(whiteTheme ? l().getColor(R.color.w_grey) : Color.WHITE);
				modeLayout.setBackgroundResource(android.R.color.transparent);
			}
			
			convertView.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_pruhledny : R.drawable.pozadi);
			// The last row gets the closing strip background unless it is also the first row.
			if (childPosition == getChildrenCount(groupPosition)-1 && childPosition != 0)
				convertView.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_fialovy : R.drawable.pruh_modry_on);
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int arg0, int childPosition) {
			// Row 0 reports as not selectable; mode choices go through the click listener set in
			// getChildView rather than list selection.
			return childPosition != 0;
		}
		
	}
	
	/**
	 * Takes picker results: days brings a day name matched case-insensitively to an index, while
	 * fromTime and toTime bring picker values that are stored and shown as HH:mm. A null result
	 * leaves all state unchanged.
	 */
	@Override
	public void dispatch(ActionField field, Object o) {
		switch (field) {
			case days:
				if (o != null) {
					for (int i = 0; i < dayNameIds.length; i++)
						if (((String) o).equalsIgnoreCase(a(dayNameIds[i]))) {
							// Only an existing interval tracks a day change; picking its original
							// day again resets dayChanged to false.
							if (!isNewInterval) {
								dayChanged = originalDayIndex != i;
							}
							dayIndex = i;
							break;
						}
					dayText.setText(a(dayNameIds[dayIndex]));
				}
				break;

			case fromTime:
				if (o != null) {
					fromMinutes = (int)o;
					int fromhours = fromMinutes / 3600;
					int fromminutes = (fromMinutes - (fromhours * 3600)) / 60;

					TextView selectFromButton = (TextView) c().findViewById(R.id.selectFromText);
					selectFromButton.setText(String.format("%02d", fromhours) + ":" + String.format("%02d", fromminutes));
				}
				break;

			case toTime:
				if (o != null) {
					toMinutes = (int)o;
					int tohours = toMinutes / 3600;
					int tominutes = (toMinutes - (tohours * 3600)) / 60;

					TextView selectToButton = (TextView) c().findViewById(R.id.selectToText);
					selectToButton.setText(String.format("%02d", tohours) + ":" + String.format("%02d", tominutes));
				}
				break;
		}
	}

	/**
	 * Multi-value results are not handled by this dialog.
	 */
	@Override
	public void dispatchAll(ActionField field, Object... o) {
		
	}

    /**
     * Splits the picker values into hours and minutes and rejects any time past 24:00 with a
     * toast. An end at or before the start is taken as crossing midnight and split, e.g. 22:00 to
     * 06:00 becomes two parts; otherwise a single interval is saved.
     */
    private void saveSchedule() {
        int fromHour = fromMinutes / 3600;
        int fromMinute = (fromMinutes - (fromHour * 3600)) / 60;

        if (fromHour * 60 + fromMinute > 24 * 60) {
            Toast.makeText(k(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT).show();
        } else {
            int toHour = toMinutes / 3600;
            int toMinute = (toMinutes - (toHour * 3600)) / 60;

            if (toHour * 60 + toMinute > 24 * 60) {
                Toast.makeText(k(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT).show();
            } else {
                if (toHour * 60 + toMinute <= fromHour * 60 + fromMinute) {
                    saveSplitInterval(fromHour, fromMinute, toHour, toMinute);
                } else {
                    saveInterval(fromHour, fromMinute, toHour, toMinute);
                }
                b();
            }
        }
    }
}
