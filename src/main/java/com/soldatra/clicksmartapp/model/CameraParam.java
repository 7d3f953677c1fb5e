/*
 * Describes one controllable parameter of a device, built from its key and a JSON description. The
 * constructor turns the JSON type string into a ParamType and derives a ParamAction from the key
 * and that type. It then fills only the range, step and divisor fields that suit the type and
 * leaves the rest at zero. Instances are Java-serializable and compare equal by key alone.
 */
package com.soldatra.clicksmartapp.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraParam implements Serializable{

    // Fixed, so the CameraParam[] blobs stored in the devices table keep reading back.
    private static final long serialVersionUID = -1060180187507233931L;

    public String key;
    public ParamType paramType;
    public ParamAction action;
    public int maxInt;
    public int minInt;
    public double maxReal;
    public double minReal;
    public double stepReal;
    public int stepInt;

    /**
     * Divisor read from the equation object; it stays 0 for int and real parameters that have no
     * equation.
     */
    public double divide;


    public CameraParam(){}

    public CameraParam(String key, JSONObject jObj) throws JSONException{
        this.key = key;
        // A missing type key makes getString throw JSONException; an unrecognised type gives
        // noParam, for which the switch sets no fields.
        paramType = parseParamType(jObj.getString("type"));
        action = ParamAction.parse(key, paramType);
        switch (paramType){
            case intParam:
                // isNull is also true for an absent key, so missing bounds default to 0..100 with
                // a step of 10. For example, {"type":"int","max":255} gives maxInt 255, minInt 0,
                // stepInt 10 and divide 0.
                maxInt = jObj.isNull("max") ? 100 : jObj.getInt("max");
                minInt = jObj.isNull("min") ? 0 : jObj.getInt("min");
                stepInt = jObj.isNull("step") ? 10 : jObj.getInt("step");
                if(jObj.has("equation"))
                    divide = jObj.getJSONObject("equation").isNull("divide") ? 0 : jObj.getJSONObject("equation").getDouble("divide");
                break;
            case realParam:
                maxReal = jObj.isNull("max") ? 100 : jObj.getDouble("max");
                minReal = jObj.isNull("min") ? 0 : jObj.getDouble("min");
                stepReal = jObj.isNull("step") ? 10 : jObj.getDouble("step");
                if(jObj.has("equation"))
                    divide = jObj.getJSONObject("equation").isNull("divide") ? 0 : jObj.getJSONObject("equation").getDouble("divide");
                break;
            case twos_com:
                // Unlike the int and real cases, twos_com requires an equation object, because
                // getJSONObject throws when it is absent; its divisor defaults to 100.
                divide = jObj.getJSONObject("equation").isNull("divide") ? 100 : jObj.getJSONObject("equation").getDouble("divide");
                break;
        }
    }

    public enum ParamAction implements Serializable{
        on, red, green, blue, brightness, rollUp, notDefined, rollDown, notDefinedInt, notDefinedBool, timeAction, stop, safeon, power,
        requestedTemperatue, openWindowSensitivity, openWindowOffTime, mode, correction, deviceAction, controll, whiteBalance, automat,
        motor, gateStop,gateOpen, gateClose, gateInterpositionOpen, gateInterpositionClose, deactivate, disarm, temperature, temperatureIn, temperatureOut;

        /**
         * Tests run in order and the first match wins, so narrow keys must stay above broad
         * substring tests. For example, "set time" reaches timeAction before the generic "time"
         * test, and the intermediate-position keys are checked before plain "open" and "close".
         * Exact "stop" gives stop, while "gate stop" falls through to gateStop, and "motor stop"
         * meets the motor test first and gives motor. Only the single-letter R, G and B tests
         * ignore case, and pKey must be non-null.
         */
        public static ParamAction parse(String pKey, ParamType pType){
            ParamAction ret;
            if(pKey.equals("on"))
                ret = ParamAction.on;
            else if(pKey.equals("safe on"))
                ret = ParamAction.safeon;
            else if(pKey.equals("brightness") || pKey.equals("A"))
                ret = ParamAction.brightness;
            else if(pKey.equals("red") || pKey.equalsIgnoreCase("R"))
                ret = ParamAction.red;
            else if(pKey.equals("blue") || pKey.equalsIgnoreCase("B"))
                ret = ParamAction.blue;
            else if(pKey.equals("green") || pKey.equalsIgnoreCase("G"))
                ret = ParamAction.green;
            else if(pKey.equals("roll up") || pKey.equals("up"))
                ret = ParamAction.rollUp;
            else if(pKey.equals("roll down") || pKey.equals("down"))
                ret = ParamAction.rollDown;
            else if(pKey.equals("stop"))
                ret = ParamAction.stop;
            else if(pKey.contains("set time") || pKey.contains("set_time") || pKey.equals("set_delayed_on") || pKey.equals("set_delayed_off") || pKey.equals("set_increase") || pKey.equals("set_decrease"))
                ret = ParamAction.timeAction;
            else if(pKey.contains("requested temperature"))
                ret = ParamAction.requestedTemperatue;
            else if(pKey.equals("temperature_in"))
                ret = ParamAction.temperatureIn;
            else if(pKey.equals("temperature_out"))
                ret = ParamAction.temperatureOut;
            else if(pKey.equals("temperature") || pKey.equals("actual_temp"))
                ret = ParamAction.temperature;
            else if(pKey.contains("open window sensitivity") || pKey.contains("sens"))
                ret = ParamAction.openWindowSensitivity;
            else if(pKey.contains("open window off time") || pKey.contains("time"))
                ret = ParamAction.openWindowOffTime;
            else if(pKey.contains("mode"))
                ret = ParamAction.mode;
            else if(pKey.contains("device action"))
                ret = ParamAction.deviceAction;
            else if(pKey.contains("correction"))
                ret = ParamAction.correction;
            else if(pKey.contains("controll") || pKey.contains("control"))
                ret = ParamAction.controll;
            else if(pKey.contains("white balance") || pKey.equals("white"))
                ret = ParamAction.whiteBalance;
            else if(pKey.contains("automat"))
                ret = ParamAction.automat;
            else if(pKey.contains("motor"))
                ret = ParamAction.motor;
            else if(pKey.contains("power"))
                ret = ParamAction.power;
            else if(pKey.contains("stop"))
                ret = ParamAction.gateStop;
            else if(pKey.contains("intermediate position: open"))
                ret = ParamAction.gateInterpositionOpen;
            else if(pKey.contains("intermediate position: close"))
                ret = ParamAction.gateInterpositionClose;
            else if(pKey.contains("open"))
                ret = ParamAction.gateOpen;
            else if(pKey.contains("close"))
                ret = ParamAction.gateClose;
            else if(pKey.contains("deactivate") || pKey.contains("ack"))
                ret = ParamAction.deactivate;
            else if(pKey.contains("disarm"))
                ret = ParamAction.disarm;
            else{
                // Keys that match no test fall back by type: int gives notDefinedInt, bool gives
                // notDefinedBool, and real, twos_com and noParam give notDefined.
                switch (pType){
                    case intParam:
                        ret = ParamAction.notDefinedInt;
                        break;
                    case boolParam:
                        ret = ParamAction.notDefinedBool;
                        break;
                    default:
                        ret = ParamAction.notDefined;
                }
            }
            return ret;
        }
    }

    public enum ParamType{
        noParam, intParam, boolParam, realParam, twos_com;
    }

    private ParamType parseParamType(String pType){
        // Exact, case-sensitive match on "bool", "int", "number" and "twos_com"; anything else,
        // such as "Int", maps to noParam.
        return pType.equals("bool") ?
                ParamType.boolParam :
                pType.equals("int") ?
                        ParamType.intParam :
                        pType.equals("number") ?
                                ParamType.realParam : pType.equals("twos_com") ? ParamType.twos_com
                                :ParamType.noParam;
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at the key and ignores type and ranges; the other object's key must
        // be non-null for the comparison to run.
        return o instanceof CameraParam ? ((CameraParam) o).key.equals(key)
                : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashes the key alone, which keeps it consistent with equals.
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
