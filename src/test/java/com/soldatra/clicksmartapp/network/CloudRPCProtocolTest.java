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
import com.soldatra.clicksmartapp.model.Record;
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

/** The cloud service on its own, as the screens start it (B1, B2, B13). */
@RunWith(RobolectricTestRunner.class)
public class CloudRPCProtocolTest {

    private static final String MAC = "02:00:00:00:00:02";
    private Stands stands;

    @Before
    public void setUp() throws Exception {
        PrefsStore.INSTANCE.clear();
        stands = Stands.start();
    }

    @After
    public void tearDown() {
        stands.stop();
    }

    private static void account(String password) {
        Record acc = new Record();
        acc.name = "Home";
        acc.description = "user@example.com";
        acc.note = password;
        acc.enabled = true;
        CloudAccountTable.saveAccount(acc);
        PrefsStore.INSTANCE.setString("CLOUD_USER", acc.description);
    }

    private static void run(CloudRPCProtocol.CloudMethod method, String mac) {
        Intent intent = new Intent().putExtra("INTENT_CLOUD_METHOD_REQUEST", method)
                .putExtra("INTENT_CLOUD_METHOD_REQUEST_ACTION_MAC_ADDRESS", mac);
        Robolectric.buildIntentService(CloudRPCProtocol.class, intent).create().handleIntent();
    }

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
        run(CloudRPCProtocol.CloudMethod.auth, null);
        assertTrue(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));
        assertTrue(broadcast("INTENT_CLOUD_CONN_SUCCESS"));
        run(CloudRPCProtocol.CloudMethod.getDevices, null);
        assertTrue(broadcast("INTENT_CLOUD_DOWNLOAD_SUCCESS"));
        assertEquals(MAC, ElanTable.getSelectedCloudDevices().get(0).mac);
        assertEquals(2, RoomContract.getAllRooms().size());
        assertEquals(4, DeviceContract.getDevicesByElanMac(MAC).length);
        assertEquals("All on", SceneStore.getAll(true).get(0).label);
        assertEquals(1, ScheduleTable.getByElanMac(MAC).size());
    }

    @Test
    public void wrongPasswordOrExpiredKey() throws Exception {
        account("wrong");
        run(CloudRPCProtocol.CloudMethod.auth, null);
        assertTrue(broadcast("INTENT_CLOUD_CONN_BAD_CREDENTIALS"));
        assertFalse(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));
        // an expired key is renewed by a new login and the download goes on
        account("password");
        run(CloudRPCProtocol.CloudMethod.auth, null);
        String key = PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY");
        stands.cloud.expireTokens();
        run(CloudRPCProtocol.CloudMethod.getDevices, null);
        assertNotEquals(key, PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY"));
        assertEquals(2, RoomContract.getAllRooms().size());
    }

    @Test
    public void serviceOnlyMethods() throws Exception {
        account("password");
        run(CloudRPCProtocol.CloudMethod.checkAuth, null);
        assertTrue(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));
        run(CloudRPCProtocol.CloudMethod.getDevices, null);
        run(CloudRPCProtocol.CloudMethod.getSubusers, null);
        assertEquals("guest@example.com", CloudAccountTable.getAllAccounts().get(0).description);
        run(CloudRPCProtocol.CloudMethod.deleteCloudDevice, MAC);
        assertFalse(stands.cloud.account("user@example.com").getJSONObject("boxes").has(MAC));
        assertEquals(0, SceneStore.getAll(true).size());
    }
}
