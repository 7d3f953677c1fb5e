/*
 * Drives one path end to end under Robolectric. Editing the eLAN in the eLAN list stores its
 * hostname and firmware version in the eLAN table. Opening the advanced settings then requests the
 * firmware index from the cloud and records an entry per hostname in the pref_updates preferences.
 * After the next resume, the badge on the first settings row is shown. One eLAN is added before
 * the test, and the teardown stops what Stands.startClean() started.
 */
package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.elan.ActivityElan;
import com.soldatra.clicksmartapp.provider.ElanTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The eLAN firmware checked against the cloud's firmware index. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckJobsTest {

    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.startClean();
        s.addElan();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /**
     * Builds row 0 through the adapter instead of reading a laid-out child, so the badge can be
     * checked without a layout pass; row 0 is the row whose badge marks the update.
     */
    private static View othersBadge(ActivityAdvancedSettings a) {
        ListView list = a.findViewById(R.id.settingsList);
        return list.getAdapter().getView(0, null, list).findViewById(R.id.badge);
    }

    @Test
    public void olderFirmwareThanTheIndexMarksAnUpdate() throws Exception {
        // opening the eLAN for editing stores its firmware type and version from GET /api
        ActivityElan elans = Robolectric.buildActivity(ActivityElan.class).setup().get();
        ListView l = elans.findViewById(android.R.id.list);
        assertTrue(Stands.waitFor(() -> l.getAdapter().getCount() == 1, 5000));
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, l.getAdapter().getItemId(0));
        // Waiting on the hostname shows the edit round trip has finished; the version assert then
        // reads the same stored row.
        assertTrue(Stands.waitFor(() -> "ELAN-RF".equals(ElanTable.getByIp("127.0.0.1").hostname), 15000));
        assertEquals("3.1.4", ElanTable.getByIp("127.0.0.1").version);

        ActivityController<ActivityAdvancedSettings> adv = Robolectric.buildActivity(ActivityAdvancedSettings.class).setup();
        assertTrue(Stands.waitFor(() -> s.cloud.requests().contains("GET /fw/update/pro.json "), 10000));
        assertTrue(Stands.waitFor(() -> adv.get().getSharedPreferences("pref_updates", 0).contains("ELAN-RF"), 10000));
        // The update entry is written after the activity was set up, so the activity is cycled
        // through pause and resume before the flag and the badge are asserted.
        adv.pause().resume();
        assertTrue(PrefsStore.INSTANCE.getBoolean("pref_update_available"));
        assertEquals(View.VISIBLE, othersBadge(adv.get()).getVisibility());
    }
}
