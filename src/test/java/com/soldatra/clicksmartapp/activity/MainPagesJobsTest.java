/*
 * Drives the home screen to the intercom and alarm pages and checks which fragment each page holds
 * and what it shows. Each test first sets the preference for its page. It then calls page(), which
 * builds a fresh ActivityMain and clicks its arrows until the title matches. setUp must have
 * started Stands and added an eLAN beforehand, and tearDown stops them after every test.
 */
package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.provider.DoorbellTable;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainPagesJobsTest {

    /**
     * Started anew in setUp for each test; tearDown's stop() pairs with that start().
     */
    private Stands s;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        s.addElan();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /** The home screen, moved by its arrows to the page with the given title. */
    private ActivityMain page(String title) throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // At most five clicks are tried, so a title that never appears ends the loop and lets the
        // assertion below fail. The comparison ignores case, so a title shown upper-cased still
        // matches the resource string.
        for (int i = 0; i < 5 && !((TextView) main.findViewById(R.id.actual)).getText().toString().equalsIgnoreCase(title); i++) {
            // The alarm page is reached by moving left, every other page by moving right.
            main.findViewById(title.equals(app.getString(R.string.alarm)) ? R.id.nextLeft : R.id.nextRight).performClick();
            // A condition that is already true, with a zero timeout, is awaited after each click
            // before the title is read again.
            Stands.waitFor(() -> true, 0);
        }
        assertTrue(((TextView) main.findViewById(R.id.actual)).getText().toString().equalsIgnoreCase(title));
        return main;
    }

    @Test
    public void intercomPageListsDoorbells() throws Exception {
        // The preference and the doorbell row are both stored before page() builds the activity,
        // so the row already exists when the intercom list loads.
        PrefsStore.INSTANCE.setBoolean(app.getString(R.string.sipkey), true);
        ContentValues bell = new ContentValues();
        bell.put("type", 1);
        bell.put("name", "Front gate");
        bell.put("sipName", "gate");
        app.getContentResolver().insert(DoorbellTable.contentUri, bell);
        ActivityMain main = page(app.getString(R.string.intercom));
        assertTrue(main.getCurrentFragment() instanceof SipFragment);
        ListView list = main.getCurrentFragment().t().findViewById(R.id.sipList);
        // The count is polled for up to 5000 ms rather than read once; exactly one row is expected
        // because one doorbell was inserted.
        assertTrue(Stands.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        // The list is measured and laid out by hand at 480 x 800, because a ListView creates no
        // child views until layout and getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Front gate", ((TextView) list.getChildAt(0).findViewById(R.id.sipText)).getText().toString());
        // The row click only has to complete without throwing; nothing is asserted about its
        // effect.
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    @Test
    public void dahuaIntercomShowsIncomingCallPage() throws Exception {
        PrefsStore.INSTANCE.setBoolean(app.getString(R.string.sipkey), true);
        // With the intercom type set to the Dahua value, the same intercom page is expected to
        // hold IncomingCallFragment instead of SipFragment.
        PrefsStore.INSTANCE.setString(app.getString(R.string.intercomTypeSet), app.getString(R.string.intercomTypeDahua));
        ActivityMain main = page(app.getString(R.string.intercom));
        assertTrue(main.getCurrentFragment() instanceof IncomingCallFragment);
        // The accept click only has to complete without an exception.
        main.getCurrentFragment().t().findViewById(R.id.sipIncomingCallAcceptBtn).performClick();
    }

    @Test
    public void alarmPageRunsItsDots() throws Exception {
        PrefsStore.INSTANCE.setBoolean(app.getString(R.string.alarmKey), true);
        ActivityMain main = page(app.getString(R.string.alarm));
        assertTrue(main.getCurrentFragment() instanceof AlarmFragment);
        android.view.View v = main.getCurrentFragment().t();
        // These are the first dot of each of five rows. A dot counts as lit when its drawable was
        // created from R.drawable.bily_puntik_jezdic.
        int[] ids = {R.id.up1_1, R.id.up2_1, R.id.up3_1, R.id.up4_1, R.id.up5_1};
        java.util.Set<Integer> lit = new java.util.HashSet<>();
        // Six frames of 75 ms advance the main looper by 450 ms in all. The set gathers lit dots
        // across frames, so the test passes when each of the five dots is lit in at least one
        // frame, not necessarily in the same one.
        for (int frame = 0; frame < 6; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(75));
            for (int i = 0; i < 5; i++) {
                ImageView dot = v.findViewById(ids[i]);
                // A dot with no drawable yet is treated as unlit rather than passed to shadowOf.
                if (dot.getDrawable() != null && shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.bily_puntik_jezdic) lit.add(i);
            }
        }
        assertEquals(5, lit.size());
    }
}
