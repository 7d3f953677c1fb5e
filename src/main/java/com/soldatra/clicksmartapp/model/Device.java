/*
 * Serializable snapshot of one remote device: its key and type, current channels, previous values
 * in outputs, and control registers. sendCommand turns a tap or an explicit value into an encoded
 * command. It finds the needed channel with getChannel and its register with getRegister, derives
 * the value through Channel's encode and decode pairs, and sends it through
 * CloudRpcClient.INSTANCE, either as one register/value pair or, for rgba and white_led, as a list
 * of pairs. isBatteryOk and getControlType classify the device first by deviceType and then by
 * which channel types are present, testing in a fixed order.
 */
package com.soldatra.clicksmartapp.model;

import com.soldatra.clicksmartapp.network.CloudRpcClient;
import com.soldatra.clicksmartapp.provider.RoomDeviceTable;

import java.io.Serializable;

/*
    This class contains temporal receiving device type with proper information.
 */

public class Device implements Serializable {
    public String deviceKey;
    public String name;
    public String description; // device description
    public String address;
    public int order;
    public DeviceType deviceType;
    /**
     * Current channels, searched by getChannel; the search stops at the first null element.
     */
    public Channel[] channels;
    /**
     * Earlier channel values; sendCommand reads brightness from here to restore a previous level
     * when switching on.
     */
    public Channel[] outputs;
    /**
     * Registers whose value identifies the target of a command; a value of -1 means no single
     * command is sent.
     */
    public ControlState[] registers;
    /**
     * sendCommand does nothing when this is true.
     */
    public boolean disabled = false;
    public boolean pending = false;
    public Device2.DeviceIcon schedule;
    public long startTime;

