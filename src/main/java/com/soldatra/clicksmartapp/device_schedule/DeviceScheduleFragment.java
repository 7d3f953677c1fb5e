/*
 * Lets the user name a device schedule, pick an ELAN and the devices it drives, and set a value
 * for each device mode, then passes the Schedule on to ActivityDeviceTimeSchedule. The a(Bundle)
 * override loads or builds the Schedule from the fragment arguments and the schedule table, and
 * the inflating a() override binds the views to it through bindViews(). The ELAN picker and the
 * device picker write back into that Schedule through ActionDispatcher callbacks. dispatch() may
 * swap in a fresh Schedule when the device kind changes, then attaches a ModeAdapter whose rows
 * edit the shared ScheduleMode objects in place. onPrimaryAction() checks the name, devices, ELAN
 * and schedule count before moving on.
 */
package com.soldatra.clicksmartapp.device_schedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.b.m;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionCallback;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.common.DeviceLimits;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.Schedule;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.view.BrightnessDialogFragment;
import com.soldatra.clicksmartapp.view.ColorPickerDialogFragment;
import com.soldatra.clicksmartapp.view.DevicePickerDialogFragment;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;
import com.soldatra.clicksmartapp.view.RoundRect;
import com.soldatra.clicksmartapp.view.BrightnessDialogFragment2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceScheduleFragment extends m implements View.OnClickListener, ActionCallback, ActionDispatcher {

    /**
     * Fragment bundle arguments
     */
    private final static String ARG_PARAM_SCHEDULE_ID = "schedule_id";

    /**
     * Set only when the attached activity implements PlayerListener, otherwise it stays null.
     */
    private PlayerListener host;

    private EditText nameField;
    private TextView elanView;
    private TextView cloudDeviceView;
    /**
     * The one Schedule that every view handler and dialog callback reads and writes. dispatch()
     * may replace it with a new instance when the device kind changes.
     */
    private Schedule schedule;

    private ModeAdapter modeAdapter;
    private ListView listView;
    /**
     * Devices chosen in the picker. They are filled from schedule.devices when editing and
     * replaced by the picker's list in dispatch(). They are written back to schedule.devices only
     * in onPrimaryAction().
     */
    private List<Device2> selectedDevices = new ArrayList<>();
    /**
     * Kind of the selected devices. It decides which mode rows ModeAdapter keeps, how their values
     * are shown and which dialog a row opens. A change of kind makes dispatch() build a new
     * Schedule.
     */
    private Device2.DeviceKind deviceType;

    /**
     * Stays true until a stored schedule is loaded. It picks the initial device text and whether
     * modes show at once, and it decides whether the schedule-count limit applies. dispatch() sets
     * it again when the device kind changes.
     */
    private boolean newSchedule = true;
    private boolean fromGuide = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param id Schedule Id.
     *
     * @return A new instance of fragment DeviceScheduleFragment.
     */
    public static DeviceScheduleFragment newInstance(String id) {
        DeviceScheduleFragment fragment = new DeviceScheduleFragment();

        // The id is stored under schedule_id, which the a(Bundle) override reads back. A null id
        // means a schedule that is not in the table yet.
        Bundle args = new Bundle();
        args.putString(DeviceScheduleFragment.ARG_PARAM_SCHEDULE_ID, id);

        fragment.g(args);

        return fragment;
    }

    /**
     * Decides, before any view exists, which Schedule the screen edits and whether it counts as
     * new.
     */
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // When the arguments carry fromGuide, a serialized Schedule under deviceSchedule becomes
        // the starting schedule.
        if (j().containsKey("fromGuide")) {
            fromGuide = j().getBoolean("fromGuide");
            schedule = (Schedule) j().getSerializable("deviceSchedule");
        }

        // A schedule_id argument wins: the stored schedule with that server id replaces any
        // schedule that came from the guide.
        String scheduleId = j().getString(ARG_PARAM_SCHEDULE_ID);
        if (scheduleId != null) {
            schedule = ScheduleTable.findByServerId(scheduleId);

            newSchedule = false;

            // An id with no stored match falls back to a blank schedule that counts as new. It is
            // marked cloud when PrefsStore reports CLOUD_CONNECTED.
            if (schedule == null) {
                schedule = new Schedule();
                newSchedule = true;

                if (PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")) {
                    schedule.cloud = true;
                }
            } else {
                // Points originalDevices at the stored devices, and only when there are any.
                if (schedule.devices != null && schedule.devices.length > 0) {
                    schedule.originalDevices = schedule.devices;
                }
            }
        } else {
            // Neither an id nor a guide schedule is present, so the screen starts from a blank
            // schedule.
            if (schedule == null) {
                schedule = new Schedule();

                if (PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")) {
                    schedule.cloud = true;
                }
            } else if (schedule.scheduleId != null) {
                // A schedule from the guide that already has a server id is replaced by the
                // stored one when the table has it.
                Schedule stored = ScheduleTable.findByServerId(schedule.scheduleId);

                if (stored != null) {
                    schedule = stored;
                    newSchedule = false;

                    if (schedule.devices != null && schedule.devices.length > 0) {
                        schedule.originalDevices = schedule.devices;
                    }
                }
            }
        }
    }

    /**
     * Inflates the light or dark layout, binds the fields, and adds the list header and footer
     * around the mode rows.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView;
        // The enableWhite preference picks the light variant of every layout inflated here and in
        // ModeAdapter.getView().
        if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
            rootView = inflater.inflate(R.layout.white_frag_device_schedule_list, container, false);
        } else {
            rootView = inflater.inflate(R.layout.frag_device_schedule_list, container, false);
        }

        listView = (ListView) rootView.findViewById(android.R.id.list);

        bindViews(rootView);

        View lvHeader;
        if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
            lvHeader = inflater.inflate(R.layout.white_device_schedule_add_list_header, listView, false);
        } else {
            lvHeader = inflater.inflate(R.layout.device_schedule_add_list_header, listView, false);
        }

        ((TextView) lvHeader.findViewById(R.id.title)).setText(a(R.string.functionScene));

        View lvFooter;
        if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
            lvFooter = inflater.inflate(R.layout.white_heat_temp_schedule_add_footer, listView, false);
        } else {
            lvFooter = inflater.inflate(R.layout.heat_temp_schedule_add_footer, listView, false);
        }
        // The footer's next button reaches onPrimaryAction() through onClick().
        lvFooter.findViewById(R.id.next).setOnClickListener(this);

        // Add the header and footer.
        listView.addHeaderView(lvHeader);
        listView.addFooterView(lvFooter);

        // bindViews() has already run, so deviceType and selectedDevices are filled from the
        // stored schedule, and ModeAdapter depends on deviceType. For new schedules the adapter is
        // attached later by dispatch().
        if (!newSchedule && schedule.devices != null) {
            modeAdapter = new ModeAdapter(k(), schedule.modes);
            listView.setAdapter(modeAdapter);
        }
        // The list, header and footer included, stays hidden until at least one device is
        // selected.
        if (selectedDevices.size() < 1) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        if (fromGuide)
            rootView.findViewById(R.id.titleFromGuide).setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * Keeps the activity as host only if it implements PlayerListener.
     */
    @Override
    public void a(Activity activity) {
        super.a(activity);

        if (activity instanceof PlayerListener) {
            host = (PlayerListener) activity;
        }
    }

    public void bindViews(View view) {
        nameField = (EditText)view.findViewById(R.id.device_schedule_name);
        // Fills the fields from the current schedule, so the a(Bundle) override must have set
        // schedule before the view is built.
        nameField.setText(schedule.name);
        nameField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Keeps schedule.name in step with the field as the user types. onPrimaryAction() reads the field
            // again before validating.
            public void afterTextChanged(Editable s) {
                schedule.name = s.toString();
            }
        });

        elanView = (TextView) view.findViewById(R.id.elan);
        elanView.setText(schedule.elanIp);
        elanView.setOnClickListener(this);

        // Once a schedule has a server id its ELAN is fixed, so both ELAN selectors are greyed out
        // and disabled.
        if (schedule.scheduleId != null) {
            elanView.setTextColor(Color.GRAY);
            elanView.setEnabled(false);
        }

        cloudDeviceView = (TextView) view.findViewById(R.id.selectCloudDevice);
        cloudDeviceView.setOnClickListener(this);

        if (schedule.scheduleId != null) {
            cloudDeviceView.setTextColor(Color.GRAY);
            cloudDeviceView.setEnabled(false);
        }

        // Cloud schedules show their ELAN as "label - mac", the format the ELAN picker builds. The
        // later parsing of the text after " - " depends on this format.
        if (!TextUtils.isEmpty(schedule.elanMac) && schedule.cloud) {
            elanView.setText(String.format("%s - %s", ElanTable.getByMacAndCloud(schedule.elanMac, schedule.cloud).label, ElanTable.getByMacAndCloud(schedule.elanMac, schedule.cloud).mac));
        }

        final TextView deviceScheduleView = (TextView) view.findViewById(R.id.device_schedule);
        if (newSchedule) {
            deviceScheduleView.setText(a(R.string.select_devices));
        } else { // Edit existing device schedule.
            if (schedule.devices != null) {
                // Editing: the stored device data is parsed back into Device2 objects so the
                // picker can preselect them. deviceType is restored from the schedule.
                selectedDevices = Schedule.parseDevices(schedule.devices);
                deviceScheduleView.setText(Schedule.describeDevices(selectedDevices));

                deviceType = schedule.type;
            } else {
                deviceScheduleView.setText(a(R.string.select_devices));
            }

        }

        deviceScheduleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Fills in the ELAN address or MAC from the label if they are not yet set. The device
                // picker needs at least one of them.
                if (!schedule.cloud && schedule.elanIp == null && !TextUtils.isEmpty(elanView.getText().toString())) {
                    schedule.elanIp = elanView.getText().toString();
                }

                // For cloud, the MAC is the text after " - ": a label "Hall - X" yields "X".
                if (schedule.elanMac == null && schedule.cloud && !TextUtils.isEmpty(elanView.getText().toString())) {
                    schedule.elanMac = elanView.getText().toString().substring(elanView.getText().toString().indexOf(" - ") + 3);
                }

                // The device picker opens only once an IP or a MAC is known, and it is given both
                // values.
                if (TextUtils.isEmpty(schedule.elanIp) && TextUtils.isEmpty(schedule.elanMac)) {
                    Toast.makeText(k(), a(R.string.pleaseSelectElan), Toast.LENGTH_SHORT).show();
                } else {
                    showDevicePicker(deviceScheduleView);
                }
            }
        });
    }

    @Override
    public void onNavigateBack() {
    }

    @Override
    public void onPrimaryAction() {
        // The name is read from the field again rather than relying on the copy kept by the text
        // watcher.
        schedule.name = nameField.getText().toString();

        if (schedule.name.length() < 1) {
            Toast.makeText(k(), R.string.nameError, Toast.LENGTH_SHORT).show();
        } else {
            if (schedule.name.length() > 0) {
                // Names must be unique ignoring case, and a clash is allowed only with this same
                // schedule, compared by server id. Editing "Lights" with id s1 passes even if the
                // table holds "lights" with id s1. A new schedule named "LIGHTS" is rejected,
                // because its null id never equals a stored one.
                List<Schedule> schedules = ScheduleTable.getAll();
                if (schedules.size() > 0) {
                    for (Schedule schedule: schedules) {
                        if (schedule.name.equalsIgnoreCase(this.schedule.name)) {
                            if (!schedule.scheduleId.equals(this.schedule.scheduleId)) {
                                Toast.makeText(k(), R.string.nameExist, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                }
            }
         
            // The selection is written into the schedule before the checks below, so it is kept
            // even when a later check fails.
            schedule.devices = Schedule.toArray(selectedDevices);
         
            // If no devices were selected, throw up a wobbler.
            if (selectedDevices.size() < 1) {
                Toast.makeText(k(), R.string.no_device_schedule, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(elanView.getText())) {
                Toast.makeText(k(), a(R.string.selectElan), Toast.LENGTH_SHORT).show();
            } else {
                // Local schedules take the label (ip:port) as their ELAN address if none was set.
                if (!schedule.cloud && schedule.elanIp == null) {
                    schedule.elanIp = elanView.getText().toString();
                }

                if (schedule.cloud && schedule.elanMac == null && !TextUtils.isEmpty(elanView.getText().toString())) {
                    schedule.elanMac = elanView.getText().toString().substring(elanView.getText().toString().indexOf(" - ") + 3);
                }

                // Cloud schedules are counted per ELAN MAC and local ones across the whole table,
                // both against DeviceLimits.getAutomatSchedulesMax(). A schedule with newSchedule
                // false always passes. With a maximum of 10 and 10 schedules already on this MAC,
                // a new one shows maxSchedules instead of moving on.
                if (schedule.cloud) {
                    if (ScheduleTable.getByElanMac(schedule.elanMac).size() < DeviceLimits.getAutomatSchedulesMax() || !newSchedule) {
                        onNavigateBack();

                        // The Schedule goes along as a Serializable extra, together with its
                        // server id and the guide flag.
                        a(new Intent(k(), ActivityDeviceTimeSchedule.class)
                                .putExtra("deviceSchedule", schedule)
                                .putExtra("scheduleId", schedule.scheduleId)
                                .putExtra("fromGuide", fromGuide));
                    } else {
                        // The limit is turned into a string and used as the argument of the
                        // maxSchedules format.
                        Toast.makeText(k(), a(R.string.maxSchedules, DeviceLimits.getAutomatSchedulesMax() + ""), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (ScheduleTable.getAll().size() < DeviceLimits.getAutomatSchedulesMax() || !newSchedule) {
                        onNavigateBack();

                        a(new Intent(k(), ActivityDeviceTimeSchedule.class)
                                .putExtra("deviceSchedule", schedule)
                                .putExtra("scheduleId", schedule.scheduleId)
                                .putExtra("fromGuide", fromGuide));
                    } else {
                        Toast.makeText(k(), a(R.string.maxSchedules, DeviceLimits.getAutomatSchedulesMax() + ""), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Receives the device picker's selection. Params must be an ArrayList of Device2. Anything
     * else, including a failed cast, is caught and logged after the old selection has already been
     * cleared. A null or empty selection hides the mode list.
     */
    @Override
    public void dispatch(ActionField field, Object params) {
        // Device names are joined with ", " and the trailing separator is cut off, so devices Lamp
        // and Fan give "Lamp, Fan".
        String target = "";
        selectedDevices.clear();
        try {
            if (params != null && ((ArrayList) params).size() > 0) {
                selectedDevices = (ArrayList<Device2>) params;

                for (Device2 aDevice : selectedDevices) {
                    target += aDevice.name + ", ";

                    // Device type changed. Create new schedule.
                    if (Device2.DeviceKind.fromProductCode(aDevice.type) != deviceType) {
                        newSchedule = true;
                    }

                    // deviceType ends up as the kind of the last device. Each comparison above
                    // runs against the previous device's kind, so a mixed selection also counts as
                    // a change.
                    deviceType = Device2.DeviceKind.fromProductCode(aDevice.type);
                }

                if (selectedDevices.size() != 0) {
                    target = target.substring(0, target.lastIndexOf(", "));
                }

                // The device label is looked up again by id instead of being kept in a field.
                TextView deviceScheduleView = (TextView) t().findViewById(R.id.device_schedule);
                deviceScheduleView.setText(target);

                listView.setVisibility(View.VISIBLE);

                if (selectedDevices.size() < 1) {
                    newSchedule = !newSchedule;
                }

                // The replacement takes only the server id, name, cloud flag and ELAN MAC from the
                // old schedule. Every other field comes from the Schedule(deviceType) constructor,
                // so earlier mode values do not survive a change of kind.
                if (newSchedule) {
                    if (schedule != null) {
                        Schedule newSchedule = new Schedule(deviceType);
                        newSchedule.scheduleId = schedule.scheduleId;
                        newSchedule.name = schedule.name;
                        newSchedule.cloud = schedule.cloud;
                        newSchedule.elanMac = schedule.elanMac;

                        schedule = newSchedule;
                    } else {
                        schedule = new Schedule(deviceType);
                    }
                }
                // A new adapter is attached even when the kind is unchanged, so the rows always
                // reflect the current schedule.modes.
                modeAdapter = new ModeAdapter(k(), schedule.modes);
                listView.setAdapter(modeAdapter);
            } else {
                listView.setVisibility(View.GONE);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    public void dispatchAll(ActionField field, Object... params) {
    }

    private void showDevicePicker(TextView deviceScheduleView) {
        // The current selection is passed as device ids so the picker can mark them. The picker
        // reports back through dispatch() on this fragment.
        ArrayList<String> selectedDevicesId = new ArrayList<>();
        try {
            for (Device2 aDevice : selectedDevices) {
                selectedDevicesId.add(aDevice.deviceId);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        DevicePickerDialogFragment devicePickerDialog = DevicePickerDialogFragment.newInstance(
                selectedDevicesId,
                deviceType,
                schedule.elanIp,
                schedule.elanMac
        );
        devicePickerDialog.setListener((ActionDispatcher) this);
        devicePickerDialog.a(m(), "picker");
    }

    /**
     * Handles the footer's next button and the ELAN selector. The cloud device selector is
     * registered with this listener too but has no case here.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next:
                onPrimaryAction();
                break;
            case R.id.elan:
                // Only ELANs of type "rf" are offered. Cloud entries are labelled "cloudName -
                // mac" and others "ip:port", and that format decides how the choice is parsed
                // below.
                final List<Device3> listRFDevices = ElanTable.getSelectedDevicesByElanType("rf");
                // elanList[i] always describes listRFDevices.get(i). The picker callback relies on
                // this to map the chosen label back to its device, and when two labels are equal
                // indexOf finds the first.
                final String[] elanList = new String[listRFDevices.size()];
                for (int i = 0; i < listRFDevices.size(); i++) {
                    if (listRFDevices.get(i).fromCloud) {
                        elanList[i] = listRFDevices.get(i).label + " - " + listRFDevices.get(i).mac;
                    } else {
                        elanList[i] = listRFDevices.get(i).ip + ":" + listRFDevices.get(i).port;
                    }
                }

                // The ELAN picker reports its choice through its own listener below, not through
                // this fragment's dispatch().
                PickerDialogFragment pickerDialog = PickerDialogFragment.newInstance(elanList, ActionField.elanList);
                pickerDialog.setListener(new ActionDispatcher() {
                    @Override
                    public void dispatch(ActionField field, Object params) {
                        if (params != null) {
                            elanView.setText((String) params);

                            // Cloud choices keep only the MAC. Local choices keep the whole label
                            // as elanIp.
                            if (schedule.cloud) {
                                // For cloud, the MAC is taken from the device found at the chosen
                                // label's index in elanList.
                                schedule.elanMac = listRFDevices.get(Arrays.asList(elanList).indexOf(params)).mac;
                            } else {
                                schedule.elanIp = elanView.getText().toString();
                            }
                        }
                    }

                    @Override
                    public void dispatchAll(ActionField field, Object... params) {
                    }
                });
                pickerDialog.a(m(), "picker");
                break;
        }
    }

    /**
     * Adapter for layout.
     */
    private class ModeAdapter extends BaseAdapter {
        /**
         * Rows share the ScheduleMode objects held in modes, so dialog results written in
         * getView() change schedule.modes directly.
         */
        private LayoutInflater inflater;
        private Schedule.ScheduleMode[] modes;
        /**
         * Scratch value for the last color picked. It is shared by all rows and only used to paint
         * a swatch right after a dialog returns.
         */
        private int colorValue = 0;

        public ModeAdapter(Context context, Schedule.ScheduleMode[] modes) {
            inflater = LayoutInflater.from(context);

            // Dimming, RGB and white kinds drop the mode with index 1. The copy is one entry
            // shorter than modes, so exactly one such mode is expected. Other kinds show every
            // mode as given.
            if (deviceType == Device2.DeviceKind.diming_type || deviceType == Device2.DeviceKind.rgb || deviceType == Device2.DeviceKind.white) {
                this.modes = new Schedule.ScheduleMode[modes.length - 1];
                int i = 0;
                for (Schedule.ScheduleMode mode: modes) {
                    if (mode.index != 1) {
                        this.modes[i] = mode;
                        i++;
                    }
                }
            } else {
                this.modes = modes;
            }
        }

        @Override
        public Object getItem(int position) {
            return getModeItem(position);
        }

        @Override
        public int getCount() {
            // Equals the filtered array length, so for dimming, RGB and white it is one less than
            // schedule.modes.
            return modes.length;
        }

        public Schedule.ScheduleMode getModeItem(int position) {
            return modes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Maps a white level to a swatch color from the table below.
         */
        public int getColorForLevel(int progress) {
            int rawValue = (progress > 245) ? 245 : progress;
            // progress is clamped to 10..245 and then inverted, so level runs from 0 to 235.
            // Progress of 245 or more gives level 0, and progress of 10 or less gives 235.
            int level = 255 - ((rawValue < 10) ? 10 : rawValue) - 10;

            int[] colorArr = {0xFFE98534, 0xFFEC8B36, 0xFFED8F37, 0xFFEF953A, 0xFFF19D3C, 0xFFF4A33F, 0xFFF4AA41, 0xFFF0B042,
                    0xFFECB743, 0xFFE8BE44, 0xFFE6C346, 0xFFE2C946, 0xFFE2CE4A, 0xFFE4D04E, 0xFFE6D151, 0xFFE9D356,
                    0xFFEAD459, 0xFFEDD760, 0xFFEAD871, 0xFFDDD07E, 0xFFF2E69F, 0xFFF1E6A0, 0xFFF3EBB3, 0xFFF5F0C9,
                    0xFFF8F4D6, 0xFFFAF7E4, 0xFFFDFCF4, 0xFFFEFDF5, 0xFFFFFFFF, 0xFFFFFFFF};
            int color = 0;

            // Index 0 covers levels 0..8, and index i from 1 to 28 covers i*8..(i+1)*8, the first
            // match winning at shared bounds. The last entry takes every level above. Progress 100
            // gives level 145, which falls in 144..152, so index 18 is used. Progress 0 gives
            // level 235, above index 28's range of 224..232, so the last entry is used.
            for (int i = 0; i < colorArr.length; i++) {
                if (i == 0) {
                    if (level < 9) {
                        color = colorArr[i];
                        break;
                    }
                } else if (i < colorArr.length - 1) {
                    if (level >= (i * 8) && level <= ((i + 1) * 8)) {
                        color = colorArr[i];
                        break;
                    }
                } else if (i >= colorArr.length - 1) {
                    color = colorArr[i];
                    break;
                }
            }

            return color;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows come back with their old listeners, so the branches below set or clear
            // the click listeners for each mode.
            if (view == null) {
                if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
                    view = inflater.inflate(R.layout.white_device_schedule_add_mode_item, parent, false);
                } else {
                    view = inflater.inflate(R.layout.device_schedule_add_mode_item, parent, false);
                }
            }

            final Schedule.ScheduleMode mode = getModeItem(position);

            TextView modeView = (TextView)view.findViewById(R.id.mode);
            // The mode name comes from ResourceHelper using both the mode index and the device
            // kind, then is upper-cased.
            modeView.setText(a(ResourceHelper.getDeviceModeName(mode.index, deviceType)).toUpperCase());

            // The bottom divider shows only under the last row.
            if (position == getCount() - 1) {
                view.findViewById(R.id.viewBottom).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.viewBottom).setVisibility(View.GONE);
            }

            final RoundRect colorRect = (RoundRect)view.findViewById(R.id.mode_color);

            final TextView minText = (TextView)view.findViewById(R.id.mode_min);
            // RGB and white modes store value as 0..255 and show it as a percent: "128" becomes
            // round(128 / 255 * 100) = 50. Other kinds show the stored string as is.
            if (deviceType == Device2.DeviceKind.rgb || deviceType == Device2.DeviceKind.white) {
                minText.setText(String.valueOf((int)Math.round((Double.valueOf( Integer.parseInt( mode.value ) ) / 255D * 100D))));
            } else {
                minText.setText(mode.value);
            }

            if (deviceType == Device2.DeviceKind.diming_type || deviceType == Device2.DeviceKind.rgb || deviceType == Device2.DeviceKind.white) {
                minText.setVisibility(View.VISIBLE);
                if (deviceType == Device2.DeviceKind.diming_type) {
                    colorRect.setVisibility(View.GONE);
                } else {
                    if (deviceType == Device2.DeviceKind.white) {
                        colorRect.setVisibility(View.VISIBLE);
                        // White swatches derive their color from mode.white through
                        // getColorForLevel(), with alpha forced to 255.
                        int color = getColorForLevel(mode.white);
                        colorRect.setPaintColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
                    } else {
                        colorRect.setVisibility(View.VISIBLE);
                        colorRect.setPaintColor(Color.argb(255, mode.red, mode.green, mode.blue));
                    }
                }

                // Only modes with index 2 to 5 open dialogs, and other rows of these kinds cannot
                // be edited.
                if (mode.index == 5 || mode.index == 2 || mode.index == 3 || mode.index == 4) {
                    minText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (deviceType == Device2.DeviceKind.rgb) {
                                // The dialog starts from the mode's current color and the percent
                                // shown in the row.
                                ColorPickerDialogFragment colorPickerDialog = ColorPickerDialogFragment.newInstance(Color.argb(255, mode.red, mode.green, mode.blue), Integer.parseInt(minText.getText().toString()));
                                colorPickerDialog.setListener(new ActionDispatcher() {
                                    @Override
                                    public void dispatch(ActionField field, Object params) {
                                    }

                                    @Override
                                    public void dispatchAll(ActionField field, Object... params) {
                                        if (params != null) {
                                            // params[0] carries the chosen color as an int in text
                                            // form, and params[1] carries the percent.
                                            colorValue = Integer.parseInt(params[0].toString());

                                            colorRect.setPaintColor(colorValue);
                                            mode.red = Color.red(colorValue);
                                            mode.green = Color.green(colorValue);
                                            mode.blue = Color.blue(colorValue);

                                            // The percent is converted back to 0..255: 50 gives
                                            // round(127.5) = 128, stored as "128". Subtracting d %
                                            // 1 leaves the already rounded value unchanged.
                                            double d;
                                            Double val = Double.valueOf(Integer.parseInt(params[1].toString()));
                                            d = Math.round((val.doubleValue() / 100d) * 255d);
                                            mode.value = String.valueOf((int)(d - (d % 1d)));

                                            minText.setText(params[1].toString());
                                        }
                                    }
                                });
                                colorPickerDialog.a(m(), "pickerColor");
                            } else {
                                if (deviceType == Device2.DeviceKind.white) {
                                    // White rows pass the current white level and the shown
                                    // percent. The result sets mode.white, recolors the swatch,
                                    // and stores the percent converted back to 0..255.
                                    BrightnessDialogFragment2 whitePickerDialog = BrightnessDialogFragment2.newInstance(mode.white, Integer.parseInt(minText.getText().toString()));
                                    whitePickerDialog.setListener(new ActionDispatcher() {
                                        @Override
                                        public void dispatch(ActionField field, Object params) {
                                        }

                                        @Override
                                        public void dispatchAll(ActionField field, Object... params) {
                                            if (params != null) {
                                                mode.white = Integer.parseInt(params[0].toString());

                                                colorValue = getColorForLevel(mode.white);
                                                colorRect.setPaintColor(colorValue);

                                                double d;
                                                Double val = Double.valueOf(Integer.parseInt(params[1].toString()));
                                                d = Math.round((val.doubleValue() / 100d) * 255d);
                                                mode.value = String.valueOf((int)(d - (d % 1d)));

                                                minText.setText(params[1].toString());
                                            }
                                        }
                                    });
                                    whitePickerDialog.a(m(), "whitePicker");
                                } else {
                                    // Dimming rows pass the raw stored value. The returned value
                                    // is shown and stored as it is, with no percent conversion.
                                    BrightnessDialogFragment brightnessDialog = BrightnessDialogFragment.newInstance(Integer.parseInt(mode.value));
                                    brightnessDialog.setListener(new ActionDispatcher() {
                                        @Override
                                        public void dispatch(ActionField field, Object params) {
                                            if (params != null) {
                                                minText.setText(params.toString());
                                                mode.value = params.toString();
                                            }
                                        }

                                        @Override
                                        public void dispatchAll(ActionField field, Object... params) {
                                        }
                                    });
                                    brightnessDialog.a(m(), "pickerBrightness");
                                }
                            }
                        }
                    });

                    // The swatch opens the same dialogs, but every kind other than RGB goes to the
                    // white dialog. Dimming rows hide the swatch, so in practice only white rows
                    // reach that branch.
                    colorRect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (deviceType == Device2.DeviceKind.rgb) {
                                ColorPickerDialogFragment colorPickerDialog = ColorPickerDialogFragment.newInstance(Color.argb(255, mode.red, mode.green, mode.blue), Integer.parseInt(minText.getText().toString()));
                                colorPickerDialog.setListener(new ActionDispatcher() {
                                    @Override
                                    public void dispatch(ActionField field, Object params) {
                                    }

                                    @Override
                                    public void dispatchAll(ActionField field, Object... params) {
                                        if (params != null) {
                                            colorValue = Integer.parseInt(params[0].toString());

                                            colorRect.setPaintColor(colorValue);
                                            mode.red = Color.red(colorValue);
                                            mode.green = Color.green(colorValue);
                                            mode.blue = Color.blue(colorValue);

                                            double d;
                                            Double val = Double.valueOf(Integer.parseInt(params[1].toString()));
                                            d = Math.round((val.doubleValue() / 100d) * 255d);
                                            mode.value = String.valueOf((int)(d - (d % 1d)));

                                            minText.setText(params[1].toString());
                                        }
                                    }
                                });
                                colorPickerDialog.a(m(), "pickerColor");
                            } else {
                                BrightnessDialogFragment2 whitePickerDialog = BrightnessDialogFragment2.newInstance(mode.white, Integer.parseInt(minText.getText().toString()));
                                whitePickerDialog.setListener(new ActionDispatcher() {
                                    @Override
                                    public void dispatch(ActionField field, Object params) {
                                    }

                                    @Override
                                    public void dispatchAll(ActionField field, Object... params) {
                                        if (params != null) {
                                            mode.white = Integer.parseInt(params[0].toString());

                                            colorValue = getColorForLevel( mode.white);
                                            colorRect.setPaintColor(colorValue);

                                            double d;
                                            Double val = Double.valueOf(Integer.parseInt(params[1].toString()));
                                            d = Math.round((val.doubleValue() / 100d) * 255d);
                                            mode.value = String.valueOf((int) (d - (d % 1d)));

                                            minText.setText(params[1].toString());
                                        }
                                    }
                                });
                                whitePickerDialog.a(m(), "whitePicker");
                            }
                        }
                    });
                } else {
                    // Cleared so that a recycled row does not keep a dialog listener from an
                    // editable mode.
                    minText.setOnClickListener(null);
                    colorRect.setOnClickListener(null);
                }
            } else { // Not dimming, RGB or white
                // Other kinds show only the mode name, with no value and no swatch.
                minText.setVisibility(View.GONE);
                colorRect.setVisibility(View.GONE);
            }

            ImageView iconView = (ImageView)view.findViewById(R.id.mode_icon);
            // The icon is set from the kind's first mode icon and then hidden, so no icon is
            // shown.
            iconView.setImageResource(ResourceHelper.getDeviceModeIcons(deviceType)[0]);
            iconView.setVisibility(View.GONE);

            return view;
        }
    }
}
