/*
 * Loads rooms from a cursor and fills each room's temperature from device states, fetched in one
 * call for all non-zero room ids. It then packs the rooms into pairs in cursor order, so five
 * rooms give three pairs with the last one single.
 */
package com.soldatra.clicksmartapp.model;

import android.database.Cursor;

import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.RoomContract;

import java.util.ArrayList;
import java.util.List;

public class RoomPairList extends ArrayList<RoomPair> {
    public List<Room> rooms;
    private RoomPair currentPair;
    public RoomPairList(Cursor source) {
        rooms = RoomContract.readRooms(source);
        // make ids list

        List<Long> ids = new ArrayList<>();
        for (Room r : rooms) {
            if (r.roomId != 0) {
                ids.add(r.roomId);
            }
        }

        // Fetches states for every collected id in one call; an empty array is passed when no room
        // has a non-zero id.
        List<Device2> devices = DeviceContract.getStatesByIds(ids.toArray(new Long[ids.size()]));

        for (Room room : rooms) {
            if (room.roomId != 0) {
                assignSensors(room, devices);
            }
            addRoom(room);
        }

    }

    /**
     * Every device whose uniqueId equals the room's id is applied in turn, so the last one
     * carrying a temperature datapoint sets the value.
     */
    public void assignSensors(Room room, List<Device2> devices) {
        for (Device2 dev : devices) {
            if (dev.uniqueId == room.roomId) {
                room.updateTemperature(dev.states);
            }
        }
    }

    /**
     * Starts a new pair when the list is empty or the current pair already holds two rooms;
     * otherwise fills the current pair's second slot.
     */
    private void addRoom(Room r) {
        if (size() == 0) {
            currentPair = new RoomPair(r, null);
            add(currentPair);
        } else {
            if (currentPair.second == null) {
                currentPair.setSecond(r);
            } else {
                currentPair = new RoomPair(r, null);
                add(currentPair);
            }

        }
    }

    /**
     * Collects ids in pair order, first then second, leaving out ids equal to 0.
     */
    public List<Long> getRoomIds() {
        List<Long> ids = new ArrayList<>();
        for (RoomPair pair : this) {
            if (pair.first.roomId != 0) {
                ids.add(pair.first.roomId);
            }
            if (pair.second != null && pair.second.roomId != 0) {
                ids.add(pair.second.roomId);
            }

        }
        return ids;
    }

    public List<Room> getRooms(){
        return rooms;
    }
}