    // Send command to outer device.
    public static void sendCommand(Device device, boolean execute, long value) {
        // heat_cool_area and tsensor devices, and disabled ones, produce no command; most other
        // types toggle their current state, and execute with a non-negative value sends that value
        // instead.
        if (device.deviceType == Device.DeviceType.heat_cool_area || device.deviceType == Device.DeviceType.tsensor){

        }else if (device.disabled) {

        }else {
            // These stay null and -1 for types without a case below, such as gate and notDefined,
            // so the final check sends nothing.
            ControlState controlState = null;
            long controlValue = -1;
            switch (device.deviceType) {
                case msensor:
                case fsensor:
                case magnetic_detector: {
                    Channel alarm = device.getChannel(Channel.ChannelType.state);
                    controlState = device.getRegister(ControlState.ControlKind.state);
                    if (alarm == null || controlState == null || !alarm.enabled) {
                        return;
                    }
                    // Toggle through the alarm layout: readAlarm(state) reads lowestByte[7], and
                    // encodeAlarm with arm false writes lowestByte[7]. Example: a stored 1 makes
                    // the command value 0.
                    controlValue = PacketBits.toLong(alarm.encodeAlarm(alarm.readAlarm(Channel.ChannelType.state) > 0 ? 0 : 1, false));
                }
                break;
                case switchOnOff: {
                    Channel onOff = device.getChannel(Channel.ChannelType.on);
                    controlState = device.getRegister(ControlState.ControlKind.on);
                    if (onOff == null || controlState == null || !onOff.enabled) {
                        return;
                    }
                    // The default toggle reads lowestByte[7] via decodeValue(false) and writes the
                    // opposite under flag topByte[7].
                    controlValue = PacketBits.toLong(onOff.encode(onOff.decodeValue(false) > 0 ? 0 : 1, false, false));
                    if (execute) {
                        // Execute switches to the status layout; with a negative value it flips
                        // based on isActive. Example: value -1 and lowerByte[7] = 1 gives 0.
                        controlValue = PacketBits.toLong(onOff.encode(value >= 0 ? value : (onOff.isActive() ? 0 : 1), false, true));
                    }
                }
                break;
                case dimmer: {
                    Channel brightness = device.getChannel(Channel.ChannelType.brightness);
                    controlState = device.getRegister(ControlState.ControlKind.brightness);
                    if (brightness == null || controlState == null || !brightness.enabled) {
                        return;
                    }
                    // A non-zero level switches the dimmer off, calling updateOldStates first; a
                    // zero level switches it on at 100 unless outputs holds a usable earlier
                    // level.
                    if (brightness.decodeSet(false, false) > 0) {
                        controlValue = PacketBits.toLong(brightness.encodeSet(0, false, false, false));
                        RoomDeviceTable.updateOldStates(device);
                    } else {
                        controlValue = PacketBits.toLong(brightness.encodeSet(100, false, false, false));
                        // Try to get old value from outputs
                        Channel oldBrightness = device.getOutput(Channel.ChannelType.brightness);
                        if (oldBrightness != null) {
                            int oldState = oldBrightness.decodeSet(false, false);
                            // Only a non-zero level no higher than 0xff replaces the default 100.
                            if (oldState != 0 && oldState <= 0xff) {
                                controlValue = PacketBits.toLong(oldBrightness.encodeSet(oldState, false, false, false));
                            }
                        }
                    }
                    if (execute) {
                        // This is the same lookup as brightness above, so it is already known to
                        // be non-null.
                        Channel dimm = device.getChannel(Channel.ChannelType.brightness);
                        controlValue = PacketBits.toLong(dimm.encodeSet(value >= 0 ? value : (dimm.isActive() ? 0 : 1), false, true, false));
                    }
                }
                break;
                case rf_blinds: {
                    // onOff is the rollUp channel and control is the rollDown channel; all four
                    // lookups must succeed, but only onOff's enabled flag is checked.
                    Channel onOff = device.getChannel(Channel.ChannelType.rollUp);
                    Channel control = device.getChannel(Channel.ChannelType.rollDown);
                    ControlState upState = device.getRegister(ControlState.ControlKind.rollUp);
                    ControlState downState = device.getRegister(ControlState.ControlKind.rollDown);
                    if (onOff == null || control == null || upState == null || downState == null || !onOff.enabled) {
                        return;
                    }
                    // The rollUp channel's lowestByte[7] only chooses the register; both branches
                    // send the same encodeRoll(1) packet, with flag topByte[7] and 1 in
                    // lowestByte[7].
                    if (onOff.decodeRoll(false, false) == 0) {
                        controlState = upState;
                        controlValue = PacketBits.toLong(control.encodeRoll(1, false, false));
                    } else {
                        controlState = downState;
                        controlValue = PacketBits.toLong(control.encodeRoll(1, false, false));
                    }
                    // Execute always targets the rollDown register, using the status layout
                    // (topByte[6] plus lowerByte[7]).
                    if (execute) {
                        long rollValue = value >= 0 ? value : (control.isActive() ? 0 : 1);
                        controlState = downState;
                        controlValue = PacketBits.toLong(control.encodeRoll(rollValue, false, true));
                    }
                }
                break;
                case rgba: {
                    long powerVal;
                    Channel dimm = device.getChannel(Channel.ChannelType.brightness);
                    ControlState dimmState = device.getRegister(ControlState.ControlKind.brightness);
                    if (dimm == null || dimmState == null) {
                        return;
                    }
                    Channel red = device.getChannel(Channel.ChannelType.red);
                    ControlState redState = device.getRegister(ControlState.ControlKind.red);
                    Channel green = device.getChannel(Channel.ChannelType.green);
                    ControlState greenState = device.getRegister(ControlState.ControlKind.green);
                    Channel blue = device.getChannel(Channel.ChannelType.blue);
                    ControlState blueState = device.getRegister(ControlState.ControlKind.blue);
                    if (red == null
                            || redState == null
                            || green == null
                            || greenState == null
                            || blue == null
                            || blueState == null) {
                        return;
                    }
                    // The command goes ahead when at least one of the four channels is enabled.
                    if (!dimm.enabled && !red.enabled && !green.enabled && !blue.enabled)
                        return;
                    // Same on/off choice as dimmer, but switching on defaults to 0xff instead of
                    // 100.
                    if (dimm.decodeSet(false, false) > 0) {
                        powerVal = PacketBits.toLong(dimm.encodeSet(0, false, false, false));
                        RoomDeviceTable.updateOldStates(device);
                    } else {
                        powerVal = PacketBits.toLong(dimm.encodeSet(0xff, false, false, false));
                        Channel oldDimm = device.getOutput(Channel.ChannelType.brightness);
                        if (oldDimm != null) {
                            int oldDimState = oldDimm.decodeSet(false, false);
                            if (oldDimState != 0 && oldDimState <= 0xff) {
                                powerVal = PacketBits.toLong(oldDimm.encodeSet(oldDimState, false, false, false));
                            }
                        }
                    }
                    if (execute) {
                        Channel dimmer = device.getChannel(Channel.ChannelType.brightness);
                        powerVal = PacketBits.toLong(dimmer.encodeSet(value >= 0 ? value : (dimmer.isActive() ? 0 : 1), false, true, false));
                    }
                    // Only when no colour is set at all, every colour goes to full.
                    if (red.decodeSet(false, false) == 0 || red.decodeSet(false, false) > 0xff) {
                        if (green.decodeSet(false, false) == 0 || green.decodeSet(false, false) > 0xff) {
                            if (blue.decodeSet(false, false) == 0 || blue.decodeSet(false, false) > 0xff) {
                                // The results are stored in each channel's value field, so the
                                // change stays on the device object and is what the states array
                                // below sends.
                                red.value = PacketBits.toLong(red.encodeSet(0xff, false, false, false));
                                green.value = PacketBits.toLong(green.encodeSet(0xff, false, false, false));
                                blue.value = PacketBits.toLong(blue.encodeSet(0xff, false, false, false));
                            }
                        }
                    }
                    // Pairs of register value followed by channel value, in the order red, green,
                    // blue, brightness; brightness carries the computed powerVal rather than
                    // dimm.value.
                    long[] states = new long[] {
                                    redState.value, red.value,
                                    greenState.value, green.value,
                                    blueState.value, blue.value,
                                    dimmState.value, powerVal
                            };
                    CloudRpcClient.INSTANCE.sendDoActionStates(1, device.deviceKey, device.deviceType.getName(), states, null, null);
                    // Returns here, so the single sendDoAction at the end is never reached for
                    // rgba.
                    return;
                }
                case white_led: {
                    long powerVal;
                    Channel dimm = device.getChannel(Channel.ChannelType.brightness);
                    ControlState dimmState = device.getRegister(ControlState.ControlKind.brightness);
                    if (dimm == null || dimmState == null) {
                        return;
                    }
                    Channel white = device.getChannel(Channel.ChannelType.whiteBalance);
                    ControlState whiteState = device.getRegister(ControlState.ControlKind.whiteBalance);
                    if (white == null || whiteState == null) {
                        return;
                    }
                    if (!dimm.enabled && !white.enabled)
                        return;
                    if (dimm.decodeSet(false, false) > 0) {
                        powerVal = PacketBits.toLong(dimm.encodeSet(0, false, false, false));
                        RoomDeviceTable.updateOldStates(device);
                    } else {
                        powerVal = PacketBits.toLong(dimm.encodeSet(0xff, false, false, false));
                        Channel oldDimm = device.getOutput(Channel.ChannelType.brightness);
                        if (oldDimm != null) {
                            int oldDimState = oldDimm.decodeSet(false, false);
                            if (oldDimState != 0 && oldDimState <= 0xff) {
                                powerVal = PacketBits.toLong(oldDimm.encodeSet(oldDimState, false, false, false));
                            }
                        }
                    }
                    if (execute) {
                        Channel dimmer = device.getChannel(Channel.ChannelType.brightness);
                        powerVal = PacketBits.toLong(dimmer.encodeSet(value >= 0 ? value : (dimmer.isActive() ? 0 : 1), false, true, false));
                    }
                    // Clamps the stored white balance to 10..255 in place before sending. Example:
                    // 3 becomes 10 and 300 becomes 255.
                    if (white.value < 10) {
                        white.value = 10;
                    }
                    if (white.value > 255) {
                        white.value = 255;
                    }
                    long[] states = new long[] {
                                    whiteState.value, white.value,
                                    dimmState.value, powerVal
                            };
                    CloudRpcClient.INSTANCE.sendDoActionStates(1, device.deviceKey, device.deviceType.getName(), states, null, null);
                    return;
                }
            }
            // Only switchOnOff, dimmer, rf_blinds and the detector types reach this point with a
            // register set.
            if (controlState != null && controlState.value != -1) {
                CloudRpcClient.INSTANCE.sendDoAction(1, device.deviceKey, controlState.value, controlValue, null, null);
            }
        }
    }

