/*
 * Shows a single-choice list dialog whose title and rows depend on an ActionField mode, and
 * reports the chosen string through an ActionDispatcher. newInstance stores the string array and
 * the mode, which a(Bundle) reads, loading the rooms of the ELAN named in the first item when the
 * mode is findRooms. c(Bundle) builds the dialog and PickerAdapter draws icon-and-text rows per
 * mode; in elanList mode it also records rows whose ELAN is not connected in unreachableItems.
 * onClick and onCancel check that list and send the item or null to the listener.
 */
package com.soldatra.clicksmartapp.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.b.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.callback.ActionDispatcher.ActionField;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.RoomContract;

import java.util.ArrayList;
import java.util.List;

public class PickerDialogFragment extends l implements DialogInterface.OnClickListener {
	private String[] items;
	private ActionField pickerType;
	private ActionDispatcher listener;
	/**
	 * Filled only in findRooms mode; PickerAdapter reads it by row position, so it has to line up
	 * with items.
	 */
	List <Room> rooms = new ArrayList<Room>();
	/**
	 * Filled by PickerAdapter.getView, so only rows already drawn are in it when onClick checks a
	 * click.
	 */
	private List<String> unreachableItems =  new ArrayList<String>();

	public PickerDialogFragment() {
	}

	/**
	 * The mode goes in as a Serializable and is cast back to ActionField in a(Bundle).
	 */
	public static PickerDialogFragment newInstance(String[] data, ActionField type) {
		PickerDialogFragment elanFragment = new PickerDialogFragment();
		Bundle args = new Bundle();
		args.putStringArray("data", data);
		args.putSerializable("type", type);
		elanFragment.g(args);
		return elanFragment;
	}

	public void setListener(ActionDispatcher listener) {
		this.listener = listener;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		pickerType = (ActionField) j().getSerializable("type");
		items = j().getStringArray("data");
		// The first item has to hold a ';'; the text after the first ';' is the ELAN value passed
		// to RoomContract.getRoomsByElanIp.
		if (pickerType == ActionField.findRooms && items!= null && items.length > 0){
			String elanId = items[0].split(";")[1];
			rooms = RoomContract.getRoomsByElanIp(elanId);
		}
		//empty unreachable elans
		if (pickerType == ActionField.elanList){
			unreachableItems.clear();
		}
	}

	@Override
	public Dialog c(Bundle savedInstanceState) {
		android.support.v7.a.c.a_2 builder = new android.support.v7.a.c.a_2(k(), R.style.MaterialDialog);
		// Only the title changes for rooms, fileType, floorplans, days, led and the default
		// branch; the other branches also attach a PickerAdapter.
		switch (pickerType) {
		case rooms:
			builder.a(R.string.selectRoom);
			break;
		case roomType:
			builder.a(R.string.selectType);
			builder.a(new PickerAdapter(k(), R.layout.frag_picker_list, items), this);
			break;
		case deviceType:
			builder.a(R.string.selectProductType);
			builder.a(new PickerAdapter(k(), R.layout.frag_picker_list, items), this);
			break;
		case iconType:
			builder.a(R.string.selectIconType);
			builder.a(new PickerAdapter(k(), R.layout.frag_picker_list, items), this);
			break;
		case fileType:
			builder.a( R.string.selectFile);
			break;
		case cameraType:
			builder.a(R.string.selectProductType);
			builder.a(new PickerAdapter(k(), R.layout.frag_picker_list, items), this);
			break;
		case contactType:
			builder.a(R.string.selectProductType);
			builder.a(new PickerAdapter(k(), R.layout.frag_picker_list, items), this);
			break;
		case iconSceneType:
			builder.a( R.string.selectIconType);
			builder.a(new PickerAdapter(k(), R.layout.frag_picker_list, items), this);
			break;
		case floorplans:
			builder.a( R.string.selectFloorplan);
			break;
		case elanList:
			builder.a(R.string.selectElan);
			builder.a(new PickerAdapter(k(), R.layout.frag_picker_list, items), this);
			break;
		case cloudDevice:
			builder.a(R.string.selectElan);
			builder.a(new PickerAdapter(k(), R.layout.frag_picker_list, items), this);
			break;
		case days:
			builder.a(R.string.day);
			break;
		case led:
			builder.a(R.string.led);
			break;
		case findRooms:
			builder.a(R.string.selectRoom);
			// This layout id only goes to the ArrayAdapter constructor; getView below inflates
			// frag_picker_list for every row.
			builder.a(new PickerAdapter(k(), android.R.layout.simple_list_item_1, items), this);
			break;
		default:
			builder.a(R.string.selectProductType);
		}

		// Every mode passes items with this fragment as the click listener after the switch.
		builder.a(items, this);
		return builder.b();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (listener != null){
			// A click on a row recorded as unreachable shows a toast and dispatches null in place
			// of the text, the same value onCancel sends.
			if (pickerType == ActionField.elanList && unreachableItems.contains(items[which])){
				Toast.makeText(k(), R.string.elan_not_reacheable, Toast.LENGTH_SHORT).show();
				listener.dispatch(pickerType, null);											
				return;
			}
			listener.dispatch(pickerType, items[which]);
		}
			
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Only elanList mode reports a cancel, as a null value; other modes send nothing.
		if (pickerType == ActionField.elanList && listener != null)
			listener.dispatch(pickerType, null);

	}

