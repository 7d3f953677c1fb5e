/*
 * Edits one device record, new or existing, and posts it to the controller it belongs to. In guide
 * mode it can also place the device in a room. The form fields and pickers write straight into the
 * shared device model and the hex address string. The save button runs name and field validation,
 * then saveDevice sends a POST; on success, sendConfiguration may start RequestService to reload
 * configuration. A "loadingFinished" broadcast drives onNavigateBack; the receiver is registered
 * when a save starts and unregistered in onPause. onNavigateBack posts the chosen room with the
 * new device added, if a room was picked in guide mode, then leaves after a finishing dialog, and
 * the finishing flag keeps that exit from being scheduled twice.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.applicationGuide.ActivityApplicationGuide;
import com.soldatra.clicksmartapp.callback.ActionCallback;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DeviceLimits;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.device_schedule.ActivityDeviceSettings;
import com.soldatra.clicksmartapp.heating.HeatTempPicker;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.GeoPoint;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.DeviceTypeTable;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.ProductTypes;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceContract;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click handler, Volley success and error listener, and picker dispatcher, so
 * every result comes back into the same device model and view fields.
 */
public class AddDeviceFragment extends Fragment implements View.OnClickListener, Response.ErrorListener, Response.Listener, ActionCallback, ActionDispatcher {

    /**
     * The model being edited: text watchers and picker callbacks overwrite its name, type, icon,
     * sourceId and offset in place, and saveDevice serializes this same object.
     */
    private Device2 device;
    /**
     * Address as typed, in hexadecimal; saveDevice parses it with radix 16, so "FF" is sent as
     * 255.
     */
    private String address;
    private String[] actors;
    private String[] iconTypes;
    /**
     * Room picked in guide mode; it is set to null again once the room POST succeeds.
     */
    private Room room;
    /**
     * GeoPoint rows for all room-device links, loaded in onCreateView; saveRoom uses them to
     * attach coordinates and dispatch uses them to collect a room's existing devices.
     */
    private List<GeoPoint> devicePositions;
    /**
     * Captured in onCreate so the delayed navigation in onNavigateBack has a context to start
     * from.
     */
    private Activity activity;

    /**
     * Devices sent with the room: rebuilt when a room is picked, then onNavigateBack appends the
     * saved device.
     */
    private List<Device2> roomDevices;

    private TextView actorView, typeView, elanView, roomView, tempOffsetView;
    private ImageView iconView;

    /**
     * Set to false in onCreate when the incoming device already has a name; only new devices are
     * blocked by the hard per-controller limit in validateFields.
     */
    private boolean isNewDevice = true;
    private boolean fromGuide = false;

    private PlayerListener hostActivity;