    // Send values to outer device.
    public static void sendValues(Device device, long[] values, int state, long value) {
        // A non-null values array takes priority and goes out as one states call; otherwise a
        // single pair is sent unless state is -1.
        if (values != null) {
            CloudRpcClient.INSTANCE.sendDoActionStates(1, device.deviceKey, device.deviceType.getName(), values, null, null);
        } else {
            if (state != -1) {
                CloudRpcClient.INSTANCE.sendDoAction(1, device.deviceKey, state, value, null, null);
            }
        }
    }

    public Channel getChannel(Channel.ChannelType type) {
        return findChannel(type, channels);
    }

    public Channel getOutput(Channel.ChannelType type) {
        return findChannel(type, outputs);
    }

    /**
     * Returns the first element whose type matches, or null for a null array, no match, or a match
     * placed after a null element.
     */
    private Channel findChannel(Channel.ChannelType type, Channel[] array) {
        Channel channel = null;
        if (array != null ) {
            for (Channel el : array) {
                if (el == null) {
                    break;
                }
                if (el.type == type) {
                    channel = el;
                    break;
                }
            }
        }
        return channel;
    }

    public ControlState getRegister(ControlState.ControlKind kind) {
        return findRegister(kind, registers);
    }

    /**
     * Same search as findChannel over registers, matching on kind.
     */
    private ControlState findRegister(ControlState.ControlKind kind, ControlState[] array) {
        ControlState control = null;
        if (array != null ) {
            for (ControlState el : array) {
                if (el == null) {
                    break;
                }
                if (el.kind == kind) {
                    control = el;
                    break;
                }
            }
        }
        return control;
    }

