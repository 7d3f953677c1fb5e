/*
 * Lets the user edit a weekly heating schedule in a HeatScheduleTimeView and send it to a device
 * over HTTP. onCreate seeds the view from intent extras, button clicks open the edit dialog or
 * copy or save slots, and the dialog reports back through dispatch. saveSchedule shows a wait
 * dialog, registers loadingReceiver for the "loadingFinished" broadcast and posts JSON. That
 * broadcast triggers returnToHeatSettings, which navigates back to ActivityHeatSetting. onPause
 * dismisses dialogs and unregisters the receiver.
 */
package com.soldatra.clicksmartapp.heating;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.callback.ScheduleListener;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity displaying the Heating Schedule
 */
public class ActivityHeatScheduleTime extends ServiceActivity implements ScheduleListener {

	/**
	 * Holds the schedule actually being edited; tempSchedule is re-read from it before each save.
	 */
	private HeatScheduleTimeView scheduleView;
	/**
	 * Child 1 is shown while save buttons are visible, child 0 otherwise.
	 */
	private ViewFlipper addSaveOkFlipper;
	private Activity hostActivity;
	private HeatingSchedule tempSchedule;
	/**
	 * Set once the return navigation has been scheduled, so later broadcasts neither dismiss the
	 * finishing dialog nor navigate again.
	 */
	private boolean finishing = false;
	private boolean whiteTheme = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.lockOrientation(this);

		// The view IDs looked up below come from whichever of the two layouts is chosen here.
		whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
		int layout = whiteTheme? R.layout.white_activity_heat_schedule_time : R.layout.activity_heat_schedule_time;
		setContentView(layout);


		// Kept so the delayed Runnable in returnToHeatSettings can build its Intent.
		hostActivity = this;
		scheduleView = (HeatScheduleTimeView) findViewById(R.id.time_schedule_view);
		setBackButton(R.string.back);

		// A passed schedule takes priority over an ID; an empty ID starts a new schedule.
		if (getIntent().hasExtra("schedule")) {
			tempSchedule = (HeatingSchedule) getIntent().getSerializableExtra("schedule");
			scheduleView.setTempSchedule(tempSchedule);
		} else if(getIntent().hasExtra("scheduleId")) {
			// A non-empty ID makes the view load the schedule itself, and tempSchedule then takes
			// the view's instance so both refer to it.
			if(!getIntent().getStringExtra("scheduleId").isEmpty()){
				scheduleView.setTempScheduleById(getIntent().getStringExtra("scheduleId"));
				tempSchedule = scheduleView.getTempSchedule();
			} else {
				tempSchedule = new HeatingSchedule();
				scheduleView.setTempSchedule(tempSchedule);
			}
		} else {
			//special case where schedule has been created without being passed a schedule or an ID
			tempSchedule = new HeatingSchedule();
			scheduleView.setTempSchedule(tempSchedule);
		}

