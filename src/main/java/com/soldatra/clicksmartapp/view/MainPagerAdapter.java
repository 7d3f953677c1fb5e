/*
 * Builds an ordered list of page fragments once, in the constructor, from preferences and table
 * contents, and a(int) and b() read only that list. The order is alarm, cameras, a devices or
 * rooms page, scenes, weather, intercom and energy, each optional except the third and fourth.
 * Since buildFragments is public and only appends, calling it again adds a second set of pages
 * after the first.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.support.v4.b.m;
import android.support.v4.b.r;
import android.support.v4.b.v;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.AlarmFragment;
import com.soldatra.clicksmartapp.activity.EnergyFragment;
import com.soldatra.clicksmartapp.activity.FragDevices;
import com.soldatra.clicksmartapp.activity.IncomingCallFragment;
import com.soldatra.clicksmartapp.activity.MainRoomsFragment;
import com.soldatra.clicksmartapp.activity.ScenesFragment;
import com.soldatra.clicksmartapp.activity.SipFragment;
import com.soldatra.clicksmartapp.activity.WeatherFragment;
import com.soldatra.clicksmartapp.camera.CameraListFragment;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.provider.CameraTable;
import com.soldatra.clicksmartapp.provider.CloudRoomTable;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.RoomContract;

import java.util.ArrayList;

public class MainPagerAdapter extends v {
    private ArrayList<m> fragments = new ArrayList<>();
    private Context context;

    public MainPagerAdapter(r fm, Context context) {
        super(fm);
        fragments.clear();
        fragments = null;
        fragments = new ArrayList<m>();
        this.context = context;
        buildFragments();
    }

    @Override
    public m a(int index) {

        // Returns null only for an empty list; otherwise an index outside the list throws from
        // ArrayList.get.
        return this.fragments.size() > 0 ? this.fragments.get(index) : null;
    }

    @Override
    public int b() {

        return this.fragments.size();
    }

    public void buildFragments() {

        if (PrefsStore.INSTANCE.getBoolean(context.getString(R.string.alarmKey)))
        {
            fragments.add(new AlarmFragment());
        }

        if (CameraTable.count()>0) {
            fragments.add(new CameraListFragment());
        }

        // Shows FragDevices directly when there is exactly one room in total: one local with no
        // cloud rooms, or none local with one cloud room. Example: 1 and 0 gives FragDevices,
        // while 1 and 1, or 0 and 0, give MainRoomsFragment.
        if ((RoomContract.getCount() == 1 && CloudRoomTable.getAll().size() == 0)
                || (RoomContract.getCount() == 0 && CloudRoomTable.getAll().size() == 1)) {
            fragments.add(new FragDevices());
        } else {
            fragments.add(new MainRoomsFragment());
        }


        // This and the branch above always add a page, so the list holds at least two pages.
        fragments.add(new ScenesFragment());

        if (PrefsStore.INSTANCE.getBoolean(context.getString(R.string.enableWeather))) {
            fragments.add(new WeatherFragment());
        }

        if (PrefsStore.INSTANCE.getBoolean(context.getString(R.string.sipkey))) {

            // A stored intercom type equal to one specific string resource selects
            // IncomingCallFragment; any other value selects SipFragment.
            if (PrefsStore.INSTANCE.getString(context.getString(R.string.intercomTypeSet)).equals(context.getString(R.string.intercomTypeDahua))) {
                fragments.add(new IncomingCallFragment());
            } else {
                fragments.add(new SipFragment());
            }
        }

        // The energy page appears only when ElanTable.getSelectedRfpmDevice returns an object.
        if (ElanTable.getSelectedRfpmDevice() != null) {
            fragments.add(new EnergyFragment());
        }
    }
}
