/*
 * Adapts cursor rows for the schedule lists: each row inflates item_menu, shows the row's "name"
 * column in roomItemText and keeps the row's "server_id" string as the view tag.
 * TempScheduleEditFragment reads that tag back when a row is long-pressed. The list type is fixed
 * at construction, and only heatCoolArea rows also read the "type" column.
 */
package com.soldatra.clicksmartapp.heating;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;

public class ScheduleListAdapter extends android.support.v4.widget.g {

    private LayoutInflater inflater;
    private ScheduleListType listType;

    public enum ScheduleListType {
        heatCoolArea,
        heatCoolSource,
        tempSchedule,
    }

    public ScheduleListAdapter(Context context, ScheduleListType listType) {
        super(context, null, false);
        this.inflater = LayoutInflater.from(context);
        this.listType = listType;
    }

    @Override
    public View a(Context context, Cursor cursor, ViewGroup parent) {
        return this.inflater.inflate(R.layout.item_menu, parent, false);
    }

    @Override
    public void a(View view, Context context, Cursor cursor) {
        TextView textView = (TextView) view.findViewById(R.id.roomItemText);
        // The cursor must have "name", "server_id" and, for heatCoolArea, "type" columns;
        // getColumnIndex returns -1 for a missing column.
        textView.setText(cursor.getString(cursor.getColumnIndex("name")));

        if (listType == ScheduleListType.heatCoolArea) {
            Device2.DeviceIcon.fromLabel(cursor.getString(cursor.getColumnIndex("type")));
        }

        // TempScheduleEditFragment.onItemLongClick casts this tag to String to find the schedule
        // and build the DELETE URL.
        view.setTag(cursor.getString(cursor.getColumnIndex("server_id")));
    }
}
