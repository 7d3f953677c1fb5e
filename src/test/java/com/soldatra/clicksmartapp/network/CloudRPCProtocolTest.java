/*
 * Tests the cloud RPC service by running its methods one at a time through Stands.runCloud against
 * a stub cloud. The account to use is first written to the CLOUD_USER preference. auth comes
 * before getDevices and getSubusers here, and a correct login sets the connected flag and stores a
 * key. Outcomes are read from the preferences, from the broadcasts recorded for the application
 * and from the local tables the download fills. One test runs the service on its own worker
 * thread, so a download that never ends can be cut off by the test timeout.
 */
package com.soldatra.clicksmartapp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.ScheduleTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud service on its own, as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class CloudRPCProtocolTest {

    /**
     * MAC the downloaded cloud controller must have; also the key checked in the stub account's
     * boxes object.
     */
    private static final String MAC = "020000000002";
    private Stands stands;

    @Before
    public void setUp() throws Exception {
        stands = Stands.startClean();
    }

    @After
    public void tearDown() {
        stands.stop();
    }

    /**
     * Stores the description of the account Stands builds for this password as the cloud user the
     * following cloud calls log in with.
     */
    private static void account(String password) {
        PrefsStore.INSTANCE.setString("CLOUD_USER", Stands.account(password, false).description);
    }

    /**
     * Scans every broadcast recorded since the test began for the package name plus this action;
     * earlier broadcasts stay recorded, so a true result may come from any previous step.
     */
    private static boolean broadcast(String action) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((app.getPackageName() + action).equals(i.getAction())) return true;
        }
        return false;
    }

    @Test
    public void logsInAndDownloadsAccountData() throws Exception {
        account("password");
        Stands.runCloud(CloudRPCProtocol.CloudMethod.auth);
        // A successful login sets the connected flag and broadcasts the success action.
        assertTrue(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));
        assertTrue(broadcast("INTENT_CLOUD_CONN_SUCCESS"));
        Stands.runCloud(CloudRPCProtocol.CloudMethod.getDevices);
        assertTrue(broadcast("INTENT_CLOUD_DOWNLOAD_SUCCESS"));
        // The download must fill the controller, two rooms, four devices of that controller, the
        // All on scene and one schedule.
        assertEquals(MAC, ElanTable.getSelectedCloudDevices().get(0).mac);
        assertEquals(2, RoomContract.getAllRooms().size());
        assertEquals(4, DeviceContract.getDevicesByElanMac(MAC).length);
        assertEquals("All on", SceneStore.getAll(true).get(0).label);
        assertEquals(1, ScheduleTable.getByElanMac(MAC).size());
    }

    @Test
    public void wrongPasswordOrExpiredKey() throws Exception {
        // A wrong password must produce the bad credentials broadcast and leave the connected flag
        // false.
        account("wrong");
        Stands.runCloud(CloudRPCProtocol.CloudMethod.auth);
        assertTrue(broadcast("INTENT_CLOUD_CONN_BAD_CREDENTIALS"));
        assertFalse(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));
        // an expired key is renewed by a new login and the download goes on
        account("password");
        Stands.runCloud(CloudRPCProtocol.CloudMethod.auth);
        // The key from this login is kept to show below that getDevices renewed it after the stub
        // expired every token.
        String key = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
        stands.cloud.expireTokens();
        Stands.runCloud(CloudRPCProtocol.CloudMethod.getDevices);
        assertNotEquals(key, PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY"));
        assertEquals(2, RoomContract.getAllRooms().size());
    }

    @Test(timeout = 30000)
    public void changedPasswordEndsTheDownloadWithFailure() throws Exception {
        account("password");
        Stands.runCloud(CloudRPCProtocol.CloudMethod.auth);
        // the key expires and the stored password no longer matches the cloud's, so every login answers 401
        stands.cloud.expireTokens();
        account("changed");
        // the download runs on the service's own worker thread, as on a phone, so the timeout can end a stuck one
        Intent download = new Intent().putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.getDevices);
        // onStartCommand is called on the created service itself rather than through handleIntent,
        // so the work is queued to its worker thread and this thread stays free to poll.
        Robolectric.buildIntentService(CloudRPCProtocol.class, download).create().get().onStartCommand(download, 0, 1);
        while (!broadcast("INTENT_CLOUD_DOWNLOAD_FAILED")) Thread.sleep(20);
        // The failed download must leave neither a success broadcast nor any room behind.
        assertFalse(broadcast("INTENT_CLOUD_DOWNLOAD_SUCCESS"));
        assertEquals(0, RoomContract.getAllRooms().size());
    }

    @Test
    public void serviceOnlyMethods() throws Exception {
        account("password");
        // checkAuth alone must also set the connected flag.
        Stands.runCloud(CloudRPCProtocol.CloudMethod.checkAuth);
        assertTrue(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));
        Stands.runCloud(CloudRPCProtocol.CloudMethod.getDevices);
        Stands.runCloud(CloudRPCProtocol.CloudMethod.getSubusers);
        // getSubusers stores the stub's guest account as the first local cloud account.
        assertEquals("guest@example.com", CloudAccountTable.getAllAccounts().get(0).description);
        // handleIntent runs the delete on this thread, so its effects can be checked at once: the
        // box is gone from the stub account and no scenes remain locally.
        Robolectric.buildIntentService(CloudRPCProtocol.class, new Intent().putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.deleteCloudDevice)
                .putExtra("INTENT_CLOUD_METHOD_REQUEST_ACTION_MAC_ADDRESS", MAC)).create().handleIntent();
        assertFalse(stands.cloud.account("user@example.com").getJSONObject("boxes").has(MAC));
        assertEquals(0, SceneStore.getAll(true).size());
    }
}
