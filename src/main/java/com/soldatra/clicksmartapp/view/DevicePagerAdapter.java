/*
 * Supplies exactly two pages, an IrRemoteFragment and a DevicesFragment, both built from the
 * device and showAll flag given to the constructor. b() reports 2 to match the two cases in
 * a(int).
 */
package com.soldatra.clicksmartapp.view;

import android.support.v4.b.m;
import android.support.v4.b.r;
import android.support.v4.b.v;

import com.soldatra.clicksmartapp.remote.DevicesFragment;
import com.soldatra.clicksmartapp.remote.IrRemoteFragment;
import com.soldatra.clicksmartapp.model.Device2;

public class DevicePagerAdapter extends v {

    private boolean showAll;

    private Device2 device;

    public DevicePagerAdapter(r fm, Device2 device, boolean showAll) {

        super(fm);
        this.device = device;
        this.showAll = showAll;
    }

    @Override
    public m a(int index) {

        m fragment = null;
        // An index other than 0 or 1 returns null.
        switch (index) {
            case 0:
                fragment = new IrRemoteFragment().newInstance(device, showAll);
                break;

            case 1:
                fragment = new DevicesFragment().newInstance(device, showAll);
                break;
        }

        return fragment;
    }

    @Override
    public int b() {
        return 2;
    }
}
