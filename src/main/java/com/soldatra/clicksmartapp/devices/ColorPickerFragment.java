/*
 * Drives a control screen for one colour light: a hue ring, a brightness ring, and on/off, demo
 * and automat buttons. Device state arrives through a DeviceLoader and updateFromDevice copies it
 * into the red, green, blue, brightness and toggle fields. Those fields then position the rings
 * and style the buttons. Releasing a ring sends the chosen values through Device2.sendRequest when
 * device.local is set, or through ApiClient.sendAction otherwise, and touch on both rings stays
 * off until the reply. The device must be set before the views are built, and initViews must run
 * before updateFromDevice because updateFromDevice writes into the views that initViews looks up.
 */
package com.soldatra.clicksmartapp.devices;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.m;
import android.support.v4.b.z;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityMainTablet;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.provider.DeviceLoader;
import com.soldatra.clicksmartapp.view.CircularSeekBar;

import java.util.List;

import org.json.JSONObject;

/**
 * Keeps the last known colour, brightness and toggle states of one Device2 and turns ring releases
 * and button taps into device requests.
 */
public class ColorPickerFragment extends m implements z.a_2<Object>, View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the device and from which it is read back when the
     * fragment is created.
     */
    private static final String DEVICE_ID = "device";
    private Device2 device;
    private TextView deviceName;
    private TextView onOffText;
    private TextView brightnessValue;

    private Paint arcPaint;
    private Paint progressPaint;
    private CircularSeekBar rgbSeekBar;
    private CircularSeekBar brightnessSeekBar;
    /**
     * Holds two scales: updateFromDevice stores a 0–100 percentage, while a brightness-ring
     * release stores device units capped at 255; updateButtons only compares it with zero.
     */
    private int brightness;
    /**
     * ARGB colour computed from the hue ring position by progressToRgb; it tints the hue thumb and
     * is split into red, green and blue when the ring is released.
     */
    private int color;
    private Drawable brightnessThumb;
    private Drawable rgbThumb;
    /**
     * Filled from device states in updateFromDevice or from color on a hue release, and sent as
     * the colour part of every remote request.
     */
    private int red;
    private int green;
    private int blue;
    /**
     * Set true while a request is pending; both rings take !ignoreUpdates as their touch-enabled
     * flag, so true means neither ring reacts to touch.
     */
    private boolean ignoreUpdates = false;
    /**
     * Becomes true after the first loader result is applied even when it matches the current
     * device, so later identical results are skipped.
     */
    private boolean initialized = false;
    private boolean whiteTheme = false;
    /**
     * The demo, plan and automat flags mirror device states; the buttons send their negation, and
     * the fields change only when a new loader result arrives.
     */
    private boolean demo;
    private boolean plan;
    private boolean automat;
    /**
     * Devices known to ScheduleTable; a remote device may toggle automat only if this list
     * contains it, a test that goes through Device2 equality.
     */
    private List<Device2> devices;


    public static ColorPickerFragment newInstance(Device2 device) {
        ColorPickerFragment fragment = new ColorPickerFragment();
        Bundle args = new Bundle();

        // The device is passed as a Serializable, so the fragment gets its own deserialized
        // Device2 rather than the caller's reference.
        args.putSerializable(DEVICE_ID, device);
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Casts the value stored under DEVICE_ID back to Device2; every later request and view
        // setup reads this field.
        device = (Device2) j().getSerializable(DEVICE_ID);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme flag is read before inflating because initViews and the button styling pick
        // colours and drawables from it.
        whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
        int viewId = whiteTheme ?R.layout.white_color_picker_dialog2 :  R.layout.color_picker_dialog2;
        View rootView = inflater.inflate(viewId, container, false);
        // initViews reads device.name, so the device must already be restored at this point.
        initViews(rootView);
        devices = ScheduleTable.getAllDevices(com.soldatra.clicksmartapp.common.Application.getAppContentResolver());
        return rootView;
    }

    @Override
    public void u() {
        super.u();
        // Uses loader id 0, the same id passed in v(), with this fragment as the callback object
        // whose a(int, Bundle) builds the DeviceLoader.
        s().a(0, null, this);
        try{
            //Update seekbars thumbs from old drawable to new
            brightnessThumb = brightnessSeekBar.getmThumb();
            if(brightnessThumb instanceof GradientDrawable) {
                ((GradientDrawable) brightnessThumb).setColor(this.whiteTheme ? l().getColor(R.color.purple) : Color.WHITE);
            }
            brightnessSeekBar.setmThumb(brightnessThumb);
            rgbThumb = rgbSeekBar.getmThumb();
            if(rgbThumb instanceof GradientDrawable) {
                ((GradientDrawable) rgbThumb).setColor(color);
             }
            rgbSeekBar.setmThumb(rgbThumb);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void v() {
        super.v();
        s().a(0);
    }



    @Override
    public android.support.v4.content.j<Object> a(int id, Bundle args) {
        // The loader is keyed by the deviceId of whichever Device2 is current when it is created.
        return new DeviceLoader(k(), device.deviceId);
    }

    @Override
    public void a(android.support.v4.content.j<Object> loader, Object data) {
        // Null results are ignored. A loaded device replaces the current one when
        // Device2.statesDiffer reports a difference. An unchanged result is taken only on the first
        // delivery, after which initialized stays true.
        if (data != null) {
            if (Device2.statesDiffer(this.device, (Device2) data)) {
                this.device = (Device2) data;
                updateFromDevice();
            } else if (!initialized) {
                this.device = (Device2) data;
                updateFromDevice();
                initialized = true;
            }
        }
    }
    @Override
    public void a(android.support.v4.content.j<Object> loader) {

    }

    /**
     * Wires the three button clicks to onClick, then builds paints, geometry, thumbs and listeners
     * for the brightness ring and the hue ring in turn. The arcPaint and progressPaint fields are
     * overwritten for the hue ring, so afterwards they hold that ring's paints.
     */
    public void initViews(View rootView) {
        setupBackButton(rootView, R.string.back);
        ((TextView)rootView.findViewById(R.id.action)).setText(((TextView)rootView.findViewById(R.id.action)).getText().toString().toLowerCase());

        rootView.findViewById(R.id.circus).setOnClickListener(this);
        rootView.findViewById(R.id.onOff).setOnClickListener(this);
        rootView.findViewById(R.id.automat).setOnClickListener(this);

        brightnessValue = (TextView)rootView.findViewById(R.id.brightnessValue);
        deviceName = (TextView)rootView.findViewById(R.id.deviceName);
        deviceName.setText(device.name);
        onOffText = (TextView)rootView.findViewById(R.id.txtOnOff);

        //Brightness seekbar
        // Defines the paint used for arc
        arcPaint = new Paint();
        arcPaint.setColor(whiteTheme ? l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3f);
        // Dash pattern of 3 units drawn and 25 or 30 units blank, depending on theme.
        arcPaint.setPathEffect(new DashPathEffect(new float[] { 3, whiteTheme? 25 : 30 }, 0));

        progressPaint = new Paint();
        progressPaint.setColor(whiteTheme ? l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3f);

        brightnessSeekBar = (CircularSeekBar)rootView.findViewById(R.id.brightness);
        // The arc starts at 50 degrees and sweeps 260, leaving a 100-degree gap, with the whole
        // arc turned by 90 degrees.
        brightnessSeekBar.setStartAngle(50);
        brightnessSeekBar.setSweepAngle(260);
        brightnessSeekBar.setArcRotation(90);
        brightnessSeekBar.setTouchInSide(true);
        brightnessSeekBar.setmArcPaint(arcPaint);
        brightnessSeekBar.setmProgressPaint(progressPaint);
        // Ring progress is a 0–100 percentage that the listeners scale to the device's brightness
        // range.
        brightnessSeekBar.setmMax(100);
        //Update thumb seekbar color

        brightnessThumb = brightnessSeekBar.getmThumb();
        if(brightnessThumb instanceof GradientDrawable) {
            ((GradientDrawable) brightnessThumb).setColor(whiteTheme ? l().getColor(R.color.purple) : Color.WHITE);
        }
        brightnessSeekBar.setmThumb(brightnessThumb);
        // Between ACTION_DOWN and ACTION_UP the parent may not intercept, so a drag on the ring is
        // not taken over by an enclosing scroll; returning true consumes the event after the ring
        // has handled it.
        brightnessSeekBar.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow parent views to intercept touch events.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow parent views to intercept touch events.
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Handle seekbar touch events.
                view.onTouchEvent(event);
                return true;
            }
        });
        brightnessSeekBar.setOnSeekArcChangeListener(new CircularSeekBar.OnSeekArcChangeListener() {
            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                // Scales percent to device units and drops the remainder of the step. For example,
                // with maxInt 255, minInt 0, stepInt 5 and progress 50: round(127.5) is 128, and
                // 128 minus 128 % 5 gives 125. The result starts from zero over the width maxInt -
                // minInt; minInt is not added.
                CameraParam action = device.getActionByType(CameraParam.ParamAction.brightness);
                double d = Math.round((action.maxInt - action.minInt) * (brightnessSeekBar.getmProgress() / 100.0));
                brightness = (int) (d - d % action.stepInt);
                if (brightness > 255) {
                    brightness = 255;
                }
                // Both rings stop taking touch until the response handlers re-enable them.
                ignoreUpdates = true;
                rgbSeekBar.setTouchEnabled(!ignoreUpdates, false);
                brightnessSeekBar.setTouchEnabled(!ignoreUpdates, false);

                // The local path sends only the brightness parameter; the remote path sends red,
                // green and blue from the fields as well, whatever values they last received.
                if (device.local) {
                    Device2.sendRequest(device, new CameraParam[]{action}, new Object[]{brightness},
                            new Response.Listener() {
                                @Override
                                public void onResponse(Object response) {
                                    handleSuccess((JSONObject) response);
                                }
                                public void handleSuccess(JSONObject response) {
                                    // On success touch returns after the 1500 ms delay in
                                    // lockSeekBarsBriefly; on error it returns at once and a short
                                    // toast reports the failure.
                                    lockSeekBarsBriefly();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    unlockSeekBars();
                                    Toast.makeText(com.soldatra.clicksmartapp.common.Application.getInstance(), R.string.deviceCommFailed, Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    ApiClient.INSTANCE.sendAction(device.deviceId,
                            new CameraParam[]{device.getActionByType(CameraParam.ParamAction.red),
                                    device.getActionByType(CameraParam.ParamAction.green),
                                    device.getActionByType(CameraParam.ParamAction.blue),
                                    device.getActionByType(CameraParam.ParamAction.brightness)},
                            new Response.Listener() {
                                @Override
                                public void onResponse(Object response) {
                                    handleSuccess((JSONObject) response);
                                }
                                public void handleSuccess(JSONObject response) {
                                    lockSeekBarsBriefly();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    unlockSeekBars();
                                    Toast.makeText(com.soldatra.clicksmartapp.common.Application.getInstance(), R.string.deviceCommFailed, Toast.LENGTH_SHORT).show();
                                }
                            },
                            new Object[]{red, green, blue, brightness});
                }

            }
            @Override
            public void onProgressChanged(CircularSeekBar seekArc, int progress, boolean fromUser) {
                // The thumb is re-tinted on every move because the ring's thumb drawable is
                // fetched and set back here.
                brightnessThumb = brightnessSeekBar.getmThumb();
                if(brightnessThumb instanceof GradientDrawable) {
                    ((GradientDrawable) brightnessThumb).setColor(whiteTheme ? l().getColor(R.color.purple) : Color.WHITE);
                }
                brightnessSeekBar.setmThumb(brightnessThumb);

                //Set progress
                CameraParam action = device.getActionByType(CameraParam.ParamAction.brightness);
                // Snaps the ring to the brightness step. For example, with range 255, step 5 and
                // progress 37: round(94.35) is 94, snapped to 90, and 90 / 255 * 100 truncates to
                // 35, so the ring moves to 35.
                double d = Math.round((action.maxInt - action.minInt) * (progress / 100.0));
                int actualBrightness = (int) (d - d % action.stepInt);
                int brightnessLinear = (int) (actualBrightness / (double) (action.maxInt - action.minInt) * 100);
                brightnessSeekBar.setmProgress(brightnessLinear);
                // The label shows the raw progress argument, not the snapped value set on the
                // ring.
                brightnessValue.setText(String.valueOf(progress));

            }
            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }
        });

        // Rgb seekbar
        // Defines the paint used for arc
        arcPaint = new Paint();
        arcPaint.setColor(l().getColor(android.R.color.white));
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(15f);
        // Colour stops run white, magenta, blue, cyan, green, yellow, red, the same order as the
        // segments of progressToRgb; null positions spread them evenly around the sweep centre.
        int[] rgb = {Color.WHITE,Color.WHITE,Color.MAGENTA,Color.BLUE,Color.CYAN,Color.GREEN,Color.YELLOW,Color.RED, Color.RED};
        arcPaint.setShader(new SweepGradient(dpToPx(103), dpToPx(83), rgb, null));

        progressPaint = new Paint();
        progressPaint.setColor(l().getColor(android.R.color.transparent));
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(15f);

        rgbSeekBar = (CircularSeekBar)rootView.findViewById(R.id.rgb);
        rgbSeekBar.setStartAngle(50);
        rgbSeekBar.setSweepAngle(260);
        rgbSeekBar.setArcRotation(90);
        rgbSeekBar.setTouchInSide(true);
        rgbSeekBar.setmArcPaint(arcPaint);
        rgbSeekBar.setmProgressPaint(progressPaint);
        // 1530 is six segments of 255, the span progressToRgb maps to colours.
        rgbSeekBar.setmMax(1530);
        rgbSeekBar.setRoundedEdges(true);

        //Update thumb seekbar color
        rgbThumb = rgbSeekBar.getmThumb();
        if(rgbThumb instanceof GradientDrawable) {
            ((GradientDrawable) rgbThumb).setColor(Color.WHITE);
        }
        rgbSeekBar.setmThumb(rgbThumb);

        rgbSeekBar.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow parent views to intercept touch events.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow parent views to intercept touch events.
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Handle seekbar touch events.
                view.onTouchEvent(event);
                return true;
            }
        });

        rgbSeekBar.setOnSeekArcChangeListener(new CircularSeekBar.OnSeekArcChangeListener() {
            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                // The channels come from color, which onProgressChanged last set from the ring
                // position.
                red = Color.red(color);
                blue = Color.blue(color);
                green = Color.green(color);
                // Takes the brightness bar's 0–100 percentage and scales it to device units the
                // same way as the brightness bar.
                CameraParam action = device.getActionByType(CameraParam.ParamAction.brightness);
                double d = Math.round((action.maxInt - action.minInt) * (brightnessSeekBar.getmProgress() / 100.0));
                // This value is local to the release and is sent only on the remote path; the
                // brightness field is left unchanged.
                int actualBrightness = (int) (d - d % action.stepInt);

                ignoreUpdates = true;
                rgbSeekBar.setTouchEnabled(!ignoreUpdates, false);
                brightnessSeekBar.setTouchEnabled(!ignoreUpdates, false);
                // Locally only the three colour parameters are sent; remotely brightness goes
                // along as the fourth value.
                if (device.local) {
                    Device2.sendRequest(device,
                            new CameraParam[]{device.getActionByType(CameraParam.ParamAction.red),
                                    device.getActionByType(CameraParam.ParamAction.green),
                                    device.getActionByType(CameraParam.ParamAction.blue)},
                            new Object[]{red , green , blue},
                            new Response.Listener() {
                                @Override
                                public void onResponse(Object response) {
                                    handleSuccess((JSONObject) response);
                                }
                                public void handleSuccess(JSONObject response) {
                                    lockSeekBarsBriefly();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    unlockSeekBars();
                                    Toast.makeText(com.soldatra.clicksmartapp.common.Application.getInstance(), R.string.deviceCommFailed, Toast.LENGTH_SHORT).show();
                                }
                            });
                }
                else {
                    ApiClient.INSTANCE.sendAction(device.deviceId,
                        new CameraParam[]{device.getActionByType(CameraParam.ParamAction.red),
                                device.getActionByType(CameraParam.ParamAction.green),
                                device.getActionByType(CameraParam.ParamAction.blue),
                                device.getActionByType(CameraParam.ParamAction.brightness)},
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                handleSuccess((JSONObject) response);
                            }
                            public void handleSuccess(JSONObject response) {
                                lockSeekBarsBriefly();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                unlockSeekBars();
                                Toast.makeText(com.soldatra.clicksmartapp.common.Application.getInstance(), R.string.deviceCommFailed, Toast.LENGTH_SHORT).show();
                            }
                        },
                        new Object[]{red, green, blue, actualBrightness});
                }
            }
            @Override
            public void onProgressChanged(CircularSeekBar seekArc, int progress, boolean fromUser) {
                // The thumb is tinted through its Paint for a ShapeDrawable or through setColor
                // for a GradientDrawable; any other drawable keeps its colour.
                color = progressToRgb(progress);

                //Update color of the thumb seekbar
                rgbThumb = rgbSeekBar.getmThumb();
                if(rgbThumb instanceof ShapeDrawable) {
                    ((ShapeDrawable) rgbThumb).getPaint().setColor(color);
                }
                else if (rgbThumb instanceof GradientDrawable) {
                    ((GradientDrawable) rgbThumb).setColor(color);
                }
                rgbSeekBar.setmThumb(rgbThumb);
            }
            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // The back control hides the side menu on tablets, which requires the host to be an
            // ActivityMainTablet, and otherwise finishes the host.
            case R.id.controlBoxLeft:
                if (k() != null) {
                    if(com.soldatra.clicksmartapp.common.Application.isTablet()) {
                        ((ActivityMainTablet)k()).hideSideMenu();
                    } else {
                        k().finish();
                    }
                }
                break;
            case R.id.onOff:
                Device2.sendAction(device);
                break;
            case R.id.circus:
                // Demo is offered only when the device has an action named "demo"; the local
                // request passes null listeners, so neither success nor failure is reported.
                if (device.getActionByName("demo") != null) {
                    if (device.local) {
                        Device2.sendRequest(device, new CameraParam[]{device.getActionByName("demo")}, new Object[]{!demo}, null, null);
                    } else {
                        ApiClient.INSTANCE.sendAction(
                                device.deviceId, new CameraParam[]{device.getActionByName("demo")}, !demo);
                    }
                }
                break;
            case R.id.automat:
                // A local device needs the plan state active and an automat action; a remote
                // device needs to be in devices, and there the action is sent without a null
                // check. Otherwise a long toast asks the user to add the device to a schedule.
                if (device.local){
                    if(plan) {
                        CameraParam action = device.getActionByType(CameraParam.ParamAction.automat);
                        if(action != null) {
                            Device2.sendRequest(device, new CameraParam[]{action}, new Object[]{!automat}, null, null);
                        }
                    } else {
                        Toast.makeText(k(), a(R.string.need_to_add_dev_to_sched), Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    if(devices.contains(device)) {
                        CameraParam action = device.getActionByType(CameraParam.ParamAction.automat);
                        ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{action}, !automat);
                    }
                    else {
                        Toast.makeText(k(), a(R.string.need_to_add_dev_to_sched), Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    //Use this to update from all device's values when they are re-fetched
    public void updateFromDevice() {

        // With no states, nothing is copied and no view is touched.
        if (device.states == null) {
            return;
        }

        // Later states of the same type overwrite earlier ones. For example, a brightness intValue
        // of 128 over a range of 255 becomes round(50.2), that is 50 percent.
        for (DeviceDatapoint state : device.states) {
            switch(state.type) {
                case brightness:
                    CameraParam action = device.getActionByType(CameraParam.ParamAction.brightness);
                    brightness = (int)Math.round(state.intValue/ (double)(action.maxInt - action.minInt) * 100);
                    break;
                case red:
                    red = state.intValue;
                    break;
                case green:
                    green = state.intValue;
                    break;
                case blue:
                    blue = state.intValue;
                    break;
                case demo:
                    demo = state.active;
                    break;
                case automat:
                    automat = state.active;
                    break;
                case plan:
                    plan = state.active;
                    break;
            }
        }

        brightnessValue.setText(String.valueOf(brightness));
        // The round trip snaps the colour onto the ring's palette: RGB values that match no
        // position make rgbToProgress return 1530, which progressToRgb turns into pure red.
        color = progressToRgb(rgbToProgress(red, green, blue));
        brightnessSeekBar.setProgress(brightness);
        rgbSeekBar.setProgress(rgbToProgress(red, green, blue));

        updateButtons();
    }
    /**
     * Nothing is restyled when t() returns null; otherwise the demo and automat buttons get solid
     * backgrounds when their flag is set and outlined ones when it is not.
     */
    private void updateButtons() {
        if(t() != null) {
            if (demo) {
                t().findViewById(R.id.circus).setBackgroundResource(whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button);
                ((TextView) t().findViewById(R.id.circusTxt)).setTextColor(Color.WHITE);
            } else {
                t().findViewById(R.id.circus).setBackgroundResource(whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
                ((TextView) t().findViewById(R.id.circusTxt)).setTextColor(whiteTheme ? l().getColorStateList(R.color.white_grey_to_white_click) : l().getColorStateList(R.color.white_color));
            }
            // A brightness of zero or below selects R.string.on, anything above selects
            // R.string.off.
            if (brightness<=0){
                onOffText.setText(a(R.string.on));
            }
            else {
                onOffText.setText(a(R.string.off));
            }
            ((RelativeLayout)t().findViewById(R.id.automat)).setBackgroundResource(automat ? whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button : whiteTheme ? R.drawable.purple_button : R.drawable.blue_button);
            ((TextView) t().findViewById(R.id.automatTxt)).setTextColor(automat ? l().getColorStateList(R.color.white_color) : whiteTheme ? l().getColorStateList(R.color.white_grey_to_white_click) : l().getColorStateList(R.color.white_color));


        }
    }

    /**
     * Linear search over positions 0–1529, calling progressToRgb up to 1530 times. It returns the
     * first position whose colour equals rgb(red, green, blue), so (0, 0, 255) gives 510.
     */
    public int rgbToProgress(int red, int green, int blue) {
        Log.d("updateColor", "Update color running...");
        int i = 0;
        // Falls back to the last position when no colour matches
        for (i = 0; i < 1530; i++) {
            if(progressToRgb(i) == Color.rgb(red,green,blue)) {
                break;
            }
        }
        return i;
    }

    /**
     * Maps a position to one of six 255-wide segments: white to magenta (green falls), magenta to
     * blue (red falls), blue to cyan (green rises), cyan to green (blue falls), green to yellow
     * (red rises) and yellow to red (green falls). Subtraction and % bind tighter than &, so 0xFF
     * & progress - 255 masks the difference. Positions of 1531 or more match no branch and give
     * black.
     */
    public int progressToRgb(int progress) {
        int newRed = 0;
        int newGreen = 0;
        int newBlue = 0;
        if (progress < 256) {
             newRed = 0xFF;
             newGreen = 0xFF - progress;
             newBlue = 0xFF;
        }else if (progress < 511) {
             newRed = 0xFF - (0xFF & progress - 255);
             newGreen = 0x00;
             newBlue = 0xFF;
        }else if (progress < 766) {
             newRed = 0x00;
             newGreen = 0xFF & progress - 510;
             newBlue = 0xFF;
        }else if (progress < 1021) {
             newRed = 0x00;
             newGreen = 0xFF;
             // At 766, 766 % 765 is 1 and blue is 254; at 1020 it is 255 and blue is 0.
             newBlue = 0xFF - (0xFF & progress % 765);
        }else if (progress < 1276) {
             newRed = 0xFF & progress % 1020;
             newGreen = 0xFF;
             newBlue = 0x00;
        }else if (progress < 1531) {
             newRed = 0xFF;
             newGreen = 0xFF - (0xFF & progress % 1275);
             newBlue = 0x00;
        }
        return Color.rgb(newRed, newGreen, newBlue);
    }


    /**
     * Keeps touch off for another 1500 ms after a successful reply, then re-enables both rings.
     * The Handler posts to the looper of the thread that calls this method.
     */
    private void lockSeekBarsBriefly() {
        ignoreUpdates = true;
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                ignoreUpdates = false;
                brightnessSeekBar.setTouchEnabled(!ignoreUpdates, false);
                rgbSeekBar.setTouchEnabled(!ignoreUpdates, false);
            }
        }, 1500);
    }

    /**
     * Re-enables both rings at once; used when a request fails.
     */
    private void unlockSeekBars() {
        ignoreUpdates = false;
        brightnessSeekBar.setTouchEnabled(!ignoreUpdates, false);
        rgbSeekBar.setTouchEnabled(!ignoreUpdates, false);
    }

    private float dpToPx(float dpValue) {
        // Converts density-independent pixels with the display metrics; for example, 103 dp at
        // density 2.0 is 206 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, l().getDisplayMetrics());
    }


    /**
     * Sets the back label and a theme-dependent arrow icon, and sends the click to onClick's
     * controlBoxLeft case.
     */
    private void setupBackButton(View parent, int titleId) {
        TextView controlLabel = (TextView)parent.findViewById(R.id.controlBoxLeftText);
        controlLabel.setText(a(titleId));
        ImageView controlImg = (ImageView)parent.findViewById(R.id.controlBoxLeftImage);
        controlImg.setImageResource(this.whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena : R.drawable.back_btn);

        parent.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
    }
}
