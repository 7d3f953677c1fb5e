package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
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
        s.addElan();
        s.install();
        assertTrue(Stands.waitFor(() -> DeviceContract.findByServerId("13") != null, 10000));
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private Activity remote(boolean config) {
        return Robolectric.buildActivity(ActivityIRController.class, new Intent(RuntimeEnvironment.getApplication(), ActivityIRController.class)
                .putExtra("device", DeviceContract.findByServerId("13")).putExtra("config", config)).setup().get();
    }

    @Test
    public void learnedButtonSendsItsActionOthersStaySilent() throws Exception {
        Activity a = remote(false);
        a.findViewById(R.id.muteBtn).performClick();
        a.findViewById(R.id.onOffBtn).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("PUT", "/api/devices/13") != null, 10000));
        assertEquals("{\"power_off\":null}", s.elan.lastBody("PUT", "/api/devices/13"));
        assertEquals(1, s.elan.requests().stream().filter(r -> r.startsWith("PUT /api/devices/13")).count());
    }

    @Test
    public void learnCodeThenSaveDevice() throws Exception {
        Activity a = remote(true);
        a.findViewById(R.id.muteBtn).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/api/ir") != null, 10000));
        Stands.waitFor(() -> false, 300);
        a.findViewById(R.id.controlBoxRight).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/api/devices") != null, 10000));
        JSONObject saved = s.elan.item("devices", "13").getJSONObject("actions info");
        assertEquals(100, saved.getJSONObject("mute").getJSONArray("ir codes").getInt(0));
        assertTrue(saved.has("power_off"));
    }

    @Test
    public void discardRemovesLearnedCodes() throws Exception {
        Activity a = remote(true);
        a.findViewById(R.id.infoBtn).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.lastBody("POST", "/api/ir") != null, 10000));
        Stands.waitFor(() -> false, 300);
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.requests().stream().anyMatch(r -> r.startsWith("DELETE /api/ir/100")), 10000));
        assertTrue(a.isFinishing());
    }

    @Test
    public void deleteIrDeviceFromSettings() throws Exception {
        Activity a = Robolectric.buildActivity(ActivityIRControllerSettings.class).setup().get();
        ListView list = a.findViewById(R.id.irList);
        assertTrue(Stands.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000));
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.item("devices", "13") == null && DeviceContract.findByServerId("13") == null, 10000));
    }

    @Test
    public void addIrDeviceOnAnIrBox() throws Exception {
        ElanStub ir = Stands.startElan("\"ELAN-RF\"", "\"ELAN-IR\"", "02:00:00:00:00:01", "02:00:00:00:00:02");
        try {
            Activity elans = Robolectric.buildActivity(com.soldatra.clicksmartapp.elan.ActivityElan.class).setup().get();
            Stands.waitFor(() -> false, 300);
            elans.findViewById(R.id.add).performClick();
            Stands.waitFor(() -> elans.findViewById(R.id.ipAddress) != null, 2000);
            ((EditText) elans.findViewById(R.id.ipAddress)).setText("127.0.0.1");
            ((EditText) elans.findViewById(R.id.ipPort)).setText(String.valueOf(ir.port()));
            elans.findViewById(R.id.save).performClick();
            assertTrue(Stands.waitFor(() -> ElanTable.getByMacAndCloud("02:00:00:00:00:02", false) != null, 15000));
            Device3 box = ElanTable.getByMacAndCloud("02:00:00:00:00:02", false);
            assertEquals("ir", box.protocol);
            box.active = true;
            ElanTable.updateSelected(box);

            Activity a = Robolectric.buildActivity(ActivityIRControllerSettings.class).setup().get();
            a.findViewById(R.id.add).performClick();
            ((EditText) a.findViewById(R.id.deviceName)).setText("Hall TV");
            a.findViewById(R.id.next).performClick();
            assertEquals(a.getString(R.string.pleaseSelectElan), ShadowToast.getTextOfLatestToast());
            a.findViewById(R.id.selectElan).performClick();
            Stands.waitFor(() -> false, 200);
            assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            a.findViewById(R.id.deviceIcon).performClick();
            Stands.waitFor(() -> false, 200);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            a.findViewById(R.id.selectIrLed).performClick();
            Stands.waitFor(() -> false, 200);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            a.findViewById(R.id.next).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(ActivityIRController.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("config", false));
            assertEquals(2, next.getIntExtra("led", 0));
            com.soldatra.clicksmartapp.model.Device2 device = (com.soldatra.clicksmartapp.model.Device2) next.getSerializableExtra("device");
            assertEquals("Hall TV", device.name);
            assertEquals("127.0.0.1:" + ir.port(), device.sourceId);
        } finally {
            ir.stop();
        }
    }
}
