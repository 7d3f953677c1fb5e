/*
 * Shows the scenes and devices of one room in a grid and turns taps, long presses and
 * press-and-hold gestures into scene calls, device actions or detail screens. The view setup picks
 * the room, builds a RecyclerView with a RoomAdapter over the shared scenes and devices lists, and
 * starts cursor sources with ids 0 (room scenes), 1 (non-IR rooms) and 2 (room devices), whose
 * results come back through a(loader, cursor) into readScenes and readDevices. Three broadcast
 * receivers drive the pull-to-refresh spinner and a progress dialog; f() must be paired with g()
 * and u() with v(), because each pair registers and unregisters the same receivers. Scenes come
 * first in the adapter positions and devices after them.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.z;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ItemTouchListener;
import com.soldatra.clicksmartapp.callback.StateListener;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.RefreshReceiver;
import com.soldatra.clicksmartapp.devices.ActivityActionDevices;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceContract;
import com.soldatra.clicksmartapp.provider.RoomSceneContract;
import com.soldatra.clicksmartapp.view.RoomAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements both the AdapterView click listeners, used for the hidden GridView path whose views
 * carry the item as their tag, and ItemTouchListener, whose position-based callbacks serve the
 * RecyclerView that is actually shown.
 */
public class FragDevices extends android.support.v4.b.m implements z.a_2<Cursor>, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, ItemTouchListener, StateListener {

    public SwipeRefreshLayout swipeRefresh;
    /**
     * Key of the room whose scenes and devices are queried; set during view setup from the room
     * list or the "roomId" argument, and changed later only by selectRoom.
     */
    private String roomId = "";
    private GridView grid;
    private RoomAdapter adapter;

    /**
     * Created on demand in f() and reset to null in the view setup, so each new view gets a
     * receiver holding its own swipeRefresh.
     */
    private RefreshReceiver refreshReceiver = null;

    /**
     * Filled in place by readDevices and readScenes; these same list objects were passed to the
     * RoomAdapter constructor, and positions map as all scenes first, then devices.
     */
    private List<Device2> devices = new ArrayList<>();
    private List<Scene> scenes = new ArrayList<>();

    /**
     * Snapshot taken once per view from RoomContract.getAllRooms, used only to resolve roomId into
     * selectedRoom.
     */
    private List<Room> rooms;
    private Room selectedRoom;
    private String roomLabel;

    /**
     * Column count for the GridLayoutManager: 3 by default, raised to 5 on tablets before the
     * layout manager is built.
     */
    private int columns = 3;

    /**
     * The bundle passed to g carries the key "roomId", which the view setup reads back when more
     * than one room exists.
     */
    public static FragDevices newInstance(String roomId) {

        FragDevices frg = new FragDevices();

        Bundle bundle = new Bundle();
        bundle.putString("roomId", roomId);

        frg.g(bundle);

        return frg;
    }

    /**
     * Example of room choice: with one room, its key wins even if an argument was given; with
     * rooms A and B and argument "B", roomId becomes A, then B, and selectedRoom is B.
     */
    @Override
    public View a(LayoutInflater inflater, final ViewGroup container,
                  Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_devices, container, false);

        grid = (GridView) view.findViewById(R.id.devices);
        grid.setVisibility(View.GONE);

        if (Application.isTablet()) {
            grid.setNumColumns(5);
            columns = 5;
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.deviceRV);
        GridLayoutManager layoutManager = new GridLayoutManager(k(), columns);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RoomAdapter(k(), devices, scenes);

        adapter.setOnItemClickListener(this);
        adapter.setOnScrollStateListener(this);
        recyclerView.setAdapter(adapter);

        rooms = RoomContract.getAllRooms();

