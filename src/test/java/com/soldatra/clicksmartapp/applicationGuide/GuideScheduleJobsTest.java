package com.soldatra.clicksmartapp.applicationGuide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.device_schedule.DeviceScheduleFragment;
import com.soldatra.clicksmartapp.provider.ScheduleTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Schedules step of the guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideScheduleJobsTest {

    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        s.addElan();
        s.install();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void schedulesPageOpensTheEditorAndListsSchedulesOnBack() throws Exception {
        ActivityApplicationGuide a = Robolectric.buildActivity(ActivityApplicationGuide.class,
                new Intent().putExtra("toPageNo", 4)).setup().get();
        ViewFlipper pages = (ViewFlipper) a.findViewById(R.id.viewFlipper);
        assertEquals(5, pages.getDisplayedChild());
        a.findViewById(R.id.leftButton).performClick();
        Stands.idle();
        assertTrue(a.getSupportFragmentManager().a(R.id.fragmentContent) instanceof DeviceScheduleFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.titleFromGuide).getVisibility());
        a.onBackPressed();
        Stands.idle();
        ListView list = (ListView) a.findViewById(R.id.roomList);
        assertTrue(Stands.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
        View row = null;
        for (int i = 0; i < 2; i++) {
            View r = list.getAdapter().getView(i, null, list);
            if (((TextView) r.findViewById(R.id.itemText)).getText().toString().equals("Morning light")) row = r;
        }
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.item("automat schedules", "1") == null, 10000));
        assertTrue(Stands.waitFor(() -> ScheduleTable.findByServerId("1") == null, 10000));
        a.getSupportFragmentManager().a(R.id.fragmentContent).getView().findViewById(R.id.rightButton).performClick();
        Stands.idle();
        assertEquals(6, pages.getDisplayedChild());
    }
}
