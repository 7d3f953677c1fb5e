package com.soldatra.clicksmartapp.elan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.network.SearchService;
import com.soldatra.clicksmartapp.provider.ElanTable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.elan.ElanStub;

/**
 * Search for eLANs over UDP and add a found one. The app sends its probe to the broadcast address of the
 * Wi-Fi info, here 127.0.0.1, port 61696, and reaches a found box on port 80: a controller stand-in answers there.
 */
@RunWith(RobolectricTestRunner.class)
public class ElanSearchJobsTest {

    private ElanStub box;
    private ServiceController<SearchService> search;

    @Before
    public void setUp() throws Exception {
        box = ElanStub.start(80);
        box.startSearch(61696);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @After
    public void tearDown() {
        if (search != null) search.destroy();
        box.stop();
    }

    @Test
    public void searchFindsElanAndAddsItWithStaticIpAndName() throws Exception {
        ActivityElan a = Robolectric.buildActivity(ActivityElan.class).setup().get();
        ListView list = findBox(a);
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.elan_text)).getText().toString().contains("127.0.0.1"));

        // DHCP is on: the app offers the static address and sends the box's own networking back with DHCP off
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(Stands.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stands.until(() -> box.lastBody("POST", "/tcp_ip") != null, 15000));
        assertTrue(box.lastBody("POST", "/tcp_ip").startsWith("DHCP=0&ip="));

        // a new box is named before it is saved
        assertTrue(Stands.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ipName) != null, 15000));
        Dialog naming = ShadowDialog.getLatestDialog();
        naming.findViewById(R.id.save).performClick();
        assertEquals(0, ElanTable.countDevices());
        ((EditText) naming.findViewById(R.id.ipName)).setText("Garage");
        naming.findViewById(R.id.save).performClick();
        assertTrue(Stands.until(() -> box.lastBody("POST", "/api/configuration/label") != null, 15000));
        assertEquals("Garage", new JSONObject(box.lastBody("POST", "/api/configuration/label")).getString("ELAN label"));
        Device3 saved = ElanTable.getByMacAndCloud(box.mac().toUpperCase(), false);
        assertNotNull(saved);
        assertEquals("Garage", saved.label);
        assertEquals(80, saved.port);
    }

    @Test
    public void waitDialogClosesWhenBoxGoesAwayBeforeStaticIp() throws Exception {
        ActivityElan a = Robolectric.buildActivity(ActivityElan.class).setup().get();
        ListView list = findBox(a);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(Stands.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
        assertTrue(waitDialogShown());
        // the box is switched off before the user accepts the static address, so reading its networking fails
        box.stop();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stands.until(() -> a.getString(R.string.fixIpError).equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertFalse("the wait dialog is still shown", waitDialogShown());
        // the box can still be named and added
        assertTrue(Stands.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ipName) != null, 5000));
    }

    /** Searches from the eLAN screen until the one box is listed; returns the laid-out list. */
    private ListView findBox(ActivityElan a) throws Exception {
        a.findViewById(R.id.search).performClick();
        Intent[] started = new Intent[1];
        assertTrue(Stands.until(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (i.getComponent().getClassName().equals(SearchService.class.getName())) started[0] = i;
            }
            return started[0] != null;
        }, 5000));
        search = Robolectric.buildService(SearchService.class, started[0]).create().startCommand(0, 1);
        ListView list = a.findViewById(android.R.id.list);
        assertTrue(Stands.until(() -> list.getAdapter().getCount() == 1, 15000));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Whether the app's wait dialog (a progress message) is on screen. */
    private static boolean waitDialogShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.msg) != null) return true;
        return false;
    }
}
