/*
 * Edits the weekly time slots of a HeatingSchedule received as the "tempSchedule" extra, one day
 * at a time, and posts the whole schedule to the device as JSON. HeatTimeScheduleView shows the
 * current day, and storeViewDay copies its slots back into the schedule before a day switch, a
 * copy or a save. A ViewSwitcher toggles a copy mode in which a grid of day checkboxes picks the
 * days that receive the current day's slots. Slot edits from HeatScheduleEditDialog arrive through
 * dispatch. The wait dialog shown while sending closes on a "loadingFinished" broadcast, on an
 * error, or in onPause.
 */
package com.soldatra.clicksmartapp.heating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.callback.ScheduleListener;
import com.soldatra.clicksmartapp.common.DeviceLimits;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.model.HeatingSchedule.DaySchedule;
import com.soldatra.clicksmartapp.model.HeatingSchedule.TemperatureRange;
import com.soldatra.clicksmartapp.model.HeatingSchedule.TimeSlot;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.view.HeatTimeScheduleView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedule editing activity.
 */
public class ActivityTimeSchedule extends ServiceActivity implements ScheduleListener {

	/**
	 * Grid labels: index 0 is the all-days cell and indices 1 to 7 are Monday to Sunday, so each
	 * is one ahead of its day index in dayLabels.
	 */
	private static final int[] dayShortLabels = {R.string.temp_schedule_day_all, R.string.temp_schedule_monday_short,
			R.string.temp_schedule_tuesday_short, R.string.temp_schedule_wednesday_short,
			R.string.temp_schedule_thursday_short, R.string.temp_schedule_friday_short,
			R.string.temp_schedule_saturday_short, R.string.temp_schedule_sunday_short};

	/**
	 * Indexed by currentDayPosition, from 0 for Monday to 6 for Sunday.
	 */
	private static final int[] dayLabels = {R.string.temp_schedule_monday,
			R.string.temp_schedule_tuesday, 
			R.string.temp_schedule_wednesday,
			R.string.temp_schedule_thursday, 
			R.string.temp_schedule_friday,
			R.string.temp_schedule_saturday, R.string.temp_schedule_sunday};


	private HeatingSchedule schedule;

	private ViewSwitcher switcher;

	private View leftArrow;
	private View rightArrow;

	private TextView dayLabel;

	private DayAdapter dayAdapter;

	/**
	 * Checked state of each grid cell, keyed by grid position (0 for all days, 1 to 7 for the
	 * single days).
	 */
	private SparseBooleanArray selectedDays;

	/**
	 * The schedule entry shown in timeScheduleView; storeViewDay writes the view's slots into it.
	 */
	private DaySchedule currentDay;
	private int currentDayPosition;

	private HeatTimeScheduleView timeScheduleView;

