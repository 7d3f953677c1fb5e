/*
 * Lets the user choose a room and tick devices, then starts ActivityPair with that room's fields
 * and the ticked device ids. Loader id 1 yields the rooms array. The room picker reports its
 * choice to dispatch, which sets selectedRoom and requests ids 2 and 0. Id 0 fills the list
 * adapter, and id 2 refills selectedDevices with the room's current devices. Item clicks toggle
 * entries in that map, and onPrimaryAction reads both selectedRoom and selectedDevices to build
 * the intent.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.support.v4.widget.g;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionCallback;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceContract;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PairDevicesFragment extends android.support.v4.b.m implements
		z.a_2<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener,
		ActionCallback, ActionDispatcher {
	private ListView listView;

	private PairDeviceAdapter adapter;

	private TextView roomNameView;

	private Room[] rooms;

	private Room selectedRoom;

	/**
	 * Keys are device ids. Insertion order is kept, so the ids sent to ActivityPair follow the
	 * order in which they were added.
	 */
	private LinkedHashMap<String, Boolean> selectedDevices;

	private ImageView roomIconView;

	/**
	 * Set only when the attached activity implements PlayerListener.
	 */
	private PlayerListener navigator;

	class PairDeviceAdapter extends g {

		private LayoutInflater inflater;

		public PairDeviceAdapter(Context context) {
			super(context, null, false);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void a(View view, Context context, Cursor cursor) {
			// Each row is tagged with its Device2 so onItemClick can read the device back from the
			// clicked view.
			Device2 device = DeviceContract.cursorToDevice(cursor);
			((TextView) view.findViewById(R.id.pairItemText)).setText(
					device.name);

			((CheckBox) view.findViewById(R.id.pairCbx))
					.setChecked(selectedDevices.containsKey(device.deviceId) ? selectedDevices
							.get(device.deviceId) : false);
			((ImageView) view.findViewById(R.id.pairItemImage))
					.setImageResource(ResourceHelper
							.getDeviceIcons(device.icon)[0]);

			view.setTag(device);
		}

		@Override
		public View a(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.item_pair, parent, false);
		}
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		selectedDevices = new LinkedHashMap<String, Boolean>();
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pair, container, false);

		listView = (ListView) view.findViewById(R.id.pairList);
		adapter = new PairDeviceAdapter(k());

		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		
		// Sets the labels for the next and back actions, which arrive as onPrimaryAction and
		// onNavigateBack.
		navigator.onPositionSelected(R.string.next);
		navigator.onPositionChanged(R.string.back);

		roomNameView = (TextView) view.findViewById(R.id.addPairNameEdit);
		roomNameView.setOnClickListener(this);

		roomIconView = (ImageView) view.findViewById(R.id.addRoomIconPreview);

		return view;
	}

	@Override
	public void a(Activity activity) {
		super.a(activity);
		if (activity instanceof PlayerListener) {
			navigator = (PlayerListener) activity;
		}
	}

	@Override
	public void u() {
		super.u();
		// Restores the label and icon for a room that was chosen earlier, because the view may
		// have been rebuilt since then.
		if (selectedRoom != null) {
			roomNameView.setText(selectedRoom.label);
			roomIconView
					.setImageResource(ResourceHelper
							.getRoomSmallIcon(selectedRoom.type));
		}
		s().a(0);
		s().a(0, null, this);

		s().a(1);
		s().a(1, null, this);
	}

	@Override
	public void v() {
		super.v();
		s().a(0);
		s().a(1);
	}

	// Back action: leave the pairing screen.
	@Override
	public void onNavigateBack() {
		k().finish();
	}

	// Next action: open the pairing screen for the chosen room and devices.
	@Override
	public void onPrimaryAction() {
		Intent i = new Intent(k(), ActivityPair.class);
		if (selectedRoom == null) {
			Toast.makeText(k(), R.string.roomPairError, Toast.LENGTH_SHORT)
					.show();
		} else {
			// The isEmpty flag is added only when no device is marked. The devices extra is still
			// sent, as an empty array.
			if (selectedDevices.size() == 0) {
				i.putExtra("isEmpty", true);
			}
			i.putExtra("floorplan", selectedRoom.floorplanImage);
			i.putExtra("name", selectedRoom.label);
			i.putExtra("serverId", selectedRoom.key);
			i.putExtra("elanIp", selectedRoom.ownerId);
			ArrayList<String> devs = new ArrayList<String>();
			// Only entries mapped to true are sent. For example, {A=true, B=true} gives ["A","B"].
			for (Map.Entry<String, Boolean> entry : selectedDevices.entrySet()) {
				if (entry.getValue()) {
					devs.add(entry.getKey());
				}
			}
			i.putExtra("devices", devs.toArray(new String[0]));
			i.putExtra("type", selectedRoom.type);
			a(i);
		}
	}

	@Override
	public j<Cursor> a(int id, Bundle args) {
		android.support.v4.content.i loader = null;
		switch (id) {
		case 0:
			// With no room chosen, the query uses an empty id array, so the list starts out empty.
			// Otherwise, devices are selected by the room's ownerId, the same value sent as
			// elanIp.
			loader = selectedRoom != null ? DeviceContract
					.newDevicesLoaderByElanIp(k(), selectedRoom.ownerId)
					: DeviceContract.newDevicesLoaderByIds(k(),
							new Long[] {});
			break;
		case 1:
			loader = RoomContract.getNonIrRoomsLoader(k());
			break;
		
		case 2:
			loader = RoomDeviceContract.getRoomDeviceDetailsLoader(k(),
					selectedRoom.key);
			break;
		}
		return loader;
	}

	@Override
	public void a(j<Cursor> loader, Cursor data) {
		// Results are routed by loader id, matching the ids handled in the method above.
		switch (loader.n()) {
		case 0:
			adapter.b(data);
			break;
		case 1:
			loadRooms(data);
			break;
		case 2:
			loadSelectedDevices(data);
			break;
		}
	}

	private void loadSelectedDevices(Cursor data) {
		// Replaces any manual ticks with the devices already linked to the room. Each d_server_id
		// is marked true.
		selectedDevices.clear();
		if (data.moveToFirst()) {
			do {
				selectedDevices.put(
						data.getString(data
								.getColumnIndex("d_server_id")),
						true);
			} while (data.moveToNext());
		}
		s().a(2);
		// Redraws the rows so the checkboxes match the refreshed map.
		adapter.notifyDataSetChanged();
	}

	private void loadRooms(Cursor cursor) {
		// The array is sized from the cursor, and each room is stored at its cursor position. A
		// zero count leaves an empty array.
		rooms = new Room[cursor.getCount()];
		if (cursor.moveToFirst()) {
			do {
				rooms[cursor.getPosition()] = RoomContract.readRoom(cursor);
			} while (cursor.moveToNext());
		}
		s().a(1);
	}

	@Override
	public void a(j<Cursor> loader) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (selectedRoom == null) {
			Toast.makeText(k(), R.string.roomPairError, Toast.LENGTH_SHORT)
					.show();
		} else {
			Device2 device = (Device2) view.getTag();
			// Toggles the device. If it is absent or false, paired becomes true and the id is
			// stored. If it is already true, the entry is removed. So the map only ever holds true
			// values.
			boolean paired = !selectedDevices.containsKey(device.deviceId) || !selectedDevices
					.get(device.deviceId);
			if (!paired)
				selectedDevices.remove(device.deviceId);
			else
				selectedDevices.put(device.deviceId, paired);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		// Does nothing until the id 1 result has filled rooms.
		if (rooms == null) {
			return;
		}
		String[] strings = new String[rooms.length];
		int i = 0;
		for (Room type : rooms) {
			// The picker shows room labels in array order, and dispatch later maps a chosen label
			// back to its room.
			strings[i++] = type.label;
		}
		PickerDialogFragment picker = PickerDialogFragment.newInstance(strings,
				ActionField.rooms);
		picker.setListener(this);
		picker.a(m(), "picker");
	}

	@Override
	public void dispatch(ActionField field, Object data) {
		roomNameView.setText((CharSequence) data);
		// Matches the room by label. If two rooms share a label, the last one in the array wins.
		for (Room room : rooms) {
			if (room.label.equals((String) data)) {
				selectedRoom = room;
			}
		}
		roomIconView.setImageResource(ResourceHelper
				.getRoomSmallIcon(selectedRoom.type));
		// Requests id 2 so the new room's linked devices reload into selectedDevices, and id 0 so
		// the list shows devices for the new room's ownerId.
		s().a(2);
		s().a(0);
		s().a(2, null, this);
		s().a(0, null, this);
		listView.setAdapter(adapter);

	}

	@Override
	public void dispatchAll(ActionField field, Object... data) {
	}
}