    /**
     * A device counts as a sensor by its type, or by having any of the three temperature channel
     * types.
     */
    public boolean isSensor() {
        return (deviceType == DeviceType.magnetic_detector
                || deviceType == DeviceType.msensor
                || deviceType == DeviceType.fsensor
                || deviceType == DeviceType.gate
                || getChannel(Channel.ChannelType.temperatures) != null
                || getChannel(Channel.ChannelType.temperatureIN) != null
                || getChannel(Channel.ChannelType.temperature) != null);
    }

    /**
     * The battery is reported OK only when the selected read returns 0, which needs topByte[0] = 1
     * and a zero battery element. The branch is chosen by device type, then by which temperature
     * channel exists, and a device matching none of them is reported not OK.
     */
    public boolean isBatteryOk() {
        boolean ok = true;
        if (deviceType == DeviceType.magnetic_detector ||
                deviceType == DeviceType.msensor ||
                deviceType == DeviceType.fsensor) {
            if (getChannel(Channel.ChannelType.state).readAlarm(Channel.ChannelType.battery) != 0) {
                ok = false;
            }
        } else
        if (deviceType == DeviceType.gate) {
            if (getChannel(Channel.ChannelType.state).readSensor(Channel.ChannelType.battery) != 0) {
                ok = false;
            }
        } else
        if (getChannel(Channel.ChannelType.temperatures) != null) {
            if (getChannel(Channel.ChannelType.state).readInfo(Channel.ChannelType.battery) != 0) {
                ok = false;
            }
        }else
        if (getChannel(Channel.ChannelType.temperatureIN) != null) {
            // This branch tests for temperatureIN but reads the battery from the temperatureOUT
            // channel; that channel's default case in readStatus handles battery.
            if (getChannel(Channel.ChannelType.temperatureOUT).readStatus(Channel.ChannelType.battery) != 0) {
                ok = false;
            }
        }else
        if (getChannel(Channel.ChannelType.temperature) != null) {
            if (getChannel(Channel.ChannelType.temperature).readState(Channel.ChannelType.battery) != 0) {
                ok = false;
            }
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Checks run in a fixed order and the first match wins. A device with both on and brightness
     * channels is bool, and brightness with whiteBalance is white before the red test for rgb is
     * reached.
     */
    public static ControlType getControlType(Device item) {
        if (item.deviceType == Device.DeviceType.magnetic_detector ||
                item.deviceType == Device.DeviceType.msensor ||
                item.deviceType == Device.DeviceType.fsensor) {
            return ControlType.detector;
        } else
        if (item.deviceType == Device.DeviceType.gate) {
            return ControlType.gate;
        } else
        if (item.getChannel(Channel.ChannelType.invalid) != null) {
            return ControlType.invalid;
        } else
        if (item.getChannel(Channel.ChannelType.on) != null) {
            return ControlType.bool;
        } else
        if (item.getChannel(Channel.ChannelType.rollUp) != null) {
            return ControlType.shutters;
        } else
        if (item.getChannel(Channel.ChannelType.brightness) != null && item.getChannel(Channel.ChannelType.whiteBalance) != null) {
            return ControlType.white;
        } else
        if (item.getChannel(Channel.ChannelType.brightness) != null && item.getChannel(Channel.ChannelType.red) != null) {
            return ControlType.rgb;
        } else
        if (item.getChannel(Channel.ChannelType.brightness) != null) {
            return ControlType.integer;
        } else
        if (item.getChannel(Channel.ChannelType.power) != null) {
            return ControlType.heatCollArea;
        } else
        if (item.getChannel(Channel.ChannelType.temperatures) != null) {
            return ControlType.heatThermoVentil;
        } else
        if (item.getChannel(Channel.ChannelType.temperature) != null) {
            return ControlType.heatReal;
        } else
        if (item.getChannel(Channel.ChannelType.temperatureIN) != null) {
            return ControlType.heatTwoTemp;
        }
        return ControlType.noAction;
    }

    public enum ControlType {
        rgb, shutters, noAction, integer, bool, invalid, heatThermoVentil, heatCollArea,
        heatReal, heatTwoTemp, tv, white, gate, safeon, detector
    }

    /**
     * Each constant carries the name used when sending commands; switchOnOff's name is "switch".
     */
    public enum DeviceType {
        notDefined("notDefined"), tsensor("tsensor"), dimmer("dimmer"), rgba("rgba"),
        white_led("white_led"), rf_blinds("rf_blinds"), switchOnOff("switch"),
        heat_cool_area("heat_cool_area"), magnetic_detector("magnetic_detector"), msensor("msensor"),
        fsensor("fsensor"), gate("gate");

        private String name;

        DeviceType(String name) {
            this.name = name;
        }

        /**
         * Enum constants are shared singletons, so this changes the name for every user of the
         * constant, and fromName then matches the new name.
         */
        public DeviceType withName(String name) {
            this.name = name;
            return this;
        }

        public String getName() {
            return name;
        }

        /**
         * Compares against each constant's current name; a null or unmatched name yields
         * notDefined.
         */
        public static DeviceType fromName(String name) {
            for (DeviceType type : DeviceType.values()) {
                if (type.getName().equals(name)) {
                    return type;
                }
            }
            // Unknown names map to notDefined.
            return notDefined;
        }
    }
}
