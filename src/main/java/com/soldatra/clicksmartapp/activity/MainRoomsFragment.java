/*
 * Builds the main room screen from three cursor queries and opens a room screen when a room, a
 * cloud device or a grid item is chosen. a(int, Bundle) maps query id 0 to all rooms, id 1 to the
 * devices of the loaded rooms and id 2 to cloud rooms. a(j, Cursor) dispatches each result on the
 * loader's n() value. Id 1 reads roomList, so it is only requested after an id 0 result has filled
 * roomList through loadRooms. Both room lists are pushed into the shared RoomView, and a receiver
 * active between u() and w() requests ids 0 and 2 again when cloud rooms change.
 */
package com.soldatra.clicksmartapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.model.ControlInfo;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.model.RoomPair;
import com.soldatra.clicksmartapp.model.RoomPairList;
import com.soldatra.clicksmartapp.provider.CloudDeviceTable;
import com.soldatra.clicksmartapp.provider.CloudRoomTable;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.view.RoomView;

import java.util.ArrayList;
import java.util.List;

public class MainRoomsFragment extends android.support.v4.b.m implements z.a_2<Cursor>,
		View.OnClickListener, AdapterView.OnItemClickListener, RoomView.OnRoomClickListener {

	/**
	 * Built by loadRooms from the latest id 0 result and null until then, which is why u() checks
	 * it and id 1 is only requested after it is set.
	 */
	private RoomPairList roomList;

	/**
	 * Labels of roomList's rooms in the same order, rebuilt on each loadRooms.
	 */
	private ArrayList<String> roomNames;

	private RoomView roomView;

	private GridView roomGrid;

	/**
	 * The same list object is cleared and refilled on each id 2 result and handed to RoomView
	 * every time.
	 */
	private List<ControlInfo> cloudRooms = new ArrayList<>();

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_rooms_main, container, false);
		roomView = (RoomView) root.findViewById(R.id.roomView);
		roomView.setOnRoomClickListener(this);
		roomGrid = (GridView) root.findViewById(R.id.roomListMain);
		roomGrid.setOnItemClickListener(this);

		return root;

	}

	@Override
	public void u() {
		super.u();
		// When the screen returns, the rooms already loaded are given back to the view before any
		// new result arrives; on first display roomList is still null.
		if (roomList != null) {
			roomView.setmRoomList(roomList);
		}
		// Each id is first passed to s().a alone and then with this class as callback; only ids 0
		// and 2 start here, because id 1 waits for rooms.
		s().a(0);
		s().a(2);
		s().a(0, null, this);
		s().a(2, null, this);

		// Between this registration and its removal in w(), each INTENT_CLOUD_ROOM_UPDATE
		// broadcast asks for rooms and cloud rooms again.
		k().registerReceiver(roomsReceiver, new IntentFilter("INTENT_CLOUD_ROOM_UPDATE"));
	}

	@Override
	public void v() {
		super.v();

	}

	@Override
	public void w() {
		super.w();
		s().a(0);
		s().a(2);
		// unregisterReceiver throws when the receiver is not registered; any exception is ignored
		// so w() always completes.
		try {
			k().unregisterReceiver(roomsReceiver);
		} catch (Exception e) {}
	}


	private void loadRooms(Cursor data) {
		// Each call replaces roomList, so the id 1 query and the click handlers see only the rooms
		// from the latest cursor.
		roomList = new RoomPairList(data);
		int roomCount = roomList.getRooms().size();
		roomNames = new ArrayList<String>();
		for (int count = 0; count < roomCount; count++) {
			roomNames.add(roomList.getRooms().get(count).label);
		}
		roomView.setmRoomList(roomList);
	}

	/**
	 * Keeps only the cloud rooms whose device is selected.
	 */
	private void loadCloudRooms(Cursor data) {
		// Clearing first means a null cursor leaves the list empty rather than stale. The cursor
		// belongs to the loader and stays open after reading.
		cloudRooms.clear();
		if (data != null) {
			// Rewinding to before the first row lets a cursor that is delivered again be read from
			// its start.
			data.moveToPosition(-1);
			while (data.moveToNext()) {
				ControlInfo cloudRoom = CloudRoomTable.fromCursor(data);
				// The room's hint is the key used for the selection check.
				boolean selected = CloudDeviceTable.isDeviceSelected(cloudRoom.hint);
				if (selected) {
					cloudRooms.add(cloudRoom);
				}
			}
		}
		roomView.setmCloudRoomList(cloudRooms);
	}

	@Override
	public j<Cursor> a(int id, Bundle args) {
		j<Cursor> loader = null;
		switch (id) {
			case 0:
				loader = RoomContract.getAllRoomsLoader(k());
				break;

			// Needs roomList: the ids of all its rooms are passed as a Long array, so this id must
			// not be requested before an id 0 result.
			case 1:
				loader = DeviceContract
						.newDevicesLoaderByIds(k(), roomList.getRoomIds()
								.toArray(new Long[]{}));
				break;

			case 2:
				loader = CloudRoomTable.createLoader(k());
				break;
		}
		// An id other than 0, 1 or 2 yields null.
		return loader;
	}

	@Override
	public void a(j<Cursor> loader, Cursor data) {
		switch (loader.n()) {
			case 0:
				// the rooms cursor is only usable once it carries a floorplan column
				String[] colList = data.getColumnNames();
				boolean flag = false;
				for (String str : colList){
					if (str.contains("floorplan")) {
						flag=true;
						break;
					}
				}
				// The column match is by substring, so a column named floorplan_id also counts.
				// Without such a column, id 0 is requested again; with it, rooms load first and
				// only then is id 1 requested.
				if (flag) {
					loadRooms(data);
					s().a(1, null, this);
				} else {
					s().a(0);
					s().a(0, null, this);
				}
				break;

			case 1:

				// Device states are looked up for the ids of all loaded rooms.
				List<Long> ids = roomList.getRoomIds();
				Long[] array = ids.toArray(new Long[ids.size()]);
				DeviceContract.getStatesByIds(array);
			break;
			case 2:
				loadCloudRooms(data);
				break;
		}
	}


	@Override
	public void a(j<Cursor> loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView,
							View view, int pos, long itemId) {
		RoomPair room = (RoomPair) adapterView.getAdapter().getItem(pos);
		ImageView imgView = (ImageView) view.findViewById(R.id.roomIcon);
		// The room at pos in roomList supplies the icon type, the label and the key; index 0 of
		// the type's icon array is shown on the tapped tile.
		int iconValue = ResourceHelper.getRoomIcons(roomList.getRooms().get(pos).type)[0];
		imgView.setImageResource(iconValue);
		Intent intent = new Intent(k(), ActivityRoomMain.class)
				.putExtra("actualRoom", roomList.getRooms().get(pos).label)
				.putExtra("actualRoomId", roomList.getRooms().get(pos).key);
		a(intent);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onRoomClicked(final Room room) {
		// The object from k() is cast to ActivityMain to pass its disconnectedNames, so this class
		// must be attached to an ActivityMain or the cast throws.
		Intent intent = new Intent(k(), ActivityRoomMain.class)
				.putExtra("actualRoom", room.label)
				.putExtra("actualRoomId", room.key)
				.putStringArrayListExtra("disconnected", (ArrayList<String>) ((ActivityMain) k()).disconnectedNames);
		a(intent);
	}
	@Override
	public void onDeviceClicked(ControlInfo device) {
		// A cloud device opens the same screen with its label as the room id and label plus hint
		// as the name, e.g. label Hall and hint A1 give Hall:A1.
		Intent intent = new Intent(k(), ActivityRoomMain.class)
				.putExtra("actualRoom", device.label + ":" + device.hint)
				.putExtra("actualRoomId", device.label)
				.putStringArrayListExtra("disconnected", (ArrayList<String>) ((ActivityMain) k()).disconnectedNames);
		a(intent);
	}

	/**
	 * Passes ids 0 and 2, the rooms and cloud-room queries, to s().b with this class as callback.
	 */
	BroadcastReceiver roomsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			s().b(0, null, MainRoomsFragment.this);
			s().b(2, null, MainRoomsFragment.this);
		}
	};
}
