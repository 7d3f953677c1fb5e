/*
 * Tests the IR remote screens against the eLAN added by install() and, in one test, a second eLAN
 * on its own port that speaks the IR protocol. Helpers chain the navigation: install() selects the
 * eLAN and waits for its IR device 13, and irSettings() reaches the IR device list through the
 * advanced settings. row() lays the list out until a named row exists, and learnTvRemote() opens
 * the TV remote in learning mode. The assertions read the eLAN's request log, its last request
 * bodies and its stored items. This checks both what the app sent and what the eLAN kept.
 */
package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;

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

import stubs.elan.ElanStub;

@RunWith(RobolectricTestRunner.class)
public class IrRemoteJobsTest {

    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /** The controller stand-in installed as the selected eLAN, with its IR device 13. */
    private void install() throws Exception {
        s.addElan();
        s.install();
        // The wait ends once the install has stored the device with server id 13; remote() looks
        // it up by that same id.
        assertTrue(Stands.waitFor(() -> DeviceContract.findByServerId("13") != null, 10000));
    }

    private Activity remote() {
        // With config false, the remote sends actions. The learning path in learnTvRemote() builds
        // the same activity from the settings screen's intent instead.
        return Robolectric.buildActivity(ActivityIRController.class, new Intent(RuntimeEnvironment.getApplication(), ActivityIRController.class)
                .putExtra("device", DeviceContract.findByServerId("13")).putExtra("config", false)).setup().get();
    }

