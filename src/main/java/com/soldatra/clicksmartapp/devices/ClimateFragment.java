/*
 * Shows and controls one climate device, with views for its name, power status, measured and set
 * temperature, plus buttons for power, temperature, mode and fan speed. The Device2 arrives as a
 * serializable argument. Each non-null DeviceLoader result replaces it, and updateViews copies its
 * datapoints into power, mode and fanSpeed and redraws. Separately, a Handler runnable starts
 * RequestService with the device url every five seconds. onClick sends an ApiClient action and
 * then starts the same request at once. The runnable is posted when the view is built, removed and
 * re-posted in u(), and removed in v().
 */
package com.soldatra.clicksmartapp.devices;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.m;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.DeviceLoader;

/**
 * Climate control screen for a single Device2, handling its own button clicks and the loader
 * results for that device.
 */
public class ClimateFragment extends m implements z.a<Object>, View.OnClickListener {

    private Device2 device;
    private TextView deviceNameText,
            statusText ,
            actualTempText ,
            setTempText ;

    private Button turnOnOffButton;
    private ImageView heatUpButton ;
    private ImageView heatDownButton ;
    private LinearLayout heatModeButton ;
    private LinearLayout climmModeButton ;
    private LinearLayout autoModeButton ;
    private LinearLayout serviceModeButton ;
    private LinearLayout lowSpeedButton ;
    private LinearLayout normalSpeedButton ;
    private LinearLayout highSpeedButton ;
    private LinearLayout autoSpeedButton ;

    /**
     * Latest power, mode and fan-speed values copied from the device states in updateViews; power
     * is negated to build the on/off command in onClick.
     */
    private boolean power;
    private int fanSpeed,mode;
    /**
     * Set temperature parsed from the device state in onClick just before sending a one-degree
     * step.
     */
    private double targetTemperature;
    private String deviceUrl;
    private Handler handler;
    private Runnable pollRunnable;

    /**
     * Creates a new instance for the given device, passed as an argument.
     */
    public static ClimateFragment newInstance(Device2 device) {
        ClimateFragment f = new ClimateFragment();

        Bundle args = new Bundle();
        // Stored under the key "device", which a(Bundle) reads back, so both keys must change
        // together.
        args.putSerializable("device", device);
        f.g(args);

        return f;
    }

