/*
 * Exercises the device and automatic schedule settings screen against a fake eLAN, where list
 * group 0 holds devices and group 1 holds schedules. setUp seeds the eLAN and installs it, opens
 * the activity, and waits until both groups have rows. Helpers find rows by their text, pick items
 * in dialogs, set times through the NumberPicker dialog, open the time schedule screen and
 * simulate long presses on its drawn view. Tests check what the eLAN stores or receives in POST
 * bodies, and they check local tables only after Stands.runStartedRequests has run.
 */
package com.soldatra.clicksmartapp.device_schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.view.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Devices and automatic schedules. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsJobsTest {

    private Stands s;
    private ActivityDeviceSettings a;
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        // Device 1 is marked as under automat control before install, so
        // deletesScheduleAndFreesItsDevices can see the flag cleared later.
        s.elan.setState("1", "automat", true);
        s.addElan();
        s.install();
        a = Robolectric.buildActivity(ActivityDeviceSettings.class).setup().get();
        list = (ExpandableListView) a.findViewById(R.id.list);
        // Both groups must be filled, because tests address devices with child(0, ...) and
        // schedules with child(1, ...).
        assertTrue(Stands.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) > 0
                && list.getExpandableListAdapter().getChildrenCount(1) > 0, 10000));
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /** The row text view of a child, where the screen puts its click and long-click. */
    private TextView child(int group, String name) {
        // Builds each child view through the adapter and matches the deviceText exactly; a missing
        // row fails with an AssertionError that names it.
        ExpandableListAdapter ad = list.getExpandableListAdapter();
        for (int i = 0; i < ad.getChildrenCount(group); i++) {
            TextView t = (TextView) ad.getChildView(group, i, false, null, list).findViewById(R.id.deviceText);
            if (t.getText().toString().equals(name)) return t;
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void listsDevicesAndSchedules() {
        child(0, "Ceiling light");
        child(0, "Socket");
        child(1, "Morning light");
        list.expandGroup(1);
        // With the schedules group expanded, the add button stays visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.add).getVisibility());
    }

    @Test
    public void editsDeviceName() throws Exception {
        child(0, "Socket").performClick();
        Stands.idle();
        EditText name = (EditText) a.findViewById(R.id.deviceName);
        // An empty name is rejected with the deviceErrorName toast; the second save with a real
        // name is the one expected to reach the eLAN.
        name.setText("");
        a.findViewById(R.id.save).performClick();
        assertEquals(a.getString(R.string.deviceErrorName), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        name.setText("Wall socket");
        a.findViewById(R.id.save).performClick();
        // The label must change on device 5, while its address and product type stay as they were,
        // so the edit sends back the rest of the device info.
        assertTrue(Stands.waitFor(() -> "Wall socket".equals(s.elan.item("devices", "5").optJSONObject("device info").optString("label")), 10000));
        JSONObject info = s.elan.item("devices", "5").getJSONObject("device info");
        assertEquals(100005, info.getInt("address"));
        assertEquals("RFSA-66M", info.getString("product type"));
    }

    /** Picks the item with the given text in the latest picker dialog. */
    private static void pick(String text) {
        // Compares each item's toString with the text, clicks the first match through the shadow,
        // and idles so the dialog's handler runs.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(text)) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
                Stands.idle();
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    @Test
    public void addsNewDevice() throws Exception {
        list.expandGroup(0);
        a.findViewById(R.id.add).performClick();
        Stands.idle();
        ((EditText) a.findViewById(R.id.deviceName)).setText("Hall lamp");
        ((EditText) a.findViewById(R.id.deviceAddress)).setText("1A2B");
        a.findViewById(R.id.deviceActor).performClick();
        Stands.idle();
        pick("RFSA-66M");
        a.findViewById(R.id.deviceIcon).performClick();
        Stands.idle();
        // Takes whatever icon is listed first, so the test does not depend on the icon set; that
        // value must come back as "type" in the body.
        String icon = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString();
        pick(icon);
        a.findViewById(R.id.selectElan).performClick();
        Stands.idle();
        // The fake eLAN is offered under its loopback host and port.
        pick("127.0.0.1:" + s.elan.port());
        a.findViewById(R.id.save).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/api/devices") != null, 10000));
        JSONObject info = new JSONObject(s.elan.lastBody("POST", "/api/devices")).getJSONObject("device info");
        assertEquals("Hall lamp", info.getString("label"));
        assertEquals(0x1A2B, info.getInt("address"));
        assertEquals("RFSA-66M", info.getString("product type"));
        assertEquals(icon, info.getString("type"));
        // The new device appears locally only after the started requests are run.
        Stands.runStartedRequests();
        assertTrue(Stands.waitFor(() -> DeviceContract.findByName("Hall lamp") != null, 10000));
    }

    @Test
    public void deletesDevice() throws Exception {
        // Socket is the eLAN's device 5, as editsDeviceName shows. It must disappear from the eLAN
        // and then from the local table.
        child(0, "Socket").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.item("devices", "5") == null, 10000));
        assertTrue(Stands.waitFor(() -> DeviceContract.findByServerId("5") == null, 10000));
    }

    @Test
    public void deletesScheduleAndFreesItsDevices() throws Exception {
        child(1, "Morning light").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.item("automat schedules", "1") == null, 10000));
        assertTrue(Stands.waitFor(() -> ScheduleTable.findByServerId("1") == null, 10000));
        // optBoolean defaults to true, so a device state that lacks the automat key also counts as
        // not freed.
        assertTrue(Stands.waitFor(() -> !s.elan.deviceState("1").optBoolean("automat", true), 10000));
    }

    /**
     * Opens the time picker behind viewId and sets it in seconds: for example, hour 6 gives 21600.
     * The picker's save then writes the time back into the editor.
     */
    private static void setTime(int viewId, Dialog editor, int hour) {
        editor.findViewById(viewId).performClick();
        Stands.idle();
        Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker)).setSeconds(hour * 3600);
        picker.findViewById(R.id.save).performClick();
        Stands.idle();
    }

    @Test
    public void createsSwitchScheduleStoredAndReadBack() throws Exception {
        list.expandGroup(1);
        a.findViewById(R.id.add).performClick();
        Stands.idle();
        ((EditText) a.findViewById(R.id.device_schedule_name)).setText("Socket evenings");
        a.findViewById(R.id.elan).performClick();
        Stands.idle();
        // Chooses the first eLAN offered.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        a.findViewById(R.id.device_schedule).performClick();
        Stands.idle();
        Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView devices = (ListView) picker.findViewById(android.R.id.list);
        assertTrue(Stands.waitFor(() -> devices.getAdapter() != null && devices.getAdapter().getCount() > 1, 10000));
        ListAdapter ad = devices.getAdapter();
        // Stops before the footer rows so that only device rows are inflated and matched.
        for (int i = 0; i < ad.getCount() - devices.getFooterViewsCount(); i++) {
            View row = ad.getView(i, null, devices);
            if (((TextView) row.findViewById(R.id.device_text)).getText().toString().equals("Socket")) row.findViewById(R.id.rLayout).performClick();
        }
        picker.findViewById(R.id.right).performClick();
        Stands.idle();
        a.findViewById(R.id.next).performClick();
        // Robolectric only records the started intent; it is replayed below into a built
        // ActivityDeviceTimeSchedule.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityDeviceTimeSchedule.class.getName(), next.getComponent().getClassName());
        ActivityDeviceTimeSchedule t = Robolectric.buildActivity(ActivityDeviceTimeSchedule.class, next).setup().get();
        t.findViewById(R.id.add).performClick();
        Stands.idle();
        Dialog editor = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        editor.findViewById(R.id.selectDay).performClick();
        Stands.idle();
        // Chooses the first day offered.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        setTime(R.id.selectFrom, editor, 6);
        setTime(R.id.selectTo, editor, 8);
        ExpandableListView modes = (ExpandableListView) editor.findViewById(R.id.list);
        for (int i = 0; i < modes.getExpandableListAdapter().getChildrenCount(0); i++) {
            View row = modes.getExpandableListAdapter().getChildView(0, i, false, null, modes);
            // The mode rows are matched against the device_mode_on string ignoring case, and that
            // row's selectMode is clicked.
            if (((TextView) row.findViewById(R.id.mode)).getText().toString().equalsIgnoreCase(t.getString(R.string.device_mode_on))) {
                row.findViewById(R.id.selectMode).performClick();
            }
        }
        editor.findViewById(R.id.save).performClick();
        Stands.idle();
        t.findViewById(R.id.save).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/api/automat/schedules") != null, 10000));
        String id = new JSONObject(s.elan.lastBody("POST", "/api/automat/schedules")).optString("id", null);
        // The POST body carries no id, so the stored schedule is found by its label among the
        // eLAN's schedules, and its key becomes the id.
        assertNull(id);
        JSONObject all = s.elan.snapshot().getJSONObject("automat schedules");
        JSONObject stored = null;
        for (String k : all.keySet()) if (all.getJSONObject(k).getString("label").equals("Socket evenings")) { stored = all.getJSONObject(k); id = k; }
        assertEquals("5", stored.getJSONArray("devices").get(0).toString());
        JSONArray monday = stored.getJSONObject("schedule").getJSONArray("monday");
        // Monday is split into three entries: before, during and after the period. The middle one
        // is 06:00-08:00, which is 2 h, or 120 min, with mode 1.
        assertEquals(3, monday.length());
        assertEquals(120, monday.getJSONObject(1).getInt("duration"));
        assertEquals(1, monday.getJSONObject(1).getInt("mode"));
        Stands.runStartedRequests();
        // The local row appears only after the started requests run.
        assertEquals("Socket evenings", ScheduleTable.findByServerId(id).name);
    }

    /** Opens the schedule's time screen from the list, as its row and then "next" do, drawn once so its blocks can be touched. */
    private ActivityDeviceTimeSchedule openTimeSchedule(String name) {
        child(1, name).performClick();
        Stands.idle();
        a.findViewById(R.id.next).performClick();
        ActivityDeviceTimeSchedule t = Robolectric.buildActivity(ActivityDeviceTimeSchedule.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Drawing once into a 480x1600 bitmap lets the view compute its block geometry before any
        // touch is dispatched.
        t.findViewById(R.id.time_schedule_view).draw(new Canvas(Bitmap.createBitmap(480, 1600, Bitmap.Config.ARGB_8888)));
        return t;
    }

    /** A finger held a second at one point of the time screen's schedule view, then lifted; returns the dialog it opens. */
    private static Dialog longPress(ActivityDeviceTimeSchedule t, float x, float y) {
        View view = t.findViewById(R.id.time_schedule_view);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idles the main looper for a second between down and up so the long-press timeout
        // elapses; the up event is stamped one second after the down.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y, 0));
        Stands.idle();
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void longPressOnABlockOpensItsEditor() throws Exception {
        ActivityDeviceTimeSchedule t = openTimeSchedule("Morning light");
        // In the 210 px tall view Monday's 07:00-08:00 block spans y 95-101.
        Dialog editor = longPress(t, 60, 98);
        assertEquals("07:00-08:00", text(editor, R.id.selectFromText) + "-" + text(editor, R.id.selectToText));
    }

    @Test
    public void deletingASwitchPeriodSendsItOff() throws Exception {
        ActivityDeviceTimeSchedule t = openTimeSchedule("Morning light");
        Dialog editor = longPress(t, 60, 98);
        assertEquals("07:00", text(editor, R.id.selectFromText));
        editor.findViewById(R.id.delete).performClick();
        Stands.idle();
        t.findViewById(R.id.save).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/api/automat/schedules") != null, 10000));
        JSONArray monday = new JSONObject(s.elan.lastBody("POST", "/api/automat/schedules")).getJSONObject("schedule").getJSONArray("monday");
        // With Monday's only switch period deleted, the whole day becomes one entry of 1440
        // minutes (24 × 60) with mode 0.
        assertEquals("[{\"duration\":1440,\"mode\":0}]", monday.toString());
    }

    @Test
    public void backFromADeviceReturnsToTheList() {
        child(0, "Socket").performClick();
        Stands.idle();
        // Back from a device's detail returns to the list without finishing the activity: the
        // hidden layout is shown again and the detail's name field is gone.
        a.onBackPressed();
        Stands.idle();
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutToHide).getVisibility());
        assertNull(a.findViewById(R.id.deviceName));
    }
}
