/*
 * Lets the user choose, for each device in a scene, which actions the scene runs and what values
 * they set. A Gallery lists the devices resolved from the ids. Selecting one builds that device's
 * action groups from its CameraParam list and the scene's existing DeviceCommands, then rebinds a
 * drag-and-drop expandable list whose groups are that device's scenes list. All editing state
 * lives on each Device2: selectedScenes holds every available group, scenes holds the chosen
 * groups in display order, and selectedItems holds expanded flags by group position. Edits
 * therefore persist across gallery switches while the same devices array is held.
 */
package com.soldatra.clicksmartapp.scenes;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.b.m;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.dragdrop.DragListener;
import com.soldatra.clicksmartapp.dragdrop.DragNDropListView;
import com.soldatra.clicksmartapp.dragdrop.DropListener;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.CameraParam.ParamAction;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceCommand;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.scenes.SceneSettingsFragment.ActionGroup;
import com.soldatra.clicksmartapp.scenes.SceneSettingsFragment.ActionSetting;
import com.soldatra.clicksmartapp.scenes.SceneSettingsFragment.ActionType;
import com.soldatra.clicksmartapp.view.ConfirmDialog;
import com.soldatra.clicksmartapp.view.NumberPicker;
import com.soldatra.clicksmartapp.view.SceneRgbPicker;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The fragment itself is the listener for gallery selection, group clicks, long clicks and drops,
 * and the ActionDispatcher that receives newly picked groups.
 */
