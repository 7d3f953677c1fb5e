/*
 * Models one channel of a device as a type, an enabled flag, the last received frame and a stored
 * long value, and converts between command values and PacketBits layouts. The encode methods build
 * a new PacketBits and pick which element of topByte, upperByte, lowerByte or lowestByte to fill,
 * based on the channel type and boolean flags. The matching decode and read methods take the value
 * back out of the same element of frame. Element 6 or 7 of topByte usually carries a flag beside
 * the value. Every method switches on type or on an argument, so type must be non-null, and frame
 * must be set before any decode, read or isActive call.
 */
package com.soldatra.clicksmartapp.model;

import com.soldatra.clicksmartapp.common.DataUtils;

import java.io.Serializable;

public class Channel implements Serializable {

    /**
     * Device.sendCommand skips switch, dimmer, blinds and detector channels when this is false;
     * rgba and white_led only stop when all of their channels are off.
     */
    public boolean enabled = true;
    public ChannelType type;
    /**
     * Last packet received for this channel; every decode, read and isActive call dereferences it
     * without a null check.
     */
    public PacketBits frame;
    /**
     * Device.sendCommand reads this directly for rgba and white_led, and it writes encoded or
     * clamped values back into it.
     */
    public long value;

    /**
     * Only on, rollDown and brightness channels can report active, and only when lowerByte[7] is
     * exactly 1; every other type returns false without touching frame.
     */
    public boolean isActive() {
        boolean active = false;
        switch (type) {
            case on:
            case rollDown:
            case brightness:
                if (frame.lowerByte[7] == 1) {
                    active = true;
                }
                break;
            default:
                break;
        }
        return active;
    }

    /**
     * For delayed types, delayedOnOff chooses between a full value with flag topByte[6] and a bare
     * topByte[7] flag. For every other type, status chooses which flag and which element carry
     * val, and decodeValue reads the same element.
     */
    public PacketBits encode(long val, boolean delayedOnOff, boolean status) {
        PacketBits packet = new PacketBits();
        switch (type) {
            case delayed_on:
            case delayed_off:
                if (delayedOnOff) {
                    // The flag is written after setLong, so it is present in the returned packet
                    // whatever setLong put into topByte.
                    packet.setLong(val);
                    packet.topByte[6] = 1;
                } else {
                    packet.topByte[7] = 1;
                }
                break;
            default:
                // Example: encode(1, false, true) sets topByte[6] = 1 and lowerByte[7] = 1, and
                // decodeValue(true) on such a frame returns 1; with status false the 1 goes to
                // lowestByte[7] under flag topByte[7].
                if (status) {
                    packet.topByte[6] = 1;
                    packet.lowerByte[7] = val;
                } else {
                    packet.topByte[7] = 1;
                    packet.lowestByte[7] = val;
                }
                 break;
        }
        return packet;
    }

    /**
     * Mirrors encode: delayed types read the whole frame as a long, and the others read
     * lowerByte[7] when status is true and lowestByte[7] when it is false.
     */
    public int decodeValue (boolean status) {
        long val;
        switch (type) {
            case delayed_on:
            case delayed_off:
                val = PacketBits.toLong(frame);
                break;
            default:
                if (status)
                    val = frame.lowerByte[7];
                else
                    val = frame.lowestByte[7];
                break;
        }
        // The narrowing cast keeps only the low 32 bits of a value built by toLong.
        return (int) val;
    }

    /**
     * A rollUp-typed channel always puts val in lowestByte[7] and ignores both flags. Other types
     * give status priority, then rollUp, which sets both top flags and stores val with setByte at
     * position 2.
     */
    public PacketBits encodeRoll (long val, boolean rollUp, boolean status) {
        PacketBits packet = new PacketBits();
        switch (type) {
            case rollUp:
                packet.lowestByte[7] = val;
                break;
            default:
                if (status) {
                    packet.topByte[6] = 1;
                    packet.lowerByte[7] = val;
                } else {
                    if (rollUp) {
                        packet.topByte[6] = 1;
                        packet.topByte[7] = 1;
                        packet.setByte(val, 2);
                    } else {
                        packet.topByte[7] = 1;
                        packet.lowestByte[7] = val;
                    }
                }
                 break;
        }
        return packet;
    }

    /**
     * Mirrors encodeRoll. The rollDown argument selects the lowerByte[7] read that encodeRoll
     * writes when status is true, and rollUp selects the getByte position 2 read.
     */
    public int decodeRoll (boolean rollDown, boolean rollUp) {
        long val;
        switch (type) {
            case rollUp:
                val = frame.lowestByte[7];
                break;
            default:
                if (rollDown) {
                    val = frame.lowerByte[7];
                } else {
                    if (rollUp) {
                        val = PacketBits.getByte(frame, 2);
                    } else {
                        val = frame.lowestByte[7];
                    }
                }
                 break;
        }
        return (int) val;
    }

