package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.ElanTable;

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
        Device3 elan = new Device3();
        elan.ip = "127.0.0.1";
        elan.port = s.elan.port();
        elan.mac = s.elan.mac();
        elan.label = "Home";
        elan.active = true;
        ElanTable.save(elan);
        ElanTable.updateSelected(elan);
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private static void install() {
        Robolectric.buildIntentService(RequestService.class, new Intent(RuntimeEnvironment.getApplication(), RequestService.class)
                .putExtra("requestType", RequestService.RequestType.install)).handleIntent();
    }

    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) texts.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void tabsSwapTheContentBetweenRoomsAndScenes() throws Exception {
        install();
        ActivityMainTablet tablet = Robolectric.buildActivity(ActivityMainTablet.class).setup().get();
        View rooms = tablet.findViewById(R.id.pagerLayout);
        assertTrue(texts(rooms).startsWith("[][GARAGE][KITCHEN]"));
        assertTrue(texts(rooms).contains("[Gate]"));

        tablet.findViewById(R.id.sceneBtn).performClick();
        assertTrue(Stands.waitFor(() -> texts(tablet.findViewById(R.id.content)).contains("[Evening]"), 10000));
        assertFalse(rooms.isShown());

        tablet.findViewById(R.id.roomsBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tablet.findViewById(R.id.content).isShown());
        assertTrue(texts(rooms).contains("[Gate]"));
    }

    @Test
    public void lowBatteryBarOpensTheListOfDevicesWithAFlatBattery() throws Exception {
        s.elan.setState("9", "battery", false);
        install();
        ActivityMainTablet tablet = Robolectric.buildActivity(ActivityMainTablet.class).setup().get();
        View bar = tablet.findViewById(R.id.baterryStatusBar);
        assertTrue(bar.isShown());
        bar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tablet.findViewById(R.id.leftMenu).isShown());
        View side = tablet.findViewById(R.id.sidecontent);
        assertTrue(Stands.waitFor(() -> texts(side).contains("[Thermostat]"), 10000));
        String list = texts(side);
        assertFalse(list, list.contains("Window detector") || list.contains("Radiator valve"));
    }

    @Test
    public void swipingTheRoomPagerShowsTheNextRoomAndAsksForItsStates() throws Exception {
        install();
        ActivityMainTablet tablet = Robolectric.buildActivity(ActivityMainTablet.class).setup().get();
        shadowOf(app).clearStartedServices();
        tablet.viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LIVING ROOM", ((TextView) tablet.findViewById(R.id.actual)).getText().toString());
        assertTrue(texts(tablet.findViewById(R.id.pagerLayout)).contains("[Thermostat]"));
        Intent state;
        do state = shadowOf(app).getNextStartedService();
        while (state.getSerializableExtra("requestType") != RequestService.RequestType.stateRoom);
        assertEquals("1", state.getStringExtra("roomId"));
    }

    @Test
    public void installRefusedByTheElanTellsTheUserTheCredentialsAreWrong() throws Exception {
        Robolectric.buildActivity(ActivityMainTablet.class).setup();
        s.elan.setCredentials("admin", "secret");
        install();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.cloudLoginBadCredentials), ShadowToast.getTextOfLatestToast());
    }
}
