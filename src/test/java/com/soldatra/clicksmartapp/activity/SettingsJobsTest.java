/*
 * Checks that the settings menus open the right screens and that the toggles of
 * ActivityOthersSettings store their preferences. It also checks that the buttons of ActivityMain
 * open history, the shop and the help file, and that a settings backup can be downloaded, uploaded
 * back and deleted. clickRow() clicks a list row and returns the class name of the activity that
 * started, so menu tests compare class names only. setUp installs an eLAN and grants external
 * storage access, which the help file and backup tests rely on.
 */
package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.cloud.ActivityCloudSettings;
import com.soldatra.clicksmartapp.elan.ActivityElan;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.weather.ActivityWeatherSettings;
import com.soldatra.clicksmartapp.widget.ActivityWidgetSettings;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings menu (the stored model kept while any eLAN is stored), the "others" screen and the side menu's plain screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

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
        s.stop();
    }

    /**
     * Rows are addressed by position. In the test below the advanced row moves from 5 to 6 once
     * CLOUD_CONNECTED is set, and row 2 then opens cloud settings.
     */
    private static String clickRow(Activity a, int listId, int row) {
        ListView list = a.findViewById(listId);
        shadowOf(list).performItemClick(row);
        // Reading the next started activity also consumes it, so each call sees only the screen
        // its own click started.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsMenusOpenTheirScreens() {
        // A second eLAN is saved and the first is marked inactive before the screen is built. The
        // device count must be the same before and after building it, so opening settings in this
        // state must not drop stored devices.
        Device3 second = new Device3();
        second.ip = "127.0.0.2";
        second.mac = "02:00:00:00:00:99";
        ElanTable.save(second);
        Device3 first = ElanTable.getSelectedDevices().get(0);
        first.active = false;
        ElanTable.updateSelected(first);
        int devices = DeviceContract.getAllDevices(RuntimeEnvironment.getApplication().getContentResolver()).length;
        Activity settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertTrue(devices > 0);
        assertEquals(devices, DeviceContract.getAllDevices(RuntimeEnvironment.getApplication().getContentResolver()).length);
        assertEquals(ActivityElan.class.getName(), clickRow(settings, R.id.settingsList, 0));
        assertEquals(ActivityAdvancedSettings.class.getName(), clickRow(settings, R.id.settingsList, 5));
        PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", true);
        settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertEquals(ActivityCloudSettings.class.getName(), clickRow(settings, R.id.settingsList, 2));
        assertEquals(ActivityAdvancedSettings.class.getName(), clickRow(settings, R.id.settingsList, 6));
        Activity advanced = Robolectric.buildActivity(ActivityAdvancedSettings.class).setup().get();
        // In the advanced menu, rows 0, 2 and 3 open the others, weather and widget screens.
        assertEquals(ActivityOthersSettings.class.getName(), clickRow(advanced, R.id.settingsList, 0));
        assertEquals(ActivityWeatherSettings.class.getName(), clickRow(advanced, R.id.settingsList, 2));
        assertEquals(ActivityWidgetSettings.class.getName(), clickRow(advanced, R.id.settingsList, 3));
    }

    @Test
    public void preferenceTogglesAndPlainScreens() {
        ActivityOthersSettings others = Robolectric.buildActivity(ActivityOthersSettings.class).setup().get();
        // The three preferences are read right after the clicks, with no wait, so each click must
        // store true under its key straight away.
        others.findViewById(R.id.favourites).performClick();
        others.findViewById(R.id.syncTime).performClick();
        others.findViewById(R.id.showWeather).performClick();
        assertTrue(PrefsStore.INSTANCE.getBoolean(others.getString(R.string.favouritesAfterStartKey)));
        assertTrue(PrefsStore.INSTANCE.getBoolean(others.getString(R.string.syncTime)));
        assertTrue(PrefsStore.INSTANCE.getBoolean(others.getString(R.string.enableWeather)));
        others.findViewById(R.id.guide).performClick();
        assertEquals(ActivityOpeningMessage.class.getName(), shadowOf(others).getNextStartedActivity().getComponent().getClassName());
        others.findViewById(R.id.license).performClick();
        assertEquals(ActivityLicense.class.getName(), shadowOf(others).getNextStartedActivity().getComponent().getClassName());
        // The licence screen is only built, to check that it starts.
        Robolectric.buildActivity(ActivityLicense.class).setup();
        // The white version choice must be stored and must show as checked on a newly built others
        // screen.
        others.findViewById(R.id.selectwhiteVersion).performClick();
        assertTrue(PrefsStore.INSTANCE.getBoolean(others.getString(R.string.enableWhite)));
        ActivityOthersSettings white = Robolectric.buildActivity(ActivityOthersSettings.class).setup().get();
        assertTrue(((CheckedTextView) white.findViewById(R.id.selectwhiteVersion)).isChecked());

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.historyBtn).performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityHistory.class.getName(), history.getComponent().getClassName());
        // The history screen is built from the intent the button started, so it gets whatever
        // extras that intent carries.
        Robolectric.buildActivity(ActivityHistory.class, history).setup();
        main.findViewById(R.id.eshopBtn).performClick();
        Intent eshop = shadowOf(main).getNextStartedActivity();
        Activity shop = Robolectric.buildActivity(ActivityEshop.class, eshop).setup().get();
        GridView grid = shop.findViewById(R.id.eshopList);
        // The first shop tile must open ACTION_VIEW with the eshop_drivers string as its data.
        grid.getChildAt(0).performClick();
        Intent browser = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(shop.getString(R.string.eshop_drivers), browser.getDataString());
        main.findViewById(R.id.helpBtn).performClick();
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        // Besides the pdf intent, the help button must have written a non-empty manual.pdf in the
        // package-named folder of external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), main.getPackageName() + "/manual.pdf").length() > 0);
    }

    @Test
    public void backupIsDownloadedRestoredAndDeleted() throws Exception {
        s.elan.startUpload(8080);
        ActivityOthersSettings others = Robolectric.buildActivity(ActivityOthersSettings.class).setup().get();
        others.findViewById(R.id.rl_downloadSettings).performClick();
        // The warning dialog may not appear, so its positive button is pressed only when both are
        // present. The wait ends as soon as a different alert dialog is latest, or after five
        // seconds, and that dialog's first item is chosen.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        if (warning != null && warning.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Stands.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != warning, 5000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/iHC-MARF_eLAN_backup");
        // Exactly one backup file is expected in the folder, so dir.listFiles()[0] is that file.
        assertTrue(Stands.waitFor(() -> dir.list() != null && dir.list().length == 1, 10000));
        File backup = dir.listFiles()[0];
        // The name must start with SmartBox_, the eLAN's ip and fw_3.1.4. Its bytes are kept to
        // compare with the upload later.
        assertTrue(backup.getName().startsWith("SmartBox_127.0.0.1_fw_3.1.4"));
        byte[] bytes = Files.readAllBytes(backup.toPath());
        assertTrue(new String(bytes).contains("Ceiling light"));

        others.findViewById(R.id.rl_uploadSettings).performClick();
        // A condition that is never true makes waitFor a fixed 500 ms pause before the file dialog
        // is looked up.
        Stands.waitFor(() -> false, 500);
        ListView files = findList(ShadowAlertDialog.getLatestDialog());
        assertNotNull(files);
        // populateItems makes the list create its row views without a layout pass, so
        // getChildAt(0) returns the first file's row.
        shadowOf(files).populateItems();
        files.getChildAt(0).findViewById(R.id.btnUpload).performClick();
        Stands.waitFor(() -> false, 500);
        // After the upload button, the first item of the next alert dialog is chosen and that
        // dialog's positive button confirms it. The eLAN must then record one upload with action 1
        // whose payload equals the downloaded bytes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Stands.waitFor(() -> false, 500);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.uploads().size() == 1, 10000));
        assertEquals(1, s.elan.uploads().get(0).action);
        assertArrayEquals(bytes, s.elan.uploads().get(0).payload);

        // The delete button on the same row, once confirmed, must remove the backup file from the
        // download folder.
        files.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        Stands.waitFor(() -> false, 300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stands.waitFor(() -> false, 300);
        assertFalse(backup.exists());
    }

    private static ListView findList(android.app.Dialog d) {
        // A missing dialog yields null instead of an exception, so the assertNotNull in the test
        // reports it.
        return d == null ? null : d.findViewById(R.id.updateDataList);
    }
}
