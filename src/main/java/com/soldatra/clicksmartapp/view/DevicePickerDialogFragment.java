/*
 * Shows a themed dialog listing devices from DeviceContract.devicesUri that can be ticked, keeping
 * all ticks to one DeviceKind and their count under DeviceLimits.getAutomatDevicesMax().
 * newInstance packs pre-ticked server ids, a type key and the ELAN IP and MAC under the keys that
 * a(Bundle) reads, where the ids are resolved into selectedDevices and initialSelection. a(j,
 * Cursor) hands its Cursor to populateDevices, which filters the rows and builds a
 * DeviceListAdapter whose row clicks edit selectedDevices and refresh the list. When w() runs,
 * whatever selectedDevices then refers to goes to the ActionDispatcher given through setListener.
 */
package com.soldatra.clicksmartapp.view;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.b.z;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DeviceLimits;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device2.DeviceKind;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ScheduleTable;

import java.util.ArrayList;
import java.util.List;

public class DevicePickerDialogFragment extends l implements DialogInterface.OnClickListener, z.a_2<Cursor> {
	private ListView listView;
	private ActionDispatcher listener;
	private String elanIp;
	private String elanMac;
	/**
	 * Kind that every ticked device must share; comes from the "type" key, or from the first
	 * device ticked into an empty selection.
	 */
	private DeviceKind selectedType;
	private DeviceListAdapter adapter;
	/**
	 * Live ticks; contains and remove use Device2 equality, and w() hands this list itself, not a
	 * copy, to the listener.
	 */
	private List<Object> selectedDevices = new ArrayList<Object>();
	/**
	 * Ticks as resolved in a(Bundle); the left button makes selectedDevices refer to this same
	 * list.
	 */
	private List<Object> initialSelection = new ArrayList<Object>();

	public DevicePickerDialogFragment() {
	}

	/**
	 * The type is stored as its DeviceKind.toKey string and turned back with DeviceKind.fromKey.
	 */
	public static DevicePickerDialogFragment newInstance(ArrayList<String> devices, DeviceKind type, String elanIp, String elanMac) {
		DevicePickerDialogFragment frag = new DevicePickerDialogFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("devices", devices);
		args.putString("type", DeviceKind.toKey(type));
		args.putString("elanIP", elanIp);
		args.putString("elanMac", elanMac);
		frag.g(args);
		return frag;
	}
	
	private Dialog dialog;


	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		elanIp = j().getString("elanIP");
		elanMac = j().getString("elanMac");
		