    /**
     * When creating, retrieve the device from the arguments.
     */
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // The cast relies on newInstance having stored a Device2 under this key.
        device = (Device2) j().getSerializable("device");
    }

    /**
     * Inflates the climate controls and starts polling the device state.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.item_climm_child, container, false);
        deviceNameText = (TextView) v.findViewById(R.id.deviceName) ;
        statusText = (TextView) v.findViewById(R.id.statusDevice) ;
        actualTempText = (TextView) v.findViewById(R.id.climmHeatActual) ;
        setTempText = (TextView) v.findViewById(R.id.climmHeatSet) ;
        turnOnOffButton = (Button) v.findViewById(R.id.turnOnOff) ;
        heatUpButton = (ImageView) v.findViewById(R.id.heatClimmUp) ;
        heatDownButton = (ImageView) v.findViewById(R.id.heatClimmDown) ;
        heatModeButton = (LinearLayout) v.findViewById(R.id.climModeHeatBtn) ;
        climmModeButton = (LinearLayout) v.findViewById(R.id.climModeClimmBtn) ;
        autoModeButton = (LinearLayout) v.findViewById(R.id.climModeAutoBtn) ;
        serviceModeButton = (LinearLayout) v.findViewById(R.id.climModeServisBtn) ;
        lowSpeedButton = (LinearLayout) v.findViewById(R.id.climSettLowBtn) ;
        normalSpeedButton = (LinearLayout) v.findViewById(R.id.climSettNormalBtn) ;
        highSpeedButton = (LinearLayout) v.findViewById(R.id.climSettHighBtn) ;
        autoSpeedButton = (LinearLayout) v.findViewById(R.id.climSettAutoBtn) ;
        turnOnOffButton.setOnClickListener(this);
        heatUpButton.setOnClickListener(this);
        heatDownButton.setOnClickListener(this);
        heatModeButton.setOnClickListener(this);
        climmModeButton.setOnClickListener(this);
        autoModeButton.setOnClickListener(this);
        serviceModeButton.setOnClickListener(this);
        lowSpeedButton.setOnClickListener(this);
        normalSpeedButton.setOnClickListener(this);
        highSpeedButton.setOnClickListener(this);
        autoSpeedButton.setOnClickListener(this);

        handler = new Handler();
        final String url = "http://" + device.sourceId + "/api/devices/" + device.deviceId;

        // Requests the device state every five seconds.
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // If starting the request throws a NullPointerException, it is only logged and
                // this tick is skipped.
                try {
                    k().startService(new Intent(k(), RequestService.class)
                            .putExtra("requestType", RequestService.RequestType.device)
                            .putExtra("url", url));
                } catch (NullPointerException e) {
                    Log.w("NPE", e);
                }
                // The re-post sits outside the try, so a failed tick still schedules the next one;
                // the chain ends only when the runnable is removed.
                handler.postDelayed(this, 5000);
            }
        };

        // The first poll runs five seconds after the view is built, not immediately.
        handler.postDelayed(pollRunnable, 5000);

        return v;
    }

    /**
     * Shows the current device states in the views.
     */
    private void updateViews() {
        // With no states the views keep whatever they last showed, including their layout
        // defaults.
        if(device.states != null){
            // A later datapoint of the same type overwrites an earlier one; types other than on,
            // mode and speedFan are ignored here.
            for (DeviceDatapoint datapoint : device.states) {
                switch (datapoint.type) {
                    case on:
                        power = datapoint.active;
                        break;
                    case mode:
                        mode = datapoint.intValue;
                        break;
                    case speedFan:
                        fanSpeed = datapoint.intValue;
                        break;
                    default:
                        break;
                }
            }
            // Mode values 1 to 4 map to the heat, climm, auto and service buttons, as sent in
            // onClick; any other value, such as 0 before a mode datapoint arrives, leaves all four
            // bordered.
            if(mode == 1) {
                heatModeButton.setBackgroundResource(R.drawable.blue_solid_button);
            }
            else {
                heatModeButton.setBackgroundResource(R.drawable.blue_border_button);
            }
            if(mode == 2) {
                climmModeButton.setBackgroundResource(R.drawable.blue_solid_button);
            }
            else {
                climmModeButton.setBackgroundResource(R.drawable.blue_border_button);
            }
            if(mode == 3) {
                autoModeButton.setBackgroundResource(R.drawable.blue_solid_button);
            }
            else {
                autoModeButton.setBackgroundResource(R.drawable.blue_border_button);
            }
            if(mode == 4) {
                serviceModeButton.setBackgroundResource(R.drawable.blue_solid_button);
            }
            else {
                serviceModeButton.setBackgroundResource(R.drawable.blue_border_button);
            }
            // OFF styling is applied first and replaced only when power is true, so each refresh
            // resets stale ON text.
            statusText.setText("OFF");
            statusText.setTextColor(Color.RED);
            turnOnOffButton.setText("Turn ON");
            if(power) {
                statusText.setText("ON");
                statusText.setTextColor(Color.GREEN);
                turnOnOffButton.setText("Turn OFF");
            }

            deviceNameText.setText(device.name);
            try {
                // Math.round rounds half up, so a stored "21.5" shows as 22°C and "21.4" as 21°C.
                setTempText.setText(String.valueOf(Math.round(Double.parseDouble(device.getStateByType(DeviceDatapoint.DataType.set_temperature).value))) + "\u00B0C");
                // The set temperature is highlighted at its limits of 16 and 32
                if(Double.valueOf(String.valueOf(device.getStateByType(DeviceDatapoint.DataType.set_temperature).value)) == 16 || Double.valueOf(String.valueOf(device.getStateByType(DeviceDatapoint.DataType.set_temperature).value))== 32)
                {
                    setTempText.setTextColor(Color.rgb(0,192,243));
                }
                else
                {
                    setTempText.setTextColor(Color.WHITE);
                }

            } catch (NullPointerException e) {
                setTempText.setText("0\u00B0C");
            }
            try {
                // Uses the same rounding as the set temperature, with the same 0°C fallback when
                // the state is absent.
                actualTempText.setText(String.valueOf(Math.round(Double.parseDouble(device.getStateByType(DeviceDatapoint.DataType.get_temperature).value))) + "\u00B0C");
            } catch (NullPointerException e) {
                actualTempText.setText("0\u00B0C");
            }
        }

    }

    @Override public void u() {
        super.u();
        s().a(0, null, this);
        // onClick depends on this value, so its refresh uses the url from the latest resume.
        deviceUrl = "http://" + device.sourceId + "/api/devices/" + device.deviceId;
        // Removing first keeps a single polling chain even though building the view already posted
        // one.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 5000);
    }

    @Override
    public void v() {
        super.v();
        s().a(0);
        // Stops the poll posted when the view was built or the fragment resumed. The call above
        // uses the same id 0 as the call in u().
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.climSettLowBtn:
                // Fan-speed values 1 to 4 stand for low, normal, high and auto; each command wraps
                // the named action in a one-element array.
                ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByName("speed fan")}, 1);
                break;
            case R.id.climSettNormalBtn:
                ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByName("speed fan")}, 2);
                break;
            case R.id.climSettHighBtn:
                ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByName("speed fan")}, 3);
                break;
            case R.id.climSettAutoBtn:
                ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByName("speed fan")}, 4);
                break;
            case R.id.heatClimmDown:
                // Without a set_temperature state, no step is sent, but the refresh below still
                // runs.
                if (device.getStateByType(DeviceDatapoint.DataType.set_temperature) == null) break;
                targetTemperature = Double.valueOf(String.valueOf(device.getStateByType(DeviceDatapoint.DataType.set_temperature).value));
                // The step stops at the lower bound: a set value of 20 sends 19, while 16 sends
                // nothing.
                if(targetTemperature != 16)
                {
                    ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByName("set temperature")}, targetTemperature - 1);
                }
                break;
            case R.id.heatClimmUp:
                if (device.getStateByType(DeviceDatapoint.DataType.set_temperature) == null) break;
                targetTemperature = Double.valueOf(String.valueOf(device.getStateByType(DeviceDatapoint.DataType.set_temperature).value));
                // The upper bound is 32: a set value of 31 sends 32, while 32 sends nothing.
                if(targetTemperature != 32)
                {
                    ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByName("set temperature")}, targetTemperature + 1);
                }
                break;
            case R.id.climModeHeatBtn:
                // Mode values here match the ones updateViews checks when it highlights a mode
                // button.
                ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByName("mode")}, 1);
                break;
            case R.id.climModeClimmBtn:
                ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByName("mode")}, 2);
                break;
            case R.id.climModeAutoBtn:
                ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByName("mode")}, 3);
                break;
            case R.id.climModeServisBtn:
                ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByName("mode")}, 4);
                break;
            case R.id.turnOnOff:
                // Toggles from the cached power, so before any on datapoint has been read power is
                // false and the command sends true.
                ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByName("on")}, !power);
                break;
            default:
                break;
        }
        // Runs after every click, including ids not handled above, so the view refreshes from the
        // device soon after a command.
        k().startService(new Intent(k(), RequestService.class)
                .putExtra("requestType", RequestService.RequestType.device)
                .putExtra("url", deviceUrl));
    }

    @Override
    public j<Object> a(int id, Bundle args) {
        // Builds a loader for the current device's id; the result arrives in a(j, Object) below.
        return new DeviceLoader(k(), device.deviceId);
    }

    @Override
    public void a(j<Object> loader, Object data) {
        // A null result is ignored, leaving the previous device and views in place.
        if (data != null) {
            device = (Device2) data;
            updateViews();
        }
    }

    @Override
    public void a(j<Object> loader) {
    }
}
