package com.soldatra.clicksmartapp.energy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.activity.ActivityMain;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.UsageRecord;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.EnergyDevices;
import com.soldatra.clicksmartapp.view.ChartView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Energy page and its day chart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnergyJobsTest {

    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        Device3 elan = s.addElan();
        elan.minValue = 1;
        // minValue is saved before install runs.
        ElanTable.save(elan);
        s.install();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private static void meter(String tariff, String value, String unit) {
        // Saves one usage record: the first argument fills both tariff and currency, the second
        // goes into unit and the third into accountNumber.
        UsageRecord r = new UsageRecord();
        r.tariff = tariff;
        r.currency = tariff;
        r.unit = value;
        r.accountNumber = unit;
        EnergyDevices.save(r);
    }

    @Test
    public void energyPageShowsBarsAndCostsAndOpensTheChart() throws Exception {
        Device3 rfpm = new Device3();
        rfpm.ip = "127.0.0.1";
        rfpm.port = 1;
        rfpm.rfpm = true;
        // The rfpm box is saved first and only then marked active through updateSelected.
        ElanTable.save(rfpm);
        rfpm.active = true;
        ElanTable.updateSelected(rfpm);
        meter("water", "300", "m3");
        meter("gas", "200", "m3");
        meter("f1", "50", "kWh");
        meter("total", "100", "kWh");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((ViewPager) main.findViewById(R.id.fragmentPager)).setCurrentItem(2);
        // One second of virtual looper time lets the newly shown page fill in its values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("300 m3", ((TextView) main.findViewById(R.id.valueWater)).getText().toString());
        // 300 * 100 / 500 is 60 percent.
        assertEquals(300 * 100 / 500, progress(main, R.id.energyWater));
        assertEquals(50, progress(main, R.id.energyEle));
        // Commas are turned into dots so the check holds with either decimal separator.
        assertEquals("899.82 €", ((TextView) main.findViewById(R.id.priceWater)).getText().toString().replace(',', '.'));
        assertEquals("967.83 €", ((TextView) main.findViewById(R.id.totalCurrency)).getText().toString().replace(',', '.'));
        main.findViewById(R.id.overview).performClick();
        // Robolectric records the started activity instead of launching it; the intent asks for
        // the day view.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityEnergyDetail.class.getName(), next.getComponent().getClassName());
        assertEquals("day", next.getStringExtra("type"));
    }

    private static int progress(ActivityMain main, int id) {
        android.widget.ProgressBar bar = main.findViewById(id);
        // Integer percent of the bar: progress 300 of max 500 gives 60, and any remainder is cut
        // off.
        return bar.getProgress() * 100 / bar.getMax();
    }

    @Test
    public void dayChartIsBuiltFromTheReplyAndDrawn() throws Exception {
        ActivityEnergyDetail a = Robolectric.buildActivity(ActivityEnergyDetail.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityEnergyDetail.class).putExtra("type", "day")).setup().get();
        ChartView chart = a.findViewById(R.id.graf);
        assertTrue(Stands.waitFor(() -> {
            // Each poll advances the main looper 500 ms of virtual time and redraws, until the
            // colour shows or 15 seconds pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return hasColour(chart, 0xFF00C0F3);
        }, 15000));
        assertTrue(s.elan.requests().contains("GET /api/energy/energy "));
    }

    /** Draws the chart view and looks for a pixel of the given colour. */
    private static boolean hasColour(View chart, int colour) {
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // Laid out at a fixed 400 by 300 and drawn into a bitmap of the same size.
        chart.layout(0, 0, 400, 300);
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(b));
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // The match is exact on all four ARGB channels, so blended edge pixels do not
                // count; up to 120,000 pixels are checked per call.
                if (b.getPixel(x, y) == colour) return true;
            }
        }
        return false;
    }
}
