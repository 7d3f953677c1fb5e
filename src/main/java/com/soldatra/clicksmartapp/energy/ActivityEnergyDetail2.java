/*
 * Shows a chart of energy readings fetched as JSON over HTTP, for a day or a week chosen by the
 * intent's "type" extra. The two title views switch between a price view and a value view.
 * onResume builds the URL from a stored preference with "1" appended, starts one download on the
 * thread pool, and posts a Handler runnable that starts further downloads and redraws once the
 * volatile data field holds a parsed response. drawChart reads that field with the mode flags on
 * the UI thread, plotting the E1, E2 and E3 series with fixed colours and one layout, and onPause
 * and onDestroy remove the pending runnable.
 */
package com.soldatra.clicksmartapp.energy;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import b.a.a.b.i;
import b.a.a.g.o;
import b.a.b.b.f;
import b.a.b.b.j;
import b.a.b.b.k;
import b.a.c.a.c;
import b.a.c.d;
import b.a.d.h;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.view.ChartView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEnergyDetail2 extends ServiceActivity implements View.OnClickListener {

    /**
     * whiteColor serves every axis and legend colour; transparentColor is handed to both the chart
     * data and the chart.
     */
    private static final b.a.c.b_2 whiteColor = new d(Color.parseColor("#ffffff"));
    private static final b.a.c.b_2 transparentColor = new d(Color.argb(0, 0, 0, 0));
    private static final c labelFont = new c(Typeface.DEFAULT,
            Typeface.NORMAL, 18);

    private ChartView chartView;
    /**
     * onClick keeps these two flags opposite, and onCreate starts with priceMode true, so
     * drawChart always finds one of them set and chooses the "prices…" or plain "values…" keys by
     * it.
     */
    private boolean valueMode;
    private boolean priceMode;
    private RelativeLayout valueTitle, priceTitle;
    private ImageView valueModeIcon, priceModeIcon;
    /**
     * If "type" is neither "day" nor "week", both flags stay false and the chart shows axes
     * without series.
     */
    private boolean weekMode;
    private boolean dayMode;
    private String url;

    private Handler handler;
    private Runnable updateTask;

    /**
     * Set by download on a background thread and read by the UI thread. A response that fails to
     * parse leaves the previous value in place.
     */
    private volatile JSONObject data;

    /**
     * The array position of each key becomes its series index. The same keys fetch the legend
     * units and choose the colours in buildSeriesPaint.
     */
    private String[] seriesKeys = {"E1", "E2", "E3"};
    private ArrayList<Double> valuesA = new ArrayList();
    private ArrayList<Double> seriesValues = new ArrayList();

    String deviceId = "10002";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_energy_detail2);

        chartView = (ChartView) findViewById(R.id.graf);
        valueTitle = (RelativeLayout) findViewById(R.id.title_value);
        priceTitle = (RelativeLayout) findViewById(R.id.title_price);
        valueModeIcon = (ImageView) findViewById(R.id.mode_value);
        priceModeIcon = (ImageView) findViewById(R.id.mode_price);
        valueTitle.setOnClickListener(this);
        priceTitle.setOnClickListener(this);

        weekMode = false;
        dayMode = false;
        // A missing "type" extra makes getStringExtra return null, and the equals call then
        // throws.
        if (getIntent().getStringExtra("type").equals("week")) {
            weekMode = true;
        }
        if (getIntent().getStringExtra("type").equals("day")) {
            dayMode = true;
        }

        // valueMode is still false, so only the price branch below changes the icons.
        priceMode = true;

        if (valueMode) {
            valueModeIcon.setImageResource(R.drawable.graf_on);
            priceModeIcon.setImageResource(R.drawable.penize_off);
        }

        if (priceMode) {
            valueModeIcon.setImageResource(R.drawable.graf_off);
            priceModeIcon.setImageResource(R.drawable.penize_on);
        }
        setBackButton(R.string.back);
    }


    @Override
    public void onResume() {
        super.onResume();

        try {
            // The appended "1" is part of the stored preference URL; if reading the preference
            // throws, the fallback URL built from deviceId is used without it.
            url = PrefsStore.INSTANCE.getString("ENERGY_METERING") + "1";
        } catch (Exception e) {
            e.printStackTrace();
            url = "http://203.0.113.10:19999/api/devices/" + deviceId + "/state";
        }

        // The first download uses the thread pool; the runnable's later downloads use plain
        // execute and therefore the serial executor.
        new ActivityEnergyDetail2.ChartDataLoader2().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        scheduleUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // onResume makes a fresh Handler and Runnable each time, so this removal is what stops
            // the old pair from continuing to poll.
            handler.removeCallbacks(updateTask);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            handler.removeCallbacks(updateTask);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void scheduleUpdates() {

        handler = new Handler();
        // Polls quickly until the first data arrives, then redraws every 5 seconds
        updateTask = new Runnable() {
            public void run() {
                Log.w("PARSE AKTUALIZACE GRAPH", "aktualizace parse data in progress ....");

                // The download started here finishes later; the check below sees data from an
                // earlier download. Until one parses, the runnable repeats every 500 ms, and
                // afterwards every 5 s.
                new ActivityEnergyDetail2.ChartDataLoader2().execute(url);

                if (data != null) {
                    chartView.setVisibility(View.VISIBLE);
                    drawChart();
                    handler.postDelayed(this, 5000);
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        };
        // start it with:
        handler.postDelayed(updateTask, 500);
    }

    public void drawChart() {

        // This also protects title clicks made before any response has parsed.
        if (data == null) return;

        final o chartData = new o();

        b.a.a.b.g yAxis = new b.a.a.b.g("");
        yAxis.b(whiteColor);
        yAxis.c(whiteColor);
        yAxis.b(labelFont);
        yAxis.a(new i(1d));
        if (dayMode)
            yAxis.a(new i(2d));
        // buildSeries numbers points from 1, the lower bound passed here; week mode repeats the
        // call with 7 as the upper bound.
        yAxis.a(new b.a.b.c(1d, 24d), true, false);
        if (weekMode)
            yAxis.a(new b.a.b.c(1d, 7d), true, false);

        b.a.a.b.g xAxis = new b.a.a.b.g();
        xAxis.b(whiteColor);
        xAxis.c(whiteColor);
        xAxis.b(labelFont);
        xAxis.a(labelFont);
        xAxis.a(whiteColor);
        xAxis.b(false);
        xAxis.a(true);


        chartData.b(yAxis);
        chartData.c(xAxis);
        chartData.a(false);
        chartData.a(transparentColor);
        chartData.b(false);
        chartData.c(false);

        if (dayMode) {
            try {
                JSONObject valuesDay = null;

                for (int i = 0; i < seriesKeys.length; i++) {
                    if (priceMode)
                        valuesDay = new JSONObject(data.getString("pricesValuesDay"));
                    if (valueMode)
                        valuesDay = new JSONObject(data.getString("valuesDay"));
                    // The nested object is read as text and parsed again. A missing key or a
                    // non-number throws JSONException, which stops the loop after the series
                    // already added; the chart is still drawn.
                    JSONArray seriesArr = new JSONArray(valuesDay.getString(seriesKeys[i]));
                    seriesValues.clear();
                    for (int j = 0; j < seriesArr.length(); j++) {
                        double vv = seriesArr.getDouble(j);
                        seriesValues.add(vv);
                    }
                    chartData.a(i, ActivityEnergyDetail2.buildSeries(
                            seriesValues, i));
                    chartData.a(i, buildSeriesPaint(seriesKeys[i]));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (weekMode) {
            try {
                JSONObject valuesWeek = null;
                for (int i = 0; i < seriesKeys.length; i++) {
                    if (priceMode)
                        valuesWeek = new JSONObject(data.getString("pricesValuesWeek"));
                    if (valueMode)
                        valuesWeek = new JSONObject(data.getString("valuesWeek"));
                    JSONArray seriesArr = new JSONArray(valuesWeek.getString(seriesKeys[i]));
                    seriesValues.clear();
                    for (int j = 0; j < seriesArr.length(); j++) {
                        double vv = seriesArr.getDouble(j);
                        seriesValues.add(vv);
                    }
                    chartData.a(i, ActivityEnergyDetail2.buildSeries(
                            seriesValues, i));
                    chartData.a(i, buildSeriesPaint(seriesKeys[i]));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        String legend = "";
        try {
            // Units for E1, E2 and E3 become, for example, "a, b, c, ", which the substring below
            // turns into "a, b, c".
            JSONObject unitArr = new JSONObject(data.getString("unit"));
            for (int i = 0; i < seriesKeys.length; i++) {
                legend += unitArr.getString(seriesKeys[i]) + ", ";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With "unit" missing, legend is empty and is used as it is.
        String legend2 = legend.lastIndexOf(",") < 0 ? legend : legend.substring(0, legend.lastIndexOf(","));
        // The price view outside a Czech locale shows "€"; otherwise the unit legend is used.
        if (priceMode){
            if(Locale.getDefault().getLanguage().equals("cs")) {
                xAxis.a(legend2);
            }else{
                xAxis.a("€");
            }
        }else{
            xAxis.a(legend2);
        }

        b.a.a.a_2 chart = new b.a.a.a_2(chartData);
        chart.a(transparentColor);
        chart.a(false);
        chart.a(new h(10d, 0d, 0d, 10d));
        chart.d();

        chartView.setChart(chart);
    }

    /**
     * Values [2.0, 5.0] with index 0 give series 0 with the points (1, 2.0) and (2, 5.0); the
     * counter i always equals j + 1.
     */
    private static k buildSeries(
            final ArrayList<Double> value, final int index) {
        final j series = new j(Integer.valueOf(index));
        int i = 0;

        for (int j = 0; j < value.size(); j++) {
            i++;
            series.a(new f(i, value.get(j).doubleValue()), false);
        }

        k seriesSet = new k();
        seriesSet.a(series);

        return seriesSet;
    }

    /**
     * Each E key maps to one fixed colour whatever the theme, and an unknown key falls back to
     * white. The point paint uses colour int 0, which is fully transparent.
     */
    private b.a.a.h.a.b_2 buildSeriesPaint(String key) {

        final Paint point = new Paint();
        point.setColor(0);

        final b.a.a.h.a.b_2 paint = new b.a.a.h.a.b_2();
        paint.a(point);
        paint.a(false);
        paint.a(0, Float.valueOf(2.5f));

        d color = new d(Color.parseColor("#ffffff"));

        switch (key) {
            case "E1":
                color = new d(Color.parseColor("#F55AC6"));
                break;
            case "E2":
                color = new d(Color.parseColor("#F53B5F"));
                break;
            case "E3":
                color = new d(Color.parseColor("#BF002E"));
                break;
            default:
                color = new d(Color.parseColor("#ffffff"));
        }

        paint.a(0, color, false);
        return paint;
    }


    /**
     * Its result is discarded; download's write to the data field is what the runnable and
     * drawChart later read.
     */
    private class ChartDataLoader2 extends AsyncTask<String, String, String> {
        protected String doInBackground(String... urls) {
            Log.w("URL AKTUALIZACE", urls[0]);
            return download(urls[0]);
        }

        protected void onPostExecute(String result) {
        }
    }

    /**
     * When the request throws, content stays "", and a null stream yields non-JSON text; either
     * way the parse below fails and data is left unchanged. The client is shut down after every
     * call.
     */
    public String download(String uri) {

        final HttpClient client = new DefaultHttpClient();
        String content = "";
        try {
            final HttpResponse response = client.execute(new HttpGet(uri));
            final InputStream stream = response.getEntity().getContent();

            if (stream != null) {
                content = readStream(stream);
            } else {
                content = "Did not work!";
            }

        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        } finally {
            client.getConnectionManager().shutdown();
        }

        try {
            data = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return content;
    }

    /**
     * Joins the lines without their terminators and reads with the default charset; JSON parsing
     * is unaffected because line breaks between tokens are whitespace.
     */
    private static String readStream(InputStream stream) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(
                stream));
        String result = "";

        for (String line = reader.readLine(); line != null; line = reader
                .readLine()) {
            result += line;
        }

        stream.close();
        return result;
    }

    @Override
    public void onClick(View v) {

        // A title click sets both flags, updates both icons and redraws at once with the data
        // already held.
        switch (v.getId()) {
            case R.id.title_value:
                priceMode = false;
                valueMode = true;
                valueModeIcon.setImageResource(R.drawable.graf_on);
                priceModeIcon.setImageResource(R.drawable.penize_off);
                drawChart();
                break;
            case R.id.title_price:
                priceMode = true;
                valueMode = false;
                valueModeIcon.setImageResource(R.drawable.graf_off);
                priceModeIcon.setImageResource(R.drawable.penize_on);
                drawChart();
                break;
            case R.id.controlBoxLeft:
                finish();
                break;
        }
    }
}
