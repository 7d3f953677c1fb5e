/*
 * Turns a limits JSON object into flat PrefsStore entries and reads them back through typed
 * getters. parseLimits passes each recognised top-level key to a private parser. That parser
 * writes ints or floats under keys joined from the section and field names, and unknown keys are
 * skipped. storeDefaultLimits seeds seven of the same integer keys. Calling it before parseLimits
 * therefore leaves a default only where the JSON lacks that section.
 */
package com.soldatra.clicksmartapp.common;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/*
    Class for device limits.
*/
public class DeviceLimits {


    public static final Double defaultMinValue = 10.0;
    public static final Double defaultMaxValue = 40.0;



    /**
     * Keys must match exactly, including the combined "RFSTI-11, RFTI-10B" key. A recognised key
     * whose value is not an object, or a section missing a required field, throws JSONException
     * and ends the loop. Sections handled before that stay stored, and org.json gives no fixed key
     * order.
     */
    public static void parseLimits(JSONObject json) throws JSONException{
        Iterator<?> keys = json.keys();
        while( keys.hasNext() ){
            String key = (String)keys.next();

            if (key.equals("heatcoolarea")) {
                JSONObject heatCoolAreaJsonObject = json.getJSONObject(key);
                parseHeatCoolArea(heatCoolAreaJsonObject);
            }
            else if (key.equals("camera")) {
                JSONObject cameraJsonObject = json.getJSONObject(key);
                parseCamera(cameraJsonObject);
            }
            else if (key.equals("timeschedule")) {
                JSONObject timeScheduleJsonObject = json.getJSONObject(key);
                parseTimeSchedule(timeScheduleJsonObject);
            }
            else if (key.equals("schedules")) {
                JSONObject schedulesJsonObject = json.getJSONObject(key);
                parseSchedules(schedulesJsonObject);
            }
            else if (key.equals("central sources")) {
                JSONObject centralSourcesJsonObject = json.getJSONObject(key);
                parseCentralSources(centralSourcesJsonObject);
            }
            else if (key.equals("automat")) {
                JSONObject automatJsonObject = json.getJSONObject(key);
                parseAutomat(automatJsonObject);
            }
            else if (key.equals("actors")) {
                JSONObject actorsJsonObject = json.getJSONObject(key);
                parseActors(actorsJsonObject);
            }
            else if (key.equals("RFTC-10G")) {
                JSONObject rftc10gJsonObject = json.getJSONObject(key);
                parseRftc10g(rftc10gJsonObject);
            }
            else if (key.equals("RFSTI-11, RFTI-10B")) {
                JSONObject rfstiRftiJsonObject = json.getJSONObject(key);
                parseRfsti(rfstiRftiJsonObject);
            }
            else if (key.equals("RFATV")) {
                JSONObject rfatvJsonObject = json.getJSONObject(key);
                parseRfatv(rfatvJsonObject);
            }
        }
    }

    /**
     * Writes fixed defaults for automat, actors, time interval and schedule counts only. Sources,
     * camera, heating and cooling device counts and every float limit get no default here.
     */
    public static void storeDefaultLimits() {
        PrefsStore.INSTANCE.setInteger("automat_schedules_max", 10);
        PrefsStore.INSTANCE.setInteger("automat_devices_max", 10);
        PrefsStore.INSTANCE.setInteger("actors_max", 40);
        PrefsStore.INSTANCE.setInteger("actors_extreme", 70);
        PrefsStore.INSTANCE.setInteger("time_intervalmax_count", 8);
        PrefsStore.INSTANCE.setInteger("schedules_max", 16);
        PrefsStore.INSTANCE.setInteger("schedules_interval_max", 8);
    }

