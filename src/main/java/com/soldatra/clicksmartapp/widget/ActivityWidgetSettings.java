/*
 * Settings screen where the user picks which devices, scenes, cloud room devices and groups appear
 * on the home-screen widget. Four cursor loaders, with ids 0 to 3, fill four model lists. The
 * expandable list shows them as two groups: devices plus cloud room devices, and scenes plus
 * groups. Ticking a row only flips a boolean on the model object (changed, isLoaded, pending or
 * enabled). saveChanges writes every one of those flags through each store's setWidget, then
 * broadcasts the update action so ActivityWidget redraws.
 */
package com.soldatra.clicksmartapp.widget;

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
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Config;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceTable;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.SceneTable;

import java.util.ArrayList;
import java.util.List;

public class ActivityWidgetSettings extends ServiceActivity implements LoaderManager.LoaderCallbacks {

	private String[] groupNames;
	private List<Device2> devices = new ArrayList<>();
	private List<Scene> scenes = new ArrayList<>();
	private List<Device> cloudRoomDevices = new ArrayList<>();
	private List<Config> groups = new ArrayList<>();

	/**
	 * Filled while loading with the items whose widget flag is already set.
	 */
	private List<Device2> selectedDevices = new ArrayList<>();
	private List<Scene> selectedScenes = new ArrayList<>();
	private List<Device> selectedCloudRoomDevices = new ArrayList<>();
	private List<Config> selectedGroups = new ArrayList<>();


	private ExpandableListView widgetList;
	private SettingsAdapter adapter;
	/**
	 * Holds the position of the open group, or -1 when none is open. The expand listener collapses
	 * the previous group, so at most one group is open at a time.
	 */
	private int expandedGroup = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Application.lockOrientation(this);
		
