/*
 * Exercises the heating screens against a stub eLAN controller that setUp registers, selects and
 * installs before each test. Some tests reach the heating overview through
 * ActivityAdvancedSettings, lay out its expandable list so child rows exist, and tap or long-press
 * rows by their label. Others open the schedule, area, source and time editors directly. Results
 * are checked on the stub's stored items and request bodies, and on the local tables the install
 * filled. Most steps act, then pause or poll with Stands.waitFor until a background request has
 * landed.
 */
package com.soldatra.clicksmartapp.heating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.activity.ActivityAdvancedSettings;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.Thermostat;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.HeatSources;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeatingJobsTest {

    /**
     * Running stubs for the current test; replaced in setUp and stopped in tearDown.
     */
    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        // Registers the local stub as the selected controller: it is saved first, then marked
        // active and stored again as the selection.
        Device3 elan = new Device3();
        elan.ip = "127.0.0.1";
        elan.port = s.elan.port();
        elan.label = "eLAN";
        elan.protocol = "rf";
        ElanTable.save(elan);
        elan.active = true;
        ElanTable.updateSelected(elan);
        // Runs the install request through handleIntent on this thread; the data it writes arrives
        // later, hence the wait below.
        Robolectric.buildIntentService(RequestService.class, new Intent(RuntimeEnvironment.getApplication(), RequestService.class)
                .putExtra("requestType", RequestService.RequestType.install)).handleIntent();
        // Every test relies on area 11, at least one heat source and at least one schedule being
        // present locally, and setUp fails if they are not there within 10 s.
        assertTrue(Stands.waitFor(() -> DeviceContract.findByServerId("11") != null && !HeatSources.getAllHeatSources().isEmpty()
                && !TempScheduleTable.getAllSchedules().isEmpty(), 10000));
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /** Advanced settings ▶ heating overview, the given group expanded and laid out. */
    private Activity overview(ExpandableListView[] list, int group) throws Exception {
        Activity adv = Robolectric.buildActivity(ActivityAdvancedSettings.class).setup().get();
        ListView rows = adv.findViewById(R.id.settingsList);
        // Clicking row 4 of the settings list is expected to start ActivityHeatSetting, and the
        // started intent is then used to build that activity.
        rows.performItemClick(null, 4, 0);
        Intent next = shadowOf(adv).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(ActivityHeatSetting.class, next).setup().get();
        // The list goes back through a one-element array because the wait lambda needs an
        // effectively final reference and the method already returns the activity.
        list[0] = a.findViewById(R.id.list);
        // The overview fills its groups asynchronously, so this waits up to 5 s for the requested
        // group to have children before expanding it.
        Stands.waitFor(() -> list[0].getExpandableListAdapter().getChildrenCount(group) > 0, 5000);
        expand(list[0], group);
        return a;
    }

    /**
     * Expands a group, then forces a measure and layout pass at 480 by at most 2000 pixels; a
     * ListView creates child views only during layout, so child() would find nothing without it.
     */
    private static void expand(ExpandableListView list, int group) throws Exception {
        list.expandGroup(group);
        // A condition that never holds turns the call into a 100 ms pause before the layout pass.
        Stands.waitFor(() -> false, 100);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
    }

    /**
     * Searches only the rows currently laid out, matching the deviceText view's exact text;
     * returns null when no visible row has that label, so callers must expand and lay out the
     * group first.
     */
    private static TextView child(ExpandableListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.deviceText);
            if (t != null && t.getText().toString().equals(text)) return t;
        }
        return null;
    }

    /**
     * Confirms the newest alert dialog with its positive button, then pauses 200 ms for the work
     * that button starts.
     */
    private static void ok() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stands.waitFor(() -> false, 200);
    }

    @Test
    public void overviewListsSchedulesAreasAndSourcesAndOpensEditors() throws Exception {
        ExpandableListView[] list = new ExpandableListView[1];
        Activity a = overview(list, 0);
        // Group 0 holds schedules, group 1 areas and group 2 sources, and each tap must start an
        // editor carrying that item's id.
        child(list[0], "Weekdays").performClick();
        assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("scheduleId"));
        expand(list[0], 1);
        child(list[0], "Living room heating").performClick();
        assertEquals("11", shadowOf(a).getNextStartedActivity().getStringExtra("areaId"));
        expand(list[0], 2);
        child(list[0], "Boiler").performClick();
        assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("sourceId"));
        // The add button must start the heat source editor.
        a.findViewById(R.id.add).performClick();
        assertEquals(ActivityHeatSource.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createScheduleSendsModesHysteresisAndWeek() throws Exception {
        Activity a = Robolectric.buildActivity(ActivityTempSchedule.class).setup().get();
        // Pressing next with an empty name must only show the name error toast.
        a.findViewById(R.id.next).performClick();
        assertEquals(a.getString(R.string.nameError), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.name)).setText("Night");
        a.findViewById(R.id.elan).performClick();
        Stands.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        // Picks the first controller offered in the picker dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        a.findViewById(R.id.hysteresis).performClick();
        View up = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pickerTempTop);
        // A raw down and up touch pair on the upper temperature picker forms one tap, which must
        // raise the hysteresis to the 1.5 checked below.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ok();
        a.findViewById(R.id.next).performClick();
        // Builds the time screen from the intent the next button started and saves it unchanged.
        Activity t = Robolectric.buildActivity(ActivityHeatScheduleTime.class, shadowOf(a).getNextStartedActivity()).setup().get();
        t.findViewById(R.id.save).performClick();
        // The stub holds schedules 1 and 2 from setUp, so the new one is expected under id 3.
        assertTrue(Stands.waitFor(() -> s.elan.item("temperature schedules", "3") != null, 10000));
        JSONObject sent = s.elan.item("temperature schedules", "3");
        assertEquals("Night", sent.getString("label"));
        assertEquals(1.5, sent.getDouble("hysteresis"), 0.01);
        // The sent schedule must carry four modes and a Sunday whose first interval has duration
        // 1440.
        assertEquals(4, sent.getJSONObject("modes").length());
        assertEquals(1440, sent.getJSONObject("schedule").getJSONArray("sunday").getJSONObject(0).getInt("duration"));
    }

    @Test
    public void deleteScheduleRefusedWhileAnAreaUsesIt() throws Exception {
        ExpandableListView[] list = new ExpandableListView[1];
        overview(list, 0);
        // Weekdays is schedule 1, which area 11 uses (see the area edit test), so the confirmed
        // delete is refused with a toast and no DELETE reaches the stub.
        child(list[0], "Weekdays").performLongClick();
        ok();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cannotDeleteSchedule), ShadowToast.getTextOfLatestToast());
        assertNull(s.elan.lastBody("DELETE", "/api/temperature/schedules"));
    }

    @Test
    public void editAreaPostsItsSensorScheduleAndDevices() throws Exception {
        // With areaId the editor loads area 11, and the 500 ms pause lets that data fill the form
        // before the name is changed.
        Activity a = Robolectric.buildActivity(ActivityCoolArea.class, new Intent().putExtra("areaId", "11")).setup().get();
        Stands.waitFor(() -> false, 500);
        ((EditText) a.findViewById(R.id.name)).setText("Living zone");
        a.findViewById(R.id.save).performClick();
        // The POST must keep the area's sensor, schedule 1 and heating device 10 alongside the new
        // label.
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/api/devices") != null, 10000));
        JSONObject area = s.elan.item("devices", "11");
        assertEquals("Living zone", area.getJSONObject("device info").getString("label"));
        assertEquals("HeatCoolArea", area.getJSONObject("device info").getString("product type"));
        assertEquals("temperature IN", area.getJSONObject("temperature sensor").getString("9"));
        assertEquals("1", area.getString("schedule"));
        assertEquals("10", area.getJSONArray("heating devices").getJSONObject(0).getString("id"));
    }

    @Test
    public void newAreaNeedsASensor() throws Exception {
        // Without areaId the editor starts a new area; saving it with a name but no sensor only
        // shows the sensor error and posts nothing.
        Activity a = Robolectric.buildActivity(ActivityCoolArea.class).setup().get();
        ((EditText) a.findViewById(R.id.name)).setText("Bedroom");
        a.findViewById(R.id.save).performClick();
        assertEquals(a.getString(R.string.heat_cool_area_empty_sensor_error), ShadowToast.getTextOfLatestToast());
        assertNull(s.elan.lastBody("POST", "/api/devices"));
    }

    @Test
    public void deleteAreaFromOverview() throws Exception {
        ExpandableListView[] list = new ExpandableListView[1];
        overview(list, 1);
        child(list[0], "Living room heating").performLongClick();
        ok();
        // Deletion must reach both sides: the stub drops device 11 and the local device table no
        // longer finds it.
        assertTrue(Stands.waitFor(() -> s.elan.item("devices", "11") == null && DeviceContract.findByServerId("11") == null, 10000));
    }

    @Test
    public void editSourcePostsDeviceTypeAndAreas() throws Exception {
        // Loads source 1; after the pause, saving posts the new label with device 5, type heating
        // and area 11 unchanged.
        Activity a = Robolectric.buildActivity(ActivityHeatSource.class, new Intent().putExtra("sourceId", "1")).setup().get();
        Stands.waitFor(() -> false, 500);
        ((EditText) a.findViewById(R.id.name)).setText("Gas boiler");
        a.findViewById(R.id.save).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/api/temperature/sources") != null, 10000));
        JSONObject src = s.elan.item("temperature sources", "1");
        assertEquals("Gas boiler", src.getString("label"));
        assertEquals("5", src.getString("device"));
        assertEquals("heating", src.getString("source type"));
        assertEquals("11", src.getJSONArray("areas").getString(0));
        // an unknown type read for another source leaves the shared constant as it was
        Thermostat.ThermostatMode.fromLabel("solar");
        assertEquals("", Thermostat.ThermostatMode.notDefined.getLabel());
    }

    @Test
    public void deleteSourceFromOverview() throws Exception {
        ExpandableListView[] list = new ExpandableListView[1];
        overview(list, 2);
        child(list[0], "Boiler").performLongClick();
        ok();
        // Removing the only source must empty the local heat source table as well.
        assertTrue(Stands.waitFor(() -> s.elan.item("temperature sources", "1") == null && HeatSources.getAllHeatSources().isEmpty(), 10000));
    }

    @Test
    public void deleteUnusedScheduleFromOverview() throws Exception {
        ExpandableListView[] list = new ExpandableListView[1];
        overview(list, 0);
        // Holidays is used by no area, so unlike Weekdays it is deleted, leaving one schedule
        // locally.
        child(list[0], "Holidays").performLongClick();
        ok();
        assertTrue(Stands.waitFor(() -> s.elan.item("temperature schedules", "2") == null && TempScheduleTable.getAllSchedules().size() == 1, 10000));
    }

    @Test
    public void deleteAreaInTabsDropsItFromItsSource() throws Exception {
        Activity adv = Robolectric.buildActivity(ActivityAdvancedSettings.class).setup().get();
        ((ListView) adv.findViewById(R.id.settingsList)).performItemClick(null, 5, 0);
        ActivityHeatSettings a = Robolectric.buildActivity(ActivityHeatSettings.class, shadowOf(adv).getNextStartedActivity()).setup().get();
        a.tabHost.setCurrentTab(1);
        Stands.waitFor(() -> false, 300);
        ListView areas = a.findViewById(android.R.id.list);
        assertTrue(Stands.waitFor(() -> areas.getAdapter().getCount() == 1, 5000));
        // measure(0, 0) passes unspecified size specs; together with layout this creates the row
        // views, so child 0 exists for the long-click listener.
        areas.measure(0, 0);
        areas.layout(0, 0, 480, 800);
        areas.getOnItemLongClickListener().onItemLongClick(areas, areas.getChildAt(0), 0, 0);
        ok();
        // Deleting the area must also post the updated source, whose areas array is then empty.
        assertTrue(Stands.waitFor(() -> s.elan.item("devices", "11") == null && DeviceContract.findByServerId("11") == null
                && s.elan.lastBody("POST", "/api/temperature/sources") != null, 10000));
        assertEquals(0, new JSONObject(s.elan.lastBody("POST", "/api/temperature/sources")).getJSONArray("areas").length());
    }

    @Test
    public void addIntervalInTimeSchedule() throws Exception {
        Activity a = Robolectric.buildActivity(ActivityTimeSchedule.class,
                new Intent().putExtra("tempSchedule", TempScheduleTable.getAllSchedules().get(0))).setup().get();
        a.findViewById(R.id.add).performClick();
        Stands.waitFor(() -> false, 300);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Saving the interval dialog with its default values must close it.
        d.findViewById(R.id.saveBtn).performClick();
        assertTrue(!d.isShowing());
    }
}