    /**
     * Colour and whiteBalance channels carry the plain value, demo always sets both flags with val
     * in upperByte[7], and increase/decrease act like the delayed types in encode. Other types
     * give executeFlag priority over convert, and with neither set, val goes through setLong with
     * flag topByte[7].
     */
    public PacketBits encodeSet(long val, boolean delayOnOff, boolean executeFlag, boolean convert) {
        PacketBits packet = new PacketBits();
        switch (type) {
            case red:
            case green:
            case blue:
            case whiteBalance:
                packet.setLong(val);
                break;
            case demo:
                packet.topByte[6] = 1;
                packet.topByte[7] = 1;
                packet.upperByte[7] = val;
                break;
            case increase:
            case decrease:
                if (delayOnOff) {
                    packet.setLong(val);
                    packet.topByte[6] = 1;
                } else {
                    packet.topByte[7] = 1;
                }
                break;
            default:
                if (executeFlag) {
                    packet.topByte[6] = 1;
                    packet.lowerByte[7] = val;
                } else {
                    if (convert) {
                        packet.topByte[6] = 1;
                        packet.topByte[7] = 1;
                        packet.upperByte[7] = val;
                    } else {
                        packet.setLong(val);
                        packet.topByte[7] = 1;
                    }
                }
                break;
        }
        return packet;
    }

    /**
     * Mirrors encodeSet, except that demo has no case here and falls to the flag-driven default
     * branch. With both flags false, the default reads position 4 through getByte; Device uses
     * this call to test a current brightness or colour level.
     */
    public int decodeSet(boolean executeFlag, boolean convert) {
        long val;
        switch (type) {
            case red:
            case green:
            case blue:
            case whiteBalance:
            case increase:
            case decrease:
                val = PacketBits.toLong(frame);
                break;
            default:
                if (executeFlag) {
                    val = frame.lowerByte[7];
                } else {
                    if (convert) {
                        val = frame.upperByte[7];
                    } else {
                        val = PacketBits.getByte(frame, 4);
                    }
                }
                break;
        }
        return (int) val;
    }

    /**
     * Reads a field of an info frame selected by channelType; a temperatures channel answers only
     * temperatureSet and temperatureAct and returns 0 for anything else.
     */
    public int readInfo(ChannelType channelType) {
        long val = 0;
        switch (type) {
            case temperatures:
                // Both temperature readings take the whole frame through toSigned16Bit and differ
                // only in the boolean passed.
                if (channelType == ChannelType.temperatureSet) {
                    val = DataUtils.toSigned16Bit(PacketBits.toLong(frame), true);
                }
                if (channelType == ChannelType.temperatureAct) {
                    val = DataUtils.toSigned16Bit(PacketBits.toLong(frame), false);
                }
                break;
            default:
                switch (channelType) {
                    case battery:
                        val = frame.lowerByte[7];
                        // The battery reading only counts when topByte[0] is 1; otherwise the
                        // result is forced to 1. Example: topByte[0] = 0 and lowerByte[7] = 0
                        // gives 1.
                        if (frame.topByte[0] != 1) {
                            val = 1;
                        }
                        break;
                    case error:
                        val = frame.lowerByte[6];
                        break;
                    case openWindow:
                        val = frame.lowerByte[5];
                        break;
                    case openWindowOffTime:
                        // The two open-window settings both come from upperByte through shiftBits,
                        // with different direction flags and counts.
                        val = PacketBits.shiftBits(frame.upperByte, true, 2);
                        break;
                    case openWindowSensitivity:
                        val = PacketBits.shiftBits(frame.upperByte, false, 6);
                        break;
                    default:
                        val = PacketBits.getByte(frame, 4);
                        break;
                }
                break;
        }
        return (int)val;
    }

    /**
     * Picks the reading from the channel's own type first and only then from channelType. The
     * breaks inside the if blocks leave the whole switch, so the final signed reading is used only
     * when channelType is neither battery nor on.
     */
    public int readStatus(ChannelType channelType) {
        long val = 0;
        switch (type) {
            case on:
                // The on reading is topByte[7], forced to 0 whenever topByte[0] is non-zero.
                val = frame.topByte[7];
                if (frame.topByte[0] != 0) {
                    val = 0;
                }
                break;
            case temperatureIN:
                val = DataUtils.toSigned16Bit(PacketBits.toLong(frame), false);
                break;
            default:
                if (channelType == ChannelType.battery) {
                    val = frame.topByte[7];
                    if (frame.topByte[0] != 1) {
                        val = 1;
                    }
                    break;
                }
                if (channelType == ChannelType.on) {
                    val = frame.topByte[7];
                    if (frame.topByte[0] != 0) {
                        val = 0;
                    }
                    break;
                }
                val = DataUtils.toSigned16Bit(PacketBits.toLong(frame), false);
                break;
        }
        return (int)val;
    }

