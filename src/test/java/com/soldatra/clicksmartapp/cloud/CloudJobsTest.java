/*
 * Runs the download flow of the cloud accounts settings screen for a stored account. The steps are
 * the download button, a password dialog, a confirming alert, then polling that runs cloud work
 * until two rooms arrive. Afterwards the CLOUD_CONNECTED preference must be set, and the typed
 * password must be kept in the account row's note.
 */
package com.soldatra.clicksmartapp.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;
import com.soldatra.clicksmartapp.provider.RoomContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Cloud settings: stored accounts. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.startClean();
        Stands.account("", false);
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void downloadDataAsksForThePasswordAndLogsIn() throws Exception {
        Activity settings = Robolectric.buildActivity(ActivityCloudAccountsSettings.class).setup().get();
        Stands.idle();
        settings.findViewById(R.id.downloadData).performClick();
        // The latest dialog here is the password prompt opened by the download click.
        Dialog pass = ShadowDialog.getLatestDialog();
        ((EditText) pass.findViewById(R.id.password)).setText("password");
        pass.findViewById(R.id.continueBtn).performClick();
        // Continue brings up a confirming alert, which must be accepted before the login proceeds.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each poll runs pending cloud work before counting rooms.
        assertTrue(Stands.until(() -> { Stands.runCloud(); return RoomContract.getAllRooms().size() == 2; }, 10000));
        assertTrue(PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"));
        assertEquals("password", CloudAccountTable.getAccountByUsername("user@example.com").note);
    }
}