    /**
     * Set once the delayed exit is scheduled; it stops onNavigateBack from scheduling it again and
     * stops the receiver from dismissing the finishing dialog.
     */
    private boolean finishing = false;
    /**
     * Registered in saveDevice and saveRoom for the "loadingFinished" action; each delivery closes
     * the wait dialog unless the exit has already started, then moves on through onNavigateBack.
     */
    private BroadcastReceiver loadingFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!finishing) {
                DialogManager.INSTANCE.dismissDialog();
            }
            AddDeviceFragment.this.onNavigateBack();
        }
    };

    /**
     * Success of the device POST; the body is passed on, but sendConfiguration does not read it.
     */
    @Override
    public void onResponse(Object response) {
        sendConfiguration((JSONObject) response);
    }


    /**
     * Only the device goes into the arguments; onCreate casts it back and reads its fields, so it
     * must be present.
     */
    public static AddDeviceFragment newInstance(Device2 device) {
        AddDeviceFragment addDeviceFragment = new AddDeviceFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device", device);
        addDeviceFragment.setArguments(bundle);
        return addDeviceFragment;
    }

    /**
     * Created here so dispatch and onNavigateBack can use the list before any room is chosen.
     */
    public AddDeviceFragment() {
        roomDevices = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Guide mode stays off unless the arguments carry the key.
        if (getArguments().containsKey("fromGuide")) {
            fromGuide = getArguments().getBoolean("fromGuide");
        }
        device = (Device2) getArguments().getSerializable("device");
        actors = ProductTypes.getAllNames();
        iconTypes = DeviceTypeTable.getAllNames();
        // A device that arrives with a name is treated as an existing one.
        if (device.name != null) {
            isNewDevice = false;
        }
        if (device.address != null) {
            // The stored address is decimal text, shown as uppercase hex: "255" becomes "FF", and
            // saveDevice converts it back.
            address = Integer.toHexString(Integer.valueOf(device.address)).toUpperCase(Locale.getDefault());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // hostActivity stays null when the host does not implement PlayerListener.
        if (activity instanceof PlayerListener) {
            hostActivity = (PlayerListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The layout follows the white theme preference; the code below looks up the same view ids
        // in either layout.
        if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
            view = inflater.inflate(R.layout.white_fragment_device_add, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_device_add, container, false);
        }

        devicePositions = RoomDeviceContract.getAllRoomDevices();

        // Guide mode swaps the plain save button for the guide one and reveals room selection.
        if (fromGuide) {
            view.findViewById(R.id.titleFromGuide).setVisibility(View.VISIBLE);
            view.findViewById(R.id.saveFromGuide).setVisibility(View.VISIBLE);
            view.findViewById(R.id.selectRoomLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.saveFromGuide).setOnClickListener(this);
            view.findViewById(R.id.save).setVisibility(View.GONE);
        }

        EditText name = (EditText) view.findViewById(R.id.deviceName);
        name.setText(device.name);
        // Every edit goes straight into device.name, so validation and save see the latest text
        // without reading the view.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                device.name = editable.toString();
            }
        });
        EditText addressView = (EditText) view.findViewById(R.id.deviceAddress);
        addressView.setText(address);
        addressView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                address = editable.toString();
            }
        });
        actorView = (TextView) view.findViewById(R.id.deviceActor);
        actorView.setOnClickListener(this);
        tempOffsetView = (TextView) view.findViewById(R.id.temp_offset);
        tempOffsetView.setOnClickListener(this);
        // One decimal in the default locale, the same format the offset picker writes back.
        tempOffsetView.setText(String.format("%.1f", device.offset));
        typeView = (TextView) view.findViewById(R.id.deviceType);
        iconView = (ImageView) view.findViewById(R.id.deviceTypeImg);
        view.findViewById(R.id.deviceIcon).setOnClickListener(this);
        elanView = (TextView) view.findViewById(R.id.selectElan);
        elanView.setOnClickListener(this);
        // A device that already has an id cannot be moved to another controller here; the
        // controller picker is greyed out and disabled.
        if (device.deviceId != null) {
            elanView.setTextColor(Color.GRAY);
            elanView.setEnabled(false);
        }
        view.findViewById(R.id.save).setOnClickListener(this);

        if (device.type != null) {
            actorView.setText(device.type);
            // The offset row is shown only for types accepted by isRfDevice; dispatch toggles it
            // again when the type changes.
            if (isRfDevice(device.type)) {
                view.findViewById(R.id.offset).setVisibility(View.VISIBLE);
            }
        }
        if (device.sourceId != null) {
            elanView.setText(device.sourceId);
        }
        if (device.icon != null) {
            typeView.setText(ResourceHelper.getDeviceName(device.icon));
            iconView.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[0]);
            iconView.setVisibility(View.VISIBLE);
        }

        roomView = (TextView) view.findViewById(R.id.selectRoom);
        roomView.setOnClickListener(this);


        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
        DialogManager.INSTANCE.dismissDialog();
        // The receiver is registered only once a save starts, so unregistering it before that
        // throws IllegalArgumentException, which is ignored here.
        try {
            getActivity().unregisterReceiver(loadingFinishedReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    // Product types that take a temperature offset.
    private boolean isRfDevice(String type) {
        return type.contains("RFSTI") || type.contains("RFTI") || type.contains("RFTC") || type.contains("RFATV");
    }

    /**
     * Rejects an empty name, and any name that matches another stored device case-insensitively. A
     * record with the same id is skipped, so an edited device keeps its own name. For a new device
     * deviceId is null, equals returns false, and so any name match rejects.
     */
    private boolean validateName() {
        if (!TextUtils.isEmpty(device.name)) {
            for (Device2 existing : DeviceContract.getAllDevices(Application.getAppContentResolver())) {
                if (existing.name.equalsIgnoreCase(device.name) && !existing.deviceId.equals(device.deviceId)) {
                    Toast.makeText(getActivity(), R.string.nameExist, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        } else {
            Toast.makeText(getActivity(), R.string.deviceErrorName, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Checks run in a fixed order and only the first failure's toast appears: address, controller,
     * icon, product type, then the hard limit. The hard limit on the controller's device count
     * applies only to new devices, and that branch falls through to return false. After that the
     * address must parse as hex ("1A" passes, "G1" fails). Reaching the soft maximum only warns
     * and still returns true.
     */
    private boolean validateFields() {
        if (TextUtils.isEmpty(address)) {
            Toast.makeText(getActivity(), R.string.deviceErrorAddress, Toast.LENGTH_SHORT).show();
            return false;
        } else if (device.sourceId == null) {
            Toast.makeText(getActivity(), R.string.pleaseSelectElan, Toast.LENGTH_SHORT).show();
            return false;
        } else if (device.icon == null) {
            Toast.makeText(getActivity(), R.string.device_error_no_device_type, Toast.LENGTH_SHORT).show();
            return false;
        } else if (device.type == null) {
            Toast.makeText(getActivity(), R.string.deviceErrorType, Toast.LENGTH_SHORT).show();
            return false;
        } else if (DeviceContract.getDevicesByElanIp(device.sourceId).length >= DeviceLimits.getActorsExtreme() && isNewDevice) {
            Toast.makeText(getActivity(), getString(R.string.extremeDevices, "" + DeviceLimits.getActorsExtreme()), Toast.LENGTH_SHORT).show();
        } else {
            try {
                Integer.parseInt(address, 16);
                if (DeviceContract.getDevicesByElanIp(device.sourceId).length >= DeviceLimits.getActorsMax()) {
                    Toast.makeText(getActivity(), getString(R.string.maxDevices, "" + DeviceLimits.getActorsMax()), Toast.LENGTH_LONG).show();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.deviceErrorAddress, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the wait dialog and registers the receiver before sending, so the receiver is in place
     * for the completion broadcast. The body carries the id only when editing, the device info
     * with the address converted from hex, and the offset only for offset-taking types. The
     * request goes to the selected controller's host:port, and this fragment handles both
     * outcomes.
     */
    private void saveDevice(Device2 device) {
        DialogManager.INSTANCE.showDialogCancelable(R.string.addDeviceDialog, getFragmentManager(), "waitDialog", false);
        getActivity().registerReceiver(loadingFinishedReceiver, new IntentFilter("loadingFinished"));
        try {
            JSONObject data = new JSONObject();
            JSONObject jsonDevice = new JSONObject();
            if (device.deviceId != null) {
                data.put("id", device.deviceId);
            }
            JSONObject jso = new JSONObject();
            jso.put("address", Integer.parseInt(address, 16));
            jso.put("label", device.name);
            jso.put("type", device.icon.getLabel());
            jso.put("product type", device.type);
            data.put("device info", jso);
            if (isRfDevice(device.type)) {
                data.put("offset", device.offset);
            }
            String url = "http://" + device.sourceId + "/api/devices";
            ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, data, url, this, this);
        } catch (JSONException e) {
            // A JSON build failure is reported the same way as a network error.
            AddDeviceFragment.this.onErrorResponse(null);
        }
    }

    /**
     * Posts the room with its full device map, skipping null entries. A device found in
     * devicePositions gets [latitude, longitude] coordinates, keyed by the id found through that
     * position's updatedAt; List.contains matches it through the device's own equals. Any other
     * device is sent with null coordinates under its own id. The receiver is registered again
     * here.
     */
    public void saveRoom(Room room, final List<Device2> devices) {
        DialogManager.INSTANCE.showDialog(R.string.addRoomDialog, getFragmentManager(), "waitDialog");
        getActivity().registerReceiver(loadingFinishedReceiver, new IntentFilter("loadingFinished"));
        JSONObject data = new JSONObject();
        JSONObject roomObject = new JSONObject();
        final String url;
        try {
            data.put("id", room.key);
            roomObject.put("label", room.label);
            roomObject.put("type", room.type.getLabel());
            data.put("room info", roomObject);
            // A room without a floorplan sends an explicit JSON null rather than leaving the key
            // out.
            if (room.floorplanImage == null) {
                data.put("floorplan", JSONObject.NULL);
            } else {
                data.put("floorplan", room.floorplanImage);
            }
            JSONObject devs = new JSONObject();
            for (Device2 d : devices) {
                if (d != null) {
                    if (devicePositions.contains(d)) {
                        JSONArray coordinates = new JSONArray();
                        JSONObject coord = new JSONObject();
                        coordinates.put(devicePositions.get(devicePositions.indexOf(d)).latitude);
                        coordinates.put(devicePositions.get(devicePositions.indexOf(d)).longitude);
                        coord.put("coordinates", coordinates);
                        devs.put(DeviceContract.findById(devicePositions.get(devicePositions.indexOf(d)).updatedAt).deviceId, coord);
                    } else {
                        JSONObject coord = new JSONObject();
                        coord.put("coordinates", JSONObject.NULL);
                        devs.put(d.deviceId, coord);
                    }
                }
            }
            data.put("devices", devs);
            // The room is posted to the controller named by its owner id.
            url = "http://" + room.ownerId + "/api/rooms";
            ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, data, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    resetRoom((JSONObject) response);
                }

                public void resetRoom(JSONObject response) {
                    // Clearing the room stops onNavigateBack from posting the room again on a later
                    // "loadingFinished" broadcast.
                    AddDeviceFragment.this.room = null;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DialogManager.INSTANCE.dismissDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            DialogManager.INSTANCE.dismissDialog();
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.cannotAddRoom, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * The response is not read. When the websocket is not connected, RequestService is started to
     * fetch configuration from the same controller's devices endpoint; when it is connected,
     * nothing happens here.
     */
    public void sendConfiguration(JSONObject response) {
        Log.e(this.getClass().toString(), "Send");
        if (!PrefsStore.INSTANCE.getBoolean("IS_WEBSOCKET_CONNECTED")) {
            Intent intent = new Intent(getActivity(), RequestService.class);
            intent.putExtra("requestType", RequestService.RequestType.configuration);
            intent.putExtra("url", "http://" + device.sourceId + "/api/devices");
            getActivity().startService(intent);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DialogManager.INSTANCE.dismissDialog();
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.cannotAddDevice, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        String[] items = null;
        PickerDialogFragment pickerDialogFragment;
        switch (view.getId()) {
            case R.id.save:
            case R.id.saveFromGuide:
                this.onPrimaryAction();
                break;
            case R.id.deviceIcon:
                pickerDialogFragment = PickerDialogFragment.newInstance(iconTypes, ActionDispatcher.ActionField.iconType);
                pickerDialogFragment.setListener((ActionDispatcher) this);
                pickerDialogFragment.show(getFragmentManager(), "picker");
                break;
            case R.id.deviceActor:
                pickerDialogFragment = PickerDialogFragment.newInstance(actors, ActionDispatcher.ActionField.actor);
                pickerDialogFragment.setListener((ActionDispatcher) this);
                pickerDialogFragment.show(getFragmentManager(), "picker");
                break;
            case R.id.selectElan:

                // Only controllers of type "rf" are offered; each item is "ip:port", and that
                // exact string becomes device.sourceId and the host part of the POST URL.
                List<Device3> devices = ElanTable.getSelectedDevicesByElanType("rf");
                items = new String[devices.size()];
                for (int i = 0; i < devices.size(); i++) {
                    items[i] = devices.get(i).ip + ":" + devices.get(i).port;
                }
                pickerDialogFragment = PickerDialogFragment.newInstance(items, ActionDispatcher.ActionField.elanList);
                pickerDialogFragment.setListener((ActionDispatcher) this);
                pickerDialogFragment.show(getChildFragmentManager(), "picker");
                break;
            case R.id.temp_offset:
                showTempPicker(tempOffsetView);
                break;
            case R.id.selectRoom:
                // Rooms are listed per controller, so a controller must be picked first.
                if (!TextUtils.isEmpty(device.sourceId)) {
                    List<Room> rooms = RoomContract.getRoomsByElanIp(device.sourceId);
                    items = new String[rooms.size()];
                    for (int i = 0; i < rooms.size(); i++) {
                        // Items read "roomKey;sourceId"; dispatch splits on ';' and keeps only the
                        // key.
                        items[i] = rooms.get(i).key + ";" + device.sourceId;
                    }
                    pickerDialogFragment = PickerDialogFragment.newInstance(items, ActionField.findRooms);
                    pickerDialogFragment.setListener((ActionDispatcher) this);
                    pickerDialogFragment.show(getChildFragmentManager(), "picker");

                } else {
                    Toast.makeText(getActivity(), R.string.pleaseSelectElan, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Applies a picker choice to the device model and to the matching view.
     */
    @Override
    public void dispatch(ActionField actionField, Object attr) {
        switch (actionField) {
            case actor:
                device.type = (String) attr;
                actorView.setText(device.type);
                // Switching type can hide the offset row; device.offset keeps its value, but
                // saveDevice sends it only for offset-taking types.
                if (isRfDevice(device.type)) {
                    getView().findViewById(R.id.offset).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.offset).setVisibility(View.GONE);
                }
                break;
            case iconType:
                device.icon = Device2.DeviceIcon.fromLabel((String) attr);
                typeView.setText(ResourceHelper.getDeviceName(device.icon));
                iconView.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[0]);
                iconView.setVisibility(View.VISIBLE);
                break;
            case elanList:
                device.sourceId = (String) attr;
                elanView.setText((String) attr);
                break;
            case findRooms:
                if (attr != null) {
                    // If no room matches the key, room becomes null and roomDevices keeps its
                    // previous contents.
                    room = RoomContract.getRoomByServerId(((String) attr).split(";")[0]);
                    if (room != null) {
                        roomView.setText(room.label);
                        roomDevices.clear();
                        // roomDevices is rebuilt from the positions whose name2 equals the room
                        // key, with each device looked up by the position's deviceId.
                        for (GeoPoint dp : devicePositions) {
                            if (dp.name2.equals(room.key)) {
                                roomDevices.add(DeviceContract.findByServerId(dp.deviceId));
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void dispatchAll(ActionField field, Object... values) {

    }

    /**
     * Runs on each "loadingFinished" broadcast. In guide mode with a room chosen, the just-saved
     * device is found by its name and, if found, appended and the room posted. After that, unless
     * the exit is already under way, the finishing dialog is shown and the screen is left.
     */
    @Override
    public void onNavigateBack() {
        if (fromGuide && room != null) {
            Device2 device2 = DeviceContract.findByName(device.name);
            if (device2 != null) {
                roomDevices.add(device2);
                saveRoom(room, roomDevices);
            }
        }
        if (!finishing) {
            DialogManager.INSTANCE.showDialogCancelable(R.string.finishing, getFragmentManager(), "finishDialog", false);
            // When attached, leaving waits three seconds behind the finishing dialog, and the flag
            // is set so later broadcasts do not schedule it again. The delayed task checks isAdded
            // again because the fragment may be detached by then.
            if (activity != null && isAdded()) {
                Log.e(this.getClass().toString(), "finishDialogIf");
                finishing = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.INSTANCE.dismissDialog();
                        if (!isAdded()) {
                            return;
                        }
                        if (fromGuide) {
                            ((ActivityApplicationGuide) getActivity()).openWelcomeFragment();
                        } else {
                            // With CLEAR_TOP, a device settings activity already in the task is
                            // brought back and the activities above it are closed.
                            startActivity(new Intent(activity, ActivityDeviceSettings.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }

                    }
                }, TimeUnit.SECONDS.toMillis(3));

            } else {
                // Not attached: nothing is scheduled and finishing stays false, so navigation is
                // attempted at once.
                Log.e(this.getClass().toString(), "finishDialogElse");
                DialogManager.INSTANCE.dismissDialog();
                if (fromGuide) {
                    ((ActivityApplicationGuide) getActivity()).openWelcomeFragment();
                } else {
                    startActivity(new Intent(getActivity(), ActivityDeviceSettings.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
        }
    }

    @Override
    public void onPrimaryAction() {
        // The name is checked first, and && stops there, so only one error toast appears.
        if (validateName() && validateFields()) {
            try {
                saveDevice(device);
            } catch (NullPointerException e) {
                e.printStackTrace();
                AddDeviceFragment.this.onErrorResponse(null);
            }
        }
    }

    /**
     * Edits the offset in a dialog. The picker starts at the current offset and is bounded by the
     * DeviceLimits offset range. Only OK writes back, updating device.offset and the target text
     * with one decimal; cancel leaves both unchanged.
     */
    private void showTempPicker(final TextView target) {
        final HeatTempPicker picker = (HeatTempPicker) LayoutInflater.from(getActivity()).inflate(R.layout.heat_temp_picker, null);

        picker.setTemperature(device.offset);
        picker.setMaxTemp(DeviceLimits.getHeatCoolOffsetMax());
        picker.setMinTemp(DeviceLimits.getHeatCoolOffsetMin());
        picker.setMaxLength(3);

        new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setTitle(R.string.temp_schedule_pick_temperature)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        device.offset = picker.getTemperature();
                        target.setText(String.format("%.1f", device.offset));
                    }
                })
                .show();
    }
}
