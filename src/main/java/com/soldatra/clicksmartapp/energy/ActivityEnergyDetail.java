/*
 * Shows a chart of energy readings fetched as JSON over HTTP. The intent's "type" extra chooses a
 * day or a week range, and the two title views switch between a price view and a value view.
 * onResume starts one download on the thread pool and posts a Handler runnable; each run of the
 * runnable starts another download and redraws from the shared data field once any download has
 * parsed. download runs on the background thread and stores the parsed response in the volatile
 * data field. drawChart runs on the UI thread and reads that field together with the mode flags
 * set in onCreate and onClick, and onPause and onDestroy remove the pending runnable.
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
import com.soldatra.clicksmartapp.common.Application;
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

public class ActivityEnergyDetail extends ServiceActivity implements View.OnClickListener {

    /**
     * With the white theme drawChart uses grayColor for axis colours, and whiteColor otherwise;
     * transparentColor is handed to both the chart data and the chart.
     */
    private static final b.a.c.b_2 grayColor = new d(Color.parseColor("#5C6063"));
    private static final b.a.c.b_2 whiteColor = new d(Color.parseColor("#ffffff"));
    private static final b.a.c.b_2 transparentColor = new d(Color.argb(0, 0, 0, 0));
    private static final c labelFont = new c(Typeface.DEFAULT, Typeface.NORMAL, 18);

    private ChartView chartView;
    /**
     * onClick always sets these two flags to opposite values, and onCreate starts with priceMode
     * true, so exactly one is true whenever drawChart runs; it picks the "prices…" or plain
     * "values…" JSON key by them.
     */
    private boolean valueMode;
    private boolean priceMode;
    private RelativeLayout valueTitle, priceTitle;
    private ImageView valueModeIcon, priceModeIcon;
    /**
     * Both flags stay false when "type" is neither "week" nor "day"; drawChart then adds no series
     * and draws only the axes.
     */
    private boolean weekMode;
    private boolean dayMode;
    private String url;
    private Handler handler;
    private Runnable updateTask;
    /**
     * Written by download on the AsyncTask thread and read on the UI thread, hence volatile. It
     * holds the last response that parsed, because a failed parse leaves it unchanged.
     */
    private volatile JSONObject data;
    /**
     * The array position of each key becomes its series index 0 to 2. The same keys look up the
     * units for the legend and choose the colours in buildSeriesPaint.
     */
    private String[] seriesKeys = {"W", "G", "E"};
    private ArrayList<Double> valuesA = new ArrayList();
    /**
     * Reused for every series and cleared first each time; buildSeries copies each value into a
     * new point as a primitive double, so the next clear does not touch points already built.
     */
    private ArrayList<Double> seriesValues = new ArrayList();
    String deviceId = "10001";

    private boolean whiteTheme = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is read once per creation, so the layout, icons and colours stay fixed for the
        // life of this activity.
        this.whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        int contentViewId = R.layout.activity_energy_detail;
        if (this.whiteTheme) {
            contentViewId = R.layout.white_activity_energy_detail;
        }
        setContentView(contentViewId);

        chartView = (ChartView) findViewById(R.id.graf);
        valueTitle = (RelativeLayout) findViewById(R.id.title_value);
        priceTitle = (RelativeLayout) findViewById(R.id.title_price);
        valueModeIcon = (ImageView) findViewById(R.id.mode_value);
        priceModeIcon = (ImageView) findViewById(R.id.mode_price);
        valueTitle.setOnClickListener(this);
        priceTitle.setOnClickListener(this);

        weekMode = false;
        dayMode = false;
        // The intent must carry a "type" extra, because getStringExtra returns null without one
        // and the equals call then throws.
        if (getIntent().getStringExtra("type").equals("week")) {
            weekMode = true;
        }
        if (getIntent().getStringExtra("type").equals("day")) {
            dayMode = true;
        }

        // valueMode is still false at this point, so only the price branch below sets the icons,
        // and the price view is where every visit starts.
        priceMode = true;
        if (valueMode) {
            valueModeIcon.setImageResource(whiteTheme ? R.drawable.w_mereni_energii_graf_on : R.drawable.graf_on);
            priceModeIcon.setImageResource(whiteTheme ? R.drawable.w_mereni_energii_penize_off : R.drawable.penize_off);
        }
        if (priceMode) {
            valueModeIcon.setImageResource(whiteTheme ? R.drawable.w_mereni_energii_graf_off : R.drawable.graf_off);
            priceModeIcon.setImageResource(whiteTheme ? R.drawable.w_mereni_energii_penize_on : R.drawable.penize_on);
        }

        setBackButton(R.string.back);
    }


    @Override
    public void onResume() {
        super.onResume();
        Application.hideSystemUi(getWindow().getDecorView());

        try {
            // If reading the preference throws, the fallback URL built from deviceId is used
            // instead.
            url = PrefsStore.INSTANCE.getString("ENERGY_METERING");
        } catch (Exception e) {
            e.printStackTrace();
            url = "http://203.0.113.10:19999/api/devices/" + deviceId + "/state";
        }

        // The first download goes to the thread pool, so it does not queue behind downloads
        // started with plain execute; data may still be null when the runnable first fires 500 ms
        // later.
        new ActivityEnergyDetail.ChartDataLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        // Each resume creates a new Handler and a new Runnable; only the removal in onPause stops
        // the previous pair from polling alongside them.
        scheduleUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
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
                // Each run starts a new download with execute, which uses AsyncTask's serial
                // executor. The null check below therefore sees the result of an earlier download,
                // not the one just started.
                new ActivityEnergyDetail.ChartDataLoader().execute(url);
                if (data != null) {
                    chartView.setVisibility(View.VISIBLE);
                    drawChart();
                    handler.postDelayed(this, 5000);
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        };
        handler.postDelayed(updateTask, 500);
    }

    public void drawChart() {

        // This also covers a title click before the first download has parsed.
        if (data == null) return;

        final o chartData = new o();

        b.a.a.b.g yAxis = new b.a.a.b.g("");
        yAxis.b(whiteTheme ? grayColor : whiteColor);
        yAxis.c(whiteTheme ? grayColor : whiteColor);
        yAxis.b(labelFont);
        yAxis.a(new i(1d));
        if (dayMode) {
            yAxis.a(new i(2d));
        }
        // buildSeries numbers points from 1, the same lower bound passed here. Week mode follows
        // with a second call of the same form whose upper bound is 7.
        yAxis.a(new b.a.b.c(1d, 24d), true, false);
        if (this.weekMode) {
            yAxis.a(new b.a.b.c(1d, 7d), true, false);
        }

        b.a.a.b.g xAxis = new b.a.a.b.g();
        xAxis.b(whiteTheme ? grayColor : whiteColor);
        xAxis.c(whiteTheme ? grayColor : whiteColor);
        xAxis.b(labelFont);
        xAxis.a(labelFont);
        xAxis.a(whiteTheme ? grayColor : whiteColor);
        xAxis.b(false);
        xAxis.a(true);


        chartData.b(yAxis);
        chartData.c(xAxis);
        chartData.a(false);
        chartData.a(transparentColor);
        chartData.b(false);
        chartData.c(false);

        // "type" cannot equal both "day" and "week", so at most one of these two blocks adds
        // series.
        if (dayMode) {
            try {
                JSONObject valuesDay = null;

                for (int i = 0; i < seriesKeys.length; i++) {
                    // getString returns the nested value as text, which is parsed again. The
                    // result should hold one array of numbers for each key in seriesKeys.
                    if (priceMode) {
                        valuesDay = new JSONObject(data.getString("pricesValuesDay"));
                    }
                    if (valueMode) {
                        valuesDay = new JSONObject(data.getString("valuesDay"));
                    }
                    // A missing key or a bad number throws JSONException and leaves the loop.
                    // Series already added stay, later ones are skipped, and the chart is still
                    // drawn.
                    JSONArray seriesArr = new JSONArray(valuesDay.getString(seriesKeys[i]));
                    seriesValues.clear();
                    for (int j = 0; j < seriesArr.length(); j++) {
                        double vv = seriesArr.getDouble(j);
                        seriesValues.add(vv);
                    }
                    // The same index i is passed with the series and with its paint.
                    chartData.a(i, ActivityEnergyDetail.buildSeries(seriesValues, i));
                    chartData.a(i, buildSeriesPaint(seriesKeys[i]));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (this.weekMode) {
            try {
                JSONObject valuesWeek = null;
                for (int i = 0; i < seriesKeys.length; i++) {
                    if (priceMode) {
                        valuesWeek = new JSONObject(data.getString("pricesValuesWeek"));
                    }
                    if (valueMode) {
                        valuesWeek = new JSONObject(data.getString("valuesWeek"));
                    }
                    JSONArray seriesArr = new JSONArray(valuesWeek.getString(seriesKeys[i]));
                    seriesValues.clear();
                    for (int j = 0; j < seriesArr.length(); j++) {
                        double vv = seriesArr.getDouble(j);
                        seriesValues.add(vv);
                    }
                    chartData.a(i, ActivityEnergyDetail.buildSeries(seriesValues, i));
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
            // For units "a", "b" and "c" this builds "a, b, c, ", and the substring below cuts it
            // at the last comma to "a, b, c".
            JSONObject unitArr = new JSONObject(data.getString("unit"));
            for (int i = 0; i < seriesKeys.length; i++) {
                legend += unitArr.getString(seriesKeys[i]) + ", ";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If "unit" is missing, legend stays empty and is used as it is.
        String legend2 = legend.lastIndexOf(",") < 0 ? legend : legend.substring(0, legend.lastIndexOf(","));

        // The price view outside a Czech locale shows "€"; the Czech price view and every value
        // view show the unit legend.
        if (priceMode && !Locale.getDefault().getLanguage().equals("cs")) {
            xAxis.a("€");
        } else {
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
     * Points get x positions counted from 1, with each value as y. For value [3.0, 4.5] and index
     * 1, series 1 holds the points (1, 3.0) and (2, 4.5). An empty list gives a series with no
     * points.
     */
    private static k buildSeries(final ArrayList<Double> value, final int index) {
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

    private b.a.a.h.a.b_2 buildSeriesPaint(String key) {

        // Colour int 0 is fully transparent in Android's ARGB form.
        final Paint point = new Paint();
        point.setColor(0);

        final b.a.a.h.a.b_2 paint = new b.a.a.h.a.b_2();
        paint.a(point);
        paint.a(false);
        paint.a(0, Float.valueOf(2.5f));

        d color = new d(Color.parseColor("#ffffff"));

        // W, G and E each have one colour for the white theme and one for the dark theme; any
        // other key falls back to white.
        switch (key) {
            case "W":
                color = new d(Color.parseColor(whiteTheme ? "#1CBBD4" : "#00C0F3"));
                break;
            case "G":
                color = new d(Color.parseColor(whiteTheme ? "#FFC541" : "#FFC550"));
                break;
            case "E":
                color = new d(Color.parseColor(whiteTheme ? "#FF5945" : "#F55A3C"));
                break;
            default:
                color = new d(Color.parseColor("#ffffff"));
        }

        paint.a(0, color, false);
        return paint;
    }

    /**
     * The returned text is ignored and onPostExecute does nothing; the only effect is the data
     * field that download sets.
     */
    private class ChartDataLoader extends AsyncTask<String, String, String> {
        protected String doInBackground(String... urls) {
            Log.w("URL AKTUALIZACE", urls[0]);
            return download(urls[0]);
        }

        protected void onPostExecute(String result) {
        }
    }

    /**
     * Runs on the loader's background thread. On any exception content stays "", and a null stream
     * gives non-JSON text; in both cases the JSON parse below fails and data keeps its previous
     * value. The client is shut down in finally after every call, so a new one is made for each
     * poll.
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
     * Joins the lines without their line terminators, which JSON treats as whitespace between
     * tokens, and decodes with the platform's default charset.
     */
    private static String readStream(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String result = "";
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            result += line;
        }
        stream.close();
        return result;
    }

    @Override
    public void onClick(View v) {

        // Choosing a mode sets both flags, swaps both icons and redraws at once from the current
        // data, rather than waiting for the next 5-second run.
        switch (v.getId()) {
            case R.id.title_value:
                priceMode = false;
                valueMode = true;
                valueModeIcon.setImageResource(whiteTheme ? R.drawable.w_mereni_energii_graf_on  : R.drawable.graf_on);
                priceModeIcon.setImageResource(whiteTheme ? R.drawable.w_mereni_energii_penize_off : R.drawable.penize_off);
                drawChart();
                break;
            case R.id.title_price:
                priceMode = true;
                valueMode = false;
                valueModeIcon.setImageResource(whiteTheme ? R.drawable.w_mereni_energii_graf_off : R.drawable.graf_off);
                priceModeIcon.setImageResource(whiteTheme ? R.drawable.w_mereni_energii_penize_on : R.drawable.penize_on);
                drawChart();
                break;
            case R.id.controlBoxLeft:
                finish();
                break;
        }
    }
}
