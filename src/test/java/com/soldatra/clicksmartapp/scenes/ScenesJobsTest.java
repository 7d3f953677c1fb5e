/*
 * Walks through the scenes screens against a stub eLAN that setUp adds and installs, so one scene,
 * Evening, exists before each test. Tests list, run and delete that scene, and build new ones in
 * ActivitySceneSettings. They also follow the guide's navigation between screens. The helpers
 * devices() and open() carry the editor flow: pick a controller in the alert dialog, wait for its
 * device list, then tap a device by name and take the dialog it opens. Saved scenes are checked as
 * the items the stub stores under id 2.
 */
package com.soldatra.clicksmartapp.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.activity.ActivityMain;
import com.soldatra.clicksmartapp.activity.ScenesFragment;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.provider.SceneStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.elan.ElanStub;

/** Scenes. */
@RunWith(RobolectricTestRunner.class)
public class ScenesJobsTest {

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

    /** Picks the eLAN at this place of the open picker and returns the scene editor's device list once it is filled. */
    private static ExpandableListView devices(ActivitySceneSettings a, int pick) throws InterruptedException {
        // Clicking the picker row starts loading that controller's devices; the wait needs a group
        // and a child in group 0, since open() looks only there.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pick);
        ExpandableListView devices = (ExpandableListView) a.findViewById(R.id.sceneList);
        assertTrue(Stands.waitFor(() -> devices.getExpandableListAdapter().getGroupCount() > 0
                && devices.getExpandableListAdapter().getChildrenCount(0) > 0, 10000));
        // Expanding group 0 makes its children reachable by flat list position.
        devices.expandGroup(0);
        return devices;
    }

