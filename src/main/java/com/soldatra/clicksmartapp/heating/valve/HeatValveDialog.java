/*
 * Shows a heating valve's state and lets the user change it. The controls are a circular seek bar
 * for the requested temperature and plus/minus buttons for open-window sensitivity (0 to 3) and
 * open-window off time (0 to 60, in steps of 10), spread over two pages of a ViewFlipper. The
 * device comes in through the fragment arguments. Each differing loader result replaces it and is
 * redrawn by refreshUi. When a drag on the seek bar ends, the value goes either straight to a
 * local device through Device2.sendRequest or through ApiClient, with the sendingPending flag
 * locking the bar until the request settles.
 */
package com.soldatra.clicksmartapp.heating.valve;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.m;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceLoader;
import com.soldatra.clicksmartapp.view.CircularSeekBar;

import org.json.JSONObject;

/**
 * The three a overloads that take a loader id or a j<Object> handle DeviceLoader results. onClick
 * handles the plus/minus buttons and the two navigation boxes.
 */
public class HeatValveDialog extends m implements z.a_2<Object>, View.OnClickListener {

    /**
     * Replaced as a whole object when new data arrives, so the seek bar callbacks look up the
     * requestedTemperatue param on the current device each time instead of caching it.
     */
    private Device2 device;

    private CircularSeekBar seekBar;
    /**
     * True from the end of a drag until the send fails, or until 1.5 s after it succeeds. The seek
     * bar's touch is enabled with the negation of this flag.
     */
    private boolean sendingPending = false;
    private ViewFlipper flipper;
    /**
     * Set only on the unchanged-result path of a(j, Object), and never reset.
     */
    private boolean initialLoadDone = false;
    /**
     * Chooses the layout, paint colors, thumb color and every drawable. It must be set before
     * setupViews runs, which is why the view-creating a(...) reads it first.
     */
    private boolean whiteTheme = false;
    private Paint arcPaint;
    private Paint progressPaint;
    private Drawable thumb;

    /**
     * The device travels in the arguments bundle under the key "device", the same key a(Bundle)
     * reads back. Device2 must therefore be Serializable.
     */
    public static HeatValveDialog newInstance(final Device2 device) {
        HeatValveDialog dialog = new HeatValveDialog();
        Bundle args = new Bundle();
        args.putSerializable("device", device);
        dialog.g(args);
        return dialog;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Every other method dereferences device without a null check, so this argument has to be
        // present.
        device = (Device2) j().getSerializable("device");
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before inflation and setupViews, because both the layout choice and the colors set
        // in setupViews depend on it.
        whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
        View rootView = inflater.inflate(whiteTheme ? R.layout.white_heat_dialog_valve : R.layout.heat_dialog_valve, container, false);
        setupViews(rootView);
        return rootView;
    }

    private void setupViews(View rootView) {
        setupLeftBox(rootView, R.string.back);
        setupRightBox(rootView, R.string.next);

        ((TextView)rootView.findViewById(R.id.action)).setText(((TextView)rootView.findViewById(R.id.action)).getText().toString().toLowerCase());

        rootView.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
        rootView.findViewById(R.id.controlBoxRight).setOnClickListener(this);

        flipper = (ViewFlipper)rootView.findViewById(R.id.ventilControll);
        rootView.findViewById(R.id.sensPlus).setOnClickListener(this);
        rootView.findViewById(R.id.timePlus).setOnClickListener(this);
        rootView.findViewById(R.id.sensMinus).setOnClickListener(this);
        rootView.findViewById(R.id.timeMinus).setOnClickListener(this);
        rootView.findViewById(R.id.onOffPress).setOnClickListener(this);

        // Dashed track: 3 px dashes with a 25 px gap under the white theme and a 30 px gap
        // otherwise.
        arcPaint = new Paint();
        arcPaint.setColor(whiteTheme ? l().getColor(R.color.w_grey):l().getColor(android.R.color.white));
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3);
        arcPaint.setPathEffect(new DashPathEffect(new float[]{3, whiteTheme ? 25: 30}, 0));