	/**
	 * Dismisses the shared wait dialog when a "loadingFinished" broadcast arrives; it is
	 * registered only between onResume and onPause.
	 */
	private BroadcastReceiver loadingReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			DialogManager.INSTANCE.dismissDialog();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_schedule);
		// A fresh start reads the schedule from the intent and opens on day 0; after recreation
		// the saved schedule, day and position are restored instead.
		if (savedInstanceState == null) {
			schedule = (HeatingSchedule) getIntent().getSerializableExtra("tempSchedule");
			currentDay = schedule.getDaySchedule(0);
			currentDayPosition = 0;
		} else {
			schedule = (HeatingSchedule) savedInstanceState.getSerializable("tempSchedule");
			currentDay = (DaySchedule) savedInstanceState.getSerializable("tempDay");
			currentDayPosition = savedInstanceState.getInt("currentDayPosition");
		}

		((TextView) findViewById(R.id.title))
				.setText(getString(R.string.temp_schedule_title) + " " + schedule.name);

		switcher = (ViewSwitcher) findViewById(R.id.switcher);

		leftArrow = findViewById(R.id.arrow_left);
		rightArrow = findViewById(R.id.arrow_right);

		dayLabel = (TextView) findViewById(R.id.day);

		selectedDays = new SparseBooleanArray();
		dayAdapter = new DayAdapter(this);
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(dayAdapter);
		grid.setOnItemClickListener(dayClickListener);

		timeScheduleView = (HeatTimeScheduleView) findViewById(R.id.time_schedule_view);

		// A direction of 0 does not move; it sets the arrows, label and view for the position
		// loaded above.
		moveToDay(0);

		// Set modes and temperatures
		setModeTitle(R.id.title_comfort, R.string.heat_mode_comfort, R.id.title_comfort_temp,
				schedule.getTemperatureRange(4));
		setModeTitle(R.id.title_normal, R.string.heat_mode_normal, R.id.title_normal_temp, 
				schedule.getTemperatureRange(3));
		setModeTitle(R.id.title_attentuation, R.string.heat_mode_attenuation, R.id.title_attentuation_temp,
				schedule.getTemperatureRange(2));
		setModeTitle(R.id.title_minimum, R.string.heat_mode_minimum, R.id.title_minimum_temp,
				schedule.getTemperatureRange(1));
	}

	@Override
	public void onResume() {
		super.onResume();

		registerReceiver(loadingReceiver, new IntentFilter("loadingFinished"));
	}

	@Override
	public void onPause() {
		super.onPause();
		DialogManager.INSTANCE.dismissDialog();

		// unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
		// and that case is ignored.
		try {
			unregisterReceiver(loadingReceiver);
		} catch (IllegalArgumentException e) { }
	}

	/**
	 * Shows the mode name in upper case and only the range's minimum followed by the degree
	 * Celsius sign, e.g. 21.0 gives "21.0" plus that sign.
	 */
	private void setModeTitle(int title, int name, int tempMode, TemperatureRange range) {
		((TextView) findViewById(title)).setText(getString(name).toUpperCase());
		((TextView) findViewById(tempMode)).setText(range.minTemperature + "\u2103");
	}

	/**
	 * direction is -1, 0 or +1 and there is no bounds check, so the arrow hidden at either end is
	 * what keeps the position within the day array.
	 */
	private void moveToDay(int direction) {
		currentDayPosition += direction;

		// At position 0 only the left arrow is changed, and at the last position only the right
		// one; the other arrow keeps the visible state set while on the neighbouring day.
		if (currentDayPosition == 0)
			leftArrow.setVisibility(View.INVISIBLE);
		else if (currentDayPosition == schedule.daySchedules.length - 1)
			rightArrow.setVisibility(View.INVISIBLE);
		else {
			leftArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
		}

		// Runs after the position changes but before currentDay is reassigned, so the view's edits
		// land in the day being left, not the day being entered.
		storeViewDay();

		currentDay = schedule.getDaySchedule(currentDayPosition);
		dayLabel.setText(dayLabels[currentDayPosition]);
		timeScheduleView.setDay(currentDay);

	}

	private void storeViewDay() {
		DaySchedule viewDay = timeScheduleView.getDay();
		// Nothing is copied when the view holds no day.
		if (viewDay != null) {
			currentDay.slots = viewDay.slots;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("tempSchedule", schedule);
		outState.putSerializable("tempDay", currentDay);
		outState.putInt("currentDayPosition", currentDayPosition);
	}

	public void leftArrowClick(View v) {
		moveToDay(-1);
	}

	public void rightArrowClick(View v) {
		moveToDay(1);
	}

	/**
	 * Switches between the editor (child 0) and the day grid (child 1), clearing the grid first.
	 * The copy button's text and image swap, and the save button's label reads copy while the grid
	 * is shown, which matches how saveClick branches.
	 */
	public void copyToClick(View v) {

		clearDaySelection();

		View saveButton = findViewById(R.id.save);
		TextView copyText = (TextView) v.findViewById(R.id.copyText);
		ImageButton copyImage = (ImageButton) v.findViewById(R.id.copyImage);

		if (switcher.getDisplayedChild() == 0) {
			switcher.showNext();
			copyText.setText(R.string.back);
			copyImage.setImageResource(R.drawable.back_btn);
			((TextView) saveButton.findViewById(R.id.save_text)).setText(R.string.temp_schedule_copy);
		} else {
			switcher.showPrevious();
			copyText.setText(R.string.temp_schedule_copy);
			copyImage.setImageResource(R.drawable.scene_copy_img_new);
			((TextView) saveButton.findViewById(R.id.save_text)).setText(R.string.save);
		}
	}

	private void clearDaySelection() {
		// Writes all 8 grid positions, so selectedDays.size() is 8 afterwards and the loops that
		// use size cover every cell.
		for (int i = 0; i < 8; i++)
			selectedDays.put(i, false);

		dayAdapter.notifyDataSetChanged();
	}

	/**
	 * Grid position i maps to day i-1, e.g. Tuesday at grid 2 overwrites getDaySchedule(1).
	 * Position 0 is skipped because the click listener already spreads its state to 1 to 7. Each
	 * target gets the result of a serialize/deserialize round trip of currentDay.slots, not that
	 * list itself.
	 */
	private void copySelectedDays() {
		int len = selectedDays.size();
		for (int i = 0; i < len; i++)
			if (selectedDays.get(i) && i != 0)
				schedule.getDaySchedule(i - 1).slots = (ArrayList<TimeSlot>) DeviceContract.deserialize(
						DeviceContract.serialize(currentDay.slots));
	}

	public void saveClick(View v) {

		// The view's edits are saved first so that both copying and sending see them.
		storeViewDay();

		if (switcher.getDisplayedChild() == 1) {
			copySelectedDays();
			// After copying, the same toggle the copy button uses returns to the editor.
			copyToClick(findViewById(R.id.copy_to));
		} else if (timeScheduleView.getDay() != null && timeScheduleView.getDay().slots.size() > DeviceLimits.getTimeIntervalMaxCount()){
			Toast.makeText(this, R.string.max_limit_time_interval_error, Toast.LENGTH_SHORT).show();
		} else {
			try {
				sendSchedule();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the wait dialog, then builds an object with hysteresis, label, modes and schedule.
	 * modes maps each range id to its min and max, and schedule maps each dayName to its slots'
	 * duration and mode in order.
	 */
	private void sendSchedule() throws JSONException {

		DialogManager.INSTANCE.showDialog(R.string.temp_schedule_dialog_wait_tile, 
				getSupportFragmentManager(), "waitDialog");

		JSONObject data = new JSONObject();

		// id is sent only for a schedule that already has a label.
		if (schedule.label != null)
			data.put("id", schedule.label);

		data.put("hysteresis", schedule.lastUpdated);
		data.put("label", schedule.name);

		JSONObject modes = new JSONObject();
		for (TemperatureRange range : schedule.temperatureRanges){
			JSONObject temp = new JSONObject();
			temp.put("min", range.minTemperature);
			temp.put("max", range.maxTemperature);
			modes.put(String.valueOf(range.id), temp);
		}
		data.put("modes", modes);

		JSONObject schedules = new JSONObject();
		for (DaySchedule daySchedule : schedule.daySchedules){
			JSONArray dayArray = new JSONArray();
			for (TimeSlot slot : daySchedule.slots){
				JSONObject tSlot = new JSONObject();
				tSlot.put("duration", slot.duration);
				tSlot.put("mode", slot.mode);
				dayArray.put(tSlot);
			}

			schedules.put(daySchedule.dayName, dayArray);
		}
		data.put("schedule", schedules);

		// The host is the "ip:port" text stored in schedule.startDate.
		String address = "http://" + schedule.startDate + 
				"/api/temperature/schedules";

		ApiClient.INSTANCE.sendJsonRequest(Method.POST, data, address,

				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Success only finishes the activity; the wait dialog is dismissed in
						// onPause.
						finish();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ActivityTimeSchedule.this, R.string.temp_schedule_failed_save, 
								Toast.LENGTH_SHORT).show();

						// On failure the dialog is closed here and the activity stays open with
						// all edits intact.
						DialogManager.INSTANCE.dismissDialog();
					}
				});
	}

	public void newClick(View v) {
		// Opens the slot dialog with no slot and index -1; its result returns through dispatch.
		HeatScheduleEditDialog dialog = HeatScheduleEditDialog.newInstance(null, -1, false);
		dialog.setScheduleListener(this);
		dialog.show(getSupportFragmentManager(), "timeScheduleDialog");
	}

	@Override
	public void onClick(View v) { }

	@Override
	public void dispatch(ScheduleAction action, Object... params) {
		switch (action) {
		case addCurrentDaySchedule:
			// params[1] is compared as the text "null", which passes -1 as the index.
			if(params[1].equals("null"))
				timeScheduleView.selectSegment((TimeSlot)params[0], -1);
			else
				timeScheduleView.selectSegment((TimeSlot)params[0], (Integer)params[1]);
			break;
		case addNextDaySchedule:
			// The linked day wraps: Sunday (6) links to Monday (0), and any other day links to the
			// next one.
			int linkedDayPosition = currentDayPosition + 1 == 7 ? 0 : currentDayPosition + 1;
			schedule.getDaySchedule(linkedDayPosition).setSlot((TimeSlot)params[0], (Integer)params[1]);
			break;
		case deleteTimeSchedule:
			timeScheduleView.selectIndex((Integer)params[0]);
			break;
		default:
			break;
		}
	}

	private class DayAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public DayAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Eight cells: the all-days cell plus the seven days.
			return dayShortLabels.length;
		}

		@Override
		public Object getItem(int position) {return getItemLabel(position);
		}

		public String getItemLabel(int position) {
			// getItem therefore returns null; the labels come straight from dayShortLabels in
			// getView.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.time_schedule_day_item, parent, false);

			CheckedTextView label = (CheckedTextView) convertView.findViewById(R.id.day);
			label.setText(dayShortLabels[position]);
			label.setChecked(selectedDays.get(position));

			View divider = convertView.findViewById(R.id.divider);
			// Every fourth cell hides its divider, which means positions 3 and 7.
			if ((position + 1) % 4 == 0)
				divider.setVisibility(View.GONE);
			else
				divider.setVisibility(View.VISIBLE);

			return convertView;
		}
	}

	private AdapterView.OnItemClickListener dayClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CheckedTextView cb = (CheckedTextView) view.findViewById(R.id.day);
			// The cell's own checked state is flipped first and then recorded, so selectedDays
			// follows what is on screen.
			cb.setChecked(!cb.isChecked());
			selectedDays.put(position, cb.isChecked());
			// The all-days cell sets days 1 to 7 to its own state. Any other cell recomputes cell
			// 0 as the AND of the day cells, e.g. unchecking Wednesday after all were checked
			// unchecks cell 0.
			if (position == 0) {
				for (int i = 1; i <= 7; i++) {
					selectedDays.put(i, cb.isChecked());
				}

				dayAdapter.notifyDataSetChanged();

			} else {
				int len = selectedDays.size();
				boolean all = true;
				for (int i = 1; i < len; i++)
					all &= selectedDays.get(i);

				selectedDays.put(0, all);
				dayAdapter.notifyDataSetChanged();
			}
		}
	};
}
