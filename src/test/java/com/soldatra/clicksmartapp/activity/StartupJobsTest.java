package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.applicationGuide.ActivityApplicationGuide;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.elan.ElanSearchFragment;
import com.soldatra.clicksmartapp.model.Record;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.network.WebSocketService;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.SettingsHelperTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.elan.ElanStub;

/** Start-up: splash routing, firmware check, welcome, existing-installation notice, permission, exit. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.startClean();
    }

    @After
    public void tearDown() {
        // stop first waits up to 10 s for loaders still running, so a late load cannot write into
        // the next test's database.
        s.stop();
    }

    /** Starts the splash and returns the class name of the screen it opens. */
    private String route(Intent intent) throws Exception {
        Robolectric.buildActivity(ActivityAppLoading.class, intent).setup();
        // Only intents with a component count as the next screen, so the permission request the
        // splash starts is skipped; cloud requests are not run here.
        return Stands.nextScreen(false).getComponent().getClassName();
    }

    /**
     * Unlike Stands.account, loggedIn goes into the enabled flag and the row is read back from the
     * table by username.
     */
    static Record account(String user, boolean loggedIn) {
        Record acc = new Record();
        acc.name = user;
        acc.description = user;
        acc.note = "password";
        acc.enabled = loggedIn;
        CloudAccountTable.saveAccount(acc);
        return CloudAccountTable.getAccountByUsername(user);
    }

    /** A controller stand-in that reports an old firmware. */
    private static ElanStub oldElan() throws Exception {
        return Stands.startElan("\"3.1.4\"", "\"3.0.150\"");
    }

    @Test
    public void splashRoutesToTheFirstScreen() throws Exception {
        // The four routes depend on one another in this order: the first launch shows the welcome
        // and sets appStart to 1, so the second goes to login; an enabled account then leads to
        // the cloud-or-eLAN choice, and an update flag of 0 leads to the update screen.
        assertEquals(ActivityOpeningMessage.class.getName(), route(null));
        assertEquals(1, (int) PrefsStore.INSTANCE.getInteger("appStart"));
        assertEquals(ActivityAppLoginForm.class.getName(), route(null));
        account("user@example.com", true);
        assertEquals(ActivityCloudOrElanConnect.class.getName(), route(null));
        PrefsStore.INSTANCE.setInteger(app.getString(R.string.alertAppUpdate), 0);
        assertEquals(ActivityAppUpdate.class.getName(), route(null));
    }

    @Test
    public void firmwareCheckAtStartAsksForAnUpdate() throws Exception {
        ElanStub old = oldElan();
        try {
            // With appStart and the existing-installations flag both at 1, the splash reaches the
            // firmware check branch.
            PrefsStore.INSTANCE.setInteger("appStart", 1);
            PrefsStore.INSTANCE.setInteger(app.getString(R.string.alertForExistingInstallationsOnly), 1);
            Stands.addElan(old);
            Robolectric.buildActivity(ActivityAppLoading.class).setup();
            // until also moves the looper's clock forward 100 ms per round, so delayed steps of
            // the check get a chance to run within the 20 s.
            assertTrue(Stands.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000));
            assertEquals("3.0.150", ElanTable.getByIpAndPort("127.0.0.1", old.port()).version);
            assertTrue(old.requests().toString().contains("POST /api/configuration/label"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming the update dialog opens the other-settings screen, marked as coming from
            // the loading page.
            Intent next = Stands.nextScreen(false);
            assertEquals(ActivityOthersSettings.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("fromLoadingPage", false));
        } finally {
            old.stop();
        }
    }

    @Test
    public void firmwareCheckWithCurrentFirmwareGoesOn() throws Exception {
        PrefsStore.INSTANCE.setInteger("appStart", 1);
        PrefsStore.INSTANCE.setInteger(app.getString(R.string.alertForExistingInstallationsOnly), 1);
        s.addElan();
        assertEquals(ActivityAppLoginForm.class.getName(), route(null));
        assertTrue(s.cloud.requests().toString().contains("GET /fw/update/pro.json"));
    }

    @Test
    public void welcomeStartsTheGuideOrExits() throws Exception {
        Activity welcome = Robolectric.buildActivity(ActivityOpeningMessage.class).setup().get();
        welcome.findViewById(R.id.rightButton).performClick();
        assertEquals(ActivityApplicationGuide.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        PrefsStore.INSTANCE.setInteger("appStart", 1);
        // With appStart at 1, the left button sends an EXIT intent and resets appStart to 0, so
        // the next launch shows the welcome again.
        welcome.findViewById(R.id.leftButton).performClick();
        Intent exit = shadowOf(welcome).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertEquals(0, (int) PrefsStore.INSTANCE.getInteger("appStart"));
    }

    @Test
    public void existingInstallationNotice() throws Exception {
        ElanStub old = oldElan();
        try {
            PrefsStore.INSTANCE.setInteger("appStart", 1);
            PrefsStore.INSTANCE.setInteger(app.getString(R.string.alertAppUpdate), 1);
            Device3 elan = Stands.addElan(old);
            // Saving the old version into the row lets this start show the existing-installation
            // notice without running the firmware check first.
            elan.version = "3.0.150";
            ElanTable.save(elan);
            Robolectric.buildActivity(ActivityAppLoading.class).setup();
            assertTrue(Stands.until(() -> ShadowDialog.getLatestDialog() != null, 5000));
            Dialog notice = ShadowDialog.getLatestDialog();
            // The notice stays referenced after the left click, so the right button can still be
            // pressed afterwards; that path goes on to query the controller's /api.
            notice.findViewById(R.id.leftButton).performClick();
            assertTrue(Stands.nextScreen(false).getBooleanExtra("EXIT", false));
            notice.findViewById(R.id.rightButton).performClick();
            assertTrue(Stands.until(() -> old.requests().toString().contains("GET /api"), 10000));
        } finally {
            old.stop();
        }
    }

    @Test
    public void storagePermissionIsAskedOnce() throws Exception {
        Activity splash = Robolectric.buildActivity(ActivityAppLoading.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // Both storage permissions are asked for in one request.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once both are granted, a second splash makes no request at all, so
        // getLastRequestedPermission is null.
        splash = Robolectric.buildActivity(ActivityAppLoading.class).setup().get();
        assertNull(shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void exitClosesTheAppAndStopsTheSocket() throws Exception {
        Activity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        assertTrue(exit.isFinishing());
        // The splash only stops WebSocketService when this stored setting says the socket is
        // connected.
        SettingsHelperTable.saveSetting("IS_WEBSOCKET_CONNECTED", true);
        Activity splash = Robolectric.buildActivity(ActivityAppLoading.class, new Intent().putExtra("EXIT", true)).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals(WebSocketService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void storedAccountIsPickedAtStart() throws Exception {
        PrefsStore.INSTANCE.setInteger("appStart", 1);
        PrefsStore.INSTANCE.setInteger(app.getString(R.string.alertAppUpdate), 1);
        // Two stored accounts, neither logged in, make the splash offer a list of accounts to
        // choose from.
        account("first@example.com", false);
        account("second@example.com", false);
        Robolectric.buildActivity(ActivityAppLoading.class).setup();
        assertTrue(Stands.until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // getView builds the row for position 1 so the click goes to the second account.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertEquals(ActivityAppLoginForm.class.getName(), Stands.nextScreen(false).getComponent().getClassName());
        assertEquals("second@example.com", CloudAccountTable.getSelectedAccount().description);
    }

    @Test
    public void appUpdateWipesAndReinstalls() throws Exception {
        s.addElan();
        s.install();
        assertTrue(RoomContract.getAllRooms().size() > 0);
        Activity update = Robolectric.buildActivity(ActivityAppUpdate.class).setup().get();
        update.findViewById(R.id.rightButton).performClick();
        // Two clicks on the right button lead to the wipe; once its dialog shows, the rooms table
        // is empty.
        update.findViewById(R.id.rightButton).performClick();
        assertTrue(Stands.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
        assertEquals(0, RoomContract.getAllRooms().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stands.idle();
        // nextRequest passes over the other services started meanwhile; the install request
        // started here carries fromElanList "0".
        Intent install = Stands.nextRequest(RequestService.RequestType.install);
        assertEquals("0", install.getStringExtra("fromElanList"));
        // The install runs synchronously as an IntentService would, and its finishing dialog must
        // then show within 10 s.
        Stands.run(install);
        assertTrue(Stands.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        assertTrue(RoomContract.getAllRooms().size() > 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ActivityAppLoginForm.class.getName(), Stands.nextScreen(false).getComponent().getClassName());
        // Finishing the reinstall sets the update flag to 1, so the splash no longer routes to the
        // update screen.
        assertEquals(1, (int) PrefsStore.INSTANCE.getInteger(app.getString(R.string.alertAppUpdate)));
        // The left button of the same update screen opens the eLAN search in its content area
        // instead.
        update.findViewById(R.id.leftButton).performClick();
        Stands.idle();
        assertTrue(((FragmentActivity) update).getSupportFragmentManager().findFragmentById(R.id.content) instanceof ElanSearchFragment);
    }
}
