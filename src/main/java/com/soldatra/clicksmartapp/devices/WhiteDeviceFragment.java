/*
 * Shows a control screen for one white-light device, with one circular slider for brightness and
 * one for white balance, and sends each slider change to the device. A slider release sends the
 * value straight to the device when device.local is set, otherwise it goes through ApiClient. Both
 * sliders stay locked from the release until the request fails or until 1.5 s after it succeeds. A
 * DeviceLoader, started in onResume and destroyed in onPause, delivers fresh device states.
 * applyDevice then writes those states back into the sliders, the brightness text and the automat
 * button. The whiteMode preference, read before the layout is inflated, picks the layout, colours
 * and icons.
 */
package com.soldatra.clicksmartapp.devices;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import com.soldatra.clicksmartapp.provider.DeviceLoader;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.view.CircularSeekBar;

import java.util.List;

import org.json.JSONObject;

public class WhiteDeviceFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {

    /**
     * Shows the brightness slider position, 0–100, not the device value.
     */
    private TextView brightnessText;
    private CircularSeekBar brightnessSeekBar;
    private CircularSeekBar whiteSeekBar;

    private Paint arcPaint;
    private Paint progressPaint;
    private Drawable brightnessThumb;
    private Drawable whiteThumb;

    /**
     * Device's automat state from its last loaded datapoints; the automat button sends the
     * opposite of this value.
     */
    private boolean automat = false;
    /**
     * True when the device's plan datapoint is active; a local device may toggle automat only when
     * it is set.
     */
    private boolean plan = false;
    /**
     * Set when a slider change is sent and cleared by clearBusy or scheduleBusyReset; the sliders
     * follow it through setInteractive.
     */
    private boolean busy = false;
    /**
     * Set after the first loader result is applied, so later results that do not differ are
     * ignored.
     */
    private boolean loaded = false;
    /**
     * Read from preferences in onCreateView; it must be set before setupViews and
     * setupControlBoxLeft, which choose colours and drawables from it.
     */
    private boolean whiteMode = false;

    private TextView onOffText;

    /**
     * Holds the 0–100 slider percentage after applyDevice, but the stepped device value after a
     * slider release.
     */
    private int brightness;
    /**
     * White slider progress plus 10; the device is sent 255 minus this value, so progress 0–235
     * becomes a device value of 245 down to 10.
     */
    private int whiteBalance;

    private Device2 device;
    private View rootView;
    /**
     * Read once when the view is created; for a remote device, automat may be toggled only if it
     * is in this list.
     */
    private List<Device2> scheduledDevices;

