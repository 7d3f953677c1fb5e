/*
 * Shows current weather in a themed view and keeps it refreshed. a(...) inflates the white or
 * default layout and binds the views; u() registers a receiver for the "LOADING_WEATHER_FINISHED"
 * broadcast, draws any JSON already stored under the "WEATHER_API" preference, and starts polling.
 * v() cancels polling and unregisters the receiver, so the two calls must stay paired. Each poll
 * starts RequestService with requestType weather, and each finished broadcast makes updateWeather
 * re-read the stored JSON into the shared WeatherData model and redraw.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.m;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.WeatherData;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.view.VerticalSeekBar;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFragment extends m {

    /**
     * Formats with at least one integer digit and exactly one decimal, e.g. 21.46 becomes "21.5"
     * and 0.04 becomes "0.0".
     */
    DecimalFormat tempFormat = new DecimalFormat("#0.0");

    String networkType = "network";
    /**
     * Created lazily in u() and reused across redraws; updateWeather does nothing while it is
     * null.
     */
    private WeatherData weatherData;
    private Activity activity;
    /**
     * Holds the JSON last parsed from the "WEATHER_API" preference; every parse overwrites it.
     */
    private JSONObject weatherJson;

    private TextView cityText;
    private TextView tempText;
    private TextView humidityText;
    private TextView speedText;
    private TextView pressureText;
    private ImageView windDegreeView;

    private ImageView tempUpView;
    private ImageView tempDownView;

    private VerticalSeekBar temperatureBar;

    private ViewSwitcher viewSwitcher;

    private TextView tempComputerText;

    String emptyText = "";

    private boolean isWhiteTheme = false;

    /**
     * One handler owns the whole polling chain, so removeCallbacksAndMessages(null) on it in v()
     * or startWeatherPolling stops every pending poll at once.
     */
    private final Handler pollHandler = new Handler();


    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {

        // The theme flag picks the layout; both layouts must declare every id looked up below,
        // since each findViewById result is cast and used without a null check.
        isWhiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
        View rootView;

        if (isWhiteTheme) {
            rootView = inflater.inflate(R.layout.white_fragment_weather, container,
                    false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_weather, container,
                    false);
        }
        // Kept so the poll runnable can call isFinishing() on it before starting the service.
        this.activity = k();

        viewSwitcher = (ViewSwitcher)rootView.findViewById(R.id.viewSwitcher);
        // Advances the switcher once to its next child as soon as the view is built.
        viewSwitcher.showNext();
        cityText = (TextView) rootView.findViewById(R.id.city);
        tempText = (TextView) rootView.findViewById(R.id.temp);
        tempComputerText = (TextView) rootView.findViewById(R.id.tempComputerText);
        humidityText = (TextView) rootView.findViewById(R.id.humidity);
        speedText = (TextView) rootView.findViewById(R.id.speed);
        pressureText = (TextView) rootView.findViewById(R.id.pressure);

        windDegreeView = (ImageView)rootView.findViewById(R.id.windDegree);

        tempUpView = (ImageView) rootView.findViewById(R.id.tempUp);
        tempDownView = (ImageView) rootView.findViewById(R.id.tempDown);
        temperatureBar = (VerticalSeekBar) rootView.findViewById(R.id.temperatureBar);
        // The bar spans 0..80 and updateWeather plots temperature + 30, so -30° to 50° map onto
        // the full range.
        temperatureBar.setMax(80);
        // Disabled so the bar only displays the temperature and cannot be dragged.
        temperatureBar.setEnabled(false);


        return rootView;
    }
    @Override
    public void u() {
        super.u();
        // The receiver is registered before the stored data is drawn, so any finish broadcast from
        // here on triggers updateWeather.
        k().registerReceiver(weatherReceiver, new IntentFilter("LOADING_WEATHER_FINISHED"));
        if (weatherData == null) {
            weatherData = new WeatherData();
        }

        // Has weather data been already fetched?

        if (PrefsStore.INSTANCE.getString("WEATHER_API") != null &&
                !PrefsStore.INSTANCE.getString("WEATHER_API").isEmpty()) {

            // A malformed stored string is only logged; updateWeather still runs and draws from
            // whatever the model already held.
            try {
                weatherJson = new JSONObject(PrefsStore.INSTANCE.getString("WEATHER_API"));
                if (weatherJson.length() > 0) {
                    weatherData.parseResponse(weatherJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Update view weather view
            updateWeather();
        }

        // Polling starts on every u() call, even when nothing is stored yet; the first request
        // goes out after 5 seconds.
        startWeatherPolling();
    }

    @Override
    public void v() {
        super.v();
        // The pending poll runnable is dropped before the receiver is unregistered; without this
        // the runnable would keep rescheduling itself every 30 seconds.
        pollHandler.removeCallbacksAndMessages(null);
        k().unregisterReceiver(weatherReceiver);
    }


    public void startWeatherPolling() {

        final Handler handler = pollHandler;
        // Clearing first stops a second call from starting a parallel chain of polls.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception here is swallowed and the runnable still reposts itself below,
                    // so one failed start does not end polling.
                    if (!activity.isFinishing()) {
                        k().startService(new Intent(k(),
                                RequestService.class).putExtra("requestType", RequestService.RequestType.weather));
                    }
                } catch (Exception e) {}

                // The runnable reposts itself: it first runs 5 s after start, then every 30 s,
                // until v() clears the handler.
                handler.postDelayed(this, 30000);
            }
        }, 5000);
    }

    /**
     * Fires on each "LOADING_WEATHER_FINISHED" broadcast and redraws from the preference; the
     * intent's contents are never read.
     */
    private BroadcastReceiver weatherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w("weatherFinished", "Weather updated");
            updateWeather();
        }
    };

    /**
     * Re-parses the stored JSON into weatherData, then fills the views according to
     * weatherData.source; a parse error leaves the previous values in the model.
     */
    public void updateWeather() {

        // Returns early for a call made before u() has created the model.
        if (weatherData == null) {
            return;
        }

        // Parse JSON server response and update main UI
        if (PrefsStore.INSTANCE.getString("WEATHER_API") != null &&
                !PrefsStore.INSTANCE.getString("WEATHER_API").isEmpty()) {
            try {
                weatherJson = new JSONObject(PrefsStore.INSTANCE.getString("WEATHER_API"));
                if (weatherJson.length() > 0) {
                    weatherData.parseResponse(weatherJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Felt temperature (wind chill) from temperature and wind speed
        double windChil = 13.12 + 0.6215 * weatherData.temperature - 11.37 * Math.pow(weatherData.windSpeed * 3.6, 0.16);
        // The two lines together compute 13.12 + 0.6215T − 11.37V^0.16 + 0.3965T·V^0.16, with V =
        // windSpeed × 3.6 (m/s to km/h). For example, T = 0 and 5 m/s give V = 18 and 18^0.16 ≈
        // 1.588, so the result is ≈ 13.12 − 18.06 = −4.94, shown as "-4.9°".
        double windChill = 0.3965 * weatherData.temperature * Math.pow(weatherData.windSpeed * 3.6, 0.16) + windChil;

        // Only the two source strings below update the views; a null or any other source leaves
        // them as they were.
        if (weatherData.source != null) {
            switch (weatherData.source) {
                case "api.openweathermap.org":
                    tempText.setText(tempFormat.format(weatherData.temperature) + "°");
                    tempComputerText.setText(tempFormat.format(windChill) + "°");
                    pressureText.setText(weatherData.pressure + " hpa");
                    speedText.setText(weatherData.windSpeed + " m/s");
                    windDegreeView.setRotation((int) weatherData.windDegrees);
                    humidityText.setText(weatherData.humidity + " %");
                    // The (int) cast truncates toward zero before the +30 offset, e.g. 21.8° plots
                    // at 51 and −5.7° at 25.
                    temperatureBar.setProgressAndThumb((int) weatherData.temperature + 30);

                    cityText.setText(weatherData.cityName + ", " + weatherData.country);
                    // When both name parts are null, the unknownLatLon string replaces the "null,
                    // null" text set just above.
                    if (weatherData.cityName == null && weatherData.country == null) {
                        cityText.setText(a(R.string.unknownLatLon));
                    }
                    break;
                // This source shows the raw temperature without tempFormat, rotates by
                // windDirection instead of windDegrees, reads relativeHumidity and hides the city
                // line.
                case "giom 3000":
                    tempText.setText(weatherData.temperature + "°");
                    tempComputerText.setText(tempFormat.format(windChill) + "°");
                    pressureText.setText(weatherData.pressure + " hpa");
                    speedText.setText(weatherData.windSpeed + " m/s");
                    windDegreeView.setRotation(weatherData.windDirection);
                    humidityText.setText(weatherData.relativeHumidity + " %");
                    temperatureBar.setProgressAndThumb((int) weatherData.temperature + 30);

                    // The city view stays GONE afterwards, because the first case never sets it
                    // back to visible.
                    cityText.setVisibility(View.GONE);
            }
        }


    }


}