public class SceneAddFragment extends m implements View.OnClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener,
        ExpandableListView.OnGroupClickListener,
        ActionDispatcher, DropListener {

    /**
     * The scene being edited; its actions seed the values of matching device actions in
     * buildActionGroups.
     */
    private Scene scene;
    /**
     * Devices in the same order as the ids, so a gallery position indexes straight into this
     * array.
     */
    private Device2[] devices;

    private ActionListAdapter actionAdapter;
    private DeviceGalleryAdapter deviceAdapter;
    /**
     * The device currently shown; every ActionListAdapter method reads its scenes and
     * selectedItems, so it must be set before the list is built.
     */
    private Device2 device;
    private Gallery gallery;
    private DragNDropListView listView;

    /**
     * Forwards drag start and end to the action adapter, which hides the row being dragged.
     */
    private DragListener dragCallbacks = new DragListener() {
        @Override
        public void onDragStart(int position) {
            actionAdapter.startDrag(position);
        }

        @Override
        public void onDragMove(int position, int itemAtPosition, ExpandableListView list) {

        }

        @Override
        public void onDragEnd(int position) {
            actionAdapter.endDrag(position);
        }
    };

    /**
     * The ids are resolved to Device2 objects in the given order and are read back later by
     * getIds.
     */
    public static SceneAddFragment newInstance(Scene scene, String[] ids) {
        SceneAddFragment f = new SceneAddFragment();
        Bundle args = new Bundle();
        args.putSerializable("scene", scene);
        args.putStringArray("ids", ids); // device ids (for loading names etc)
        f.g(args);
        return f;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // The devices array is only loaded when the bundle carries a scene.
        if (j().containsKey("scene")) {
            this.scene = (Scene) j().getSerializable("scene");
            devices = DeviceContract.getDevicesByServerIdsOrdered(k().
                    getContentResolver(), j().getStringArray("ids"));
        }

        // A saved device takes priority; otherwise the first device is shown, so at least one id
        // is required.
        if (savedInstanceState != null && savedInstanceState.containsKey("device"))
            device = (Device2) savedInstanceState.getSerializable("device");
        else
            device = devices[0];
    }

    /**
     * Stores the shown device so the same one is selected again after recreation.
     */
    @Override
    public void e(Bundle out) {
        out.putSerializable("device", device);
        super.e(out);
    }

    /**
     * buildActionGroups runs before the ActionListAdapter is attached because the adapter reads
     * device.scenes, which that method creates.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scene_add, container, false);

        deviceAdapter = new DeviceGalleryAdapter(k());

        gallery = (Gallery) view.findViewById(R.id.sceneAddGallery);
        gallery.setAdapter(deviceAdapter);
        gallery.setOnItemSelectedListener(this);

        listView = (DragNDropListView) view.findViewById(R.id.sceneList);
        listView.setOnGroupClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setDropListener(this);
        listView.setDragListener(dragCallbacks);

        buildActionGroups();

        actionAdapter = new ActionListAdapter(k());
        listView.setAdapter(actionAdapter);

        view.findViewById(R.id.scene_add_function_btn).setOnClickListener(this);

        return view;
    }

    /**
     * Returns the same id array passed to newInstance.
     */
    public String[] getIds() {
        return j().getStringArray("ids");
    }

    /**
     * Builds groups only the first time a device is shown, guarded by selectedScenes being null,
     * so later selections keep the user's edits. The first pass turns each known action into a
     * group. The second pass copies values from scene commands addressed to this device and marks
     * the matching groups as chosen.
     */
    private void buildActionGroups() {

        if (device.actions == null)
            return;

        if (device.selectedScenes == null) {
            device.selectedScenes = new ArrayList<ActionGroup>();
            device.scenes = new ArrayList<ActionGroup>();
            device.selectedItems = new SparseBooleanArray();

            ActionGroup rgb = null;

            for (CameraParam action : device.actions) {
                // Actions whose kind maps to no ActionType get no group.
                ActionType group = ActionType.fromActionKind(action.action);
                if (group == null)
                    continue;

                ActionSetting setting = new ActionSetting();

                // Red, green and blue settings all collect into one shared rgb group instead of
                // one group each.
                if (action.action == ParamAction.blue ||
                        action.action == ParamAction.green ||
                        action.action == ParamAction.red) {
                    rgb = addRgbAction(rgb, setting, action);
                    continue;
                }

                addStandaloneAction(group, rgb, setting, action);
            }

            // Worked example: a command with keys [k1, k2] and values [v1, v2] gives the setting
            // keyed k1 the value v1 and the one keyed k2 the value v2. Each group holding a
            // matched key is added to device.scenes.
            if (scene.actions != null) {
                ArrayList<DeviceCommand> actions = new ArrayList<DeviceCommand>();
                for (DeviceCommand cmd : this.scene.actions) {
                    if (cmd.address.equals(device.deviceId))
                        actions.add(cmd);
                }

                for (DeviceCommand act : actions) {
                    // i indexes values in parallel with keys, so both arrays must have matching
                    // order and length.
                    int i = 0;
                    for (final String code : act.keys) {
                        // search all actions for matches
                        for (ActionGroup grp : device.selectedScenes) {
                            for (ActionSetting setting : grp.actions) {
                                if (code.equals(setting.action.key)) {
                                    setting.value = act.values[i];

                                    // add to selected
                                    if (grp.type == ActionType.rgb) {
                                        // Up to three keys (red, green, blue) can hit the same rgb
                                        // group; the contains check adds it only once.
                                        if (!device.scenes.contains(grp)) {
                                            device.scenes.add(grp);
                                        }
                                    } else {
                                        device.scenes.add(grp);
                                    }
                                }
                            }
                        }
                        i++;
                    }

                }
            }
        }
    }

    /**
     * The first color channel creates the rgb group; later channels are appended to the group the
     * caller passes back in. The contains test builds a fresh ActionGroup of type rgb, so it finds
     * the existing group only through ActionGroup's equality. The group is returned so the caller
     * keeps a reference for the next channel.
     */
    private ActionGroup addRgbAction(ActionGroup rgb, ActionSetting setting, CameraParam action) {
        if (!device.selectedScenes.contains(new ActionGroup(ActionType.rgb))) {
            rgb = new ActionGroup();
            rgb.type = ActionType.rgb;
            setting.action = action;
            rgb.key = "rgb";
            rgb.actions.add(setting);
            device.selectedScenes.add(rgb);
        } else {
            setting.action = action;
            rgb.actions.add(setting);
        }
        return rgb;
    }

    /**
     * Each non-color action gets its own group holding one setting, keyed by the action's key. The
     * group2 argument is replaced at once, so the caller's rgb reference is unaffected.
     */
    private void addStandaloneAction(ActionType group, ActionGroup group2, ActionSetting setting, CameraParam action) {
        group2 = new ActionGroup(group);
        setting.action = action;
        group2.actions.add(setting);
        group2.key = action.key;
        device.selectedScenes.add(group2);
    }

    /**
     * Builds the new device's groups if needed and binds a fresh adapter so the list shows that
     * device. Redrawing the gallery updates which tile shows the highlighted icon.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        device = devices[position];
        buildActionGroups();

        actionAdapter = new ActionListAdapter(k());
        listView.setAdapter(actionAdapter);
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Flips the group's expanded flag; getGroupView then expands or collapses it. Returning true
     * stops the list's own expand handling, so the flag stays the only source of truth.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
            int groupPosition, long id) {
        this.device.selectedItems.put(groupPosition,
                !this.device.selectedItems.get(groupPosition));
        actionAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Splits the device's available groups by whether a chosen group with the same key exists.
     */
    @Override
    public void onClick(View v) {
        ArrayList<ActionGroup> del = new ArrayList<ActionGroup>();
        ArrayList<ActionGroup> keep = new ArrayList<ActionGroup>();
        for (ActionGroup g : device.selectedScenes) {

            ActionGroup q = findActionByName(g.key);
            if (q == null) {
                del.add(g);
            } else {
                keep.add(g);
            }
        }

    }

    /**
     * Linear search over the chosen groups; returns the first with an equal key, or null when none
     * matches.
     */
    private ActionGroup findActionByName(String key) {
        for (ActionGroup g : device.scenes) {
            if (g.key.equals(key))
                return g;
        }
        return null;
    }

    /**
     * The value must be an ArrayList of ActionGroup; field is not consulted. Each incoming group
     * gets a starting value: its minimum for brightness and time, each channel's maximum for rgb,
     * and false for onOff. The groups are then appended after the existing chosen groups.
     */
    @Override
    public void dispatch(ActionField field, Object value) {
        ArrayList<ActionGroup> grp = (ArrayList<ActionGroup>) value;

        for (ActionGroup g : grp) {
            if (g.type == ActionType.brightness || g.type == ActionType.time) {
                g.actions.get(0).value = g.actions.get(0).action.minInt;
            } else if (g.type == ActionType.rgb) {
                for (ActionSetting s : g.actions)
                    s.value = s.action.maxInt;
            } else if (g.type == ActionType.onOff) {
                g.actions.get(0).value = false;
            }
        }

        device.scenes.addAll(grp);
        actionAdapter.notifyDataSetChanged();
    }

    @Override
    public void dispatchAll(ActionField field, Object... value) {

    }

    /**
     * Groups are the current device's chosen groups. Each group has at most one child, the editor
     * for its type. The dragging and dragPosition fields hide the row being dragged.
     */
    class ActionListAdapter extends BaseExpandableListAdapter {

        private boolean dragging;
        private LayoutInflater inflater;
        private int dragPosition;

        public ActionListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        /**
         * Returns 0 to 4 by group type, matching getChildTypeCount, so recycled child views are
         * only reused for groups of the same type.
         */
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            switch (getActionGroup(groupPosition).type) {
                case noAction:
                    return 0;

                case brightness:
                    return 1;

                case rgb:
                    return 2;

                case onOff:
                    return 3;

                case time:
                    return 4;
            }

            return 0;
        }

        @Override
        public int getChildTypeCount() {
            return 5;
        }

        /**
         * Brightness and any other type without its own case use the slider view.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            switch (getActionGroup(groupPosition).type) {
                default:
                    return createRealView(getActionGroup(groupPosition),
                            convertView, parent);

                case rgb:
                    return createRgbView(getActionGroup(groupPosition),
                            convertView, parent);

                case onOff:
                    return createOnOffView(getActionGroup(groupPosition),
                            convertView, parent);

                case time:
                    return createTimeView(getActionGroup(groupPosition),
                            convertView, parent);
            }
        }

        /**
         * The setting is stored as the picker's tag, and the listener reads it from there each
         * time. Worked example with step 10: 1 h 2 min 5 s is 3725 s, remainder 5, so 3720 is
         * stored as the string "3720". A stepInt of zero would make the remainder throw.
         */
        private View createTimeView(ActionGroup actionGroup,
                View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_scene_time,
                        parent, false);
            }

            ActionSetting setting = actionGroup.actions.get(0);
            final NumberPicker picker = (NumberPicker) convertView
                    .findViewById(R.id.numberPicker);
            picker.setTag(setting);

            picker.setMaxSeconds(setting.action.maxInt);
            picker.setMinSeconds(setting.action.minInt);

            // The value may be an Integer or a String; turning it into a string first lets
            // Integer.valueOf handle both.
            picker.setSeconds(Integer.valueOf(setting.value + ""));

            picker.setOnSecondsChangeListener(new NumberPicker.OnSecondsChangeListener() {

                @Override
                public void onSecondsChanged(int hours, int minutes, int seconds) {
                    int sec = (3600 * hours) + (60 * minutes) + seconds;
                    int rem = sec % ((ActionSetting) picker.getTag()).action.stepInt;
                    sec -= rem;
                    ((ActionSetting) picker.getTag()).value = String.valueOf(sec);
                }
            });

            return convertView;
        }

        /**
         * The value is read through its string form, so a Boolean true or the string "true" shows
         * as on and anything else as off. Each click keeps the two checked views mutually
         * exclusive and stores a Boolean.
         */
        private View createOnOffView(ActionGroup actionGroup,
                View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_scene_onoff,
                        parent, false);
            }

            final ActionSetting setting = actionGroup.actions.get(0);

            boolean on = Boolean.valueOf(setting.value + "");

            final CheckedTextView offView = (CheckedTextView) convertView
                    .findViewById(R.id.itemSceneOff);
            final CheckedTextView onView = (CheckedTextView) convertView
                    .findViewById(R.id.itemSceneOn);

            offView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    offView.setChecked(true);
                    onView.setChecked(false);
                    setting.value = false;
                }
            });

            onView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onView.setChecked(true);
                    offView.setChecked(false);
                    setting.value = true;
                }
            });

            if (on) {
                onView.setChecked(true);
                offView.setChecked(false);
            } else {
                offView.setChecked(true);
                onView.setChecked(false);
            }

            return convertView;
        }

        /**
         * Each channel value must parse as an integer; a channel with no setting stays 0. The
         * picker's listener splits the chosen color back into channels and writes them into the
         * same group's settings.
         */
        private View createRgbView(final ActionGroup actionGroup, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_scene_rgb, parent, false);
            }

            int r=0,g=0,b=0;
            for (ActionSetting act : actionGroup.actions) {
                if(act.action.action == ParamAction.blue) {
                    b = Integer.valueOf(act.value+"");
                } else if(act.action.action == ParamAction.green) {
                    g = Integer.valueOf(act.value+"");
                } else if(act.action.action == ParamAction.red) {
                    r = Integer.valueOf(act.value+"");
                }
            }
            
            final SceneRgbPicker picker = (SceneRgbPicker) convertView.findViewById(R.id.sceneRgbPicker);
            picker.setColor(Color.rgb(r, g, b));
            
            picker.setOnSceneRgbPickerColorChangeListener(new SceneRgbPicker.OnSceneRgbPickerColorChangeListener() {
                
                @Override
                public void onColorChanged(int color) {
                    for (final ActionSetting act : actionGroup.actions) {
                        if(act.action.action == ParamAction.blue) {
                            act.value = Color.blue(color);
                        } else if(act.action.action == ParamAction.red) {
                            act.value = Color.red(color);
                        } else if(act.action.action == ParamAction.green) {
                            act.value = Color.green(color);
                        }
                    }                   
                }
            });

            // add clicks to subcolors
            ViewGroup subColor = (ViewGroup) convertView
                    .findViewById(R.id.sceneRgbSubColorContainer);
            // Each sub-color child's tag is parsed as hex into a color. For example, a tag of
            // FF0000 gives 0xFF0000, whose red channel is 255, and setting it on the picker should
            // reach the listener above.
            for (int z=0; z < subColor.getChildCount(); z++) {
                View v = subColor.getChildAt(z);
                v.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                        picker.setColor(Integer.parseInt(tag, 16));                        
                    }
                });
            }

            return convertView;
        }

        /**
         * The percent divides the value by max minus min without subtracting min, then truncates.
         * Worked example: min 0, max 255, value 128 gives 50.19, which is shown as 50%.
         */
        private View createRealView(final ActionGroup actionGroup, View convertView,
                ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_scene_real, parent, false);
            }

            ActionSetting setting = actionGroup.actions.get(0);
            int min = setting.action.minInt;
            int max = setting.action.maxInt;
            double per = Integer.valueOf(setting.value + "");
            per = per / (max - min);
            per = per * 100;
            per = (int) per;
            final TextView perView = (TextView) convertView
                    .findViewById(R.id.sceneSliderActual);
            final SeekBar seek = (SeekBar) convertView
                    .findViewById(R.id.sceneSeekbar);
            seek.setProgress((int) per);
            perView.setText((int) per + "%");

            seek.setTag(setting);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Maps progress back to a value snapped down to the step. Worked example: range
                // 255, step 5, progress 50 gives a rounded 127.5, which is 128, minus remainder 3,
                // which is 125, stored as "125". That redisplays as 49%, and setProgress(49)
                // recomputes 125 again, so the bar settles.
                @Override
                public void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromUser) {
                    ActionSetting tag = (ActionSetting) seekBar.getTag();
                    if (tag != null) {
                        double val = Math.round((tag.action.maxInt - tag.action.minInt)
                                * (seek.getProgress() / 100.0));
                        int rem = (int) (val % tag.action.stepInt);
                        val -= rem;
                        tag.value = String.valueOf((int) val);
                        int per = Integer.valueOf(tag.value + "");
                        per = (int) (((double) per / (tag.action.maxInt - tag.action.minInt)) * 100);
                        perView.setText(per + "%");
                        seek.setProgress(per);
                    }
                }
            });

            return convertView;
        }

        /**
         * Editable types have one child editor; noAction and any other type have none.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            switch (getActionGroup(groupPosition).type) {
                case brightness:
                case rgb:
                case onOff:
                case time:
                    return 1;
            }
            return 0;
        }

        /**
         * Group positions index device.scenes directly, so the list order is that list's order.
         */
        public ActionGroup getActionGroup(int group) {
            return device.scenes.get(group);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getActionGroup(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return device.scenes.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        /**
         * Expanded state is driven by selectedItems during binding, not by the list's own state.
         * The arrow toggles that flag just as a group click does.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            ActionGroup action = getActionGroup(groupPosition);
            if (convertView == null) {
                convertView = inflater.
                        inflate(R.layout.item_scene_action, parent, false);
            }

            TextView title = (TextView) convertView
                    .findViewById(R.id.sceneActionTitle);
            title.setText(ResourceHelper.getActionName(action.key));

            if (device.selectedItems.get(groupPosition)) {
                ((ImageView) convertView.findViewById(R.id.sceneActionArrow))
                        .setImageResource(R.drawable.scene_arrow_expanded);
                listView.expandGroup(groupPosition);
            } else {
                ((ImageView) convertView.findViewById(R.id.sceneActionArrow))
                        .setImageResource(R.drawable.scene_arrow);
                listView.collapseGroup(groupPosition);
            }

            // noAction groups have no child, so there is nothing to expand and the arrow is
            // hidden.
            if (action.type == ActionType.noAction) {
                convertView.findViewById(R.id.sceneActionArrow).setVisibility(View.INVISIBLE);
            } else {
                convertView.findViewById(R.id.sceneActionArrow).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.sceneActionArrow)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                device.selectedItems.put(groupPosition,
                                        !device.selectedItems.get(groupPosition));
                                actionAdapter.notifyDataSetChanged();
                            }
                        });
            }

            // After endDrag, dragPosition still points at the dropped row, but dragging is false,
            // so that row is shown again.
            if (groupPosition == dragPosition) {
                convertView.setVisibility(dragging ? View.INVISIBLE : View.VISIBLE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Collapses the dragged group first, so only its header row is moved.
         */
        public void startDrag(int position) {
            device.selectedItems.put(position, false);
            dragging = true;
            dragPosition = position;
            notifyDataSetChanged();
        }

        public void endDrag(int position) {
            dragging = false;
            dragPosition = position;
            notifyDataSetChanged();
        }

        /**
         * Only the group index, element 0, of each position is used. Worked example: scenes [A, B,
         * C], from 0 to 2: removing A gives [B, C], and inserting at 2 gives [B, C, A]. Expanded
         * flags are keyed by position, so only the target position is reset and other flags stay
         * where they were.
         */
        public void moveGroup(int[] from, int[] to) {
            int indexFrom = from[0];
            int indexTo = to[0];

            ActionGroup val = device.scenes.get(indexFrom);
            device.scenes.remove(indexFrom);
            device.scenes.add(indexTo, val);
            device.selectedItems.put(indexTo, false);

            notifyDataSetChanged();
        }
    }

    /**
     * Shows every device as a tile with its name and icon; taps switch the device through
     * onItemSelected.
     */
    class DeviceGalleryAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public DeviceGalleryAdapter(Context context) {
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

        public Device2 getDevice(int position) {
            return devices[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.
                        inflate(R.layout.item_scene_gallery, parent, false);
            }

            Device2 device = getDevice(position);

            TextView name = (TextView) convertView
                    .findViewById(R.id.sceneTileName);
            name.setText(device.name);

            ImageView icon = (ImageView) convertView
                    .findViewById(R.id.sceneIcon);
            // Index 1 of the icon pair marks the shown device and index 0 the others. They are
            // compared by deviceId rather than by object reference.
            int[] iconIds = ResourceHelper.getDeviceIcons(device.icon);
            icon.setImageResource(iconIds[device.deviceId.equals(SceneAddFragment.this.device.deviceId) ? 1 : 0]);

            return convertView;
        }
    }

    /**
     * Pairs a CameraParam with a value of any type; Serializable so it can go into a Bundle.
     */
    public class SceneActionTag implements Serializable {
        public CameraParam action;
        public Object value;
    }

    /**
     * Converts the flat list position to a packed group or child position; only group rows open
     * the delete dialog, and child rows return false. On confirm the group and its flag are
     * removed. SparseBooleanArray.delete does not shift later keys, so the flags of following
     * groups stay at their old positions.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            final int position, long id) {

        ExpandableListView list = (ExpandableListView) parent;
        long pos = list.getExpandableListPosition(position);
        final int groupPosition = ExpandableListView.getPackedPositionGroup(pos);

        if (ExpandableListView.getPackedPositionType(pos) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            ConfirmDialog.showConfirmDialog(k(),
                    a(R.string.confirm_delete_function,
                            ((TextView)view.
                                    findViewById(R.id.sceneActionTitle)).getText()),
                    null, new Runnable() {
                        @Override
                        public void run() {
                            device.scenes.remove(groupPosition);
                            device.selectedItems.delete(groupPosition);
                            actionAdapter.notifyDataSetChanged();
                        }
                    });
            return true;
        } else
            return false;
    }

    /**
     * Delegates the reorder to the adapter, which updates device.scenes and refreshes the list.
     */
    @Override
    public void onDrop(int[] from, int[] to) {
        actionAdapter.moveGroup(from, to);
    }
}