    /**
     * Puts the device in the arguments bundle, where onCreate reads it back; the fragment must be
     * created this way.
     */
    public static WhiteDeviceFragment newInstance(Device2 device) {
        WhiteDeviceFragment fragment = new WhiteDeviceFragment();
        Bundle args = new Bundle();
        args.putSerializable("device", device);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * getArguments must hold a Device2 under "device", otherwise the later device accesses fail.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        device = (Device2) args.getSerializable("device");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        whiteMode = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));

        // The layout choice uses whiteMode, so the preference read above must come first.
        rootView = inflater.inflate(whiteMode ? R.layout.white_fragment_white : R.layout.fragment_white, container, false);
        setupViews(rootView);
        scheduledDevices = ScheduleTable.getAllDevices(Application.getAppContentResolver());
        return rootView;
    }

    /**
     * Builds both sliders with their paints, thumbs, touch handling and change listeners, and
     * wires the three buttons to onClick.
     */
    public void setupViews(View rootView) {
        setupControlBoxLeft(rootView, R.string.back);
        TextView action = (TextView) rootView.findViewById(R.id.action);
        action.setText(action.getText().toString().toLowerCase());

        rootView.findViewById(R.id.whiteColor).setOnClickListener(this);
        rootView.findViewById(R.id.onOff).setOnClickListener(this);
        rootView.findViewById(R.id.automat).setOnClickListener(this);

        brightnessText = (TextView) rootView.findViewById(R.id.brightnessValue);
        ((TextView) rootView.findViewById(R.id.deviceName)).setText(device.name);
        onOffText = (TextView) rootView.findViewById(R.id.txtOnOff);

        // Dashed track for the brightness arc: 3 px dashes with 25 px gaps in white mode and 30 px
        // gaps otherwise.
        arcPaint = new Paint();
        arcPaint.setColor(whiteMode ? getResources().getColor(R.color.w_grey) : getResources().getColor(android.R.color.white));
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3);
        arcPaint.setPathEffect(new DashPathEffect(new float[]{3, whiteMode ? 25 : 30}, 0));

        progressPaint = new Paint();
        progressPaint.setColor(whiteMode ? getResources().getColor(R.color.w_grey) : getResources().getColor(android.R.color.white));
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3);

        // The 260° sweep starts 50° in and is rotated 90°, which leaves the gap at the bottom;
        // progress runs 0–100.
        brightnessSeekBar = (CircularSeekBar) rootView.findViewById(R.id.brightness);
        brightnessSeekBar.setStartAngle(50);
        brightnessSeekBar.setSweepAngle(260);
        brightnessSeekBar.setArcRotation(90);
        brightnessSeekBar.setTouchInSide(true);
        brightnessSeekBar.setmArcPaint(arcPaint);
        brightnessSeekBar.setmProgressPaint(progressPaint);
        brightnessSeekBar.setmMax(100);
        brightnessThumb = brightnessSeekBar.getmThumb();

        // Only a GradientDrawable thumb is recoloured; any other thumb type is set back unchanged.
        if (brightnessThumb instanceof GradientDrawable) {
            ((GradientDrawable) brightnessThumb).setColor(whiteMode ? getResources().getColor(R.color.purple) : Color.WHITE);
        }
        brightnessSeekBar.setmThumb(brightnessThumb);

        // Stops the parent from intercepting while a finger is down, so a scrolling container does
        // not take over a drag. Returning true consumes the event after passing it on to the
        // slider's own onTouchEvent.
        brightnessSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                v.onTouchEvent(event);
                return true;
            }
        });

        brightnessSeekBar.setOnSeekArcChangeListener(new CircularSeekBar.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar seekArc, int progress, boolean fromUser) {
                CameraParam actionBrightness = device.getActionByType(CameraParam.ParamAction.brightness);
                // Converts the percentage to device units and rounds it down to the step. With a
                // range of 0–255 and a step of 5, progress 50 gives 127.5, rounded to 128, then
                // 125.
                double brightness = Math.round(((double) progress / 100) * (actionBrightness.maxInt - actionBrightness.minInt));
                int stepBrightness = (int) (brightness - (brightness % actionBrightness.stepInt));

                // Snap the thumb to the device's brightness step
                int thumbBrightness = (int) ((double) stepBrightness / (double) (actionBrightness.maxInt - actionBrightness.minInt) * 100);

                brightnessSeekBar.setmProgress(thumbBrightness);
                brightnessText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekArc) {

            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekArc) {
                // Recomputes the stepped value from the slider's final progress, because the
                // snapping in onProgressChanged is not stored anywhere.
                CameraParam actionBrightness = device.getActionByType(CameraParam.ParamAction.brightness);
                double brightness = Math.round(((double) brightnessSeekBar.getmProgress() / 100) * (actionBrightness.maxInt - actionBrightness.minInt));
                WhiteDeviceFragment.this.brightness = (int) (brightness - (brightness % actionBrightness.stepInt));
                // Caps the sent value at 255.
                if (WhiteDeviceFragment.this.brightness > 255)
                    WhiteDeviceFragment.this.brightness = 255;

                // Locks both sliders before the request, so no second change is sent while it is
                // in flight.
                busy = true;
                whiteSeekBar.setInteractive(!busy, false);
                brightnessSeekBar.setInteractive(!busy, false);

                // A local request carries only brightness. A remote action carries brightness and
                // white balance together, so the current white value is sent as well.
                if (device.local) {
                    Device2.sendRequest(device, new CameraParam[]{device.getActionByType(CameraParam.ParamAction.brightness)}, new Object[]{WhiteDeviceFragment.this.brightness}, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Keeps the sliders locked for another 1.5 s after success.
                            scheduleBusyReset();
                        }
                    }, new Response.ErrorListener() {
						
						@Override
						public void onErrorResponse(VolleyError error) {
							 // Unlocks at once on failure and shows the error toast.
							 clearBusy();
		                        Toast.makeText(Application.getInstance(), R.string.deviceCommFailed, Toast.LENGTH_SHORT).show();
							
						}
					});
                } else {
                    ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByType(CameraParam.ParamAction.brightness), device.getActionByType(CameraParam.ParamAction.whiteBalance)}, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            scheduleBusyReset();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            clearBusy();
                            Toast.makeText(Application.getInstance(), R.string.deviceCommFailed, Toast.LENGTH_SHORT).show();
                        }
                    }, new Object[]{WhiteDeviceFragment.this.brightness, (255 - WhiteDeviceFragment.this.whiteBalance)});
                }
            }
        });

        // The paint fields are reused for the white slider. The brightness slider was already
        // given the first pair.
        arcPaint = new Paint();
        arcPaint.setColor(getResources().getColor(android.R.color.white));
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(15);
        // Centred at 105 dp × 83 dp in the view. With null positions the colours are spread evenly
        // around the sweep.
        Shader gradient = new SweepGradient(dpToPx(105), dpToPx(83), new int[]{-1672144, -1672144, -677824, -2044857, -1255844, -725049, Color.WHITE, Color.WHITE, Color.WHITE}, null);
        arcPaint.setShader(gradient);
        progressPaint = new Paint();
        // A transparent progress paint leaves only the gradient track and the thumb visible.
        progressPaint.setColor(getResources().getColor(android.R.color.transparent));
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(15);

        whiteSeekBar = (CircularSeekBar) rootView.findViewById(R.id.white);
        whiteSeekBar.setStartAngle(50);
        whiteSeekBar.setSweepAngle(260);
        whiteSeekBar.setArcRotation(90);
        whiteSeekBar.setTouchInSide(true);
        whiteSeekBar.setmArcPaint(arcPaint);
        whiteSeekBar.setmProgressPaint(progressPaint);
        // A maximum of 235 plus the offset of 10 keeps whiteBalance within 10–245.
        whiteSeekBar.setmMax(235);
        whiteSeekBar.setRoundedEdges(true);
        whiteThumb = whiteSeekBar.getmThumb();

        if (whiteThumb instanceof GradientDrawable) {
            ((GradientDrawable) whiteThumb).setColor(Color.WHITE);
        }
        whiteSeekBar.setmThumb(whiteThumb);

        whiteSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                v.onTouchEvent(event);
                return true;
            }
        });

        // Recolours the thumb to follow the drag, and sends the value only when the finger lifts.
        whiteSeekBar.setOnSeekArcChangeListener(new CircularSeekBar.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar seekArc, int progress, boolean fromUser) {
                int c = colorForWhite(progress);

                // Updated on every move, so a brightness release sent during or after a white drag
                // carries the latest white value.
                whiteBalance = progress + 10;
                whiteThumb = whiteSeekBar.getmThumb();
                // Handles both ShapeDrawable and GradientDrawable thumbs. Any other thumb keeps
                // its colour.
                if (whiteThumb instanceof ShapeDrawable)
                    ((ShapeDrawable) whiteThumb).getPaint().setColor(c);
                else if (whiteThumb instanceof GradientDrawable)
                    ((GradientDrawable) whiteThumb).setColor(c);
                whiteSeekBar.setmThumb(whiteThumb);
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekArc) {

            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekArc) {
                whiteBalance = whiteSeekBar.getmProgress() + 10;

                // Brightness is recomputed here because a remote action sends both values. Unlike
                // the brightness release, this path does not cap it at 255.
                CameraParam actionBrightness = device.getActionByType(CameraParam.ParamAction.brightness);
                double brightness = Math.round((brightnessSeekBar.getmProgress() / 100d) * (actionBrightness.maxInt - actionBrightness.minInt));
                WhiteDeviceFragment.this.brightness = (int) (brightness - (brightness % actionBrightness.stepInt));

                busy = true;
                whiteSeekBar.setInteractive(!busy, false);
                brightnessSeekBar.setInteractive(!busy, false);

                if (device.local) {
                    // A local request sends only the inverted white balance; for example, progress
                    // 100 gives whiteBalance 110 and sends 145.
                    Device2.sendRequest(device, new CameraParam[]{device.getActionByType(CameraParam.ParamAction.whiteBalance)}, new Object[]{(255 - WhiteDeviceFragment.this.whiteBalance)}, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            scheduleBusyReset();
                        }
                    }, new Response.ErrorListener() {
						
						@Override
						public void onErrorResponse(VolleyError error) {
							 clearBusy();
		                        Toast.makeText(Application.getInstance(), R.string.deviceCommFailed, Toast.LENGTH_SHORT).show();
							
						}
					});
                } else {
                    ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByType(CameraParam.ParamAction.brightness), device.getActionByType(CameraParam.ParamAction.whiteBalance)}, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            scheduleBusyReset();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            clearBusy();
                            Toast.makeText(Application.getInstance(), R.string.deviceCommFailed, Toast.LENGTH_SHORT).show();
                        }
                    }, new Object[]{WhiteDeviceFragment.this.brightness, (255 - WhiteDeviceFragment.this.whiteBalance)});
                }
            }
        });
    }

    /**
     * Copies the device's datapoints into the state fields, then pushes them to the sliders, the
     * text and the button. Nothing changes when states is null.
     */
    private void applyDevice() {
        DeviceDatapoint d;

        if (device.states != null) {
            for (int i = 0; i < device.states.length; i++) {
                d = device.states[i];

                switch (d.type) {
                    case plan:
                        plan = d.active;
                        break;
                    case automat:
                        automat = d.active;
                        break;
                    case brightness:
                        CameraParam actionBrightness = device.getActionByType(CameraParam.ParamAction.brightness);
                        // Stored as a percentage of the range. A device value of 128 with a range
                        // of 255 gives 50.196, which rounds to 50.
                        brightness = (int) Math.round(((double) d.intValue / (double) (actionBrightness.maxInt - actionBrightness.minInt)) * 100.0);
                        break;
                    case whiteBalance:
                    	// The literal text "null" counts as 10; any other value must parse as an
                    	// integer or parseInt throws.
                    	whiteBalance = d.value.equalsIgnoreCase("null") ? 10 : Integer.parseInt(d.value);
                        break;
                }
            }

            brightnessSeekBar.setProgress(brightness);
            brightnessText.setText(String.valueOf(brightness));
            // Reverses the send mapping: a device value of 245 gives progress 0, and 10 (or
            // "null") gives 235.
            whiteSeekBar.setProgress(((255 - whiteBalance)-10));
            updateAutomatButton();
        }
    }

    /**
     * Does nothing once the fragment has no view, because loader results may arrive late.
     */
    private void updateAutomatButton() {
        if (getView() != null) {
        	// The label shows "on" when brightness is zero or below, and "off" otherwise.
        	if(brightness <=0)
        		onOffText.setText(getString(R.string.on));
        	else
        		onOffText.setText(getString(R.string.off));
        	
            RelativeLayout btn = (RelativeLayout) getView().findViewById(R.id.automat);
            TextView badge1 = (TextView) getView().findViewById(R.id.automatTxt);

            	// A solid background marks automat as active. whiteMode picks purple or blue
            	// drawables and the inactive text colour.
            	btn.setBackgroundResource(automat ? whiteMode ? R.drawable.purple_solid_button : R.drawable.blue_solid_button : whiteMode ? R.drawable.purple_button : R.drawable.blue_button);
            	badge1.setTextColor(automat ? getResources().getColorStateList(R.color.white_color) : whiteMode ? getResources().getColorStateList(R.color.white_grey_to_white_click) : getResources().getColorStateList(R.color.white_color));
        }
    }
    
    /**
     * Starts the device loader each time the fragment is resumed; onPause destroys it, so no
     * results arrive while paused.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	
    	getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	getLoaderManager().destroyLoader(0);
    }
    
    @Override
    public Loader<Object> onCreateLoader(int arg0, Bundle args) {
        // The loader is keyed by the device id held when the loader is created.
        return new DeviceLoader(getActivity(), device.deviceId);
    }

	@Override
	public void onLoadFinished(Loader<Object> arg0, Object data) {
		// Compares the new states against the device currently shown. The applied result then
		// replaces device, so later comparisons use it.
		if (data != null) {
            // Data whose states differ is always applied. Unchanged data is applied only
            // once, on the first load, and ignored after that.
            if (Device2.statesDiffer(device, ((Device2) data))) {
                device = (Device2) data;
                applyDevice();
            }
            else if(!loaded) {
                device = (Device2) data;
                applyDevice();
                loaded = true;
            }
        }
	}
	
	@Override
	public void onLoaderReset(Loader<Object> arg0) {
	}

    /**
     * Handles the back control, the full-white preset, the power toggle and the automat toggle.
     */
    @Override
    public void onClick(View v) {
    	CameraParam param;
        switch (v.getId()) { 
            case R.id.controlBoxLeft:
                if (getActivity() != null) {
                    // On tablets the screen sits in a side menu that is hidden; on phones the
                    // hosting activity is finished.
                    if(Application.isTablet())
                    	((ActivityMainTablet) getActivity()).hideSideMenu();
                    else
                        getActivity().finish();
                }
                break;
            case R.id.whiteColor:
	            if (device.local) {
	                // Full white preset: brightness 255, then white balance 10, which applyDevice
	                // maps to slider progress 235. Locally the second request is sent only after
	                // the first succeeds; neither request has an error handler.
	                Device2.sendRequest(device, new CameraParam[]{device.getActionByType(CameraParam.ParamAction.brightness)}, new Object[]{255}, new Response.Listener<JSONObject>() {
	                    @Override
	                    public void onResponse(JSONObject response) {
	                    	Device2.sendRequest(device, new CameraParam[]{device.getActionByType(CameraParam.ParamAction.whiteBalance)}, new Object[]{10}, null, null);
	                    }
	                }, null);
	            } else {
	                // Remotely both values go in one action.
	                ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByType(CameraParam.ParamAction.brightness), device.getActionByType(CameraParam.ParamAction.whiteBalance)}, 255, 10);
	            }
            	break;
            
            case R.id.onOff:
            	// The power toggle is handled entirely by Device2.sendAction.
            	Device2.sendAction(device);
                break;
            case R.id.automat:
            	// Automat may be toggled only for a device that is in a schedule: locally this
            	// comes from the plan flag, remotely from scheduledDevices.
            	if (device.local) {
					if(plan) {
		                param = device.getActionByType(CameraParam.ParamAction.automat);
		                // If the device has no automat action, nothing is sent.
		                if (param != null)
		                    Device2.sendRequest(device, new CameraParam[]{param}, new Object[]{automat ? false : true}, null, null);
					}
					else
						Toast.makeText(getActivity(), getString(R.string.need_to_add_dev_to_sched), Toast.LENGTH_LONG).show();
				} else {
					if(scheduledDevices.contains(device)) {
					param = device.getActionByType(CameraParam.ParamAction.automat);
					ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{param}, automat ? false : true);
					}
					else
						Toast.makeText(getActivity(), getString(R.string.need_to_add_dev_to_sched), Toast.LENGTH_LONG).show();
				}
                break;
        }
    }

    /**
     * Sets the back label and the themed icon, and sends its clicks to onClick.
     */
    private void setupControlBoxLeft(View v, int textId) {
        TextView text = (TextView) v.findViewById(R.id.controlBoxLeftText);
        text.setText(getString(textId));
        ImageView img = (ImageView) v.findViewById(R.id.controlBoxLeftImage);
        img.setImageResource(whiteMode ? R.drawable.w_nastaveni_sipka_zabalena : R.drawable.back_btn);
        v.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
    }

    /**
     * Scales by the display density; at density 2.0, 105 dp is 210 px.
     */
    private float dpToPx(float dp) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());

        return px;
    }

    /**
     * Keeps busy set for 1500 ms, then unlocks both sliders. The Handler posts to the looper of
     * the thread that calls this method.
     */
    private void scheduleBusyReset() {
        busy = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                busy = false;
                brightnessSeekBar.setInteractive(!busy, false);
                whiteSeekBar.setInteractive(!busy, false);
            }
        }, 1500);
    }

    /**
     * Unlocks both sliders at once; used when a request fails.
     */
    private void clearBusy() {
        busy = false;
        brightnessSeekBar.setInteractive(!busy, false);
        whiteSeekBar.setInteractive(!busy, false);
    }

    // Maps a white-balance position to a thumb colour, one colour per 8 steps
    public int colorForWhite(int w) {
        int[] whiteColors = new int[]{-1473228, -1275082, -1208521, -1075910, -942788, -744641, -742847, -1003454, -1263805,
                -1524156, -1653946, -1914554, -1913270, -1781682, -1650351, -1453226, -1387431, -1190048, -1386383,
                -2240386, -858465, -924000, -791629, -659255, -461610, -329756, -131852, -66059, -1, -1};

        // Returns 0 only if the array is empty, which it never is here.
        int white = 0;

        for (int i = 0; i < whiteColors.length; i++) {
            // Inputs below 9, including negatives, use the first colour. So 8 falls here and not
            // in the band for i = 1.
            if (i == 0) {
                if (w < 9) {
                    white = whiteColors[i];
                    break;
                }
            } else if (i < whiteColors.length - 1) {
                // Bands are inclusive at both ends, so a shared edge goes to the lower index: 16
                // gives i = 1, and 100 falls in 96–104, giving i = 12.
                if (w >= (i * 8) && w <= ((i + 1) * 8)) {
                    white = whiteColors[i];
                    break;
                }
            } else if (i >= whiteColors.length - 1) {
                white = whiteColors[i];
            }
        }
        return white;
    }
}