		if(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite)))
			setContentView(R.layout.white_activity_widget_settings);
		else
			setContentView(R.layout.activity_widget_settings);

		// The length of this string array sets the number of groups; the adapter only gives
		// children to positions 0 and 1.
		groupNames = getResources().getStringArray(R.array.widget_settings);

		widgetList = (ExpandableListView) findViewById(R.id.widgetList);
		widgetList.setEmptyView(findViewById(R.id.widgetEmptyView));
		widgetList.setChildDivider(getResources().getDrawable(android.R.color.black));
		widgetList.setDividerHeight(0);
		widgetList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				if(expandedGroup != -1 && groupPosition != expandedGroup){
					widgetList.collapseGroup(expandedGroup);
				}
				expandedGroup = groupPosition;
			}
		});

		adapter = new SettingsAdapter(this);

		widgetList.setAdapter(adapter);

		setBackButton(R.string.back);

		findViewById(R.id.save).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Application.hideSystemUi(getWindow().getDecorView());
		// Each loader is started only if the LoaderManager does not already hold it, so resuming
		// keeps existing loaders instead of restarting them. Ids 0 to 3 must match the cases in
		// onCreateLoader and dispatchLoadedCursor.
		Loader<Cursor> cursorLoader = getLoaderManager().getLoader(0);
		if (cursorLoader == null) {
			getLoaderManager().initLoader(0, null, this);
		}
		cursorLoader = getLoaderManager().getLoader(1);
		if (cursorLoader == null) {
			getLoaderManager().initLoader(1, null, this);
		}
		cursorLoader = getLoaderManager().getLoader(2);
		if (cursorLoader == null) {
			getLoaderManager().initLoader(2, null, this);
		}
		cursorLoader = getLoaderManager().getLoader(3);
		if (cursorLoader == null) {
			getLoaderManager().initLoader(3, null, this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// All four loaders are torn down before the activity goes away.
		getLoaderManager().destroyLoader(0);
		getLoaderManager().destroyLoader(1);
		getLoaderManager().destroyLoader(2);
		getLoaderManager().destroyLoader(3);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.save:
				saveChanges();
				break;
			case R.id.controlBoxLeft:
				// Leaves without writing anything; toggled flags live only on the in-memory models
				// until saveChanges runs.
				finish();
				break;
		}
	}

	/**
	 * Writes the flag of every loaded item, not just the toggled ones. Each item is keyed by
	 * uniqueId, timestamp, startTime or address, matching the store. The saving dialog is shown
	 * and dismissed around these writes on the same thread.
	 */
	private void saveChanges() {
		DialogManager.INSTANCE.showDialogCancelable(R.string.savingDialog, getSupportFragmentManager(), "saveWidgets", true);

		for (Scene scene : scenes) {
			SceneStore.setWidget(scene.isLoaded, scene.timestamp);
		}
		
		for (Device2 device : devices) {
			DeviceContract.setWidget(device.changed, device.uniqueId);
		}
		
		for (Device cloudRoomDevice : cloudRoomDevices) {
			RoomDeviceTable.setWidget(cloudRoomDevice.pending, cloudRoomDevice.startTime);
		}
		
		for (Config group : groups) {
			SceneTable.setWidget(group.enabled, group.address);
		}

		DialogManager.INSTANCE.dismissDialog();
		// An explicit broadcast to ActivityWidget with updateWidgetAction; onReceive then rebuilds
		// all widget instances and their list data.
		sendBroadcast(new Intent(this, ActivityWidget.class).setAction(ActivityWidget.updateWidgetAction));

		finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case 0:
				// Loader 0 leaves out rows whose product_type is 'IR' and applies no sort order;
				// the other three sort by name, ascending.
				return new CursorLoader(this, DeviceContract.devicesUri, null, "product_type!='IR'", null, null);
			case 1:
				return new CursorLoader(this, SceneStore.contentUri, null, null, null, "name ASC");
			case 2:
				return new CursorLoader(this, RoomDeviceTable.CONTENT_URI, null, null, null, "name ASC");
			case 3:
				return new CursorLoader(this, SceneTable.contentUri, null, null, null, "name ASC");
		}
		// Ids outside 0 to 3 get no loader.
		return null;
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The callbacks interface is raw, so the loader and result are cast here to the Cursor
		// types that onCreateLoader produces.
		dispatchLoadedCursor((Loader<Cursor>) loader, (Cursor) data);
	}

	public void dispatchLoadedCursor(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case 0:
				loadDevices(cursor);
				break;
			case 1:
				loadScenes(cursor);
				break;
			case 2:
				loadCloudRoomDevices(cursor);
				break;
			case 3:
				loadGroups(cursor);
		}
		// Runs after each of the four loads, so the list fills in step by step as the cursors
		// arrive.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the device list from the cursor. A read error is printed and stops the loop, but
	 * the cursor is still closed in finally, and devices read before the error are kept.
	 */
	public void loadDevices(Cursor cursor) {
		devices.clear();
		try {
			while (cursor.moveToNext()) {
				Device2 device = DeviceContract.cursorToDevice(cursor);
				devices.add(device);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		// Devices with the changed flag already set count as on the widget.
		for (Device2 device : devices) {
			if (device.changed) selectedDevices.add(device);
		}
	}

	public void loadScenes(Cursor cursor) {
		scenes.clear();
		try {
			while (cursor.moveToNext()) {
				Scene scene = SceneStore.fromCursor(cursor);
				scenes.add(scene);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		for (Scene scene : scenes) {
			if (scene.isLoaded) selectedScenes.add(scene);
		}
	}

	/**
	 * Unlike the device and scene loaders, this one checks for a null cursor. It keeps only room
	 * devices whose deviceKey passes CloudDeviceTable.isDeviceSelected, so filtered rows are
	 * neither shown nor saved.
	 */
	private void loadCloudRoomDevices(Cursor cursor) {
		cloudRoomDevices.clear();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Device cloudRoomDevice = RoomDeviceTable.readDevice(cursor);
				if(com.soldatra.clicksmartapp.provider.CloudDeviceTable.isDeviceSelected(cloudRoomDevice.deviceKey)) {
					cloudRoomDevices.add(cloudRoomDevice);
					if (cloudRoomDevice.pending) selectedCloudRoomDevices.add(cloudRoomDevice);
				}
			}
			cursor.close();
		}
	}

	/**
	 * Same filtering as the cloud room devices, but keyed on the group's unit.
	 */
	private void loadGroups(Cursor cursor) {
		groups.clear();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Config group = SceneTable.fromCursor(cursor);
				if(com.soldatra.clicksmartapp.provider.CloudDeviceTable.isDeviceSelected(group.unit)) {
					groups.add(group);
					if (group.enabled) selectedGroups.add(group);
				}
			}
			cursor.close();
		}
	}

	class SettingsAdapter extends BaseExpandableListAdapter {

		private LayoutInflater inflater;

		public SettingsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getGroupCount() {
			return groupNames.length;
		}

		/**
		 * Group 0 lists devices followed by cloud room devices, and group 1 lists scenes followed
		 * by groups; for example, 4 devices and 2 cloud room devices give 6 children in group 0.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			switch (groupPosition) {
				case 0:
					return devices.size() + cloudRoomDevices.size();
				case 1:
					return scenes.size() + groups.size();
				default:
					return 0;
			}
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupNames[groupPosition];
		}

		/**
		 * Children carry no objects or ids; getChildView finds each row's model from the group and
		 * child positions alone.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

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

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Recycled views are reused as they are; the theme preference only chooses the layout
			// when a view is inflated.
			if (convertView == null) {
				if(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite)))
					convertView = inflater.inflate(R.layout.white_item_room_group, parent, false);
				else
					convertView = inflater.inflate(R.layout.item_room_group, parent, false);
			}
			((TextView) convertView.findViewById(R.id.roomItemText)).setText(groupNames[groupPosition]);
			// Expanded and collapsed groups get different arrows and backgrounds for each theme.
			// The upper line is shown only on the first group when it is expanded.
			if(isExpanded){
				if(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
					((ImageView)convertView.findViewById(R.id.roomGroupIndicator)).setImageResource(R.drawable.w_nastaveni_sipka_rozbalena);
					convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_pruhledny);
				} else {
					((ImageView)convertView.findViewById(R.id.roomGroupIndicator)).setImageResource(R.drawable.sipka_rozbalena);
					convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pozadi);
				}
				convertView.findViewById(R.id.viewLeft).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.viewRight).setVisibility(View.VISIBLE);
				if(groupPosition == 0) convertView.findViewById(R.id.viewUpper).setVisibility(View.VISIBLE);
				else convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
			} else {
				if(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
					((ImageView)convertView.findViewById(R.id.roomGroupIndicator)).setImageResource(R.drawable.w_nastaveni_sipka_zabalena);
					convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_fialovy);
				} else {
					((ImageView)convertView.findViewById(R.id.roomGroupIndicator)).setImageResource(R.drawable.sipka_zabalena);
					convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_modry_on);
				}
				convertView.findViewById(R.id.viewLeft).setVisibility(View.GONE);
				convertView.findViewById(R.id.viewRight).setVisibility(View.GONE);
				convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				if(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite)))
					convertView = inflater.inflate(R.layout.white_item_room_child, parent, false);
				else
					convertView = inflater.inflate(R.layout.item_room_child, parent, false);
			}

			final CheckedTextView checkedText = (CheckedTextView) convertView.findViewById(R.id.deviceTextCheck);
			
			// Recycled rows may still hold a previous check state, so the state is cleared before
			// it is set from the model.
			checkedText.setChecked(false);
			
			switch (groupPosition) {
				case 1:
					// Positions below the first list's size index that list; the rest are shifted
					// down by it. For example, with 3 scenes and 2 groups, child 4 reads
					// groups.get(1).
					if (childPosition < scenes.size()){
						checkedText.setText(scenes.get(childPosition).label);
						checkedText.setChecked(scenes.get(childPosition).isLoaded);
					} else {
						
						checkedText.setText(groups.get(childPosition - scenes.size()).label);
						checkedText.setChecked(groups.get(childPosition - scenes.size()).enabled);
					}
					break;
				default:
					if (childPosition < devices.size()){
						
						checkedText.setText(devices.get(childPosition).name);
						checkedText.setChecked(devices.get(childPosition).changed);
					} else {
						
						checkedText.setText(cloudRoomDevices.get(childPosition - devices.size()).name);
						checkedText.setChecked(cloudRoomDevices.get(childPosition - devices.size()).pending);
					}
					break;
			}

			// A new listener is attached on each bind so that it captures this row's positions. It
			// toggles the visible state first and then copies it into the matching model flag.
			checkedText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkedText.setChecked(!checkedText.isChecked());
					switch (groupPosition) {
						case 1:
							if (childPosition < scenes.size()){
								scenes.get(childPosition).isLoaded = checkedText.isChecked();
							} else {
								groups.get(childPosition - scenes.size()).enabled =  checkedText.isChecked();
							}
							break;
						default:
							if (childPosition < devices.size()){
								devices.get(childPosition).changed = checkedText.isChecked();
							} else {
								cloudRoomDevices.get(childPosition - devices.size()).pending = checkedText.isChecked();
							}
							break;
					}
				}
			});

			if(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite)))
				convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_pruhledny);
			else
				convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pozadi);

			// The last child of a group gets a different background; with 6 children this is child
			// 5. The white theme overrides the first choice right away.
			if (childPosition == getChildrenCount(groupPosition) - 1){
				convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_modry_on);
				if(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite)))
					convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_fialovy);
			}

			return convertView;
		}

		/**
		 * Rows are not selectable through the list itself; taps are handled by the CheckedTextView
		 * listener set in getChildView.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}

}