    /**
     * The heating devices and cooling devices objects and their max counts are required. The
     * temperature offset and its step are optional, and when they are absent the values stored
     * earlier are kept.
     */
    private static void parseHeatCoolArea(JSONObject heatCoolArea) throws JSONException{

        JSONObject heatingDevices = heatCoolArea.getJSONObject("heating devices");
        PrefsStore.INSTANCE.setInteger("heat_cool_areaheating_devicesmax_count", heatingDevices.getInt("max count"));
        JSONObject coolingDevices = heatCoolArea.getJSONObject("cooling devices");
        PrefsStore.INSTANCE.setInteger("heat_cool_areacooling_devicesmax_count", coolingDevices.getInt("max count"));
        if (heatCoolArea.has("temperature offset")) {
            JSONObject temperatureOffset = heatCoolArea.getJSONObject("temperature offset");
            // getDouble values are narrowed to float, so a value such as 0.1 is stored as the
            // nearest float.
            PrefsStore.INSTANCE.setFloat("heat_cool_areatemperature_offsetmax", (float) temperatureOffset.getDouble("max"));
            PrefsStore.INSTANCE.setFloat("heat_cool_areatemperature_offsetmin", (float) temperatureOffset.getDouble("min"));
            if (temperatureOffset.has("step")) {
                PrefsStore.INSTANCE.setFloat("heat_cool_areatemperature_offsetstep", (float) temperatureOffset.getDouble("step"));
            }
        }


    }
    /**
     * These are read from the timeschedule section but stored under heat_cool_area keys, which is
     * where getHysteresisMax and getTemperatureMax read them. All three sub-objects are required.
     */
    private static void parseTimeSchedule(JSONObject timeSchedule) throws JSONException{
        JSONObject hysteresis = timeSchedule.getJSONObject("hysteresis");
        PrefsStore.INSTANCE.setFloat("heat_cool_areahysteresismax", (float)hysteresis.getDouble("max"));
        PrefsStore.INSTANCE.setFloat("heat_cool_areahysteresismin", (float)hysteresis.getDouble("min"));

        JSONObject modeTemperature = timeSchedule.getJSONObject("mode temperature");
        PrefsStore.INSTANCE.setFloat("heat_cool_areatemperaturemax", (float)modeTemperature.getDouble("max"));
        PrefsStore.INSTANCE.setFloat("heat_cool_areatemperaturemin", (float)modeTemperature.getDouble("min"));

        JSONObject timeInterval = timeSchedule.getJSONObject("time interval");
        PrefsStore.INSTANCE.setInteger("time_intervalmax_count", timeInterval.getInt("max count"));

    }
    private static void parseCamera(JSONObject camera) throws JSONException{
        PrefsStore.INSTANCE.setInteger("cameramax_count", camera.getInt("max count"));
    }
    /**
     * The top-level max count and the nested interval max count are both required. They replace
     * the defaults of 16 and 8.
     */
    private static void parseSchedules(JSONObject schedule) throws JSONException{
        PrefsStore.INSTANCE.setInteger("schedules_max", schedule.getInt("max count"));
        JSONObject interval = schedule.getJSONObject("interval");
        PrefsStore.INSTANCE.setInteger("schedules_interval_max", interval.getInt("max count"));
    }
    /**
     * storeDefaultLimits writes no default for sources_max, so getSourcesMax reflects a stored
     * value only after this section has been parsed.
     */
    private static void parseCentralSources(JSONObject sources) throws JSONException{
        PrefsStore.INSTANCE.setInteger("sources_max", sources.getInt("max count"));


    }
    /**
     * Both sub-objects are required. They replace the automat defaults of 10 and 10.
     */
    private static void parseAutomat(JSONObject automat) throws JSONException{
        JSONObject schedules = automat.getJSONObject("schedules");
        PrefsStore.INSTANCE.setInteger("automat_schedules_max", schedules.getInt("max count"));
        JSONObject devices = automat.getJSONObject("devices");
        PrefsStore.INSTANCE.setInteger("automat_devices_max", devices.getInt("max count"));


    }
    /**
     * Both counts are required. They replace the defaults of 40 and 70.
     */
    private static void parseActors(JSONObject actors) throws JSONException{
        PrefsStore.INSTANCE.setInteger("actors_max", (int)actors.getInt("max count"));
        PrefsStore.INSTANCE.setInteger("actors_extreme", (int)actors.getInt("extreme count"));

    }
    /**
     * Unlike the heat-cool offset, max, min and step are all required here. The same holds in
     * parseRfsti and parseRfatv.
     */
    private static void parseRftc10g(JSONObject rftc10g) throws JSONException{
        JSONObject temperatureOffset = rftc10g.getJSONObject("temperature offset");
        PrefsStore.INSTANCE.setFloat("rftc_max", (float)temperatureOffset.getDouble("max"));
        PrefsStore.INSTANCE.setFloat("rftc_min", (float) temperatureOffset.getDouble("min"));
        PrefsStore.INSTANCE.setFloat("rftc_step", (float)temperatureOffset.getDouble("step"));
    }
    private static void parseRfsti(JSONObject rfsti) throws JSONException{
        JSONObject temperatureOffset = rfsti.getJSONObject("temperature offset");
        PrefsStore.INSTANCE.setFloat("rfsti_rfti_max", (float)temperatureOffset.getDouble("max"));
        PrefsStore.INSTANCE.setFloat("rfsti_rfti_min", (float) temperatureOffset.getDouble("min"));
        PrefsStore.INSTANCE.setFloat("rfsti_rfti_step", (float)temperatureOffset.getDouble("step"));

    }
    private static void parseRfatv(JSONObject rfatv) throws JSONException{
        JSONObject temperatureOffset = rfatv.getJSONObject("temperature offset");
        PrefsStore.INSTANCE.setFloat("rfatv_max", (float)temperatureOffset.getDouble("max"));
        PrefsStore.INSTANCE.setFloat("rfatv_min", (float) temperatureOffset.getDouble("min"));
        PrefsStore.INSTANCE.setFloat("rfatv_step", (float)temperatureOffset.getDouble("step"));
    }



