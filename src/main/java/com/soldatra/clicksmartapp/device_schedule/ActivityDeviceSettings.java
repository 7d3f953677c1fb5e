/*
 * Shows a two-group expandable list, devices first and time schedules second, filled by two cursor
 * loaders whose results are copied into lists the inner adapter holds by reference. Loader 0
 * refills the device list and loader 1 the schedule list, each clearing the list in place and then
 * notifying the adapter. Tapping a child opens its edit form, the add button opens an empty form
 * for the open group, and a long press asks for confirmation before sending an HTTP DELETE. A
 * successful delete removes the local row and relaunches this activity with
 * FLAG_ACTIVITY_CLEAR_TOP, which runs the loaders again. Cloud schedule deletes report back only
 * through broadcasts, caught by three receivers registered just before the request.
 */
package com.soldatra.clicksmartapp.device_schedule;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.x;
import android.util.Log;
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
import com.soldatra.clicksmartapp.activity.AddDeviceFragment;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Schedule;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.CloudRpcClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.scenes.ActivitySceneSettings;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDeviceSettings extends ServiceActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Group titles from R.array.device_settings. The group count follows the array length, but
     * only positions 0 (devices) and 1 (schedules) get children, so any further title shows as an
     * empty group.
     */
    private String[] groupNames;

    private ExpandableListView expandableList;
    private DeviceListAdapter adapter;

    /**
     * Position of the group that is open, or -1 before any group has been expanded. It is not
     * reset on collapse, so code reading it must also check isGroupExpanded.
     */
    private int expandedGroup = -1;

    /**
     * Both lists are handed to the adapter as the same objects and are later only cleared and
     * refilled. Assigning a new list to either field after the adapter is built would leave the
     * adapter showing the old one.
     */
    private List<Device2> devices = new ArrayList<>();
    private List<Schedule> schedules = new ArrayList<>();

    private int unusedCount = 0;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.lockOrientation(this);
        // The enableWhite preference chooses between two layout sets here. The adapter reads the
        // same preference again for every row and arrow drawable.
        if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
            setContentView(R.layout.white_activity_device_settings);
        } else {
            setContentView(R.layout.activity_device_settings);
        }

        groupNames = getResources().getStringArray(R.array.device_settings);

        expandableList = (ExpandableListView) findViewById(R.id.list);

        expandableList.setEmptyView(findViewById(R.id.roomEmptyView));

        expandableList.setChildDivider(getResources().getDrawable(android.R.color.black));

        expandableList.setDividerHeight(0);

        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Only one group may be open at a time, so expanding another collapses the
                // previous one first.
                if (expandedGroup != -1 && groupPosition != expandedGroup) {
                    expandableList.collapseGroup(expandedGroup);
                }

                expandedGroup = groupPosition;

                // This line must come after the collapse above. Collapsing fires onGroupCollapse,
                // which hides the add button, and without this line the button would stay hidden
                // while the new group is open.
                findViewById(R.id.add).setVisibility(View.VISIBLE);

                // While the cloud is connected, opening the device group shows an error dialog,
                // but the group still expands. The add button repeats the same check before
                // acting.
                if (expandedGroup == 0 && PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")) {
                    Application.showMessageDialog(ActivityDeviceSettings.this, getString(R.string.elementsCloudSettingsNotAccessed), "Error");
                }
            }
        });
        expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Any collapse hides the add button. The expand listener shows it again when the
                // collapse came from opening another group.
                findViewById(R.id.add).setVisibility(View.INVISIBLE);
            }
        });

        // This is the initial schedule content, shown until loader 1 delivers. After that,
        // loadSchedules clears and refills this same list.
        schedules = ScheduleTable.getAll();

        adapter = new DeviceListAdapter(this, groupNames, devices, schedules);

        expandableList.setAdapter(adapter);

        // The activity itself handles the add button through onClick below. The button stays
        // invisible until a group expands.
        findViewById(R.id.add).setOnClickListener(this);
        findViewById(R.id.add).setVisibility(View.INVISIBLE);

        setBackButton(R.string.back);
        // On tablets the layout's root view is passed with R.id.mainLayout to
        // Application.fitViewWidth.
        if (Application.isTablet()) {
            ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            Application.fitViewWidth(rootView, R.id.mainLayout);
        }
        // Each loader is destroyed if one is already present and then started again. This makes
        // every creation query the provider anew instead of redelivering an earlier cursor.
        if (getLoaderManager().getLoader(0) != null) {
            getLoaderManager().destroyLoader(0);
        }
        getLoaderManager().restartLoader(0, null, this);
        if (getLoaderManager().getLoader(1) != null) {
            getLoaderManager().destroyLoader(1);
        }
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.hideSystemUi(getWindow().getDecorView());
        // onPause destroys both loaders, so they are missing when the activity comes back. These
        // checks skip the restart on the first resume, when onCreate has just started them.
        if (getLoaderManager().getLoader(0) == null) {
            getLoaderManager().restartLoader(0, null, this);
        }
        if (getLoaderManager().getLoader(1) == null) {
            getLoaderManager().restartLoader(1, null, this);
        }
        // The flag is true only between onResume and onPause of this screen.
        PrefsStore.INSTANCE.setBoolean(getString(R.string.isInConfigurationMenu), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroying the loaders here stops cursor deliveries while the screen is not in the
        // foreground. onResume recreates them.
        getLoaderManager().destroyLoader(0);
        getLoaderManager().destroyLoader(1);
        PrefsStore.INSTANCE.setBoolean(getString(R.string.isInConfigurationMenu), false);
    }

    @Override
    public void onDestroy() {
        unregisterDeleteReceivers();
        super.onDestroy();
    }

    /**
     * The three receivers are always registered together, so either all are registered or none
     * are. This also runs from onDestroy when none are, and unregistering an unregistered receiver
     * throws IllegalArgumentException, which is caught here. If the first call throws, the other
     * two are skipped.
     */
    public void unregisterDeleteReceivers() {
        try {
            unregisterReceiver(deleteSuccessReceiver);
            unregisterReceiver(deleteFailReceiver);
            unregisterReceiver(deleteNotExistReceiver);
        } catch (Exception e) {
            Log.e(ActivitySceneSettings.class.toString(), e.getMessage(), e);
        }
    }

    /**
     * Called just before each cloud schedule delete so that its outcome broadcast is received.
     * Each receiver unregisters all three on its first handled broadcast, so one request produces
     * one toast.
     */
    private void registerDeleteReceivers() {
        registerReceiver(deleteSuccessReceiver, new IntentFilter("SCHEDULE_DELETE_SUCCESS"));
        registerReceiver(deleteFailReceiver, new IntentFilter("SCHEDULE_DELETE_FAIL"));
        registerReceiver(deleteNotExistReceiver, new IntentFilter("SCHEDULE_DELETE_NOT_EXISTS"));
    }

    private BroadcastReceiver deleteSuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A success broadcast missing either extra is ignored, and the receivers then stay
            // registered.
            if (intent.hasExtra("SCHEDULE_DELETE_SCHEDULE_ID") && intent
                    .hasExtra("INTENT_CLOUD_METHOD_REQUEST_ACTION_MAC_ADDRESS")) {
                Toast.makeText(Application.getInstance(), R.string.deleteScheduleSuccessful, Toast.LENGTH_SHORT).show();
                unregisterDeleteReceivers();
                String elanMac = intent.getStringExtra("INTENT_CLOUD_METHOD_REQUEST_ACTION_MAC_ADDRESS");
                // The id arrives as an int, with 0 when absent, and is turned into a string to
                // match the server id passed to deleteByServerIdAndElanMac. The relaunch then
                // reloads both lists.
                int schedId = intent.getIntExtra("SCHEDULE_DELETE_SCHEDULE_ID", 0);
                ScheduleTable.deleteByServerIdAndElanMac(String.valueOf(schedId), elanMac);
                ActivityDeviceSettings.this.startActivity(new Intent(ActivityDeviceSettings.this, ActivityDeviceSettings.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    };

    private BroadcastReceiver deleteFailReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(Application.getInstance(), R.string.deleteScheduleFailed, Toast.LENGTH_SHORT).show();
            unregisterDeleteReceivers();
        }
    };

    private BroadcastReceiver deleteNotExistReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(Application.getInstance(), R.string.deleteScheduleNotExist, Toast.LENGTH_SHORT).show();
            unregisterDeleteReceivers();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                // The isGroupExpanded check is needed because expandedGroup keeps its last value
                // after a collapse.
                if (expandedGroup != -1 && expandableList.isGroupExpanded(expandedGroup)) {
                    x ft = e().a();
                    switch (expandedGroup) {
                        case 0:
                            if (PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")) {
                                Application.showMessageDialog(this, getString(R.string.elementsCloudSettingsNotAccessed), "Error");
                            } else {
                                // A new empty Device2 is passed here, whereas tapping a device row
                                // passes the existing Device2 from the list.
                                ft.b(R.id.content, AddDeviceFragment.newInstance(new Device2()), "add");
                                ft.a("addDevice");
                                ft.b();
                                // layoutToHide stays hidden while the form is shown. Back handling
                                // makes it visible again.
                                findViewById(R.id.layoutToHide).setVisibility(View.GONE);
                            }
                            break;
                        case 1:
                            // A null schedule id is passed here, whereas tapping a schedule row
                            // passes that schedule's scheduleId.
                            ft.b(R.id.content, DeviceScheduleFragment.newInstance((String) null));
                            ft.a("addSchedule");
                            ft.b();
                            findViewById(R.id.layoutToHide).setVisibility(View.GONE);
                            break;
                    }
                }
                break;
            // This uses the same branching as onBackPressed, so the left control box and the
            // system back key behave alike.
            case R.id.controlBoxLeft:
                if (e().e() != 0) {
                    e().c();
                    findViewById(R.id.layoutToHide).setVisibility(View.VISIBLE);
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        String[] projection;
        String selection = null;
        String sortOrder = null;
        switch (id) {
            // Device rows are kept only when temperatureSensor, heatingDevices, coolingDevices and
            // schedule are all null, product_type is not 'IR' and isCloud is 0. They are sorted by
            // name.
            case 0:
                projection = new String[]{"name",
                        "type", "server_id", "product_type",
                        "elan_ip", "address", "state",
                        "actions", "_id", "oldState", "temperatureOffset", "temperatureOffsetOut"
                };
                selection = "temperatureSensor IS NULL AND heatingDevices IS NULL AND coolingDevices IS NULL AND schedule IS NULL AND "
                        + "product_type!='IR' AND isCloud=0";
                sortOrder = "name ASC";
                loader = new CursorLoader(this, DeviceContract.devicesUri, projection, selection, null, sortOrder);
                break;
            // Only ids 0 and 1 are started, so this branch serves loader 1. The selection becomes
            // "isCloud=1" when CLOUD_CONNECTED is true and "isCloud=0" otherwise. A null
            // projection returns every column for ScheduleTable.fromCursor.
            default:
                selection = "";
                selection += "isCloud" + "=" + (PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED") ? "1" : "0");
                sortOrder = ScheduleTable.nameColumn + " ASC";
                loader = new CursorLoader(this, ScheduleTable.contentUri, null, selection, null, sortOrder);
                break;
        }
        return loader;
    }

    public void deliverCursor(Loader<Cursor> loader, Cursor resultCursor) {
        // Results are routed by loader id, and any other id is ignored. The adapter is notified
        // only after the list has been fully rebuilt.
        switch (loader.getId()) {
            case 0:
                loadDevices(resultCursor);
                adapter.notifyDataSetChanged();
                break;
            case 1:
                loadSchedules(resultCursor);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor resultCursor) {
        deliverCursor(loader, resultCursor);
    }//zpracování výsledku

    /**
     * Nothing is released here, so the lists keep their last contents after a reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void loadDevices(Cursor elanCursor) {
        // The list is emptied first so a reload replaces the rows instead of adding to them. If
        // reading fails partway, the devices read before the failure stay and the rest are
        // dropped.
        devices.clear();
        try {
            while (elanCursor.moveToNext()) {
                Device2 device = DeviceContract.cursorToDevice(elanCursor);
                devices.add(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public void loadSchedules(Cursor schedulesCursor) {
        schedules.clear();
        try {
            while (schedulesCursor.moveToNext()) {
                Schedule scheduleModel = ScheduleTable.fromCursor(schedulesCursor);
                // Local schedules are always kept. Cloud schedules are kept only when
                // ElanTable.isSelectedCloudMac accepts their elanMac. For example, a cloud
                // schedule whose MAC is not the selected one is skipped even though the loader's
                // isCloud=1 filter matched it.
                if (scheduleModel.cloud) {
                    if (ElanTable.isSelectedCloudMac(scheduleModel.elanMac)) {
                        schedules.add(scheduleModel);
                    }
                } else {
                    schedules.add(scheduleModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * The adapter is an inner class because its handlers call the activity's getString,
     * findViewById, e() and startActivity. Its groups come from the title array and its children
     * from the two shared lists.
     */
    class DeviceListAdapter extends BaseExpandableListAdapter {

        private Context context;

        private String[] groupNames;

        private List<Device2> devices;
        private List<Schedule> schedules;

        private LayoutInflater inflater;

        public DeviceListAdapter(Context context, String[] groupNames, List<Device2> devices, List<Schedule> schedules) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.groupNames = groupNames;
            this.schedules = schedules;
            this.devices = devices;
        }

        @Override
        public int getGroupCount() {
            return groupNames.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Group 0 counts devices and group 1 counts schedules. Any other position has 0
            // children, which matches getChild returning null there.
            int count = 0;
            switch (groupPosition) {
                case 0:
                    count = devices.size();
                    break;
                case 1:
                    count = schedules.size();
                    break;
            }
            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupNames[groupPosition];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object child = null;
            switch (groupPosition) {
                case 0:
                    child = devices.get(childPosition);
                    break;
                case 1:
                    child = schedules.get(childPosition);
                    break;
            }
            return child;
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
            // A row is inflated only when no recycled view is given. Every branch below sets the
            // arrow, the background and all three spacer views, so a reused row never keeps
            // another group's look.
            if (convertView == null) {
                if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
                    convertView = inflater.inflate(R.layout.white_item_room_group, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item_room_group, parent, false);
                }
            }

            String roomName = groupNames[groupPosition];
            ((TextView) convertView.findViewById(R.id.roomItemText)).setText(roomName);

            if (isExpanded) {
                if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
                    ((ImageView) convertView.findViewById(R.id.roomGroupIndicator)).setImageResource(R.drawable.w_nastaveni_sipka_rozbalena);
                    // An open group with children gets the same background that children use. An
                    // open group without children keeps the collapsed background.
                    if (getChildrenCount(groupPosition) > 0) {
                        convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_pruhledny);
                    } else {
                        convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_fialovy);
                    }
                } else {
                    ((ImageView) convertView.findViewById(R.id.roomGroupIndicator)).setImageResource(R.drawable.sipka_rozbalena);
                    if (getChildrenCount(groupPosition) > 0) {
                        convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pozadi);
                    } else {
                        convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_modry_on);
                    }
                }
                convertView.findViewById(R.id.viewLeft).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.viewRight).setVisibility(View.VISIBLE);
                // The upper spacer is shown only above the first group, and only while it is open.
                if (groupPosition == 0) {
                    convertView.findViewById(R.id.viewUpper).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
                }
            } else {
                if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
                    ((ImageView) convertView.findViewById(R.id.roomGroupIndicator)).setImageResource(R.drawable.w_nastaveni_sipka_zabalena);
                    convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_fialovy);
                } else {
                    ((ImageView) convertView.findViewById(R.id.roomGroupIndicator)).setImageResource(R.drawable.sipka_zabalena);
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
                if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
                    convertView = inflater.inflate(R.layout.white_item_text_child, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item_text_child, parent, false);
                }
            }
            // Text and listeners are set again on every bind. The listeners capture the group and
            // child positions and read the lists only when the user clicks, so they use whatever
            // item is at that index at that moment.
            final TextView deviceText = (TextView) convertView.findViewById(R.id.deviceText);
            switch (groupPosition) {
                case 0:
                    Device2 device = devices.get(childPosition);
                    deviceText.setText(device.name);
                    break;
                case 1:
                    Schedule schedule = schedules.get(childPosition);
                    deviceText.setText(schedule.name);
                    break;
            }
            deviceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    x ft = e().a();
                    switch (groupPosition) {
                        case 0:
                            // The existing Device2 at this row is passed to the form, unlike the
                            // empty one passed from the add button.
                            ft.b(R.id.content, AddDeviceFragment.newInstance(devices.get(childPosition)), "add");
                            ft.a("addDevice");
                            ft.b();
                            findViewById(R.id.layoutToHide).setVisibility(View.GONE);
                            break;
                        case 1:
                            ft.b(R.id.content, DeviceScheduleFragment.newInstance(schedules.get(childPosition).scheduleId));
                            ft.a("addSchedule");
                            ft.b();
                            findViewById(R.id.layoutToHide).setVisibility(View.GONE);
                            break;
                    }
                }
            });
            // Returning true marks the long press as handled, so Android does not also deliver a
            // click to the click listener.
            deviceText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    switch (groupPosition) {
                        case 0:
                            ConfirmDialog.showConfirmDialog(
                                    ActivityDeviceSettings.this,
                                    getString(R.string.confirm_delete_device, deviceText.getText()), null,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            final String deviceId = devices.get(childPosition).deviceId;
                                            String url = "http://" + devices.get(childPosition).sourceId + "/api/devices/" + deviceId;
                                            ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, null, url, new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    DeviceContract.deleteByServerId(deviceId);
                                                    startActivity(new Intent(ActivityDeviceSettings.this, ActivityDeviceSettings.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    // Only a 400 response shows a toast. Other failures,
                                                    // and errors without a network response, leave the
                                                    // list unchanged with no message.
                                                    if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                                                        Toast.makeText(Application.getInstance(), getString(R.string.cannotDeleteDevice400), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                            );
                            break;
                        case 1:
                            ConfirmDialog.showConfirmDialog(
                                    ActivityDeviceSettings.this,
                                    getString(R.string.confirm_delete_timeSchedule, deviceText.getText()), null,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            final String id = schedules.get(childPosition).scheduleId;
                                            // For cloud schedules, the scheduleId is parsed only
                                            // when NumberUtils.isCreatable accepts it, and
                                            // negative values are clamped to 0. For example, "42"
                                            // gives 42, "abc" gives 0 and "-3" gives 0.
                                            if (schedules.get(childPosition).cloud) {
                                                long idNumber = 0;
                                                if (org.apache.commons.lang3.math.NumberUtils.isCreatable(schedules.get(childPosition).scheduleId)) {
                                                    idNumber = Long.parseLong(schedules.get(childPosition).scheduleId);
                                                }
                                                if (idNumber < 0) {
                                                    idNumber = 0;
                                                }
                                                // The receivers are registered before the request is
                                                // sent so that the broadcast cannot arrive before
                                                // anyone listens. The request passes null callbacks,
                                                // so the broadcasts are the only way the outcome is
                                                // reported here.
                                                registerDeleteReceivers();
                                                try {
                                                    JSONObject jsons = new JSONObject();
                                                    jsons.put("mac", schedules.get(childPosition).elanMac);
                                                    jsons.put("schedule_id", idNumber);
                                                    String jwt = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
                                                    // The request carries mac and schedule_id both in
                                                    // the JSON body and as query parameters, together
                                                    // with the jwt taken from CLOUD_AUTHKEY.
                                                    String url = Application.getStringById(R.string.cloud_ip_port)
                                                            + "/v1/elanrf/autosh"
                                                            + "?mac=" + jsons.getString("mac") + "&schedule_id=" + idNumber
                                                            + "&jwt=" + jwt;
                                                    CloudRpcClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, url, jsons, null, null);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // Local schedules are deleted on their own unit, at
                                                // elanIp + "/api/automat/schedules/" + id.
                                                String url = "http://" + schedules.get(childPosition).elanIp + "/api/automat/schedules/"
                                                        + id;
                                                ApiClient.INSTANCE.sendJsonRequest(Request.Method.DELETE, null, url, new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        // The schedule is read before deleteByServerId
                                                        // because both use the same server id. For each of
                                                        // its devices whose automat state is active, the
                                                        // device's automat action is sent through
                                                        // sendAction.
                                                        Schedule scheduleModel = ScheduleTable.findByServerId(id);
                                                        if (scheduleModel != null) {
                                                            for (Device2 modelDevice2 : scheduleModel.devices) {
                                                                DeviceDatapoint deviceStateFrag = modelDevice2.getStateByType(DeviceDatapoint.DataType.automat);
                                                                if (deviceStateFrag != null && deviceStateFrag.active) {
                                                                    CameraParam action = modelDevice2.getActionByType(CameraParam.ParamAction.automat);
                                                                    ApiClient.INSTANCE.sendAction(modelDevice2.deviceId, new CameraParam[]{action}, false);
                                                                }
                                                            }
                                                        }
                                                        ScheduleTable.deleteByServerId(id);
                                                        startActivity(new Intent(ActivityDeviceSettings.this, ActivityDeviceSettings.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                                    }
                                                }, new Response.ErrorListener() {
                                                    // A failed local schedule delete is ignored: there
                                                    // is no toast and the list stays as it was.
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {

                                                    }
                                                });
                                            }
                                        }
                                    }
                            );
                            break;
                    }
                    return true;
                }
            });


            // Every child first gets the plain child background, which suits rows in the middle of
            // the group.
            if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
                convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_pruhledny);
            } else {
                convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pozadi);
            }


            // The last child gets the strip used by collapsed headers to close off the group. For
            // example, with three schedules, childPosition 2 gets it.
            if (childPosition == getChildrenCount(groupPosition) - 1) {
                convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_modry_on);
                // In the white theme this call replaces the background set just above.
                if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
                    convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_fialovy);
                }
            }

            return convertView;
        }

        /**
         * Children report themselves as not selectable, because taps and long presses are handled
         * by the listeners on the text view.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // When the branch below runs, layoutToHide is shown again because the add and edit forms
        // hid it. Otherwise the activity finishes.
        if (e().e() != 0) {
            e().c();
            findViewById(R.id.layoutToHide).setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }
}
