// Stand-in for AFreeChart's org.afree.chart.plot.XYPlot (ProGuard name b.a.a.g.o): datasets and renderers by index,
// a domain (x) and a range (y) axis, background, outline and grid lines, drawn into an area of a Canvas.
package b.a.a.g;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Map;
import java.util.TreeMap;

import b.a.a.b.g;
import b.a.b.b.f;
import b.a.b.b.j;
import b.a.b.b.k;

public class o {

    private final Map<Integer, k> datasets = new TreeMap<>();
    private final Map<Integer, b.a.a.h.a.b_2> renderers = new TreeMap<>();
    private g domainAxis = new g();
    private g rangeAxis = new g();
    private boolean outlineVisible = true;
    private boolean domainGridlines = true;
    private boolean rangeGridlines = true;
    private b.a.c.b_2 background = new b.a.c.d(0xFFFFFFFF);

    /** setDataset(index, dataset) */
    public void a(int index, k dataset) {
        datasets.put(index, dataset);
    }

    /** setRenderer(index, renderer) */
    public void a(int index, b.a.a.h.a.b_2 renderer) {
        renderers.put(index, renderer);
    }

    /** setDomainAxis (x) */
    public void b(g axis) {
        domainAxis = axis;
    }

    /** setRangeAxis (y) */
    public void c(g axis) {
        rangeAxis = axis;
    }

    /** setOutlineVisible */
    public void a(boolean visible) {
        outlineVisible = visible;
    }

    /** setDomainGridlinesVisible */
    public void b(boolean visible) {
        domainGridlines = visible;
    }

    /** setRangeGridlinesVisible */
    public void c(boolean visible) {
        rangeGridlines = visible;
    }

    /** setBackgroundPaintType */
    public void a(b.a.c.b_2 paint) {
        background = paint;
    }

    /** Draws axes, grid lines and all series into the area. */
    public void draw(Canvas canvas, RectF area) {
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (k dataset : datasets.values())
            for (j series : dataset.getSeries())
                for (f item : series.getItems()) {
                    minX = Math.min(minX, item.getX());
                    maxX = Math.max(maxX, item.getX());
                    minY = Math.min(minY, item.getY());
                    maxY = Math.max(maxY, item.getY());
                }
        b.a.b.c xRange = domainAxis.resolveRange(minX, maxX);
        b.a.b.c yRange = rangeAxis.resolveRange(minY, maxY);
        RectF data = new RectF(area.left + rangeAxis.space(false, yRange), area.top + 8,
                area.right - 8, area.bottom - domainAxis.space(true, xRange));
        if (data.width() <= 0 || data.height() <= 0)
            return;

        Paint fill = new Paint();
        background.applyTo(fill);
        canvas.drawRect(data, fill);
        Paint grid = new Paint();
        grid.setColor(0xFFC0C0C0);
        grid.setStrokeWidth(1);
        domainAxis.draw(canvas, data, xRange, true, domainGridlines ? grid : null);
        rangeAxis.draw(canvas, data, yRange, false, rangeGridlines ? grid : null);
        if (outlineVisible) {
            Paint outline = new Paint();
            outline.setStyle(Paint.Style.STROKE);
            outline.setColor(0xFF808080);
            canvas.drawRect(data, outline);
        }

        int colour = 0;
        for (Map.Entry<Integer, k> dataset : datasets.entrySet()) {
            b.a.a.h.a.b_2 renderer = renderer(dataset.getKey());
            int s = 0;
            for (j series : dataset.getValue().getSeries())
                renderer.drawSeries(canvas, data, series.getItems(), renderer.seriesPaint(s++, colour++), xRange, yRange);
        }
    }

    /** Draws one swatch and key per series in a row across the strip. */
    public void drawLegend(Canvas canvas, RectF strip, Paint text) {
        float x = strip.left;
        float baseline = strip.centerY() - (text.ascent() + text.descent()) / 2;
        int colour = 0;
        for (Map.Entry<Integer, k> dataset : datasets.entrySet()) {
            b.a.a.h.a.b_2 renderer = renderer(dataset.getKey());
            int s = 0;
            for (j series : dataset.getValue().getSeries()) {
                Paint swatch = renderer.seriesPaint(s++, colour++);
                swatch.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, strip.centerY() - 4, x + 8, strip.centerY() + 4, swatch);
                String key = String.valueOf(series.getKey());
                canvas.drawText(key, x + 12, baseline, text);
                x += 24 + text.measureText(key);
            }
        }
    }

    private b.a.a.h.a.b_2 renderer(int index) {
        b.a.a.h.a.b_2 renderer = renderers.get(index);
        // A dataset with no renderer of its own gets a new default one here, stored under its
        // index, whereas the library's plot falls back to the renderer at index 0.
        if (renderer == null) {
            renderer = new b.a.a.h.a.b_2();
            renderers.put(index, renderer);
        }
        return renderer;
    }
}
