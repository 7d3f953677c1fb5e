package com.soldatra.clicksmartapp.elan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the eLAN list screen. */
@RunWith(RobolectricTestRunner.class)
public class ElanJobsTest {

    /**
     * Started in setUp and stopped in tearDown; tests that need a box call addElan themselves, so
     * the rest begin with an empty list.
     */
    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /** Runs the RequestService start the app asked for, as Android would. */
    static Intent runStartedRequest() throws InterruptedException {
        // A one-slot array, because the lambda cannot assign a local variable; it carries the
        // found intent out of the wait.
        Intent[] i = new Intent[1];
        assertTrue(Stands.waitFor(() -> {
            // Drains the started-service queue, dropping each intent for another service, until a
            // RequestService intent turns up or the queue is empty; the loop has no body because
            // each check of the condition takes the next intent.
            while ((i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                    && !i[0].getComponent().getClassName().equals(RequestService.class.getName())) {
            }
            return i[0] != null;
        }, 5000));
        // Robolectric only records startService calls, so the request is run here by hand before
        // the test reads its results.
        Stands.run(i[0]);
        return i[0];
    }

    @Test
    public void downloadDataInstallsDevicesAndStates() throws Exception {
        s.addElan();
        ActivityElan a = Robolectric.buildActivity(ActivityElan.class).setup().get();
        // Download asks for confirmation first; only the positive button leads to the request
        // service being started.
        a.findViewById(R.id.downloadData).performClick();
        assertTrue(Stands.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runStartedRequest();
        Device2 light = DeviceContract.findByServerId("1");
        assertNotNull(light);
        assertEquals("Ceiling light", light.name);
        // The light row carries its downloaded state as well as its name.
        assertNotNull(light.getState("on"));
    }

    private static ActivityElan open() throws InterruptedException {
        ActivityElan a = Robolectric.buildActivity(ActivityElan.class).setup().get();
        // A short wait after setup for the list to load.
        Stands.waitFor(() -> false, 300);
        return a;
    }

    private static ListView list(ActivityElan a) {
        ListView l = a.findViewById(android.R.id.list);
        // Without an exact measure and layout the ListView creates no child rows, so getChildAt(0)
        // would return null.
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 800);
        return l;
    }

    private static void type(ActivityElan a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void listSelectsAndDeletesElans() throws Exception {
        // The box is stored inactive first, so the later click is what must make it active again.
        Device3 d = s.addElan();
        d.active = false;
        ElanTable.updateSelected(d);
        ActivityElan a = open();
        ListView l = list(a);
        assertEquals(1, l.getCount());
        assertTrue(((TextView) l.getChildAt(0).findViewById(R.id.elan_text)).getText().toString().contains("Box"));
        l.getChildAt(0).findViewById(R.id.container).performClick();
        // Rows are keyed by timestamp: the same value is passed as the row id and used for the
        // lookup.
        assertTrue(ElanTable.getById(d.timestamp).active);
        Stands.until(() -> false, 500);

        // The long-click listener is called directly with the timestamp as row id; the
        // confirmation it opens deletes the box on its positive button.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, d.timestamp);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stands.waitFor(() -> ElanTable.countDevices() == 0, 3000);
        assertEquals(0, ElanTable.countDevices());
    }

    @Test
    public void addElanByIpAndPort() throws Exception {
        ActivityElan a = open();
        a.findViewById(R.id.add).performClick();
        Stands.waitFor(() -> a.findViewById(R.id.ipAddress) != null, 2000);
        type(a, R.id.ipAddress, "127.0.0.1");
        type(a, R.id.ipPort, "");
        a.findViewById(R.id.save).performClick();
        // An empty port is refused at save, so no box is stored.
        assertEquals(0, ElanTable.countDevices());
        type(a, R.id.ipPort, String.valueOf(s.elan.port()));
        a.findViewById(R.id.save).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/api/configuration/label") != null, 15000));
        Device3 d = ElanTable.getByMacAndCloud(s.elan.mac().toUpperCase(), false);
        assertEquals("Test eLAN", d.label);
        assertEquals(s.elan.mac().toUpperCase(), d.mac);
        assertEquals("3.1.4", d.version);

        // the same box again is refused, once the label's reply has brought back the list
        assertTrue(Stands.waitFor(() -> a.findViewById(R.id.add) != null, 15000));
        a.findViewById(R.id.add).performClick();
        Stands.waitFor(() -> a.findViewById(R.id.ipAddress) != null, 2000);
        type(a, R.id.ipAddress, "127.0.0.1");
        type(a, R.id.ipPort, String.valueOf(s.elan.port()));
        int posts = s.elan.requests().size();
        a.findViewById(R.id.save).performClick();
        assertTrue(Stands.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(a.getString(R.string.elan_exists_error)), 15000));
        // The duplicate is refused with a toast and the count stays at one.
        assertEquals(1, ElanTable.countDevices());
    }

    @Test
    public void editElanShowsInfoAndSavesName() throws Exception {
        Device3 d = s.addElan();
        ActivityElan a = open();
        ListView l = list(a);
        l.performItemClick(l.getChildAt(0), 0, d.timestamp);
        assertTrue(Stands.waitFor(() -> a.findViewById(R.id.elan_fw_version) != null
                && "3.1.4".contentEquals(((TextView) a.findViewById(R.id.elan_fw_version)).getText()), 15000));
        assertEquals(s.elan.mac(), ((TextView) a.findViewById(R.id.elan_mac)).getText().toString());

        a.findViewById(R.id.elan_reboot).performClick();
        assertTrue(Stands.waitFor(() -> a.getString(R.string.reboot_succesfull).equals(ShadowToast.getTextOfLatestToast()), 15000));
        // Reboot posts to /reboot as well as showing the success toast.
        assertNotNull(s.elan.lastBody("POST", "/reboot"));

        type(a, R.id.ipName, "Hall");
        a.findViewById(R.id.save).performClick();
        assertTrue(Stands.waitFor(() -> "Hall".equals(ElanTable.getById(d.timestamp).label), 15000));
        // The new name is both stored on the row and posted under the ELAN label key.
        assertEquals("Hall", new org.json.JSONObject(s.elan.lastBody("POST", "/api/configuration/label")).getString("ELAN label"));
    }

    private static java.util.List<EditText> edits(View v, java.util.List<EditText> out) {
        // Depth-first collection of every EditText in the tree, in child order; in the cloud
        // dialog the first field is the name and the second the password.
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) edits(((android.view.ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static java.util.List<EditText> cloudDialog(ActivityElan a) throws InterruptedException {
        // Reset so the latest dialog is the cloud dialog just opened, not one left from an earlier
        // step.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.configureCloud).performClick();
        Stands.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        return edits(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new java.util.ArrayList<>());
    }

    @Test
    public void configureElanCloudConnection() throws Exception {
        Device3 d = s.addElan();
        ActivityElan a = open();
        ListView l = list(a);
        l.performItemClick(l.getChildAt(0), 0, d.timestamp);
        assertTrue(Stands.waitFor(() -> "3.1.4".contentEquals(((TextView) a.findViewById(R.id.elan_fw_version)).getText()), 15000));
        java.util.List<EditText> fields = cloudDialog(a);
        fields.get(0).setText("user@example.com");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stands.waitFor(() -> false, 300);
        // With only the name filled, the fillPass toast shows and no cloud POST is made.
        assertEquals(a.getString(R.string.fillPass), ShadowToast.getTextOfLatestToast());
        assertEquals(null, s.elan.lastBody("POST", "/api/configuration/cloud"));
        // The dialog is opened anew for the second try, so its fields are collected again.
        fields = cloudDialog(a);
        fields.get(0).setText("user@example.com");
        fields.get(1).setText("password");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stands.waitFor(() -> a.getString(R.string.configureCloudSuccessful).equals(ShadowToast.getTextOfLatestToast()), 15000));
        org.json.JSONObject body = new org.json.JSONObject(s.elan.lastBody("POST", "/api/configuration/cloud"));
        assertEquals("user@example.com", body.getString("CloudName"));
        // The POST carries the name as CloudName and EnableCloudConnection as 1.
        assertEquals(1, body.getInt("EnableCloudConnection"));
    }

    @Test
    public void disableStaticIpSwitchesSelectedElanToDhcp() throws Exception {
        s.addElan();
        // The screen works on the box added above, which is the selected one.
        ActivityDisableStaticIP a = Robolectric.buildActivity(ActivityDisableStaticIP.class).setup().get();
        Stands.waitFor(() -> false, 300);
        a.findViewById(R.id.rightButton).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/tcp_ip") != null, 15000));
        org.json.JSONObject net = s.elan.snapshot().getJSONObject("networking");
        assertEquals("DHCP=1&ip=" + net.getString("IP") + "&mask=" + net.getString("Mask") + "&gateway=" + net.getString("Gateway"),
                s.elan.lastBody("POST", "/tcp_ip"));
        Stands.waitFor(() -> false, 500);
        // Thirty-one seconds of looper time pass before the continue button is expected to be
        // visible.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        assertEquals(View.VISIBLE, a.findViewById(R.id.continueButton).getVisibility());
    }
}
