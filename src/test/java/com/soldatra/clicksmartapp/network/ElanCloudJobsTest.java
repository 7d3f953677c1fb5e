/*
 * Checks cloud sign-in against the stub cloud. auth() writes the password onto the user's account
 * record and runs the auth method, and the test reads the broadcasts and preferences that call
 * leaves. A correct login must store a non-empty key. After that, the cloud websocket service,
 * started by hand, must report a connection within 15 s.
 */
package com.soldatra.clicksmartapp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Record;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Cloud sign-in and the cloud websocket it opens. */
@RunWith(RobolectricTestRunner.class)
public class ElanCloudJobsTest {

    private Stands s;
    /**
     * Set only once the test starts the websocket service; tearDown destroys it before stopping
     * the stubs.
     */
    private ServiceController<CloudWebSocketService> ws;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
    }

    @After
    public void tearDown() {
        if (ws != null) ws.destroy();
        s.stop();
    }

    /**
     * Reuses the stored record for the user when one exists, so a second call changes its password
     * instead of building a new record; the password goes in note, and the record is enabled
     * before saving.
     */
    private static void auth(String password) {
        Record r = CloudAccountTable.getAccountByUsername("user@example.com");
        if (r == null) {
            r = new Record();
            r.name = r.description = "user@example.com";
        }
        r.note = password;
        r.enabled = true;
        CloudAccountTable.saveAccount(r);
        Stands.runCloud(CloudRPCProtocol.CloudMethod.auth);
    }

    /**
     * True when any broadcast recorded for the app had the package name plus this suffix as its
     * action.
     */
    private static boolean sent(String suffix) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().equals(RuntimeEnvironment.getApplication().getPackageName() + suffix));
    }

    @Test
    public void signInChecksPasswordAndOpensCloudWebsocket() throws Exception {
        auth("wrong");
        assertTrue(sent("INTENT_CLOUD_CONN_BAD_CREDENTIALS"));
        // Failed credentials must leave the connected flag false.
        assertFalse(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));

        auth("password");
        assertTrue(sent("INTENT_CLOUD_CONN_SUCCESS"));
        assertFalse(PrefsStore.INSTANCE.getString("CLOUD_AUTHKEY").isEmpty());
        ws = Robolectric.buildService(CloudWebSocketService.class).create().startCommand(0, 1);
        // The socket connects in the background, so the flag is polled for up to 15 s.
        assertTrue(Stands.waitFor(() -> PrefsStore.INSTANCE.getBoolean("IS_CLOUD_WEBSOCKET_CONNECTED"), 15000));
    }
}
