/*
 * Checks how detector alarms reported over the controller's websocket are counted and listed in
 * PrefsStore. The test adds detector 18 by posting to the fake eLAN, installs, opens the device
 * screen for detector 8, and starts the websocket service. Once the socket is open, it raises
 * alarms through the fake eLAN and reads back the count and the semicolon-terminated id list.
 * Clicking the alarm layout must send a PUT containing "deactivate" for 8, after which only 18
 * remains. Because "18" contains "8", the test checks that the two ids are kept apart.
 */
package com.soldatra.clicksmartapp.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.network.WebSocketService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Detector alarms as the controller's websocket reports them, kept per detector id. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Stands s;
    private ServiceController<WebSocketService> ws;
    private ActivityController<ActivityActionDevices> controller;

    @Before
    public void setUp() throws Exception {
        s = Stands.startClean();
        s.addElan();
    }

    @After
    public void tearDown() {
        // Torn down in reverse order of creation, and each part only if the test got as far as
        // creating it.
        if (controller != null) controller.pause().stop().destroy();
        if (ws != null) ws.destroy();
        s.stop();
    }

    /** A second window detector on the eLAN with this id (the eLAN gives it the seeded detector's actions and state). */
    private void addDetector(String id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(s.elan.baseUrl() + "/api/devices/" + id).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The address is "1000" followed by the id, so id "18" gives 100018.
        c.getOutputStream().write(("{\"device info\": {\"label\": \"Door detector\", \"product type\": \"RFWD-100\","
                + " \"type\": \"window detector\", \"address\": 1000" + id + "}}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    /** The alarming detectors as the app keeps them: their count and the list of their ids. */
    private String alarming() {
        // Formatted as the count, a space, and then the id list, for example "1 18;".
        return PrefsStore.INSTANCE.getInteger(app.getString(R.string.numberOfDetectorsActive)) + " " + PrefsStore.INSTANCE.getString(app.getString(R.string.alarmsOn));
    }

    @Test
    public void detectorAlarmIsCountedBesideAnotherWhoseIdContainsItsOwn() throws Exception {
        addDetector("18");
        s.install();
        controller = Robolectric.buildActivity(ActivityActionDevices.class,
                new Intent(app, ActivityActionDevices.class).putExtra("deviceId", "8")).setup();
        ws = Robolectric.buildService(WebSocketService.class).create().startCommand(0, 1);
        assertTrue(Stands.waitFor(() -> s.elan.openSockets() > 0 && PrefsStore.INSTANCE.getBoolean("IS_WEBSOCKET_CONNECTED"), 15000));
        s.elan.setState("18", "alarm", true);
        assertTrue(Stands.waitFor(() -> alarming().equals("1 18;"), 10000));
        s.elan.setState("8", "alarm", true);
        // The wait's result is not asserted here; the assertEquals that follows reports the actual
        // value if it fails.
        Stands.waitFor(() -> alarming().equals("2 18;8;"), 10000);
        assertEquals("2 18;8;", alarming());
        // performClick returns true only when a click listener handled the click.
        assertTrue(controller.get().findViewById(R.id.fragDevice).findViewById(R.id.alarmLayout).performClick());
        // s.puts("8") holds the PUT bodies sent to detector 8; one of them must contain the
        // deactivate action.
        assertTrue(Stands.waitFor(() -> s.puts("8").stream().anyMatch(b -> b.contains("\"deactivate\"")), 10000));
        Stands.waitFor(() -> alarming().equals("1 18;"), 10000);
        assertEquals("1 18;", alarming());
    }
}