        progressPaint = new Paint();
        progressPaint.setColor(whiteTheme ? l().getColor(R.color.w_grey):l().getColor(android.R.color.white));
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3);

        seekBar = (CircularSeekBar)rootView.findViewById(R.id.temp);
        // Fallback maximum, kept only when the device has no requestedTemperatue param.
        seekBar.setmMax(64);
        seekBar.setSmallThumb(false);
        // The arc starts at 50 degrees and spans 260, leaving a 100 degree gap. The rotation of 90
        // turns the whole arc.
        seekBar.setStartAngle(50);
        seekBar.setSweepAngle(260);
        seekBar.setArcRotation(90);
        seekBar.setTouchInSide(false);
        seekBar.setmArcPaint(arcPaint);
        seekBar.setmProgressPaint(progressPaint);
        thumb = seekBar.getmThumb();
        // Only a GradientDrawable thumb is recolored; any other drawable keeps its own color.
        if (thumb instanceof GradientDrawable){
            ((GradientDrawable)thumb).setColor(whiteTheme ? l().getColor(R.color.purple): Color.rgb(245, 134, 60));
        }
        seekBar.setmThumb(thumb);

        // Cloud devices use maxReal * 2 as the maximum, so maxReal 30 gives 60. Local devices
        // replace that with maxInt.
        if (device.getActionByType(CameraParam.ParamAction.requestedTemperatue) != null) {
            seekBar.setmMax((int) (device.getActionByType(CameraParam.ParamAction.requestedTemperatue).maxReal * 2));
            if(device.local) {
                seekBar.setmMax(device.getActionByType(CameraParam.ParamAction.requestedTemperatue).maxInt);
            }

        }

        seekBar.setOnSeekArcChangeListener(new CircularSeekBar.OnSeekArcChangeListener() {
            @Override
            public void onStartTrackingTouch(CircularSeekBar seekArc) {
            }

            @Override
            public void onProgressChanged(CircularSeekBar seekArc, int progress, boolean fromUser) {
                try {
                    CameraParam param = device.getActionByType(CameraParam.ParamAction.requestedTemperatue);
                    double value = Math.round((int)(param.maxReal - param.minReal) * (progress/100.0));
                    double sendValue = param.stepReal * progress;
                    if (device.local) {
                        // Local progress counts half-degree steps, so progress 43 shows as 21.5.
                        sendValue = progress / 2.0;
                    }
                    seekBar.setmProgress(progress);
                    TextView tempValue = (TextView) t().findViewById(R.id.tempValue);
                    tempValue.setText(String.valueOf(sendValue).replace(".", ","));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekArc) {
                CameraParam param = device.getActionByType(CameraParam.ParamAction.requestedTemperatue);
                // Without the param nothing is sent and touch stays enabled.
                if (param == null) {
                    return;
                }
                double value = Math.round((int)(param.maxReal - param.minReal) * (seekArc.getmProgress()/100.0));
                double sendValue = seekArc.getmProgress() * param.stepReal;
                if (device.local) {
                    sendValue = seekArc.getmProgress() / 2.0;
                }

                // Touch is disabled before the request goes out, so a second drag cannot start
                // another send while this one is pending.
                sendingPending = true;
                seekBar.setTouchEnabled(!sendingPending, false);

                if (device.local) {
                    // Local devices take a scaled integer. With divide 10, progress 43 (21.5) is
                    // sent as 215.
                    Device2.sendRequest(device, new CameraParam[]{param}, new Object[]{(int) (param.divide * sendValue)}, new com.android.volley.Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            // On success the lock is not lifted at once; suppressUpdatesBriefly
                            // keeps it for another 1.5 s.
                            onJsonResponse((JSONObject)response);
                        }

                        public void onJsonResponse(JSONObject response) {
                            suppressUpdatesBriefly();
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the lock is lifted immediately and a toast reports it.
                            sendingPending = false;
                            seekBar.setTouchEnabled(!sendingPending, false);
                            Toast.makeText(Application.getInstance(), R.string.deviceCommFailed, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Cloud devices receive sendValue unscaled, as a double such as 21.5.
                    ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{param}, new com.android.volley.Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            onJsonResponse((JSONObject)response);
                        }

                        public void onJsonResponse(JSONObject response) {
                            suppressUpdatesBriefly();
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            sendingPending = false;
                            seekBar.setTouchEnabled(!sendingPending, false);
                            Toast.makeText(Application.getInstance(), R.string.deviceCommFailed, Toast.LENGTH_SHORT).show();
                        }
                    }, new Object[]{sendValue});
                }
            }
        });
    }

    @Override
    public void u() {
        super.u();
        // Passes id 0, no bundle and this object to s().a. v() passes the same id 0 to s().a.
        s().a(0, null, this);
    }

    @Override
    public void v() {
        super.v();
        s().a(0);
    }

    @Override
    public j<Object> a(int id, Bundle args) {
        // Ignores id and args, and builds a DeviceLoader from k() and the current deviceId.
        return new DeviceLoader(k(), device.deviceId);
    }

    @Override
    public void a(j<Object> loader, Object data) {
        // Null results are ignored, leaving the current device and UI as they are.
        if (data != null) {
            // A result whose states differ is always applied. An unchanged one is applied only
            // while initialLoadDone is false, and that flag is set only on the unchanged path.
            // So if the first result differs, the next unchanged one can still get through once.
            if (Device2.statesDiffer(device, (Device2)data)) {
                device = (Device2)data;
                refreshUi();
            } else if (!initialLoadDone) {
                // the first loaded result is applied even when it is unchanged
                device = (Device2)data;
                refreshUi();
                initialLoadDone = true;
            }
        }
    }

    @Override
    public void a(j<Object> loader) {
    }

    /**
     * Does nothing when the device has no states or t() is null. The -1 defaults mark values as
     * unknown, while actualTemp defaults to 0 and is shown as "0,0°C".
     */
    protected void refreshUi() {
        if (device.states != null && t() != null) {
            int openTime = -1;
            int openSens = -1;
            double ventil = -1;
            double temp = -1;
            double actualTemp = 0;
            boolean iconWindow = false;
            boolean baterry = false;
            for (DeviceDatapoint state : device.states) {
                // Only states with a value count. A later state of the same type overwrites an
                // earlier one, and types not listed are skipped.
                if (state.hasValue) {
                    switch (state.type) {
                        case temperature:
                            actualTemp = state.doubleValue;
                            break;
                        case requestTemperature:
                            temp = state.doubleValue;
                            break;
                        case battery:
                            baterry = state.active;
                            break;
                        case openWindowSensitivity:
                            int presensVal = (int)toPercent(state.intValue, device.getActionByType(CameraParam.ParamAction.openWindowSensitivity));
                            // The raw intValue is what is shown and what adjustSensitivity later
                            // steps from.
                            openSens = state.intValue;
                            break;
                        case openWindowOffTime:
                            int pretimeVal = (int)toPercent(state.intValue, device.getActionByType(CameraParam.ParamAction.openWindowOffTime));
                            openTime = state.intValue;
                            break;
                        case openValve:
                            ventil = state.doubleValue;
                            break;
                        case openWindow:
                            iconWindow = state.active;
                            break;
                    }
                }
            }
            // Local states hold scaled integers: 215 with divide 10 becomes 21.5. A divide of zero
            // or less leaves the value as it is, avoiding a division by zero.
            if(device.local) {
                CameraParam param = device.getActionByType(CameraParam.ParamAction.requestedTemperatue);
                if (param != null && param.divide > 0) {
                    temp = temp / param.divide;
                }
                CameraParam paramactualTemp = device.getActionByType(CameraParam.ParamAction.temperature);
                if (paramactualTemp != null && paramactualTemp.divide > 0)  {
                    actualTemp = actualTemp / paramactualTemp.divide;
                }
            }

            ImageView batteryImage = (ImageView)t().findViewById(R.id.baterry);
            // Picks the first drawable pair when baterry is true and the second pair otherwise,
            // each taking its w_ variant under the white theme.
            batteryImage.setImageResource(baterry? whiteTheme ? R.drawable.w_topeni_stav_baterie_nabito: R.drawable.stav_baterie_nabito: whiteTheme ? R.drawable.w_topeni_stav_baterie_vybito:R.drawable.stav_baterie_vybito);

            ImageView ventilImage = (ImageView)t().findViewById(R.id.ventilImg);
            ventilImage.setImageResource(whiteTheme ? R.drawable.w_topeni_otevreni_hlavice: R.drawable.otevreni_hlavice);

            TextView openVentil = (TextView)t().findViewById(R.id.ventil);
            // One decimal in the default locale, so 42.36 shows as "42.4%" in an English locale.
            // The -1 default shows "- %".
            if (ventil>=0) {
                openVentil.setText(String.format("%.1f", ventil) + "%");
            } else {
                openVentil.setText("- %");
            }

            ImageView window = (ImageView)t().findViewById(R.id.window);
            window.setImageResource(iconWindow? whiteTheme ? R.drawable.w_topeni_stav_okna_otevreno:R.drawable.stav_okna_otevreno: whiteTheme ? R.drawable.w_topeni_stav_okna_zavreno:R.drawable.stav_okna_zavreno);

            TextView sensValue = (TextView) t().findViewById(R.id.sensValue);
            // Negative values, meaning the state never arrived, show the unknown string.
            // adjustSensitivity and adjustTime then fail to parse it and do nothing.
            sensValue.setText(openSens >= 0 ? "" + openSens: a(R.string.heat_valve_dialog_unknown));
            TextView sensTime = (TextView) t().findViewById(R.id.sensTime);
            sensTime.setText(openTime >= 0 ? "" + openTime : a(R.string.heat_valve_dialog_unknown));

            TextView deviceName = (TextView) t().findViewById(R.id.deviceName);
            deviceName.setText(device.name);

            TextView actualTempText = (TextView) t().findViewById(R.id.actualTempValue);
            // String.valueOf with the dot swapped for a comma: 21.5 shows as "21,5°C".
            actualTempText.setText(String.valueOf(actualTemp).replace(".",",") + "°C");
            TextView tempText = (TextView) t().findViewById(R.id.tempValue);
            tempText.setText(Application.createDecimalFormat().format(temp));
            // Progress counts half-degree steps, so 21.5 becomes 43, the inverse of the local
            // progress / 2.0. An unknown temp of -1 gives -2.
            seekBar.setProgress((int)(temp * 2));
        }
    }

    /**
     * Sets the label from the given string id and the arrow drawable for the theme, and routes
     * clicks to onClick.
     */
    private void setupLeftBox(View rootView, int buttonTextId) {
        ((TextView) rootView.findViewById(R.id.controlBoxLeftText)).setText(a(buttonTextId));
        ((ImageView) rootView.findViewById(R.id.controlBoxLeftImage)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena: R.drawable.back_btn);
        rootView.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
    }

    private void setupRightBox(View rootView, int buttonTextId) {
        ((TextView) rootView.findViewById(R.id.controlBoxRightText)).setText(a(buttonTextId));
        ((ImageView) rootView.findViewById(R.id.controlBoxRightImage)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_doprava:R.drawable.next_btn);
        rootView.findViewById(R.id.controlBoxRight).setOnClickListener(this);
    }

    /**
     * Divides by the param's integer range and scales to 100: value 2 with minInt 0 and maxInt 3
     * gives about 66.67. A null param returns the value unchanged.
     */
    protected double toPercent(double value, CameraParam cameraParam) {
        return cameraParam != null ? value / (cameraParam.maxInt - cameraParam.minInt) * 100: value;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.timeMinus : {
                adjustTime("minus");
                break;
            }
            case R.id.timePlus : {
                adjustTime("plus");
                break;
            }
            case R.id.sensMinus : {
                adjustSensitivity("minus");
                break;
            }
            case R.id.sensPlus: {
                adjustSensitivity("plus");
                break;
            }
            case R.id.controlBoxRight : {
                // Forward moves only from page 0 to page 1 and hides the right box, so no further
                // forward step is offered.
                if (flipper.getDisplayedChild() == 0 && flipper != null) {
                    flipper.setDisplayedChild(1);
                    t().findViewById(R.id.controlBoxRight).setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.controlBoxLeft : {
                // Back on page 1 returns to page 0 and shows the right box again; on page 0 it
                // calls finish() on k().
                if (flipper.getDisplayedChild() == 1) {
                    flipper.setDisplayedChild(0);
                    t().findViewById(R.id.controlBoxRight).setVisibility(View.VISIBLE);
                } else {
                    k().finish();
                }
                break;
            }
        }
    }

    /**
     * Steps from the number currently shown in sensTime, not from device state. Text that is not
     * an integer, such as the unknown label, makes it return without sending.
     */
    private void adjustTime(String value) {
        TextView tempText = (TextView)t().findViewById(R.id.sensTime);
        int temp;
        try {
            temp = Integer.parseInt(tempText.getText().toString());
        } catch (NumberFormatException e) {
            // value is not known yet
            return;
        }
        // Only the exact values 60 (for plus) and 0 (for minus) block a step. For example, 50 plus
        // sends 60, while 60 plus sends nothing.
        if ((temp != 60 || !value.equalsIgnoreCase("plus")) && (temp != 0 || !value.equalsIgnoreCase("minus"))) {
            if (value.equalsIgnoreCase("plus")) {
                temp += 10;
            } else {
                temp -= 10;
            }
            CameraParam param = device.getActionByType(CameraParam.ParamAction.openWindowOffTime);
            if (device.local) {
                // Sent without listeners and without touching the text. The shown value changes
                // only when refreshUi later runs with new states.
                Device2.sendRequest(device, new CameraParam[]{param}, new Object[]{temp}, null, null);
            } else {
                ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{param}, temp);
            }

        }
    }

    /**
     * Works like adjustTime, but steps by 1 between 0 and 3 and reads sensValue.
     */
    private void adjustSensitivity(String value) {
        TextView tempText = (TextView)t().findViewById(R.id.sensValue);
        int temp;
        try {
            temp = Integer.parseInt(tempText.getText().toString());
        } catch (NumberFormatException e) {
            // value is not known yet
            return;
        }
        // At 3 plus or 0 minus nothing is sent; otherwise 2 plus sends 3.
        if ((temp != 3 || !value.equalsIgnoreCase("plus")) && (temp != 0 || !value.equalsIgnoreCase("minus"))) {
            if (value.equalsIgnoreCase("plus")) {
                temp++;
            } else {
                temp--;
            }
            CameraParam param = device.getActionByType(CameraParam.ParamAction.openWindowSensitivity);
            if (device.local) {
                Device2.sendRequest(device, new CameraParam[]{param}, new Object[]{temp}, null, null);
            } else {
                ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{param}, temp);
            }

        }
    }

    /**
     * Keeps the seek bar locked for 1500 ms after a successful send, then unlocks it. The Handler
     * is bound to the calling thread's looper, which for Volley listeners is the main thread.
     */
    private void suppressUpdatesBriefly() {
        sendingPending = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendingPending = false;
                seekBar.setTouchEnabled(!sendingPending, false);
            }
        }, 1500); // 1.5 second
    }

}
