/*
 * Drives the cloud eLAN settings list and the scenes screen under Robolectric against a seeded
 * cloud account, then checks both the local tables and the cloud's stored account after each user
 * action. setUp signs in and opens the connect activity. It then polls, running cloud work on each
 * round, until two rooms are stored, and both tests start from that synced state. The first test
 * toggles eLAN rows and long-presses one to delete it in the cloud. The second starts the cloud
 * websocket service before opening the scenes screen, then deletes its only scene.
 */
package com.soldatra.clicksmartapp.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.activity.ActivityCloudOrElanConnect;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.network.CloudWebSocketService;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.scenes.ActivityScenes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The cloud eLANs and scenes of the signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class CloudElanJobsTest {

    /**
     * Key of the eLAN under the seeded account's "boxes"; tests look it up both in the cloud
     * account and in ElanTable.
     */
    private static final String MAC = "020000000002";
    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.startClean();
        Stands.account("password", true);
        Robolectric.buildActivity(ActivityCloudOrElanConnect.class).setup();
        // Each poll calls runCloud before checking, so queued cloud work advances between checks.
        // Two rooms mark the initial sync as done, and the first test later expects them to be
        // gone after its deletion.
        assertTrue(Stands.until(() -> { Stands.runCloud(); return RoomContract.getAllRooms().size() == 2; }, 10000));
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /**
     * Adapter position of the row whose cursor maps to this MAC, or -1 if there is none, so tests
     * never depend on list order.
     */
    private static int row(ListView list, String mac) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (ElanTable.fromCursor((Cursor) list.getAdapter().getItem(i)).mac.equals(mac)) return i;
        }
        return -1;
    }

    @Test
    public void rowsToggleKeepingOneAndLongPressAsksTheCloudToDelete() throws Exception {
        Device3 other = new Device3();
        other.mac = "020000000003";
        other.label = "Cottage";
        other.fromCloud = true;
        ElanTable.save(other);
        // Reread from the table after saving, so updateSelected receives the stored record rather
        // than the unsaved object.
        other = ElanTable.getByMacAndCloud(other.mac, true);
        other.active = true;
        ElanTable.updateSelected(other);
        ActivityCloudSettings settings = Robolectric.buildActivity(ActivityCloudSettings.class).setup().get();
        ListView list = settings.findViewById(android.R.id.list);
        assertTrue(Stands.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
        // The seeded row is clicked first, then the other row; afterwards exactly one cloud eLAN
        // is selected, and it is the one clicked last.
        list.getAdapter().getView(row(list, MAC), null, list).findViewById(R.id.container).performClick();
        list.getAdapter().getView(row(list, other.mac), null, list).findViewById(R.id.container).performClick();
        assertEquals(1, ElanTable.getSelectedCloudDevices().size());
        assertEquals(other.mac, ElanTable.getSelectedCloudDevices().get(0).mac);

        // The long press goes to the inner relativeLayout, not to the container that takes plain
        // clicks. The positive button confirms the deletion.
        list.getAdapter().getView(row(list, MAC), null, list).findViewById(R.id.relativeLayout).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cloud side is checked first; the local cleanup of rooms and of the eLAN row is
        // awaited separately because it can come later.
        assertTrue(Stands.waitFor(() -> !s.cloud.account("user@example.com").optJSONObject("boxes").has(MAC), 10000));
        assertTrue(Stands.waitFor(() -> RoomContract.getAllRooms().isEmpty() && ElanTable.getByMacAndCloud(MAC, true) == null, 10000));
    }

    @Test
    public void longPressOnACloudSceneDeletesItInTheCloudAndHere() throws Exception {
        // Started with flags 0 and start id 1. The scenes screen is opened only after the
        // preference flag reports the cloud websocket connected.
        ServiceController<CloudWebSocketService> ws = Robolectric.buildService(CloudWebSocketService.class).create().startCommand(0, 1);
        try {
            assertTrue(Stands.waitFor(() -> PrefsStore.INSTANCE.getBoolean("IS_CLOUD_WEBSOCKET_CONNECTED"), 15000));
            ActivityScenes a = Robolectric.buildActivity(ActivityScenes.class).setup().get();
            ListView list = (ListView) a.findViewById(R.id.roomList);
            assertTrue(Stands.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
            // Calls the long-click listener directly with a freshly built row view for position 0,
            // the only scene.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The cloud's scene array for this box must empty first; the success toast and the
            // local SceneStore are checked after that.
            assertTrue(Stands.waitFor(() -> s.cloud.account("user@example.com").optJSONObject("boxes").optJSONObject(MAC).optJSONArray("scenes").length() == 0, 10000));
            assertTrue(Stands.waitFor(() -> a.getString(R.string.deleteSceneSuccessful).equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertTrue(SceneStore.getAll(true).isEmpty());
        } finally {
            // Destroyed in finally so the service does not outlive a failing test.
            ws.destroy();
        }
    }
}
