/*
 * Robolectric tests of how the home screen reflects the eLAN. The indicator turns green or red as
 * WebSocketService connects or loses the stub. A clock that differs by more than five minutes
 * brings a dialog, and accepting it PUTs the phone's time. Old firmware brings an update dialog,
 * and a failed download is reported. tearDown destroys the service and stops the extra stub only
 * if a test created them, then stops the stands.
 */
package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.network.WebSocketService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.elan.ElanStub;

/** The home screen's view of the eLAN: status indicator, clock check, outdated firmware. */
@RunWith(RobolectricTestRunner.class)
public class ElanStatusJobsTest {

    private Stands s;
    private ElanStub old;
    /**
     * Kept so that tearDown can destroy the service a test started.
     */
    private ServiceController<WebSocketService> ws;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
    }

    @After
    public void tearDown() {
        if (ws != null) ws.destroy();
        if (old != null) old.stop();
        s.stop();
    }

    private int color(ImageView icon) {
        // A drawable that is not a ColorDrawable gives 0, which matches neither green nor red, so
        // polling simply continues.
        return icon.getDrawable() instanceof ColorDrawable ? ((ColorDrawable) icon.getDrawable()).getColor() : 0;
    }

    @Test
    public void indicatorTurnsGreenOnConnectAndRedWithADisconnectedBarWhenTheElanGoes() throws Exception {
        s.addElan();
        s.install();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ImageView icon = main.findViewById(R.id.elanConnectionIv);
        ws = Robolectric.buildService(WebSocketService.class, new Intent(app, WebSocketService.class)).create().startCommand(0, 1);
        assertTrue(Stands.until(() -> color(icon) == app.getColor(R.color.green), 15000));
        assertFalse(main.findViewById(R.id.elanStatusBar).isShown());

        // With the stub gone, the icon turns red and the status bar names the lost address.
        s.elan.stop();
        assertTrue(Stands.until(() -> color(icon) == app.getColor(R.color.red), 20000));
        assertTrue(Stands.until(() -> main.findViewById(R.id.elanStatusBar).isShown(), 20000));
        assertEquals("Disconnected: 127.0.0.1:" + s.elan.port(),
                ((TextView) main.findViewById(R.id.elanStatusBarTxt)).getText().toString());
    }

    private static void setElanClock(ElanStub elan, long timestamp, int halfHours) throws Exception {
        // A PUT to the stub's time endpoint moves its clock. The timezone is sent in half-hour
        // units.
        HttpURLConnection c = (HttpURLConnection) new URL(elan.baseUrl() + "/api/configuration/time").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("timestamp", timestamp).put("timezone", halfHours).toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code makes the request actually complete before the test goes on.
        c.getResponseCode();
    }

    private static long now() {
        // Seconds, the same unit as the timestamp sent to the stub.
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void elanClockOffByMoreThanFiveMinutesIsOfferedTheDeviceTime() throws Exception {
        s.addElan();
        PrefsStore.INSTANCE.setBoolean(app.getString(R.string.syncTime), true);
        // The raw offset in ms divided by 1,800,000 gives half hours, for example UTC+1 gives
        // 3600000/1800000 = 2.
        int zone = TimeZone.getDefault().getRawOffset() / 1800000;

        // At 60 s off, the clock is within five minutes, so no dialog may follow the time fetch.
        setElanClock(s.elan, now() + 60, zone);
        Robolectric.buildActivity(ActivityMain.class).setup();
        assertTrue(Stands.until(() -> s.elan.requests().contains("GET /api/configuration/time "), 15000));
        // One second of main-looper time lets any dialog appear before checking that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        setElanClock(s.elan, now() - 3600, zone);
        Robolectric.buildActivity(ActivityMain.class).setup();
        assertTrue(Stands.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
        // Only requests after this count, so the earlier clock PUTs are not mistaken for the
        // app's.
        int sent = s.elan.requests().size();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stands.until(() -> s.elan.requests().subList(sent, s.elan.requests().size()).stream()
                .anyMatch(r -> r.startsWith("PUT /api/configuration/time")), 15000));
        JSONObject set = new JSONObject(s.elan.lastBody("PUT", "/api/configuration/time"));
        // The sent clock must be within 30 s of the phone's.
        assertTrue(Math.abs(set.getLong("timestamp") - now()) < 30);
        assertEquals(zone, set.getDouble("timezone"), 0.01);
    }

    @Test
    public void outdatedElanAsksForAnUpdateAndAFailedDownloadIsReported() throws Exception {
        // The stub's firmware text is replaced with an older version.
        old = Stands.startElan("\"firmware\": \"3.1.4\"", "\"firmware\": \"3.0.100\"");
        Stands.addElan(old);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Stands.runStartedRequests();
        assertTrue(Stands.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.elan_need_update), shadowOf(update).getMessage().toString());
        // the install's end re-opens the home screen on top of itself
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(main).getNextStartedActivity().getFlags());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stands.idle();
        assertEquals(ActivityOthersSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The stub is stopped so that the install's download fails.
        old.stop();
        Stands.run(new Intent(app, RequestService.class)
                .putExtra("requestType", RequestService.RequestType.install).putExtra("fromElanList", "0"));
        // Success here means a new dialog replaced the update one.
        assertTrue(Stands.until(() -> ShadowAlertDialog.getLatestAlertDialog() != update, 15000));
        assertEquals(app.getString(R.string.downloadingNewDataError),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