		try {
			ArrayList<String> devices = j().getStringArrayList("devices");
			// An empty id list leaves both lists empty and selectedType null, so the first tick in
			// the adapter picks the kind; a missing list makes size() throw, and the catch below
			// only prints it.
			if (devices.size() > 0) {
				if(DeviceKind.fromKey(j().getString("type")) != null) {
					selectedType = DeviceKind.fromKey(j().getString("type"));
				}

				selectedDevices.clear();
				initialSelection.clear();

				for (String id : devices) {
					Device2 device = DeviceContract.findByServerId(id);
					// Ids with no matching row and locked devices are dropped, so they never start
					// ticked; the same Device2 object goes into both lists.
					if ((device != null) && (device.isLocked() == false)) {
						selectedDevices.add(device);
						initialSelection.add(device);
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Dialog c(Bundle savedInstanceState) {
		dialog = new Dialog(k(),  d());
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// With the enableWhite flag in PrefsStore set the window is white, otherwise black with
		// the area behind it fully dimmed.
		if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		}else {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
			dialog.getWindow().setDimAmount(1.0f);
		}
		
		return dialog;
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
			view = inflater.inflate(R.layout.white_frag_select_picker, null, false);
		}else {
			view = inflater.inflate(R.layout.frag_select_picker, null, false);
		}
		
		// The footer is inflated against the list so it gets the list's layout params, and it is
		// added before populateDevices sets any adapter.
		listView = (ListView) view.findViewById(android.R.id.list);
		View footer;
		if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
			footer = inflater.inflate(R.layout.white_frag_select_picker_footer, listView, false);
		}else {
			footer = inflater.inflate(R.layout.frag_select_picker_footer, listView, false);
		}
			
		listView.addFooterView(footer);

		view.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the live ticks, then points selectedDevices at initialSelection, so w()
				// later dispatches the selection the dialog started with.
				selectedDevices.clear();
				selectedDevices  = initialSelection ;
				dialog.cancel();
			}
		});
		
		view.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes without touching selectedDevices, so the current ticks are what w()
				// dispatches.
				dialog.cancel();	
		}
		});	
		
		//apply the alternative layout when enabled
		if (Application.isTablet()) {
			Application.fitViewWidth(view, R.id.mainLayout);
		}
		return view;
	}

	public void setListener(ActionDispatcher listener) {
		this.listener = listener;
	}

	@Override
	public void w() {
		 super.w();		
		// The first dispatch argument is always null here; only the selection list carries data.
		if (listener != null)
			listener.dispatch(null, selectedDevices);
	}


	@Override
	public void u() {
		super.u();
		// Uses id 0 with this fragment as the callback; v() calls s().a with the same id 0.
		s().a(0, null, this); //load db
	}

	@Override
	public void v() {
		super.v();
		s().a(0);
	}

	@Override
	public android.support.v4.content.j<Cursor> a(int arg0, Bundle arg1) {
		// Columns handed to DeviceContract.filterDevices through the Cursor.
		String[] columns = new String[] { "name", "type", "server_id", "elan_ip", "product_type", "address", "state", "actions", "_id", "oldState", "elan_mac", "isCloud" };
		String productTypeQuery = "";		
		String[] produtcTypes = new String[] { "RFSA-11B", "RFUS-11", "RFSC-11", "RFSA-61M", "RFUS-61", "RFSC-61", "RFSAI-61B", "RFSA-61B", "RFSA-62B", "RFSA-66M", "RFJA-12B", "RFDA-11B", "RFDSC-11", "RFDA-71B", "RFDSC-71", "RFDAC-71B", "RFDEL-71B", "RFDA-73M/RGB", "RF-White-LED-675", "RF-RGB-LED-550", "1", "2", "3", "4", "5", "6", "13" };

		// Appends one "product_type=? OR " per code and then trims the last " OR ", so the 27
		// codes give 27 placeholders; with two codes the result is "product_type=? OR
		// product_type=?".
		for (String prod : produtcTypes) {
			productTypeQuery = productTypeQuery + "product_type=? OR ";
		}
		// Only an empty code array has no "OR", and then the selection stays the empty string.
		if (productTypeQuery.contains("OR"))
			productTypeQuery = productTypeQuery.substring(0, productTypeQuery.lastIndexOf(" OR "));
		// The same array is passed as the selection arguments, so its order and length match the
		// placeholders; no sort order is given.
		return new android.support.v4.content.i(k(), DeviceContract.devicesUri, columns, productTypeQuery, produtcTypes, null);
	}

	@Override
	public void a(android.support.v4.content.j<Cursor> arg0, Cursor cursor) {
		populateDevices(cursor);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void a(android.support.v4.content.j<Cursor> arg0) {
		adapter.notifyDataSetChanged();
	}


	public void populateDevices(Cursor c) {
		List<Device2> devices = DeviceContract.filterDevices(c, elanIp, elanMac);

		
		//skip devices already returned by the schedule table
		List<Device2> mainDevices = ScheduleTable.getAllDevices(k().getContentResolver());
		for (Device2 d: mainDevices){
			if (devices.contains(d))
				devices.remove(d);
		}
		
		// Loops over a copy because removing from devices while iterating it would throw
		// ConcurrentModificationException.
		List<Device2> devicesCopy = new ArrayList<Device2>();
		
		//remove locked devices except blinds
		devicesCopy.addAll(devices);
		for (Object o : devicesCopy) {
			if (o instanceof Device2) {
				Device2 device = (Device2) o;
				if ((device.icon != Device2.DeviceIcon.blinds) && (device.isLocked())) {
					devices.remove(device);
				}
			}
		}

		List<Object> finalAdapter = new ArrayList<Object>();
		finalAdapter.addAll(devices);
		// A new adapter is built on every call; its constructor appends ticked devices missing
		// from this list, so pre-ticked devices filtered out above still appear.
		adapter = new DeviceListAdapter(k(), finalAdapter);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	/**
	 * Rows read from the devices list and from the fragment's selectedDevices, selectedType and
	 * adapter fields.
	 */
	public class DeviceListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Object> devices;
		private Context context;

		public DeviceListAdapter(Context context, List<Object> devices) {
			inflater = LayoutInflater.from(context);
			this.devices = devices;
			this.context = context;

			// Works on the same list object passed in, so the caller's list grows too.
			if (selectedDevices.size() > 0) {
				for (Object device : selectedDevices) {
					if (devices.contains(device) == false) {
						((List<Object>) devices).add(device);
					}
				}
			}
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final Device2 device = (Device2) devices.get(position);
			// A recycled row is reused only for an unlocked device; a locked device gets a freshly
			// inflated row that is returned without any text, icon or listener.
			if (view == null || device.isLocked()) {
				if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
					view = inflater.inflate(R.layout.white_item_picker_select, null, false);
				}else {
					view = inflater.inflate(R.layout.item_picker_select, null, false);
				}
			}

			if (device.isLocked() == false) {
				final RelativeLayout rLayout = ((RelativeLayout) view.findViewById(R.id.rLayout));
				final ImageView imageView = ((ImageView) view.findViewById(R.id.device_image));
				TextView textView = ((TextView) view.findViewById(R.id.device_text));
				final CheckBox checkBox = ((CheckBox) view.findViewById(R.id.device_cbx));


				// The tick is rebuilt from selectedDevices on every bind, since a recycled row may
				// still show another device's state.
				if (selectedDevices.contains(device)) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}

				//enable only same device types
				if (selectedDevices.size() == 0 || (DeviceKind.fromProductCode(device.type) == selectedType)) {
					checkBox.setVisibility(View.VISIBLE);
					rLayout.setEnabled(true);

					// A new listener is set on each bind, capturing this row's device and
					// checkbox.
					rLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							if (checkBox.isChecked() == false) {

								// The first tick fixes selectedType from this device's product
								// code.
								if (selectedDevices.size() == 0) {
									selectedType = DeviceKind.fromProductCode(device.type);
									checkBox.setChecked(true);
									selectedDevices.add(device);
									adapter.notifyDataSetChanged();
								} else {
									//only devices of the selected type can be added
									if ((DeviceKind.fromProductCode(device.type) != selectedType)) {
										Toast.makeText(k(), "Musite vybrat stejny typ prvku", Toast.LENGTH_SHORT).show();
									} else {
										// With a limit of 5, the fifth tick is accepted and the
										// sixth only shows the limit toast.
										if (selectedDevices.size() < DeviceLimits.getAutomatDevicesMax()) {
											checkBox.setChecked(true);
											selectedDevices.add(device);
											adapter.notifyDataSetChanged();
										} else {
											Toast.makeText(k(), a(R.string.maxDevicesInDeviceSchedule, ""+DeviceLimits.getAutomatDevicesMax()), Toast.LENGTH_SHORT).show();
										}
									}
								}

							} else {
								// Unticking the last device empties the list, so the next refresh
								// makes rows of every kind clickable again, even though
								// selectedType keeps its old value.
								checkBox.setChecked(false);
								selectedDevices.remove(device);
								adapter.notifyDataSetChanged();
							}

						}
					});
				} else {
					// The layout is disabled and the checkbox hidden; any listener from an earlier
					// bind stays attached.
					checkBox.setVisibility(View.GONE);
					rLayout.setEnabled(false);
				}

				textView.setText(device.name);
				// Index 0 of the device's icon set is shown for every icon.
				imageView.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[0]);
				if (device.icon == Device2.DeviceIcon.blinds) {
					imageView.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[0]);
				}
			}

			return view;
		}
	}
	

}
