/*
 * Builds a low-battery list that can be shown as a dialog. One cursor fills the devices list and
 * another fills the groups list, and a shared adapter shows all devices first, then all groups, by
 * index offset. The white flag, read in a(Bundle), picks the dialog theme, both layouts and the
 * back icon. Any loader id other than 0 is handled as the group loader.
 */
package com.soldatra.clicksmartapp.devices;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists devices whose battery datapoint is inactive, followed by sensor groups that fail
 * isBatteryOk. The list refreshes from two cursor loaders.
 */
public class BatteryListFragment extends l implements z.a_2<Cursor>, View.OnClickListener {

	private ListView batteryList;

	private BatteryAdapter adapter;

	/**
	 * Stays false until a(Bundle) reads the stored enableWhite preference, so views and dialogs
	 * are built with the value read there.
	 */
	private boolean white = false;

	/**
	 * Both lists are cleared and refilled in place by the loaders, and the adapter reads them
	 * directly, so each reload must be followed by notifyDataSetChanged.
	 */
	private List<Device2> devices = new ArrayList<Device2>();
	private List<Device> groups = new ArrayList<Device>();

	public static BatteryListFragment R() {
		return new BatteryListFragment();
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

		white = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
	}

	@Override
	public Dialog c(Bundle savedInstanceState) {
		// With white on, the dialog uses WhiteDialogTheme; otherwise it uses the theme given by
		// d() and a black window background.
		final Dialog dialog = new Dialog(k(), white ? R.style.WhiteDialogTheme : d());
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (!white) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		}

		dialog.setOnDismissListener(this);

		return dialog;
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(white ? R.layout.white_fragment_battery_list : R.layout.fragment_battery_list, container, false);
		batteryList = (ListView) view.findViewById(R.id.batteryList);
		adapter = new BatteryAdapter(k());
		batteryList.setAdapter(adapter);

		setupControlBox(view, R.string.back);

		return view;
	}

	@Override
	public void u() {
		super.u();

		// Loader 0 reads devices, loader 1 reads groups
		s().a(0, null, this);
		s().a(1, null, this);
	}

	@Override
	public void v() {
		super.v();

		s().a(0);
		s().a(1);
	}

	/**
	 * A row is kept only when its type is not "HeatCoolArea", it has a battery datapoint, and that
	 * datapoint is not active; a device with no battery datapoint is left out.
	 */
	private void loadDevices(Cursor c) {
		devices.clear();

		// An exception stops reading the remaining rows but keeps the ones already added. The
		// cursor is rewound on every path.
		try {
			while (c.moveToNext()) {
				Device2 device = DeviceContract.cursorToDevice(c);

				if(!device.type.equals("HeatCoolArea")){
					DeviceDatapoint battery = device.getStateByType(DeviceDatapoint.DataType.battery);

					if (battery != null && battery.active == false) {
						devices.add(DeviceContract.cursorToDevice(c));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Because both readers loop on moveToNext, resetting to -1 lets the next pass over
			// this cursor start again at the first row.
			c.moveToPosition(-1);
		}
	}

	private void loadGroups(Cursor c) {
		this.groups.clear();

		try {
			while (c.moveToNext()) {
				Device group = RoomDeviceTable.readDevice(c);
				if (group.isSensor() && !group.isBatteryOk()) {
					groups.add(group);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			c.moveToPosition(-1);
		}
	}

	@Override
	public j<Cursor> a(int id, Bundle args) {
		// Id 0 gets the devices loader; every other id gets the room device table loader.
		return id == 0 ? DeviceContract.newDevicesLoader(k()) : RoomDeviceTable.createLoader(k());
	}

	@Override
	public void a(j<Cursor> loader, Cursor data) {
		// A null cursor leaves both lists and the view unchanged.
		if (data != null) {
			int id = loader.n();

			if (id == 0) {
				loadDevices(data);
				adapter.notifyDataSetChanged();
			} else {
				loadGroups(data);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void a(j<Cursor> loader) {
	}

	private class BatteryAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ViewHolder holder;

		public BatteryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Example: 3 devices and 2 groups give 5 rows.
			return devices.size() + groups.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < devices.size()) {
				return devices.get(position);
			}

			// With 3 devices, position 4 maps to groups index 1.
			return groups.get(position - devices.size());
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids do not tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				v = inflater.inflate(white ? R.layout.white_item_battery_list : R.layout.item_battery_list, parent, false);
				holder = new ViewHolder();
				holder.address = (TextView) v.findViewById(R.id.itemAddressText);
				holder.type = (TextView) v.findViewById(R.id.itemTypeText);
				holder.text = (TextView) v.findViewById(R.id.itemText);
				v.setTag(holder);
			}

			// The holder field is shared by all rows, so it is reloaded from the row's tag each
			// time before the views are filled.
			holder = (ViewHolder) v.getTag();
			if (position < devices.size()) {
				Device2 d = (Device2) getItem(position);
				// The address string is parsed as a decimal number and shown as uppercase hex, so
				// "26" becomes "1A"; a non-numeric address throws NumberFormatException.
				holder.address.setText(Integer.toHexString(Integer.valueOf(d.address)).toUpperCase(Locale.getDefault()));
				holder.type.setText(d.type);
				holder.text.setText(d.name);
			} else {
				Device g = (Device) getItem(position);
				// Group rows have no address or type, so both show a dash.
				holder.address.setText("-");
				holder.type.setText("-");
				holder.text.setText(g.name);
			}

			return v;
		}

		private class ViewHolder {
			TextView address;
			TextView type;
			TextView text;
		}
	}

	/**
	 * Sets the left label from the given resource, picks the icon by theme, and sends its clicks
	 * to this fragment's onClick.
	 */
	private void setupControlBox(View v, int textResId) {
		((TextView) v.findViewById(R.id.controlBoxLeftText)).setText(a(textResId));
		((ImageView) v.findViewById(R.id.controlBoxLeftImage)).setImageResource(white ? R.drawable.w_nastaveni_sipka_zabalena
				: R.drawable.back_btn);
		v.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.controlBoxLeft:
			// Calls finish() on k() instead of only dismissing this dialog.
			k().finish();
			break;
		}
	}
}
