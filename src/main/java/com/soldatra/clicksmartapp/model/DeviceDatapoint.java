/*
 * Turns one key/value pair reported by a device into a typed datapoint. The constructor first maps
 * the key to a DataType through parseType, which accepts several spellings per type. It then uses
 * that type to decide how to read the value string: as an on/off flag, a double or an int. The
 * result goes into active, doubleValue or intValue. Types outside those three groups keep only the
 * raw value string.
 */
package com.soldatra.clicksmartapp.model;

import android.util.Log;

import java.io.Serializable;

/**
 * All fields are public; the no-argument constructor leaves every field at its default, including
 * a null type.
 */
public class DeviceDatapoint implements Serializable{
    /**
     * Several wire keys can map to one constant. unknown is the fallback for unrecognised keys,
     * while invalid is set only by the constructor for the key "invalid" and is never returned by
     * parseType.
     */
    public enum DataType {
        correction,
        mode,
        openWindow,
        openValve,
        requestTemperature,
        openWindowSensitivity,
        openWindowOffTime,
        rollDown,
        rollUp,
        on,
        up,
        battery,
        brightness,
        temperatureIn,
        temperatureOut,
        temperature,
        get_temperature,
        set_temperature,
        blue,
        green,
        red,
        demo,
        unknown,
        locked,
        invalid,
        speedFan,
        delay,
        whiteBalance,
        automat,
        combi,
        motor,
        direction,
        doors,
        tamper,
        controll,
        heating,
        cooling,
        power,
        setTime,
        increaseSetTime,
        decreaseSetTime,
        sensor,
        validitySensors,
        error,
        detect,
        disarm,
        alarm,
        plan
    };
    public DataType type;
    public double doubleValue;
    public int intValue;
    public String value;
    public String key;
    /**
     * True when a flag value reads as on, or when a parsed number is above zero; it stays false
     * for types outside the three parsed groups.
     */
    public boolean active = false;
    /**
     * Cleared only when the value string is exactly "null" for a type in one of the three parsed
     * groups.
     */
    public boolean hasValue = true;
    public DeviceDatapoint()
    {

    }
    /**
     * Needs a non-null key. Parse failures from Double.valueOf or Integer.valueOf propagate as
     * NumberFormatException.
     */
    public DeviceDatapoint(String key,String value) {
        // This short-circuits before key and value are stored, so every field except type keeps
        // its default.
        if (key.equals("invalid")) {
            type = DataType.invalid;
            return;
        }
        this.key = key;
        this.value = value;
        type = parseType(key);
        if (type == null) {
            Log.e(getClass().toString(), "Error");
            return;
        }
        // the string "null" marks a datapoint without a value
        switch (type) {
            case delay:
            case automat:
            case motor:
            case error:
            case detect:
            case disarm:
            case alarm:
            case plan:
            case openWindow:
            case on:
            case up:
            case battery:
            case demo:
            case rollUp:
            case rollDown:
            case locked:
            case heating:
            case cooling:
                // Flags accept "0" and "1", and otherwise defer to Boolean.parseBoolean. So "true"
                // in any letter case is on, and any other text, e.g. "yes", is off.
                if (!value.equals("null")) {
                    if (value.equals("0")) {
                        this.active = false;
                    }
                    else if (value.equals("1")) {
                        this.active = true;
                    }
                    else this.active = Boolean.parseBoolean(value);
                }
                else this.hasValue = false;
                break;
            case temperature:
            case temperatureIn:
            case temperatureOut:
            case openValve:
            case requestTemperature:
            case correction:
            case combi:
                // For example, "21.5" gives doubleValue 21.5 and active true, while "0" or a
                // negative number leaves active false. With "null", doubleValue stays 0, so active
                // stays false too.
                if (!value.equals("null")) this.doubleValue = Double.valueOf(value);
                else this.hasValue = false;
                if (this.doubleValue > 0) this.active = true;
                break;
            case openWindowSensitivity:
            case openWindowOffTime:
            case power:
            case setTime:
            case increaseSetTime:
            case decreaseSetTime:
            case speedFan:
            case mode:
            case controll:
            case blue:
            case red:
            case green:
            case brightness:
            case doors:
                // Integer.valueOf rejects decimals, so "3.0" throws here. "3" gives intValue 3 and
                // active true.
                if (!value.equals("null")) this.intValue = Integer.valueOf(value);
                else this.hasValue = false;
                if (this.intValue > 0) this.active = true;
                break;

        }

    }
    /**
     * Matches the key exactly and case-sensitively against known spellings, e.g. "t_act" and
     * "actual_temp" both give temperature. No two checks share a spelling, so their order does not
     * change the result. Anything unmatched yields unknown, never null.
     */
    public static DataType parseType(String key) {
        if (key.equals("on") || key.equals("rele")) return DataType.on;
        if (key.equals("battery") || key.equals("baterry")) return DataType.battery;
        if (key.equals("brightness")) return DataType.brightness;
        if (key.equals("temperature OUT") || key.equals("temperature_out")) return DataType.temperatureOut;
        if (key.equals("temperature") || key.equals("t_act") || key.equals("actual_temp")) return DataType.temperature;
        if (key.equals("temperature IN") || key.equals("temperature_in")) return DataType.temperatureIn;
        if (key.equals("blue")) return DataType.blue;
        if (key.equals("green")) return DataType.green;
        if (key.equals("red")) return DataType.red;
        if (key.equals("demo")) return DataType.demo;
        // The plain key "up" maps to rollUp, not to DataType.up.
        if (key.equals("roll up") || key.equals("up")) return DataType.rollUp;
        if (key.equals("roll down") || key.equals("down")) return DataType.rollDown;
        if (key.equals("open window") || key.equals("open_window")) return DataType.openWindow;
        if (key.equals("open valve") || key.equals("open_valve")) return DataType.openValve;
        if (key.equals("requested temperature") || key.equals("t_set")) return DataType.requestTemperature;
        if (key.equals("open window sensitivity") || key.equals("sens")) return DataType.openWindowSensitivity;
        if (key.equals("open window off time") || key.equals("time")) return DataType.openWindowOffTime;
        if (key.equals("mode")) return DataType.mode;
        if (key.equals("controll")) return DataType.controll;
        if (key.equals("correction")) return DataType.correction;
        if (key.equals("locked")) return DataType.locked;
        if (key.equals("heating")) return DataType.heating;
        if (key.equals("cooling")) return DataType.cooling;
        if (key.equals("get temperature")) return DataType.get_temperature;
        if (key.equals("set temperature")) return DataType.set_temperature;
        if (key.equals("speed fan")) return DataType.speedFan;
        if (key.equals("delay")) return DataType.delay;
        if (key.equals("white balance") || key.equals("white")) return DataType.whiteBalance;
        if (key.equals("automat")) return DataType.automat;
        if (key.equals("combi")) return DataType.combi;
        if (key.equals("motor")) return DataType.motor;
        if (key.equals("direction")) return DataType.direction;
        if (key.equals("doors")) return DataType.doors;
        if (key.equals("tamper")) return DataType.tamper;
        if (key.equals("power")) return DataType.power;
        if (key.equals("set time") || key.equals("set_time")) return DataType.setTime;
        if (key.equals("increase: set time") || key.equals("increase")) return DataType.increaseSetTime;
        if (key.equals("decrease: set time") || key.equals("decrease")) return DataType.decreaseSetTime;
        if (key.equals("sensor")) return DataType.sensor;
        if (key.equals("validity sensors")) return DataType.validitySensors;
        if (key.equals("error")) return DataType.error;
        // water, contact, magnet and motion all collapse into detect, so the constructor reads
        // their values as on/off flags.
        if (key.equals("water")) return DataType.detect;
        if (key.equals("detect") || key.equals("contact") || key.equals("magnet") || key.equals("motion")) return DataType.detect;
        if (key.equals("disarm") || key.equals("disarmed")) return DataType.disarm;
        if (key.equals("alarm")) return DataType.alarm;
        if (key.equals("plan")) return DataType.plan;

        return DataType.unknown;
    }
    /**
     * Returns the enum name, so a datapoint built with the no-argument constructor must be given a
     * type before this is called.
     */
    @Override
    public String toString() {
        return type.name();
    }
}
