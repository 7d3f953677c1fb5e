/*
 * Lets the user set, for a single device, the values a scene will apply to it, and reports the
 * edited device when the dialog is cancelled. newInstance stores the Device2 and Scene as
 * arguments, a(Bundle) reads them back together with the white-theme flag, and c(Bundle) builds
 * the dialog around buildView, which chooses a layout and one setup method from the device's
 * command type. Each setup method locates the device's ActionGroup entries by key, normalises
 * their ActionSetting values from null or String into Boolean, Integer or Double, draws the
 * current state, and installs listeners that write every change straight back into those
 * ActionSetting objects. onCancel then passes the device to the ActionDispatcher, while the fields
 * isActive, handler, blinkRunnable and lastHeatCoolMode carry state between a setup method, its
 * listeners and the Back handling.
 */
package com.soldatra.clicksmartapp.scenes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.l;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.callback.ActionDispatcher.ActionField;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.CameraParam.ParamAction;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;
import com.soldatra.clicksmartapp.scenes.SceneSettingsFragment.ActionGroup;
import com.soldatra.clicksmartapp.scenes.SceneSettingsFragment.ActionSetting;
import com.soldatra.clicksmartapp.view.CircularSeekBar;
import com.soldatra.clicksmartapp.view.CircularSeekBar.OnSeekArcChangeListener;
import com.soldatra.clicksmartapp.view.NumberPicker;
import com.soldatra.clicksmartapp.view.NumberPicker.OnSecondsChangeListener;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the Back and Next controls wired by setupBackButton and
 * setupNextButton; every other control gets an anonymous listener that closes over the
 * ActionSetting objects of the current device, so those edits need no field of their own.
 */
public class DeviceSceneDialog extends l implements android.view.View.OnClickListener {
	
	/**
	 * Device whose scenes list of ActionGroup objects holds the ActionSetting values every setup
	 * method rewrites; onCancel dispatches this same object, so edits reach the listener only
	 * through it.
	 */
	private Device2 device;
	private Scene scene;
	/**
	 * Root of the inflated layout, kept as a field so onClick can hide and show the Next control
	 * after buildView has returned.
	 */
	private View rootView;
	/**
	 * Assigned only by setupTimedLight and setupShutters; for every other device type it stays
	 * null, which makes the Back control cancel at once in onClick instead of paging.
	 */
	private ViewFlipper viewFlipper;
	/**
	 * Receives the edited device in onCancel; when never set, cancelling closes the dialog without
	 * reporting the edits.
	 */
	private ActionDispatcher listener;
	/**
	 * Both this and blinkRunnable are set only by startBlinking, so they stay null for every
	 * device type except detectors; each removal site checks both for null first.
	 */
	private Handler handler;
	private Runnable blinkRunnable;
	/**
	 * Shared flag whose meaning depends on the setup that ran: in setupHeatView whether heating or
	 * cooling counts as available for showTemperatures, in setupShutters whether a timed move is
	 * set, and in setupAlarmView the disarm value, which the blink runnable reads on every tick to
	 * choose the row it animates.
	 */
	private boolean isActive = false;
	/**
	 * Last heat/cool state, 1 or 2, recorded by setHeatCoolState when the thermostat is switched
	 * off; it stays 0 until then. Switching back on restores it, and while the state is 0 it
	 * decides which temperature column is shown.
	 */
	private int lastHeatCoolMode = 0;
	/**
	 * Y coordinate of the latest ACTION_DOWN on the unlock and lock touch areas, compared with the
	 * ACTION_UP position to decide whether the gesture counts.
	 */
	private float unlockTouchY = 0f, lockTouchY = 0f;
	/**
	 * Read once in a(Bundle); it selects between the white and default variants of the layouts,
	 * drawables and colours used below.
	 */
	private boolean whiteTheme = false;
	
	/**
	 * Stores device and scene under the keys "device" and "scene", the same keys a(Bundle) reads
	 * back; both objects travel by putSerializable, so their types must be Serializable.
	 */
	public static DeviceSceneDialog newInstance(Device2 device, Scene scene) {
		DeviceSceneDialog dialog = new DeviceSceneDialog();

        Bundle bundle = new Bundle();
        bundle.putSerializable("device", device);
        bundle.putSerializable("scene", scene);
        dialog.g(bundle);

        return dialog;
    }
	