        // Outside the promo, pick the room to show and list its devices
        if (!(k() instanceof ActivityPromo)) {

            // With exactly one room the "roomId" argument is ignored.
            if (RoomContract.getCount() == 1) {
                roomId = rooms.get(0).key;

            } else {

                // With zero rooms roomId keeps its previous value; otherwise the first room is the
                // default, overridden by a non-null argument.
                if (RoomContract.getCount() != 0) {
                    roomId = rooms.get(0).key;
                }

                if (j() != null) {

                    if (j().getString("roomId") != null) {
                        roomId = j().getString("roomId");

                    }

                }
            }

            selectedRoom = null;

            // The scan has no break, so if two rooms share a key the later one is selected; if
            // none matches, selectedRoom stays null and selectRoom is skipped.
            for (int i = 0; i < rooms.size(); i++) {

                if (rooms.get(i).key.equals(roomId)) {
                    selectedRoom = rooms.get(i);
                }

            }

            if (selectedRoom != null) {
                selectRoom(selectedRoom);
            }

        }

        final Activity activity = k();

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Cleared so that f() builds a new receiver bound to this view's swipeRefresh instead of
        // reusing one tied to an older view.
        refreshReceiver = null;
        // Pull-to-refresh starts disabled; scrolling up or the checks in u() enable it.
        swipeRefresh.setEnabled(false);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.b_2() {
            @Override
            public void a() {

                swipeRefresh.setRefreshing(true);

                // Asks RequestService to fetch everything; the spinner set here is switched off by
                // statesReceiver, by g(), or by whatever handles "loadingFinished" in
                // refreshReceiver.
                activity.startService(new Intent(activity, RequestService.class).putExtra("requestType", RequestService.RequestType.getAll));
            }
        });

        recyclerView.a(new RecyclerView.m() {
            @Override
            public void a(RecyclerView recyclerView, int newState) {
                super.a(recyclerView, newState);
            }

            @Override
            public void a(RecyclerView recyclerView, int dx, int dy) {
                super.a(recyclerView, dx, dy);

                // In promo mode scrolling never changes the refresh gesture; otherwise scrolling
                // down (dy > 0) disables it and scrolling up (dy < 0) enables it, while dy == 0
                // leaves it as it was.
                if (PrefsStore.INSTANCE.getString("isPromo").equalsIgnoreCase("true")) {

                } else {
                    if (dy > 0) {
                        swipeRefresh.setEnabled(false);
                    }

                    if (dy < 0) {
                        swipeRefresh.setEnabled(true);
                    }
                }
            }
        });

        //Start loaders
        if (s().b(0) != null) {
            // Ids 0, 1 and 2 match the switch cases in a(int, Bundle), which reads the current
            // roomId, so this drop-then-start sequence follows the room choice above.
            s().a(0);
        }
        s().b(0, null, this);

        if (s().b(1) != null) {
            s().a(1);
        }
        s().b(1, null, this);

        if (s().b(2) != null) {
            s().a(2);
        }
        s().b(2, null, this);

        return view;
    }

    /**
     * Registers refreshReceiver for "loadingFinished"; g() unregisters the same instance, so the
     * two must run in pairs.
     */
    @Override
    public void f() {
        super.f();

        if (k() != null) {

            // The receiver is built once per view and reused, so g() unregisters the same instance
            // that was registered here.
            if (refreshReceiver == null) {
                refreshReceiver = new RefreshReceiver(k(), swipeRefresh);
            }
            k().registerReceiver(refreshReceiver, new IntentFilter("loadingFinished"));

        }

    }

    @Override
    public void g() {

        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this relies on f() having run first.
        if (k() != null) {
            k().unregisterReceiver(refreshReceiver);
        }

        // Stops the spinner so it is not left running while no receiver is registered to stop it.
        swipeRefresh.setRefreshing(false);
        super.g();
    }

    @Override
    public void u() {

        super.u();

        // loadingReceiver listens to the same "loadingFinished" action as refreshReceiver, so one
        // broadcast reaches both while both are registered.
        k().registerReceiver(statesReceiver, new IntentFilter("LOADING_BEGIN"));
        k().registerReceiver(loadingReceiver, new IntentFilter("loadingFinished"));

        //Start loaders
        if (s().b(0) != null) {
            s().a(0);
        }
        s().b(0, null, this);

        if (s().b(1) != null) {
            s().a(1);
        }
        s().b(1, null, this);

        if (s().b(2) != null) {
            s().a(2);
        }
        s().b(2, null, this);

        // The refresh gesture is offered only when ElanTable.getSelectedDevicesByCloud(false)
        // returns entries; the promo check after it runs last, so promo mode disables it either
        // way.
        if (ElanTable.getSelectedDevicesByCloud(false).isEmpty()) {

            swipeRefresh.setEnabled(false);
        } else {
            swipeRefresh.setEnabled(true);
        }

        if(PrefsStore.INSTANCE.getString("isPromo").equalsIgnoreCase("true")){
            swipeRefresh.setEnabled(false);
        }

    }

    @Override
    public void v() {

        super.v();

        // Both unregisters share one try; if the first throws IllegalArgumentException, the second
        // is not attempted and the exception is dropped.
        try {
            k().unregisterReceiver(statesReceiver);
            k().unregisterReceiver(loadingReceiver);
        } catch (IllegalArgumentException e) {

        }

        s().a(0);
        s().a(1);

        DialogManager.INSTANCE.dismissDialog();
    }

    // Reads the devices of the current room from the cursor; while a device is held down
    // the grid refresh is postponed.
    private void readDevices(Cursor cursor) {

        // The list is cleared even for a null cursor, so a null result leaves the room with no
        // devices.
        devices.clear();

        if (cursor != null) {

            while (cursor.moveToNext()) {

                Device2 device = RoomDeviceContract.readRoomDevice(cursor);

                devices.add(device);
            }

        }

        // While a bool device is held (touchActive), the adapter call is deferred by setting
        // pendingReload; onItemTouch performs it on ACTION_UP or ACTION_CANCEL.
        if (!touchActive) {

            pendingReload = false;
            adapter.c();

        } else {
            pendingReload = true;
        }

    }

    // Reads the scenes of the current room from the cursor and refreshes the grid.
    private void readScenes(Cursor cursor) {

        // Unlike readDevices, scenes are applied at once even during a held press.
        scenes.clear();

        if (cursor != null) {

            while (cursor.moveToNext()) {

                Scene scene = RoomSceneContract.readRoomScene(cursor);

                scenes.add(scene);
            }

        }

        adapter.c();
    }

    @Override
    public android.support.v4.content.j<Cursor> a(final int arg0, Bundle arg1) {

        android.support.v4.content.j<Cursor> loader = null;
        // searchLabel keeps the field value because case 2 declares a local roomId that shadows
        // the field; both arms of its ternary pass that same value, so case 2 queries the current
        // room.
        String searchLabel = roomId;

        switch (arg0) {

            // Id 0 queries the scenes of roomId, id 1 all non-IR rooms, id 2 the device details of
            // roomId; any other id yields null.
            case 0:
                loader = RoomSceneContract.getRoomSceneLoader(k(), roomId);
                break;
            case 1:
                loader = RoomContract.getNonIrRoomsLoader(k());
                break;
            case 2:
                String roomId = searchLabel;

                loader = roomId != null ? RoomDeviceContract.getRoomDeviceDetailsLoader(k(), roomId) : RoomDeviceContract.getRoomDeviceDetailsLoader(k(), searchLabel);
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void a(android.support.v4.content.j<Cursor> arg0, Cursor arg1) {

        // The value of n() on the finished source selects the handler, using the same numbering as
        // a(int, Bundle).
        switch (arg0.n()) {
            case 0:

                readScenes(arg1);

                break;
            case 1:
                // The room cursor's rows are not read; only when it holds exactly one row is the
                // stored selectedRoom applied again through selectRoom.
                if (arg1.getCount() == 1) {

                    arg1.moveToFirst();

                    if (selectedRoom != null) {
                        selectRoom(selectedRoom);
                    }
                }
                break;
            case 2:


                // Logs the device name at the cursor's current position; any exception is
                // swallowed so this logging cannot stop readDevices from running.
                try {
                    String name = RoomDeviceContract.readRoomDevice(arg1).name;
                    Log.e("DEVICE IN ROOM", name);
                } catch (Exception e) {
                }

                readDevices(arg1);
                break;
        }
    }

    @Override
    public void a(android.support.v4.content.j<Cursor> arg0) {

    }

    /**
     * Decision order: a device from a disconnected source (disconnectedRooms on ActivityRoomMain,
     * disconnectedNames on ActivityMain) only shows a toast; IR devices open ActivityIRController;
     * gate and heating area or valve types open the detail screen; parking sensors do nothing; any
     * other device gets Device2.sendAction.
     */
    @Override
    public void onItemClick(AdapterView<?> av, View v, int pos, long id) {

        // Disabling devices from disconnected elans in the current room
        if (k() instanceof ActivityRoomMain
                && ((ActivityRoomMain) k()).disconnectedRooms.size() > 0
                && ((ActivityRoomMain) k()).disconnectedRooms.contains(((Device2) v.getTag()).sourceId)) {
            Toast.makeText(k(), R.string.currentElanDisconnected, Toast.LENGTH_SHORT).show();
        } else if (k() instanceof ActivityMain
                && ((ActivityMain) k()).disconnectedNames.size() > 0
                && ((ActivityMain) k()).disconnectedNames.contains(((Device2) v.getTag()).sourceId)) {
            Toast.makeText(k(), R.string.currentElanDisconnected, Toast.LENGTH_SHORT).show();

        } else if (v.getTag() instanceof Device2) {

            if (((Device2) v.getTag()).type.equals("IR")) {

                a(new Intent(k(), ActivityIRController.class)
                        .putExtra("device", (Device2) v.getTag())
                        .putExtra("config", false));

            } else if (Device2.getCommandType((Device2) v.getTag()) == Device2.DeviceType.gate ||
                    Device2.getCommandType((Device2) v.getTag()) == Device2.DeviceType.heatCollArea ||
                    Device2.getCommandType((Device2) v.getTag()) == Device2.DeviceType.heatThermoVentil) {

                // On tablets the host Activity is cast to ActivityMainTablet and shows the detail
                // itself; on phones ActivityActionDevices is started with the deviceId.
                if (Application.isTablet()) {

                    ((ActivityMainTablet) k()).openDeviceDetail(((Device2) v.getTag()).deviceId, null);

                } else {

                    a(new Intent(k(), ActivityActionDevices.class)
                            .putExtra("deviceId", ((Device2) v.getTag()).deviceId));
                }

            } else {

                if (((Device2) v.getTag()).icon == Device2.DeviceIcon.parkingSensor) {

                } else {
                    Device2.sendAction((Device2) v.getTag());
                }
            }
        }

    }

    /**
     * Long press opens the detail screen for every Device2 except safeon types and parking
     * sensors; a tag of any other type is cast to Device, with name sent as deviceId and deviceKey
     * as deviceMac.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {

        // Disabling devices from disconnected elans in the current room
        if (k() instanceof ActivityRoomMain
                && ((ActivityRoomMain) k()).disconnectedRooms.size() > 0
                && ((ActivityRoomMain) k()).disconnectedRooms.contains(((Device2) v.getTag()).sourceId)) {
            Toast.makeText(k(), R.string.currentElanDisconnected, Toast.LENGTH_SHORT).show();
        } else if (k() instanceof ActivityMain
                && ((ActivityMain) k()).disconnectedNames.size() > 0
                && ((ActivityMain) k()).disconnectedNames.contains(((Device2) v.getTag()).sourceId)) {

            Toast.makeText(k(), R.string.currentElanDisconnected, Toast.LENGTH_SHORT).show();

        } else if (v.getTag() instanceof Device2) {

            if (!(Device2.getCommandType((Device2) v.getTag())).equals(Device2.DeviceType.safeon) &&
                    ((Device2) v.getTag()).icon != Device2.DeviceIcon.parkingSensor) {

                if (Application.isTablet()) {

                    ((ActivityMainTablet) k()).openDeviceDetail(((Device2) v.getTag()).deviceId, null);

                } else {

                    a(new Intent(k(), ActivityActionDevices.class)
                            .putExtra("deviceId", ((Device2) v.getTag()).deviceId));
                }
            }

        } else {

            if (Application.isTablet()) {

                ((ActivityMainTablet) k()).openDeviceDetail(((Device) v.getTag()).name, ((Device) v.getTag()).deviceKey);

            } else {

                a(new Intent(k(), ActivityActionDevices.class)
                        .putExtra("deviceId", ((Device) v.getTag()).name)
                        .putExtra("deviceMac", ((Device) v.getTag()).deviceKey));
            }
        }
        // Returning true marks the long press as handled, so no plain click follows it.
        return true;
    }

    /**
     * Re-queries id 0 (scenes) for the new room every time, but restarts id 2 (devices) only in
     * promo mode.
     */
    public void selectRoom(Room room) {

        roomId = room.key;
        roomLabel = room.label;
        if (s().b(0) != null) {
            s().a(0);
        }
        s().b(0, null, this);

        if(PrefsStore.INSTANCE.getString("isPromo").equalsIgnoreCase("true")){

            if (s().b(2) != null) {
                s().a(2);
            }
            s().b(2, null, this);
        }

    }

    // Grid showing the room's scenes followed by its devices
    private RecyclerView recyclerView;
    /**
     * On "LOADING_BEGIN" shows the downloading-states dialog tagged "states" and stops the pull
     * spinner; loadingReceiver dismisses that dialog.
     */
    private BroadcastReceiver statesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {

            DialogManager.INSTANCE.showDialog(R.string.downloadingNewStates, m(), "states");

            swipeRefresh.setRefreshing(false);
        }

    };

    private BroadcastReceiver loadingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {

            DialogManager.INSTANCE.dismissDialog();

            // The null check covers a broadcast arriving before the view setup has created the
            // adapter.
            if (adapter != null) {
                adapter.c();
            }
        }
    };

    /**
     * Example: with 2 scenes and 3 devices, position 1 runs scene 1, position 4 maps to device 4 -
     * 2 = 2, and position 5 fails the bounds check and is ignored.
     */
    @Override
    public void onItemClick2(View view, int position) {

        if (position >= 0) {

            // Scenes come first in the grid, devices after them
            if (position < scenes.size()) {

                if (scenes.size() > 0) {

                    Scene scene = scenes.get(position);

                    // The scene request goes to the gateway named by the scene's gatewayMac, with
                    // the scene key passed separately to ApiClient.
                    String action = "http://" + scene.gatewayMac + "/api/scenes/";
                    Toast.makeText(k(), R.string.sceneInProgress, Toast.LENGTH_SHORT).show();

                    ApiClient.INSTANCE.sendSceneAction(action, scene.key);
                }

            } else {

                // Subtracting scenes.size() turns the grid position into a device index; the
                // bounds check ignores positions past the last device.
                if (devices.size() > 0 && (position - scenes.size()) < devices.size()) {
                    Device2 device = devices.get(position - scenes.size());

                    // Same order of cases as onItemClick, but the device comes from the list by
                    // position instead of from a view tag.
                    if (k() instanceof ActivityRoomMain
                            && ((ActivityRoomMain) k()).disconnectedRooms.size() > 0
                            && ((ActivityRoomMain) k()).disconnectedRooms.contains(device.sourceId)) {
                        Toast.makeText(k(), R.string.currentElanDisconnected, Toast.LENGTH_SHORT).show();
                    } else if (k() instanceof ActivityMain
                            && ((ActivityMain) k()).disconnectedNames.size() > 0
                            && ((ActivityMain) k()).disconnectedNames.contains(device.sourceId)) {
                        Toast.makeText(k(), R.string.currentElanDisconnected, Toast.LENGTH_SHORT).show();
                    } else if (device.type.equals("IR")) {

                        a(new Intent(k(), ActivityIRController.class)
                                .putExtra("device", device)
                                .putExtra("config", false));

                    } else if (Device2.getCommandType(device) == Device2.DeviceType.gate ||
                            Device2.getCommandType(device) == Device2.DeviceType.heatCollArea ||
                            Device2.getCommandType(device) == Device2.DeviceType.heatThermoVentil) {

                        if (Application.isTablet()) {

                            ((ActivityMainTablet) k()).openDeviceDetail(device.deviceId, null);

                        } else {

                            a(new Intent(k(), ActivityActionDevices.class)
                                    .putExtra("deviceId", device.deviceId));
                        }

                    } else {

                        if (device.icon == Device2.DeviceIcon.parkingSensor) {

                        } else {
                            Device2.sendAction(device);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemLongClick2(View view, int position) {

        if (position >= 0) {

            // Positions below scenes.size() are scenes, and a long press on a scene does nothing.
            if (position >= scenes.size()) {


                if (devices.size() > 0 && (position - scenes.size()) < devices.size()) {

                    Device2 device = devices.get(position - scenes.size());

                    if (k() instanceof ActivityRoomMain
                            && ((ActivityRoomMain) k()).disconnectedRooms.size() > 0
                            && ((ActivityRoomMain) k()).disconnectedRooms.contains(device.sourceId)) {
                        Toast.makeText(k(), R.string.currentElanDisconnected, Toast.LENGTH_SHORT).show();
                    } else if (k() instanceof ActivityMain
                            && ((ActivityMain) k()).disconnectedNames.size() > 0
                            && ((ActivityMain) k()).disconnectedNames.contains(device.sourceId)) {
                        Toast.makeText(k(), R.string.currentElanDisconnected, Toast.LENGTH_SHORT).show();
                    } else if (!(Device2.getCommandType(device)).equals(Device2.DeviceType.safeon) &&
                            device.icon != Device2.DeviceIcon.parkingSensor) {

                        if (Application.isTablet()) {

                            ((ActivityMainTablet) k()).openDeviceDetail(device.deviceId, null);

                        } else {

                            a(new Intent(k(), ActivityActionDevices.class)
                                    .putExtra("deviceId", device.deviceId));
                        }
                    }
                }
            }
        }
    }

    /**
     * True from an accepted ACTION_DOWN on a bool device until ACTION_UP or ACTION_CANCEL; while
     * set, readDevices defers the adapter refresh so the held item is not rebuilt under the
     * finger.
     */
    private boolean touchActive = false;

    @Override
    public void onItemTouch(View view, MotionEvent event, int position) {

        Log.d("onTouch", "Event> " + event.getAction() + " Position> " + position);

        if (position >= 0) {

            if (position >= scenes.size()) {

                if (devices.size() > 0 && (position - scenes.size()) < devices.size()) {
                    Device2 device = devices.get(position - scenes.size());

                    // Press-and-hold applies only to bool devices; all other types are left to the
                    // click callbacks.
                    if ((Device2.getCommandType(device)).equals(Device2.DeviceType.bool)) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            // Release a lock left over for more than 10 seconds
                            if (PrefsStore.INSTANCE.getLong("deviceInActionLastTime") + 10000 < Calendar.getInstance().getTimeInMillis())
                                PrefsStore.INSTANCE.setBoolean("deviceInAction", false);

                            if (!PrefsStore.INSTANCE.getBoolean("deviceInAction")) {
                                PrefsStore.INSTANCE.setLong("deviceInActionLastTime", Calendar.getInstance().getTimeInMillis());
                                PrefsStore.INSTANCE.setBoolean("deviceInAction", true);
                                // Stamps the time and takes the lock before sending, then sends
                                // the "on" action with the flag true to mark the press start.
                                ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[] {device.getActionByType(CameraParam.ParamAction.on)}, true);

                                touchActive = true;
                            } else {
                                // Duration 1 equals Toast.LENGTH_LONG; the press is refused while
                                // the lock is held and younger than 10 seconds.
                                Toast.makeText(Application.getInstance().getApplicationContext(), Application.getInstance().getString(R.string.deviceInProgress), 1).show();
                            }

                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                            // On release the same "on" action is sent with the flag false to mark
                            // the press end, then any refresh deferred by readDevices runs; this
                            // method does not clear the lock itself, so inside this code it lapses
                            // only by the 10-second check.
                            ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByType(CameraParam.ParamAction.on)}, false);
                            touchActive = false;
                            if (pendingReload) {
                                pendingReload = false;
                                adapter.c();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Set by readDevices when its refresh was deferred during a hold, and cleared whenever that
     * refresh finally runs.
     */
    private boolean pendingReload = false;

    /**
     * Required by StateListener, which the adapter receives through setOnScrollStateListener; both
     * hooks do nothing here.
     */
    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }
}
