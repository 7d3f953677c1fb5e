/*
 * Robolectric test of the home-screen widget against a fake eLAN. Items picked in the widget
 * settings screen are saved and shown by the widget's row factory. Tapping a row sends the
 * matching request to the eLAN. The test calls the provider, broadcasts and ActivityWidget
 * receiver directly.
 */
package com.soldatra.clicksmartapp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.provider.DeviceContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home-screen widget: choosing its items (a scene that is not the first), its rows, a tap on a row, the refresh. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        s.addElan();
        // Creates scene 2 on the fake by posting a copy of scene 1's item relabeled Morning; the
        // 200 check stops the test early if the fake rejects it.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(s.elan.baseUrl() + "/api/scenes/2").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(s.elan.item("scenes", "1").put("label", "Morning").toString().getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        s.install();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /**
     * Expands and lays out the group, maps the packed (group, child) pair to a flat list position,
     * then subtracts the first visible position because getChildAt counts only visible rows;
     * unscrolled, that offset is 0.
     */
    private static View child(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        shadowOf(list).populateItems();
        return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)) - list.getFirstVisiblePosition())
                .findViewById(R.id.deviceTextCheck);
    }

    @Test
    public void chosenItemsShowOnTheWidgetAndATapRunsThem() throws Exception {
        ActivityWidgetSettings settings = Robolectric.buildActivity(ActivityWidgetSettings.class).setup().get();
        ExpandableListView list = settings.findViewById(R.id.widgetList);
        // Picks the first item of group 0 and the second of group 1, so scene 2 rather than the
        // first scene is chosen.
        child(list, 0, 0).performClick();
        child(list, 1, 1).performClick();
        settings.findViewById(R.id.save).performClick();
        assertEquals(1, DeviceContract.getWidgets(Application.getAppContentResolver()).length);
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast from the save must be the widget update; it is kept and redelivered
        // once a widget exists.
        Intent refresh = sent.get(sent.size() - 1);
        assertEquals(ActivityWidget.updateWidgetAction, refresh.getAction());

        int id = shadowOf(AppWidgetManager.getInstance(settings)).createWidget(ActivityWidget.class, R.layout.widget);
        new ActivityWidget().onReceive(settings, refresh);
        WidgetViewsFactory rows = new WidgetViewsFactory(settings, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        rows.onDataSetChanged();
        // Two rows, one per chosen item; row 0's name must match the name of the single saved
        // widget record.
        assertEquals(2, rows.getCount());
        String first = ((TextView) rows.getViewAt(0).apply(settings, new FrameLayout(settings)).findViewById(R.id.deviceName)).getText().toString();
        assertEquals(DeviceContract.getWidgets(Application.getAppContentResolver())[0].name, first);

        // Device 1's flag is read before the tap, so the wait succeeds only once the tap on row 0
        // has flipped it on the fake.
        boolean on = s.elan.deviceState("1").optBoolean("on");
        new ActivityWidget().onReceive(settings, new Intent(ActivityWidget.deviceClickAction).putExtra("position", 0));
        assertTrue(Stands.waitFor(() -> s.elan.deviceState("1").optBoolean("on") != on, 10000));
        new ActivityWidget().onReceive(settings, new Intent(ActivityWidget.deviceClickAction).putExtra("position", 1));
        assertTrue(Stands.waitFor(() -> s.elan.requests().stream().anyMatch(r -> r.startsWith("PUT /api/scenes/2")), 10000));
    }
}
