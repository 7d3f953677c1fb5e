/*
 * Edits one scene: a header holds the gateway selector, name field and scene-type picker, above a
 * single expandable group listing the devices that belong to the scene's gateway. The starting
 * selection comes from the serialized scene's command addresses plus any passed device ids. It is
 * kept in checkedDevices, which the adapter, the click handlers and getSelectedDeviceIds all read
 * and write. Devices arrive as a DeviceLoader2 cursor: loadDevices filters them by the scene's
 * gatewayMac or cloud mac, then groupActions builds each device's ActionGroup lists and fills
 * their values from the scene's saved commands. Picker and dialog results come back through
 * dispatch, and saving is handed to the hosting ActivitySceneSettings once its validity check
 * passes.
 */
package com.soldatra.clicksmartapp.scenes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.DeviceCommand;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.SceneTypeStore;
import com.soldatra.clicksmartapp.provider.loader.DeviceLoader2;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The fragment serves as its own click, child-click and item-click listener, as the DeviceLoader2
 * result callback, and as the ActionDispatcher handed to the gateway and icon pickers and to the
 * dialog opened from onChildClick.
 */
public class SceneSettingsFragment extends m implements View.OnClickListener,
        ExpandableListView.OnChildClickListener, z.a_2<DeviceLoader2.DeviceRow>,
        ActionDispatcher,
        AdapterView.OnItemClickListener {

    /**
     * Edited in place: the name watcher, the icon picker and gateway choices write straight into
     * this object, and getScene hands out the same instance, so callers see edits without a
     * separate copy step.
     */
    private Scene scene;
    private DeviceAdapter adapter;
    private ExpandableListView deviceList;
    /**
     * Maps device id to checked state. Unchecking stores false rather than removing the key, so
     * readers must test the value. LinkedHashMap keeps each key at its first insertion position
     * even after it is put again.
     */
    private LinkedHashMap<String, Boolean> checkedDevices;
    private ImageView sceneTypeImage;
    private TextView sceneTypeText;
    private TextView elanSelector;
    private TextView cloudDeviceSelector;
    /**
     * Labels offered by the icon picker; dispatch turns the chosen label back into a
     * Scene.SceneIcon.
     */
    private String[] iconNames;

    /**
     * Devices shown as children of the only group, cleared and refilled by loadDevices. A device's
     * index here is both its child position and the id that groupActions passes to its helpers.
     */
    private List<Device2> devices = new ArrayList<Device2>();

    /**
     * Null arguments are simply not stored, so a missing "scene" entry is what makes a(Bundle)
     * start a new Scene.
     */
    public static SceneSettingsFragment newInstance(Scene scene, String[] deviceIds) {
        SceneSettingsFragment fragment = new SceneSettingsFragment();
        Bundle args = new Bundle();

        if (scene != null)
            args.putSerializable("scene", scene);

        if (deviceIds != null)
            args.putStringArray("devices", deviceIds);

        fragment.g(args);
        return fragment;
    }

    /**
     * Seeds checkedDevices as true for every non-null command address in the supplied scene, then
     * for every id under "devices"; the same id from both sources collapses to one key. Without a
     * supplied scene, a fresh Scene is made and marked cloud when the CLOUD_CONNECTED preference
     * is set. That flag later decides the save path and how gateway picks are parsed.
     */
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        checkedDevices = new LinkedHashMap<String, Boolean>();
        if (j().containsKey("scene")) {
            scene = (Scene) j().getSerializable("scene");

            // A scene with a null action list just starts with nothing checked from it.
            if (scene.actions != null)
                for (DeviceCommand command : scene.actions) {
                    if (command != null) {
                        checkedDevices.put(command.address, true);
                    }
                }
        } else {
            scene = new Scene();

            if(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")){
                scene.isCloud=true;
            }
        }

        if (j().containsKey("devices")) {
            String[] devices = j().getStringArray("devices");

            for (String devices1 : devices)
                checkedDevices.put(devices1, true);
        }

        iconNames = SceneTypeStore.getAllNames();
    }

    /**
     * Every inflation picks the white or standard layout from the enableWhite preference, the same
     * switch the adapter uses for its rows. bindHeader reads scene, so scene must already be set
     * when this runs.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
            v = inflater.inflate(R.layout.white_fragment_scene_settings, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_scene_settings, container, false);
        }

        LayoutInflater inflaterHeader = LayoutInflater.from(k());
        adapter = new DeviceAdapter(k());
        deviceList = (ExpandableListView) v.findViewById(R.id.sceneList);
        View header;
        if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
            header = inflaterHeader.inflate(R.layout.white_fragment_scene_settings_header, deviceList, false);
        } else {
            header = inflaterHeader.inflate(R.layout.fragment_scene_settings_header, deviceList, false);
        }

        bindHeader(header);

        deviceList.addHeaderView(header);

        deviceList.setEmptyView(v.findViewById(R.id.roomEmptyView));
        deviceList.setOnItemClickListener(this);
        deviceList.setOnChildClickListener(this);
        deviceList.setAdapter(adapter);

        // The host is cast to ActivitySceneSettings, so the cast requires that activity. In guide
        // mode the add button and main box are hidden, and a guide title and separate save button
        // are shown; onClick treats both buttons the same.
        if(((ActivitySceneSettings)k()).fromGuide){
            v.findViewById(R.id.add).setVisibility(View.GONE);
            v.findViewById(R.id.mainBox).setVisibility(View.GONE);
            v.findViewById(R.id.titleFromGuide).setVisibility(View.VISIBLE);
            v.findViewById(R.id.saveFromGuide).setVisibility(View.VISIBLE);
            v.findViewById(R.id.saveFromGuide).setOnClickListener(this);
        }

        // The listener is attached even when guide mode has hidden the button.
        v.findViewById(R.id.add).setOnClickListener(this);

        if (s().b(0) == null) {
            s().a(0, null, this);
        }

        return v;
    }

    /**
     * Fills the header from scene and wires its controls. Both selectors are greyed and disabled
     * once the scene has a key, so the gateway that loadDevices filters by cannot be changed for
     * such a scene. The gateway text starts as gatewayMac. It is replaced by the ElanTable label
     * when scene.mac resolves for the scene's cloud flag; if the lookup returns null, the earlier
     * text stays.
     */
    private void bindHeader(View header) {
        elanSelector = (TextView) header.findViewById(R.id.selectElan);
        elanSelector.setOnClickListener(this);

        if (scene.key!=null){
            elanSelector.setTextColor(Color.GRAY);
            elanSelector.setEnabled(false);
        }
        if (!TextUtils.isEmpty(scene.gatewayMac)) {
            elanSelector.setText(scene.gatewayMac);
        }

        cloudDeviceSelector = (TextView) header.findViewById(R.id.selectCloudDevice);
        cloudDeviceSelector.setOnClickListener(this);

        if (scene.key!=null){
            cloudDeviceSelector.setTextColor(Color.GRAY);
            cloudDeviceSelector.setEnabled(false);
        }

        if (!TextUtils.isEmpty(scene.mac)) {
            if(ElanTable.getByMacAndCloud(scene.mac,scene.isCloud)!=null){
                elanSelector.setText(ElanTable.getByMacAndCloud(scene.mac,scene.isCloud).label);
            }
        }

        EditText label = (EditText) header.findViewById(R.id.addSceneNameEdit);
        if (scene != null) {
            label.setText(scene.label);
        }
        label.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is written at once, so getScene always carries the field's current
                // text.
                scene.label = s.toString();
            }
        });

        sceneTypeImage = (ImageView) header.findViewById(R.id.sceneTypeImg);
        sceneTypeText = (TextView) header.findViewById(R.id.sceneType);
        header.findViewById(R.id.sceneIcon).setOnClickListener(this);

        // With no icon chosen, the type text and image keep their layout state; otherwise the
        // first entry of the icon array is the one shown.
        if (scene.icon != null) {
            sceneTypeText.setText(ResourceHelper.getSceneTypeName(scene.icon));
            sceneTypeImage.setImageResource(ResourceHelper.getSceneIcons(scene.icon, false)[0]);
            sceneTypeImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void u() {
        super.u();
    }

    @Override
    public void v() {
        super.v();
    }

    @Override
    public void w() {
        super.w();
        s().a(0);
    }

    public Scene getScene() {
        return scene;
    }

    /**
     * Returns the ids whose value is true, in the map's insertion order. Example: put a=true,
     * b=true, a=false, a=true gives [a, b], because a keeps its first position.
     */
    public String[] getSelectedDeviceIds() {
        ArrayList<String> devices = new ArrayList<String>();

        Set<String> keys = checkedDevices.keySet();
        for (String key : keys) {
            // Values are never null, since every put stores a primitive boolean, so the unboxing
            // here cannot fail.
            if (checkedDevices.get(key))
                devices.add(key);
        }

        return devices.toArray(new String[0]);
    }

    /**
     * Walks the loaded devices, not the ids, so the result follows the order of the devices list,
     * while the array is sized by the id count. Example: ids {x, y, z} with devices [y, q, x]
     * gives [y, x, null]. An id with no loaded device leaves a null slot at the end. Matching here
     * is case-sensitive.
     */
    public Device2[] getSelectedDevices() {
        Device2[] selected = new Device2[getSelectedDeviceIds().length];

        List<String> devAdd = Arrays.asList(getSelectedDeviceIds());
        int i = 0;
        for (Device2 device : devices) {
            if (devAdd.contains(device.deviceId)) {
                selected[i] = device;
                i++;
            }
        }

        return selected;
    }

    /**
     * Both save buttons share one path. Nothing happens unless the activity reports the scene
     * valid, and the scene's cloud flag chooses between the cloud save and the local save.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveFromGuide:
            case R.id.add:
                if(((ActivitySceneSettings)k()).isSceneValid()){
                    if(scene.isCloud){
                        ((ActivitySceneSettings)k()).saveCloudScene();
                    } else {
                        ((ActivitySceneSettings)k()).saveScene();
                    }
                }
                break;
            case R.id.selectElan:
                // Only gateways of type "rf" are offered. Cloud entries are labelled "label - mac"
                // and local ones "ip:port"; dispatch relies on these shapes when the chosen label
                // comes back.
                List<Device3> elans = ElanTable.getSelectedDevicesByElanType("rf");

                String[] elanNames = new String[elans.size()];
                for (int i = 0; i < elans.size(); i++) {
                    if(elans.get(i).fromCloud){
                        elanNames[i]=elans.get(i).label+" - "+elans.get(i).mac;
                    } else {
                        elanNames[i] = elans.get(i).ip+":"+elans.get(i).port;
                    }
                }

                PickerDialogFragment picker = PickerDialogFragment.newInstance(elanNames, ActionField.elanList);
                picker.setListener(this);
                picker.a(n(), "picker");

                break;
            case R.id.sceneIcon:
                // The chosen label returns through dispatch as iconSceneType.
                PickerDialogFragment picker1 = PickerDialogFragment.newInstance(iconNames, ActionField.iconSceneType);
                picker1.setListener(this);
                picker1.a(m(), "picker");
                break;
        }
    }

    /**
     * Receives picker and dialog results: icon labels, edited device scenes, and any other field,
     * which is treated as a gateway choice.
     */
    @Override
    public void dispatch(ActionField field, Object value) {

        switch (field) {
            case iconSceneType:
                scene.icon = Scene.SceneIcon.fromLabel((String) value);
                sceneTypeText.setText(ResourceHelper.getSceneTypeName(scene.icon));
                sceneTypeImage.setImageResource(ResourceHelper.getSceneIcons(scene.icon, false)[0]);
                sceneTypeImage.setVisibility(View.VISIBLE);
                break;
            case sceneActions:
                // Every loaded device whose id matches ignoring case gets a reference to the same
                // scenes list, so later edits to that list show in both places.
                Device2 device = (Device2) value;

                for(Device2 dev : devices){
                    if(dev.deviceId.equalsIgnoreCase(device.deviceId)){
                        devices.get(devices.indexOf(dev)).scenes = device.scenes;
                    }
                }
                break;
            default:
                // A null value leaves the scene and the selector untouched.
                if (value == null)
                    return;

                // For a cloud scene, only the part after the first " - " becomes scene.mac, e.g.
                // "Hall - 00:11" gives "00:11". For a local scene, the whole "ip:port" label
                // becomes gatewayMac, which loadDevices then compares against each device's
                // sourceId.
                if (scene.isCloud) {
                    scene.mac = ((String) value).substring(((String) value).indexOf(" - ") + 3);
                    elanSelector.setText((String) value);
                } else {
                    scene.gatewayMac = (String) value;
                    elanSelector.setText((String) value);
                }

                s().b(0, null, this);
                break;
        }
    }

    @Override
    public void dispatchAll(ActionField field, Object... values) {
    }

    /**
     * Flips the device's checked state. Only a device that is becoming checked opens
     * DeviceSceneDialog, with this fragment as listener so its result reaches dispatch. The device
     * is taken straight from devices by childPosition, which holds because there is just one
     * group.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        final Device2 device = devices.get(childPosition);

        boolean checked;
        // A missing key counts as unchecked, so the first click checks the device.
        if (checkedDevices.containsKey(device.deviceId) && checkedDevices.get(device.deviceId))
            checked = false;
        else
            checked = true;

        if (checked) {
            DeviceSceneDialog dialog = DeviceSceneDialog.newInstance(device, scene);
            dialog.a(m(), "dialogScene");
            dialog.setListener(this);
        }

        checkedDevices.put(device.deviceId, checked);
        adapter.notifyDataSetChanged();

        return false;
    }

    /**
     * A DeviceLoader2 is created whatever id and bundle are passed.
     */
    @Override
    public j<DeviceLoader2.DeviceRow> a(int i, Bundle bundle) {
        return new DeviceLoader2(k());
    }

    /**
     * loadDevices closes the cursor after reading it, then the adapter is told to redraw from the
     * refilled list.
     */
    @Override
    public void a(j<DeviceLoader2.DeviceRow> jDeviceLoader, DeviceLoader2.DeviceRow devices) {
        loadDevices(devices);
        adapter.notifyDataSetChanged();

        jDeviceLoader.u();
    }

    @Override
    public void a(j<DeviceLoader2.DeviceRow> jDeviceLoader) {
    }

    /**
     * Rebuilds devices from the cursor. A non-null gatewayMac takes precedence and keeps rows
     * whose sourceId equals it. Otherwise rows are kept only when scene.mac equals the device mac
     * and ElanTable reports that mac as a selected cloud one. With both null the list stays empty
     * and the empty view shows. An exception stops reading but keeps the rows already added, and
     * the cursor is closed in every case.
     */
    private void loadDevices(Cursor c) {
        devices.clear();

        try {
            if (c.moveToFirst()) {
                do {

                    Device2 device = DeviceContract.cursorToDevice(c);

                    if (scene.gatewayMac != null) {
                        if (scene.gatewayMac.equals(device.sourceId))
                            devices.add(device);
                    } else if (scene.mac!=null && scene.mac.equals(device.mac)){
                        if(ElanTable.isSelectedCloudMac(device.mac)){
                            devices.add(DeviceContract.cursorToDevice(c));
                        }
                    }

                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }

        // groupActions runs only when some device passed the filter.
        if(devices.size()>0){
            groupActions();
        }
    }

    /**
     * Exposes one fixed group whose children are the outer devices list. It reads devices and
     * checkedDevices directly, so any change to either needs notifyDataSetChanged to appear.
     */
    class DeviceAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;

        public DeviceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int i) {
            return devices.size();
        }

        @Override
        public Object getGroup(int i) {
            return null;
        }

        @Override
        public Object getChild(int i, int i1) {
            // The group index is ignored; only the child position selects the device.
            return devices.get(i1);
        }

        @Override
        public long getGroupId(int i) {
            return 0;
        }

        @Override
        public long getChildId(int i, int i1) {
            // All ids are 0 and hasStableIds is false, so positions, not ids, identify rows.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int i, boolean b, View v, ViewGroup viewGroup) {

            if (v == null) {
                if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
                    v = inflater.inflate(R.layout.white_item_scene_settings_group_item, viewGroup, false);
                } else {
                    v = inflater.inflate(R.layout.item_scene_settings_group_item, viewGroup, false);
                }

            }

            TextView label = (TextView) v.findViewById(R.id.title);
            label.setText(R.string.select_devices);

            if (b) {
                if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
                    ((ImageView) v.findViewById(R.id.modeArrow)).setImageResource(R.drawable.w_nastaveni_sipka_rozbalena);
                    v.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_pruhledny);
                } else {
                    ((ImageView) v.findViewById(R.id.modeArrow)).setImageResource(R.drawable.sipka_rozbalena);
                    v.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pozadi);
                }
                v.findViewById(R.id.viewLeft).setVisibility(View.VISIBLE);
                v.findViewById(R.id.viewRight).setVisibility(View.VISIBLE);
                if (i == 0) {
                    v.findViewById(R.id.viewUpper).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.viewUpper).setVisibility(View.GONE);
                }
            } else {
                if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
                    ((ImageView) v.findViewById(R.id.modeArrow)).setImageResource(R.drawable.w_nastaveni_sipka_zabalena);
                    v.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_fialovy);
                } else {
                    ((ImageView) v.findViewById(R.id.modeArrow)).setImageResource(R.drawable.sipka_zabalena);
                    v.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_modry_on);
                }
                v.findViewById(R.id.viewLeft).setVisibility(View.GONE);
                v.findViewById(R.id.viewRight).setVisibility(View.GONE);
                v.findViewById(R.id.viewUpper).setVisibility(View.GONE);
            }

            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
                    convertView = inflater.inflate(R.layout.white_item_scene_settings, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item_scene_settings, parent, false);
                }

            }

            final Device2 device = devices.get(childPosition);

            CheckedTextView text = (CheckedTextView) convertView.findViewById(R.id.sceneItemText);
            text.setText(device.name);

            text.setChecked(checkedDevices.containsKey(device.deviceId) ? checkedDevices.get(device.deviceId) : false);

            if (text.isChecked())
                convertView.findViewById(R.id.sceneSettings).setVisibility(View.VISIBLE);
            else
                convertView.findViewById(R.id.sceneSettings).setVisibility(View.GONE);

            // The listener is set on every bind so it captures the device now shown in a recycled
            // row. Its dialog listener only copies the returned scenes onto matching devices, as
            // dispatch does for sceneActions, without redrawing the list.
            convertView.findViewById(R.id.sceneSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeviceSceneDialog dialog = DeviceSceneDialog.newInstance(device, scene);
                    dialog.a(m(), "dialogScene");
                    dialog.setListener(new ActionDispatcher(){

                        @Override
                        public void dispatch(ActionField field, Object value) {
                            Device2 device2 = (Device2) value;
                            for(Device2 dev: devices){
                                if(dev.deviceId.equalsIgnoreCase(device2.deviceId)){
                                    devices.get(devices.indexOf(dev)).scenes = device2.scenes;
                                }
                            }
                        }

                        @Override
                        public void dispatchAll(ActionField field, Object... values) {

                        }
                    });
                }
            });

            ImageView icon = (ImageView) convertView.findViewById(R.id.sceneItemImage);
            icon.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[0]);

            // The bottom line marks the last child.
            if (childPosition == getChildrenCount(groupPosition) - 1) {
                convertView.findViewById(R.id.viewBottom).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.viewBottom).setVisibility(View.GONE);
            }

            // onItemClick reads this tag to find the device.
            convertView.setTag(device);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return true;
        }
    }

    /**
     * Flips the checked state of the tagged device without opening the scene dialog, unlike
     * onChildClick; views with no Device2 tag are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Device2 device = (Device2) view.getTag();
        if (device == null)
            return;

        boolean checked;
        if (checkedDevices.containsKey(device.deviceId))
            checked = checkedDevices.get(device.deviceId);
        else
            checked = false;

        checked = !checked;

        checkedDevices.put(device.deviceId, checked);
        adapter.notifyDataSetChanged();
    }

    //Nastaveni scen
    private void groupActions() {
        // id is the index the helpers use on devices.
        for(Device2 device : devices){
            // For each device that has actions but no built lists yet, this builds selectedScenes
            // with one group per action, with red, green and blue sharing one rgb group. It then
            // derives scenes from selectedScenes, fills values from this device's saved commands,
            // and moves each matched group to the end of scenes.
            int id = devices.indexOf(device);
            if(device.actions!=null && device.selectedScenes==null){
                //Pokud zarizeni jiz mele vyplnene akce, nebudeme je naplnovat znovu
                device.selectedScenes = new ArrayList<ActionGroup>();
                device.scenes = new ArrayList<ActionGroup>();
                device.selectedItems = new SparseBooleanArray();
                ActionSetting sActionSetting;

                // Reset for each device. addRgbAction's return value is stored here, while
                // addSingleAction only reassigns its own parameters, so once a colour group exists
                // this variable keeps it and later colours join it. Example: actions red, on,
                // green give an rgb group [red, green] and one onOff group.
                ActionGroup sparceAction = null;
                sActionSetting = new ActionSetting();
                for(CameraParam action : device.actions){

                    // Entries keyed "rgb" are skipped; the colour group is built from the red,
                    // green and blue entries instead.
                    if(action.key.equals("rgb")){
                        continue;
                    }

                    // Kinds not listed in fromActionKind become noAction, so they still get a
                    // group.
                    ActionType type = ActionType.fromActionKind(action.action);
                    if (type != null) {
                        if (action.action == CameraParam.ParamAction.blue ||
                                action.action == CameraParam.ParamAction.green ||
                                action.action == CameraParam.ParamAction.red) {
                            //RGB
                            sparceAction = addRgbAction(sparceAction, sActionSetting, action, id);

                        } else {
                            //Add single action
                            addSingleAction(type, sparceAction, sActionSetting, action, id);
                        }
                    }
                }

                // Reversing happens before the removal below, so that removal scans the groups in
                // reversed order.
                if(device.type.contains("RFSA") || device.type.equals("2")) {    // reverse the action order for these device types
                    ArrayList<ActionGroup> temp = new ArrayList<>();
                    for (int i = device.selectedScenes.size() - 1; i >= 0; i--) {
                        temp.add(device.selectedScenes.get(i));
                    }
                    device.selectedScenes.clear();
                    device.selectedScenes = temp;
                }

                // Only the first group whose first action is automat or deviceAction is dropped.
                // The break right after remove is needed, because continuing a for-each over a
                // list that was just changed would throw ConcurrentModificationException. Each
                // group has at least one action, since both helpers add one when creating it.
                int i=0;
                for(ActionGroup actionGroup : device.selectedScenes){
                    if(actionGroup.actions.get(0).action.action == CameraParam.ParamAction.automat){
                        device.selectedScenes.remove(i);
                        break;
                    } else {
                        if(actionGroup.actions.get(0).action.action == CameraParam.ParamAction.deviceAction){
                            device.selectedScenes.remove(i);
                            break;
                        } else {
                            i++;
                        }
                    }
                }

                // scenes starts in selectedScenes order and shares the same group objects, so
                // values set below show through both lists.
                for(ActionGroup actionGroup : device.selectedScenes){
                    device.scenes.add(actionGroup);
                }

                if(scene.actions!=null){
                    ArrayList<DeviceCommand> deviceCommands = new ArrayList<DeviceCommand>();
                    for(DeviceCommand command : scene.actions){

                        // Only commands whose address equals this device id exactly are
                        // considered.
                        if(command.address.equals(device.deviceId)){
                            deviceCommands.add(command);
                        }
                    }

                    for (DeviceCommand command : deviceCommands) {
                        // j indexes command.values in step with command.keys and advances once per
                        // key, matched or not.
                        int j = 0;
                        // A key is compared with every setting in every group, so every setting
                        // with that key receives the value.
                        for (String key : command.keys) {
                            for (ActionGroup actionGroup : device.selectedScenes) {
                                for (ActionSetting sAction : actionGroup.actions) {
                                    if (key.equals(sAction.action.key)) {
                                        // Trigger-style keys, such as directions, stop, open,
                                        // close and delayed switching, carry no value of their own
                                        // and set Boolean true.
                                        if(key.equals("delayed on") || key.equals("delayed off")) {
                                            sAction.value = true;
                                        }
                                        if (key.equals("delayed_on") || key.equals("delayed_off")) {
                                            sAction.value = true;
                                        } else if (key.equals("increase") || key.equals("decrease")) {
                                            sAction.value = true;
                                        } else if (key.equals("roll up") || key.equals("up")) {
                                            sAction.value = true;
                                        } else if (key.equals("roll down") || key.equals("down")) {
                                            sAction.value = true;
                                        } else if (key.equals("stop")) {
                                            sAction.value = true;
                                        } else if (key.equals("open")) {
                                            sAction.value = true;
                                        } else if (key.equals("close")) {
                                            sAction.value = true;
                                        } else if (key.equals("intermediate position: open")) {
                                            sAction.value = true;
                                        } else if (key.equals("intermediate position: close")) {
                                            sAction.value = true;
                                        } else {
                                            // For onOff and disarm groups, "1" and "0" are
                                            // rewritten to "true" and "false" inside the command
                                            // itself, so scene.actions changes too. The setting
                                            // then holds the String, e.g. "1" becomes "true".
                                            if ((actionGroup.type == ActionType.onOff || actionGroup.type == ActionType.disarm) &&
                                                    (command.values[j].equals("1") || command.values[j].equals("0"))) {
                                                command.values[j] = command.values[j].equals("1") ? "true" : "false";
                                            }

                                            sAction.value = command.values[j];
                                        }

                                        // Each match moves its group to the end of scenes, so
                                        // matched groups end up last in matching order: [A, B, C]
                                        // with a match on A becomes [B, C, A]. For rgb,
                                        // remove(Object) goes through ActionGroup.equals, which
                                        // compares only type, and each device has at most one rgb
                                        // group.
                                        if (actionGroup.type == ActionType.rgb) {
                                            device.scenes.remove(actionGroup);

                                            if (!device.scenes.contains(actionGroup))
                                                device.scenes.add(actionGroup);
                                        } else {
                                            // These types remove by identity rather than with
                                            // remove(Object), because equals matches any group of
                                            // the same type and one device can have several groups
                                            // of these types.
                                            if (actionGroup.type == ActionType.shutters || actionGroup.type == ActionType.noAction || actionGroup.type == ActionType.time || actionGroup.type == ActionType.gate) {
                                                int k = 0;
                                                for (ActionGroup qqq : device.scenes) {
                                                    if (actionGroup == qqq) {
                                                        device.scenes.remove(k);
                                                        break;
                                                    }
                                                    k++;
                                                }

                                                device.scenes.add(actionGroup);
                                            } else {
                                                // For the remaining types, the matched group itself
                                                // is found by identity and moved.
                                                for (int k = 0; k < device.scenes.size(); k++) {
                                                    if (device.scenes.get(k) == actionGroup) {
                                                        device.scenes.remove(k);
                                                        break;
                                                    }
                                                }

                                                device.scenes.add(actionGroup);
                                            }
                                        }
                                    }
                                }
                            }
                            // Advances even when the key matched nothing, keeping keys and values
                            // aligned.
                            j++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a new group of the given type holding one setting for the action, keyed by the
     * action's key, and appends it to the device at index id. The group and setting parameters are
     * only reassigned locally, so the caller's variables keep their values.
     */
    private void addSingleAction(ActionType type, ActionGroup sparceAction, ActionSetting sActionSetting, CameraParam action, int id){
        sparceAction = new ActionGroup(type);
        sActionSetting = new ActionSetting();
        sActionSetting.action = action;
        sparceAction.actions.add(sActionSetting);

        sparceAction.key = action.key;

        devices.get(id).selectedScenes.add(sparceAction);
    }

    /**
     * The contains check matches any group of type rgb, through ActionGroup.equals. For the first
     * colour, a group keyed "rgb" is made and appended. Later colours are appended to the passed
     * sparceAction, which must be that group; groupActions ensures this by passing back this
     * method's return value. The passed sActionSetting is replaced in both branches.
     */
    private ActionGroup addRgbAction(ActionGroup sparceAction, ActionSetting sActionSetting, CameraParam action, int id){
        if (!devices.get(id).selectedScenes.contains(new ActionGroup(ActionType.rgb))) {
            sparceAction = new ActionGroup();
            sparceAction.type = ActionType.rgb;
            sActionSetting = new ActionSetting();
            sActionSetting.action = action;

            sparceAction.key="rgb";

            sparceAction.actions.add(sActionSetting);
            devices.get(id).selectedScenes.add(sparceAction);
        } else {
            sActionSetting = new ActionSetting();
            sActionSetting.action = action;
            sparceAction.actions.add(sActionSetting);
        }

        return sparceAction;

    }

    //Akce na zarizeni
    public enum ActionType {

        noAction,
        onOff,
        rgb,
        brightness,
        time,
        correction,
        mode,
        controll,
        power,
        white,
        shutters,
        gate,
        disarm;

        /**
         * Red, green and blue map to rgb; roll and stop map to shutters; the four gate moves map
         * to gate; notDefinedInt maps to brightness and notDefinedBool to onOff. Any kind not
         * listed, automat and deviceAction among them, becomes noAction.
         */
        public static ActionType fromActionKind(CameraParam.ParamAction actionKind) {
            ActionType type;

            switch (actionKind) {
                case red:
                case green:
                case blue:
                    type = rgb;
                    break;
                case rollDown:
                case rollUp:
                case stop:
                    type = shutters;
                    break;
                case gateClose:
                case gateOpen:
                case gateInterpositionClose:
                case gateInterpositionOpen:
                    type = gate;
                    break;
                case whiteBalance:
                    type = white;
                    break;
                case brightness:
                case notDefinedInt:
                    type = brightness;
                    break;
                case timeAction:
                    type = time;
                    break;
                case on:
                case notDefinedBool:
                    type = onOff;
                    break;
                case correction:
                    type = correction;
                    break;
                case mode:
                    type = mode;
                    break;
                case controll:
                    type = controll;
                    break;
                case power:
                    type = power;
                    break;
                case disarm:
                    type = disarm;
                    break;
                default:
                    type = noAction;
                    break;
            }

            return type;
        }
    }

    public static class ActionGroup implements Serializable {

        /**
         * Either the key of the group's single action or "rgb" for the colour group.
         */
        public String key;
        public ActionType type;
        public ArrayList<ActionSetting> actions = new ArrayList<ActionSetting>();

        public ActionGroup() {
        }

        public ActionGroup(ActionType type) {
            this.type = type;
        }

        /**
         * Two groups are equal when their types match, whatever their keys or actions, so contains
         * and remove(Object) on lists of groups match by type alone; other objects fall back to
         * identity.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof ActionGroup)
                return type == ((ActionGroup) o).type;
            else
                return super.equals(o);
        }
    }

    /**
     * Holds one device action and the value groupActions fills in from a saved command: Boolean
     * true for trigger keys, otherwise the command's String value.
     */
    public static class ActionSetting implements Serializable {
        public CameraParam action;
        public Object value;
    }
}
