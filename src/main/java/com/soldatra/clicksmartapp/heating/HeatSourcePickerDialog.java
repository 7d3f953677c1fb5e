/*
 * Shows a list dialog of devices that can serve as a heat source. c(Bundle) builds the dialog
 * around an adapter backed by the devices list and calls s().a(0, null, this). The cursor callback
 * then refills that list: it keeps only devices that have a "delayed off: set time" or "safe on"
 * action and whose id is not in excludedIds. Tapping a row passes that row's Device2 to the
 * registered ActionDispatcher, then closes the dialog.
 */
package com.soldatra.clicksmartapp.heating;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.DeviceLoader;

import java.util.ArrayList;
import java.util.List;

public class HeatSourcePickerDialog extends l implements z.a_2<Cursor>, AdapterView.OnItemClickListener {
	/**
	 * Created only once, from the first cursor row's device id; excludedIds is taken from it at
	 * that point and reused for every later cursor.
	 */
	private DeviceLoader deviceStore;

	private ActionDispatcher listener;

	private List<String> excludedIds;
	private List<Device2> devices;
	private DeviceListAdapter deviceAdapter;

	@Override
	public Dialog c( Bundle savedInstanceState ) {
		android.support.v7.a.c.a_2 builder = new android.support.v7.a.c.a_2( k(), R.style.MaterialDialog );
		builder.a( R.string.heat_source_device_picker_title );
		devices = new ArrayList<Device2>();
		deviceAdapter = new DeviceListAdapter( k(), devices );
		// The adapter wraps the same devices list instance, so clearing and adding in the
		// callbacks, followed by notifyDataSetChanged, refreshes the dialog.
		builder.a( deviceAdapter, null );
		s().a( 0, null, this );
		android.support.v7.a.c dialog = builder.b();
		dialog.a().setOnItemClickListener( this );
		return dialog;
	}

	@Override
	public j<Cursor> a( int id, Bundle args ) {
		return DeviceContract.newDevicesLoader(k());
	}

	@Override
	public void a( j<Cursor> loader, Cursor cursor ) {
		devices.clear();
		if ( cursor.moveToFirst() ) {

			Device2 device = DeviceContract.cursorToDevice( cursor );
			if(deviceStore == null){
				deviceStore = new DeviceLoader(k(), device.deviceId);
				excludedIds = deviceStore.getDeviceIds();
			}
			do {
				device = DeviceContract.cursorToDevice( cursor );
				//noinspection ConstantConditions
				if ( device.getActionByName( "delayed off: set time" ) == null && device.getActionByName( "safe on" ) == null )
					continue;
				boolean isContained = false;
				// Linear scan over excludedIds for each device; any match excludes the device.
				for ( String id : excludedIds ) {
					if ( id.equals( device.deviceId ) ) {
						isContained = true;
					}
				}
				if ( !isContained )
					devices.add( device );
			} while ( cursor.moveToNext() );
		}
		deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void a( j<Cursor> loader ) {
		devices.clear();
		deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		if ( listener != null ) {
			listener.dispatch( null, view.getTag() );
		}
		a();
	}

	public void setOnDeviceSelectedListener( ActionDispatcher listener ) {
		this.listener = listener;
	}

	private class DeviceListAdapter extends ArrayAdapter<Device2> {
		private LayoutInflater inflater;

		public DeviceListAdapter(Context context, List<Device2> objects) {
			// The layout resource is -1 because getView inflates its own row.
			super(context, -1, objects);
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(
						android.R.layout.simple_list_item_1, parent, false);
			}

			Device2 device = getItem(position);
			TextView label = (TextView) convertView;

			// Uses the second entry of the icon array returned for the device's icon.
			int iconRes = ResourceHelper.getDeviceIcons(device.icon)[1];

			label.setText(device.name);
			label.setCompoundDrawablesWithIntrinsicBounds(l().getDrawable(iconRes), null, null, null);
			// Tagging the row with its device lets onItemClick recover it without using the
			// position.
			label.setTag(device);

			return convertView;
		}
	}
}
