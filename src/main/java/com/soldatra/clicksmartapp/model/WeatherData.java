/*
 * Holds one weather reading and fills it from a JSON response whose "source" field selects which
 * set of keys is read. Only the fields for that source are written and the rest keep their values.
 * parseResponse never sets time, code, title, description or iconName.
 */
package com.soldatra.clicksmartapp.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherData implements Serializable {
    public String source; //giom 3000 or api.openweathermap.org
    public double temperature;
    public double pressure;
    public int humidity; //openweathermap
    public double relativeHumidity; //giom 3000
    public double absoluteHumidity; //giom 3000
    public double windSpeed;
    public double windChill; //giom 3000
    public int windDirection; //giom 3000
    public int windGust; //giom 3000
    public int sunrise; //openweathermap
    public int sunset; //openweathermap
    public double windDegrees; //openweathermap
    public String weather; //openweathermap
    public String coord; //openweathermap
    public String cityName; //openweathermap
    public String country; //openweathermap
    public String time;
    public int code;
    public String title;
    public String description;
    public String iconName;
    public double systemTemperature; //giom 3000

    public WeatherData(){}
    /**
     * A response without "source", or with a source other than the two handled strings, changes at
     * most source. For a handled source, a missing required key makes getDouble, getInt or
     * getString throw JSONException, and the fields read before it stay set.
     */
    public void parseResponse(JSONObject result) throws JSONException {
        if (result.has("source")) {
            source = result.getString("source");
            if (source.equals("giom 3000")) {
                temperature = result.getDouble("temp");
                pressure = result.getDouble("pressure");
                windSpeed = result.getDouble("wind speed");
                windDirection = result.getInt("wind direction");
                windGust = result.getInt("wind gust");
                windChill = result.getDouble("wind chill");
                systemTemperature = result.getDouble("systemp");
                relativeHumidity = result.getDouble("relative humidity");
                absoluteHumidity = result.getDouble("absolute humidity");
            }
            else if (source.equals("api.openweathermap.org")) {
                // temperature arrives in kelvin
                temperature = result.getDouble("temp") - 273.15;
                pressure = result.getDouble("pressure");
                humidity = result.getInt("humidity");
                sunrise = result.getInt("sunrise");
                sunset = result.getInt("sunset");
                // isNull is true both for an absent key and for JSON null. So when no wind object
                // is sent, windSpeed and windDegrees keep their previous values.
                if (!result.isNull("wind")) {
                    JSONObject windData = result.getJSONObject("wind");
                    windSpeed = windData.getDouble("speed");
                    windDegrees = windData.getDouble("deg");
                }
                weather = result.getString("weather");
                coord = result.getString("coord");
                cityName = result.getString("name");
                country = result.getString("country");
            }
        }

    }
}
