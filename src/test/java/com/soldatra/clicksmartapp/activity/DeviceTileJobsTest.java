/*
 * Robolectric tests that open room grids and check what tapping or long-pressing a device tile
 * does. A tile is found by walking the shown views for its label, scrolling each room GridView
 * until that label appears, then clicking the label's sibling layout. tapAndExpect counts the PUTs
 * a device already has, taps, waits for one more, compares it with the expected body, then waits
 * for the "deviceInAction" flag to clear so the next tap is not refused. setUp starts the stands
 * with one eLAN and a cleared flag, and tearDown stops them; some tests swap in an edited eLAN
 * stub or go through the cloud.
 */
package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.devices.ActivityActionDevices;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.Record;
import com.soldatra.clicksmartapp.network.CloudRPCProtocol;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.view.RoomView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.elan.ElanStub;

/** A device's tile in a room's grid: a tap switches it (on the eLAN or through the cloud), a long press opens its control. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTileJobsTest {

    private Stands s;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        s.addElan();
        // The flag must start false, or the first tap could be refused with the busy toast checked
        // in the second test.
        PrefsStore.INSTANCE.setBoolean("deviceInAction", false);
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /** The clickable part of the shown tile that carries this name, scrolling the room's grid to it as a user does. */
    private static View tile(View root, String name) {
        // With a non-null list, find collects every shown grid and returns null, because a match
        // is returned only in first-match mode.
        List<View> grids = new ArrayList<>();
        find(root, null, R.id.deviceRV, grids);
        for (View grid : grids) {
            // The loop stops once the label is shown or every position has been selected.
            // setSelection scrolls the grid so the item's view gets built, and idle lets that
            // layout run. A grid with zero items is not scrolled.
            for (int i = 0; find(root, name, R.id.deviceItemText, null) == null && i < ((GridView) grid).getCount(); i++) {
                ((GridView) grid).setSelection(i);
                Stands.idle();
            }
        }
        // The whole root is searched again, so a label in any grid counts, and a missing tile
        // fails with "no tile" and the name.
        View label = find(root, name, R.id.deviceItemText, null);
        assertTrue("no tile " + name, label != null);
        // The label's parent holds the clickable relativeLayout, so the click goes there and not
        // to the text.
        return ((View) label.getParent()).findViewById(R.id.relativeLayout);
    }

    /** The first shown view with this id (and text), also collecting every such view into all. */
    private static View find(View view, String text, int id, List<View> all) {
        // A view that is not shown is skipped along with its whole subtree, so tiles on hidden
        // pager pages never match.
        if (!view.isShown()) return null;
        // A null text matches any view with the id. Otherwise only a TextView whose whole text
        // equals the name matches.
        if (view.getId() == id && (text == null || view instanceof TextView && text.equals(((TextView) view).getText().toString()))) {
            // First-match mode returns at once. Collect mode adds the view and keeps descending,
            // so nested matches are also gathered.
            if (all == null) return view;
            all.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, id, all);
                // Children are searched depth-first in order, so the first match in that order
                // wins.
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a tile and waits for the eLAN to get this body; the reply frees the busy lock. */
    private void tapAndExpect(View root, String name, String id, String body) throws Exception {
        // The count taken before the tap is the index of the new body, so earlier PUTs to the same
        // device are ignored.
        int before = s.puts(id).size();
        assertTrue(tile(root, name).performClick());
        // The failure message carries the device's whole PUT list. The wait is up to 10 s.
        assertTrue(name + " " + s.puts(id), Stands.waitFor(() -> s.puts(id).size() > before, 10000));
        assertEquals(body, s.puts(id).get(before));
        assertTrue(Stands.waitFor(() -> !PrefsStore.INSTANCE.getBoolean("deviceInAction"), 10000));
    }

    @Test
    public void tapOnATileTogglesTheDevice() throws Exception {
        s.install();
        View grid = Stands.openRoom("Living room", "1").findViewById(R.id.fragmentPager);
        // Each body is what a tap sends for that device type, from its current stub state.
        tapAndExpect(grid, "Ceiling light", "1", "{\"on\":true}");
        tapAndExpect(grid, "Dimmer", "2", "{\"brightness\":0}");
        tapAndExpect(grid, "RGB strip", "3", "{\"red\":255,\"green\":128,\"blue\":0,\"brightness\":255}");
        tapAndExpect(grid, "White light", "4", "{\"brightness\":0,\"white balance\":50}");
        View kitchen = Stands.openRoom("Kitchen", "2").findViewById(R.id.fragmentPager);
        tapAndExpect(kitchen, "Shutters", "6", "{\"roll up\":null}");

        // with a single room the home screen shows its devices itself
        RoomContract.deleteByServerId("1");
        RoomContract.deleteByServerId("3");
        // The home activity is built only after the deletions, so it sees one room left and shows
        // FragDevices instead of the room list.
        ActivityMain home = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(home.getCurrentFragment() instanceof FragDevices);
        tapAndExpect(home.findViewById(android.R.id.content), "Socket", "5", "{\"on\":false}");
    }

    @Test
    public void tapIsRefusedWhileBusyOrDisconnectedRefreshesAnInvalidStateAndAcknowledgesAnAlarm() throws Exception {
        // Both states are set before install, so the app stores an invalid socket and an alarmed
        // detector.
        s.elan.setState("5", "invalid", true);
        s.elan.setState("8", "alarm", true);
        s.install();
        View kitchen = Stands.openRoom("Kitchen", "2").findViewById(R.id.fragmentPager);
        // Clearing the started services leaves the tap's refresh as the next service.
        shadowOf(app).clearStartedServices();
        tile(kitchen, "Socket").performClick();
        Intent refresh = shadowOf(app).getNextStartedService();
        // A tap on an invalid state sends no PUT. It starts a states request for device "5" alone,
        // with notif false.
        assertEquals(RequestService.RequestType.states, refresh.getSerializableExtra("requestType"));
        assertArrayEquals(new String[]{"5"}, refresh.getStringArrayExtra("devices"));
        assertFalse(refresh.getBooleanExtra("notif", true));
        tapAndExpect(kitchen, "Window detector", "8", "{\"deactivate\":null}");

        // a command still on its way (under 10 s) holds the next tap back
        PrefsStore.INSTANCE.setBoolean("deviceInAction", true);
        // A timestamp of now is inside the 10 s window, so the flag still blocks.
        PrefsStore.INSTANCE.setLong("deviceInActionLastTime", System.currentTimeMillis());
        tile(kitchen, "Shutters").performClick();
        assertEquals(app.getString(R.string.deviceInProgress), ShadowToast.getTextOfLatestToast());
        // At 11 s old the block has expired, so the tap goes through even though the flag is still
        // true.
        PrefsStore.INSTANCE.setLong("deviceInActionLastTime", System.currentTimeMillis() - 11000);
        tapAndExpect(kitchen, "Shutters", "6", "{\"roll up\":null}");

        // a room of a disconnected eLAN only says so
        Intent open = new Intent(app, ActivityRoomMain.class).putExtra("actualRoom", "Kitchen").putExtra("actualRoomId", "2")
                .putStringArrayListExtra("disconnected", new ArrayList<>(Arrays.asList("127.0.0.1:" + s.elan.port())));
        View off = Robolectric.buildActivity(ActivityRoomMain.class, open).setup().get().findViewById(R.id.fragmentPager);
        tile(off, "Shutters").performClick();
        assertEquals(app.getString(R.string.currentElanDisconnected), ShadowToast.getTextOfLatestToast());
        // The condition never holds, so this is a fixed 500 ms pause for any stray PUT to arrive.
        Stands.waitFor(() -> false, 500);
        // Only the earlier roll up reached device 6.
        assertEquals(1, s.puts("6").size());
    }

    @Test
    public void longPressOrATapOnAGateOrHeatingOpensTheDetailControl() throws Exception {
        s.install();
        ActivityRoomMain room = Stands.openRoom("Living room", "1");
        View grid = room.findViewById(R.id.fragmentPager);
        // A long click opens the detail activity for the tile's device instead of sending a
        // command.
        assertTrue(tile(grid, "Dimmer").performLongClick());
        Intent detail = shadowOf(room).getNextStartedActivity();
        assertEquals(ActivityActionDevices.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("deviceId"));
        // The control activity is built from the very intent the tile sent, to check that it names
        // the same device.
        ActivityActionDevices control = Robolectric.buildActivity(ActivityActionDevices.class, detail).setup().get();
        assertEquals("Dimmer", ((TextView) control.findViewById(R.id.fragDevice).findViewById(R.id.deviceName)).getText().toString());

        tile(grid, "Living room heating").performClick();
        assertEquals("11", shadowOf(room).getNextStartedActivity().getStringExtra("deviceId"));
        ActivityRoomMain garage = Stands.openRoom("Garage", "3");
        tile(garage.findViewById(R.id.fragmentPager), "Gate").performClick();
        assertEquals("7", shadowOf(garage).getNextStartedActivity().getStringExtra("deviceId"));
        // Neither the gate nor the heating tap sent a PUT.
        assertTrue(s.puts("7").isEmpty() && s.puts("11").isEmpty());
    }

    /** Readings the eLAN sends in tenths (the valve, without its window states, is a plain thermometer row), drawn twice. */
    @Test
    public void scaledTemperaturesStayWhenTheGridIsDrawnAgain() throws Exception {
        // The first eLAN's record is stored inactive before the edited stub is added.
        Device3 first = ElanTable.getByMacAndCloud(s.elan.mac(), false);
        first.active = false;
        ElanTable.updateSelected(first);
        String divide = "\"equation\": {\"divide\": 10}";
        // The strings after the two MACs come in pairs, each text followed by its replacement.
        // They add divide-by-10 equations and raw readings, for example 215 and 85 for 21.5 and
        // 8.5.
        ElanStub box = Stands.startElan("02:00:00:00:00:01", "02:00:00:00:00:03",
                "\"temperature IN\": {", "\"temperature_in\": {\"type\": \"number\", " + divide + "}, \"temperature_out\": {\"type\": \"number\", " + divide + "}, \"temperature IN\": {",
                "\"temperature IN\": 21.5, \"temperature OUT\": 8.0", "\"temperature IN\": 215, \"temperature OUT\": 85",
                "{\"requested temperature\": {", "{\"temperature\": {\"type\": \"number\", " + divide + "}, \"requested temperature\": {",
                "\"temperature\": 20.5, \"requested temperature\": 22.0, \"open window\": false,", "\"temperature\": 205, \"requested temperature\": 22.0,",
                "{\"mode\": {\"type\": \"int\", \"min\": 1, \"max\": 4, \"step\": 1}, \"correction", "{\"temperature\": {\"type\": \"number\", " + divide + "}, \"mode\": {\"type\": \"int\", \"min\": 1, \"max\": 4, \"step\": 1}, \"correction",
                "\"temperature\": 21.5, \"requested temperature\": 22.0, \"mode\"", "\"temperature\": 235, \"requested temperature\": 22.0, \"mode\"");
        try {
            Stands.addElan(box);
            s.install();
            View grid = Stands.openRoom("Living room", "1").findViewById(R.id.fragmentPager);
            // Valve 205/10 = 20.5 shows as "[20]" and "[,5]". Heating 235/10 = 23.5 shows as
            // "[23]" and "[,5]".
            String[][] shown = {{"Thermostat", "[21.5]", "[8.5]"}, {"Radiator valve", "[20]", "[,5]"}, {"Living room heating", "[23]", "[,5]"}};
            for (String[] tile : shown) {
                String texts = Stands.texts((View) tile(grid, tile[0]).getParent());
                assertTrue(texts, texts.contains(tile[1]) && texts.contains(tile[2]));
                // The "loadingFinished" broadcast redraws the grid. Equal texts afterwards mean
                // the division was not applied twice, which would turn 21.5 into 2.15.
                app.sendBroadcast(new Intent("loadingFinished"));
                Stands.idle();
                assertEquals(texts, Stands.texts((View) tile(grid, tile[0]).getParent()));
            }
        } finally {
            // The extra stub is stopped even when an assertion fails.
            box.stop();
        }
    }

    /** A thermostat that reports only its inside reading, and a heating area without on, power and controll. */
    @Test
    public void tilesWithPartOfTheirReadingsStillShow() throws Exception {
        Device3 first = ElanTable.getByMacAndCloud(s.elan.mac(), false);
        first.active = false;
        ElanTable.updateSelected(first);
        // These replacements drop the outside reading and remove power and controll from the
        // heating.
        ElanStub box = Stands.startElan("02:00:00:00:00:01", "02:00:00:00:00:03",
                "\"temperature IN\": 21.5, \"temperature OUT\": 8.0", "\"temperature IN\": 21.5",
                "\"power\": 1, \"controll\": 1, ", "");
        try {
            Stands.addElan(box);
            s.install();
            View grid = Stands.openRoom("Living room", "1").findViewById(R.id.fragmentPager);
            assertTrue(Stands.texts((View) tile(grid, "Thermostat").getParent()).contains("[21.5]"));
            // The heating tile shows the integer part of 21.5.
            assertTrue(Stands.texts((View) tile(grid, "Living room heating").getParent()).contains("[21]"));
        } finally {
            box.stop();
        }
    }

    @Test
    public void tapOnACloudDeviceCommandsItThroughTheCloud() throws Exception {
        Record account = Stands.account("password", false);
        PrefsStore.INSTANCE.setString("CLOUD_USER", account.description);
        // Auth runs before getDevices, so the device list is fetched with the account's login.
        Stands.runCloud(CloudRPCProtocol.CloudMethod.auth);
        Stands.runCloud(CloudRPCProtocol.CloudMethod.getDevices);
        ActivityMain home = Robolectric.buildActivity(ActivityMain.class).setup().get();
        RoomView rooms = home.findViewById(R.id.roomView);
        // The room view is drawn once before the tap so that it has a size and room areas to hit.
        // The tap near its right edge at y 130 opens Living room.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 1600, Bitmap.Config.ARGB_8888));
        rooms.draw(canvas);
        Stands.tap(rooms, rooms.getWidth() - 40, 130);
        rooms.draw(canvas);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("Living room", open.getStringExtra("actualRoom"));
        View grid = Robolectric.buildActivity(ActivityRoomMain.class, open).setup().get().findViewById(R.id.fragmentPager);
        tile(grid, "Lamp").performClick();
        // The cloud command goes as a POST to /tech/elanrf/command. Its fields are checked below.
        assertTrue(Stands.waitFor(() -> s.cloud.lastBody("POST", "/tech/elanrf/command") != null, 10000));
        JSONObject command = new JSONObject(s.cloud.lastBody("POST", "/tech/elanrf/command"));
        assertEquals("020000000002", command.getString("mac"));
        assertEquals(200001, command.getLong("dev_id"));
        assertEquals(1, command.getInt("dev_type"));
        assertEquals("on", command.getString("fce"));
        assertTrue(command.getBoolean("value"));
        // The cloud account's stored state must come to show the lamp on.
        assertTrue(Stands.waitFor(() -> s.cloud.account("user@example.com").toString().contains("\"on\":true"), 10000));
    }
}
