/*
 * Holds up to two rooms; type is single when built without a second room and two after setSecond.
 */
package com.soldatra.clicksmartapp.model;

/**
 * Holds pairs of room models
 */
public class RoomPair {
    public Room first;
    public Room second;
    public PairType type;

    public RoomPair(Room r1, Room r2) {
        first = r1;
        second = r2;
        if (second == null) {
            type = PairType.single;
        }
    }

    public void setSecond(Room second) {
        this.second = second;
        type = PairType.two;
    }

    public enum PairType {two, single}

}
