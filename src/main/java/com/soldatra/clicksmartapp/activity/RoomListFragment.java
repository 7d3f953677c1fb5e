/*
 * Shows rooms as expandable groups whose children are the devices sharing the room's owner id,
 * lets the user tick devices and post the room with them to that owner's /api/rooms endpoint, and
 * deletes a room on long-press. Data arrives through two chained cursor loads: id 0 fills rooms,
 * and only its delivery requests id 1, which fills devices, reloads roomDevices and rebuilds
 * devicesByRoom. The adapter reads the fragment's own rooms list and devicesByRoom map. The expand
 * listener, the child checkboxes and the save button all share checkedDevices and selectedGroup.
 * After a save the wait dialog stays up until a "loadingFinished" broadcast, while a successful
 * delete removes the local row and goes straight back to ActivityRoomSettings.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.m;
import android.support.v4.b.x;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionCallback;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.GeoPoint;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceContract;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the cursor callbacks for ids 0 and 1, the button and list listeners, and the network
 * listeners; as ErrorListener it receives only delete failures, since saveRoom passes its own
 * error listener.
 */
public class RoomListFragment extends m implements
		z.a_2<Cursor>, OnClickListener,
		OnItemClickListener, OnItemLongClickListener, ErrorListener, Listener,
		ActionCallback {

	/**
	 * Kept from a(Activity) so the delayed Runnable in onNavigateBack can build its Intent; null
	 * until that call.
	 */
	private Activity activity;
	private RoomExpandableAdapter adapter;
	private ExpandableListView roomList;
	/**
	 * Null until a delete succeeds; onRoomDeleted and onResponse dereference it, so neither may
	 * run before it is set.
	 */
	private Room pendingRoom;

	/**
	 * The same list objects the adapter holds, so clearing and refilling them here changes what
	 * the list shows after notifyDataSetChanged.
	 */
	private List<Room> rooms = new ArrayList<Room>();
	private List<Device2> devices = new ArrayList<Device2>();
	/**
	 * Room-device links: each entry's name2 is compared with a room key, and its deviceId is
	 * looked up as a server id.
	 */
	private List<GeoPoint> roomDevices = new ArrayList<GeoPoint>();
	/**
	 * Devices ticked in the open group; rebuilt on every expand, changed by child clicks, and sent
	 * by save.
	 */
	private List<Device2> checkedDevices = new ArrayList<Device2>();
	/**
	 * One list per room, rebuilt wholesale from rooms and devices; a room missing from the map
	 * shows zero children.
	 */
	private Map<Room, List<Device2>> devicesByRoom = new HashMap<Room, List<Device2>>();
	/**
	 * Position of the last expanded group, -1 until the first expand; collapsing does not reset
	 * it.
	 */
	private int selectedGroup = -1;
	/**
	 * Set once the delayed restart is scheduled and never cleared, after which onNavigateBack does
	 * nothing and the receiver no longer dismisses the dialog.
	 */
	private boolean finishing = false;

	/**
	 * Fires on the "loadingFinished" broadcast that saveRoom registers for. The wait dialog is
	 * closed unless a delayed restart is already pending, then onNavigateBack reopens
	 * ActivityRoomSettings.
	 */
	private BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!finishing) {
				DialogManager.INSTANCE.dismissDialog();
			}
			onNavigateBack();
		}
	};

	/**
	 * Forwards a success body to onRoomDeleted, which needs pendingRoom to be set already.
	 */
	@Override
	public void onResponse(Object response) {
		onRoomDeleted((JSONObject) response);
	}

	/**
	 * Creates a new instance with a placeholder argument bundle.
	 */
	public static RoomListFragment newInstance() {
		RoomListFragment f = new RoomListFragment();

		Bundle args = new Bundle();
		args.putString("dummy", "");
		f.g(args);

		return f;
	}

	/**
	 * Inflates the white or regular layout according to the enableWhite preference, wires the
	 * three buttons and the list listeners, and binds an adapter backed by the fragment's own
	 * lists.
	 */
	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
			view = inflater.inflate(R.layout.white_fragment_room_edit,
					container, false);
		} else {
			view = inflater.inflate(R.layout.fragment_room_edit, container,
					false);
		}

		((Button) view.findViewById(R.id.add)).setOnClickListener(this);
		view.findViewById(R.id.save).setOnClickListener(this);
		view.findViewById(R.id.edit).setOnClickListener(this);
		roomList = (ExpandableListView) view.findViewById(R.id.roomList);
		// Shown in place of the list while rooms is empty, e.g. before id 0 has delivered.
		roomList.setEmptyView(view.findViewById(R.id.roomEmptyView));
		roomList.setChildDivider(l().getDrawable(android.R.color.black));
		roomList.setDividerHeight(0);
		roomList.setOnItemLongClickListener(this);
		roomList.setOnItemClickListener(this);
		roomList.setOnGroupExpandListener(new OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Collapsing the previous group keeps at most one group open; its collapse
				// callback hides the buttons, which is why showSaveAndEdit runs last.
				if (selectedGroup != -1 && groupPosition != selectedGroup) {
					roomList.collapseGroup(selectedGroup);
					checkedDevices.clear();
				}
				selectedGroup = groupPosition;
				checkedDevices.clear();
				// roomDevices stays empty until loadDevices fills it, so nothing is checked before
				// loader 1 has delivered.
				for (GeoPoint geo : roomDevices) {
					// Example: if the room at this position has key "7", every link whose name2 is
					// "7" contributes DeviceContract.findByServerId of its deviceId.
					if (geo.name2.equals(rooms.get(groupPosition).key)) {
						checkedDevices.add(DeviceContract.findByServerId(geo.deviceId));
					}
				}
				showSaveAndEdit();
			}
		});

		roomList.setOnGroupCollapseListener(new OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				hideSaveAndEdit();

			}
		});

		adapter = new RoomExpandableAdapter(k(), rooms, devices);
		roomList.setAdapter(adapter);

		return view;
	}

	@Override
	public void a(Activity activity) {
		super.a(activity);
		this.activity = activity;
	}

	/**
	 * Requests id 0 with this as callbacks only when s().b(0) returns null; id 1 is never
	 * requested here, only from the id-0 delivery.
	 */
	@Override
	public void u() {
		super.u();
		if (s().b(0) == null) {
			s().a(0, null, this);
		}
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when no save registered the receiver, and
	 * that exception is ignored. s().a is then called for ids 0 and 1, the ids requested in u()
	 * and in the load callback.
	 */
	@Override
	public void v() {
		super.v();
		DialogManager.INSTANCE.dismissDialog();
		try {
			k().unregisterReceiver(loadingReceiver);
		} catch (IllegalArgumentException exception) {
		}
		s().a(0);
		s().a(1);
	}

	/**
	 * Both rely on t() returning the inflated view and are driven by group expand and collapse.
	 */
	public void showSaveAndEdit() {
		t().findViewById(R.id.save).setVisibility(View.VISIBLE);
		t().findViewById(R.id.edit).setVisibility(View.VISIBLE);
	}

	public void hideSaveAndEdit() {
		t().findViewById(R.id.save).setVisibility(View.INVISIBLE);
		t().findViewById(R.id.edit).setVisibility(View.INVISIBLE);
	}

	// FinishDialog
	@Override
	public void onNavigateBack() {
		if (!finishing) {
		DialogManager.INSTANCE.showDialogCancelable(R.string.finishing, m(),
				"finishDialog", false);
			if (activity != null && o()) {
				Log.e(getClass().toString(), "finishDialogIf");
				finishing = true;
				// The Handler binds to the calling thread's looper; when called from
				// loadingReceiver that is the main thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						DialogManager.INSTANCE.dismissDialog();
						// CLEAR_TOP brings an ActivityRoomSettings already in the task forward and
						// closes the activities above it.
						a(new Intent(activity,
								ActivityRoomSettings.class).setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP));

					}
				}, 3 * 1000);

			} else {
				Log.e(getClass().toString(), "finishDialogElse");
				DialogManager.INSTANCE.dismissDialog();
				a(new Intent(k(),
						ActivityRoomSettings.class).setFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		}
	}

	@Override
	public void onPrimaryAction() {
		// Opens the room editor on a fresh Room, the same path that edit takes with an existing
		// one.
		showAddRoomFragment(new Room());
	}

	@Override
	public void onErrorResponse(VolleyError error) {

		// A 401 gets the admin-privileges message. Any other status, or no response at all as on a
		// timeout, gets the generic cannot-delete message.
		if (error.networkResponse != null) {
			if (error.networkResponse.statusCode == 401) {
				Toast.makeText(k(),
						R.string.adminPrivilegesRequired,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(k(),
						R.string.cannotDeleteRoom,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(k(),
					R.string.cannotDeleteRoom, Toast.LENGTH_SHORT)
					.show();
		}
		// Only saveRoom registers the receiver, so unregistering may throw; the exception is
		// ignored.
		try {
			k().unregisterReceiver(loadingReceiver);
		} catch (Exception exception) {
		}
	}

	/**
	 * Removes the local row by the deleted room's key, then returns to ActivityRoomSettings with
	 * CLEAR_TOP rather than refreshing this list in place.
	 */
	public void onRoomDeleted(JSONObject response) {
		RoomContract.deleteByServerId(pendingRoom.key);
		a(new Intent(k(), ActivityRoomSettings.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Groups are the rooms in list order, and each room's children come from devicesByRoom. Ids
	 * are plain positions and hasStableIds is false, so ids shift when rows move.
	 */
	class RoomExpandableAdapter extends BaseExpandableListAdapter {

		private List<Room> rooms;
		private List<Device2> devices;
		private LayoutInflater inflater;
		private Context context;

		/**
		 * Keeps references to the caller's lists, so the fragment's loads show up after
		 * notifyDataSetChanged.
		 */
		public RoomExpandableAdapter(Context context, List<Room> rooms,
				List<Device2> devices) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			if (this.rooms != null) {
				this.rooms.clear();
			}
			if (this.devices != null) {
				this.devices.clear();
			}
			this.rooms = rooms;
			this.devices = devices;
		}

		@Override
		public int getGroupCount() {
			return rooms.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			// Returns 0 while a room has no map entry, e.g. before the devices load has run
			// buildDevicesByRoom.
			return (devicesByRoom.get(rooms.get(groupPosition)) != null) ? devicesByRoom
					.get(rooms.get(groupPosition)).size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return rooms.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return devicesByRoom.get(rooms.get(groupPosition)).get(
					childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Recycled views keep their previous state, so each branch sets the arrow, the background
		 * and all three edge views explicitly.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
					view = inflater.inflate(R.layout.white_item_room_group,
							parent, false);
				} else {
					view = inflater.inflate(R.layout.item_room_group, parent,
							false);
				}
			}

			((TextView) view.findViewById(R.id.roomItemText))
					.setText(rooms.get(groupPosition).label);

			if (isExpanded) {
				if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
					((ImageView) view.findViewById(R.id.roomGroupIndicator))
							.setImageResource(R.drawable.w_nastaveni_sipka_rozbalena);
					view.findViewById(R.id.rLayout).setBackgroundResource(
							R.drawable.pruh_pruhledny);
				} else {
					((ImageView) view.findViewById(R.id.roomGroupIndicator))
							.setImageResource(R.drawable.sipka_rozbalena);
					view.findViewById(R.id.rLayout).setBackgroundResource(
							R.drawable.pozadi);
				}

				view.findViewById(R.id.viewLeft).setVisibility(View.VISIBLE);
				view.findViewById(R.id.viewRight).setVisibility(View.VISIBLE);

				// Only the first group shows the top edge when expanded: group 0 expanded shows
				// viewUpper, while group 3 expanded does not.
				if (groupPosition == 0) {
					view.findViewById(R.id.viewUpper).setVisibility(
							View.VISIBLE);
				} else {
					view.findViewById(R.id.viewUpper).setVisibility(View.GONE);
				}

			} else {
				if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
					((ImageView) view.findViewById(R.id.roomGroupIndicator))
							.setImageResource(R.drawable.w_nastaveni_sipka_zabalena);
					view.findViewById(R.id.rLayout).setBackgroundResource(
							R.drawable.pruh_fialovy);
					;
				} else {
					((ImageView) view.findViewById(R.id.roomGroupIndicator))
							.setImageResource(R.drawable.sipka_zabalena);
					view.findViewById(R.id.rLayout).setBackgroundResource(
							R.drawable.pruh_modry_on);
				}
				view.findViewById(R.id.viewLeft).setVisibility(View.GONE);
				view.findViewById(R.id.viewRight).setVisibility(View.GONE);
				view.findViewById(R.id.viewUpper).setVisibility(View.GONE);
			}
			// The Room tag is what onItemClick and onItemLongClick read back.
			view.setTag(rooms.get(groupPosition));
			return view;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
					view = inflater.inflate(R.layout.white_item_room_child,
							parent, false);
				} else {
					view = inflater.inflate(R.layout.item_room_child, parent,
							false);
				}
			}

			final CheckedTextView checkedText = (CheckedTextView) view
					.findViewById(R.id.deviceTextCheck);
			checkedText.setText(devicesByRoom.get(rooms.get(groupPosition))
					.get(childPosition).name);
			// A recycled row may still be checked from another device, so the check is cleared
			// here and restored only from checkedDevices below.
			checkedText.setChecked(false);
			checkedText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The click toggles the box itself and mirrors the new state into
					// checkedDevices.
					checkedText.setChecked(!checkedText.isChecked());

					if (checkedText.isChecked()) {
						checkedDevices
								.add(devicesByRoom.get(rooms.get(groupPosition))
										.get(childPosition));
					} else {
						checkedDevices.remove(devicesByRoom.get(
								rooms.get(groupPosition)).get(childPosition));
					}

				}
			});

			if (checkedDevices.contains(devicesByRoom.get(
					rooms.get(groupPosition)).get(childPosition))) {
				checkedText.setChecked(true);
			}

			if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
				view.findViewById(R.id.rLayout).setBackgroundResource(
						R.drawable.pruh_pruhledny);
			} else {
				view.findViewById(R.id.rLayout).setBackgroundResource(
						R.drawable.pozadi);
			}

			// The last child gets the closing strip; e.g. with 3 devices, childPosition 2 equals 3
			// - 1. In the white theme the purple strip replaces the blue one set just before it.
			if (childPosition == devicesByRoom.get(rooms.get(groupPosition))
					.size() - 1) {
				view.findViewById(R.id.rLayout).setBackgroundResource(
						R.drawable.pruh_modry_on);
				if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
					view.findViewById(R.id.rLayout).setBackgroundResource(
							R.drawable.pruh_fialovy);
				}
			}

			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}

	/**
	 * Replaces rooms from the cursor and closes it; if a row fails to read, the rows read before
	 * it stay and the rest are skipped.
	 */
	private void loadRooms(Cursor cursor) {
		rooms.clear();
		try {
			while (cursor.moveToNext()) {
				rooms.add(RoomContract.readRoom(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Refills devices, reloads roomDevices and rebuilds the map; rooms are already loaded because
	 * id 1 is requested only after id 0 has delivered.
	 */
	private void loadDevices(Cursor cursor) {
		devices.clear();
		try {
			while (cursor.moveToNext()) {
				devices.add(DeviceContract.cursorToDevice(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is left open and rewound before its first row, so a later moveToNext loop
			// starts again at row 0.
			cursor.moveToPosition(-1);
		}

		roomDevices = RoomDeviceContract.getAllRoomDevices();

		buildDevicesByRoom();
	}

	/**
	 * A device joins a room when the room's ownerId equals the device's sourceId ignoring case,
	 * e.g. ownerId "ABC" matches sourceId "abc". Two rooms with the same ownerId therefore list
	 * the same devices, and each room gets a list even when it is empty.
	 */
	private void buildDevicesByRoom() {

		devicesByRoom.clear();

		for (Room room : rooms) {
			List<Device2> devicesByRoom = new ArrayList<Device2>();
			for (Device2 devices : devices) {
				if (room.ownerId.equalsIgnoreCase(devices.sourceId)) {
					devicesByRoom.add(devices);
				}
			}
			this.devicesByRoom.put(room, devicesByRoom);
		}

		Log.e("prepareHashMap", "finished");
	}

	/**
	 * Maps id 0 to the non-IR rooms loader and id 1 to the devices loader; any other id yields
	 * null.
	 */
	@Override
	public j<Cursor> a(int id, Bundle args) {
		j<Cursor> loader = null;
		switch (id) {
		case 0:
			loader = RoomContract.getNonIrRoomsLoader(k());
			break;
		case 1:
			loader = DeviceContract.newDevicesLoader(k());
			break;
		}
		return loader;
	}

	@Override
	public void a(j<Cursor> loader, Cursor cursor) {
		// Rooms arrive first, and only then is id 1 requested, so devices are grouped against
		// loaded rooms.
		switch (loader.n()) {
		case 0:
			loadRooms(cursor);
			adapter.notifyDataSetChanged();
			s().a(1, null, this);
			break;
		case 1:
			loadDevices(cursor);
			adapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Does nothing, so the lists keep their last contents.
	 */
	@Override
	public void a(j<Cursor> loader) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View itemView,
			int position, long id) {
		ConfirmDialog.showConfirmDialog(
				k(),
				a(
						R.string.confirm_delete_room,
						((TextView) itemView.findViewById(R.id.roomItemText))
								.getText()), null, new Runnable() {
					@Override
					public void run() {
						final Room room = (Room) itemView.getTag();
						String url = "http://" + room.ownerId
								+ "/api/rooms/" + room.key;
						// Each request's own listener sets pendingRoom
						// to its room, so onRoomDeleted removes the local row that was sent.
						ApiClient.INSTANCE.sendJsonRequest(Method.DELETE, null, url, new Listener() {
							@Override
							public void onResponse(Object response) {
								pendingRoom = room;
								onRoomDeleted((JSONObject) response);
							}
						}, RoomListFragment.this);
					}
				});
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		showAddRoomFragment((Room) view.getTag());
	}

	/**
	 * Builds a transaction from m() that puts AddRoomFragment.newInstance(room, false) into
	 * roomContent under tag "add" and passes "addRoom" to a(); add, edit and row taps all come
	 * through here.
	 */
	private void showAddRoomFragment(Room room) {
		x transaction = m().a();
		transaction
				.b(R.id.roomContent, AddRoomFragment.newInstance(room, false), "add");
		transaction.a("addRoom");
		transaction.b();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			onPrimaryAction();
			break;

		case R.id.save:
			// Save needs at least one ticked device; ticks exist only after a group expand, which
			// also sets selectedGroup.
			if (checkedDevices.size() > 0) {
				saveRoom(rooms.get(selectedGroup), checkedDevices);
			}
			break;

		case R.id.edit:
			// Edit uses the last expanded group even after it has collapsed, though the buttons
			// are hidden then.
			if (selectedGroup != -1) {
				showAddRoomFragment(rooms.get(selectedGroup));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the wait dialog and registers the receiver before sending, so a "loadingFinished"
	 * broadcast during the request is not missed; the dialog stays up until that broadcast or an
	 * error.
	 */
	public void saveRoom(final Room room, List<Device2> checkedDevices) {

		DialogManager.INSTANCE.showDialog(R.string.addRoomDialog,
				m(), "waitDialog");
		k().registerReceiver(loadingReceiver, new IntentFilter("loadingFinished"));

		JSONObject params = new JSONObject();
		JSONObject roomInfo = new JSONObject();

		try {
			params.put("id", room.key);
			roomInfo.put("label", room.label);
			roomInfo.put("type", room.type.getLabel());
			// Body shape: id, a nested "room info" with label and type, floorplan, a devices
			// object keyed by device id, and count.
			params.put("room info", roomInfo);

			// org.json drops a key when put gets null, so JSONObject.NULL keeps "floorplan"
			// present with an explicit null.
			if (room.floorplanImage == null) {
				params.put("floorplan", JSONObject.NULL);
			} else {
				params.put("floorplan", room.floorplanImage);
			}

			JSONObject devices = new JSONObject();
			for (Device2 device2 : checkedDevices) {
				// Null entries are skipped yet still counted in count; e.g. three ticks with one
				// null give two device keys and count 3.
				if (device2 != null) {
					// A device matched in roomDevices sends its stored latitude and longitude as
					// [lat, lon], keyed by the deviceId that DeviceContract.findById finds for the
					// entry's updatedAt. Any other device sends its own deviceId with null
					// coordinates.
					if (roomDevices.contains(device2)) {
						JSONArray arrayObject = new JSONArray();
						JSONObject jsonDevice = new JSONObject();
						arrayObject.put(roomDevices.get(
								roomDevices.indexOf(device2)).latitude);
						arrayObject.put(roomDevices.get(
								roomDevices.indexOf(device2)).longitude);
						jsonDevice.put("coordinates", arrayObject);
						devices.put(
								DeviceContract.findById(
										roomDevices.get(
												roomDevices.indexOf(device2)).updatedAt).deviceId,
								jsonDevice);
					} else {
						JSONObject jsonDevice = new JSONObject();
						jsonDevice.put("coordinates", JSONObject.NULL);
						devices.put(device2.deviceId, jsonDevice);
					}
				}
			}

			params.put("devices", devices);
			params.put("count", checkedDevices.size());

			String url = "http://" + room.ownerId + "/api/rooms";
			ApiClient.INSTANCE.sendJsonRequest(
					Method.POST, params, url,
					new Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							onConfigSent((JSONObject) response);
						}

						public void onConfigSent(JSONObject response) {
							// RequestService is started for a configuration request to the same
							// rooms URL only when the preference says the websocket is not
							// connected, o() is true and k() is non-null.
							if (!PrefsStore.INSTANCE.getBoolean("IS_WEBSOCKET_CONNECTED") && o() && k() != null ) {
								k().startService(new Intent(k(),
										RequestService.class)
										.putExtra("requestType", RequestService.RequestType.configuration)
										.putExtra("url", "http://" + room.ownerId + "/api/rooms"));
							}
						}

					}, new ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Dismisses the dialog and shows the toast through the Application
							// context; loadingReceiver stays registered until v() or the
							// fragment's onErrorResponse removes it.
							DialogManager.INSTANCE.dismissDialog();
							Toast.makeText(Application.getInstance(),
									R.string.roomPairDeviceError,
									Toast.LENGTH_SHORT).show();
						}
					});
		} catch (Exception e) {
			// Reached when building or sending the request throws, after the receiver has already
			// been registered.
			e.printStackTrace();
			DialogManager.INSTANCE.dismissDialog();
			Toast.makeText(Application.getInstance(),
					R.string.roomPairDeviceError,
					Toast.LENGTH_SHORT).show();
		}
	}

}
