/*
 * Shows a dialog for one shutter device and sends it roll up, roll down, stop, timed and
 * automatic-mode commands. The device arrives in the fragment arguments and is read in onCreate,
 * before the dialog and view are built. Its state datapoints are copied into boolean flags that
 * pick the images and button styles. Loader 0 runs from onStart to onStop and reloads the device
 * by id; its results replace the device and redraw the controls. Each command goes through
 * Device2.sendRequest when the device is local, and through ApiClient.sendAction otherwise.
 */
package com.soldatra.clicksmartapp.devices;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityMainTablet;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.CameraParam.ParamAction;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceLoader;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.view.NumberPicker;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * The fragment is its own click listener, touch listener and loader callback, so every control and
 * the device loader report back to the methods below.
 */
public class ShuttersFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Holds the value of the last setTime datapoint seen by loadStates. It stays 0 if no such
	 * datapoint has arrived.
	 */
	private int setTimeSeconds;
	private Device2 device;
	/**
	 * These flags are set only by loadStates. A flag whose datapoint is missing from the device
	 * keeps its earlier value.
	 */
	private boolean isRollUp = false;
	private boolean isOn = false;
	private boolean isAutomat = false;
	private boolean hasPlan = false;
	/**
	 * Set after the first loader result that matches the current states has been adopted; see
	 * onLoadFinished.
	 */
	private boolean hasReloaded = false;
	/**
	 * Read in onCreate; it selects the dialog style, the layout and every themed drawable.
	 */
	private boolean whiteTheme = false;
	private NumberPicker timePicker;
    private ViewFlipper viewFlipper;
    /**
     * Filled in onCreateView. For remote devices, the automat button only sends a command when
     * this list contains the device, and contains compares by equals.
     */
    private List<Device2> devices;

	
	/**
	 * The device travels as a Serializable argument under the key "device", which onCreate reads
	 * back, so it survives recreation of the fragment.
	 */
	public static ShuttersFragment newInstance(Device2 device) {
		ShuttersFragment fragment = new ShuttersFragment();
        Bundle args = new Bundle();
        args.putSerializable("device", device);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be read here, because onCreateDialog and onCreateView run after onCreate and both
		// depend on it.
		whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
		device = (Device2) getArguments().getSerializable("device");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), whiteTheme ? R.style.WhiteDialogTheme : getTheme());  
		dialog.setCanceledOnTouchOutside(true);  
		dialog.setCancelable(true);  
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only the dark theme gets an explicit black window background. The white theme keeps the
		// background from its style.
		if(!whiteTheme)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		// DialogFragment is itself a dismiss listener, so dismissing the dialog reaches the
		// fragment.
		dialog.setOnDismissListener(this);
		return dialog; 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(whiteTheme ? R.layout.white_fragment_shutters : R.layout.fragment_shutters, container, false);
		bindLeftControl(v, R.string.back);
		bindRightControl(v, R.string.next);
		v.findViewById(R.id.upBtn).setOnClickListener(this);
		v.findViewById(R.id.downBtn).setOnClickListener(this);
		v.findViewById(R.id.stopBtn).setOnClickListener(this);
		v.findViewById(R.id.automat).setOnClickListener(this);
		v.findViewById(R.id.setTimeBtn).setOnClickListener(this);
		// Queried each time the view is created, so the list does not change until the view is
		// rebuilt.
		devices = ScheduleTable.getAllDevices(Application.getAppContentResolver());
		viewFlipper = (ViewFlipper) v.findViewById(R.id.viewFlipper);
		timePicker = (NumberPicker) v.findViewById(R.id.numberPickerSetTime);
		// The picker takes its bounds from the device's timeAction. Without that action it keeps
		// its own limits.
		CameraParam action = device.getActionByType(ParamAction.timeAction);
		if(action != null){
			timePicker.setMinSeconds(action.minInt);
			timePicker.setMaxSeconds(action.maxInt);
		}
		// The state image is shown in place of the control layout.
		v.findViewById(R.id.shuttersControllLayout).setVisibility(View.GONE);
		v.findViewById(R.id.shuttersState).setVisibility(View.VISIBLE);
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// States from the argument device are drawn before the loader starts, so the dialog has
		// content before the first reload arrives.
		loadStates();
		// Prepare the loader. Either re-connect with an existing one, or start a new one.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Destroying the loader here means the next onStart creates a new one. hasReloaded stays
		// true, so an unchanged first result after a restart is not adopted.
		getLoaderManager().destroyLoader(0);
	}
	
	/**
	 * Does nothing when states is null, so the picker, the name and the controls keep their
	 * values. It needs an existing view, because the name is set through getView().
	 */
	private void loadStates() {
		if(device.states != null){
			for(DeviceDatapoint datapoint : device.states){
				switch(datapoint.type){
					case on:
						isOn = datapoint.active;
						break;
					case rollUp:
						isRollUp = datapoint.active;
						break;
					case automat:
						isAutomat = datapoint.active;
						break;
					case plan:
						hasPlan = datapoint.active;
						break;
					case setTime:
						setTimeSeconds = datapoint.intValue;
						break;
				}
			}
			// Called after the loop, so if there are several setTime datapoints the picker
			// receives the last one.
			timePicker.setSeconds(setTimeSeconds);
			((TextView)getView().findViewById(R.id.deviceName)).setText(device.name);
			updateControls();
		}
	}
	
	/**
	 * Skipped when there is no view yet, so a call before onCreateView does nothing.
	 */
	private void updateControls() {
		if(getView() != null){
				ImageView shShuttersState = (ImageView) getView().findViewById(R.id.shuttersState);
				// When rollUp is active the raised-shutter image is used, otherwise the other one.
				// The theme picks the w_ variant.
				shShuttersState.setImageResource(isRollUp ? (whiteTheme ? R.drawable.w_zaluzie_nahore : R.drawable.zaluzie_nahore) : (whiteTheme ? R.drawable.w_zaluzie : R.drawable.zaluzie));
				final RelativeLayout buttonAuto = (RelativeLayout) getView().findViewById(R.id.automat);
				// An active automatic mode gets the solid button background; an inactive one gets
				// the outlined variant.
				buttonAuto.setBackgroundResource(isAutomat ? (whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button) : (whiteTheme ? R.drawable.purple_button : R.drawable.blue_button));
				((TextView)getView().findViewById(R.id.automatTxt)).setTextColor(isAutomat ? getResources().getColorStateList(R.color.white_color) : (whiteTheme ? getResources().getColorStateList(R.color.white_grey_to_white_click) : getResources().getColorStateList(R.color.white_color)));
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		 // Perform action on key press
	    Log.d("onTouch", "Event> " + motionEvent.getAction());
		// A press starts the motion and a release or cancel sends stop. The method returns false,
		// so the event is not consumed and other handlers still see it.
		if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
	        switch(v.getId()) {
	            case R.id.bottomControll:
	            case R.id.downBtn: {
	            	// Local devices get their command at once, without the shared busy flag.
	            	if(device.local)
	            		Device2.sendRequest(device, new CameraParam[]{device.getActionByType(ParamAction.rollDown)}, new Object[]{(Boolean)true}, null, null);
	            	else{
						//if last change was more then 10 seconds ago, allow to send
						if(PrefsStore.INSTANCE.getLong("deviceInActionLastTime") + 10000 < Calendar.getInstance().getTimeInMillis()){
							PrefsStore.INSTANCE.setBoolean("deviceInAction", false);
						}
						if(!PrefsStore.INSTANCE.getBoolean("deviceInAction")) {
							PrefsStore.INSTANCE.setLong("deviceInActionLastTime", Calendar.getInstance().getTimeInMillis());
							PrefsStore.INSTANCE.setBoolean("deviceInAction", true);
							ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByType(ParamAction.rollDown)}, JSONObject.NULL);
						}else {
							Toast.makeText(Application.getInstance().getApplicationContext(), Application.getInstance().getString(R.string.deviceInProgress), Toast.LENGTH_LONG).show();
						}
					}
	                break;
	            }
	            case R.id.upBtn: {
	            	// Same path as roll down, but with the rollUp action.
	            	if(device.local)
                        Device2.sendRequest(device, new CameraParam[]{device.getActionByType(ParamAction.rollUp)}, new Object[]{(Boolean)true}, null, null);
	            	else{
						//if last change was more then 10 seconds ago, allow to send
						if(PrefsStore.INSTANCE.getLong("deviceInActionLastTime") + 10000 < Calendar.getInstance().getTimeInMillis()){
							PrefsStore.INSTANCE.setBoolean("deviceInAction", false);
						}
						if(!PrefsStore.INSTANCE.getBoolean("deviceInAction")) {
							PrefsStore.INSTANCE.setLong("deviceInActionLastTime", Calendar.getInstance().getTimeInMillis());
							PrefsStore.INSTANCE.setBoolean("deviceInAction", true);
							ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByType(ParamAction.rollUp)}, JSONObject.NULL);
						}else {
							Toast.makeText(Application.getInstance().getApplicationContext(), Application.getInstance().getString(R.string.deviceInProgress), Toast.LENGTH_LONG).show();
						}
					}
	                break;
	            }
	        }
	    }else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
	    	// Stop is sent on every release without checking or clearing the deviceInAction flag.
	    	if(device.local)
                Device2.sendRequest(device, new CameraParam[]{device.getActionByType(ParamAction.stop)}, new Object[]{(Boolean)true}, null, null);
	    	else
				ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByType(ParamAction.stop)}, JSONObject.NULL);
	    }
	    return false;
	}

	@Override
	public void onClick(View v) {
		// Unlike onTouch, clicks send remote commands without the ten-second busy check.
		switch(v.getId()){
		case R.id.upBtn:
			if(device.local)
                Device2.sendRequest(device, new CameraParam[]{device.getActionByType(ParamAction.rollUp)}, new Object[]{(Boolean)true}, null, null);
			else
				ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByType(ParamAction.rollUp)}, JSONObject.NULL);
			break;
		case R.id.bottomControll:
		case R.id.downBtn:
			if(device.local)
                Device2.sendRequest(device, new CameraParam[]{device.getActionByType(ParamAction.rollDown)}, new Object[]{(Boolean)true}, null, null);
			else
				ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByType(ParamAction.rollDown)}, JSONObject.NULL);
			break;
		case R.id.stopBtn:
			if(device.local)
                Device2.sendRequest(device, new CameraParam[]{device.getActionByType(ParamAction.stop)}, new Object[]{(Boolean)true}, null, null);
			else
				ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByType(ParamAction.stop)}, JSONObject.NULL);
			break;
		case R.id.setTimeBtn:
			// A timed run is refused while automatic mode is on.
			if(isAutomat){
				Toast.makeText(getActivity(), getActivity().getString(R.string.automat_is_on), Toast.LENGTH_SHORT).show();
			}else{
				if(device.local){
                    // A local request wraps the seconds in an Object array, while the remote call
                    // passes the Integer directly as its payload.
                    Device2.sendRequest(device, new CameraParam[]{device.getActionByType(ParamAction.timeAction)}, new Object[]{(Integer)timePicker.getSeconds()}, null, null);
				}else{
					ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByType(ParamAction.timeAction)}, (Integer)timePicker.getSeconds());
				}
			}
			break;
		case R.id.automat:
			if(device.local){
				// A local device needs an active plan datapoint, and a remote device needs to be
				// in the schedule device list, before automatic mode can be toggled.
				if(hasPlan){
					CameraParam action = device.getActionByType(ParamAction.automat);
					if(action != null)
                        Device2.sendRequest(device, new CameraParam[]{action}, new Object[]{(Boolean)(!isAutomat)}, null, null);
				}else{
					Toast.makeText(getActivity(), getString(R.string.need_to_add_dev_to_sched), Toast.LENGTH_LONG).show();
				}
			}else{
				if(devices.contains(device)){
					CameraParam automat = device.getActionByType(ParamAction.automat);
					ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{automat}, (Boolean)(!isAutomat));
				}else{
					Toast.makeText(getActivity(), getString(R.string.need_to_add_dev_to_sched), Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Back steps the flipper back one page. On the first page it closes the screen: on a
		// tablet it hides the side menu, otherwise it finishes the activity.
		case R.id.controlBoxLeft:
			if (viewFlipper.getDisplayedChild() > 0) {
				viewFlipper.showPrevious();
				 getView().findViewById(R.id.controlBoxRight).setVisibility(View.VISIBLE);
			} else {
				if(getActivity() != null){
					if(Application.isTablet()){
						((ActivityMainTablet)getActivity()).hideSideMenu();
					}else{
						getActivity().finish();
					}
				}
			}
			break;
		case R.id.controlBoxRight:
			// Next jumps straight to child 1 instead of advancing, then hides the next control.
			viewFlipper.setDisplayedChild(1);
			if (viewFlipper.getDisplayedChild() > 0) {
				getView().findViewById(R.id.controlBoxRight).setVisibility(View.INVISIBLE);
			}
			break;
		}
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
	    // Loader id 0 is the one started in onStart and destroyed in onStop; it reloads the device
	    // by its id.
	    return new DeviceLoader(getActivity(), device.deviceId);
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		// A null result is ignored, and the current device and controls stay as they are.
		if(data != null){
			// Data whose states differ from the current device is always adopted. The first unchanged
			// result is adopted once, then hasReloaded blocks any further unchanged results for
			// the life of this fragment.
			if(Device2.statesDiffer(device, (Device2) data)){
				device = (Device2) data;
				loadStates();
			}else if(!hasReloaded){
				device = (Device2) data;
				loadStates();
				hasReloaded = true;
			}
		}
	}

	/**
	 * The fragment keeps no reference to loader data, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}
	
	/***
	 * Bind controll NEXT or PREVIOUS depend on left-right
	 * @param v		-	view
	 * @param res	-	resource (text)
	 */
	private void bindLeftControl(View v, int res){
		((TextView)v.findViewById(R.id.controlBoxLeftText)).setText(getString(res));
		((ImageView)v.findViewById(R.id.controlBoxLeftImage)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena : R.drawable.back_btn);
		// Clicks land in the controlBoxLeft case of onClick.
		v.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
	}

	/**
	 * Mirrors bindLeftControl; clicks land in the controlBoxRight case of onClick.
	 */
	private void bindRightControl(View v, int res){
		((TextView)v.findViewById(R.id.controlBoxRightText)).setText(getString(res));
		((ImageView)v.findViewById(R.id.controlBoxRightImage)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_doprava : R.drawable.next_btn);
		v.findViewById(R.id.controlBoxRight).setOnClickListener(this);
	}
}
