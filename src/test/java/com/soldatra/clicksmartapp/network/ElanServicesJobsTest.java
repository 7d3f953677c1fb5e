/*
 * Runs the controller-facing background jobs against a stub eLAN added in setUp: RequestService
 * install and configuration refetch, the local WebSocketService and the ConnectionChecker poller.
 * request() builds the requests and Stands.run runs them. Results are read from the stub, the
 * local device and controller tables and the app's recorded broadcasts. Tests that stop the stubs
 * to make the controller unreachable start fresh ones before returning, because tearDown stops
 * whatever s holds.
 */
package com.soldatra.clicksmartapp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The controller's background jobs: install and its error paths, partial refetch, live updates, reachability. */
@RunWith(RobolectricTestRunner.class)
public class ElanServicesJobsTest {

    private Stands s;
    /**
     * Controller record registered with the stub; its mac is used to read the stored reachability.
     */
    private Device3 elan;
    private ServiceController<WebSocketService> ws;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        elan = s.addElan();
    }

    @After
    public void tearDown() {
        if (ws != null) ws.destroy();
        s.stop();
    }

    /**
     * Builds a RequestService intent of the given type, adding the url extra only when one is
     * given.
     */
    private static void request(RequestService.RequestType type, String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RequestService.class).putExtra("requestType", type);
        if (url != null) i.putExtra("url", url);
        Stands.run(i);
    }

    private static boolean sent(String suffix) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().equals(RuntimeEnvironment.getApplication().getPackageName() + suffix));
    }

    @Test
    public void installRefusedWithWrongPasswordAndFailsWhenUnreachable() throws Exception {
        // With credentials required, an install made without them must not report success.
        s.elan.setCredentials("admin", "secret");
        request(RequestService.RequestType.install, null);
        assertFalse(sent("INSTALLATION_SUCCESFULL"));

        s.elan.setCredentials(null, null);
        // With the stubs stopped nothing is listening, so the install, started with fromElanList
        // set to 0, must broadcast an error.
        s.stop();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RequestService.class)
                .putExtra("requestType", RequestService.RequestType.install).putExtra("fromElanList", "0");
        Stands.run(i);
        assertTrue(sent("INSTALLATION_ERROR"));
        // Fresh stubs replace the stopped ones for tearDown.
        s = Stands.start();
    }

    @Test
    public void websocketStateMessageUpdatesDevice() throws Exception {
        request(RequestService.RequestType.install, null);
        // Device 1 is installed switched off, and the websocket must carry the stub's later change
        // to on.
        assertEquals("false", DeviceContract.findByServerId("1").getState("on").value);
        ws = Robolectric.buildService(WebSocketService.class, new Intent(RuntimeEnvironment.getApplication(), WebSocketService.class)).create().startCommand(0, 1);
        assertTrue(Stands.until(() -> s.elan.openSockets() > 0 && PrefsStore.INSTANCE.getBoolean("IS_WEBSOCKET_CONNECTED"), 15000));
        s.elan.setState("1", "on", true);
        assertTrue(Stands.until(() -> "true".equals(DeviceContract.findByServerId("1").getState("on").value), 15000));
    }

    @Test
    public void configurationRefetchReadsChangedDevice() throws Exception {
        request(RequestService.RequestType.install, null);
        JSONObject dev = s.elan.item("devices", "2");
        dev.getJSONObject("device info").put("label", "Kitchen dimmer");
        // Posts the edited device straight to the stub's REST endpoint, outside the app, so only
        // the refetch below can bring the new label into the local table.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(s.elan.baseUrl() + "/api/devices/2").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(dev.toString().getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        // Refetches only the devices list, after which device 2 must carry the new label.
        request(RequestService.RequestType.configuration, s.elan.baseUrl() + "/api/devices");
        assertEquals("Kitchen dimmer", DeviceContract.findByServerId("2").name);
    }

    @Test
    public void reachabilityFollowsTheController() throws Exception {
        // Two lists serve as mutable holders for the anonymous listener: index 0 collects
        // connected callbacks and index 1 disconnected ones.
        List<Device3>[] seen = new List[] {new java.util.ArrayList<Device3>(), new java.util.ArrayList<Device3>()};
        ConnectionChecker checker = new ConnectionChecker();
        checker.setListener(new ConnectionChecker.Listener() {
            public void onPendingUpdated(List<String> devices) {}
            public void onDeviceConnected(Device3 d) { seen[0].add(d); }
            public void onDeviceDisconnected(Device3 d) { seen[1].add(d); }
        });
        checker.startPolling();
        assertTrue(Stands.until(() -> seen[0].size() > 0, 15000));
        // A connected callback must go with the stored controller being marked connected.
        assertTrue(ElanTable.getByMacAndCloud(elan.mac, false).connected);
        s.stop();
        // With the stubs stopped, up to 30 s is allowed for the disconnected callback and the
        // cleared flag.
        assertTrue(Stands.until(() -> seen[1].size() > 0, 30000));
        assertFalse(ElanTable.getByMacAndCloud(elan.mac, false).connected);
        // Polling ends here, and fresh stubs replace the stopped ones for tearDown.
        checker.stopPolling();
        s = Stands.start();
    }
}
