package com.soldatra.clicksmartapp.applicationGuide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.activity.ActivityAppLoginForm;
import com.soldatra.clicksmartapp.activity.ActivityMain;
import com.soldatra.clicksmartapp.activity.AddDeviceFragment;
import com.soldatra.clicksmartapp.activity.AddRoomFragment;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.device_schedule.DeviceScheduleFragment;
import com.soldatra.clicksmartapp.elan.AddElanFragment;
import com.soldatra.clicksmartapp.elan.ElanListFragment;
import com.soldatra.clicksmartapp.elan.ElanSearchFragment;
import com.soldatra.clicksmartapp.network.WebSocketService;
import com.soldatra.clicksmartapp.scenes.ActivitySceneSettings;

import java.time.Duration;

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
import org.robolectric.shadows.ShadowToast;

import stubs.elan.ElanStub;

/** The application guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideJobsTest {

    private Stands s;
    private ElanStub elan;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        // a controller with the firmware the index offers, so the guide does not stop for an update
        elan = Stands.startElan("\"3.1.4\"", "\"3.1.5\"");
        Stands.addElan(elan);
    }

    private ServiceController<WebSocketService> ws;

    @After
    public void tearDown() {
        if (ws != null) ws.destroy();
        elan.stop();
        s.stop();
    }

    private static Object shown(ActivityApplicationGuide g) {
        Stands.idle();
        return g.getSupportFragmentManager().a(R.id.fragmentContent);
    }

    private static String started(ActivityApplicationGuide g) {
        Intent i = shadowOf(g).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void guideLeadsFromWelcomeToTheMainScreen() throws Exception {
        ActivityApplicationGuide g = Robolectric.buildActivity(ActivityApplicationGuide.class).setup().get();
        ViewFlipper pages = g.findViewById(R.id.viewFlipper);
        View left = g.findViewById(R.id.leftButton), right = g.findViewById(R.id.rightButton);
        TextView leftText = g.findViewById(R.id.leftButtonText);
        assertTrue(PrefsStore.INSTANCE.getBoolean(g.getString(R.string.isInConfigurationMenu)));
        assertEquals(0, pages.getDisplayedChild());

        left.performClick();
        assertEquals(1, pages.getDisplayedChild());
        assertEquals(g.getString(R.string.manually), leftText.getText().toString());
        left.performClick();
        assertTrue(shown(g) instanceof AddElanFragment);
        g.onBackPressed();
        assertTrue(shown(g) instanceof ElanListFragment);
        right.performClick();
        assertTrue(shown(g) instanceof ElanSearchFragment);
        g.onBackPressed();
        ((ElanListFragment) shown(g)).getView().findViewById(R.id.rightButton).performClick();
        assertTrue(Stands.waitFor(() -> idleFor(0.5) && pages.getDisplayedChild() == 2, 15000));
        assertEquals(g.getString(R.string.addRoom), leftText.getText().toString());

        left.performClick();
        assertTrue(shown(g) instanceof AddRoomFragment);
        g.onBackPressed();
        assertTrue(shown(g) instanceof RoomEditGuideFragment);
        right.performClick();
        assertEquals(3, pages.getDisplayedChild());
        left.performClick();
        assertTrue(shown(g) instanceof AddDeviceFragment);
        g.onBackPressed();
        assertTrue(shown(g) instanceof DeviceGuideFragment);
        right.performClick();
        assertEquals(4, pages.getDisplayedChild());
        left.performClick();
        assertEquals(ActivitySceneSettings.class.getName(), started(g));
        right.performClick();
        assertEquals(5, pages.getDisplayedChild());
        left.performClick();
        assertTrue(shown(g) instanceof DeviceScheduleFragment);
        g.onBackPressed();
        assertTrue(shown(g) instanceof ScheduleGuideFragment);
        right.performClick();
        assertEquals(6, pages.getDisplayedChild());
        left.performClick();
        Intent login = shadowOf(g).getNextStartedActivity();
        assertEquals(ActivityAppLoginForm.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("fromGuide", false));
        right.performClick();
        assertEquals(pages.getChildCount() - 1, pages.getDisplayedChild());
        assertEquals(null, started(g));
        idleFor(16);
        assertEquals(ActivityMain.class.getName(), started(g));
    }

    @Test
    public void guideEndBindsTheElanToTheCloudAccount() throws Exception {
        s.install();
        ws = Robolectric.buildService(WebSocketService.class, new Intent(RuntimeEnvironment.getApplication(), WebSocketService.class)).create().startCommand(0, 1);
        assertTrue(Stands.waitFor(() -> elan.openSockets() > 0 && PrefsStore.INSTANCE.getBoolean("IS_WEBSOCKET_CONNECTED"), 15000));
        Stands.account("password", false);
        PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", true);
        ActivityApplicationGuide g = Robolectric.buildActivity(ActivityApplicationGuide.class, new Intent().putExtra("toPageNo", 5)).setup().get();
        assertEquals(6, ((ViewFlipper) g.findViewById(R.id.viewFlipper)).getDisplayedChild());
        g.findViewById(R.id.rightButton).performClick();
        assertTrue(Stands.waitFor(() -> elan.lastBody("POST", "/api/configuration/cloud") != null, 10000));
        JSONObject bound = new JSONObject(elan.lastBody("POST", "/api/configuration/cloud"));
        assertEquals("user@example.com", bound.getString("CloudName"));
        assertEquals(1, bound.getInt("EnableCloudConnection"));
        assertTrue(Stands.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals(g.getString(R.string.configureCloudSuccessful), ShadowToast.getTextOfLatestToast());
        Stands.waitFor(() -> false, 1500);
        idleFor(31);
        assertEquals(ActivityMain.class.getName(), started(g));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static boolean idleFor(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        return true;
    }
}