	/**
	 * Each row gets an image resource and a label from the item string, or from rooms in findRooms
	 * mode; -1 stands for no image and hides the ImageView.
	 */
	private class PickerAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;

		public PickerAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.frag_picker_list, parent, false);
			}

			TextView textView = (TextView) view.findViewById(R.id.text);
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			int imageResource;
			String text;
			switch (pickerType) {
			case deviceType:
			case iconType:
				// The white theme uses index 2 of the icon set, the other theme index 0.
				if (PrefsStore.INSTANCE.getBoolean(Application.getStringById(R.string.enableWhite))) {
					imageResource = ResourceHelper.getDeviceIcons(Device2.DeviceIcon.fromLabel((String) getItem(position)))[2];
				} else {
					imageResource = ResourceHelper.getDeviceIcons(Device2.DeviceIcon.fromLabel((String) getItem(position)))[0];
				}
				text = ResourceHelper.getDeviceName(Device2.DeviceIcon.fromLabel((String) getItem(position)));
				break;
			case cameraType:
				imageResource = R.drawable.kamera_venkovni_on;
				text = ResourceHelper.getDeviceName(Device2.DeviceIcon.fromLabel((String) getItem(position)));
				break;
				
			case contactType:
				imageResource = R.drawable.telefon_mala_ikona;
				text = ResourceHelper.getDeviceName(Device2.DeviceIcon.fromLabel((String) getItem(position)));
				break;
			case iconSceneType:
				if (PrefsStore.INSTANCE.getBoolean(Application.getStringById(R.string.enableWhite))) {
					imageResource = ResourceHelper.getSceneIcons(Scene.SceneIcon.fromLabel((String) getItem(position)), false)[2];
				} else {
					imageResource = ResourceHelper.getSceneIcons(Scene.SceneIcon.fromLabel((String) getItem(position)), false)[0];
				}
				text = ResourceHelper.getSceneTypeName(Scene.SceneIcon.fromLabel((String) getItem(position)));
				break;

			case roomType:
				imageResource = ResourceHelper.getRoomIconsDefault(Room.RoomType.fromLabel((String) getItem(position)))[1];
				text = ResourceHelper.getRoomName(Room.RoomType.fromLabel((String) getItem(position)));
				break;
			case findRooms:
				// Ignores the item string and uses the room at the same position, so rooms has to
				// be at least as long as items.
				imageResource = ResourceHelper.getRoomIconsDefault(rooms.get(position).type)[1];
				text =rooms.get(position).label;
				break;
			case elanList:
				imageResource = -1;
				text =(String) getItem(position);
				// The part before the last ':' is looked up in ElanTable, so "a:b:c" looks up
				// "a:b"; text without a ':' is shown as is.
				if (text.contains(":")){
					int lastColon = text.lastIndexOf(":");
					String ip = text.substring(0, lastColon);
					Device3 elan = ElanTable.getByIp(ip);
					if (elan != null){
						if (!elan.connected){
							// The text is stored before the suffix is added because onClick
							// compares against the unchanged items[which].
							if ( !unreachableItems.contains(text))
								unreachableItems.add(text);
							text += " - " + a(R.string.unavailable);	
						}
					}
				}				
				break;
			case cloudDevice:
				imageResource = -1;
				text =(String) getItem(position);
				break;		
			case fileType:
				imageResource = -1;
				text =(String) getItem(position);
				break;
			default:
				// Modes without a case return the row without setting its text or image.
				return view;
			}

			textView.setText(text);
			if (imageResource == -1) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(imageResource);
			}
			return view;
		}

	}
}
