/*
 * Shows a dialog for a switchable device with on/off buttons, an automatic-mode toggle and
 * optional timed on/off pickers, all driven by the Device2 passed through newInstance.
 * loadDeviceState reads the device's states into the automatOn, onState and plan flags and the
 * pickers, decides which controls are visible, and then repaints the buttons through
 * updateButtons. u() reads the states and calls s().a(0, null, this). Results from the
 * DeviceLoader built in a(int, Bundle) are handled by a(j, Object), which can replace the device
 * and re-read its states. Clicks never change the flags directly: they send requests through
 * Device2 for local devices or through ApiClient otherwise, and the buttons change only once a
 * later loaded device is adopted.
 */
package com.soldatra.clicksmartapp.devices;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityMainTablet;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceLoader;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.view.NumberPicker;

import java.util.List;

import org.json.JSONObject;

public class BoolDeviceDialog extends l implements z.a_2<Object>, View.OnClickListener {
    /**
     * The device shown. It is first read from the "device" argument, then replaced by each loaded
     * device that a(j, Object) adopts.
     */
    private Device2 device;
    /**
     * Read once each time the view is created. For non-local devices, automatic mode is toggled
     * only when this list contains the device.
     */
    private List<Device2> devices;
    /**
     * Both flags stay false until loadDeviceState finds states of type automat or on.
     */
    private boolean automatOn = false;
    private boolean onState = false;
    private boolean plan;  // Set when the device is in a schedule; automatic mode can only be toggled then.
    /**
     * loadDeviceState sets their values and ranges, and onClick sends their getSeconds() as the
     * delay.
     */
    private NumberPicker timedOffPicker;
    private NumberPicker timedOnPicker;
    /**
     * Set after the first loaded device whose states equal the current ones has been
     * adopted. It is never reset, so later unchanged results are ignored while this dialog
     * exists.
     */
    private boolean retried = false;
    private ImageView iconImage;
    /**
     * Read from preferences in a(Bundle). It selects the dialog theme, layouts, drawables and text
     * colours, and holds false until that line runs.
     */
    private boolean whiteTheme = false;

    public BoolDeviceDialog() {
    }

    /**
     * Create a new instance of the dialog for the given device.
     */
    public static BoolDeviceDialog newInstance(Device2 device) {
        BoolDeviceDialog dialog = new BoolDeviceDialog();
        // Supply the device as an argument.
        Bundle args = new Bundle();
        // The key "device" must match the one read back in a(Bundle).
        args.putSerializable("device", device);
        dialog.g(args);
        return dialog;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
        device = (Device2) j().getSerializable("device");
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        // Under the white theme the dialog uses WhiteDialogTheme, otherwise the theme returned by
        // d().
        Dialog dialog = new Dialog(k(), whiteTheme ? R.style.WhiteDialogTheme : d());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!whiteTheme) {
            // Only the dark theme gets an opaque black window background; the white theme keeps
            // its style's own background.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
        }
        dialog.setOnDismissListener(this);
        return dialog;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The white and dark layouts must both contain every id looked up below, or the casts and
        // listener calls would hit null views.
        View v = inflater.inflate(whiteTheme ? R.layout.white_fragment_bool : R.layout.fragment_bool, container, false);
        setupControlBox(v, R.string.back);
        timedOffPicker = (NumberPicker) v.findViewById(R.id.numberPickerTimedOff);
        timedOnPicker = (NumberPicker) v.findViewById(R.id.numberPickerTimedOn);
        iconImage = (ImageView) v.findViewById(R.id.iconImage);
        v.findViewById(R.id.setTimedOff).setOnClickListener(this);
        v.findViewById(R.id.setTimedOn).setOnClickListener(this);
        v.findViewById(R.id.automat).setOnClickListener(this);
        v.findViewById(R.id.on).setOnClickListener(this);
        v.findViewById(R.id.off).setOnClickListener(this);

        // These three sections are forced visible here; the timed sections stay as the layout
        // defines them until loadDeviceState hides or shows them.
        v.findViewById(R.id.onOffLayout).setVisibility(View.VISIBLE);
        v.findViewById(R.id.onOffIconLayout).setVisibility(View.VISIBLE);
        v.findViewById(R.id.automatLayout).setVisibility(View.VISIBLE);

