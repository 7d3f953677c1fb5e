// Stand-in for AFreeChart's XY line renderer (org.afree.chart.renderer.xy, ProGuard name b.a.a.h.a.b_2): draws each
// series of a dataset as a line in its series paint and stroke, with optional point shapes.
package b.a.a.h.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class b_2 {

    private static final int[] PALETTE = {0xFFFF5555, 0xFF5555FF, 0xFF55FF55, 0xFFFFFF55, 0xFFFF55FF, 0xFF55FFFF};

    private final Map<Integer, b.a.c.b_2> seriesPaints = new HashMap<>();
    private final Map<Integer, Float> seriesStrokes = new HashMap<>();
    private Paint shapePaint;
    private boolean shapesVisible = true;

    /** The paint of the point shapes (the series paint when none is set). */
    public void a(Paint paint) {
        shapePaint = paint;
    }

    /** setShapesVisible */
    public void a(boolean visible) {
        shapesVisible = visible;
    }

    /** setSeriesStroke(series, width) */
    public void a(int series, Float width) {
        seriesStrokes.put(series, width);
    }

    /** setSeriesPaintType(series, paint, notify) */
    public void a(int series, b.a.c.b_2 paint, boolean notify) {
        seriesPaints.put(series, paint);
    }

    /** The paint series number `series` is drawn with; `fallback` picks a palette colour when none was set. */
    public Paint seriesPaint(int series, int fallback) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        b.a.c.b_2 type = seriesPaints.get(series);
        if (type != null)
            type.applyTo(p);
        else
            p.setColor(PALETTE[fallback % PALETTE.length]);
        Float width = seriesStrokes.get(series);
        p.setStrokeWidth(width != null ? width : 1f);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    /** Draws one series inside the data area for the given x and y ranges. */
    public void drawSeries(Canvas canvas, RectF data, List<b.a.b.b.f> items, Paint paint, b.a.b.c x, b.a.b.c y) {
        double xSpan = x.getUpperBound() - x.getLowerBound(), ySpan = y.getUpperBound() - y.getLowerBound();
        Path path = new Path();
        float[] points = new float[items.size() * 2];
        for (int n = 0; n < items.size(); n++) {
            b.a.b.b.f item = items.get(n);
            points[2 * n] = (float) (data.left + (item.getX() - x.getLowerBound()) / xSpan * data.width());
            points[2 * n + 1] = (float) (data.bottom - (item.getY() - y.getLowerBound()) / ySpan * data.height());
            if (n == 0)
                path.moveTo(points[0], points[1]);
            else
                path.lineTo(points[2 * n], points[2 * n + 1]);
        }
        canvas.save();
        canvas.clipRect(data);
        canvas.drawPath(path, paint);
        if (shapesVisible) {
            Paint shape = shapePaint != null ? shapePaint : paint;
            for (int n = 0; n < points.length; n += 2)
                canvas.drawCircle(points[n], points[n + 1], 3, shape);
        }
        canvas.restore();
    }
}