    /**
     * Unlike readStatus, this switches on the argument rather than the channel's own type. The
     * initial 1 is overwritten on every path.
     */
    public int readState(ChannelType channelType) {
        long val = 1;
        switch (channelType) {
            case on:
                val = frame.topByte[7];
                if (frame.topByte[0] != 0) {
                    val = 0;
                }
                break;
            case battery:
                val = frame.topByte[7];
                if (frame.topByte[0] != 1) {
                    val = 1;
                }
                break;
            default:
                val = DataUtils.toSigned16Bit(PacketBits.toLong(frame), false);
                break;
        }
        return (int)val;
    }

    /**
     * Every listed type falls through to default, so every channel type encodes val with setLong
     * alone and no flag.
     */
    public PacketBits encodeSetValue (long val) {
        PacketBits packet = new PacketBits();
        switch (type) {
            case tamper:
            case battery:
            case sensor:
            case tamperOpenClose:
            case sensorOpenClose:
            case validitySensor:
            case unknown:
            case direction:
            case motor:
            default:
                packet.setLong(val);
                break;
        }
        return  packet;
    }

    /**
     * Maps each sensor reading named by channelType to one fixed element of frame; a battery
     * reading uses the same topByte[0] gate as readAlarm, and any other name reads position 4
     * through getByte.
     */
    public int readSensor(ChannelType channelType) {
        long val;
        switch (channelType) {
            case battery:
                val = frame.topByte[7];
                if (frame.topByte[0] != 1) {
                    val = 1;
                }
                break;
            case tamper:
                val = frame.upperByte[6];
                break;
            case tamperOpenClose:
                val = frame.upperByte[7];
                break;
            case sensor:
                val = frame.lowerByte[6];
                break;
            case sensorOpenClose:
                val = frame.lowerByte[7];
                break;
            case validitySensor:
                val = frame.lowerByte[5];
                break;
            case motor:
                val = frame.topByte[5];
                break;
            case direction:
                val = frame.topByte[6];
                break;
            default:
                val = PacketBits.getByte(frame, 4);
                break;
        }
        return (int)val;
    }

    /**
     * The flag meaning is the reverse of encode: arming sets topByte[7] with val in lowerByte[7],
     * and disarming sets topByte[6] with val in lowestByte[7].
     */
    public PacketBits encodeAlarm (long val, boolean arm) {
        PacketBits packet = new PacketBits();
        switch (type) {
            case alarm:
            default:
                if (arm) {
                    packet.topByte[7] = 1;
                    packet.lowerByte[7] = val;
                } else {
                    packet.topByte[6] = 1;
                    packet.lowestByte[7] = val;
                }
                 break;
        }
        return packet;
    }

    /**
     * Uses the same element layout as encodeAlarm: disarm reads lowerByte[7], and the default
     * reads lowestByte[7], which a disarming encodeAlarm writes.
     */
    public int readAlarm(ChannelType channelType) {
        long val;
        switch (channelType) {
            case battery:
                val = frame.topByte[7];
                if (frame.topByte[0] != 1) {
                    val = 1;
                }
                break;
            case disarm:
                val = frame.lowerByte[7];
                break;
            case alarm:
                val = frame.lowestByte[6];
                break;
            case tamper:
                val = frame.upperByte[7];
                break;
            // Device.sendCommand passes state, which lands here and reads lowestByte[7].
            default:
                val = frame.lowestByte[7];
                break;
        }
        return (int)val;
    }

    @Override
    public String toString() {
        // Throws NullPointerException when type is unset.
        return type.name();
    }

    /**
     * These names serve both as a channel's own type and as the selector passed to the read
     * methods.
     */
    public enum ChannelType {
        unknown, invalid, red, green, blue, brightness,
        on, temperature, switchOnOff, rollUp, rollDown,
        whiteBalance, mainProgram, holiday, correction,
        mode, control, power, state, delayed_off, delayed_on, increase, decrease,
        temperatures, temperatureIN, temperatureOUT, error, battery,
        openWindow, temperatureSet, temperatureAct, alarm, disarm, tamper, tamperOpenClose,
        motor, direction, sensor, sensorOpenClose, validitySensor, demo, openWindowSensitivity, openWindowOffTime,
        openValve
    }
}