        // A snapshot, not refreshed while this view lives, so schedule changes made elsewhere are
        // not seen by the automat button.
        devices = ScheduleTable.getAllDevices(Application.getAppContentResolver());
        return v;
    }

    /**
     * After started up, need to load the actual device data.
     */
    @Override
    public void u() {
        super.u();
        // Runs first with the device from the arguments, so the controls show its states before
        // any loaded result arrives.
        loadDeviceState();
        // The number 0 must match the value a(j, Object) checks through loader.n() and the one v()
        // passes to s().a(0).
        s().a(0, null, this);
    }

    @Override
    public void v() {
        super.v();
        // Pairs with the call in u(), using the same number 0.
        s().a(0);
    }

    /**
     * Read the device states into the flags and pickers and show the
     * timed on/off controls the device supports.
     */
    private void loadDeviceState() {
        // With no states nothing changes: flags, pickers, visibility and buttons keep their
        // previous values.
        if (device.states == null) {
            return;
        }
        // Each state sets at most one flag or picker, so if several states share a type, the last
        // one in the list wins.
        for (DeviceDatapoint state : device.states) {
            switch (state.type) {
                case automat:
                    automatOn = state.active;
                    break;
                case on:
                    onState = state.active;
                    break;
                case unknown:
                    // Keys are matched by substring in two spellings, with a space or an
                    // underscore, so names like "delayed off: set time" and "set_delayed_off" both
                    // match. The value must be the text null in any letter case, which gives 0, or
                    // a decimal integer; for example "90" gives 90 seconds.
                    if (state.key.contains("delayed off") || state.key.contains("delayed_off")) {
                        if (state.value.equalsIgnoreCase("null")) {
                            timedOffPicker.setSeconds(0);
                        } else {
                            timedOffPicker.setSeconds(Integer.valueOf(state.value));
                        }
                    }
                    if (state.key.contains("delayed on") || state.key.contains("delayed_on")) {
                        if (state.value.equalsIgnoreCase("null")) {
                            timedOnPicker.setSeconds(0);
                        } else {
                            timedOnPicker.setSeconds(Integer.valueOf(state.value));
                        }
                    }
                    break;
                case plan:
                    plan = state.active;
                    break;
            }
        }

        // Visibility is reset on every load: timed sections hidden, on/off sections shown. A timed
        // section therefore disappears again if a newly loaded device no longer offers its action.
        t().findViewById(R.id.timedOnLayout).setVisibility(View.GONE);
        t().findViewById(R.id.timedOffLayout).setVisibility(View.GONE);
        t().findViewById(R.id.onOffLayout).setVisibility(View.VISIBLE);
        t().findViewById(R.id.onOffIconLayout).setVisibility(View.VISIBLE);

        // Each set-time action that is present shows its picker section, hides the icon and copies
        // the action's maxInt and minInt into the picker as its range.
        if (device.getActionByName("delayed off: set time") != null) {
            timedOffPicker.setMaxSeconds(device.getActionByName("delayed off: set time").maxInt);
            timedOffPicker.setMinSeconds(device.getActionByName("delayed off: set time").minInt);
            t().findViewById(R.id.timedOffLayout).setVisibility(View.VISIBLE);
            t().findViewById(R.id.iconImage).setVisibility(View.GONE);
        }
        if (device.getActionByName("delayed on: set time") != null) {
            timedOnPicker.setMaxSeconds(device.getActionByName("delayed on: set time").maxInt);
            timedOnPicker.setMinSeconds(device.getActionByName("delayed on: set time").minInt);
            t().findViewById(R.id.timedOnLayout).setVisibility(View.VISIBLE);
            t().findViewById(R.id.iconImage).setVisibility(View.GONE);
        }

        // Checked after the spaced names, so when a device offers both spellings, the underscore
        // action's limits are the ones left in the picker.
        if (device.getActionByName("set_delayed_off") != null) {
            timedOffPicker.setMaxSeconds(device.getActionByName("set_delayed_off").maxInt);
            timedOffPicker.setMinSeconds(device.getActionByName("set_delayed_off").minInt);
            t().findViewById(R.id.timedOffLayout).setVisibility(View.VISIBLE);
            t().findViewById(R.id.iconImage).setVisibility(View.GONE);
        }
        if (device.getActionByName("set_delayed_on") != null) {
            timedOnPicker.setMaxSeconds(device.getActionByName("set_delayed_on").maxInt);
            timedOnPicker.setMinSeconds(device.getActionByName("set_delayed_on").minInt);
            t().findViewById(R.id.timedOnLayout).setVisibility(View.VISIBLE);
            t().findViewById(R.id.iconImage).setVisibility(View.GONE);
        }
        // Uses the first entry of the icon set returned for device.icon.
        iconImage.setImageResource(ResourceHelper.getDeviceSceneIcons(device.icon)[0]);
        // Buttons are repainted only here, after the states are read; onClick never calls this.
        updateButtons();
    }

    /**
     * Update the buttons depending on the automat and on/off states.
     */
    private void updateButtons() {
        // Does nothing while t() returns null.
        if (t() != null) {
            // A selected button gets the solid drawable and white text. An unselected one gets the
            // outline drawable, with the grey-to-white text colour under the white theme. Off
            // mirrors On: for example, in the dark theme with onState true, On gets
            // blue_solid_button and the isOn label, while Off gets blue_button and the plain off
            // label.
            t().findViewById(R.id.automat).setBackgroundResource(automatOn ? (whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button) : (whiteTheme ? R.drawable.purple_button : R.drawable.blue_button));
            ((Button) t().findViewById(R.id.automat)).setTextColor(automatOn ? l().getColorStateList(R.color.white_color) : (whiteTheme ? l().getColorStateList(R.color.white_grey_to_white_click) : l().getColorStateList(R.color.white_color)));
            t().findViewById(R.id.on).setBackgroundResource(onState ? (whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button) : (whiteTheme ? R.drawable.purple_button : R.drawable.blue_button));
            ((Button) t().findViewById(R.id.on)).setTextColor(onState ? l().getColorStateList(R.color.white_color) : (whiteTheme ? l().getColorStateList(R.color.white_grey_to_white_click) : l().getColorStateList(R.color.white_color)));
            t().findViewById(R.id.off).setBackgroundResource(onState ? (whiteTheme ? R.drawable.purple_button : R.drawable.blue_button) : (whiteTheme ? R.drawable.purple_solid_button : R.drawable.blue_solid_button));
            ((Button) t().findViewById(R.id.off)).setTextColor(!onState ? l().getColorStateList(R.color.white_color) : (whiteTheme ? l().getColorStateList(R.color.white_grey_to_white_click) : l().getColorStateList(R.color.white_color)));

            ((Button) t().findViewById(R.id.on)).setText(onState ? R.string.isOn : R.string.on);
            ((Button) t().findViewById(R.id.off)).setText(!onState ? R.string.isOff : R.string.off);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.controlBoxLeft:
                // Returns without action if k() is null.
                if (k() == null) {
                    return;
                }
                // On tablets k() must be an ActivityMainTablet, because of the cast; on phones the
                // activity is finished.
                if (Application.isTablet()) {
                    ((ActivityMainTablet) k()).hideSideMenu();
                } else {
                    k().finish();
                }
                break;

            case R.id.automat:
                if (device.local) {
                    // A local device needs the plan flag from its states. The request sends the
                    // negation of automatOn and does not flip the flag itself; the button changes
                    // once a loaded device is adopted. Nothing is sent if the device has no
                    // automat action.
                    if (plan) {
                        CameraParam automat = device.getActionByType(CameraParam.ParamAction.automat);
                        if (automat != null) {
                            Device2.sendRequest(device, new CameraParam[]{automat},
                                    new Object[]{Boolean.valueOf(!automatOn)}, null, null);
                        }
                    } else {
                        Toast.makeText(k(), a(R.string.need_to_add_dev_to_sched), 1).show();
                    }
                } else {
                    // Non-local devices are checked against the schedule snapshot instead of the
                    // plan flag; membership depends on Device2's equality.
                    if (devices.contains(device)) {
                        CameraParam automat = device.getActionByType(CameraParam.ParamAction.automat);
                        ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{automat}, Boolean.valueOf(!automatOn));
                    } else {
                        Toast.makeText(k(), a(R.string.need_to_add_dev_to_sched), Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.on:
                // On sends only when the device is off, and Off only when it is on. Both use the
                // same Device2.sendAction(device) call, so clicking the already-active button
                // sends nothing.
                if (!onState) {
                    Device2.sendAction(device);
                }
                break;

            case R.id.off:
                if (onState) {
                    Device2.sendAction(device);
                }
                break;

            case R.id.setTimedOff:
                int delayedOff = timedOffPicker.getSeconds();
                if (device.local) {
                    CameraParam setTimedOff = device.getActionByName("set_delayed_off");
                    if (setTimedOff != null) {
                        // Once the delay is stored, switch the delayed off function on.
                        Device2.sendRequest(device, new CameraParam[]{setTimedOff}, new Object[]{Integer.valueOf(delayedOff)}, new Response.Listener() {
                            @Override
                            public void onResponse(Object jsonObject) {
                                onTimedOffResponse((JSONObject) jsonObject);
                            }

                            public void onTimedOffResponse(JSONObject response) {
                                Device2.sendRequest(device, new CameraParam[]{device.getActionByName("delayed_off")}, new Object[]{Boolean.valueOf(true)}, null, null);
                            }
                        }, null);
                    }
                } else {
                    // For non-local devices, both actions are sent back to back without waiting:
                    // first the delay value, then the "delayed off" action with JSONObject.NULL as
                    // its value.
                    CameraParam delayedOffAction = device.getActionByName("delayed off: set time");
                    ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{delayedOffAction}, Integer.valueOf(delayedOff));
                    ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByName("delayed off")}, JSONObject.NULL);
                }
                break;

            case R.id.setTimedOn:
                // Mirrors setTimedOff, using the on-side picker and action names.
                int delayedOn = timedOnPicker.getSeconds();
                if (device.local) {
                    CameraParam setTimedOn = device.getActionByName("set_delayed_on");
                    if (setTimedOn != null) {
                        // Once the delay is stored, switch the delayed on function on.
                        Device2.sendRequest(device, new CameraParam[]{setTimedOn}, new Object[]{Integer.valueOf(delayedOn)}, new Response.Listener() {
                            @Override
                            public void onResponse(Object jsonObject) {
                                onTimedOnResponse((JSONObject) jsonObject);
                            }

                            public void onTimedOnResponse(JSONObject response) {
                                Device2.sendRequest(device, new CameraParam[]{device.getActionByName("delayed_on")}, new Object[]{Boolean.valueOf(true)}, null, null);
                            }
                        }, null);
                    }
                } else {
                    CameraParam delayedOnAction = device.getActionByName("delayed on: set time");
                    ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{delayedOnAction}, Integer.valueOf(delayedOn));
                    ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{device.getActionByName("delayed on")}, JSONObject.NULL);
                }
                break;

        }
    }

    @Override
    public j<Object> a(int loaderId, Bundle bundle) {
        // Loads by the deviceId of the device held when this is called.
        return new DeviceLoader(k(), device.deviceId);
    }

    @Override
    public void a(j<Object> loader, Object data) {
        // Only acts on non-null data from a loader whose n() is 0.
        if (data != null && loader.n() == 0) {
            // A result whose states differ from the current ones is always adopted. An unchanged
            // result is adopted only once, see retried.
            if (Device2.statesDiffer(device, (Device2) data)) {
                device = (Device2) data;
                loadDeviceState();
            } else {
                // For example, if the first two results both equal the argument device, the first
                // is adopted and sets retried, and the second is ignored. A third result with a
                // changed on state is still adopted by the branch above.
                if (!retried) {
                    device = (Device2) data;
                    loadDeviceState();
                    retried = true;
                }
            }
        }
    }

    @Override
    public void a(j<Object> loader) {

    }

    /**
     * Fills the left control box with the given label and a theme-dependent arrow image, and
     * routes its clicks to the controlBoxLeft case of onClick.
     */
    private void setupControlBox(View view, int labelResId) {
        TextView textView = (TextView) view.findViewById(R.id.controlBoxLeftText);
        textView.setText(a(labelResId));
        ImageView imageView = (ImageView) view.findViewById(R.id.controlBoxLeftImage);
        imageView.setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena : R.drawable.back_btn);
        view.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
    }
}
