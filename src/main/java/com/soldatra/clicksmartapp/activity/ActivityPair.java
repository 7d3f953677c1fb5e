/*
 * Lets the user place a room's devices on a floor plan image and then posts the room, with those
 * positions, to the server at elanIp. onCreate reads the room and device ids from the intent.
 * Loader 0 fills the devices array and gives every device a zero position in the positions map.
 * When it finishes, the code hands id 1 to the loader manager, and loader 1's stored rows
 * overwrite positions for devices already in the map. The screen then either requests the floor
 * plan bitmap over Volley or, with no floor plan, lays the devices out in a grid on a black image.
 * The gallery or list and the PairImageView share selectedName and positions, so picking a device
 * in either highlights it in the other.
 */
package com.soldatra.clicksmartapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.AccountInfo;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.GeoPoint;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.FloorPlans;
import com.soldatra.clicksmartapp.provider.RoomDeviceContract;
import com.soldatra.clicksmartapp.view.PairImageView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPair extends ServiceActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, Response.ErrorListener,
        Response.Listener, PairImageView.OnDeviceSelectedListener {
    /**
     * Registered only between onResume and onPause. The loadingFinished broadcast dismisses the
     * wait dialog shown by saveRoom and closes the screen, so a successful save ends here rather
     * than in responseListener.
     */
    private BroadcastReceiver loadingFinishedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DialogManager.INSTANCE.dismissDialog();
            finish();
        }

    };
    /**
     * Holds whichever of the Gallery or the ListView the layout contains. onDeviceSelected uses it
     * to move the selection when a device is tapped on the image.
     */
    private AdapterView<?> adapterView;
    private AccountInfo floorplan;
    private String roomName, serverId, elanIp;
    private Room.RoomType roomType;
    private PairImageView pairImage;
    /**
     * Filled by loader 0 in cursor order. It starts empty so the adapter reports zero items before
     * loading.
     */
    private Device2[] devices;
    private DeviceAdapter adapter;
    /**
     * Keyed by deviceId in insertion order, which is the loader 0 cursor order. onDeviceSelected
     * counts along that order to find an adapter index, and the grid layout walks it.
     */
    private LinkedHashMap<String, DevicePosition> positions;
    /**
     * The deviceId of the highlighted device, or null when none is selected. DeviceAdapter.getView
     * reads it.
     */
    private String selectedName;
    private TextView pairText;

    /**
     * Success listener for the save POST. The wait dialog is dismissed by the loadingFinished
     * receiver instead of here.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            handleResponse(response);
        }

        public void handleResponse(JSONObject response) {
            // The response body is not used
        }
    };

    /**
     * Volley success callback for the ImageRequest in requestFloorplan, which passes this activity
     * as its listener, so obj is the decoded floor plan bitmap.
     */
    @Override
    public void onResponse(Object obj) {
        setFloorplan((Bitmap) obj);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);
        pairImage = (PairImageView) findViewById(R.id.pairImage);
        pairImage.setOnDeviceSelectedListener(this);
        // Null when no floor plan of that name is found. That switches the screen to the blank
        // black image and to the grid layout in onLoadFinished.
        floorplan = FloorPlans.findByName(getIntent().getStringExtra("floorplan"));
        roomName = getIntent().getStringExtra("name");
        roomType = (Room.RoomType) getIntent().getSerializableExtra("type");
        serverId = getIntent().getStringExtra("serverId");
        elanIp = getIntent().getStringExtra("elanIp");
        devices = new Device2[0];
        adapter = new DeviceAdapter(this);
        positions = new LinkedHashMap<String, DevicePosition>();
        pairText = (TextView) findViewById(R.id.pairTxt);

        // Without a floor plan the hint text is removed and portrait is locked, because the blank
        // image is never replaced by setFloorplan.
        if (floorplan == null) {
            pairText.setVisibility(View.GONE);
            showBlankFloorplan();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Gallery gallery = (Gallery) findViewById(R.id.pairGallery);
        ListView list = (ListView) findViewById(R.id.pairList);
        // Each layout provides one of the two views, and the lookup for the other returns null.
        if (gallery != null) {
            gallery.setAdapter(adapter);
            gallery.setOnItemClickListener(this);
            adapterView = gallery;
        } else {
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);
            adapterView = list;
        }
        getSupportLoaderManager().a(0, null, this);
        setBackButton(R.string.pairDevice);
        setSaveButton();

        // An isEmpty extra set to true saves the room straight away at creation, without the user
        // pressing save.
        if (getIntent().hasExtra("isEmpty")) {
            if (getIntent().getBooleanExtra("isEmpty", false)) {
                saveRoom();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(loadingFinishedReceiver, new IntentFilter("loadingFinished"));
    }

    @Override
    public void onPause() {
        super.onPause();
        DialogManager.INSTANCE.dismissDialog();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is ignored here.
        try {
            unregisterReceiver(loadingFinishedReceiver);
        } catch (IllegalArgumentException e) {
            // Do nothing
        }
    }

    /**
     * A 640x480 opaque black bitmap gives PairImageView an image to draw the device icons on.
     */
    private void showBlankFloorplan() {
        Bitmap map = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(map).drawARGB(255, 0, 0, 0);
        pairImage.setImageBitmap(map);
    }

    private void requestFloorplan() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // floorplan.email is passed as the image URL. The bitmap is decoded no larger than the
        // screen's pixel size and delivered to onResponse, while a failure calls
        // setFloorplan(null) to show the error text.
        ApiClient.INSTANCE.queue.add(new ImageRequest(floorplan.email, this, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setFloorplan(null);
                    }
                }));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.controlBoxLeft:
                onBackPressed();
                break;
            case R.id.controlBoxRight:
                saveRoom();
                break;
            default:
        }
    }


    private void saveRoom() {
        DialogManager.INSTANCE.showDialog(R.string.addRoomDialog, getSupportFragmentManager(), "waitDialog");
        JSONObject room = new JSONObject();
        JSONObject roomInfo = new JSONObject();

        try {
            room.put("id", serverId);
            roomInfo.put("label", roomName);
            roomInfo.put("type", roomType.getLabel());
            room.put("room info", roomInfo);

            JSONObject floorplanObj = new JSONObject();

            if (floorplan != null) {
                floorplanObj.put("image", floorplan.token);
            }

            room.put("floorplan", floorplan != null ? floorplanObj : JSONObject.NULL);

            JSONObject devices = new JSONObject();
            // Positions edited in the image view take precedence. The local map is used only when
            // the view returns null.
            positions = pairImage.getPositions() == null ? positions : pairImage.getPositions();

            for (Map.Entry<String, DevicePosition> entry : positions.entrySet()) {
                JSONObject dev = new JSONObject();
                JSONArray coordinates = new JSONArray();

                // A device with no position entry is sent at coordinates [0,0].
                if (entry.getValue() != null) {
                    coordinates.put(entry.getValue().x);
                    coordinates.put(entry.getValue().y);
                } else {
                    coordinates.put(0);
                    coordinates.put(0);
                }

                dev.put("coordinates", coordinates);
                devices.put(entry.getKey(), dev);
            }

            room.put("devices", devices);
            String url = "http://" + elanIp + "/api/rooms";
            // Errors go to onErrorResponse, which only dismisses the dialog. On success the dialog
            // stays up until the loadingFinished broadcast arrives.
            ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, room, url, responseListener, this);

        } catch (JSONException jsonExc) {
            jsonExc.printStackTrace();
        }
    }

    /**
     * A null map means the image request failed, so the hint text shows the error and the current
     * image stays. Otherwise the orientation follows the image shape: 1024x768 gives landscape and
     * a square image gives portrait. Positions are reapplied after the new bitmap is set.
     */
    public void setFloorplan(Bitmap map) {
        if (map == null) {
            pairText.setText(R.string.errorFloorplan);
        } else {
            pairText.setVisibility(View.INVISIBLE);

            //set orientaion
            if (map.getWidth() > map.getHeight()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            pairImage.setImageBitmap(map);
            pairImage.setPositions(positions);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (id) {
            case 0: {
                loader = DeviceContract.newDevicesLoaderByServerIds(this, getIntent().getStringArrayExtra("devices"));
            }
            break;
            case 1: {
                loader = RoomDeviceContract.getRoomDevicesLoader(this, serverId);
            }
            default:
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case 0:
                // The array index equals the cursor position, so the adapter order matches the
                // cursor order. Each device starts at (0,0) with thumbnails for its icon.
                devices = new Device2[cursor.getCount()];

                if (cursor.moveToFirst()) {
                    do {
                        devices[cursor.getPosition()] = DeviceContract.cursorToBasicDevice(cursor);
                        positions.put(devices[cursor.getPosition()].deviceId, new DevicePosition(0.0, 0.0, devices[cursor.getPosition()].icon));
                    } while (cursor.moveToNext());
                }

                loader.u();

                // Id 1 is handed to the loader manager only here, after positions holds every
                // loaded device, so loader 1's rows can be matched by deviceId.
                getSupportLoaderManager().a(1, null, this);

                break;
            case 1:
                if (cursor.moveToFirst()) {
                    int count = 0;
                    do {
                        GeoPoint geoPoint = RoomDeviceContract.readRoomDeviceSummary(cursor);

                        // Stored rows for devices that are not in this pairing are skipped.
                        // Latitude and longitude are reused as the x and y position.
                        if (positions.containsKey(geoPoint.deviceId)) {
                            positions.put(geoPoint.deviceId, new DevicePosition(geoPoint.latitude, geoPoint.longitude, geoPoint.icon));
                            count++;
                        }
                    } while (cursor.moveToNext());
                }

                loader.u();

                // With a floor plan, the positions wait for the bitmap in setFloorplan; without
                // one, they are laid out in a grid here.
                if (floorplan != null) {
                    requestFloorplan();
                } else {
                    // Lay the devices out in a grid, wrapping to a new row at the right edge
                    double area = (double) PairImageView.getSize() / pairImage.getMeasuredWidth() * 2.0;
                    // area is the cell size as a fraction of the view width, and the cast makes
                    // the division floating point. With getSize() 25 and width 200, area is 0.25
                    // and x runs 0.125, 0.375, 0.625, 0.875. The fifth device gets 1.125, which is
                    // above 0.875, so it wraps to x 0.125 on row 1 with y 0.375.
                    int row = 0;
                    int column = 0;

                    for (Map.Entry<String, DevicePosition> entry : positions.entrySet()) {
                        entry.getValue().x = area / 2 + column * area;
                        // After a wrap, column is reset to 0 and then incremented below, so the
                        // next device lands in column 1.
                        if (entry.getValue().x > 1 - area / 2) {
                            entry.getValue().x = area / 2;
                            column = 0;
                            row++;
                        }

                        entry.getValue().y = area / 2 + row * area;
                        column++;
                    }
                }

        }
        // Runs after both loaders, so the list and the image reflect each stage of loading.
        adapter.notifyDataSetChanged();
        pairImage.setPositions(positions);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DialogManager.INSTANCE.dismissDialog();
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int index, long id) {
        // The tag is the Device2 set in DeviceAdapter.getView.
        selectedName = ((Device2) v.getTag()).deviceId;
        pairImage.selectKey(selectedName, true);
        // Redraws the rows so the chosen device shows its highlighted icon.
        adapter.notifyDataSetChanged();
        a.setSelection(index);
    }

    /**
     * Called by PairImageView when a device is tapped on the image. The adapter index is the
     * device's place in the positions insertion order, which comes from the same cursor pass that
     * filled devices. An id not in the map gives an index equal to the map size.
     */
    @Override
    public void onDeviceSelected(String deviceId) {
        selectedName = deviceId;
        adapter.notifyDataSetChanged();

        int index = 0;

        for (Map.Entry<String, DevicePosition> entry : positions.entrySet()) {
            if (!entry.getKey().equals(deviceId)) {
                index++;
            } else break;
        }

        adapterView.setSelection(index);
    }

    /**
     * Holds one device's place on the image plus its thumbnail resource ids. x and y are mutable
     * so the grid layout can set them in place.
     */
    public class DevicePosition {
        public double x;
        public double y;
        public int[] iconIds;

        public DevicePosition(double x, double y, Device2.DeviceIcon icon) {
            this.x = x;
            this.y = y;
            this.iconIds = ResourceHelper.getDeviceThumbnails(icon);
        }
    }

    /**
     * Feeds the devices array to the gallery or list. It reads the activity's devices and
     * selectedName fields directly, so notifyDataSetChanged is needed after either one changes.
     */
    class DeviceAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public DeviceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return devices.length;
        }

        @Override
        public Object getItem(int position) {
            return getDevice(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are not used, and every item reports 0.
            return 0;
        }

        public Device2 getDevice(int index) {
            return devices[index];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only a null convertView is inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_scene_gallery, parent, false);
            }

            Device2 device = getDevice(position);

            TextView name = (TextView) convertView.findViewById(R.id.sceneTileName);
            name.setText(device.name);

            ImageView image = (ImageView) convertView.findViewById(R.id.sceneIcon);

            // Index 1 of the icon ids is used for the selected device and index 0 for all others,
            // so each icon must supply both entries.
            if (selectedName == null) {
                image.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[0]);
            } else {
                image.setImageResource(selectedName.equals(device.deviceId) ? ResourceHelper.getDeviceIcons(device.icon)[1]
                        : ResourceHelper.getDeviceIcons(device.icon)[0]);
            }

            // The tag lets onItemClick recover the device from the clicked row.
            convertView.setTag(device);

            return convertView;
        }
    }
}
