/*
 * Lets the user choose which devices and scenes are flagged as widgets, shows them in a two-group
 * expandable list and writes the flags back when the save button is tapped. Two cursor sources are
 * built, with ids 0 and 1: id 0 reads non-IR devices into devices, and id 1 reads scenes sorted by
 * name into widgets. Each arriving cursor refills its list and refreshes the adapter. The adapter
 * reads those lists directly, and toggling a row writes straight into the matching Device2.changed
 * or Scene.isLoaded, so the lists hold the pending edits. saveWidgets then stores every item and
 * asks ActivityApplicationGuide for the next page.
 */
package com.soldatra.clicksmartapp.applicationGuide;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.z;
import android.support.v4.content.i;
import android.support.v4.content.j;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.SceneStore;

import java.util.ArrayList;
import java.util.List;

public class WidgetListFragment extends m implements z.a_2<Cursor>, View.OnClickListener {

    private ExpandableListView expandableList;
    private WidgetExpandableAdapter adapter;
    /**
     * Filled by readDevices. Each item's changed flag is the choice that group 0 rows show and
     * edit.
     */
    private List<Device2> devices = new ArrayList<Device2>();
    /**
     * Filled by readWidgets. Each scene's isLoaded flag is the choice that group 1 rows show and
     * edit.
     */
    private List<Scene> widgets = new ArrayList<Scene>();
    /**
     * Gets each device whose changed flag was already true when readDevices ran.
     */
    private List<Device2> selectedDevices = new ArrayList<Device2>();
    private List<Scene> selectedWidgets = new ArrayList<Scene>();
    /**
     * -1 means no group has been expanded yet; the expand listener updates this value.
     */
    private int expandedGroup = -1;
    /**
     * Group titles. Their count is the adapter's group count, and index 0 maps to devices while
     * index 1 maps to scenes.
     */
    private String[] groupNames;
    /**
     * False until a(Bundle) reads the "fromGuide" entry from j().
     */
    private boolean fromGuide = false;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        this.fromGuide = j().getBoolean("fromGuide");
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
            view = inflater.inflate(R.layout.white_fragment_widget_list, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_widget_list, container, false);
        }

        // Must be set before setAdapter, because the adapter asks for groupNames.length as soon as
        // the list uses it.
        groupNames = l().getStringArray(R.array.widget_settings);

        expandableList = (ExpandableListView) view.findViewById(R.id.widgetList);

        View empty = view.findViewById(R.id.widgetEmptyView);
        expandableList.setEmptyView(empty);
        expandableList.setChildDivider(l().getDrawable(android.R.color.black));
        expandableList.setDividerHeight(0);

        // Keep only one group expanded at a time
        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Example: group 0 is open (expandedGroup 0) and the user expands group 1; since 1
                // != 0, group 0 collapses and expandedGroup becomes 1. Expanding the group already
                // recorded skips the collapse.
                if (expandedGroup != -1 && groupPosition != expandedGroup) {
                    expandableList.collapseGroup(expandedGroup);
                }
                expandedGroup = groupPosition;
            }
        });

        adapter = new WidgetExpandableAdapter(k());
        expandableList.setAdapter(adapter);

        view.findViewById(R.id.saveFromGuide).setOnClickListener(this);

        return view;

    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
    }

    @Override
    public void u() {
        super.u();
        // Ids 0 and 1 are checked separately, so either one can be set up on its own. Both must
        // match the cases in a(int, Bundle).
        if (((j) s().b(0)) == null) {
            s().a(0, null, this);
        }
        if (((j) s().b(1)) == null) {
            s().a(1, null, this);
        }

    }

    @Override
    public void v() {
        super.v();
        // Passes both ids used in u().
        s().a(0);
        s().a(1);
    }

    private void saveWidgets() {
        // The writes below run within this same call, so the dialog is dismissed as soon as the
        // last write returns.
        DialogManager.INSTANCE.showDialogCancelable(R.string.savingDialog, m(), "saveWidgets", true);
        for (Scene scene : widgets) {
            // Stores each scene's current isLoaded, as toggled in the list, against its timestamp.
            // Every scene is written, not only the ones the user toggled.
            SceneStore.setWidget(scene.isLoaded, scene.timestamp);
        }
        for (Device2 room : devices) {
            // Stores each device's changed flag against its uniqueId, again for every item in the
            // list.
            DeviceContract.setWidget(room.changed, room.uniqueId);
        }
        DialogManager.INSTANCE.dismissDialog();
        ((ActivityApplicationGuide) k()).showNextPage();
    }

    @Override
    public j<Cursor> a(int id, Bundle bundle) {
        // Any id other than 0 or 1 returns null.
        j loader = null;
        switch (id) {
            case 0:
                loader = new i(this.k(), DeviceContract.devicesUri, null,
                        "product_type!='IR'", null, null);
                break;
            case 1:
                loader = new i(this.k(), SceneStore.contentUri, null, null, null,
                        "name ASC");
                break;
        }

        return loader;
    }

    @Override
    public void a(j<Cursor> loader, Cursor cursor) {
        // Compares loader.n() with the same 0 and 1 that a(int, Bundle) switches on.
        switch (loader.n()) {
            case 0:
                readDevices(cursor);
                break;
            case 1:
                readWidgets(cursor);
                break;
        }
        // Runs after either list changes, so the child counts and rows are read again from the
        // current lists.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void a(j<Cursor> loader) {
    }

    public void readDevices(Cursor cursor) {

        // Cleared first so each new cursor replaces the list instead of adding to it.
        this.devices.clear();

        try {
            // Reading starts from the cursor's current position. Because the finally block rewinds
            // to -1, a later read of the same cursor starts at the first row again.
            while (cursor.moveToNext()) {

                Device2 room = DeviceContract.cursorToDevice(cursor);


                this.devices.add(room);
            }
        } catch (Exception ex) {
            // Rows read before the exception stay in the list, and reading stops at the failing
            // row.
            ex.printStackTrace();
        } finally {
            // The cursor is rewound even after an exception. Rows read before the failure stay in
            // the list.
            cursor.moveToPosition(-1);
        }

        // Example: three devices whose changed flags are true, false, true add two entries to
        // selectedDevices.
        for (Device2 room : this.devices) {
            if (room.changed) {
                selectedDevices.add(room);
            }

        }

    }

    public void readWidgets(Cursor cursor) {

        // Replaces the scene list on every cursor, like readDevices.
        this.widgets.clear();

        try {
            while (cursor.moveToNext()) {

                Scene scene = SceneStore.fromCursor(cursor);
                this.widgets.add(scene);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cursor.moveToPosition(-1);
        }
        // Copies the scenes whose isLoaded was already true at read time.
        for (Scene scene : this.widgets) {
            if (scene.isLoaded) {
                selectedWidgets.add(scene);
            }

        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case (R.id.saveFromGuide):
                saveWidgets();
                break;
        }

    }

    // Group 0 lists devices, group 1 lists scenes
    class WidgetExpandableAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;

        public WidgetExpandableAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            // Groups beyond index 1 still appear, but getChildrenCount gives them zero children.
            return groupNames.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            switch (groupPosition) {
                case 0:
                    return devices.size();
                case 1:
                    return widgets.size();
                default:
                    return 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupNames[groupPosition];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {

            return null;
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
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {

            // Views are reused, and the theme is picked only when a new view is inflated.
            if (convertView == null) {
                if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
                    convertView = inflater.inflate(R.layout.white_item_room_group, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item_room_group, parent, false);
                }

            }
            ((TextView) convertView.findViewById(R.id.roomItemText)).setText(groupNames[groupPosition]);
            // Expanded and collapsed states change the arrow, the background and the side views on
            // every bind, so a reused view never keeps another group's state.
            if (isExpanded) {
                if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
                    ((ImageView) convertView.findViewById(R.id.roomGroupIndicator))
                            .setImageResource(R.drawable.w_nastaveni_sipka_rozbalena);

                    convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_pruhledny);
                } else {
                    ((ImageView) convertView.findViewById(R.id.roomGroupIndicator))
                            .setImageResource(R.drawable.sipka_rozbalena);

                    convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pozadi);
                }


                convertView.findViewById(R.id.viewLeft).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.viewRight).setVisibility(View.VISIBLE);
                // The upper view shows only above the first group, and only when that group is
                // expanded.
                if (groupPosition == 0) {
                    convertView.findViewById(R.id.viewUpper).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
                }
            } else {
                if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
                    ((ImageView) convertView.findViewById(R.id.roomGroupIndicator))
                            .setImageResource(R.drawable.w_nastaveni_sipka_zabalena);

                    convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_fialovy);
                } else {
                    ((ImageView) convertView.findViewById(R.id.roomGroupIndicator))
                            .setImageResource(R.drawable.sipka_zabalena);

                    convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_modry_on);
                }

                // All three side views are hidden while the group is collapsed.
                convertView.findViewById(R.id.viewLeft).setVisibility(View.GONE);
                convertView.findViewById(R.id.viewRight).setVisibility(View.GONE);
                convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            // Child rows are recycled the same way as group rows.
            if (convertView == null) {
                if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
                    convertView = inflater.inflate(R.layout.white_item_room_child, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item_room_child, parent, false);
                }

            }
            final CheckedTextView checkedTextView = (CheckedTextView) convertView.findViewById(R.id.deviceTextCheck);

            checkedTextView.setChecked(false);

            // Group 1 binds scenes. Any other group, including 0, binds devices.
            switch (groupPosition) {
                case 1:

                    checkedTextView.setText(widgets.get(childPosition).label);
                    checkedTextView.setChecked(widgets.get(childPosition).isLoaded);
                    break;
                default:

                    checkedTextView.setText(devices.get(childPosition).name);
                    checkedTextView.setChecked(devices.get(childPosition).changed);
                    break;
            }
            // A new listener on each bind captures this bind's positions and replaces the listener
            // a recycled view had, so a toggle updates the item currently shown.
            checkedTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The new state is written back to the model, so later binds, which read the
                    // model, show it and saveWidgets stores it.
                    checkedTextView.setChecked(!checkedTextView.isChecked());

                    switch (groupPosition) {
                        case 1:
                            widgets.get(childPosition).isLoaded = checkedTextView.isChecked();
                            break;
                        default:
                            devices.get(childPosition).changed = checkedTextView.isChecked();
                            break;

                    }
                }
            });

            // The background is reset on every bind so a recycled view that was last shown as the
            // final row loses that row's background.
            if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
                convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_pruhledny);
            } else {
                convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pozadi);
            }

            // Example: with 4 devices, childPosition 3 gets the last-row background. In the white
            // theme pruh_fialovy replaces the pruh_modry_on set just before it.
            if (childPosition == getChildrenCount(groupPosition) - 1) {
                convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_modry_on);
                if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
                    convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_fialovy);
                }
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are not selectable in the list; toggling goes through the CheckedTextView's own
            // click listener.
            return false;
        }
    }

}
