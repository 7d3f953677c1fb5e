/*
 * Each test starts the stubs with cleared preferences, saves a cloud account and drives
 * ActivityCloudOrElanConnect, then checks where the app goes. With a password the cloud stub
 * accepts, it reaches ActivityMain with CLOUD_CONNECTED set and two rooms stored. A wrong password
 * leaves the flag unset and lists the saved local eLAN. That eLAN can be selected, confirmed and
 * installed, or, if its port refuses connections, it is deselected again with a toast. The stubs
 * stop after every test, freeing their sockets for the next.
 */
package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.RoomContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The choice between the cloud smart box and local eLANs after login. */
@RunWith(RobolectricTestRunner.class)
public class CloudOrElanJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Stands s;

    @Before
    public void setUp() throws Exception {
        // startClean empties the preferences, so CLOUD_CONNECTED and the selections start unset in
        // each test.
        s = Stands.startClean();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void cloudBoxOpensHome() throws Exception {
        // The password the cloud stub accepts, with remember set, so the login proceeds without
        // any input.
        Stands.account("password", true);
        Robolectric.buildActivity(ActivityCloudOrElanConnect.class).setup();
        // nextScreen(true) runs the cloud requests the screen starts while it waits, and those
        // requests carry the login through to ActivityMain.
        assertEquals(ActivityMain.class.getName(), Stands.nextScreen(true).getComponent().getClassName());
        assertTrue(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));
        assertEquals(2, RoomContract.getAllRooms().size());
    }

    @Test
    public void failedLoginOffersLocalElans() throws Exception {
        // A wrong password makes the cloud login fail, which is the path that lists local eLANs.
        Stands.account("wrong", true);
        Device3 elan = new Device3();
        elan.ip = "127.0.0.1";
        elan.port = s.elan.port();
        elan.label = "Home";
        ElanTable.save(elan);
        Activity connect = Robolectric.buildActivity(ActivityCloudOrElanConnect.class).setup().get();
        ListView list = connect.findViewById(android.R.id.list);
        // runCloud inside the condition keeps running newly started cloud requests until the
        // failure shows the continue button and the one saved eLAN is listed.
        assertTrue(Stands.until(() -> { Stands.runCloud();
            return connect.findViewById(R.id.toContinue).getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1; }, 10000));
        assertFalse(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));
        // Clicking the row's container marks the eLAN selected in the table, as the next line
        // checks.
        list.getAdapter().getView(0, null, list).findViewById(R.id.container).performClick();
        assertEquals(1, ElanTable.getSelectedDevicesByCloud(false).size());
        connect.findViewById(R.id.toContinue).performClick();
        assertTrue(Stands.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        // The positive button starts the install request, which is then picked out from the
        // started services and run directly.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stands.idle();
        Stands.run(Stands.nextRequest(RequestService.RequestType.install));
        assertEquals(ActivityMain.class.getName(), Stands.nextScreen(true).getComponent().getClassName());
        assertTrue(RoomContract.getAllRooms().size() > 0);
    }

    @Test
    public void unreachableLocalElanIsDeselected() throws Exception {
        Stands.account("wrong", true);
        Device3 elan = new Device3();
        elan.ip = "127.0.0.1";
        // Binding port 0 and closing the socket gives a port nothing listens on, so connections to
        // it are refused.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            elan.port = closed.getLocalPort();
        }
        elan.label = "Gone";
        ElanTable.save(elan);
        Activity connect = Robolectric.buildActivity(ActivityCloudOrElanConnect.class).setup().get();
        ListView list = connect.findViewById(android.R.id.list);
        assertTrue(Stands.until(() -> { Stands.runCloud(); return list.getAdapter().getCount() == 1; }, 10000));
        list.getAdapter().getView(0, null, list).findViewById(R.id.container).performClick();
        assertEquals(1, ElanTable.getSelectedDevicesByCloud(false).size());
        // Reachability is checked in the background, so the deselection is awaited for up to 15 s.
        assertTrue(Stands.until(() -> ElanTable.getSelectedDevicesByCloud(false).isEmpty(), 15000));
        assertEquals(app.getString(R.string.elan_not_reacheable), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
