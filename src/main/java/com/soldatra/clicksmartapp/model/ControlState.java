/*
 * Pairs a control kind with an integer value and is serializable.
 */
package com.soldatra.clicksmartapp.model;

import java.io.Serializable;

public class ControlState implements Serializable {
    public ControlKind kind;
    public int value;

    @Override
    public String toString() {
        // Prints only the kind's name, not the value; kind must be non-null.
        return kind.name();
    }

    public enum ControlKind {
        unknown, invalid, red, green, blue, brightness, on, temperature, switchOnOff, rollUp, rollDown, whiteBalance,
        mainProgram, holiday, correction, mode, control, power, state, delayed_off, delayed_on, increase, decrease,
        temperatures, temperatureIN, temperatureOUT
    }
}
