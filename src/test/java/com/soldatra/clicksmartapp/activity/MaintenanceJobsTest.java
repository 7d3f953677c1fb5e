/*
 * Exercises maintenance tasks of ActivityOthersSettings against a local eLAN run by Stands. The
 * tests download firmware and upload it to the eLAN, download and then delete a firmware
 * component, and post every stored device back. A test starts a download, then calls confirm() to
 * accept the warning dialog, then completeDownloads(), which writes each queued file itself and
 * broadcasts that it finished. setUp installs the eLAN and grants the external storage permissions
 * so those files can be written.
 */
package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.network.WebSocketService;
import com.soldatra.clicksmartapp.provider.ElanTable;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Firmware update, re-saving the devices and the firmware components dialog. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceJobsTest {

    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        s.addElan();
        s.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Only the firmware test builds ws, so other tests leave it null; the service is destroyed
        // before the Stands environment is stopped.
        if (ws != null) ws.destroy();
        s.stop();
    }

    /**
     * Kept as a field so tearDown can destroy the WebSocketService that the firmware test creates
     * and starts.
     */
    private ServiceController<WebSocketService> ws;

    /** Plays the system's download manager: fetches each queued file from the cloud stand-in and reports it done. */
    private static void completeDownloads() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Ids are walked from 0 up to and including the request count. Ids with no request come
        // back null, and requests already marked successful are skipped, so a second call fetches
        // nothing again.
        for (long id = 0; id <= dm.getRequestCount(); id++) {
            DownloadManager.Request r = dm.getRequest(id);
            if (r == null || shadowOf(r).getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            // The request's URI is read with plain java.net.URL, and its bytes go to the request's
            // destination path after its parent folders are created.
            try (InputStream in = new URL(shadowOf(r).getUri().toString()).openStream()) {
                File out = new File(shadowOf(r).getDestination().getPath());
                out.getParentFile().mkdirs();
                Files.write(out.toPath(), in.readAllBytes());
            }
            shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The status is set to successful before the completion broadcast, which carries the
            // same id that getRequest used.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** Confirms the mobile-data warning before a download. */
    private static void confirm() throws InterruptedException {
        // Waits up to five seconds for an alert dialog that is showing and has a visible positive
        // button. Only then is that button pressed, and Stands.idle() runs before the caller moves
        // on to completeDownloads.
        assertTrue(Stands.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE, 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stands.idle();
    }

    @Test
    public void firmwareIsDownloadedAndUploaded() throws Exception {
        // The eLAN starts accepting uploads on 8080 before the service starts. The test then needs
        // both an open socket on the eLAN and IS_WEBSOCKET_CONNECTED within 15 seconds before it
        // touches the upload screen.
        s.elan.startUpload(8080);
        ws = Robolectric.buildService(WebSocketService.class, new Intent(RuntimeEnvironment.getApplication(), WebSocketService.class)).create().startCommand(0, 1);
        assertTrue(Stands.waitFor(() -> s.elan.openSockets() > 0 && PrefsStore.INSTANCE.getBoolean("IS_WEBSOCKET_CONNECTED"), 15000));
        Device3 elan = ElanTable.getByIp("127.0.0.1");
        // This hostname becomes a folder in the path checked below,
        // firmware/ELAN-RF/3.1.5/data.bin.
        elan.hostname = "ELAN-RF";
        ElanTable.save(elan);
        ActivityOthersSettings others = Robolectric.buildActivity(ActivityOthersSettings.class).setup().get();
        others.findViewById(R.id.rl_uploadFirmware).performClick();
        assertTrue(Stands.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10000));
        assertEquals("127.0.0.1:" + s.elan.port(), ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm();
        completeDownloads();
        File bin = new File(others.getExternalFilesDir(null), "firmware/ELAN-RF/3.1.5/data.bin");
        assertTrue(bin.exists());
        assertTrue(Stands.waitFor(() -> s.elan.uploads().size() == 1, 10000));
        // Upload action 2 and the payload text tie the upload to the downloaded ELAN-RF 3.1.5
        // image; the settings backup in SettingsJobsTest arrives as action 1 instead.
        assertEquals(2, s.elan.uploads().get(0).action);
        assertEquals("firmware image ELAN-RF 3.1.5", new String(s.elan.uploads().get(0).payload, StandardCharsets.UTF_8));
        // After the upload, the elanFWUpdate flag, the stored version 3.1.5 and a start of
        // ActivityMain are all expected.
        assertTrue(Stands.waitFor(() -> PrefsStore.INSTANCE.getBoolean("elanFWUpdate"), 10000));
        assertEquals("3.1.5", ElanTable.getByIp("127.0.0.1").version);
        assertEquals(ActivityMain.class.getName(), shadowOf(others).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firmwareComponentsDialogDownloadsAndDeletes() throws Exception {
        ActivityOthersSettings others = Robolectric.buildActivity(ActivityOthersSettings.class).setup().get();
        others.findViewById(R.id.rl_downloadUpdate).performClick();
        // The row with id update_elanRF is the one whose download lands in
        // firmware/SmartBox-RF/1.2.0; its server version text starts with a space.
        assertTrue(Stands.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.update_elanRF).isShown(), 10000));
        View row = ShadowDialog.getLatestDialog().findViewById(R.id.update_elanRF);
        assertEquals(" 1.2.0", ((TextView) row.findViewById(R.id.tv_serverVersion)).getText().toString());
        row.findViewById(R.id.iv_download).performClick();
        confirm();
        completeDownloads();
        File bin = new File(others.getExternalFilesDir(null), "firmware/SmartBox-RF/1.2.0/data.bin");
        // The downloaded-version text is polled until it equals update_version_is_up_to_date
        // formatted with 1.2.0, and only then is the file's presence checked.
        assertTrue(Stands.waitFor(() -> others.getString(R.string.update_version_is_up_to_date, "1.2.0").equals(((TextView) row.findViewById(R.id.tv_downloadedVersion)).getText().toString()), 5000));
        assertTrue(bin.exists());
        // The delete is checked right after the click with no wait, so the file must already be
        // gone when the click returns.
        row.findViewById(R.id.iv_delete).performClick();
        assertFalse(bin.exists());
    }

    @Test
    public void resaveSendsEveryDeviceBack() throws Exception {
        ActivityOthersSettings others = Robolectric.buildActivity(ActivityOthersSettings.class).setup().get();
        others.findViewById(R.id.resaveDevices).performClick();
        // the RF devices and the climate unit; the IR device has no address and is left out with a toast
        assertTrue(Stands.waitFor(() -> s.elan.requests().stream().filter(r -> r.startsWith("POST /api/devices ")).count() == 7, 10000));
        // lastBody gives the final POST to /api/devices, which must be the climate unit with id 12
        // and address 100012.
        JSONObject climate = new JSONObject(s.elan.lastBody("POST", "/api/devices"));
        assertEquals("12", climate.getString("id"));
        assertEquals(100012, climate.getJSONObject("device info").getInt("address"));
        assertEquals(others.getString(R.string.cannotAddDevice), ShadowToast.getTextOfLatestToast());
    }
}
