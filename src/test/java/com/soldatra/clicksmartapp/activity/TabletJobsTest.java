package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.network.RequestService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The tablet home screen: tabs, room pager, side panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class TabletJobsTest {

    private Stands s;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        s.addElan();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void tabsSwapTheContentBetweenRoomsAndScenes() throws Exception {
        s.install();
        ActivityMainTablet tablet = Robolectric.buildActivity(ActivityMainTablet.class).setup().get();
        View rooms = tablet.findViewById(R.id.pagerLayout);
        assertTrue(Stands.texts(rooms).startsWith("[][GARAGE][KITCHEN]"));
        assertTrue(Stands.texts(rooms).contains("[Gate]"));

        tablet.findViewById(R.id.sceneBtn).performClick();
        assertTrue(Stands.waitFor(() -> Stands.texts(tablet.findViewById(R.id.content)).contains("[Evening]"), 10000));
        assertFalse(rooms.isShown());

        tablet.findViewById(R.id.roomsBtn).performClick();
        Stands.idle();
        assertFalse(tablet.findViewById(R.id.content).isShown());
        assertTrue(Stands.texts(rooms).contains("[Gate]"));
    }

    @Test
    public void lowBatteryBarOpensTheListOfDevicesWithAFlatBattery() throws Exception {
        s.elan.setState("9", "battery", false);
        s.install();
        ActivityMainTablet tablet = Robolectric.buildActivity(ActivityMainTablet.class).setup().get();
        View bar = tablet.findViewById(R.id.baterryStatusBar);
        assertTrue(bar.isShown());
        bar.performClick();
        Stands.idle();
        assertFalse(tablet.findViewById(R.id.leftMenu).isShown());
        View side = tablet.findViewById(R.id.sidecontent);
        assertTrue(Stands.waitFor(() -> Stands.texts(side).contains("[Thermostat]"), 10000));
        String list = Stands.texts(side);
        assertFalse(list, list.contains("Window detector") || list.contains("Radiator valve"));
    }

    @Test
    public void swipingTheRoomPagerShowsTheNextRoomAndAsksForItsStates() throws Exception {
        s.install();
        ActivityMainTablet tablet = Robolectric.buildActivity(ActivityMainTablet.class).setup().get();
        shadowOf(app).clearStartedServices();
        tablet.viewPager.setCurrentItem(2);
        Stands.idle();
        assertEquals("LIVING ROOM", ((TextView) tablet.findViewById(R.id.actual)).getText().toString());
        assertTrue(Stands.texts(tablet.findViewById(R.id.pagerLayout)).contains("[Thermostat]"));
        Intent state = Stands.nextRequest(RequestService.RequestType.stateRoom);
        assertEquals("1", state.getStringExtra("roomId"));
    }

    @Test
    public void installRefusedByTheElanTellsTheUserTheCredentialsAreWrong() throws Exception {
        Robolectric.buildActivity(ActivityMainTablet.class).setup();
        s.elan.setCredentials("admin", "secret");
        s.install();
        Stands.idle();
        assertEquals(app.getString(R.string.cloudLoginBadCredentials), ShadowToast.getTextOfLatestToast());
    }
}