	/**
	 * Reads the theme preference and restores device and scene from the arguments written by
	 * newInstance; buildView and every setup method read these fields, so they must be set before
	 * the view is built.
	 */
	@Override
    public void a(Bundle savedInstanceState) {

        super.a(savedInstanceState);
        
        whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));

        scene = (Scene)this.j().getSerializable("scene");
        device = (Device2)this.j().getSerializable("device");
    }
	
	/**
	 * Must be called for the edits to be reported; a null listener makes onCancel skip dispatch.
	 */
	public void setListener(ActionDispatcher listener){
		this.listener = listener;
	}
	
	/**
	 * Builds a title-less dialog in the theme picked by whiteTheme that can be closed by the back
	 * key or an outside touch, registers this object for dismissal, and takes its content from
	 * buildView, so the layout and its listeners are built anew on each call.
	 */
	@Override
    public Dialog c(Bundle savedInstanceState) {
		
        Dialog dialog = new Dialog(k(), whiteTheme ? R.style.WhiteDialogTheme : R.style.DialogTheme);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        dialog.setOnDismissListener(this);
        dialog.setContentView(buildView());
        return dialog;
    }

	/**
	 * Hands device to the listener under ActionField.sceneActions after the base handling;
	 * setCanceledOnTouchOutside and setCancelable in c(Bundle) let an outside touch or the back
	 * key reach here, and no other method reports the edited ActionSetting values.
	 */
	@Override
    public void onCancel(DialogInterface dialog) {
        if (handler != null && blinkRunnable != null) {
        	handler.removeCallbacks(blinkRunnable);
        }
        super.onCancel(dialog);
        if (listener != null) {
        	Log.e("dialog", "CANCEL");
        	listener.dispatch(ActionField.sceneActions, device);
        }
    }

	/**
	 * Dispatch is left to onCancel, so a dismissal on its own does not report the edits.
	 */
	@Override
    public void onDismiss(DialogInterface dialog) {
        if (handler != null && blinkRunnable != null) {
        	handler.removeCallbacks(blinkRunnable);
        }
        super.onDismiss(dialog);
    }

	/**
	 * Device2.getCommandType picks one of eight cases or the fallback; each case except safeon
	 * chooses the white or default layout by whiteTheme, and any type not listed is edited as a
	 * plain on/off device by setupBoolView. Every layout must contain the controlBoxLeft views,
	 * because setupBackButton runs for all of them.
	 */
	private View buildView() {
		switch (Device2.getCommandType(device)) {
			case rgb:
				rootView = LayoutInflater.from(k()).inflate(whiteTheme ? R.layout.white_color_picker_dialog2 : R.layout.color_picker_dialog2, null, false);
				setupColorPicker(rootView);
				break;
			case white:
				rootView = LayoutInflater.from(k()).inflate(whiteTheme ? R.layout.white_fragment_white : R.layout.fragment_white, null, false);
				setupWhiteView(rootView);
				break;
			case heatCollArea:
				rootView = LayoutInflater.from(k()).inflate(whiteTheme ? R.layout.white_fragment_heat_mode : R.layout.fragment_heat_mode, null, false);
				setupHeatView(rootView);
				break;
			case integer:
				rootView = LayoutInflater.from(k()).inflate(whiteTheme ? R.layout.white_light_picker_dialog : R.layout.light_picker_dialog, null, false);
				setupTimedLight(rootView);
				break;
			case safeon:
				// safeon has a single layout for both themes, and setupSafeOn wires nothing, so
				// only the Back control is live on it.
				rootView = LayoutInflater.from(k()).inflate(R.layout.fragment_safe_on, null, false);
				setupSafeOn(rootView);
				break;
			case shutters:
				rootView = LayoutInflater.from(k()).inflate(whiteTheme ? R.layout.white_fragment_shutters : R.layout.fragment_shutters, null, false);
				setupShutters(rootView);
				break;
			case gate:
				rootView = LayoutInflater.from(k()).inflate(whiteTheme ? R.layout.white_fragment_gate_lomax : R.layout.fragment_gate_lomax, null, false);
				setupGateView(rootView);
				break;
			case detector:
				rootView = LayoutInflater.from(k()).inflate(whiteTheme ? R.layout.white_fragment_alarm : R.layout.fragment_alarm, null, false);
				setupAlarmView(rootView);
				break;
			default:
				rootView = LayoutInflater.from(k()).inflate(whiteTheme ? R.layout.white_fragment_bool : R.layout.fragment_bool, null, false);
				setupBoolView(rootView);
				break;
		}
		
		setupBackButton(rootView, R.string.back);
		
		// On tablets Application.fitViewWidth is applied to the view with id mainLayout in
		// whichever layout was inflated.
		if (Application.isTablet()) {
			Application.fitViewWidth(rootView, R.id.mainLayout);
		}
		return rootView;
	}
	
	/**
	 * Edits three groups found by key, "demo", "brightness" and "rgb", where the rgb group holds
	 * separate red, green and blue ActionSettings. The demo button and the two arcs exclude each
	 * other: moving either arc switches demo off, and switching demo on resets both arcs to 0.
	 */
	private void setupColorPicker(final View rootView) {
		final TextView brightnessValue = (TextView) rootView.findViewById(R.id.brightnessValue);
    	final CircularSeekBar brightnessBar = (CircularSeekBar) rootView.findViewById(R.id.brightness);
    	final CircularSeekBar rgb = (CircularSeekBar) rootView.findViewById(R.id.rgb);
		
    	// Each thumb drawable is fetched once, retinted in place by the listeners and passed back
    	// to its bar with setmThumb so the new colour is drawn.
    	final Drawable brightnessThumb = brightnessBar.getmThumb();
		final Drawable thumb = rgb.getmThumb();
		// Fallbacks apply when a key is absent: demo is group 0, brightness group 1, rgb group 2,
		// and red, green and blue are positions 0, 1 and 2 inside the rgb group. Keys match
		// case-insensitively, and a later duplicate overwrites the index of an earlier one.
		int demoIndex = 0, brightnessIndex = 1, redIndex = 0, greenIndex = 1, blueIndex = 2, rgbIndex = 2, order = 0;
    	for (final ActionGroup s : device.scenes) {
    		if (s.key.equalsIgnoreCase("demo")) {
    			demoIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("brightness")) {
    			brightnessIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("rgb")) {
    			// colorOrder counts positions inside the rgb group's own action list, so these
    			// indices do not depend on the order of device.scenes.
    			int colorOrder = 0;
    			for (ActionSetting setting : s.actions) {
    				if (setting.action.key.equalsIgnoreCase("red")) {
    					redIndex = colorOrder;
    				}
    				if (setting.action.key.equalsIgnoreCase("green")) {
    					greenIndex = colorOrder;
    				}
    				if (setting.action.key.equalsIgnoreCase("blue")) {
    					blueIndex = colorOrder;
    				}
    				colorOrder++;
    			}
    			rgbIndex = order;
    		}
    			
			order++;
		}
    	
    	// Only the first ActionSetting of each group is used, except in the rgb group, which is
    	// read at three positions.
    	final ActionSetting demo = device.scenes.get(demoIndex).actions.get(0);
    	final ActionSetting brightness = device.scenes.get(brightnessIndex).actions.get(0);
    	final ActionSetting red = device.scenes.get(rgbIndex).actions.get(redIndex);
    	final ActionSetting green = device.scenes.get(rgbIndex).actions.get(greenIndex);
    	final ActionSetting blue = device.scenes.get(rgbIndex).actions.get(blueIndex);
    	
    	// Values may arrive as null or as String, so each is turned into Boolean or Integer once
    	// here; the listeners below cast without checks. A missing colour channel defaults to 255,
    	// so an unset device starts at (255, 255, 255), which rgbToProgress maps to arc position
    	// 0.
    	if (demo.value == null) {
        	demo.value = false;
        } else if (demo.value instanceof String) {
        	demo.value = Boolean.parseBoolean((String)demo.value);
        }
        
    	if (brightness.value == null) {
        	brightness.value = 0;
        } else if (brightness.value instanceof String) {
        	brightness.value = Integer.parseInt((String)brightness.value);
        }
    	
    	if (red.value == null) {
        	red.value = 255;
        } else if (red.value instanceof String) {
        	red.value = Integer.parseInt((String)red.value);
        }
    	
    	if (green.value == null) {
        	green.value = 255;
        } else if (green.value instanceof String) {
        	green.value = Integer.parseInt((String)green.value);
        }
    	
    	if (blue.value == null) {
        	blue.value = 255;
        } else if (blue.value instanceof String) {
        	blue.value = Integer.parseInt((String)blue.value);
        }

    	((TextView) rootView.findViewById(R.id.deviceName)).setText(device.name);
    	// Shares its layout with the live colour control: the on/off button is hidden and the demo
    	// button shown in its place.
    	rootView.findViewById(R.id.circusOnOff).setVisibility(View.GONE);
    	rootView.findViewById(R.id.circusScene).setVisibility(View.VISIBLE);
    	
    	// The solid drawable marks the demo as on and the outlined one as off, with white text
    	// when selected; the other toggles in this class use the same pair.
    	setBackground(rootView, R.id.circusScene, (Boolean) demo.value ? whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button : whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
    	setTextColor2(rootView, R.id.circusSceneTxt, (Boolean) demo.value ? l().getColor(android.R.color.white) : whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
    	rootView.findViewById(R.id.circusScene).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Arcs are reset while demo is still false; because the arc listeners clear demo
				// whenever they run with it true, resetting first keeps a listener called from
				// setProgress from undoing the switch-on that follows.
				if (!(Boolean) demo.value) {
					setBarProgress(brightnessBar, 0);
					setBarProgress(rgb, 0);
				}
				
				demo.value = !(Boolean) demo.value;
				Log.e("demo.value", demo.value + "");
				
				setBackground(rootView, R.id.circusScene, (Boolean) demo.value ? whiteTheme ?  R.drawable.purple_solid_button : R.drawable.blue_solid_button : whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
		    	setTextColor2(rootView, R.id.circusSceneTxt, (Boolean) demo.value ? l().getColor(android.R.color.white) : whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
			}
		});

    	// The background arc is a dashed 3 px stroke, 3 on and 30 off, or 25 off in the white
    	// theme, and the progress arc a solid 3 px stroke in the same colour; the same pair of
    	// paints is built for the heat and timed light arcs.
    	Paint paint = new Paint();
    	paint.setColor(whiteTheme ? l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
    	paint.setAntiAlias(true);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth((float) 3.0);
    	paint.setPathEffect(new DashPathEffect(new float[] { 3, whiteTheme ? 25 : 30 }, 0));
    	Paint progressPaint = new Paint();
    	progressPaint.setColor(whiteTheme ? l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
    	progressPaint.setAntiAlias(true);
    	progressPaint.setStyle(Paint.Style.STROKE);
    	progressPaint.setStrokeWidth((float) 3.0);
    	
    	// Every circular bar in this class uses start angle 50, sweep 260 and rotation 90, so
    	// their positions line up between device types.
    	brightnessBar.setStartAngle(50);
    	brightnessBar.setSweepAngle(260);
    	brightnessBar.setArcRotation(90);
    	brightnessBar.setTouchInSide(true);
    	brightnessBar.setmArcPaint(paint);
    	brightnessBar.setmProgressPaint(progressPaint);
    	// The brightness arc runs in percent, 0..100, while the stored value is converted by
    	// toPercent as if it ran 0..255, e.g. 128 shows 50 on the arc and in the label.
    	brightnessBar.setmMax(100);
    	brightnessBar.setProgress(toPercent((Integer) brightness.value));
    	brightnessValue.setText(String.valueOf(toPercent((Integer) brightness.value)));
    	
    	if (brightnessThumb instanceof GradientDrawable) {
        	((GradientDrawable) brightnessThumb).setColor(whiteTheme ? l().getColor(R.color.purple) : -1);
		}
    	brightnessBar.setmThumb(brightnessThumb);
    	
    	brightnessBar.setOnSeekArcChangeListener(new OnSeekArcChangeListener() {
			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {} 
			@Override
			public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
				// Any movement turns an active demo off and redraws its button, keeping demo and
				// manual brightness exclusive.
				if ((Boolean) demo.value) {
					demo.value = false;
					setBackground(rootView, R.id.circusScene, whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
			    	setTextColor2(rootView, R.id.circusSceneTxt, whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
				}
				if (brightnessThumb instanceof GradientDrawable) {
		        	((GradientDrawable) brightnessThumb).setColor(whiteTheme ? l().getColor(R.color.purple) : -1);
				}
		    	brightnessBar.setmThumb(brightnessThumb);
		    	
		    	// Scales the percent onto the span of the brightness CameraParam, rounds, then
		    	// snaps down to a multiple of stepInt; minInt only narrows the span. Example: min
		    	// 0, max 255, step 5 and progress 50 give round(127.5) = 128, minus 128 % 5 = 3,
		    	// so 125 is stored, and the arc is set back to (int)(125 / 255 * 100) = 49 while
		    	// the label shows 50.
		    	CameraParam param = device.getActionByType(ParamAction.brightness);
		    	double pom = Math.round(((param.maxInt - param.minInt) * ((double)progress / 100.0)));
        		pom -= (pom % param.stepInt);
        		brightness.value = (int)pom;

		    	brightnessBar.setmProgress((int)((pom / (param.maxInt - param.minInt)) * 100.0));
		        brightnessValue.setText(String.valueOf(progress));
			}
		});
    	
    	paint = new Paint();
    	paint.setColor(l().getColor(android.R.color.white));
    	paint.setAntiAlias(true);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth((float) 15.0);
    	// The hue ring is a 15 px stroke shaded by a SweepGradient centred at 103 by 83 sp
    	// converted to pixels; the progress paint is transparent, so only the gradient and the
    	// thumb show where the user is.
    	paint.setShader(new SweepGradient(Application.spToPx(103f), Application.spToPx(83f), new int[] { 0xffffffff, 0xffffffff, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000, 0xffff0000 }, null));
    	progressPaint = new Paint();
    	progressPaint.setColor(l().getColor(android.R.color.transparent));
    	progressPaint.setAntiAlias(true);
    	progressPaint.setStyle(Paint.Style.STROKE);
    	progressPaint.setStrokeWidth((float) 15.0);
    	
    	rgb.setStartAngle(50);
    	rgb.setSweepAngle(260);
    	rgb.setArcRotation(90);
    	rgb.setTouchInSide(true);
    	rgb.setmArcPaint(paint);
    	rgb.setmProgressPaint(progressPaint);
    	// 1530 is the last of the 1531 arc positions understood by progressToColor, six runs of
    	// 255; the stored channels are mapped back to a position by rgbToProgress before any
    	// listener is attached.
    	rgb.setmMax(1530);
    	rgb.setRoundedEdges(true);
    	rgb.setProgress(rgbToProgress((Integer) red.value, (Integer) green.value, (Integer) blue.value));
        
    	rgb.setOnSeekArcChangeListener(new OnSeekArcChangeListener() {
			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {} 
			@Override
			public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
				if ((Boolean) demo.value) {
					demo.value = false;
					setBackground(rootView, R.id.circusScene, whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
			    	setTextColor2(rootView, R.id.circusSceneTxt, whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
				}
				// Each move stores the three channels of progressToColor(progress) and tints the
				// thumb with that colour, e.g. progress 600 stores red 0, green 90 and blue 255;
				// the conversion runs four times per event, once per use.
				red.value = Color.red(progressToColor(progress));
				green.value = Color.green(progressToColor(progress));
				blue.value = Color.blue(progressToColor(progress));
				if (thumb instanceof GradientDrawable) {
		        	((GradientDrawable) thumb).setColor(progressToColor(progress));
				}		
		    	rgb.setmThumb(thumb);
			}
		});
    	
    	// Tints the thumb from the arc's own progress once setup is done, so the initial thumb
    	// already matches the stored colour.
    	if (thumb instanceof GradientDrawable) {
        	((GradientDrawable) thumb).setColor(progressToColor(rgb.getmProgress()));
		}		
    	rgb.setmThumb(thumb);
	}

	/**
	 * Edits the "brightness" group and the "white balance" or "white" group, with groups 0 and 1
	 * as fallbacks. Brightness works as in setupColorPicker except that moving it touches no other
	 * control; the second arc maps its 0..235 progress onto a stored value with value = 255 -
	 * (progress + 10).
	 */
	private void setupWhiteView(View rootView) {
		final TextView brightnessValue = (TextView) rootView.findViewById(R.id.brightnessValue);
    	final CircularSeekBar brightnessBar = (CircularSeekBar) rootView.findViewById(R.id.brightness);
    	final CircularSeekBar white = (CircularSeekBar) rootView.findViewById(R.id.white);
		
    	final Drawable brightnessThumb = brightnessBar.getmThumb();
		final Drawable whiteThumb = white.getmThumb();
		int brightnessIndex = 0, whiteIndex = 1, order = 0;
    	for (final ActionGroup s : device.scenes) {
    		if (s.key.equalsIgnoreCase("brightness")) {
    			brightnessIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("white balance") || s.key.equalsIgnoreCase("white")) {
    			whiteIndex = order;
    		}
    			
			order++;
		}
    	
    	final ActionSetting brightness = device.scenes.get(brightnessIndex).actions.get(0);
    	final ActionSetting whiteBalance = device.scenes.get(whiteIndex).actions.get(0);
    	
    	if (brightness.value == null) {
        	brightness.value = 0;
        } else if (brightness.value instanceof String) {
        	brightness.value = Integer.parseInt((String)brightness.value);
        }
    	
    	// A missing white value defaults to 10, the low end of the 10..245 range the listener can
    	// store.
    	if (whiteBalance.value == null) {
        	whiteBalance.value = 10;
        } else if (whiteBalance.value instanceof String) {
        	whiteBalance.value = Integer.parseInt((String)whiteBalance.value);
        }

    	((TextView) rootView.findViewById(R.id.deviceName)).setText(device.name);
    	// White devices hide this layout's bottomButtons row, so only the two arcs and the Back
    	// control remain.
    	rootView.findViewById(R.id.bottomButtons).setVisibility(View.GONE);
    	
    	Paint paint = new Paint();
    	paint.setColor(l().getColor(android.R.color.white));
    	paint.setAntiAlias(true);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth((float) 3.0);
    	paint.setPathEffect(new DashPathEffect(new float[] { 3, 30 }, 0));
    	Paint progressPaint = new Paint();
    	progressPaint.setColor(l().getColor(android.R.color.white));
    	progressPaint.setAntiAlias(true);
    	progressPaint.setStyle(Paint.Style.STROKE);
    	progressPaint.setStrokeWidth((float) 3.0);
    	
    	brightnessBar.setStartAngle(50);
    	brightnessBar.setSweepAngle(260);
    	brightnessBar.setArcRotation(90);
    	brightnessBar.setTouchInSide(true);
    	brightnessBar.setmArcPaint(paint);
    	brightnessBar.setmProgressPaint(progressPaint);
    	brightnessBar.setmMax(100);
    	brightnessBar.setProgress(toPercent((Integer) brightness.value));
    	brightnessValue.setText(String.valueOf(toPercent((Integer) brightness.value)));
    	
    	if (brightnessThumb instanceof GradientDrawable) {
        	((GradientDrawable) brightnessThumb).setColor(whiteTheme ? l().getColor(R.color.purple) : -1);
		}
    	brightnessBar.setmThumb(brightnessThumb);
    	
    	brightnessBar.setOnSeekArcChangeListener(new OnSeekArcChangeListener() {
			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {} 
			@Override
			public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
				if (brightnessThumb instanceof GradientDrawable) {
		        	((GradientDrawable) brightnessThumb).setColor(whiteTheme ? l().getColor(R.color.purple) : -1);
				}
		    	brightnessBar.setmThumb(brightnessThumb);
		    	
		    	CameraParam param = device.getActionByType(ParamAction.brightness);
		    	double pom = Math.round(((param.maxInt - param.minInt) * ((double)progress / 100.0)));
        		pom -= (pom % param.stepInt);
        		brightness.value = (int)pom;

		    	brightnessBar.setmProgress((int)((pom / (param.maxInt - param.minInt)) * 100.0));
		        brightnessValue.setText(String.valueOf(progress));
			}
		});
    	
    	paint = new Paint();
    	paint.setColor(l().getColor(android.R.color.white));
    	paint.setAntiAlias(true);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth((float) 15.0);
    	// A 15 px ring shaded by its own SweepGradient; the thumb colour is not taken from the
    	// gradient but from presetColor.
    	paint.setShader(new SweepGradient(Application.spToPx(105f), Application.spToPx(83f), new int[] { -1672144, -1672144, -677824, -2044857, -1255844, -725049, -1, -1, -1 }, null));
    	progressPaint = new Paint();
    	progressPaint.setColor(l().getColor(android.R.color.transparent));
    	progressPaint.setAntiAlias(true);
    	progressPaint.setStyle(Paint.Style.STROKE);
    	progressPaint.setStrokeWidth((float) 15.0);
    	
    	white.setStartAngle(50);
    	white.setSweepAngle(260);
    	white.setArcRotation(90);
    	white.setTouchInSide(true);
    	white.setmArcPaint(paint);
    	white.setmProgressPaint(progressPaint);
    	// Progress 0..235 covers stored values 245..10; setProgress inverts the listener formula,
    	// so stored 10 gives 255 - 10 - 10 = 235 and stored 100 gives 145.
    	white.setmMax(235);
    	white.setRoundedEdges(true);
    	white.setProgress(255 - (Integer) whiteBalance.value - 10);
        
    	white.setOnSeekArcChangeListener(new OnSeekArcChangeListener() {
			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {} 
			@Override
			public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
				// Stores 255 - (progress + 10), e.g. progress 40 stores 205, and colours the thumb
				// with the presetColor entry for that progress, handling both ShapeDrawable and
				// GradientDrawable thumbs.
				int color = presetColor(progress);

				whiteBalance.value = 255 - (progress + 10);

				if (whiteThumb instanceof ShapeDrawable) {
					((ShapeDrawable)whiteThumb).getPaint().setColor(color);
				} else if (whiteThumb instanceof GradientDrawable) {
		        	((GradientDrawable) whiteThumb).setColor(color);
				}		
		    	white.setmThumb(whiteThumb);
			}
		});
    	
    	// Rewrites the stored value from the arc's own progress, so after setup it always equals
    	// what the listener would store for the current position.
    	whiteBalance.value = 255 - (white.getmProgress() + 10);
    	
    	// Only a GradientDrawable thumb is tinted here; a ShapeDrawable thumb takes its colour on
    	// the first move.
    	if (whiteThumb instanceof GradientDrawable) {
        	((GradientDrawable) whiteThumb).setColor(presetColor(white.getmProgress()));
		}
    	white.setmThumb(whiteThumb);
	}

	/**
	 * Edits a thermostat through four groups: power state, control type, temperature mode and
	 * correction. The power value is an Integer 0, 1 or 2 when a "power" group exists, with 1
	 * following the heating checks and 2 the cooling checks, and a Boolean when only "on" exists.
	 * The temp arc edits the correction in half-degree steps around the temperature of the
	 * selected mode, which the listener reads from the program_conf state for local devices and
	 * from mainSchedule otherwise.
	 */
	private void setupHeatView(final View rootView) {
		// Schedule looked up by device.schedule; its temperatureRanges supply base temperatures
		// wherever program_conf is not used.
		final HeatingSchedule mainSchedule = TempScheduleTable.getScheduleByServerId(device.schedule);
    	TempScheduleTable.getScheduleByServerId(device.secondSchedule);
		final CircularSeekBar temp = (CircularSeekBar) rootView.findViewById(R.id.temp);
    	final Drawable thumb = temp.getmThumb();
    	final TextView tempValue = (TextView) rootView.findViewById(R.id.tempValue);
    	final ImageView onOff = (ImageView) rootView.findViewById(R.id.onOff);
    	rootView.findViewById(R.id.baterry).setVisibility(View.INVISIBLE);
    
    	Paint paint = new Paint();
    	paint.setColor(whiteTheme ? l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
    	paint.setAntiAlias(true);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth((float) 3.0);
    	paint.setPathEffect(new DashPathEffect(new float[] { 3, whiteTheme ? 25 : 30 }, 0));
    	Paint progressPaint = new Paint();
    	progressPaint.setColor(whiteTheme ? l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
    	progressPaint.setAntiAlias(true);
    	progressPaint.setStyle(Paint.Style.STROKE);
    	progressPaint.setStrokeWidth((float) 3.0);
    	
    	// 21 positions, 0..20, with correction = progress * 0.5 - 5, so position 10 means no
    	// correction and the two ends mean -5 and +5.
    	temp.setmMax(20);
    	temp.setSmallThumb(false);
    	temp.setStartAngle(50);
    	temp.setSweepAngle(260);
    	temp.setArcRotation(90);
    	temp.setTouchInSide(false);
    	temp.setmArcPaint(paint);
    	temp.setmProgressPaint(progressPaint);
    	// Starts centred with a 0.0 label; only control types 3 and 4 later move the bar to the
    	// loaded correction.
    	temp.setProgress(10); 
    	tempValue.setText(String.valueOf(0.0));
    	
    	// Fallbacks when a key is absent: power group 0, control 1, mode 2, correction 3. Both
    	// "power" and "on" set powerIndex, but only "power" sets hasPowerKey, which decides
    	// whether the state is an integer or a Boolean.
    	int powerIndex = 0, controlIndex = 1, modeIndex = 2, correctionIndex = 3, order = 0;
		boolean bool = false, hasPowerKey = false;
    	for (final ActionGroup s : device.scenes) {
    		if (s.key.equalsIgnoreCase("power") || s.key.equalsIgnoreCase("on")) {
    			if (s.key.equalsIgnoreCase("power")) {
        			hasPowerKey = true;
        			powerIndex = order;
        		} else {
        			powerIndex = order;
        		}
    		}
    			
    		if (s.key.equalsIgnoreCase("controll")) {
    			controlIndex = order;
    		}
    		
    		if (s.key.equalsIgnoreCase("mode")) {
    			modeIndex = order;
    		}
    		
    		if (s.key.equalsIgnoreCase("correction")) {
    			correctionIndex = order;
    		}
    			
			order++;
		}

    	final ActionSetting on = device.scenes.get(powerIndex).actions.get(0);
    	final ActionSetting controllType = device.scenes.get(controlIndex).actions.get(0);
    	final ActionSetting mode = device.scenes.get(modeIndex).actions.get(0);
    	final ActionSetting correction = device.scenes.get(correctionIndex).actions.get(0);
    	// A null power value with a "power" group is derived from the device. Local devices use
    	// the heating and cooling states: heating only or both give 1, cooling only gives 2, each
    	// with bool true, and neither leaves 0. Remote devices compare the heatingDevices and
    	// coolingDevices strings with "[]": heating only or both give 1 with bool true, cooling
    	// only gives 2 with bool false.
    	if (on.value == null) {
    		if (hasPowerKey) {
    			on.value = 0;
    			if (device.local) {
    				if (device.getState("heating") != null && device.getState("cooling") != null) {
    					if (device.getState("heating").intValue == 1 && device.getState("cooling").intValue != 1) {
    						on.value = 1; bool = true;
    					} else {
    						bool = false;
    					}
    					if (device.getState("cooling").intValue == 1 && device.getState("heating").intValue != 1) {
    						on.value = 2; bool = true;
    					}
    					if (device.getState("cooling").intValue == 1 && device.getState("heating").intValue == 1) {
    						on.value = 1; bool = true;
    					}
    				}		       				
       			} else {
    	    		if (!device.heatingDevices.equals("[]") && device.coolingDevices.equals("[]")) {
    	    			on.value = 1; bool = true;
    	    		} if (!device.coolingDevices.equals("[]") && device.heatingDevices.equals("[]")) {
    	    			on.value = 2; bool = false;
    	    		} else if (!device.heatingDevices.equals("[]") && !device.coolingDevices.equals("[]")) {
    	    			on.value = 1; bool = true;
    	    		}
       			}
    		} else {
    			// Without a "power" group the state is a plain Boolean, off by default.
    			on.value = false;
    		}
    	} else if (on.value instanceof String) {
	        // A String value is parsed by the same power/on rule, and bool is recomputed without
	        // touching the value: locally any heating or cooling state of 1 makes it true,
	        // remotely it is true exactly when the heating list is not "[]".
	        if (hasPowerKey) {
	        	on.value = Integer.parseInt((String)on.value);
	       	} else {
				on.value = Boolean.parseBoolean((String)on.value);
			}
	        if (device.local) {
				if (device.getState("heating") != null && device.getState("cooling") != null) {
					if (device.getState("heating").intValue == 1 && device.getState("cooling").intValue != 1) {
						bool = true;
					}
					if (device.getState("cooling").intValue == 1 && device.getState("heating").intValue != 1) {
						bool = true;
					} 
					if (device.getState("cooling").intValue == 1 && device.getState("heating").intValue == 1) {
						bool = true;
					}
		       	}
 			} else {
 				if (!device.heatingDevices.equals("[]") && device.coolingDevices.equals("[]")) {
 					bool = true;
    			} if (!device.coolingDevices.equals("[]") && device.heatingDevices.equals("[]")) {
    				bool = false;
    			} if (!device.heatingDevices.equals("[]") && !device.coolingDevices.equals("[]")) {
    				bool = true;
    			}
 			}
        }
    	
    	// isActive keeps bool so the on/off and heat/cool handlers can pass it to showTemperatures
    	// later.
    	isActive = bool;
    	// A Boolean state is passed as 0, so showTemperatures falls back to lastHeatCoolMode or,
    	// while that is 0, to bool when choosing the column.
    	showTemperatures(rootView, on.value instanceof Integer ? (Integer) on.value : 0, mainSchedule, bool);
    	
    	// A missing control type becomes 4, except for an integer state of 0, which gives 0. A
    	// parsed type also sets the arc's active state: type 2 calls setActiveState(false, true),
    	// any other type setActiveState(true, false); defaults leave the arc as it was.
    	if (controllType.value == null) {
    		if (on.value instanceof Integer) {
	    		if ((Integer) on.value > 0) {
	    			controllType.value = 4;
	        	} else {
	        		controllType.value = 0;
	        	}
        	} else {
	    			controllType.value = 4;
        	}
        } else if (controllType.value instanceof String) {
	        controllType.value = Integer.parseInt((String)controllType.value);
	        if ((Integer) controllType.value == 2) {
	        	temp.setActiveState(false, true);
	        } else {
	        	temp.setActiveState(true, false);
	        }
    	}
    	
    	if (mode.value == null) {
        	mode.value = 0;
        } else if (mode.value instanceof String) {
        	mode.value = Integer.parseInt((String)mode.value);
        }
    	
    	// Correction is kept in degrees as a Double; local devices store hundredths, so the value
    	// is divided by 100 here and multiplied back by the listener, e.g. stored 150 becomes 1.5
    	// and returns as 150.
    	if (correction.value == null) {
        	correction.value = 0.0;
        } else if (correction.value instanceof String) {
        	correction.value = Double.parseDouble((String)correction.value);
        }
    	
    	if (device.local) {
			correction.value = ((Double) correction.value) / 100.0;
		}
    	
    	((TextView) rootView.findViewById(R.id.deviceName)).setText(device.name);
    	rootView.findViewById(R.id.titleActualTemp).setVisibility(View.INVISIBLE);
    	
    	temp.setOnSeekArcChangeListener(new OnSeekArcChangeListener() {
			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {} 
			@Override
			public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
		    	// Computes the label as the base temperature of the current mode plus the
		    	// correction. A move by the user while the control type is neither 3 nor 4 first
		    	// switches to type 4 and mode 1.
		    	double value = 0.0;
		    	
		    	if ((Integer) controllType.value != 4 && (Integer) controllType.value != 3) {
		    		if (fromUser) {
						controllType.value = 4;
			    		selectMode(rootView, (Integer) controllType.value);
			    		updateModeSelection(rootView, 1, thumb, temp);
			    		mode.value = 1;
		    		}
		    	}
		    	// Local base temperature: entry mode - 1 of the "main" array in program_conf,
		    	// divided by 100; column 1 is used for state 1, column 0 for state 2, and while
		    	// the state is 0 lastHeatCoolMode picks the column, defaulting to column 1. Any
		    	// JSON or index error, such as mode 0 asking for entry -1, is swallowed and leaves
		    	// the base at 0.0.
		    	if (device.local) {
    				if (device.getState("program_conf") != null) {
		    			try {
			    			JSONObject json = new JSONObject(device.getState("program_conf").value);
			    			value = json.getJSONArray("main").getJSONArray((Integer) mode.value - 1).getInt(1) / 100.0;
			    			
			    			if ((Integer) on.value == 1) {
			    				value = json.getJSONArray("main").getJSONArray((Integer) mode.value - 1).getInt(1) / 100.0;
			    			}
			    			if ((Integer) on.value == 2) {
			    				value = json.getJSONArray("main").getJSONArray((Integer) mode.value - 1).getInt(0) / 100.0;
			    			}
			    			if ((Integer) on.value == 0) {
			    				if (lastHeatCoolMode == 1) {
			    					value = json.getJSONArray("main").getJSONArray((Integer) mode.value - 1).getInt(1) / 100.0;
				    			}
				    			if (lastHeatCoolMode == 2) {
				    				value = json.getJSONArray("main").getJSONArray((Integer) mode.value - 1).getInt(0) / 100.0;
				    			}
			    			}
			    		} catch (Exception e) {}
		    		}
    			} else {
    				// Remote base temperature: minTemperature of temperatureRanges[mode - 1] for
    				// state 1 and maxTemperature for state 2, with lastHeatCoolMode deciding while
    				// the state is 0; mode 0 or a Boolean state leaves the base at 0.0.
    				if (on.value instanceof Integer) {
						if ((Integer) mode.value > 0) {
							value = mainSchedule.temperatureRanges[(Integer) mode.value - 1].minTemperature;
			    			
			    			if ((Integer) on.value == 1) {
			    				value = mainSchedule.temperatureRanges[(Integer) mode.value - 1].minTemperature;
			    			}
			    			if ((Integer) on.value == 2) {
			    				value = mainSchedule.temperatureRanges[(Integer) mode.value - 1].maxTemperature;
			    			}
			    			if ((Integer) on.value == 0) {
			    				if (lastHeatCoolMode == 1) {
			    					value = mainSchedule.temperatureRanges[(Integer) mode.value - 1].minTemperature;
				    			}
				    			if (lastHeatCoolMode == 2) {
				    				value = mainSchedule.temperatureRanges[(Integer) mode.value - 1].maxTemperature;
				    			}
			    			}
		    			}
    				}
    			}
		    	// Example: base 21.0 and progress 14 show 23.0 and store correction 2.0, or 200.0
		    	// for a local device; progress 0 shows base - 5 and progress 20 base + 5.
		    	tempValue.setText(String.valueOf(value + (progress * 0.5 - 5)));
		    	correction.value = progress * 0.5 - 5;
				if (device.local) {
					correction.value = (Double) correction.value * 100.0;
				}
				
		    	// The thumb returns to the plain theme colour on every move, replacing any mode
		    	// colour set by updateModeSelection.
		    	if (thumb instanceof GradientDrawable) {
		        	((GradientDrawable) thumb).setColor(whiteTheme ? l().getColor(R.color.purple) : -1);
				}		
		    	temp.setmThumb(thumb);
			}
		});
		
		// Only control types 3 and 4 place the arc at the loaded correction, e.g. 1.5 gives
		// progress 13; for other types it stays centred.
		if ((Integer) controllType.value == 3 || (Integer) controllType.value == 4) {
			temp.setProgress((int)((Double) correction.value * 2) + 10);     
		}
		// Draws the on/off button off first, then on for a true Boolean or a non-zero integer
		// state; integer states also update the heat/cool icon.
		rootView.findViewById(R.id.onOffOn).setVisibility(View.INVISIBLE);
		onOff.setImageResource(whiteTheme ? R.drawable.w_termostat_on_off_off : R.drawable.on_off_off_heat);
		
		if (on.value instanceof Boolean) {
			if ((Boolean) on.value) {
				onOff.setImageResource(whiteTheme ? R.drawable.w_termostat_on_off_on : R.drawable.on_off_on_heat);
	        	rootView.findViewById(R.id.onOffOn).setVisibility(View.VISIBLE);
	    	}
        } 
		
		if (on.value instanceof Integer) {
			if ((Integer) on.value != 0) {
				onOff.setImageResource(whiteTheme ? R.drawable.w_termostat_on_off_on : R.drawable.on_off_on_heat);
	        	rootView.findViewById(R.id.onOffOn).setVisibility(View.VISIBLE);
	    	}
			updateHeatCoolIcons(rootView, (Integer) on.value);
        }
		
		// For an integer state, switching off records 1 or 2 in lastHeatCoolMode through
		// setHeatCoolState, then zeroes mode, control type and correction and recentres the arc;
		// switching on restores lastHeatCoolMode, or 1 when none is recorded, with control type 4.
		// A Boolean state is simply toggled.
		rootView.findViewById(R.id.onOffPress).setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
        		if (on.value instanceof Integer) {
			        if ((Integer) on.value > 0) {
			        	// setHeatCoolState must run while the state still holds 1 or 2, because it
			        	// records that value before it is overwritten with 0.
			        	setHeatCoolState(rootView, (Integer) on.value);
			        	
			        	on.value = 0; 
			        	rootView.findViewById(R.id.onOffOn).setVisibility(View.INVISIBLE);
			        	onOff.setImageResource(whiteTheme ? R.drawable.w_termostat_on_off_off : R.drawable.on_off_off_heat);
			        	resetTempModeIcons(rootView);
						resetModeIcons(rootView);
						mode.value = 0;
						controllType.value = 0;
						correction.value = 0.0;
						temp.setProgress((int)((Double) correction.value * 2) + 10);     
	        		} else {
	        			on.value = lastHeatCoolMode > 0 ? lastHeatCoolMode : 1;
	        			controllType.value = 4;
		        		selectMode(rootView, (Integer) controllType.value);
	        			rootView.findViewById(R.id.onOffOn).setVisibility(View.VISIBLE);
	        			onOff.setImageResource(whiteTheme ? R.drawable.w_termostat_on_off_on : R.drawable.on_off_on_heat);
	        			updateHeatCoolIcons(rootView, (Integer) on.value);
	        		}
					
					// Refreshes the four mode temperatures for the new state; after switching off
					// the state is 0, so the value just recorded in lastHeatCoolMode picks the
					// column.
					showTemperatures(rootView, (Integer) on.value, mainSchedule, isActive);
				} else {
					on.value = !(Boolean) on.value; 
					if ((Boolean) on.value) {
						rootView.findViewById(R.id.onOffOn).setVisibility(View.VISIBLE);
						onOff.setImageResource(whiteTheme ? R.drawable.w_termostat_on_off_on : R.drawable.on_off_on_heat);
					} else {
						rootView.findViewById(R.id.onOffOn).setVisibility(View.INVISIBLE);
						onOff.setImageResource(whiteTheme ? R.drawable.w_termostat_on_off_off : R.drawable.on_off_off_heat);
					}
				}
			}
		});
		
		// Mode icons are reset before the stored mode is lit and the thumb coloured for it.
		resetTempModeIcons(rootView);
		updateModeSelection(rootView, (Integer) mode.value, thumb, temp);
		
		// Each of the four temperature mode buttons selects mode 1 to 4 the same way: light its
		// icon and colour the thumb, move to control type 4 unless the type is already 3 or 4, and
		// reset the correction to 0 so the arc recentres.
		rootView.findViewById(R.id.mode_min).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateModeSelection(rootView, 1, thumb, temp);
				mode.value = 1;
				if ((Integer) controllType.value != 4 && (Integer) controllType.value != 3) {
					controllType.value = 4;
		    		selectMode(rootView, (Integer) controllType.value);
		    		temp.setActiveState(true, false);
				}
				correction.value = 0.0;
				temp.setProgress((int)((Double) correction.value * 2) + 10);
			}
		});
		
		rootView.findViewById(R.id.mode_att).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateModeSelection(rootView, 2, thumb, temp);
				mode.value = 2;
				if ((Integer) controllType.value != 4 && (Integer) controllType.value != 3) {
					controllType.value = 4;
		    		selectMode(rootView, (Integer) controllType.value);
		    		temp.setActiveState(true, false);
				}
				correction.value = 0.0;
				temp.setProgress((int)((Double) correction.value * 2) + 10);
			}
		});
		
		rootView.findViewById(R.id.mode_normal).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateModeSelection(rootView, 3, thumb, temp);
				mode.value = 3;
				if ((Integer) controllType.value != 4 && (Integer) controllType.value != 3) {
					controllType.value = 4;
		    		selectMode(rootView, (Integer) controllType.value);
		    		temp.setActiveState(true, false);
				}
				correction.value = 0.0;
				temp.setProgress((int)((Double) correction.value * 2) + 10);
			}
		});
		
		rootView.findViewById(R.id.mode_comfort).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateModeSelection(rootView, 4, thumb, temp);
				mode.value = 4;
				if ((Integer) controllType.value != 4 && (Integer) controllType.value != 3) {
					controllType.value = 4;
		    		selectMode(rootView, (Integer) controllType.value);
		    		temp.setActiveState(true, false);
				}
				correction.value = 0.0;
				temp.setProgress((int)((Double) correction.value * 2) + 10);
			}
		});
    	
		// Runs after every listener is attached; it lights the stored mode again and draws the
		// loaded control type on the mode1 to mode4 row.
		updateModeSelection(rootView, (Integer) mode.value, thumb, temp);
    	selectMode(rootView, (Integer) controllType.value);
    	
    	// Control type 1 clears the temperature mode and correction and recentres the arc;
    	// pressing a temperature mode button afterwards moves the type to 4.
    	rootView.findViewById(R.id.mode1Press).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTempModeIcons(rootView);
				updateModeSelection(rootView, 0, thumb, temp);
				mode.value = 0;
				correction.value = 0.0;
				temp.setProgress((int)((Double) correction.value * 2) + 10);
				selectMode(rootView, 1);
				controllType.value = 1;
				temp.setActiveState(true, false);
			}
		});
    	
    	// Control type 2 needs a holiday schedule: a remote device needs secondSchedule set and
    	// not "0", a local device with program_conf needs a non-empty "holiday" array, and JSON
    	// that fails to parse counts as none. Without one only a toast appears; a local device
    	// with no program_conf state is switched without the check.
    	rootView.findViewById(R.id.mode2Press).setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
				if (!device.local && (device.secondSchedule == null || device.secondSchedule.equals("0"))) {
					Toast.makeText(k(), a(R.string.heat_cool_area_no_holiday_schedule), Toast.LENGTH_SHORT).show();
					temp.setActiveState(true, false);
				} else if (device.local && device.getState("program_conf") != null) {
					boolean holiday = false;
					try {
						JSONObject json = new JSONObject(device.getState("program_conf").value);
						if (json.getJSONArray("holiday").length() > 0) {
							holiday = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (!holiday) {
						Toast.makeText(k(), a(R.string.heat_cool_area_no_holiday_schedule), Toast.LENGTH_SHORT).show();
						temp.setActiveState(true, false);
					} else {
						resetTempModeIcons(rootView);
						updateModeSelection(rootView, 0, thumb, temp);
						mode.value = 0;
						correction.value = 0.0;
						temp.setProgress((int)((Double) correction.value * 2) + 10);
						selectMode(rootView, 2);
						controllType.value = 2;
						temp.setActiveState(false, true);
					}
				} else {
					resetTempModeIcons(rootView);
					updateModeSelection(rootView, 0, thumb, temp);
					mode.value = 0;
					correction.value = 0.0;
					temp.setProgress((int)((Double) correction.value * 2) + 10);
					selectMode(rootView, 2);
					controllType.value = 2;
					temp.setActiveState(false, true);
				}
			}
		});
    	
    	// Types 3 and 4 keep the current mode and correction; they are the only types under which
    	// moving the arc does not switch the control type.
    	rootView.findViewById(R.id.mode3Press).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMode(rootView, 3);
				controllType.value = 3;
				temp.setActiveState(true, false);
			}
		});
    	
    	rootView.findViewById(R.id.mode4Press).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMode(rootView, 4);
				controllType.value = 4;
				temp.setActiveState(true, false);
			}
		});
    	
		// Swaps an integer state between 1 and 2, but only when both heating and cooling are
		// available: local devices need both states equal to 1, a check skipped when either state
		// is missing, and remote devices need both device lists other than "[]". A failing check
		// shows a toast and leaves the state as it was; state 0 and Boolean states are not
		// changed.
		rootView.findViewById(R.id.heatCoolMode).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (on.value instanceof Integer) {
					if ((Integer) on.value > 0) {
						if (device.local) {
							if (device.getState("heating") != null && device.getState("cooling") != null) {
								if (device.getState("heating").intValue != 1 ) {
									Toast.makeText(k(), a(R.string.noHeatingDevices), Toast.LENGTH_SHORT).show();
									return;
								}
								if (device.getState("cooling").intValue != 1 ) {
									Toast.makeText(k(), a(R.string.noCoolingDevices), Toast.LENGTH_SHORT).show();
									return;
								}
							}		       				
						} else {
							if (device.heatingDevices.equals("[]")) {
					    		Toast.makeText(k(), a(R.string.noHeatingDevices), Toast.LENGTH_SHORT).show();
					    		return;
					    	}
							if (device.coolingDevices.equals("[]")) {
					    		Toast.makeText(k(), a(R.string.noCoolingDevices), Toast.LENGTH_SHORT).show();
					    		return;
					    	}
						}
					}
					if ((Integer) on.value == 1) {
						on.value = 2;
						updateHeatCoolIcons(rootView, (Integer) on.value);
						showTemperatures(rootView, (Integer) on.value, mainSchedule, isActive);
						// Re-applies the current progress; if setProgress notifies the listener,
						// the label is recomputed from the new state's base temperature.
						temp.setProgress(temp.getmProgress());
					} else 	if ((Integer) on.value == 2) {
						on.value = 1;
						updateHeatCoolIcons(rootView, (Integer) on.value);
						showTemperatures(rootView, (Integer) on.value, mainSchedule, isActive);
						temp.setProgress(temp.getmProgress());
					}
				}
			}
		});
    }
	
	/**
	 * Edits a dimmable light: the "brightness" group on a 0..100 scale in steps of 10 and, when
	 * the device has more than one group, the increase and decrease toggles with their times, with
	 * Next leading to the flipper's second page. Fallback positions are brightness 0, increase 1,
	 * decrease 2, and their times 3 and 4.
	 */
	private void setupTimedLight(View rootView) {
		final CircularSeekBar brightness = (CircularSeekBar) rootView.findViewById(R.id.brightness);
    	final TextView brightnessValue = (TextView) rootView.findViewById(R.id.brightnessValue);
    	
    	final NumberPicker onPicker = (NumberPicker) rootView.findViewById(R.id.numberPickerTimedOn);
    	final NumberPicker offPicker = (NumberPicker) rootView.findViewById(R.id.numberPickerTimedOff);
    	final Button on = (Button) rootView.findViewById(R.id.setTimedOn);
    	final Button off = (Button) rootView.findViewById(R.id.setTimedOff);

        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
        rootView.findViewById(R.id.bottomButtons).setVisibility(View.GONE);
        
        int brightnessIndex = 0, increaseIndex = 1, decreaseIndex = 2, increaseTimeIndex = 3, decreaseTimeIndex = 4, order = 0;
    	for (final ActionGroup s : device.scenes) {
    		if (s.key.equalsIgnoreCase("brightness")) {
    			brightnessIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("increase")) {
    			increaseIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("decrease")) {
    			decreaseIndex = order;
    		}
    		// Time groups are accepted under either spelling of their key, so both naming schemes
    		// reach the same settings.
    		if (s.key.equalsIgnoreCase("increase: set time") || s.key.equalsIgnoreCase("set_increase")) {
    			increaseTimeIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("decrease: set time") || s.key.equalsIgnoreCase("set_decrease")) {
    			decreaseTimeIndex = order;
    		}
			order++;
		}
    	
    	final ActionSetting brightnessValueS = device.scenes.get(brightnessIndex).actions.get(0);
    	
        // A device with a single group gets only the brightness arc, and setupNextButton is not
        // called for it.
        if (device.scenes.size() > 1) {
        	final ActionSetting increase = device.scenes.get(increaseIndex).actions.get(0);
	        final ActionSetting decrease = device.scenes.get(decreaseIndex).actions.get(0);
	        final ActionSetting increaseInt = device.scenes.get(increaseTimeIndex).actions.get(0);
	        final ActionSetting decreaseInt = device.scenes.get(decreaseTimeIndex).actions.get(0);
        	
        	// Picker bounds come from each time action's minInt and maxInt and are set before any
        	// stored seconds are applied.
        	onPicker.setMinSeconds(increaseInt.action.minInt);
        	onPicker.setMaxSeconds(increaseInt.action.maxInt);
        	offPicker.setMinSeconds(decreaseInt.action.minInt);
        	offPicker.setMaxSeconds(decreaseInt.action.maxInt);

        	setupNextButton(rootView, R.string.next);
        	
        	((TextView) rootView.findViewById(R.id.timedOnTxt)).setText(R.string.actionIncrease);
        	((TextView) rootView.findViewById(R.id.timedOffTxt)).setText(R.string.actionDecrease);
        	on.setText(R.string.actionIncrease);
        	off.setText(R.string.actionDecrease);
        	
        	// Integer toggle values are treated as off; only Boolean and String values keep their
        	// meaning.
        	if (increase.value == null) {
	        	increase.value = false;
	        } else if (increase.value instanceof Integer) {
	        	increase.value = false;
	        } else if (increase.value instanceof String) {
	        	increase.value = Boolean.parseBoolean((String)increase.value);
	        }
	        
        	if (decrease.value == null) {
	        	decrease.value = false;
	        } else if (decrease.value instanceof Integer) {
	        	decrease.value = false;
	        } else if (decrease.value instanceof String) {
	        	decrease.value = Boolean.parseBoolean((String)decrease.value);
	        }
        	
        	// A missing time starts at its action's minimum.
        	if (increaseInt.value == null) {
	        	increaseInt.value = increaseInt.action.minInt;
	        } else if (increaseInt.value instanceof String) {
	        	increaseInt.value = Integer.parseInt((String)increaseInt.value);
	        }
        	
        	if (decreaseInt.value == null) {
	        	decreaseInt.value = decreaseInt.action.minInt;
	        } else if (decreaseInt.value instanceof String) {
	        	decreaseInt.value = Integer.parseInt((String)decreaseInt.value);
	        }
        	
        	if ((Boolean) decrease.value ) {
	    		off.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
				off.setTextColor(l().getColor(android.R.color.white));
	    	}
        	
        	if ((Boolean) increase.value ) {
	    		on.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
				on.setTextColor(l().getColor(android.R.color.white));
	    	}

			// Pickers are preset only for positive times, so a stored 0 leaves each picker at its
			// own initial value.
			if ((Integer) decreaseInt.value > 0) {
				offPicker.setSeconds((Integer) decreaseInt.value);
			}
			if ((Integer) increaseInt.value > 0) {
				onPicker.setSeconds((Integer) increaseInt.value);
			}
        	
        	// Picker changes are written at once, so the time is stored whether or not its toggle
        	// is on.
        	onPicker.setOnSecondsChangeListener(new OnSecondsChangeListener() {
				@Override
				public void onSecondsChanged(int hours, int minutes, int seconds) {
					increaseInt.value = onPicker.getSeconds();
				}
			});
			offPicker.setOnSecondsChangeListener(new OnSecondsChangeListener() {
				@Override
				public void onSecondsChanged(int hours, int minutes, int seconds) {
					decreaseInt.value = offPicker.getSeconds();
				}
			});
			
			// Increase and decrease exclude each other: switching one on switches the other off,
			// while switching the selected one off leaves both off. Every click also copies the
			// picker's seconds into the time value.
			on.setOnClickListener(new OnClickListener() {
        		@Override
    			public void onClick(View v) {
        			if ((Boolean) increase.value) {
        				increase.value = false;
        				increaseInt.value = onPicker.getSeconds();
        	    		on.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
		    			on.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        		} else {
	        			increase.value = true;
	        			decrease.value = false;
	        			increaseInt.value = onPicker.getSeconds();
	        	    	on.setBackgroundResource(whiteTheme ?  R.drawable.purple_solid_button : R.drawable.blue_solid_button);
	        			off.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
	        			on.setTextColor(l().getColor(android.R.color.white));
	        			off.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        		}
				}
			});
			
			off.setOnClickListener(new OnClickListener() {
        		@Override
    			public void onClick(View v) { 
        			if ((Boolean) decrease.value) {
        				decrease.value = false;
        				decreaseInt.value = offPicker.getSeconds();
        				off.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
	        			off.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        		} else {
	        			decrease.value = true;
	        			increase.value = false;
	        			decreaseInt.value = offPicker.getSeconds();
	        			off.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
	        			on.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
	        			off.setTextColor(l().getColor(android.R.color.white));
	        			on.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        		}
				}
			});
        } 
    	
        if (brightnessValueS.value == null) {
        	brightnessValueS.value = 0;
        } else if (brightnessValueS.value instanceof String) {
        	brightnessValueS.value = Integer.parseInt((String)brightnessValueS.value);
        }
        
        ((TextView) rootView.findViewById(R.id.deviceName)).setText(device.name);
        
    	Paint paint = new Paint();
    	paint.setColor(whiteTheme ? l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
    	paint.setAntiAlias(true);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth((float) 3.0);
    	paint.setPathEffect(new DashPathEffect(new float[] { 3, whiteTheme ? 25 : 30 }, 0));
    	Paint progressPaint = new Paint();
    	progressPaint.setColor(whiteTheme ? l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
    	progressPaint.setAntiAlias(true);
    	progressPaint.setStyle(Paint.Style.STROKE);
    	progressPaint.setStrokeWidth((float) 3.0);
    	
    	brightness.setSmallThumb(false);
    	brightness.setStartAngle(50);
    	brightness.setSweepAngle(260);
    	brightness.setArcRotation(90);
    	brightness.setTouchInSide(false);
    	brightness.setmArcPaint(paint);
    	brightness.setmProgressPaint(progressPaint);
    	// Ten steps of 10 each: stored 55 shows as progress 5 through integer division, with the
    	// label 55, and any move stores progress * 10, so it becomes 50.
    	brightness.setmMax(10);
    	brightness.setProgress(((Integer) brightnessValueS.value) / 10);
    	brightnessValue.setText("" + ((Integer) brightnessValueS.value));
    	
    	Drawable thumb = brightness.getmThumb();
    	if (thumb instanceof GradientDrawable) {
        	((GradientDrawable) thumb).setColor(whiteTheme ? l().getColor(R.color.purple) : -1);
		}
    	brightness.setmThumb(thumb);
    	
    	brightness.setOnSeekArcChangeListener(new OnSeekArcChangeListener() {
			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {} 
			@Override
			public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
				brightnessValue.setText("" + (progress * 10));
				brightnessValueS.value = progress * 10;
			}
		});
	}
	
	private void setupSafeOn(View rootView) {
		
	}
	
	/**
	 * Edits blinds through the up, down, stop and set-time groups, with fallback positions 0 to 3.
	 * Up, down and stop form a choice that can also be cleared, and the Set button toggles the set
	 * time between 0 and the picker's seconds, with isActive tracking which applies.
	 */
	private void setupShutters(final View rootView) {
		final RelativeLayout stop = (RelativeLayout)rootView.findViewById(R.id.stopSceneBtn);
	    final RelativeLayout up = (RelativeLayout)rootView.findViewById(R.id.upSceneBtn);
		final RelativeLayout down = (RelativeLayout)rootView.findViewById(R.id.downSceneBtn);
		final NumberPicker picker = (NumberPicker) rootView.findViewById(R.id.numberPickerSetTime);
		final Button set = (Button) rootView.findViewById(R.id.setTimeBtn);
	    
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
        // The layout is shared with the live shutter control: its automat control is disabled and
        // only the scene up/down and stop rows are shown.
        rootView.findViewById(R.id.automat).setEnabled(false);
		rootView.findViewById(R.id.stopSceneBtn).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.sceneUpDownLayout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.stopUpLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.automatDownLayout).setVisibility(View.GONE);
        setupNextButton(rootView, R.string.next);
        
        int upIndex = 0, downIndex = 1, stopIndex = 2, setTimeIndex = 3, order = 0;
    	for (final ActionGroup s : device.scenes) {
    		if (s.key.equalsIgnoreCase("roll up") || s.key.equalsIgnoreCase("up")) {
    			upIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("roll down") || s.key.equalsIgnoreCase("down")) {
    			downIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("stop")) {
    			stopIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("set time") || s.key.equalsIgnoreCase("set_time")) {
    			setTimeIndex = order;
    		}
			order++;
		}
    	
    	final ActionSetting up2 = device.scenes.get(upIndex).actions.get(0);
    	final ActionSetting down2 = device.scenes.get(downIndex).actions.get(0);
    	final ActionSetting stop2 = device.scenes.get(stopIndex).actions.get(0);
    	final ActionSetting setTime2 = device.scenes.get(setTimeIndex).actions.get(0);
    	
    	// Picker bounds come from the set-time action's minInt and maxInt.
    	picker.setMinSeconds(setTime2.action.minInt);
    	picker.setMaxSeconds(setTime2.action.maxInt);
    	
    	// Integer direction values are treated as not selected; only Boolean and String values
    	// keep their meaning.
    	if (up2.value == null) {
        	up2.value = false;
        } else if (up2.value instanceof Integer) {
		     up2.value = false;
		} else if (up2.value instanceof String) {
        	up2.value = Boolean.parseBoolean((String)up2.value);
        }
        
    	if (down2.value == null) {
        	down2.value = false;
        } else if (down2.value instanceof Integer) {
		    down2.value = false;
		} else if (down2.value instanceof String) {
        	down2.value = Boolean.parseBoolean((String)down2.value);
        }
    	
    	if (stop2.value == null) {
        	stop2.value = false;
        } else if (stop2.value instanceof Integer) {
		     stop2.value = false;
		} else if (stop2.value instanceof String) {
        	stop2.value = Boolean.parseBoolean((String)stop2.value);
        }
    	
    	if (setTime2.value == null) {
	        	setTime2.value = 0;
    	} else if (setTime2.value instanceof String) {
	        	setTime2.value = Integer.parseInt((String)setTime2.value);
        }
    	
    	// A positive saved time means the timed move is on: isActive is set and both picker and
    	// Set button show it; otherwise the picker keeps its initial value until Set is pressed.
    	if ((Integer) setTime2.value > 0) {
    		isActive = true;
    		picker.setSeconds((Integer) setTime2.value);
    		set.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
			set.setTextColor(l().getColor(android.R.color.white));
    	}
    	
    	// All three direction buttons are drawn unselected first, then each stored true value
    	// lights its own.
    	stop.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
    	setTextColor2(rootView, R.id.txtStop, whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
    	up.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
    	setTextColor2(rootView, R.id.txtUp, whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
    	down.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
    	setTextColor2(rootView, R.id.txtDown, whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
    	
    	if ((Boolean) up2.value) {
	    	up.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
	    	setTextColor2(rootView, R.id.txtUp, l().getColor(android.R.color.white));
    	} 
   	
    	if ((Boolean) down2.value) {
        	down.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
        	setTextColor2(rootView, R.id.txtDown, l().getColor(android.R.color.white));
    	}
    	    	
    	if ((Boolean) stop2.value) {
        	stop.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
        	setTextColor2(rootView, R.id.txtStop, l().getColor(android.R.color.white));
    	}

    	// Switching off stores 0, not null; switching on takes the picker's current seconds. There
    	// is no picker listener here, so later picker changes are stored only if Set is switched
    	// off and on again.
    	set.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    			if (isActive) {
	    			isActive = false;
	    			setTime2.value = 0;
		    		set.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
	    			set.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        	} else {
	        		isActive = true;
	        		setTime2.value = picker.getSeconds();
	        		set.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
	    			set.setTextColor(l().getColor(android.R.color.white));
	        	}
			}
		});
    	
    	// Tapping the selected button clears it, tapping another selects it and clears the other
    	// two, so at most one of up, down and stop is true; the up and down handlers follow the
    	// same rule.
    	stop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((Boolean) stop2.value) {
	    			stop2.value = false;
	    			stop.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
	    			setTextColor2(rootView, R.id.txtStop, whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        	} else {
	        		stop2.value = true;
	        		up2.value = false;
	        		down2.value = false;
	        		stop.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
	    			setTextColor2(rootView, R.id.txtStop, l().getColor(android.R.color.white));
	        		up.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
	    			setTextColor2(rootView, R.id.txtUp, whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        		down.setBackgroundResource(whiteTheme ?  R.drawable.purple_button : R.drawable.blue_button);
	    			setTextColor2(rootView, R.id.txtDown, whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        	}
			}
		});
    	
    	up.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((Boolean) up2.value) {
	    			up2.value = false;
	    			up.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
	    			setTextColor2(rootView, R.id.txtUp, whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        	} else {
	        		up2.value = true;
	        		stop2.value = false;
	        		down2.value = false;
	        		up.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
	    			setTextColor2(rootView, R.id.txtUp, l().getColor(android.R.color.white));
	        		stop.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
	    			setTextColor2(rootView, R.id.txtStop, whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        		down.setBackgroundResource(whiteTheme ?  R.drawable.purple_button : R.drawable.blue_button);
	    			setTextColor2(rootView, R.id.txtDown, whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        	}
			}
		});
    	
    	down.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((Boolean) down2.value) {
	    			down2.value = false;
	    			down.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
	    			setTextColor2(rootView, R.id.txtDown, whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        	} else {
	        		down2.value = true;
	        		stop2.value = false;
	        		up2.value = false;
	        		down.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
	    			setTextColor2(rootView, R.id.txtDown, l().getColor(android.R.color.white));
	        		stop.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
	    			setTextColor2(rootView, R.id.txtStop, whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        		up.setBackgroundResource(whiteTheme ?  R.drawable.purple_button : R.drawable.blue_button);
	    			setTextColor2(rootView, R.id.txtUp, whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        	}
			}
		});
 	}
	
	/**
	 * Edits a switched device: the "on" group as a Boolean and, when there is more than one group,
	 * delayed-on and delayed-off toggles with their times. An active delay replaces the plain
	 * choice: the on value becomes null and the On and Off buttons are disabled until the delay is
	 * switched off.
	 */
	private void setupBoolView(View rootView) {
		rootView.findViewById(R.id.automatLayout).setVisibility(View.GONE);
	    rootView.findViewById(R.id.onOffLayout).setVisibility(View.VISIBLE);
	    rootView.findViewById(R.id.onOffIconLayout).setVisibility(View.VISIBLE);
	    
	    final NumberPicker onPicker = (NumberPicker) rootView.findViewById(R.id.numberPickerTimedOn);
    	final NumberPicker offPicker = (NumberPicker) rootView.findViewById(R.id.numberPickerTimedOff);
    	final Button on = (Button) rootView.findViewById(R.id.setTimedOn);
    	final Button off = (Button) rootView.findViewById(R.id.setTimedOff);
    	final Button setOn = (Button) rootView.findViewById(R.id.on);
    	final Button setOff = (Button) rootView.findViewById(R.id.off);
    	
    	// The delay rows are shown only when the device has an action of type timeAction. Picker
    	// bounds come from the time action found under either name, and when both names exist the
    	// set_delayed_* action wins because it is applied second.
    	if (device.getActionByType(ParamAction.timeAction) != null) {
    		if (device.getActionByName("delayed off: set time") != null) {
    			offPicker.setMaxSeconds(device.getActionByName("delayed off: set time").maxInt);
    			offPicker.setMinSeconds(device.getActionByName("delayed off: set time").minInt);
    		}
    		if (device.getActionByName("delayed on: set time") != null) {
    			onPicker.setMaxSeconds(device.getActionByName("delayed on: set time").maxInt);
    			onPicker.setMinSeconds(device.getActionByName("delayed on: set time").minInt);
    		}
    		
    		if (device.getActionByName("set_delayed_off") != null) {
    			offPicker.setMaxSeconds(device.getActionByName("set_delayed_off").maxInt);
    			offPicker.setMinSeconds(device.getActionByName("set_delayed_off").minInt);
    		}
    		if (device.getActionByName("set_delayed_on") != null) {
    			onPicker.setMaxSeconds(device.getActionByName("set_delayed_on").maxInt);
    			onPicker.setMinSeconds(device.getActionByName("set_delayed_on").minInt);
    		}
	    	
	    	rootView.findViewById(R.id.timedOnLayout).setVisibility(View.VISIBLE);
	    	rootView.findViewById(R.id.timedOffLayout).setVisibility(View.VISIBLE);
	    	rootView.findViewById(R.id.iconImage).setVisibility(View.GONE);
    	} else {
	    	rootView.findViewById(R.id.timedOnLayout).setVisibility(View.GONE);
	    	rootView.findViewById(R.id.timedOffLayout).setVisibility(View.GONE);
	    	rootView.findViewById(R.id.iconImage).setVisibility(View.VISIBLE);
    	}

        // Fallbacks: on time 0, off time 1, delayed on 2, delayed off 3, on 4; each key except
        // "on" is accepted in two spellings.
        int offTimeIndex = 1, onTimeIndex = 0, delayedOnIndex = 2, delayedOffIndex = 3, onIndex = 4, order = 0;
    	for (final ActionGroup s : device.scenes) {
    		if (s.key.equalsIgnoreCase("delayed on: set time") || s.key.equalsIgnoreCase("set_delayed_on")) {
    			onTimeIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("delayed off: set time") || s.key.equalsIgnoreCase("set_delayed_off")) {
    			offTimeIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("delayed on") || s.key.equalsIgnoreCase("delayed_on")) {
    			delayedOnIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("delayed off") || s.key.equalsIgnoreCase("delayed_off")) {
    			delayedOffIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("on")) {
    			onIndex = order;
    		}
			order++;
		}
		
    	final ActionSetting onS = device.scenes.get(onIndex).actions.get(0);
    	if (onS.value == null) {
        	onS.value = false;
        } else if (onS.value instanceof String) {
        	onS.value = Boolean.parseBoolean((String)onS.value);
        }
    	
    	// Exactly one of On and Off is drawn selected, according to the Boolean value.
    	if ((Boolean) onS.value ) {
    		setOn.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
			setOn.setTextColor(l().getColor(android.R.color.white));
    		setOff.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
    		setOff.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
    	} else {
    		setOn.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
    		setOn.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
    		setOff.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
			setOff.setTextColor(l().getColor(android.R.color.white));
    	}
    	
        if (device.scenes.size() > 1) {
        	final ActionSetting onInt = device.scenes.get(onTimeIndex).actions.get(0);
	        final ActionSetting offInt = device.scenes.get(offTimeIndex).actions.get(0);
	        final ActionSetting delayedOn = device.scenes.get(delayedOnIndex).actions.get(0);
	        final ActionSetting delayedOff = device.scenes.get(delayedOffIndex).actions.get(0);
	        
        	// A missing time starts at the named action's minimum, again preferring set_delayed_*
        	// when both names exist; with neither name found it stays null.
        	if (onInt.value == null) {
        		if (device.getActionByName("delayed on: set time") != null) {
        			onInt.value = device.getActionByName("delayed on: set time").minInt;
        		}
        		if (device.getActionByName("set_delayed_on") != null) {
        			onInt.value = device.getActionByName("set_delayed_on").minInt;
        		}
	        } else if (onInt.value instanceof String) {
	        	onInt.value = Integer.parseInt((String)onInt.value);
	        }
	        
        	if (offInt.value == null) {
        		if (device.getActionByName("delayed off: set time") != null) {
        			offInt.value = device.getActionByName("delayed off: set time").minInt;
        		}
        		if (device.getActionByName("set_delayed_off") != null) {
        			offInt.value = device.getActionByName("set_delayed_off").minInt;
        		}
	        } else if (offInt.value instanceof String) {
	        	offInt.value = Integer.parseInt((String)offInt.value);
	        }
	        
        	// Integer delay values are treated as off, matching the other toggles in this class.
        	if (delayedOn.value == null) {
        		delayedOn.value = false;
	        } else if (delayedOn.value instanceof Integer) {
	        	delayedOn.value = false;
	        } else if (delayedOn.value instanceof String) {
	        	delayedOn.value = Boolean.parseBoolean((String)delayedOn.value);
			}
        	
	        if (delayedOff.value == null) {
	        	delayedOff.value = false;
	        } else if (delayedOff.value instanceof Integer) {
			    delayedOff.value = false;
			} else if (delayedOff.value instanceof String) {
	        	delayedOff.value = Boolean.parseBoolean((String)delayedOff.value);
	        }
	        
        	// Unlike setupTimedLight, the pickers are set unconditionally, including for a stored
        	// 0.
        	onPicker.setSeconds((Integer) onInt.value);
			offPicker.setSeconds((Integer) offInt.value);
			
	    	// A stored active delay is drawn on load the same way a click draws it: on value null,
	    	// On and Off unselected and disabled.
	    	if ((Boolean) delayedOn.value ) {
	        	on.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
    			on.setTextColor(l().getColor(android.R.color.white));
    			onS.value = null;
    			setOff.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
    			setOff.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
    			setOn.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
    			setOn.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
        		setOn.setEnabled(false);
        		setOff.setEnabled(false);
	    	}
	    	if ((Boolean) delayedOff.value ) {
	    		off.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
				off.setTextColor(l().getColor(android.R.color.white));
	    		onS.value = null;
	    		setOff.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
	    		setOff.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	    		setOn.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
	    		setOn.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	    		setOn.setEnabled(false);
        		setOff.setEnabled(false);
	    	}
			
			onPicker.setOnSecondsChangeListener(new OnSecondsChangeListener() {
				@Override
				public void onSecondsChanged(int hours, int minutes, int seconds) {
					onInt.value = onPicker.getSeconds();
				}
			});
			offPicker.setOnSecondsChangeListener(new OnSecondsChangeListener() {
				@Override
				public void onSecondsChanged(int hours, int minutes, int seconds) {
					offInt.value = offPicker.getSeconds();
				}
			});
			
			// Delayed on and delayed off exclude each other, and every click copies the picker's
			// seconds into the time value.
			on.setOnClickListener(new OnClickListener() {
        		@Override
    			public void onClick(View v) {
        			if ((Boolean) delayedOn.value) {
        				delayedOn.value = false; 
        				onInt.value = onPicker.getSeconds();
		    			on.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
		    			on.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
		    			setOn.setEnabled(true);
		        		setOff.setEnabled(true);
        			} else {
        				delayedOn.value = true;
        				onInt.value = onPicker.getSeconds();
	        			on.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
	        			on.setTextColor(l().getColor(android.R.color.white));
	        			delayedOff.value = false;
	        			off.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
	        			off.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        			onS.value = null;
		        		setOff.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
		        		setOff.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
		        		setOn.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
		        		setOn.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
		        		setOn.setEnabled(false);
		        		setOff.setEnabled(false);
	        		}
        			// This runs after either branch, so leaving both delays off always ends in the
        			// plain off state, with Off selected and both buttons enabled again; the
        			// delayed-off handler ends the same way.
        			if (!(Boolean) delayedOff.value && !(Boolean) delayedOn.value) {
        				onS.value = false;
        				setOff.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
		    			setOff.setTextColor(l().getColor(android.R.color.white));
		    			setOn.setEnabled(true);
		        		setOff.setEnabled(true);
        			}
				}
			});
			
			off.setOnClickListener(new OnClickListener() {
        		@Override
    			public void onClick(View v) {
        			if ((Boolean) delayedOff.value) {
        				delayedOff.value = false;
        				offInt.value = offPicker.getSeconds();
	        			off.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
		    			off.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
		    			setOn.setEnabled(true);
		        		setOff.setEnabled(true);
        			} else {
        				delayedOff.value = true;
        				offInt.value = offPicker.getSeconds();
	        			off.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
	        			off.setTextColor(l().getColor(android.R.color.white));
	        			delayedOn.value = false;
	        			on.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
	        			on.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
	        			onS.value = null;
	        			setOff.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
			    		setOff.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
			    		setOn.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
			    		setOn.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
			    		setOn.setEnabled(false);
		        		setOff.setEnabled(false);
	        		}
        			if (!(Boolean) delayedOff.value && !(Boolean) delayedOn.value) {
        				onS.value = false;
        				setOff.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
		    			setOff.setTextColor(l().getColor(android.R.color.white));
		    			setOn.setEnabled(true);
		        		setOff.setEnabled(true);
        			}
				}
			});
        } else {
        	// Single-group devices hide the delay rows even when a time action made them visible
        	// above.
        	rootView.findViewById(R.id.timedOnLayout).setVisibility(View.GONE);
	    	rootView.findViewById(R.id.timedOffLayout).setVisibility(View.GONE);
        }

        // On and Off are wired for every device; while a delay is active they are disabled, so
        // they cannot replace the null value the delay set.
        setOn.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    			onS.value = true; 
		    	setOff.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
    			setOff.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
    			setOn.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
    			setOn.setTextColor(l().getColor(android.R.color.white));
			}
		});
		
        setOff.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    			onS.value = false;
    			setOff.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
    			setOff.setTextColor(l().getColor(android.R.color.white));
    			setOn.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
    			setOn.setTextColor(whiteTheme ? l().getColor(R.color.white_grey_to_white_click) : l().getColor(android.R.color.white));
			}
		});
    }
	
	/**
	 * Edits only the "disarm" group of a detector, fallback position 4, as a Boolean: false is
	 * shown as armed and true as disarmed. A release on the lock area arms and a release on the
	 * unlock area disarms, and isActive mirrors the value so the blink animation runs in the
	 * matching direction.
	 */
	private void setupAlarmView(final View rootView) {
		final ImageView unlock = (ImageView) rootView.findViewById(R.id.unlockIcon);
    	final ImageView lock = (ImageView) rootView.findViewById(R.id.lockIcon);
		
    	int disarmIndex = 4, order = 0;
    	for (final ActionGroup s : device.scenes) {
    		if (s.key.equalsIgnoreCase("disarm")) {
    			disarmIndex = order;
    		}
			order++;
		}
    	
    	final ActionSetting disarm = device.scenes.get(disarmIndex).actions.get(0);
    	
    	if (disarm.value == null) {
        	disarm.value = false;
        } else if (disarm.value instanceof String) {
        	disarm.value = Boolean.parseBoolean((String)disarm.value);
        }
    	
    	isActive = (Boolean) disarm.value;

    	startBlinking(rootView);
    	((ImageView) rootView.findViewById(R.id.alarmIcon)).setImageResource(ResourceHelper.getDeviceIcons(device.icon)[0]);
    	((TextView) rootView.findViewById(R.id.alarmName)).setText(device.name);
    	rootView.findViewById(R.id.detect).setVisibility(View.GONE);

    	// The armed look lights the lock side with alarmArmed and offers alarmDisarm on the other
    	// side; the disarmed look swaps both images and labels. The touch handlers redraw with the
    	// same resources.
    	if (!(Boolean) disarm.value) {
    		lock.setImageResource(whiteTheme ? R.drawable.w_alarm_zamek_zamkly_sedy : R.drawable.bily_zamek_zamkly);
    		unlock.setImageResource(whiteTheme ? R.drawable.w_alarm_zamek_odemceny_svsedy : R.drawable.sedy_zamek_odemceny);
    		((TextView) rootView.findViewById(R.id.lock)).setText(a(R.string.alarmArmed));
    		((TextView) rootView.findViewById(R.id.lock)).setTextColor(whiteTheme ? l().getColor(R.color.purple) : l().getColor(android.R.color.holo_blue_light));
    		((TextView) rootView.findViewById(R.id.unlock)).setText(a(R.string.alarmDisarm));
    		((TextView) rootView.findViewById(R.id.unlock)).setTextColor(whiteTheme ? l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
    	} else {
    		lock.setImageResource(whiteTheme ? R.drawable.w_alarm_zamek_zamkly_svsedy : R.drawable.sedy_zamek_zamkly);
        	unlock.setImageResource(whiteTheme ? R.drawable.w_alarm_zamek_odemceny_sedy : R.drawable.bily_zamek_odemceny);
        	((TextView) rootView.findViewById(R.id.lock)).setText(a(R.string.alarmArm));
    		((TextView) rootView.findViewById(R.id.lock)).setTextColor(whiteTheme ? l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
    		((TextView) rootView.findViewById(R.id.unlock)).setText(a(R.string.alarmDisarmed));
    		((TextView) rootView.findViewById(R.id.unlock)).setTextColor(whiteTheme ? l().getColor(R.color.purple) : l().getColor(android.R.color.holo_blue_light));
    	}
    	
    	rootView.findViewById(R.id.alarmLockTouch).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A release counts as arming when it ends within 10 px of the press or anywhere
				// below it, i.e. at Y ≥ press - 10. Example: a press at 100 arms on release at 95
				// or 300, not at 80. Returning true for ACTION_DOWN keeps ACTION_UP coming to this
				// listener.
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:  
					lockTouchY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					if ((event.getY() <= lockTouchY + 10 && event.getY() >= lockTouchY - 10) || event.getY() >= lockTouchY) {
						disarm.value = false;
						isActive = (Boolean) disarm.value;
						lock.setImageResource(whiteTheme ? R.drawable.w_alarm_zamek_zamkly_sedy : R.drawable.bily_zamek_zamkly);
						unlock.setImageResource(whiteTheme ? R.drawable.w_alarm_zamek_odemceny_svsedy : R.drawable.sedy_zamek_odemceny);
						((TextView) rootView.findViewById(R.id.lock)).setText(a(R.string.alarmArmed));
						((TextView) rootView.findViewById(R.id.lock)).setTextColor(whiteTheme ? l().getColor(R.color.purple) : l().getColor(android.R.color.holo_blue_light));
						((TextView) rootView.findViewById(R.id.unlock)).setText(a(R.string.alarmDisarm));
						((TextView) rootView.findViewById(R.id.unlock)).setTextColor(whiteTheme ? l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
					}
					break;
				}
				
				return true;
			}
		});
    	
    	rootView.findViewById(R.id.alarmUnlockTouch).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Mirror of the lock gesture: a release at Y ≤ press + 10 disarms, e.g. a press at
				// 100 released at 40 or 108.
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:  
					unlockTouchY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					if ((event.getY() <= unlockTouchY + 10 && event.getY() >= unlockTouchY - 10) || event.getY() <= unlockTouchY) {
						disarm.value = true;
						isActive = (Boolean) disarm.value;
						lock.setImageResource(whiteTheme ? R.drawable.w_alarm_zamek_zamkly_svsedy : R.drawable.sedy_zamek_zamkly);
						unlock.setImageResource(whiteTheme ? R.drawable.w_alarm_zamek_odemceny_sedy : R.drawable.bily_zamek_odemceny);
			        	((TextView) rootView.findViewById(R.id.lock)).setText(a(R.string.alarmArm));
			    		((TextView) rootView.findViewById(R.id.lock)).setTextColor(whiteTheme ? l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
			    		((TextView) rootView.findViewById(R.id.unlock)).setText(a(R.string.alarmDisarmed));
			    		((TextView) rootView.findViewById(R.id.unlock)).setTextColor(whiteTheme ? l().getColor(R.color.purple) : l().getColor(android.R.color.holo_blue_light));
					}
					break;
				}
				
				return true;
			}
		});
	}
	
	/**
	 * Edits a gate through five groups found by key, with fallbacks stop 0, open 1, close 2,
	 * intermediate open 3 and intermediate close 4. They form a single choice: tapping an
	 * unselected control sets it true and the other four false, and tapping the selected one does
	 * nothing, so a choice cannot be cleared.
	 */
	private void setupGateView(View rootView) {
		// The live open and close buttons and the direction indicator are hidden; the state images
		// and the stop button receive the scene clicks instead.
		rootView.findViewById(R.id.openBtn).setVisibility(View.GONE);
        rootView.findViewById(R.id.closeBtn).setVisibility(View.GONE);
        rootView.findViewById(R.id.stateDirection).setVisibility(View.INVISIBLE);
        final TextView openTxt = (TextView) rootView.findViewById(R.id.openTxt);
        final ImageView open = (ImageView) rootView.findViewById(R.id.open);
        final TextView openIndetermined = (TextView) rootView.findViewById(R.id.indeterminate_openTxt);
        final ImageView openInterposition = (ImageView) rootView.findViewById(R.id.interpositionOpen);
        final TextView closeIndetermined = (TextView) rootView.findViewById(R.id.indeterminate_closeTxt);
        final ImageView closeInterposition = (ImageView) rootView.findViewById(R.id.interpositionClose);
        final TextView closeTxt = (TextView) rootView.findViewById(R.id.closeTxt);
        final ImageView close = (ImageView) rootView.findViewById(R.id.close);
        final TextView stopTxt = (TextView) rootView.findViewById(R.id.stopTxt);
        final RelativeLayout stop = (RelativeLayout) rootView.findViewById(R.id.stop);
        
        int stopIndex = 0, openIndex = 1, closeIndex = 2, intermediateOpenIndex = 3, intermediateCloseIndex = 4, order = 0;
    	for (final ActionGroup s : device.scenes) {
    		if (s.key.equalsIgnoreCase("stop")) {
    			stopIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("open")) {
    			openIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("close")) {
    			closeIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("intermediate position: open")) {
    			intermediateOpenIndex = order;
    		}
    		if (s.key.equalsIgnoreCase("intermediate position: close")) {
    			intermediateCloseIndex = order;
    		}
			order++;
		}
    	
    	final ActionSetting stopS = device.scenes.get(stopIndex).actions.get(0);
    	final ActionSetting openS = device.scenes.get(openIndex).actions.get(0);
    	final ActionSetting closeS = device.scenes.get(closeIndex).actions.get(0);
    	final ActionSetting indeterminateOpenS = device.scenes.get(intermediateOpenIndex).actions.get(0);
    	final ActionSetting indeterminateCloseS = device.scenes.get(intermediateCloseIndex).actions.get(0);
    	// Each of the five values is normalised from null or String to Boolean before the casts
    	// below.
    	if (stopS.value == null) {
        	stopS.value = false;
        } else if (stopS.value instanceof String) {
        	stopS.value = Boolean.parseBoolean((String)stopS.value);
        }
    	if (openS.value == null) {
        	openS.value = false;
        } else if (openS.value instanceof String) {
        	openS.value = Boolean.parseBoolean((String)openS.value);
        }
    	if (closeS.value == null) {
        	closeS.value = false;
        } else if (closeS.value instanceof String) {
        	closeS.value = Boolean.parseBoolean((String)closeS.value);
        }
    	if (indeterminateOpenS.value == null) {
        	indeterminateOpenS.value = false;
        } else if (indeterminateOpenS.value instanceof String) {
        	indeterminateOpenS.value = Boolean.parseBoolean((String)indeterminateOpenS.value);
        }
    	if (indeterminateCloseS.value == null) {
        	indeterminateCloseS.value = false;
        } else if (indeterminateCloseS.value instanceof String) {
        	indeterminateCloseS.value = Boolean.parseBoolean((String)indeterminateCloseS.value);
        }
    	
    	// Everything is drawn unselected first, then each true value lights its control and shows
    	// its text.
    	open.setImageResource(whiteTheme ? R.drawable.w_lomax_otevreno_off_velke : R.drawable.otevreno_off);
    	openTxt.setVisibility(View.INVISIBLE);
    	close.setImageResource(whiteTheme ? R.drawable.w_lomax_zavreno_off_velke : R.drawable.zavreno_off);
   		closeTxt.setVisibility(View.INVISIBLE);
    	openInterposition.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_otevreno_off_velke : R.drawable.skoro_otevreno_off);
    	openIndetermined.setVisibility(View.INVISIBLE);
    	closeInterposition.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_zavreno_off_velke : R.drawable.skoro_zavreno_off);
    	closeIndetermined.setVisibility(View.INVISIBLE);
    	stop.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
		stopTxt.setTextColor(whiteTheme ? l().getColor(R.color.grey_white_text) : l().getColor(R.color.white_color));
    	
    	
    	if ((Boolean) openS.value) {
    		open.setImageResource(whiteTheme ? R.drawable.w_lomax_otevreno_on_velke : R.drawable.otevreno_on);
        	openTxt.setVisibility(View.VISIBLE);
        }
        if ((Boolean) closeS.value) {
        	close.setImageResource(whiteTheme ? R.drawable.w_lomax_zavreno_on_velke : R.drawable.zavreno_on);
       		closeTxt.setVisibility(View.VISIBLE);
        }
        if ((Boolean) stopS.value) {
        	stop.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
			stopTxt.setTextColor(l().getColor(R.color.white_color));
        }
        if ((Boolean) indeterminateOpenS.value) {
        	openInterposition.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_otevreno_on_velke : R.drawable.skoro_otevreno_on);
        	openIndetermined.setVisibility(View.VISIBLE);
        }
        if ((Boolean) indeterminateCloseS.value) {
        	closeInterposition.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_zavreno_on_velke : R.drawable.skoro_zavreno_on);
        	closeIndetermined.setVisibility(View.VISIBLE);
        }
        
        open.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
				if (!(Boolean) openS.value) {
					openS.value = true;
					closeS.value = false;
					stopS.value = false;
					indeterminateOpenS.value = false;
					indeterminateCloseS.value = false;
			    	open.setImageResource(whiteTheme ? R.drawable.w_lomax_otevreno_on_velke : R.drawable.otevreno_on);
			    	openTxt.setVisibility(View.VISIBLE);
			    	close.setImageResource(whiteTheme ? R.drawable.w_lomax_zavreno_off_velke : R.drawable.zavreno_off);
			   		closeTxt.setVisibility(View.INVISIBLE);
			    	openInterposition.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_otevreno_off_velke : R.drawable.skoro_otevreno_off);
			    	openIndetermined.setVisibility(View.INVISIBLE);
			    	closeInterposition.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_zavreno_off_velke : R.drawable.skoro_zavreno_off);
			    	closeIndetermined.setVisibility(View.INVISIBLE);
			    	stop.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
					stopTxt.setTextColor(whiteTheme ? l().getColor(R.color.grey_white_text) : l().getColor(R.color.white_color));
				}
			}
		});
        
        close.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) { 
				if (!(Boolean) closeS.value) {
					openS.value = false;
					closeS.value = true;
					stopS.value = false;
					indeterminateOpenS.value = false;
					indeterminateCloseS.value = false;
			    	open.setImageResource(whiteTheme ? R.drawable.w_lomax_otevreno_off_velke : R.drawable.otevreno_off);
			    	openTxt.setVisibility(View.INVISIBLE);
			    	close.setImageResource(whiteTheme ? R.drawable.w_lomax_zavreno_on_velke : R.drawable.zavreno_on);
			   		closeTxt.setVisibility(View.VISIBLE);
			    	openInterposition.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_otevreno_off_velke : R.drawable.skoro_otevreno_off);
			    	openIndetermined.setVisibility(View.INVISIBLE);
			    	closeInterposition.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_zavreno_off_velke : R.drawable.skoro_zavreno_off);
			    	closeIndetermined.setVisibility(View.INVISIBLE);
			    	stop.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
					stopTxt.setTextColor(whiteTheme ? l().getColor(R.color.grey_white_text) : l().getColor(R.color.white_color));
				}
			}
		});
        
        stop.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    			if (!(Boolean) stopS.value) {
		    		openS.value = false;
					closeS.value = false;
					stopS.value = true;
					indeterminateOpenS.value = false;
					indeterminateCloseS.value = false;
			    	open.setImageResource(whiteTheme ? R.drawable.w_lomax_otevreno_off_velke : R.drawable.otevreno_off);
			    	openTxt.setVisibility(View.INVISIBLE);
			    	close.setImageResource(whiteTheme ? R.drawable.w_lomax_zavreno_off_velke : R.drawable.zavreno_off);
			   		closeTxt.setVisibility(View.INVISIBLE);
			    	openInterposition.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_otevreno_off_velke : R.drawable.skoro_otevreno_off);
			    	openIndetermined.setVisibility(View.INVISIBLE);
			    	closeInterposition.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_zavreno_off_velke : R.drawable.skoro_zavreno_off);
			    	closeIndetermined.setVisibility(View.INVISIBLE);
			    	stop.setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
					stopTxt.setTextColor(l().getColor(R.color.white_color));
    			}
			}
		});
        
        openInterposition.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    			if (!(Boolean) indeterminateOpenS.value) {
    				openS.value = false;
					closeS.value = false;
					stopS.value = false;
					indeterminateOpenS.value = true;
					indeterminateCloseS.value = false;
					open.setImageResource(whiteTheme ? R.drawable.w_lomax_otevreno_off_velke : R.drawable.otevreno_off);
			    	openTxt.setVisibility(View.INVISIBLE);
			    	close.setImageResource(whiteTheme ? R.drawable.w_lomax_zavreno_off_velke : R.drawable.zavreno_off);
			   		closeTxt.setVisibility(View.INVISIBLE);
			    	openInterposition.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_otevreno_on_velke : R.drawable.skoro_otevreno_on);
			    	openIndetermined.setVisibility(View.VISIBLE);
			    	closeInterposition.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_zavreno_off_velke : R.drawable.skoro_zavreno_off);
			    	closeIndetermined.setVisibility(View.INVISIBLE);
			    	stop.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
					stopTxt.setTextColor(whiteTheme ? l().getColor(R.color.grey_white_text) : l().getColor(R.color.white_color));
    			}
			}
		});
        
        closeInterposition.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    			if (!(Boolean) indeterminateCloseS.value) {
    				openS.value = false;
					closeS.value = false;
					stopS.value = false;
					indeterminateOpenS.value = false;
					indeterminateCloseS.value = true;
					open.setImageResource(whiteTheme ? R.drawable.w_lomax_otevreno_off_velke : R.drawable.otevreno_off);
			    	openTxt.setVisibility(View.INVISIBLE);
			    	close.setImageResource(whiteTheme ? R.drawable.w_lomax_zavreno_off_velke : R.drawable.zavreno_off);
			   		closeTxt.setVisibility(View.INVISIBLE);
			    	openInterposition.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_otevreno_off_velke : R.drawable.skoro_otevreno_off);
			    	openIndetermined.setVisibility(View.INVISIBLE);
			    	closeInterposition.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_zavreno_on_velke : R.drawable.skoro_zavreno_on);
			    	closeIndetermined.setVisibility(View.VISIBLE);
			    	stop.setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
					stopTxt.setTextColor(whiteTheme ? l().getColor(R.color.grey_white_text) : l().getColor(R.color.white_color));
    			}
			}
		});
	}
	
	/**
	 * Linear search over all 1531 arc positions for the first whose colour equals the given
	 * channels exactly; (255, 255, 255) gives 0. A colour the arc never produces leaves out at
	 * 1530, the last position tried.
	 */
	public int rgbToProgress(int r, int g, int b){
		int out = 0;
		for (int i = 0; i < 1531; i++) {
			if (progressToColor(i) == Color.rgb(r, g, b)) {
				out = i;
				break;
			} else {
				out = i;
			}
		}
		
		return out;
	}
	
	// Maps a position on the colour arc (0..1530) to an RGB colour.
	public int progressToColor(int progress){
		// Six runs of 255 positions, each moving one channel: 0..255 lowers green from 255,
		// 256..510 lowers red, 511..765 raises green, 766..1020 lowers blue, 1021..1275 raises
		// red, 1276..1530 lowers green. Example: 255 gives (255, 0, 255) and 900 gives (0, 255,
		// 120); anything above 1530 gives (0, 0, 0).
		int red, green = 0, blue = 255;
		
		if (progress < 256) {
			red = 255;
			green = 255 - progress;
		} else if (progress < 511) {
			red = 255 - (progress - 255);
		} else if (progress < 766) {
			red = 0;
			green = progress - 510;
		} else if (progress < 1021) {
			red = 0;
			green = 255;
			blue = 255 - (progress % 765);
		} else if (progress < 1276) {
			red = progress % 1020;
			green = 255;
			blue = 0;
		} else if (progress < 1531) {
			red = 255;
			green = 255 - (progress % 1275);
			blue = 0;
		} else {
			red = 0;
			blue = 0;
		}
		
		return Color.rgb(red, green, blue);
	}
	
	// Thumb colour of the white balance bar, one entry per 8 progress steps.
	public int presetColor(int progress) {
		// Progress 0..8 uses the first entry; entry i for i = 1 to 28 covers 8i..8i + 8, so a
		// shared boundary such as 16 goes to the lower entry; anything above 232, up to the arc's
		// 235, uses the last entry. Example: 20 gives entry 2.
		int o = 0;
		int[] colors = new int[] {-1473228, -1275082, -1208521, -1075910, -942788, -744641, -742847, -1003454, -1263805, -1524156,
				-1653946, -1914554, -1913270, -1781682, -1650351, -1453226, -1387431, -1190048, -1386383, -2240386,
				-858465, -924000, -791629, -659255, -461610, -329756, -131852, -66059, -1, -1};
		
		for (int i = 0; i < colors.length; i++) {
			if (i == 0) {
				if (progress < 9) {
					o = colors[i];
					break;
				}
			} else {
				if (i < colors.length - 1) {
					if (progress >= (i * 8) && progress <= ((i + 1) * 8)) {
						o = colors[i];
						break;
					}
				} else if (i >= colors.length - 1) {
					o = colors[i];
					break;
				}
			}
		}
		
		return o;
	}
	
    /**
     * Truncates val / 255 as a percentage: 255 gives 100, 128 gives 50 and 2 gives 0.
     */
    private int toPercent(int val) {
    	return (int) ((val / 255.0) * 100.0);
    }
    
    private void setBackground(View rootView,int idResource, int idDrawable) {
    	rootView.findViewById(idResource).setBackgroundResource(idDrawable);
    }
    
    private void setTextColor2(View rootView,int idResource, int color) {
    	((TextView) rootView.findViewById(idResource)).setTextColor(color);
    }
	   
    private void setBarProgress(CircularSeekBar bar, int value) {
    	bar.setProgress(value);
    }
    
    /**
     * Resets the four temperature mode icons, lights the one for mode 1 to 4 and tints the thumb
     * with that mode's colour; mode 0 gives the plain theme colour, and any other value leaves the
     * colour at 0.
     */
    private void updateModeSelection(View rootView, int mode, Drawable thumb, CircularSeekBar seekBar) {
    	int color = 0;
    	resetTempModeIcons(rootView);
    	switch (mode) {
    		case 0:
    			color = whiteTheme ? l().getColor(R.color.purple) : -1;
    			resetTempModeIcons(rootView);
    			break;
			case 1:
				color = whiteTheme ? Color.rgb(28, 187, 212) : Color.rgb(0, 192, 243);
				((ImageView) rootView.findViewById(R.id.mode_min)).setImageResource(whiteTheme ? R.drawable.w_topeni_minimum_off2 : R.drawable.topeni_minimum_on);
				break;
			case 2:
				color = whiteTheme ? Color.rgb(123, 186, 136) : Color.rgb(147, 162, 108);
				((ImageView) rootView.findViewById(R.id.mode_att)).setImageResource(whiteTheme ? R.drawable.w_topeni_utlum_off2 : R.drawable.topeni_utlum_on);
				break;
			case 3:
				color = whiteTheme ? Color.rgb(255, 197, 65) : Color.rgb(245, 134, 60);
				((ImageView) rootView.findViewById(R.id.mode_normal)).setImageResource(whiteTheme ? R.drawable.w_topeni_normal_off2 : R.drawable.topeni_normal_on);
				break;
			case 4:
				color = whiteTheme ? Color.rgb(255, 89, 69) : Color.rgb(238, 45, 38);
				((ImageView) rootView.findViewById(R.id.mode_comfort)).setImageResource(whiteTheme ? R.drawable.w_topeni_komfort_off2 : R.drawable.topeni_komfort_on);
				break;
			default:
				break;
		}
    	
    	if (thumb instanceof GradientDrawable) {
        	((GradientDrawable) thumb).setColor(color);
		}
    	seekBar.setmThumb(thumb);
    }
    
    /**
     * Draws all four temperature mode icons in their off state; updateModeSelection calls it
     * before lighting one.
     */
    private void resetTempModeIcons(View rootView) {
    	((ImageView) rootView.findViewById(R.id.mode_min)).setImageResource(whiteTheme ? R.drawable.w_topeni_minimum_off : R.drawable.topeni_minimum_off);
		((ImageView) rootView.findViewById(R.id.mode_att)).setImageResource(whiteTheme ? R.drawable.w_topeni_utlum_off : R.drawable.topeni_utlum_off);
		((ImageView) rootView.findViewById(R.id.mode_normal)).setImageResource(whiteTheme ? R.drawable.w_topeni_normal_off : R.drawable.topeni_normal_off);
		((ImageView) rootView.findViewById(R.id.mode_comfort)).setImageResource(whiteTheme ? R.drawable.w_topeni_komfort_off : R.drawable.topeni_komfort_off);
    }
    
    /**
     * Turns off the four control-type icons and hides their On markers; selectMode calls it first,
     * and the switch-off path calls it directly.
     */
    private void resetModeIcons(View rootView) {
    	((ImageView) rootView.findViewById(R.id.mode1)).setImageResource(whiteTheme ? R.drawable.w_termostat_cas_off : R.drawable.cas_off);
    	((ImageView) rootView.findViewById(R.id.mode2)).setImageResource(whiteTheme ? R.drawable.w_termostat_odchod_off : R.drawable.oschod_off);
    	((ImageView) rootView.findViewById(R.id.mode3)).setImageResource(whiteTheme ? R.drawable.w_termostat_manual_off : R.drawable.manual_off);
    	((ImageView) rootView.findViewById(R.id.mode4)).setImageResource(whiteTheme ? R.drawable.w_termostat_zpozdeni_off : R.drawable.zpozdeni_off);
    	rootView.findViewById(R.id.mode1On).setVisibility(View.INVISIBLE);
    	rootView.findViewById(R.id.mode2On).setVisibility(View.INVISIBLE);
    	rootView.findViewById(R.id.mode3On).setVisibility(View.INVISIBLE);
    	rootView.findViewById(R.id.mode4On).setVisibility(View.INVISIBLE);
    }
    
    /**
     * Lights control type 1 to 4; 0 or any other value leaves all four off, which is how a
     * switched-off thermostat is drawn.
     */
    private void selectMode(View rootView, int mode) {
    	resetModeIcons(rootView);
    	switch (mode) {
    		case 1:
    			((ImageView) rootView.findViewById(R.id.mode1)).setImageResource(whiteTheme ? R.drawable.w_termostat_cas_on : R.drawable.cas_on);
    			rootView.findViewById(R.id.mode1On).setVisibility(View.VISIBLE);
    			break;
			case 2:
				((ImageView) rootView.findViewById(R.id.mode2)).setImageResource(whiteTheme ? R.drawable.w_termostat_odchod_on : R.drawable.oschod_on);
				rootView.findViewById(R.id.mode2On).setVisibility(View.VISIBLE);
				break;
			case 3:
				((ImageView) rootView.findViewById(R.id.mode3)).setImageResource(whiteTheme ? R.drawable.w_termostat_manual_on : R.drawable.manual_on);
				rootView.findViewById(R.id.mode3On).setVisibility(View.VISIBLE);
				break;
			case 4:
				((ImageView) rootView.findViewById(R.id.mode4)).setImageResource(whiteTheme ? R.drawable.w_termostat_zpozdeni_on : R.drawable.zpozdeni_on);
				rootView.findViewById(R.id.mode4On).setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
    }
    
    /**
     * Shows the selection frame and active icon for state 1 or 2; state 0 changes nothing, so the
     * off look comes from setHeatCoolState.
     */
    private void updateHeatCoolIcons(View rootView, int state) {
    	if (state == 1) {
    		rootView.findViewById(R.id.heatCoolModeOn).setVisibility(View.VISIBLE);
    		((ImageView) rootView.findViewById(R.id.heatCoolModeOn)).setImageResource(whiteTheme ? R.drawable.w_topeni_stav_vyber_cervena : R.drawable.cerveny_vyber);
    		((ImageView) rootView.findViewById(R.id.heatCoolModeIcon)).setImageResource(whiteTheme ? R.drawable.w_topeni_stav_topi_on : R.drawable.stav_topeni_topi_on);
		}
    	if (state == 2) {
    		rootView.findViewById(R.id.heatCoolModeOn).setVisibility(View.VISIBLE);
    		((ImageView) rootView.findViewById(R.id.heatCoolModeOn)).setImageResource(whiteTheme ? R.drawable.w_topeni_stav_vyber_modra : R.drawable.zvyrazneni_obdelnik_on);
    		((ImageView) rootView.findViewById(R.id.heatCoolModeIcon)).setImageResource(whiteTheme ? R.drawable.w_topeni_stav_chladi_on : R.drawable.stav_topeni_chladi_on);
		}
    }
    
    /**
     * Draws the off look for state 1 or 2 and records it in lastHeatCoolMode, the only place that
     * field is written; the on/off handler calls it just before setting the state to 0.
     */
    private void setHeatCoolState(View rootView, int state) {
    	if (state == 1) {
    		rootView.findViewById(R.id.heatCoolModeOn).setVisibility(View.INVISIBLE);
    		((ImageView) rootView.findViewById(R.id.heatCoolModeIcon)).setImageResource(whiteTheme ? R.drawable.w_topeni_stav_topi_off : R.drawable.stav_topeni_topi_off);
		    lastHeatCoolMode = 1;
   		}
    	if (state == 2) {
    		rootView.findViewById(R.id.heatCoolModeOn).setVisibility(View.INVISIBLE);
    		((ImageView) rootView.findViewById(R.id.heatCoolModeIcon)).setImageResource(whiteTheme ? R.drawable.w_topeni_stav_chladi_off : R.drawable.stav_topeni_chladi_off);
		    lastHeatCoolMode = 2;
   		}
    }
    
    /**
     * Fills the four mode temperature labels for one state. State 0 is replaced by
     * lastHeatCoolMode when one is recorded; otherwise active picks the heating column. Only local
     * devices are filled: with program_conf, entries 0 to 3 of "main" are read, column 1 for
     * heating and column 0 for cooling, divided by 100 with a comma decimal, e.g. 2150 shows 21,5;
     * without it, temperatureRanges 0 to 3 of mainSchedule give minTemperature for heating and
     * maxTemperature for cooling.
     */
    private void showTemperatures(View rootView, int state, HeatingSchedule mainSchedule, boolean active) {
    	if (lastHeatCoolMode > 0 && state == 0) {
    		state = lastHeatCoolMode;
    	}
		if (device.local) {
			if (device.getState("program_conf") != null) {
			try {
				JSONObject json = new JSONObject(device.getState("program_conf").value);
				
				((TextView) rootView.findViewById(R.id.minimumTemp)).setText(String.valueOf(json.getJSONArray("main").getJSONArray(0).getInt(state == 0 ? active ? 1 : 0 : state == 1 ? 1 : 0) / 100.0).replace(".", ","));
				((TextView) rootView.findViewById(R.id.attentuationTemp)).setText(String.valueOf(json.getJSONArray("main").getJSONArray(1).getInt(state == 0 ? active ? 1 : 0 : state == 1 ? 1 : 0) / 100.0).replace(".", ","));
				((TextView) rootView.findViewById(R.id.normalTemp)).setText(String.valueOf(json.getJSONArray("main").getJSONArray(2).getInt(state == 0 ? active ? 1 : 0 : state == 1 ? 1 : 0) / 100.0).replace(".", ","));
				((TextView) rootView.findViewById(R.id.comfortTemp)).setText(String.valueOf(json.getJSONArray("main").getJSONArray(3).getInt(state == 0 ? active ? 1 : 0 : state == 1 ? 1 : 0) / 100.0).replace(".", ","));
			} catch (Exception e) {
				e.printStackTrace();
			}		
			} else {
				((TextView) rootView.findViewById(R.id.minimumTemp)).setText((state == 0 ? active ? mainSchedule.temperatureRanges[0].minTemperature : mainSchedule.temperatureRanges[0].maxTemperature : state == 1 ? mainSchedule.temperatureRanges[0].minTemperature : mainSchedule.temperatureRanges[0].maxTemperature) + "");               
		    	((TextView) rootView.findViewById(R.id.attentuationTemp)).setText((state == 0 ? active ? mainSchedule.temperatureRanges[1].minTemperature : mainSchedule.temperatureRanges[1].maxTemperature : state == 1 ? mainSchedule.temperatureRanges[1].minTemperature : mainSchedule.temperatureRanges[1].maxTemperature) + "");               
		    	((TextView) rootView.findViewById(R.id.normalTemp)).setText((state == 0 ? active ? mainSchedule.temperatureRanges[2].minTemperature : mainSchedule.temperatureRanges[2].maxTemperature : state == 1 ? mainSchedule.temperatureRanges[2].minTemperature : mainSchedule.temperatureRanges[2].maxTemperature) + "");               
		    	((TextView) rootView.findViewById(R.id.comfortTemp)).setText((state == 0 ? active ? mainSchedule.temperatureRanges[3].minTemperature : mainSchedule.temperatureRanges[3].maxTemperature : state == 1 ? mainSchedule.temperatureRanges[3].minTemperature : mainSchedule.temperatureRanges[3].maxTemperature) + "");               
		    }
		}
    }
    
    /**
     * Once started, the runnable reposts itself every 200 ms. onCancel, onDismiss and the Back
     * control remove it.
     */
    private void startBlinking(final View rootView) {
    	// A Handler made without a Looper argument binds to the current thread, so every tick runs
    	// there; handler and blinkRunnable are the pair the removal sites test.
    	handler = new Handler();	
    	blinkRunnable =  new Runnable() {
    		// step walks 0 to 5: the first tick only clears, ticks 1 to 5 light dot pair 1 to 5,
    		// and tick 5 resets step so the next tick is 1 again, one full sweep per second at 200
    		// ms per tick.
    		int step = 0;
			@Override
			public void run() {
				int active = R.drawable.w_alarm_fialovy_puntik_jezdic;
				int deactived = R.drawable.bily_puntik_jezdic;
				
    			// All twenty dots return to grey first, so at most one pair is lit per tick.
    			resetBlinkDots(rootView);
		        if (step == 1) {
		        	// The up row animates while isActive is false, i.e. armed, and the down row
		        	// while it is true; both dots of the pair get the "active" drawable in the
		        	// white theme and the "deactived" one otherwise.
		        	if (!isActive) {
	    				((ImageView) rootView.findViewById(R.id.up1_1)).setImageResource(whiteTheme ? active : deactived); 
	    				((ImageView) rootView.findViewById(R.id.up1_2)).setImageResource(!whiteTheme ? deactived : active);
		        	} else {
	    				((ImageView) rootView.findViewById(R.id.down1_1)).setImageResource(whiteTheme ? active : deactived); 
	    				((ImageView) rootView.findViewById(R.id.down1_2)).setImageResource(!whiteTheme ? deactived : active);
		        	}
		        } else if (step == 2) {
		        	if (!isActive) {
	    				((ImageView) rootView.findViewById(R.id.up2_1)).setImageResource(whiteTheme ? active : deactived); 
	    				((ImageView) rootView.findViewById(R.id.up2_2)).setImageResource(!whiteTheme ? deactived : active);
		        	} else {
	    				((ImageView) rootView.findViewById(R.id.down2_1)).setImageResource(whiteTheme ? active : deactived); 
	    				((ImageView) rootView.findViewById(R.id.down2_2)).setImageResource(!whiteTheme ? deactived : active);
		        	}
		        } else if (step == 3) {
		        	if (!isActive) {
	    				((ImageView) rootView.findViewById(R.id.up3_1)).setImageResource(whiteTheme ? active : deactived); 
	    				((ImageView) rootView.findViewById(R.id.up3_2)).setImageResource(!whiteTheme ? deactived : active);
		        	} else {
	    				((ImageView) rootView.findViewById(R.id.down3_1)).setImageResource(whiteTheme ? active : deactived); 
	    				((ImageView) rootView.findViewById(R.id.down3_2)).setImageResource(!whiteTheme ? deactived : active);
		        	}
		        } else if (step == 4) {
		        	if (!isActive) {
	    				((ImageView) rootView.findViewById(R.id.up4_1)).setImageResource(whiteTheme ? active : deactived); 
	    				((ImageView) rootView.findViewById(R.id.up4_2)).setImageResource(!whiteTheme ? deactived : active);
		        	} else {
	    				((ImageView) rootView.findViewById(R.id.down4_1)).setImageResource(whiteTheme ? active : deactived); 
	    				((ImageView) rootView.findViewById(R.id.down4_2)).setImageResource(!whiteTheme ? deactived : active);
		        	}
		        } else if (step == 5) {
		        	if (!isActive) {
	    				((ImageView) rootView.findViewById(R.id.up5_1)).setImageResource(whiteTheme ? active : deactived); 
	    				((ImageView) rootView.findViewById(R.id.up5_2)).setImageResource(!whiteTheme ? deactived : active);
		        	} else {
	    				((ImageView) rootView.findViewById(R.id.down5_1)).setImageResource(whiteTheme ? active : deactived); 
	    				((ImageView) rootView.findViewById(R.id.down5_2)).setImageResource(!whiteTheme ? deactived : active);
		        	}
		        	step = 0;
		        }  
		        step++;
		        handler.postDelayed(this, 200);
			}
		};	
		
		handler.postDelayed(blinkRunnable, 200);
    }
    
    /**
     * Each dot gets the grey drawable numbered for its position in the row, from the white-theme
     * or default set; the up and down rows use the same five drawables.
     */
    private void resetBlinkDots(View rootView) {
    	int dot1 = R.drawable.sedy_puntik_1;
		int dot2 = R.drawable.sedy_puntik_2;
		int dot3 = R.drawable.sedy_puntik_3;
		int dot4 = R.drawable.sedy_puntik_4;
		int dot5 = R.drawable.sedy_puntik_5;
		int dotFialovy1 = R.drawable.w_alarm_sedy_puntik_1;
		int dotFialovy2 = R.drawable.w_alarm_sedy_puntik_2;
		int dotFialovy3 = R.drawable.w_alarm_sedy_puntik_3;
		int dotFialovy4 = R.drawable.w_alarm_sedy_puntik_4;
		int dotFialovy5 = R.drawable.w_alarm_sedy_puntik_5;
		
		((ImageView) rootView.findViewById(R.id.up1_1)).setImageResource(whiteTheme ? dotFialovy1 : dot1);
		((ImageView) rootView.findViewById(R.id.up1_2)).setImageResource(whiteTheme ? dotFialovy1 : dot1);
		((ImageView) rootView.findViewById(R.id.up2_1)).setImageResource(whiteTheme ? dotFialovy2 : dot2);
		((ImageView) rootView.findViewById(R.id.up2_2)).setImageResource(whiteTheme ? dotFialovy2 : dot2);
		((ImageView) rootView.findViewById(R.id.up3_1)).setImageResource(whiteTheme ? dotFialovy3 : dot3);
		((ImageView) rootView.findViewById(R.id.up3_2)).setImageResource(whiteTheme ? dotFialovy3 : dot3);
		((ImageView) rootView.findViewById(R.id.up4_1)).setImageResource(whiteTheme ? dotFialovy4 : dot4);
		((ImageView) rootView.findViewById(R.id.up4_2)).setImageResource(whiteTheme ? dotFialovy4 : dot4);
		((ImageView) rootView.findViewById(R.id.up5_1)).setImageResource(whiteTheme ? dotFialovy5 : dot5);
		((ImageView) rootView.findViewById(R.id.up5_2)).setImageResource(whiteTheme ? dotFialovy5 : dot5);
		((ImageView) rootView.findViewById(R.id.down1_1)).setImageResource(whiteTheme ? dotFialovy1 : dot1);
		((ImageView) rootView.findViewById(R.id.down1_2)).setImageResource(whiteTheme ? dotFialovy1 : dot1);
		((ImageView) rootView.findViewById(R.id.down2_1)).setImageResource(whiteTheme ? dotFialovy2 : dot2);
		((ImageView) rootView.findViewById(R.id.down2_2)).setImageResource(whiteTheme ? dotFialovy2 : dot2);
		((ImageView) rootView.findViewById(R.id.down3_1)).setImageResource(whiteTheme ? dotFialovy3 : dot3);
		((ImageView) rootView.findViewById(R.id.down3_2)).setImageResource(whiteTheme ? dotFialovy3 : dot3);
		((ImageView) rootView.findViewById(R.id.down4_1)).setImageResource(whiteTheme ? dotFialovy4 : dot4);
		((ImageView) rootView.findViewById(R.id.down4_2)).setImageResource(whiteTheme ? dotFialovy4 : dot4);
		((ImageView) rootView.findViewById(R.id.down5_1)).setImageResource(whiteTheme ? dotFialovy5 : dot5);
		((ImageView) rootView.findViewById(R.id.down5_2)).setImageResource(whiteTheme ? dotFialovy5 : dot5);
    }
	
	/**
	 * Sets the left control's label and arrow and routes its clicks to onClick; buildView calls it
	 * for every device type.
	 */
	private void setupBackButton(View rootView, int resource) {
		((TextView) rootView.findViewById(R.id.controlBoxLeftText)).setText(a(resource));
		((ImageView) rootView.findViewById(R.id.controlBoxLeftImage)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena : R.drawable.back_btn);
		rootView.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
	}
	
	/**
	 * Same for the right control; only setupTimedLight with several groups and setupShutters call
	 * it, so only they can reach a second page.
	 */
	private void setupNextButton(View rootView, int resource) {
		((TextView) rootView.findViewById(R.id.controlBoxRightText)).setText(a(resource));
		((ImageView) rootView.findViewById(R.id.controlBoxRightImage)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_doprava : R.drawable.next_btn);
		rootView.findViewById(R.id.controlBoxRight).setOnClickListener(this);
	}

	/**
	 * Next moves only from page 0 to page 1 and hides itself; Back goes one page back and shows
	 * Next again. On the first page, or without a flipper, Back removes the blink callback and
	 * then calls cancel.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.controlBoxRight:
			if (viewFlipper != null && viewFlipper.getDisplayedChild() == 0) {
				viewFlipper.showNext();
				rootView.findViewById(R.id.controlBoxRight).setVisibility(View.INVISIBLE);
			}
			
			break;
		case R.id.controlBoxLeft:
			if (viewFlipper != null) {
				if (viewFlipper.getDisplayedChild() > 0) {
					viewFlipper.showPrevious();
					rootView.findViewById(R.id.controlBoxRight).setVisibility(View.VISIBLE);
				} else {
					if (handler != null && blinkRunnable != null)
						handler.removeCallbacks(blinkRunnable);
					c().cancel();
				}
			} else {
				if (handler != null && blinkRunnable != null)
					handler.removeCallbacks(blinkRunnable);
				c().cancel();
			}

			break;
		}
	}
}