    /*
        Heat cool area
     */
    public static float getHeatCoolOffsetMax() { return PrefsStore.INSTANCE.getFloat("heat_cool_areatemperature_offsetmax");}
    /**
     * Each getter reads the key its parser writes. For a key never written, it returns whatever
     * PrefsStore gives for a missing key.
     */
    public static float getHeatCoolOffsetMin() { return PrefsStore.INSTANCE.getFloat("heat_cool_areatemperature_offsetmin");}
    public static float getHysteresisMax() { return PrefsStore.INSTANCE.getFloat("heat_cool_areahysteresismax");}
    public static float getHysteresisMin() { return PrefsStore.INSTANCE.getFloat("heat_cool_areahysteresismin");}
    public static float getTemperatureMax() { return PrefsStore.INSTANCE.getFloat("heat_cool_areatemperaturemax");}
    public static float getTemperatureMin() { return PrefsStore.INSTANCE.getFloat("heat_cool_areatemperaturemin");}
    /**
     * Holds the value from storeDefaultLimits or from the time interval in the timeschedule
     * section, whichever ran last.
     */
    public static int getTimeIntervalMaxCount() { return PrefsStore.INSTANCE.getInteger("time_intervalmax_count");}
    public static int getHeatingDevicesMaxCount() { return PrefsStore.INSTANCE.getInteger("heat_cool_areaheating_devicesmax_count");}
    public static int getCoolingDevicesMaxCount() { return PrefsStore.INSTANCE.getInteger("heat_cool_areacooling_devicesmax_count");}

    /*
        Schedules
     */
    public static int getSchedulesMax() { return PrefsStore.INSTANCE.getInteger("schedules_max");}
    public static int getSchedulesIntervalMax() { return PrefsStore.INSTANCE.getInteger("schedules_interval_max");}

    /*
        Sources
     */
    public static int getSourcesMax() { return PrefsStore.INSTANCE.getInteger("sources_max");}

    /*
        Automat
     */
    public static int getAutomatSchedulesMax() { return PrefsStore.INSTANCE.getInteger("automat_schedules_max");}
    public static int getAutomatDevicesMax() { return PrefsStore.INSTANCE.getInteger("automat_devices_max");}

    /*
        actors
     */
    public static int getActorsMax() { return PrefsStore.INSTANCE.getInteger("actors_max");}
    public static int getActorsExtreme() { return PrefsStore.INSTANCE.getInteger("actors_extreme");}

}