		addSaveOkFlipper = (ViewFlipper) findViewById(R.id.AddAndSaveAndOk);
		findViewById(R.id.add).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
	}

	/**
	 * Used with false after OK to return the flipper to child 0.
	 */
	public void setSaveButtonsShown(boolean shown) {
		if (shown) {
			addSaveOkFlipper.setDisplayedChild(1);
		} else {
			addSaveOkFlipper.setDisplayedChild(0);
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add:
				//edit dialog initialized with an empty time slot and then handled by interface
				HeatScheduleEditDialog2 heatScheduleEditDialog2 = HeatScheduleEditDialog2.newInstance(scheduleView.getTempSchedule(), null, -1, -1, false);
				heatScheduleEditDialog2.setScheduleListener(this);
				heatScheduleEditDialog2.a(e(),"timeScheduleDialog");
				break;

			case R.id.save:
				try {
					// Re-reading from the view ensures edits made there are included in the JSON;
					// a JSONException is only printed.
					tempSchedule = scheduleView.getTempSchedule();
					saveSchedule();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			case R.id.ok:

				// Copies the current selection to the selected days before clearing the selection,
				// so the order matters.
				scheduleView.copyToSelectedDays();
				scheduleView.clearSelection();
				setSaveButtonsShown(false);

				break;


			// Same confirmation as onBackPressed: "yes" finishes without saving, and "no" only
			// closes the dialog.
			case R.id.controlBoxLeft:
				AlertDialog.Builder building = new AlertDialog.Builder(this, R.style.MaterialDialog)
					.b(R.string.backButtonDialog)
						.b(android.R.string.no, null)
						.a(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						});

				building.b().show();

				break;

		}

	}

	/**
	 * The number of objects selects the case. With 2 objects, setSegment(slot, objects[1]) runs.
	 * With 3, setSegmentOnDay(slot, objects[1], objects[2]) runs. With 4 and objects[3] not -1,
	 * the slot is set on day objects[2] with -1 as the middle argument, then
	 * objects[1]..objects[3] is selected. With 4 and objects[3] equal to -1, nothing happens.
	 */
	@Override
	public void dispatch(final ScheduleAction parameter, Object... objects) {
		switch (parameter) {
			case addCurrentDaySchedule:
				if (objects.length > 2) {
					if (objects.length > 3) {
						if((Integer) objects[3] != -1) {
							final int selectStart = (Integer) objects[1];
							final int selectEnd = (Integer) objects[3];
							scheduleView.setSegmentOnDay((HeatingSchedule.TimeSlot) objects[0], -1, (Integer) objects[2]);
							// The selection is posted 500 ms later on the main looper rather than
							// made after the segment is set.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									scheduleView.selectSegment(selectStart, selectEnd);
								}
							}, 500);
						}
					} else {
						scheduleView.setSegmentOnDay((HeatingSchedule.TimeSlot) objects[0], (Integer) objects[1], (Integer) objects[2]);
					}
				} else {
					scheduleView.setSegment((HeatingSchedule.TimeSlot) objects[0], (Integer) objects[1]);
				}
				break;

			case addNextDaySchedule:
				// objects[2] is a day index, and the next day wraps: 6 + 1 = 7 becomes 0. The slot
				// is written into tempSchedule directly, not through scheduleView.
				int nextDayToProcess = ((int) objects[2]) + 1;
				if (nextDayToProcess == 7) {
					nextDayToProcess = 0;
				}
				tempSchedule.getDaySchedule(nextDayToProcess).setSlot((HeatingSchedule.TimeSlot) objects[0], (int) objects[1]);
				break;

			case deleteTimeSchedule:
				// Deleting here only selects the range objects[0]..objects[1] in the view.
				scheduleView.selectSegment((int) objects[0], (int) objects[1]);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Application.hideSystemUi(getWindow().getDecorView());
	}


	@Override
	public void onPause() {
		super.onPause();
		DialogManager.INSTANCE.dismissDialog();
		try {
			// unregisterReceiver throws IllegalArgumentException if no save registered the
			// receiver, so that exception is ignored.
			unregisterReceiver(loadingReceiver);
		} catch(IllegalArgumentException ignored) {

		}

	}

	/**
	 * Registered in saveSchedule. On receipt it dismisses the wait dialog unless already
	 * finishing, then calls returnToHeatSettings.
	 */
	private BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!finishing)
				DialogManager.INSTANCE.dismissDialog();
			returnToHeatSettings();
		}
	};

	@Override
	public void onBackPressed() {
		AlertDialog.Builder building = new AlertDialog.Builder(this, R.style.MaterialDialog)
			.b(R.string.backButtonDialog)
				.b(android.R.string.no, null)
				.a(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
		building.b().show();
	}

	/**
	 * Shows a finishing dialog, then after 3000 ms dismisses it and opens ActivityHeatSetting with
	 * CLEAR_TOP. hostActivity is set in onCreate, so the immediate else branch runs only if it is
	 * null.
	 */
	public void returnToHeatSettings() {
		if(!finishing) {
			DialogManager.INSTANCE.showDialogCancelable(R.string.finishing, e() , "finishDialog", false);
			if(hostActivity != null){
				Log.e(getClass().toString(), "finishDialogIf");
				finishing = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						DialogManager.INSTANCE.dismissDialog();
						startActivity(new Intent(hostActivity, ActivityHeatSetting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					}
				}, 3000);


			} else {
				Log.e(getClass().toString(), "finishDialogElse");
				DialogManager.INSTANCE.dismissDialog();
				startActivity(new Intent(this, ActivityHeatSetting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		}
	}

	private void saveSchedule() throws JSONException {

		// The receiver is registered before the request, and the broadcast, not the success
		// listener, ends the wait.
		DialogManager.INSTANCE.showDialog(R.string.temp_schedule_dialog_wait_tile, e(), "waitDialog");
		registerReceiver(loadingReceiver, new IntentFilter("loadingFinished"));

		final JSONObject obj = new JSONObject();

		// "id" is sent only when label is non-null, so a new schedule posts without one.
		if(tempSchedule.label != null)
			obj.put("id", tempSchedule.label);

		obj.put("hysteresis", tempSchedule.lastUpdated);

		obj.put("label", tempSchedule.name);

		final JSONObject modeObj = new JSONObject();
		// Modes become an object keyed by the mode id as a string, e.g. id 2 with min 18 and max
		// 21 gives "2":{"min":18,"max":21}.
		for (HeatingSchedule.TemperatureRange mode : tempSchedule.temperatureRanges) {
			final JSONObject modeRangeObj = new JSONObject();
			modeRangeObj.put("min", mode.minTemperature);
			modeRangeObj.put("max", mode.maxTemperature);
			modeObj.put(String.valueOf(mode.id), modeRangeObj);
		}
		obj.put("modes", modeObj);


		JSONObject schedObj = new JSONObject();
		for (HeatingSchedule.DaySchedule day : tempSchedule.daySchedules) {
			JSONArray array = new JSONArray();
			for (HeatingSchedule.TimeSlot slot : day.slots) {
				JSONObject slotObj = new JSONObject();
				// Duration is recomputed in place when it is zero or inconsistent, e.g. start 360
				// and end 480 gives 120. Only duration and mode are sent, so slot order within
				// each day's array carries the timing.
				if (slot.duration == 0 || slot.duration != slot.endMinute - slot.startMinute) {
					slot.duration = slot.endMinute - slot.startMinute;
				}

				slotObj.put("duration", slot.duration);
				slotObj.put("mode", slot.mode);
				array.put(slotObj);
			}
			schedObj.put(day.dayName, array);
		}
		obj.put("schedule", schedObj);

		// The host part of the URL comes from the schedule's startDate field, and the request is
		// sent as plain HTTP POST.
		String url = "http://" + tempSchedule.startDate + "/api/temperature/schedules";

		ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, obj, url, new Response.Listener() {
			@Override
			public void onResponse(Object response) {
				JSONObject resp = (JSONObject) response;
				handleSaveResponse(resp);
			}

			public void handleSaveResponse(JSONObject resp){
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the wait dialog closes, but loadingReceiver stays registered until
				// onPause.
				Toast.makeText(ActivityHeatScheduleTime.this, R.string.temp_schedule_failed_save, Toast.LENGTH_SHORT).show();
				DialogManager.INSTANCE.dismissDialog();
			}
		});

	}
}
