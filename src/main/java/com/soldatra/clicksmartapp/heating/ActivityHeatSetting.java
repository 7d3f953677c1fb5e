/*
 * Shows heating settings as an expandable list of groups, the first three holding temperature
 * schedules, heat/cool areas and heat sources, each filled from its own content-provider query.
 * Loaders 0, 1 and 2 deliver to dispatchLoadResult, which refills the matching shared list in
 * place and notifies the inner adapter, which reads those same list objects. Tapping a child opens
 * its editor with an id extra. Long-pressing asks for confirmation, then sends an HTTP DELETE and
 * on success removes the local row and restarts this screen. The add button opens the editor for
 * whichever group is expanded.
 */
package com.soldatra.clicksmartapp.heating;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.model.Thermostat;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.HeatSources;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Loader ids, adapter group positions and the switches in onClick, getChildrenCount, getChild and
 * getChildView share one mapping: 0 schedules, 1 areas, 2 sources. Changing the order in one place
 * requires changing it in all of them.
 */
public class ActivityHeatSetting extends ServiceActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private ExpandableListView listView;
	private HeatSettingAdapter adapter;
	private String[] groupTitles;
	/**
	 * Index of the last expanded group, or -1 before any group has been expanded. Collapsing does
	 * not reset it, so readers must also check isGroupExpanded.
	 */
	private int expandedGroup = -1;
	/**
	 * These three lists are handed to the adapter by reference. They must only be cleared and
	 * refilled, never reassigned, or the adapter would keep showing the old objects.
	 */
	private List<HeatingSchedule> schedules = new ArrayList<>();
	private List<Device2> heatingAreas = new ArrayList<>();
	private List<Thermostat> heatSources = new ArrayList<>();
	/**
	 * Read once in onCreate. It picks between the white and the default layouts and drawables,
	 * both here and in the adapter's row views.
	 */
	private boolean whiteTheme = false;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		dispatchLoadResult(loader, cursor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.lockOrientation(this);
		whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
		setContentView(whiteTheme ? R.layout.white_activity_heat_setting : R.layout.activity_heat_setting);
		// The length of this array sets the group count; only groups 0 to 2 are given children.
		groupTitles = getResources().getStringArray(R.array.heat_settings);
		listView = (ExpandableListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.roomEmptyView));
		listView.setChildDivider(getResources().getDrawable(android.R.color.black));
		listView.setDividerHeight(0);
		// Keeps at most one group open: expanding group 1 while group 0 is open collapses 0 and
		// records 1. The add button is visible only while a group is expanded.
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {

				if (expandedGroup != -1 && groupPosition != expandedGroup) {
					listView.collapseGroup(expandedGroup);
				}
				expandedGroup = groupPosition;
				findViewById(R.id.add).setVisibility(View.VISIBLE);
			}
		});
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				findViewById(R.id.add).setVisibility(View.INVISIBLE);
			}
		});
		adapter = new HeatSettingAdapter(this, groupTitles, schedules, heatingAreas, heatSources);
		listView.setAdapter(adapter);
		findViewById(R.id.add).setOnClickListener(this);
		// Hidden at start because no group is expanded yet, which matches the collapse listener.
		findViewById(R.id.add).setVisibility(View.INVISIBLE);
		setBackButton(R.string.back);
	}

	@Override
	public void onResume() {
		super.onResume();
		Application.hideSystemUi(getWindow().getDecorView());
		// Each loader is created only if absent. Because onPause destroys all three, returning to
		// the screen queries the provider again and rebuilds every list.
		Loader<Cursor> loader = this.getLoaderManager().getLoader(0);
		if (loader == null) {
			getLoaderManager().initLoader(0, null, this);
		}
		loader = this.getLoaderManager().getLoader(1);
		if (loader == null) {
			getLoaderManager().initLoader(1, null, this);
		}
		loader = this.getLoaderManager().getLoader(2);
		if (loader == null) {
			getLoaderManager().initLoader(2, null, this);
		}
	}

	/**
	 * Destroying the loaders here stops deliveries while the screen is hidden and forces fresh
	 * queries in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getLoaderManager().destroyLoader(0);
		getLoaderManager().destroyLoader(1);
		getLoaderManager().destroyLoader(2);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.add:
				// -1 means no group was ever expanded. A group that was expanded and then
				// collapsed still has its index here, hence the isGroupExpanded check.
				if (expandedGroup != -1) {
					if (listView.isGroupExpanded(expandedGroup) == true) {
						// Opens the editor for the expanded group without an id extra, unlike
						// child taps, which pass scheduleId, areaId or sourceId.
						switch (expandedGroup) {
							case 0:
								Intent i1 = new Intent(ActivityHeatSetting.this, ActivityTempSchedule.class);
								startActivity(i1);
								break;
							case 1:
								Intent i2 = new Intent(ActivityHeatSetting.this, ActivityCoolArea.class);
								startActivity(i2);
								break;
							case 2:
								Intent i3 = new Intent(ActivityHeatSetting.this, ActivityHeatSource.class);
								startActivity(i3);
								break;
						}
					} else {
						Toast.makeText(this, "Neni vybran", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "Neni vybran -1 error", Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.controlBoxLeft:
				finish();
				break;

		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		switch (id) {
			case 0:
				return new CursorLoader(this, TempScheduleTable.CONTENT_URI, null, null, null, TempScheduleTable.nameColumn + " ASC");
			case 1:
				// Only devices with a temperatureSensor value are listed as heat/cool areas, and
				// no sort order is given.
				return new CursorLoader(this, DeviceContract.devicesUri, null, "temperatureSensor NOT NULL", null, null);
			case 2:
				return new CursorLoader(this, HeatSources.contentUri, null, null, null, HeatSources.nameColumn + " ASC");

		}
		return null;
	}

	/**
	 * Runs on every load and reload. notifyDataSetChanged redraws the list after the shared list
	 * has been refilled.
	 */
	public void dispatchLoadResult(Loader<Cursor> loader, Cursor data) {

		switch (loader.getId()) {
			case 0:
				loadSchedules(data);
				adapter.notifyDataSetChanged();
				break;
			case 1:
				loadHeatingAreas(data);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				loadHeatSources(data);
				adapter.notifyDataSetChanged();
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	/**
	 * Refills the list in place. If a row fails to read, the rows read before it are kept and the
	 * error is only printed. The cursor is rewound in every case.
	 */
	public void loadSchedules(Cursor schedulesCursor) {

		schedules.clear();
		try {
			while (schedulesCursor.moveToNext()) {
				HeatingSchedule s = TempScheduleTable.readSchedule(schedulesCursor);
				schedules.add(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			schedulesCursor.moveToPosition(-1);
		}
	}

	/**
	 * Same pattern as loadSchedules: the list is refilled in place and rows read before a failure
	 * are kept. The cursor is rewound so that a later pass starting with moveToNext begins at the
	 * first row again.
	 */
	public void loadHeatingAreas(Cursor heatingAreasCursor) {

		heatingAreas.clear();
		try {
			while (heatingAreasCursor.moveToNext()) {
				Device2 g = DeviceContract.cursorToDevice(heatingAreasCursor);
				heatingAreas.add(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			heatingAreasCursor.moveToPosition(-1);
		}
	}

	/**
	 * Heat sources are read through HeatSources.toHeatSource under the same refill-in-place and
	 * rewind rules.
	 */
	public void loadHeatSources(Cursor heatSourcesCursor) {

		heatSources.clear();
		try {
			while (heatSourcesCursor.moveToNext()) {
				Thermostat i = HeatSources.toHeatSource(heatSourcesCursor);
				heatSources.add(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			heatSourcesCursor.moveToPosition(-1);
		}
	}

	/**
	 * Non-static inner class: besides its own references it reads the activity's whiteTheme and
	 * adapter fields and calls startActivity and getString on the activity.
	 */
	class HeatSettingAdapter extends BaseExpandableListAdapter {
		private Context context;
		private LayoutInflater inflater;
		private String[] groupTitles;
		private List<HeatingSchedule> schedules;
		private List<Device2> heatingAreas;
		private List<Thermostat> heatSources;

		public HeatSettingAdapter(Context context, String[] groupTitles, List<HeatingSchedule> schedules, List<Device2> heatingAreas, List<Thermostat> heatSources) {
			super();
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.groupTitles = groupTitles;
			this.schedules = schedules;
			this.heatingAreas = heatingAreas;
			this.heatSources = heatSources;
		}

		@Override
		public int getGroupCount() {
			return groupTitles.length;
		}

		/**
		 * Any group past position 2 reports no children.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			switch (groupPosition) {
				case 0:
					return schedules.size();
				case 1:
					return heatingAreas.size();
				case 2:
					return heatSources.size();
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupTitles[groupPosition];
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			switch (groupPosition) {
				case 0:
					return schedules.get(childPosition);
				case 1:
					return heatingAreas.get(childPosition);
				case 2:
					return heatSources.get(childPosition);
			}
			return null;
		}

		/**
		 * Group and child ids are all 0 and hasStableIds is false, so the list view cannot use ids
		 * to tell rows apart.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Recycled views keep their previous state, so both branches set the indicator, background
		 * and side views. Expanded groups show the left and right views, and only the first group
		 * also shows the upper view.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(whiteTheme ? R.layout.white_item_room_group : R.layout.item_room_group, parent, false);
			}
			((TextView) convertView.findViewById(R.id.roomItemText)).setText(groupTitles[groupPosition]);
			if (isExpanded) {
				((ImageView) convertView.findViewById(R.id.roomGroupIndicator)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_rozbalena : R.drawable.sipka_rozbalena);
				convertView.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_pruhledny : R.drawable.pozadi);
				convertView.findViewById(R.id.viewLeft).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.viewRight).setVisibility(View.VISIBLE);
				if (groupPosition == 0) {
					convertView.findViewById(R.id.viewUpper).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
				}
			} else {
				((ImageView) convertView.findViewById(R.id.roomGroupIndicator)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena : R.drawable.sipka_zabalena);
				convertView.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_fialovy : R.drawable.pruh_modry_on);
				convertView.findViewById(R.id.viewLeft).setVisibility(View.GONE);
				convertView.findViewById(R.id.viewRight).setVisibility(View.GONE);
				convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		/**
		 * Child rows show the schedule name, the area name or the heat source id. Rows are not
		 * selectable, so taps and long presses are handled by listeners on the text view itself.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(whiteTheme ? R.layout.white_item_text_child : R.layout.item_text_child, parent, false);
			}

			final TextView deviceText = (TextView) convertView.findViewById(R.id.deviceText);
			switch (groupPosition) {
				case 0:
					deviceText.setText(schedules.get(childPosition).name);
					break;
				case 1:
					deviceText.setText(heatingAreas.get(childPosition).name);
					break;
				case 2:
					deviceText.setText(heatSources.get(childPosition).id);
					break;
			}
			// Both listeners are replaced on every bind, so each one captures this row's group and
			// child position.
			deviceText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (groupPosition) {
						case 0:
							// Each editor receives a different field as its key: the schedule
							// label, the area deviceId or the source description.
							startActivity(new Intent(ActivityHeatSetting.this, ActivityTempSchedule.class).putExtra("scheduleId", schedules.get(childPosition).label));
							break;
						case 1:
							startActivity(new Intent(ActivityHeatSetting.this, ActivityCoolArea.class).putExtra("areaId", heatingAreas.get(childPosition).deviceId));
							break;
						case 2:
							startActivity(new Intent(ActivityHeatSetting.this, ActivityHeatSource.class).putExtra("sourceId", heatSources.get(childPosition).description));
							break;
					}
				}
			});
			// The long press only opens the confirmation dialog. The Runnable runs on confirm and
			// performs the deletion.
			deviceText.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					switch (groupPosition) {
						case 0:
							ConfirmDialog.showConfirmDialog(ActivityHeatSetting.this, getString(R.string.confirm_delete_timeSchedule, deviceText.getText()),
									null, new Runnable() {
										@Override
										public void run() {
											// The usage check below queries the provider again
											// instead of reading heatingAreas. With label "A", an
											// area whose schedule or secondSchedule is "A" ends
											// run with a toast before any request is sent.
											final String label = schedules.get(childPosition).label;
											// A schedule still used by a heating area cannot be deleted
											List<Device2> temp = DeviceContract.getHeatCoolAreas(Application.getAppContentResolver());
											if (temp.size() > 0) {
												for (Device2 d : temp) {
													if (d.schedule.equals(label)) {
														Toast.makeText(ActivityHeatSetting.this, R.string.cannotDeleteSchedule, Toast.LENGTH_SHORT).show();
														return;
													} else {
														// secondSchedule may be null and is compared only
														// when set.
														if (d.secondSchedule != null) {
															if (d.secondSchedule.equals(label)) {
																Toast.makeText(ActivityHeatSetting.this, R.string.cannotDeleteSchedule, Toast.LENGTH_SHORT).show();
																return;
															}
														}
													}
												}
											}
											// The schedule's startDate fills the host position of
											// the URL, followed by the schedules path and the
											// label.
											final String finalUrl = "http://" + schedules.get(childPosition).startDate + "/api/temperature/schedules/" + label;
											ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, null, finalUrl, new Response.Listener<JSONObject>() {
												@Override
												public void onResponse(JSONObject response) {
													TempScheduleTable.deleteByServerId(label);
													// After the local row is deleted, CLEAR_TOP with the
													// default launch mode finishes this instance and
													// creates a new one, whose loaders rebuild the
													// lists.
													startActivity(new Intent(ActivityHeatSetting.this, ActivityHeatSetting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
												}

											}, new Response.ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError error) {
													// On failure only a toast is shown, and local data
													// is left unchanged.
													Toast.makeText(ActivityHeatSetting.this, R.string.temp_schedule_failed_delete, Toast.LENGTH_SHORT).show();
												}
											});

										}
									});
							break;
						case 1:
							ConfirmDialog.showConfirmDialog(ActivityHeatSetting.this, getString(R.string.confirm_delete_heatingArea, deviceText.getText()),
									null, new Runnable() {
										@Override
										public void run() {
											final String id = heatingAreas.get(childPosition).deviceId;
											// The area's sourceId is used as the host and its
											// deviceId as the last path segment. The same deviceId
											// removes the local device row on success.
											String finalUrl = "http://" + heatingAreas.get(childPosition).sourceId + "/api/devices/" + id;
											ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, null, finalUrl, new Response.Listener<JSONObject>() {
												@Override
												public void onResponse(JSONObject response) {
													DeviceContract.deleteByServerId(id);
													startActivity(new Intent(ActivityHeatSetting.this, ActivityHeatSetting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
												}

											}, new Response.ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError error) {
													Toast.makeText(ActivityHeatSetting.this, R.string.heat_cool_area_failed_delete, Toast.LENGTH_SHORT).show();
												}
											});
										}
									});
							break;
						case 2:
							ConfirmDialog.showConfirmDialog(ActivityHeatSetting.this, getString(R.string.confirm_delete_centralSource, deviceText.getText()),
									null, new Runnable() {
										@Override
										public void run() {
											final String id = heatSources.get(childPosition).description;
											// For heat sources, serialNumber is the host and
											// description is the id, used both in the URL and for
											// the local delete.
											String finalUrl = "http://" + heatSources.get(childPosition).serialNumber + "/api/temperature/sources/" + id;
											ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, null, finalUrl, new Response.Listener<JSONObject>() {
												@Override
												public void onResponse(JSONObject response) {
													HeatSources.deleteByServerId(id);
													startActivity(new Intent(ActivityHeatSetting.this, ActivityHeatSetting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
												}

											}, new Response.ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError error) {
													Toast.makeText(ActivityHeatSetting.this, R.string.heat_source_failed_delete, Toast.LENGTH_SHORT).show();
												}
											});

										}
									});
							break;
					}
					// Runs as soon as the dialog is shown, before the user answers. Returning true
					// consumes the long press, so no normal click follows it.
					adapter.notifyDataSetChanged();
					return true;
				}
			});
			// The normal background is set first because a recycled view may still carry the
			// last-row background. Then the last child, for example position 2 of 3, gets the
			// closing background.
			convertView.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_pruhledny : R.drawable.pozadi);
			if (childPosition == (getChildrenCount(groupPosition) - 1)) {
				convertView.findViewById(R.id.rLayout).setBackgroundResource(whiteTheme ? R.drawable.pruh_fialovy : R.drawable.pruh_modry_on);
			}
			return convertView;
		}
	}
}
