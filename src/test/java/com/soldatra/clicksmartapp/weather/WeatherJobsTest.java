/*
 * Robolectric tests that run the app against a fake eLAN from Stands and check the weather
 * feature. One test has the main screen's weather page fetch and format the eLAN's weather. The
 * other has the weather settings screen store a station address and send it to the chosen eLAN.
 * Each test checks the views and PrefsStore, and also the requests and bodies the fake recorded.
 */
package com.soldatra.clicksmartapp.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.activity.ActivityMain;
import com.soldatra.clicksmartapp.common.PrefsStore;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Weather page and the weather source of an eLAN. */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobsTest {

    /**
     * Created in setUp and stopped in tearDown, so each test works with its own instance.
     */
    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        s.addElan();
        s.install();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void weatherPageShowsTheElanWeather() throws Exception {
        // The weather page is switched on through the preference keyed by the enableWeather
        // string, before the activity is built.
        PrefsStore.INSTANCE.setBoolean(RuntimeEnvironment.getApplication().getString(R.string.enableWeather), true);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((ViewPager) main.findViewById(R.id.fragmentPager)).setCurrentItem(2);
        // Runs the main looper's tasks due within the next six seconds, so delayed work started by
        // the page runs before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(Stands.runStartedRequests() > 0);
        assertTrue(s.elan.requests().contains("GET /api/weather "));
        // The temperature is polled for up to 5000 ms; the other fields are then read once, each
        // with one decimal and its unit, e.g. 3.4 followed by " m/s".
        assertTrue(Stands.waitFor(() -> "12.5°".equals(((TextView) main.findViewById(R.id.temp)).getText().toString()), 5000));
        assertEquals("1013.2 hpa", ((TextView) main.findViewById(R.id.pressure)).getText().toString());
        assertEquals("3.4 m/s", ((TextView) main.findViewById(R.id.speed)).getText().toString());
        assertEquals("60.0 %", ((TextView) main.findViewById(R.id.humidity)).getText().toString());
    }

    @Test
    public void giomStationIsSetOnTheElan() throws Exception {
        ActivityWeatherSettings a = Robolectric.buildActivity(ActivityWeatherSettings.class).setup().get();
        ExpandableListView list = a.findViewById(R.id.list);
        list.expandGroup(1);
        // populateItems lays out the expanded children, so the findViewById calls below can reach
        // the row's fields.
        shadowOf(list).populateItems();
        EditText port = list.findViewById(R.id.ipPort);
        android.view.View save = list.findViewById(R.id.save);
        ((EditText) list.findViewById(R.id.ipAddress)).setText("192.0.2.7");
        list.findViewById(R.id.selectElan).performClick();
        Stands.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        save.performClick();
        // With the port still empty, saving leaves ipaddress as the empty string; it is only
        // written once both address and port are set.
        assertEquals("", PrefsStore.INSTANCE.getString("ipaddress"));
        port.setText("8001");
        save.performClick();
        assertEquals("192.0.2.7:8001", PrefsStore.INSTANCE.getString("ipaddress"));
        // Picking the dialog's first entry stored the fake eLAN's local address and port as
        // giomElan.
        assertEquals("127.0.0.1:" + s.elan.port(), PrefsStore.INSTANCE.getString("giomElan"));
        a.findViewById(R.id.choose).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/api/weather") != null, 10000));
        // Only the presence of the DELETE is checked, not its order; the POST body carries the
        // address as a string and the port as a JSON number, 8001.
        assertTrue(s.elan.requests().contains("DELETE /api/weather "));
        assertEquals("{\"IP address\":\"192.0.2.7\",\"port\":8001}", s.elan.lastBody("POST", "/api/weather"));
        assertTrue(Stands.waitFor(() -> Stands.runStartedRequests() > 0, 5000));
    }
}