    @Test
    public void learnedButtonSendsItsActionOthersStaySilent() throws Exception {
        install();
        Activity a = remote();
        // Mute is not learned for device 13 and must send nothing, while on/off sends power_off
        // with a null value. The count of exactly one PUT proves mute stayed silent.
        a.findViewById(R.id.muteBtn).performClick();
        a.findViewById(R.id.onOffBtn).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("PUT", "/api/devices/13") != null, 10000));
        assertEquals("{\"power_off\":null}", s.elan.lastBody("PUT", "/api/devices/13"));
        assertEquals(1, s.elan.requests().stream().filter(r -> r.startsWith("PUT /api/devices/13")).count());
    }

    /** Settings ▶ advanced settings ▶ IR devices. */
    private static Activity irSettings() {
        Activity adv = Robolectric.buildActivity(ActivityAdvancedSettings.class).setup().get();
        ((ListView) adv.findViewById(R.id.settingsList)).performItemClick(null, 8, 0);
        return Robolectric.buildActivity(ActivityIRControllerSettings.class, shadowOf(adv).getNextStartedActivity()).setup().get();
    }

    /** The row of the IR settings list with this device name, laid out. */
    private static View row(Activity a, String name) throws Exception {
        ListView list = a.findViewById(R.id.irList);
        assertTrue(Stands.waitFor(() -> {
            // Measures and lays out at 480 by 800 on each poll, because a ListView creates its
            // child views only during layout and the rows can arrive after loading.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            for (int i = 0; i < list.getChildCount(); i++) if (name.equals(((Device2) list.getChildAt(i).getTag()).name)) return true;
            return false;
        }, 10000));
        // The wait above has already seen the row, so this loop without a bound reaches it.
        for (int i = 0; ; i++) if (name.equals(((Device2) list.getChildAt(i).getTag()).name)) return list.getChildAt(i);
    }

    /** IR devices row ▶ "TV remote" ▶ next: its remote in learning mode. */
    private Activity learnTvRemote() throws Exception {
        install();
        Activity settings = irSettings();
        ((ListView) settings.findViewById(R.id.irList)).performItemClick(row(settings, "TV remote"), 0, 0);
        settings.findViewById(R.id.next).performClick();
        return Robolectric.buildActivity(ActivityIRController.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    @Test
    public void learnedCodeIsSavedBesideTheEarlierOnes() throws Exception {
        Activity a = learnTvRemote();
        a.findViewById(R.id.muteBtn).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/api/ir") != null, 10000));
        // The condition is never true, so this runs to its 300 ms timeout and gives the learn
        // reply time to land before the next press.
        Stands.waitFor(() -> false, 300);
        a.findViewById(R.id.controlBoxRight).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/api/devices") != null, 10000));
        JSONObject saved = s.elan.item("devices", "13").getJSONObject("actions info");
        // 100 is the IR code id produced by learning mute, the same id the discard test deletes.
        // It is stored beside the earlier power_off entry.
        assertEquals(100, saved.getJSONObject("mute").getJSONArray("ir codes").getInt(0));
        assertTrue(saved.has("power_off"));
    }

    @Test
    public void discardRemovesLearnedCodes() throws Exception {
        Activity a = learnTvRemote();
        a.findViewById(R.id.infoBtn).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/api/ir") != null, 10000));
        Stands.waitFor(() -> false, 300);
        a.onBackPressed();
        // Confirming the discard dialog must delete learned code 100 on the eLAN and finish the
        // remote.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.requests().stream().anyMatch(r -> r.startsWith("DELETE /api/ir/100")), 10000));
        assertTrue(a.isFinishing());
    }

    @Test
    public void addLearnSaveAndDeleteIrDeviceOnAnIrBox() throws Exception {
        // The box added below is found by 02:00:00:00:00:02, one of the addresses given here, and
        // must report the ir protocol.
        ElanStub ir = Stands.startElan("\"ELAN-RF\"", "\"ELAN-IR\"", "02:00:00:00:00:01", "02:00:00:00:00:02");
        try {
            Activity elans = Robolectric.buildActivity(com.soldatra.clicksmartapp.elan.ActivityElan.class).setup().get();
            Stands.waitFor(() -> false, 300);
            elans.findViewById(R.id.add).performClick();
            // The add form appears only after the click, so its fields are filled once they exist.
            Stands.waitFor(() -> elans.findViewById(R.id.ipAddress) != null, 2000);
            ((EditText) elans.findViewById(R.id.ipAddress)).setText("127.0.0.1");
            ((EditText) elans.findViewById(R.id.ipPort)).setText(String.valueOf(ir.port()));
            elans.findViewById(R.id.save).performClick();
            assertTrue(Stands.waitFor(() -> ElanTable.getByMacAndCloud("02:00:00:00:00:02", false) != null, 15000));
            Device3 box = ElanTable.getByMacAndCloud("02:00:00:00:00:02", false);
            assertEquals("ir", box.protocol);
            // The box is set active and saved as selected before the install, so the IR settings
            // that follow offer it as the only eLAN.
            box.active = true;
            ElanTable.updateSelected(box);
            s.install();

            Activity a = irSettings();
            a.findViewById(R.id.add).performClick();
            ((EditText) a.findViewById(R.id.deviceName)).setText("Hall projector");
            a.findViewById(R.id.next).performClick();
            // Pressing next without a chosen eLAN is refused with a toast; the picker then offers
            // exactly one eLAN.
            assertEquals(a.getString(R.string.pleaseSelectElan), ShadowToast.getTextOfLatestToast());
            a.findViewById(R.id.selectElan).performClick();
            Stands.waitFor(() -> false, 200);
            assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            a.findViewById(R.id.deviceIcon).performClick();
            Stands.waitFor(() -> false, 200);
            ListAdapter icons = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
            // Searches the icon dialog's adapter for the item equal to "projector" instead of
            // relying on its position; the assert fails if none matches.
            int projector = 0;
            while (projector < icons.getCount() && !icons.getItem(projector).equals("projector")) projector++;
            assertTrue("projector offered", projector < icons.getCount());
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(projector);
            a.findViewById(R.id.selectIrLed).performClick();
            Stands.waitFor(() -> false, 200);
            // Item 1 of the LED picker is the choice saved as ir LED 2 in the check below.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            a.findViewById(R.id.next).performClick();
            Activity remote = Robolectric.buildActivity(ActivityIRController.class, shadowOf(a).getNextStartedActivity()).setup().get();
            remote.findViewById(R.id.muteBtn).performClick();
            assertTrue(Stands.waitFor(() -> ir.lastBody("POST", "/api/ir") != null, 10000));
            Stands.waitFor(() -> false, 300);
            remote.findViewById(R.id.infoBtn).performClick();
            // Two learn requests, one per learned button, must reach the IR box before saving.
            assertTrue(Stands.waitFor(() -> ir.requests().stream().filter(r -> r.startsWith("POST /api/ir")).count() == 2, 10000));
            Stands.waitFor(() -> false, 300);
            remote.findViewById(R.id.controlBoxRight).performClick();
            assertTrue(Stands.waitFor(() -> ir.lastBody("POST", "/api/devices") != null, 10000));
            // A second install brings the saved device into local storage, so it can be found by
            // name and its id read.
            s.install();
            assertTrue(Stands.waitFor(() -> DeviceContract.findByName("Hall projector") != null, 10000));
            String id = DeviceContract.findByName("Hall projector").deviceId;
            JSONObject saved = ir.item("devices", id);
            assertEquals("projector", saved.getJSONObject("device info").getString("type"));
            assertEquals(2, saved.getJSONObject("actions info").getJSONObject("info").getInt("ir LED"));
            assertTrue(saved.getJSONObject("actions info").has("mute"));

            ListView list = a.findViewById(R.id.irList);
            // The long-click listener is called directly with the laid-out row. Confirming must
            // delete the device both on the box and locally.
            list.getOnItemLongClickListener().onItemLongClick(list, row(a, "Hall projector"), 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(Stands.waitFor(() -> ir.item("devices", id) == null && DeviceContract.findByName("Hall projector") == null, 10000));
        } finally {
            // The extra eLAN is stopped in finally, so a failed assertion does not leave it
            // running into the next test.
            ir.stop();
        }
    }
}
