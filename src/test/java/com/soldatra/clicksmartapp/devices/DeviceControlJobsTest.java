package com.soldatra.clicksmartapp.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.loader.OpenWindowLoader;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A device's detail control (long-press a tile, ActivityActionDevices) sends its actions to the eLAN. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlJobsTest {

    private Stands s;
    /**
     * Set only by open, so it stays null in a test that fails before opening, which tearDown
     * checks.
     */
    private ActivityController<ActivityActionDevices> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // Each test starts its own stands and adds one eLAN before any screen opens, so open can
        // install that eLAN's devices.
        s = Stands.start();
        s.addElan();
    }

    /** The app's own download of the eLAN's devices, then the device's detail control as a long-press opens it. */
    private void open(String id) throws Exception {
        // Installing first is a precondition: the activity is given only a server id, so the
        // device row must exist before launch, which the next assertion checks.
        s.install();
        assertTrue(DeviceContract.findByServerId(id) != null);
        // setup() runs the activity through create, start and resume, so the fragment and its
        // controls exist once it returns.
        controller = Robolectric.buildActivity(ActivityActionDevices.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityActionDevices.class).putExtra("deviceId", id)).setup();
        screen = controller.get();
        // Settling here lets the loaders fill the controls, so checks on shown values such as
        // brightness 40 see the downloaded state.
        settle();
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy run in lifecycle order, and the stands stop only after the
        // activity is gone.
        if (controller != null) controller.pause().stop().destroy();
        s.stop();
    }

    private View view(int id) {
        // Every control is looked up inside the fragDevice container, so an id that exists only
        // elsewhere in the activity is not found here.
        return screen.findViewById(R.id.fragDevice).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        // performClick returns true only when a click listener is set, so a control that ignores
        // clicks fails the test here rather than at a later missing PUT.
        assertTrue(view(id).performClick());
    }

    /** Touches a ring on its circle at its upper right (45 degrees from the top, past the middle of a symmetric arc). */
    private void touchRingTop(int id) {
        View ring = view(id);
        // r is 40% of the shorter side, and 0.7071 is the sine and cosine of 45 degrees; on a 200
        // by 200 ring r is 80 and the tap lands at (156.6, 43.4).
        float r = Math.min(ring.getWidth(), ring.getHeight()) * 0.4f;
        Stands.tap(ring, ring.getWidth() / 2f + r * 0.7071f, ring.getHeight() / 2f - r * 0.7071f);
    }

    /** Taps the "+" of a time picker's minutes. */
    private void addMinute(int pickerId) {
        // The tap lands one pixel in from the top left of the pickerMinuteTop view; in these tests
        // one tap is sent as a set time of 60 and two taps as 120.
        Stands.tap(view(pickerId).findViewById(R.id.pickerMinuteTop), 1, 1);
    }

    /** Waits until the eLAN got a PUT for the device with this key and value (JSON text, "null" for null). */
    private void expectPut(String id, String key, String value) throws Exception {
        // Matches any PUT recorded so far for the device, not only the latest, so the order
        // between expected PUTs is not checked. String.valueOf turns the parsed value back into
        // text: JSONObject.NULL gives "null", an integer 0 gives "0", a double 1.5 gives "1.5" and
        // a JSONArray gives its compact JSON.
        boolean got = Stands.waitFor(() -> puts(id).stream().anyMatch(b -> b.has(key) && String.valueOf(b.opt(key)).equals(value)), 10000);
        // On timeout the failure message lists every parsed PUT for the device.
        assertTrue("PUT /api/devices/" + id + " " + key + "=" + value + " in " + puts(id), got);
        settle();
    }

    /** Lets the controls' short locks after a reply (1.5-2 s) run out, and loaders deliver. */
    private static void settle() throws Exception {
        Stands.waitFor(() -> false, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private java.util.List<JSONObject> puts(String id) {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (String body : s.puts(id)) {
            try {
                out.add(new JSONObject(body));
            } catch (Exception e) {
                // A body that is not a JSON object fails the test, with that body as the message.
                throw new AssertionError(body);
            }
        }
        return out;
    }

    @Test
    public void dimmerSetsBrightnessOnOffTimedAndAutomat() throws Exception {
        open("2");
        assertEquals("Dimmer", text(R.id.deviceName));
        // 40 is the brightness shown from the downloaded state before any control is touched.
        assertEquals("40", text(R.id.brightnessValue));
        click(R.id.offBtn);
        expectPut("2", "brightness", "0");
        touchRingTop(R.id.brightness);
        expectPut("2", "brightness", "70");
        // controlBoxRight is pressed before the timed pickers are used.
        click(R.id.controlBoxRight);
        addMinute(R.id.numberPickerTimedOn);
        click(R.id.setTimedOn);
        // One "+" on the minutes sends 60 as the set time, and the timed action itself then
        // follows with a null value.
        expectPut("2", "increase: set time", "60");
        expectPut("2", "increase", "null");
        addMinute(R.id.numberPickerTimedOff);
        addMinute(R.id.numberPickerTimedOff);
        click(R.id.setTimedOff);
        // Two taps give 120.
        expectPut("2", "decrease: set time", "120");
        expectPut("2", "decrease", "null");
        click(R.id.automat);
        expectPut("2", "automat", "true");
    }

    @Test
    public void rgbLightSetsColourBrightnessDemoAndAutomat() throws Exception {
        open("3");
        assertEquals("RGB strip", text(R.id.deviceName));
        // The same 45 degree tap sends red 10 on the colour ring and brightness 171 on the
        // brightness ring.
        touchRingTop(R.id.rgb);
        expectPut("3", "red", "10");
        touchRingTop(R.id.brightness);
        expectPut("3", "brightness", "171");
        click(R.id.onOff);
        // onOff, pressed after brightness was set to 171, sends full brightness 255.
        expectPut("3", "brightness", "255");
        click(R.id.circus);
        expectPut("3", "demo", "true");
        click(R.id.automat);
        expectPut("3", "automat", "true");
    }

    @Test
    public void whiteLightSetsBrightnessTemperatureFullWhiteAndAutomat() throws Exception {
        open("4");
        assertEquals("70", text(R.id.brightnessValue));
        click(R.id.onOff);
        // From brightness 70, onOff sends brightness 0 together with white balance 50; whiteColor
        // then sends 255 and 10.
        expectPut("4", "brightness", "0");
        expectPut("4", "white balance", "50");
        click(R.id.whiteColor);
        expectPut("4", "brightness", "255");
        expectPut("4", "white balance", "10");
        touchRingTop(R.id.white);
        expectPut("4", "white balance", "87");
        click(R.id.automat);
        expectPut("4", "automat", "true");
    }

    @Test
    public void switchTurnsOnDelaysAndAutomat() throws Exception {
        open("1");
        // For a switch the timed-on panel is already visible, so no controlBoxRight press comes
        // before its picker.
        assertEquals(View.VISIBLE, view(R.id.timedOnLayout).getVisibility());
        click(R.id.on);
        expectPut("1", "on", "true");
        addMinute(R.id.numberPickerTimedOn);
        click(R.id.setTimedOn);
        expectPut("1", "delayed on: set time", "60");
        expectPut("1", "delayed on", "null");
        addMinute(R.id.numberPickerTimedOff);
        click(R.id.setTimedOff);
        expectPut("1", "delayed off: set time", "60");
        expectPut("1", "delayed off", "null");
        click(R.id.automat);
        expectPut("1", "automat", "true");
    }

    @Test
    public void automatNeedsTheDeviceInASchedule() throws Exception {
        open("5");
        click(R.id.automat);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.need_to_add_dev_to_sched), ShadowToast.getTextOfLatestToast());
        assertTrue(puts("5").isEmpty());
    }

    @Test
    public void shuttersMoveStopRunTimeAndAutomat() throws Exception {
        open("6");
        click(R.id.upBtn);
        expectPut("6", "roll up", "null");
        click(R.id.downBtn);
        expectPut("6", "roll down", "null");
        click(R.id.stopBtn);
        expectPut("6", "stop", "null");
        click(R.id.controlBoxRight);
        addMinute(R.id.numberPickerSetTime);
        click(R.id.setTimeBtn);
        expectPut("6", "set time", "120");
        click(R.id.automat);
        expectPut("6", "automat", "true");
    }

    @Test
    public void shuttersRunTimeIsRefusedWhileAutomatIsOn() throws Exception {
        s.elan.setState("6", "automat", true);
        open("6");
        // setTimeBtn is pressed without touching the picker; the refusal toast appears and nothing
        // is sent.
        click(R.id.setTimeBtn);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.automat_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(puts("6").isEmpty());
    }

    @Test
    public void gateOpensClosesStopsAndGoesToIntermediatePositions() throws Exception {
        open("7");
        assertEquals("Gate", text(R.id.deviceName));
        click(R.id.openBtn);
        expectPut("7", "open", "null");
        click(R.id.closeBtn);
        expectPut("7", "close", "null");
        click(R.id.stop);
        expectPut("7", "stop", "null");
        click(R.id.interpositionOpen);
        expectPut("7", "intermediate position: open", "null");
        click(R.id.interpositionClose);
        expectPut("7", "intermediate position: close", "null");
    }

    @Test
    public void detectorDisarmsOnlyWhenArmedAndAcknowledgesAlarm() throws Exception {
        open("8");
        assertEquals("Window detector", text(R.id.alarmName));
        // The first swipe, on the lock area, sends nothing, as the final count of two PUTs shows;
        // the opposite swipe on the unlock area sends disarm.
        Stands.swipe(view(R.id.alarmLockTouch), 10, 40, 100);
        Stands.swipe(view(R.id.alarmUnlockTouch), 10, 100, 40);
        expectPut("8", "disarm", "true");
        click(R.id.alarmLayout);
        expectPut("8", "deactivate", "null");
        // Exactly two PUTs were made: disarm and deactivate.
        assertEquals(2, puts("8").size());
    }

    @Test
    public void areaThermostatSetsModeControlCorrectionPowerAndOpenWindow() throws Exception {
        open("11");
        assertEquals("Living room heating", text(R.id.deviceName));
        click(R.id.title_comfort);
        expectPut("11", "mode", "4");
        click(R.id.mode1Press);
        expectPut("11", "controll", "1");
        click(R.id.mode2Press);
        // The holiday schedule toast is shown, yet the controll 2 PUT still follows.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.heat_cool_area_no_holiday_schedule), ShadowToast.getTextOfLatestToast());
        expectPut("11", "controll", "2");
        click(R.id.onOffPress);
        expectPut("11", "power", "0");
        touchRingTop(R.id.temp);
        expectPut("11", "correction", "1.5");
        click(R.id.controlBoxRight);
        click(R.id.sensPlus);
        // The area sends its open window settings as a device action addressed to device 10, with
        // one change per PUT.
        expectPut("11", "device action", "[{\"10\":{\"open window sensitivity\":2}}]");
        click(R.id.timeMinus);
        expectPut("11", "device action", "[{\"10\":{\"open window off time\":20}}]");
        // the screen's loader gives nothing once the area's row is gone
        OpenWindowLoader loader = new OpenWindowLoader(RuntimeEnvironment.getApplication(), "11");
        // loadInBackground is called directly and synchronously here, so no loader manager or
        // looper is involved.
        assertTrue(loader.loadInBackground() != null);
        DeviceContract.deleteByServerId("11");
        assertNull(loader.loadInBackground());
    }

    @Test
    public void radiatorValveSetsRequestedTemperatureAndOpenWindow() throws Exception {
        open("10");
        assertEquals("22,0", text(R.id.tempValue));
        touchRingTop(R.id.temp);
        // Starting from 22,0, the 45 degree ring tap sends 23.5.
        expectPut("10", "requested temperature", "23.5");
        click(R.id.controlBoxRight);
        click(R.id.sensPlus);
        // The same sensitivity and off-time buttons send plain keys on the valve itself, unlike
        // the area's device action.
        expectPut("10", "open window sensitivity", "2");
        click(R.id.timeMinus);
        expectPut("10", "open window off time", "20");
    }

    @Test
    public void climateUnitSetsFanTemperatureModeAndPower() throws Exception {
        open("12");
        // Each climate control sends one key: high fan gives 3, one step up gives 23, auto mode
        // gives 3 and the power button gives on false.
        click(R.id.climSettHighBtn);
        expectPut("12", "speed fan", "3");
        click(R.id.heatClimmUp);
        expectPut("12", "set temperature", "23");
        click(R.id.climModeAutoBtn);
        expectPut("12", "mode", "3");
        click(R.id.turnOnOff);
        expectPut("12", "on", "false");
    }
}
