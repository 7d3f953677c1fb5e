/*
 * Models a room built either from a rooms JSON entry keyed by owner and floor, or from a room
 * entry that nests its details under "room info". Rooms compare by key alone, and RoomPairList
 * fills the temperature from device datapoints through updateTemperature. RoomType maps stored
 * type strings, written with spaces or underscores, to enum constants.
 */
package com.soldatra.clicksmartapp.model;

import android.provider.BaseColumns;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Room implements BaseColumns, Serializable {

    public String label;
    public RoomType type;
    public String key;
    public String ownerId;
    public String floor;
    public String floorplanImage;
    /**
     * Stays Integer.MAX_VALUE until updateTemperature finds a temperature datapoint.
     */
    public int temperature = Integer.MAX_VALUE;

    /**
     * Neither JSON constructor sets this, so it stays -1 there; RoomPairList skips rooms whose id
     * is 0.
     */
    public long roomId = -1;
    public String protocol = "rf";
    public boolean isLoaded = false;

    public Room() {

    }

    public Room(JSONObject room, String ownerName, String floor) throws JSONException {
        this.label = ownerName;
        this.floor = floor;
        // The key joins owner and floor, e.g. "Kitchen;1", and equals relies on it.
        this.key = ownerName + ";" + this.floor;

        if (room.has("room_type")) {
            type = RoomType.fromLabel(room.getString("room_type"));
        } else {
            type = RoomType.notDefined;
        }
        isLoaded = true;
    }

    /**
     * Requires a "room info" object with a "label". A missing or null floorplan leaves
     * floorplanImage null, and a floorplan without "image" is ignored. roomId stays -1 because the
     * id string goes to ownerId.
     */
    public Room(JSONObject room, String roomName, String roomId, String storey)
            throws JSONException {
        this.key = roomName;
        this.ownerId = roomId;
        this.floor = storey;
        JSONObject roomInfo = room.getJSONObject("room info");
        label = roomInfo.getString("label");
        if (roomInfo.has("type")) {
            type = Room.RoomType.fromLabel(roomInfo.getString("type"));
        } else {
            type = RoomType.notDefined;
        }
        if (!room.isNull("floorplan")) {
            try {
                floorplanImage = room.getJSONObject("floorplan").getString("image");
            } catch (JSONException e) {

            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Room) {
            // Two rooms with null keys are equal; comparing with a non-Room falls back to Object
            // identity and gives false.
            return this.key == null ? ((Room) o).key == null : this.key.equals(((Room) o).key);
        }
        return super.equals(o);
    }

    /**
     * Takes the first temperature or temperatureIn datapoint and stops. The cast truncates toward
     * zero, so 21.7 gives 21 and -3.9 gives -3. A null array or no match leaves the temperature
     * unchanged.
     */
    public void updateTemperature(DeviceDatapoint[] datapoints) {
        if (datapoints == null) {
            return;
        }
        for (DeviceDatapoint dp : datapoints) {
            if (dp.type == DeviceDatapoint.DataType.temperature || dp.type == DeviceDatapoint.DataType.temperatureIn) {
                temperature = (int) dp.doubleValue;
                return;
            }
        }
    }

    /**
     * Each constant carries the string used in stored data; multi-word types use spaces, e.g.
     * living_room is "living room".
     */
    public enum RoomType {
        notDefined("notDefined"),
        toilet("toilet"),
        bathroom("bathroom"),
        living_room("living room"),
        bar("bar"),
        garden("garden"),
        garage("garage"),
        guestroom("guestroom"),
        study("study"),
        misc("misc"),
        workroom("workroom"),
        child_room("child room"),
        cellar("cellar"),
        dining_room("dining room"),
        bedroom("bedroom"),
        laundry("laundry"),
        hall("hall"),
        pool("pool"),
        kitchen("kitchen"),
        ground_floor("ground floor"),
        floor("floor"),
        wine_cellar("wine cellar"),
        house("house"),
        gym("gym");
        private String label;

        RoomType(String label) {
            this.label = label;
        }

        public RoomType withLabel(String label) {
            this.label = label;
            return this;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Underscores become spaces before matching, so both "living_room" and "living room" give
         * living_room. No match returns notDefined. The label must not be
         * null.
         */
        public static RoomType fromLabel(String label) {
            String label1 = label.replace("_", " ");
            for (RoomType e : values()) {
                if (e.label.equals(label) || e.label.equals(label1)) {
                    return e;
                }
            }
            return notDefined;
        }
    }
}
