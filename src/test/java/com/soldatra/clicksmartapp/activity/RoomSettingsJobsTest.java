/*
 * Tests the room settings screen by assigning a device to a room, adding a room once a name and an
 * eLAN are given, and deleting a room after confirmation. setUp opens ActivityRoomSettings over
 * the installed eLAN. It then waits until the expandable list shows three rooms and the Kitchen
 * group has children, so each test starts with rooms and room-device links loaded. group() finds a
 * group's position by its shown label instead of assuming an order.
 */
package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.provider.RoomContract;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Rooms settings. */
@RunWith(RobolectricTestRunner.class)
public class RoomSettingsJobsTest {

    private Stands s;
    private ActivityRoomSettings a;
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        s.addElan();
        s.install();
        a = Robolectric.buildActivity(ActivityRoomSettings.class).setup().get();
        Stands.idle();
        list = (ExpandableListView) a.findViewById(R.id.roomList);
        assertTrue(Stands.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3, 10000));
        // the room-device links come with the devices loader, which may deliver after the rooms
        assertTrue(Stands.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(group("Kitchen")) > 0, 10000));
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private int group(String label) {
        ExpandableListAdapter ad = list.getExpandableListAdapter();
        for (int i = 0; i < ad.getGroupCount(); i++) {
            // Each group view is built fresh from the adapter, with no view to recycle, only to
            // read its label.
            View g = ad.getGroupView(i, false, null, list);
            if (((TextView) g.findViewById(R.id.roomItemText)).getText().toString().equals(label)) return i;
        }
        // A label that no group shows ends the test with an AssertionError naming it.
        throw new AssertionError(label + " not listed");
    }

    @Test
    public void assignsDeviceToRoom() throws Exception {
        int kitchen = group("Kitchen");
        list.expandGroup(kitchen);
        ExpandableListAdapter ad = list.getExpandableListAdapter();
        // Every Kitchen child whose text is Gate is clicked before save is pressed.
        for (int i = 0; i < ad.getChildrenCount(kitchen); i++) {
            CheckedTextView t = (CheckedTextView) ad.getChildView(kitchen, i, false, null, list).findViewById(R.id.deviceTextCheck);
            if (t.getText().toString().equals("Gate")) t.performClick();
        }
        a.findViewById(R.id.save).performClick();
        // After save, Kitchen (server id 2) on the eLAN must list device 7 and still hold devices
        // 5, 6 and 8, so the test checks that the save keeps the existing links.
        assertTrue(Stands.waitFor(() -> s.elan.item("rooms", "2").optJSONObject("devices").has("7"), 10000));
        JSONObject devices = s.elan.item("rooms", "2").getJSONObject("devices");
        assertTrue(devices.has("5") && devices.has("6") && devices.has("8"));
    }

    @Test
    public void addsRoomAfterNameAndElan() throws Exception {
        // Save is pressed three times. With no name it must show the hintForRoom toast, and with a
        // name but no eLAN the pleaseSelectElan toast. Only after the first eLAN in the picker is
        // chosen does it have to store room 4.
        a.findViewById(R.id.add).performClick();
        Stands.idle();
        a.findViewById(R.id.save).performClick();
        assertEquals(a.getString(R.string.hintForRoom), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.roomName)).setText("Bedroom");
        a.findViewById(R.id.save).performClick();
        assertEquals(a.getString(R.string.pleaseSelectElan), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.selectElan).performClick();
        Stands.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        a.findViewById(R.id.save).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.item("rooms", "4") != null, 10000));
        // The stored room keeps its name as label inside the "room info" object.
        assertEquals("Bedroom", s.elan.item("rooms", "4").getJSONObject("room info").getString("label"));
    }

    @Test
    public void deletesRoomAfterConfirm() throws Exception {
        int garage = group("Garage");
        View row = list.getExpandableListAdapter().getGroupView(garage, false, null, list);
        // The long click is delivered through the list's own listener, using the flat position
        // derived from the group's packed position, as the list itself would pass it. The
        // confirmation dialog's positive button then starts the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(garage)), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Room 3 must disappear from the eLAN and, separately, from the local RoomContract store.
        assertTrue(Stands.waitFor(() -> s.elan.item("rooms", "3") == null, 10000));
        assertTrue(Stands.waitFor(() -> RoomContract.getRoomByServerId("3") == null, 10000));
    }
}
