/*
 * Collects a heating schedule's header settings and a minimum temperature per heating mode, then
 * hands the schedule on to ActivityHeatScheduleTime. The header settings are a name, an address
 * picked from the selected "rf" devices, and a hysteresis value. onCreate loads a stored schedule
 * when the intent carries "scheduleId" and otherwise starts a blank one. Every editor writes into
 * that one HeatingSchedule object: the name watcher, the picker result in dispatch, the hysteresis
 * dialog, and the mode dialogs that change the TemperatureRange objects the adapter shares with
 * the schedule. The Next button runs isValid before the schedule is passed on as an intent extra.
 */
package com.soldatra.clicksmartapp.heating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DeviceLimits;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.model.HeatingSchedule.TemperatureRange;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;

import java.util.List;

import android.support.v7.app.AlertDialog;

public class ActivityTempSchedule extends ServiceActivity implements ActionDispatcher {

	/**
	 * The single schedule object every editor on this screen changes; it is passed as an extra to
	 * the next screen.
	 */
	private HeatingSchedule schedule;

	private ModeAdapter modeAdapter;
    private EditText nameEdit;
	private TextView elanView;
	private TextView hysteresisView;

	/**
	 * Cleared only when a stored schedule is loaded; isValid applies the maximum-count check only
	 * while it is still true.
	 */
	private boolean isNew = true;

	private ExpandableListView modeList;

    /**
     * Read once in onCreate and used by both the activity and ModeAdapter to choose each layout
     * and drawable variant.
     */
    private boolean isWhiteTheme = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.lockOrientation(this);

        isWhiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));

        setContentView(isWhiteTheme ? R.layout.white_activity_temp_schedule : R.layout.activity_temp_schedule);
		LayoutInflater inflater = LayoutInflater.from(this);
		modeList = (ExpandableListView) findViewById(R.id.modeList);
		View header = inflater.inflate(isWhiteTheme ? R.layout.white_heat_temp_schedule_add_header :R.layout.heat_temp_schedule_add_header, modeList, false);
		View footer = inflater.inflate(isWhiteTheme ? R.layout.white_heat_temp_schedule_add_footer :R.layout.heat_temp_schedule_add_footer, modeList, false);
		// setupHeader must run here, before the intent branch below, because that branch writes
		// into nameEdit, elanView and hysteresisView, which stay null until setupHeader binds
		// them.
		setupHeader(header);

		modeList.addHeaderView(header);
		modeList.addFooterView(footer);

		if (getIntent().hasExtra("scheduleId")){
			schedule = TempScheduleTable.getScheduleByServerId(getIntent().getStringExtra("scheduleId"));
			isNew = false;
			// Setting the text fires the name watcher, which writes back into schedule.name, so
			// schedule has to be assigned before this call.
			nameEdit.setText(schedule.name);
			elanView.setText(schedule.startDate);
			hysteresisView.setText(String.valueOf(schedule.lastUpdated));
		}else{
			schedule = new HeatingSchedule();
		}

		// The adapter gets the schedule's own temperatureRanges array, so edits made through the
		// list change the schedule in place.
		modeAdapter = new ModeAdapter(this, schedule.temperatureRanges);
		modeList.setAdapter(modeAdapter);

		elanView.setOnClickListener(this);

		// An existing schedule keeps its elan
		if (schedule.label != null){
			elanView.setTextColor(Color.GRAY);
			elanView.setEnabled(false);
		}

		hysteresisView.setOnClickListener(this);
		footer.findViewById(R.id.next).setOnClickListener(this);
		setBackButton(R.string.back);
	}

	@Override
	public void onResume(){
		super.onResume();
		Application.hideSystemUi(getWindow().getDecorView());
	}

	/**
	 * Binds the three header views and keeps schedule.name in step with every edit of the name
	 * field; the watcher dereferences schedule, so onCreate assigns it before any text is set.
	 */
	public void setupHeader(View header){
		
        nameEdit = (EditText) header.findViewById(R.id.name);

		elanView = (TextView) header.findViewById(R.id.elan);
		hysteresisView = (TextView) header.findViewById(R.id.hysteresis);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                schedule.name = s.toString();
            }
        });
	}

    /**
     * Checks run in a fixed order and stop at the first failure, showing that failure's toast:
     * empty name, a name used by another stored schedule, no address chosen, no hysteresis, then
     * the schedule count limit.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(schedule.name)) {
            Toast.makeText(this, getString(R.string.nameError), Toast.LENGTH_SHORT).show();
            return false;
        }
		if(!TextUtils.isEmpty(schedule.name)) {
            List<HeatingSchedule> schedules = TempScheduleTable.getAllSchedules();
            for (HeatingSchedule schedule1 : schedules) {
                // Names match case-insensitively, and a stored schedule with the same label is the
                // one being edited, so it is skipped. For a new schedule the label is null and
                // equals(null) is false, so any stored schedule with that name blocks it.
                if (schedule1.name.equalsIgnoreCase(schedule.name) && !schedule1.label.equals(schedule.label)) {
                    Toast.makeText(this, R.string.nameExist, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        if (TextUtils.isEmpty(elanView.getText())) {
            Toast.makeText(this, getString(R.string.selectElan), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(hysteresisView.getText())) {
            Toast.makeText(this, getString(R.string.temp_schedule_error_hysteresis), Toast.LENGTH_SHORT).show();
            return false;
        }
		// Only new schedules are counted against the limit: with a maximum of 10 and 10 stored,
		// adding fails but editing one of those 10 still passes.
		if(TempScheduleTable.getAllSchedules().size() >= DeviceLimits.getSchedulesMax() && isNew){
			Toast.makeText(this, getString(R.string.maxSchedules, DeviceLimits.getSchedulesMax()+""), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.next:
			if (isValid()){
				// The whole schedule travels as the "schedule" extra; its label goes as
				// "scheduleId" and is null for a schedule that was never stored.
				startActivity(new Intent(this, ActivityHeatScheduleTime.class)
					.putExtra("scheduleId", schedule.label).putExtra("schedule", schedule).putExtra("fromMain","true"));
			}
			break;
		case R.id.controlBoxLeft:
			finish();
			break;
		case R.id.elan:
			// Each selected "rf" device is offered as "ip:port" text, and that exact string is
			// what dispatch stores when one is picked.
			List<Device3> devices = ElanTable.getSelectedDevicesByElanType("rf");
			String[] e = new String[devices.size()];
			for (int i = 0; i < devices.size(); i++)
				e[i] = devices.get(i).ip+":"+devices.get(i).port;

			PickerDialogFragment pickerDialog = PickerDialogFragment.newInstance(e, ActionField.elanList);
			pickerDialog.setListener(this);
			pickerDialog.show(getSupportFragmentManager(), "picker");
			break;

		case R.id.modeSetting:
			if (modeList.getVisibility() == View.GONE) {
				modeList.setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.modeArrow))
						.setImageResource(R.drawable.sipka_rozbalena);
			} else {
				modeList.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.modeArrow))
						.setImageResource(R.drawable.sipka_zabalena);
			}
			break;

		case R.id.hysteresis:
			showHysteresisPicker(hysteresisView);
			break;
		}
	}

	@Override
	public void dispatch(ActionField field, Object object) {
		switch(field){
		case elanList:
			// A null result leaves both the shown address and schedule.startDate unchanged.
			if (object != null) {
				elanView.setText((String) object);
				schedule.startDate = (String) object;
			}
			break;
			
		}
	}

	@Override
	public void dispatchAll(ActionField action, Object... params) { }

	/**
	 * Presents the schedule's mode ranges as children of a single group, so the list expands and
	 * collapses as one block; rows edit the ranges in place through showModeTempPicker.
	 */
	private class ModeAdapter extends BaseExpandableListAdapter {

		private LayoutInflater inflater;
		private TemperatureRange[] modes;

		public ModeAdapter(Context context, TemperatureRange[] modes) {
			inflater = LayoutInflater.from(context);
			this.modes = modes;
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
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getModeAt(groupPosition, childPosition);
		}

		/**
		 * groupPosition is ignored because getGroupCount reports a single group.
		 */
		public TemperatureRange getModeAt(int groupPosition, int childPosition){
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
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Rows are recycled, so every visual property is set on each call rather than only
			// when a view is inflated.
			if (convertView == null)
			{
				convertView = inflater.inflate((isWhiteTheme)?R.layout.white_heat_cool_area_group_item:R.layout.heat_cool_area_group_item,
						parent, false);
			}
			// Expanded shows the side borders and, for group 0, the top border on a plain
			// background; collapsed hides all three and uses the strip background.
			if (isExpanded) {
				((ImageView) convertView.findViewById(R.id.modeArrow))
						.setImageResource(isWhiteTheme?R.drawable.w_nastaveni_sipka_rozbalena:R.drawable.sipka_rozbalena);

                convertView.findViewById(R.id.rLayout).setBackgroundResource(isWhiteTheme?R.drawable.pruh_pruhledny:R.drawable.pozadi);

				convertView.findViewById(R.id.viewLeft).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.viewRight).setVisibility(View.VISIBLE);
				if (groupPosition == 0) {
					convertView.findViewById(R.id.viewUpper).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
				}
			} else {
				((ImageView) convertView.findViewById(R.id.modeArrow))
						.setImageResource(isWhiteTheme?R.drawable.w_nastaveni_sipka_zabalena:R.drawable.sipka_zabalena);
                convertView.findViewById(R.id.rLayout).setBackgroundResource(isWhiteTheme?R.drawable.pruh_fialovy:R.drawable.pruh_modry_on);

				convertView.findViewById(R.id.viewLeft).setVisibility(View.GONE);
				convertView.findViewById(R.id.viewRight).setVisibility(View.GONE);
				convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate((isWhiteTheme)?
								R.layout.white_heat_temp_schedule_add_mode_item:R.layout.heat_temp_schedule_add_mode_item,
						parent, false);

			// Final so the click listener below edits this exact range object.
			final TemperatureRange mode = modes[childPosition];
			((TextView) convertView.findViewById(R.id.mode)).setText(getString(ResourceHelper.getHeatModeName(mode.id)).toLowerCase());

			TextView min = (TextView) convertView.findViewById(R.id.mode_min);
			// One decimal, e.g. 21 shows as "21.0"; the decimal separator follows the default
			// locale.
			min.setText(String.format("%.1f", mode.minTemperature));
			min.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the minimum is edited from the list, since isMax is passed as false.
					showModeTempPicker(mode, false);
				}
			});
			min.setBackgroundResource(ResourceHelper.getHeatModeBackground(mode.id));
			min.setTextColor(ResourceHelper.getHeatModeColor(mode.id));

            // The plain background is reset first because a recycled view may still carry the
            // last-row strip.
            if (isWhiteTheme){
                convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_pruhledny);
            }else {
                convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pozadi);
            }
			// With four modes child 3 gets the closing strip; with a single mode child 0 is both
			// first and last and keeps the plain background.
			if(childPosition == getChildrenCount(groupPosition)-1 && childPosition != 0){
				convertView.findViewById(R.id.rLayout).setBackgroundResource(isWhiteTheme?R.drawable.pruh_fialovy:R.drawable.pruh_modry_on);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// The first mode row is the only one that is not selectable.
			return childPosition != 0;
		}

	}

	/**
	 * Seeds the picker with schedule.lastUpdated and bounds it by the device hysteresis limits.
	 * Only OK stores the new value and shows it with one decimal; cancel changes nothing.
	 */
	private void showHysteresisPicker(final TextView view){
		final HeatTempPicker picker = (HeatTempPicker) LayoutInflater.from(this).inflate(R.layout.heat_temp_picker, null);
		picker.setTemperature(schedule.lastUpdated);
		picker.setMinTemp(DeviceLimits.getHysteresisMin());
		picker.setMaxTemp(DeviceLimits.getHysteresisMax());
		new AlertDialog.Builder(this).setView(picker).setTitle(R.string.addHysteresisTemp).setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							schedule.lastUpdated = picker.getTemperature();
							view.setText(String.format("%.1f", schedule.lastUpdated));
						}
					}).show();
	}

	/**
	 * Edits either end of one range within the device temperature limits. Because range is the
	 * same object the adapter and schedule hold, OK changes the schedule directly, and
	 * notifyDataSetChanged redraws the rows.
	 */
	private void showModeTempPicker(final TemperatureRange range, final boolean isMax){
		final HeatTempPicker picker = (HeatTempPicker) LayoutInflater.from(this).inflate(R.layout.heat_temp_picker, null);
		picker.setTemperature(isMax ? range.maxTemperature : range.minTemperature);
		picker.setMinTemp(DeviceLimits.getTemperatureMin());
		picker.setMaxTemp(DeviceLimits.getTemperatureMax());
		new AlertDialog.Builder(this).setView(picker).setTitle(R.string.temp_schedule_pick_temperature)
			.setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (isMax)
								range.maxTemperature = picker.getTemperature();
							else
								range.minTemperature = picker.getTemperature();
							
							modeAdapter.notifyDataSetChanged();
						}
					}).show();
	}
}
