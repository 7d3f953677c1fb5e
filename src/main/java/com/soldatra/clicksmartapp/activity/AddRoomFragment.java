/*
 * Creates or edits a room and saves it to the owning controller. The Room and a guide flag arrive
 * in a bundle; the screen shows the room's label, type icon, owner host and floorplan, and picker
 * choices come back through dispatch and change the room in place. A cursor loader keyed on the
 * room's key fills mDevices with each device's coordinates. addRoom posts these with the label,
 * type and floorplan token to /api/rooms on the shown owner host, while a "loadingFinished"
 * broadcast receiver waits to trigger onNavigateBack. A successful response may start
 * RequestService; an error toasts and unregisters the receiver.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.z;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.applicationGuide.ActivityApplicationGuide;
import com.soldatra.clicksmartapp.callback.ActionCallback;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.callback.ActionDispatcher.ActionField;
import com.soldatra.clicksmartapp.common.BitmapCache;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.AccountInfo;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.GeoPoint;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.FloorPlans;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceContract;
import com.soldatra.clicksmartapp.provider.RoomTypeContract;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddRoomFragment extends android.support.v4.b.m implements z.a_2<Cursor>, View.OnClickListener,
        Response.ErrorListener, Response.Listener, ActionCallback, ActionDispatcher {

    /**
     * The room being edited. The text watcher and dispatch write label, type and ownerId straight
     * into it, and addRoom posts this same object, so no copy step is needed before saving.
     */
    private Room mNewRoom;
    /**
     * Every floorplan from FloorPlans. Each entry's token is matched against the room's
     * floorplanImage and against picker choices, and its email field is used as the image URL.
     */
    private AccountInfo[] mFloorplans;
    /**
     * The chosen floorplan. While it is null, the screen shows no floorplan and addRoom sends JSON
     * null for "floorplan".
     */
    private AccountInfo mFloorplan;
    private TextView mFloorplanText;
    private TextView mElanText;
    private ImageView mRoomTypeImage;
    private String[] mRoomTypes;
    private ImageLoader mImageLoader;
    private NetworkImageView mFloorplanImage;
    /**
     * Filled by the loader callback with deviceId → coordinates. It stays null until the first
     * load, and then addRoom sends an empty object instead.
     */
    private JSONObject mDevices;
    private Activity mActivity;
    private boolean mIsFromGuide = false;
    /**
     * Set once the delayed navigation is scheduled. Later calls to onNavigateBack then do nothing,
     * and the receiver leaves the finishing dialog for the scheduled runnable to close.
     */
    private boolean mIsFinishing = false;

    /**
     * Stores the room under "room" and the flag under "fromGuide". a(Bundle) reads these same keys
     * back from j(), so the key strings on both sides must match.
     */
    public static AddRoomFragment newInstance(Room room, boolean isFromGuide) {
        AddRoomFragment roomAddFragment = new AddRoomFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("room", room);
        arguments.putBoolean("fromGuide", isFromGuide);
        roomAddFragment.g(arguments);
        return roomAddFragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        mActivity = k();
        // The flag stays false when the bundle has no "fromGuide" entry.
        if (j().containsKey("fromGuide"))
            mIsFromGuide = j().getBoolean("fromGuide");
        mImageLoader = new ImageLoader(ApiClient.INSTANCE.queue, new BitmapCache(3));
        mRoomTypes = RoomTypeContract.getRoomTypeNames();
        // The room must be non-null, because the next check reads its floorplanImage.
        mNewRoom = (Room) j().getSerializable("room");
        mFloorplans = FloorPlans.getAllFloorPlans();
        // When the room has no floorplan image, mFloorplan stays null and the floorplan search is
        // skipped.
        if (mNewRoom.floorplanImage == null)
            return;
        // The first floorplan whose token equals floorplanImage wins. If none match, mFloorplan
        // stays null.
        for (AccountInfo floorplan : mFloorplans) {
            if (floorplan.token.equals(mNewRoom.floorplanImage)) {
                mFloorplan = floorplan;
                break;
            }
        }
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;
        // The enableWhite preference chooses between two layouts. Both layouts must contain every
        // view id looked up below.
        if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite)))
            fragmentView = inflater.inflate(R.layout.white_fragment_room_add, container, false);
        else
            fragmentView = inflater.inflate(R.layout.fragment_room_add, container, false);
        // If we are called from startup guide, adjust UI accordingly
        if (mIsFromGuide) {
            // In guide mode the standard save button is hidden and saveFromGuide is shown instead.
            // Both buttons lead to onClick.
            fragmentView.findViewById(R.id.titleFromGuide).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.saveFromGuide).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.saveFromGuide).setOnClickListener(this);
            fragmentView.findViewById(R.id.save).setVisibility(View.GONE);
        }
        ((Button)fragmentView.findViewById(R.id.save)).setOnClickListener(this);
        EditText titleEditText = (EditText) fragmentView.findViewById(R.id.roomName);
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is copied into the room's label. validateRoom and addRoom therefore
                // read the live text without touching the view.
                mNewRoom.label = s.toString();
            }
        });
        mFloorplanText = (TextView) fragmentView.findViewById(R.id.roomFloorplanTxt);
        mFloorplanText.setOnClickListener(this);
        mRoomTypeImage = (ImageView) fragmentView.findViewById(R.id.roomTypeTxt);
        mRoomTypeImage.setOnClickListener(this);
        mElanText = (TextView) fragmentView.findViewById(R.id.selectElan);
        mElanText.setOnClickListener(this);
        // A room that already has a key keeps its owner. The owner text is greyed out and
        // disabled, so the elan picker cannot open.
        if (mNewRoom.key != null) {
            mElanText.setTextColor(Color.GRAY);
            mElanText.setEnabled(false);
        }
        mFloorplanImage = (NetworkImageView) fragmentView.findViewById(R.id.roomFloorplan);
        // If we are called for modify
        if (mNewRoom != null) {
            titleEditText.setText(mNewRoom.label);
            // A missing type falls back to misc. This gives getRoomIcons a value, and the later
            // type.getLabel() call in addRoom never meets null.
            if (mNewRoom.type == null)
                mNewRoom.type = Room.RoomType.misc;
            mRoomTypeImage.setImageDrawable(l().getDrawable(ResourceHelper.getRoomIcons(mNewRoom.type)[1]));
            // ownerId is shown as the owner text. addRoom builds its URL from this text, while
            // sendConfiguration builds its URL from ownerId.
            mElanText.setText(mNewRoom.ownerId);
            if (mFloorplan != null) {
                mFloorplanText.setText(mFloorplan.token);
                mFloorplanImage.setImageUrl(mFloorplan.email, mImageLoader);
            }
        }
        return fragmentView;
    }

    @Override
    public void u() {
        super.u();
        // Loader 0 is requested only when s().b(0) returns null. This keeps an existing
        // room-device load, and the mDevices it built, across repeated u() calls.
        android.support.v4.content.j loader = s().b(0);
        if (null == loader)
            s().a(0, null, this);
    }

    @Override
    public void v() {
        super.v();
        DialogManager.INSTANCE.dismissDialog();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example when no save was attempted. That case is ignored.
        try {
            k().unregisterReceiver(loadingReceiver);
        } catch (IllegalArgumentException e) {
        }
        s().a(0);
    }

    /**
     * Returns true when the room must not be saved, after showing a toast. Example: an existing
     * "Kitchen" with key k1 can be renamed "kitchen" while editing k1, but a new room (key null)
     * named "KITCHEN" is rejected, because the comparison ignores case and a null key never equals
     * an existing key.
     */
    private boolean validateRoom() {
        if (TextUtils.isEmpty(mNewRoom.label)) {
            Toast.makeText(k(), R.string.hintForRoom, Toast.LENGTH_SHORT).show();
            return true;
        }
        List<Room> rooms = RoomContract.getAllRooms();
        for (Room room : rooms) {
            if (room.label.equalsIgnoreCase(mNewRoom.label) && !room.key.equals(mNewRoom.key)) {
                Toast.makeText(k(), R.string.nameExist, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        if (TextUtils.isEmpty(mNewRoom.ownerId) || mNewRoom.ownerId == null) {
            Toast.makeText(k(), R.string.pleaseSelectElan, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    // Process any click events
    @Override
    public void onClick(View view) {
        PickerDialogFragment pickerDialog;
        switch (view.getId()) {
            case R.id.save:
            case R.id.saveFromGuide:
                // Both save buttons go through onPrimaryAction, which validates and then posts.
                onPrimaryAction();
                break;
            case R.id.selectElan:
                // Only devices of elan type "rf" are offered, each shown as ip:port. The picked
                // string becomes the room's ownerId and the host part of the save URL.
                List<Device3> devices = ElanTable.getSelectedDevicesByElanType("rf");
                String[] deviceIps = new String[devices.size()];
                for (int i = 0; i < devices.size(); i++)
                    deviceIps[i] = devices.get(i).ip + ":" + devices.get(i).port;
                pickerDialog = PickerDialogFragment
                        .newInstance(deviceIps, ActionField.elanList);
                pickerDialog.setListener(this);
                pickerDialog.a(n(), "picker");
                break;
            case R.id.roomTypeTxt:
                pickerDialog = PickerDialogFragment
                        .newInstance(mRoomTypes, ActionField.roomType);
                pickerDialog.setListener(this);
                pickerDialog.a(m(), "picker");
                break;
            case R.id.roomFloorplanTxt:
                // The picker lists floorplan tokens in mFloorplans order. dispatch then maps the
                // picked token back to its AccountInfo.
                String[] floorplans = new String[mFloorplans.length];
                int i = 0;
                for (AccountInfo accountInfo : mFloorplans)
                    floorplans[i++] = accountInfo.token;
                pickerDialog = PickerDialogFragment.newInstance(floorplans, ActionField.floorplans);
                pickerDialog.setListener(this);
                pickerDialog.a(m(), "picker");
                break;
        }
    }

    @Override
    public void onResponse(Object response) {
        // Called after a successful POST. The response is cast to JSONObject, although
        // sendConfiguration does not read it.
        sendConfiguration((JSONObject) response);
    }

    @Override
    public void onNavigateBack() {
        // Once finishing has started, further calls are ignored, so navigation is scheduled only
        // once.
        if (!mIsFinishing) {
            DialogManager.INSTANCE.showDialogCancelable(R.string.finishing, m(), "finishDialog", false);
            // With an activity reference and o() true, navigation is delayed 3000 ms while the
            // finishing dialog shows. Otherwise the dialog is dismissed and navigation happens at
            // once.
            if ((mActivity != null) && (o())) {
                Log.e(this.getClass().toString(), "finishDialogIf");
                mIsFinishing = true;
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        DialogManager.INSTANCE.dismissDialog();
                        // Guide mode requires the host activity to be ActivityApplicationGuide,
                        // because the cast would fail otherwise.
                        if (mIsFromGuide)
                            ((ActivityApplicationGuide) k()).openSummaryFragment();
                        else
                            a(new Intent(mActivity, ActivityRoomSettings.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                };
                handler.postDelayed(runnable, 3000);
            } else {
                Log.e(this.getClass().toString(), "finishDialogElse");
                DialogManager.INSTANCE.dismissDialog();
                if (mIsFromGuide)
                    ((ActivityApplicationGuide) k()).openSummaryFragment();
                else
                    a(new Intent(k(), ActivityRoomSettings.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }

    @Override
    public void onPrimaryAction() {
        // addRoom runs only when validateRoom reports no problem (returns false).
        if (!validateRoom())
            addRoom(mNewRoom);
    }

    // Map PickerDialog choices to room properties
    @Override
    public void dispatch(ActionField field, Object data) {
        switch (field) {
            case floorplans:
                // The picked token is matched against mFloorplans. If nothing matches, mFloorplan
                // keeps its previous value.
                for (AccountInfo floorplan : mFloorplans) {
                    if (floorplan.token.equals(data)) {
                        mFloorplan = floorplan;
                        break;
                    }
                }
                mFloorplanText.setText(mFloorplan.token);
                mFloorplanImage.setImageUrl(mFloorplan.email, mImageLoader);
                break;
            case roomType:
                // Maps the picked type name back to the enum. The icon is element [1] of the array
                // getRoomIcons returns.
                mNewRoom.type = Room.RoomType.fromLabel((String) data);
                mRoomTypeImage.setImageDrawable(l().getDrawable(ResourceHelper.getRoomIcons(mNewRoom.type)[1]));
                break;
            case elanList:
                // The picked value is the ip:port string built in onClick. It is shown as the
                // owner text, which later becomes the POST host.
                mNewRoom.ownerId = (String) data;
                mElanText.setText((String) data);
                break;
        }

    }

    @Override
    public void dispatchAll(ActionField field, Object... data) {
    }

    // Sync room
    private void addRoom(Room room) {
        // The wait dialog is shown and the receiver is registered before the request is sent. This
        // way a "loadingFinished" broadcast arriving at any point afterwards can close the dialog
        // and navigate.
        DialogManager.INSTANCE.showDialog(R.string.addRoomDialog, m(), "waitDialog");
        k().registerReceiver(loadingReceiver, new IntentFilter(
                "loadingFinished"));
        try {
            // The body looks like {"id":"k1","room
            // info":{"label":"Kitchen","type":"<label>"},"floorplan":{"image":"<token>"},"devices":{"d1":{"coordinates":[lat,lng]}}}.
            // The "id" entry is left out for a room without a key.
            JSONObject json = new JSONObject();
            if (room.key != null)
                json.put("id", room.key);
            JSONObject roomInfo = new JSONObject();
            roomInfo.put("label", room.label);
            roomInfo.put("type", room.type.getLabel());
            json.put("room info", roomInfo);
            if (mFloorplan != null) {
                JSONObject floorplan = new JSONObject();
                floorplan.put("image", mFloorplan.token);
                json.put("floorplan", floorplan);
            } else
                json.put("floorplan", JSONObject.NULL);
            json.put("devices", mDevices == null ? new JSONObject() : mDevices);
            String url = "http://" + mElanText.getText().toString()
                    + "/api/rooms";
            ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, json, url, this, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DialogManager.INSTANCE.dismissDialog();
        // A 401 status shows the admin-privileges toast. Any other status, or a failure with no
        // network response, shows the generic cannot-add toast.
        if (error.networkResponse != null) {
            if (error.networkResponse.statusCode == 401)
                Toast.makeText(k(), R.string.adminPrivilegesRequired,
                        Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(k(), R.string.cannotAddRoom, Toast.LENGTH_SHORT)
                        .show();
        } else
            Toast.makeText(mActivity, R.string.cannotAddRoom, Toast.LENGTH_SHORT)
                    .show();
        // The receiver is unregistered so that a later broadcast does not navigate away after a
        // failed save. Any exception here is ignored.
        try {
            k().unregisterReceiver(loadingReceiver);
        } catch (Exception e) {
        }
    }

    /*
     * After the successful add of room, we start the requestService to get
     * the configuration when no websocket is connected
     */
    public void sendConfiguration(JSONObject json) {
        // RequestService is started only when the IS_WEBSOCKET_CONNECTED preference is false. It
        // receives the configuration request type and the rooms URL built from ownerId.
        if (!PrefsStore.INSTANCE.getBoolean("IS_WEBSOCKET_CONNECTED")) {
            Intent revervIntent = new Intent(k(), RequestService.class);
            revervIntent.putExtra("requestType",
                    RequestService.RequestType.configuration);
            revervIntent.putExtra("url", "http://" + mNewRoom.ownerId
                    + "/api/rooms");
            k().startService(revervIntent);
        }
    }

    @Override
    public android.support.v4.content.j<Cursor> a(int i, Bundle bundle) {
        // Rows are selected by the room's key, which is null for a room not yet saved.
        return RoomDeviceContract.getRoomDevicesLoader(k(), mNewRoom.key);
    }

    @Override
    public void a(
            android.support.v4.content.j<Cursor> v4CursorLoader,
            Cursor cursor) {
        // mDevices is replaced on each load, so the latest cursor wins. Each row becomes deviceId
        // → {"coordinates":[latitude, longitude]}, a repeated deviceId overwrites the earlier
        // entry, and an empty cursor leaves an empty object.
        mDevices = new JSONObject();
        try {
            if (cursor.moveToFirst())
                do {
                    GeoPoint position = RoomDeviceContract.readRoomDeviceSummary(cursor);
                        JSONArray coordinates = new JSONArray();
                        coordinates.put(position.latitude);
                        coordinates.put(position.longitude);
                        JSONObject json = new JSONObject();
                        json.put("coordinates", coordinates);
                        mDevices.put(position.deviceId, json);
                    }
                while (cursor.moveToNext());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is cleared here, so mDevices keeps the last loaded contents for a later save.
     */
    @Override
    public void a(
            android.support.v4.content.j<Cursor> v4CursorLoader) {
    }

    /**
     * Runs after the save completes. It dismisses the wait dialog unless finishing has already
     * started, then hands over to onNavigateBack for navigation.
     */
    private BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While finishing is under way, the dialog belongs to the delayed runnable, so it is
            // not dismissed here.
            if (!mIsFinishing)
                DialogManager.INSTANCE.dismissDialog();
            onNavigateBack();
        }
    };

}