    /** Taps the named device of the list and returns the scene dialog it opens. */
    private static android.app.Dialog open(ExpandableListView devices, String name) {
        // Walks group 0 from row 0 until a child's name matches exactly, so the name must be
        // present.
        int row = 0;
        while (!((Device2) devices.getExpandableListAdapter().getChild(0, row)).name.equals(name)) row++;
        // Builds a fresh child view and converts the packed child position to the flat position
        // the click listener expects, then idles so the dialog is shown before it is fetched.
        devices.performItemClick(devices.getExpandableListAdapter().getChildView(0, row, false, null, devices),
                devices.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, row)), 0);
        Stands.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsScenes() throws Exception {
        ActivityScenes a = Robolectric.buildActivity(ActivityScenes.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.roomList);
        // Scenes load in the background, and the single scene from setUp must show up within 10 s.
        assertTrue(Stands.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Evening", ((android.widget.TextView) row.findViewById(R.id.scenesItemText)).getText().toString());
    }

    @Test
    public void runsSceneFromHomePage() throws Exception {
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ScenesFragment f = null;
        // Keeps the last ScenesFragment found among the main activity's fragments.
        for (Object o : a.getSupportFragmentManager().getFragments()) if (o instanceof ScenesFragment) f = (ScenesFragment) o;
        GridView grid = (GridView) f.getView().findViewById(R.id.roomListMain);
        assertTrue(Stands.waitFor(() -> grid.getAdapter().getCount() == 1, 10000));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Tapping the scene shows the in-progress toast, sends a PUT for scene 1 to the stub and
        // must switch device 1 on there.
        assertEquals(a.getString(R.string.sceneInProgress), ShadowToast.getTextOfLatestToast());
        assertTrue(Stands.waitFor(() -> s.elan.requests().stream().anyMatch(r -> r.startsWith("PUT /api/scenes/1")), 10000));
        assertTrue(Stands.waitFor(() -> s.elan.deviceState("1").optBoolean("on"), 10000));
    }

    @Test
    public void deletesSceneAfterConfirm() throws Exception {
        ActivityScenes a = Robolectric.buildActivity(ActivityScenes.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.roomList);
        assertTrue(Stands.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
        View row = list.getAdapter().getView(0, null, list);
        // The long-click listener is called directly with a row view from the adapter; confirming
        // must delete scene 1 on the stub and then locally.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.item("scenes", "1") == null, 10000));
        assertTrue(Stands.waitFor(() -> SceneStore.getAll(false).isEmpty(), 10000));
    }

    @Test
    public void addsSceneWithOneDevice() throws Exception {
        ActivityScenes list = Robolectric.buildActivity(ActivityScenes.class).setup().get();
        list.findViewById(R.id.addRoom).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivitySceneSettings a = Robolectric.buildActivity(ActivitySceneSettings.class, next).setup().get();
        Stands.idle();
        a.findViewById(R.id.add).performClick();
        // Add with an empty name stops at the fill-name toast.
        assertEquals(a.getString(R.string.fillName), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.addSceneNameEdit)).setText("Night");
        a.findViewById(R.id.sceneIcon).performClick();
        Stands.idle();
        ShadowAlertDialog icons = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The icon picker offers 11 icons, and position 4 must be saved as the ordinal of the icon
        // labelled night, as checked below.
        assertEquals(11, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        icons.clickOnItem(4);
        a.findViewById(R.id.selectElan).performClick();
        Stands.idle();
        android.app.Dialog editor = open(devices(a, 0), "Socket");
        // Tapping on and then cancelling the dialog still keeps the action, which is saved under
        // device id 5 with on true.
        editor.findViewById(R.id.on).performClick();
        editor.cancel();
        Stands.idle();
        a.findViewById(R.id.add).performClick();
        // Scene 1 already exists on the stub, so the new one is stored as 2, and the editor must
        // finish after saving.
        assertTrue(Stands.waitFor(() -> s.elan.item("scenes", "2") != null, 10000));
        JSONObject saved = s.elan.item("scenes", "2");
        assertEquals("Night", saved.getString("label"));
        assertEquals(Scene.SceneIcon.fromLabel("night").ordinal(), saved.getInt("icon_type"));
        assertEquals(true, saved.getJSONArray("actions").getJSONObject(0).getJSONObject("5").get("on"));
        assertTrue(Stands.waitFor(a::isFinishing, 10000));
    }

    @Test
    public void guideStepLeadsOnToTheNextPageOrTheSceneEditor() throws Exception {
        ActivityScenes a = Robolectric.buildActivity(ActivityScenes.class,
                new Intent().putExtra("fromGuide", true)).setup().get();
        // Opened from the guide, the add button is hidden and the left and right buttons handle
        // navigation instead.
        assertEquals(View.GONE, a.findViewById(R.id.addRoom).getVisibility());
        a.findViewById(R.id.leftButton).performClick();
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivitySceneSettings.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("fromGuide", false));
        a.findViewById(R.id.rightButton).performClick();
        Intent guide = shadowOf(a).getNextStartedActivity();
        // The right button starts an activity asked to show page 4.
        assertEquals(4, guide.getIntExtra("toPageNo", -1));
        // The editor built from the guide intent must show its guide-only save button.
        ActivitySceneSettings settings = Robolectric.buildActivity(ActivitySceneSettings.class, editor).setup().get();
        Stands.idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.saveFromGuide).getVisibility());
    }

    @Test
    public void addsHeatingAreaSwitchedByOnToScene() throws Exception {
        // a heating area whose power is a plain "on" switch
        ElanStub box = Stands.startElan("\"power\": {\"type\": \"int\", \"min\": 0, \"max\": 1, \"step\": 1}", "\"on\": {\"type\": \"bool\"}",
                "\"power\": 1,", "\"on\": true,", "02:00:00:00:00:01", "02:00:00:00:00:03");
        try {
            // Registers the new stub and installs again.
            Stands.addElan(box);
            s.install();
            ActivitySceneSettings a = Robolectric.buildActivity(ActivitySceneSettings.class).setup().get();
            Stands.idle();
            ((EditText) a.findViewById(R.id.addSceneNameEdit)).setText("Warm");
            a.findViewById(R.id.selectElan).performClick();
            Stands.idle();
            ListView elans = ShadowAlertDialog.getLatestAlertDialog().getListView();
            int pick = 0;
            while (!elans.getAdapter().getItem(pick).toString().endsWith(":" + box.port())) pick++;
            android.app.Dialog editor = open(devices(a, pick), "Living room heating");
            assertEquals("Living room heating", ((android.widget.TextView) editor.findViewById(R.id.deviceName)).getText().toString());
            editor.cancel();
            Stands.idle();
            a.findViewById(R.id.add).performClick();
            assertTrue(Stands.waitFor(() -> box.item("scenes", "2") != null, 10000));
            // Cancelling without touching any control still adds an action for area 11, saved with
            // on false.
            assertEquals(false, box.item("scenes", "2").getJSONArray("actions").getJSONObject(0).getJSONObject("11").get("on"));
        } finally {
            box.stop();
        }
    }

    /** The gate, shutters and RGB strip open their own scene controls (each looks up views its device screen lacks). */
    @Test
    public void gateShuttersAndRgbOpenTheirSceneControls() throws Exception {
        ActivitySceneSettings a = Robolectric.buildActivity(ActivitySceneSettings.class).setup().get();
        Stands.idle();
        a.findViewById(R.id.selectElan).performClick();
        Stands.idle();
        ExpandableListView devices = devices(a, 0);
        String[] names = {"Gate", "Shutters", "RGB strip"};
        // Parallel arrays: each name pairs with the view its scene dialog must show, and the name
        // is the assertion message, so a failure names the device.
        int[] controls = {R.id.stopTxt, R.id.sceneUpDownLayout, R.id.circusScene};
        for (int i = 0; i < names.length; i++) {
            android.app.Dialog editor = open(devices, names[i]);
            assertEquals(names[i], View.VISIBLE, editor.findViewById(controls[i]).getVisibility());
            editor.cancel();
            Stands.idle();
        }
    }
}
