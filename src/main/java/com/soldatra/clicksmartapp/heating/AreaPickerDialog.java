/*
 * Shows a dialog listing the temperature schedules stored for one controller host, sorted by name,
 * and hands the schedule the user taps to an ActionDispatcher. While the dialog is created, the
 * adapter is built empty and the host value is read. The cursor loader callbacks then fill the
 * adapter with rows filtered on that host. bindView stores each row's HeatingSchedule as the view
 * tag, and onItemClick passes that tag to the listener. currentArea must be set before
 * onCreateLoader runs, because it is the only query argument.
 */
package com.soldatra.clicksmartapp.heating;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;

public class AreaPickerDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private ActionDispatcher listener;
    private ScheduleAdapter adapter;
    /**
     * Host value matched against elanIpColumn; it stays null when the lookup throws, and then no
     * query is built.
     */
    private String currentArea;

    public void setListener(ActionDispatcher listener) {
        this.listener = listener;
    }

    /**
     * Builds the dialog around an adapter with no cursor; rows appear only once onLoadFinished
     * hands the adapter a cursor.
     */
    @Override
    public Dialog c(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(k(), R.style.MaterialDialog);
        builder.a(R.string.heat_cool_area_schedule_picker_title);

        adapter = new ScheduleAdapter(k());
        // No click listener is passed to the builder; taps reach onItemClick, which is attached to
        // the built dialog instead.
        builder.setAdapter(adapter,null);
        try {
            currentArea = ActivityCoolArea.getControllerHost();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        s().a(0, null, this);

        AlertDialog dlg = builder.b();
        dlg.a().setOnItemClickListener(this);
        return dlg;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Without a host there is nothing to filter on, so null is returned in place of a loader.
        if (currentArea != null)
            return new CursorLoader(k(), TempScheduleTable.CONTENT_URI, null,
                    TempScheduleTable.elanIpColumn + "=?", new String[]{currentArea}, TempScheduleTable.nameColumn + " ASC");
        else
            return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.b(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.b(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The tag is the HeatingSchedule stored in bindView, so the listener gets the whole
            // schedule rather than a position or row id.
            listener.dispatch(null, view.getTag());
        }
        a();
    }

    private class ScheduleAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        public ScheduleAdapter(Context context) {
            super(context, null, false);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView nameView = (TextView)view;
            // readSchedule reads the row the cursor is currently on; bindView runs once for each
            // visible row.
            HeatingSchedule schedule = TempScheduleTable.readSchedule(cursor);
            nameView.setText(schedule.name);
            nameView.setTag(schedule);
        }
    }
}
