/*
 * Builds one page per room followed by one page per selected cloud control. Rooms and controls are
 * read once in the constructor, and the controls are cut down to those whose hint
 * CloudDeviceTable.isDeviceSelected accepts. a(int) and b() both rely on that order: rooms first,
 * controls after.
 */
package com.soldatra.clicksmartapp.view;

import android.support.v4.b.m;
import android.support.v4.b.r;
import android.support.v4.b.v;

import com.soldatra.clicksmartapp.activity.FragDevices;
import com.soldatra.clicksmartapp.model.ControlInfo;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.provider.CloudDeviceTable;
import com.soldatra.clicksmartapp.provider.CloudRoomTable;
import com.soldatra.clicksmartapp.provider.RoomContract;

import java.util.ArrayList;
import java.util.List;

public class DevicesPagerAdapter extends v {

    private List<ControlInfo> devices;
    private List<Room> rooms;

    public DevicesPagerAdapter(r fm) {

        super(fm);
        rooms = RoomContract.getAllRooms();
        devices = CloudRoomTable.getAll();
        // Must run before any page is requested, since a(int) and b() read the filtered list.
        filterDevices();
    }

    @Override
    public m a(int index) {

        m fragment;
        if (index < rooms.size()) {
            fragment = new FragDevices().newInstance(rooms.get(index).key);
        } else {
            // Example: with 3 rooms, index 4 maps to the filtered control at position 1.
            ControlInfo controlInfo = devices.get(index - rooms.size());
            // Control pages are keyed by label and hint joined with a colon, while room pages use
            // the room key.
            fragment = new FragDevices().newInstance(controlInfo.label + ":" + controlInfo.hint);
        }

        return fragment;
    }

    @Override
    public int b() {
        // The sum matches the split in a(int), so every index from 0 to this count minus 1
        // resolves to a page.
        return rooms.size() + devices.size();
    }

    private void filterDevices() {

        List<ControlInfo> filtered = new ArrayList<>();
        for (ControlInfo controlInfo : devices) {

            if (CloudDeviceTable.isDeviceSelected(controlInfo.hint)) {
                filtered.add(controlInfo);
            }
        }

        devices = filtered;
    }
}
