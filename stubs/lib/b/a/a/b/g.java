// Stand-in for AFreeChart's org.afree.chart.axis.NumberAxis (ProGuard name b.a.a.b.g): a numeric axis with its
// range (fixed or auto), tick unit (fixed or auto), label, fonts and paints; the plot has it draw itself.
package b.a.a.b;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.text.DecimalFormat;

public class g {

    private String label;
    private b.a.c.b_2 linePaint = new b.a.c.d(0xFF808080);
    private b.a.c.b_2 labelPaint = new b.a.c.d(0xFF404040);
    private b.a.c.b_2 tickLabelPaint = new b.a.c.d(0xFF404040);
    private b.a.c.a.c labelFont = new b.a.c.a.c(Typeface.SANS_SERIF, Typeface.NORMAL, 12);
    private b.a.c.a.c tickLabelFont = new b.a.c.a.c(Typeface.SANS_SERIF, Typeface.NORMAL, 10);
    private boolean lineVisible = true;
    private boolean tickMarksVisible = true;
    private b.a.b.c range;
    private i tickUnit;

    public g() {
        this(null);
    }

    public g(String label) {
        this.label = label;
    }

    /** setLabel */
    public void a(String label) {
        this.label = label;
    }

    /** setAxisLinePaintType */
    public void a(b.a.c.b_2 paint) {
        linePaint = paint;
    }

    /** setLabelPaintType */
    public void b(b.a.c.b_2 paint) {
        labelPaint = paint;
    }

    /** setTickLabelPaintType */
    public void c(b.a.c.b_2 paint) {
        tickLabelPaint = paint;
    }

    /** setAxisLineVisible */
    public void a(boolean visible) {
        lineVisible = visible;
    }

    /** setTickMarksVisible */
    public void b(boolean visible) {
        tickMarksVisible = visible;
    }

    /** setLabelFont */
    public void a(b.a.c.a.c font) {
        labelFont = font;
    }

    /** setTickLabelFont */
    public void b(b.a.c.a.c font) {
        tickLabelFont = font;
    }

    /** setRange(range, turnOffAutoRange, notify): a fixed range; without turnOffAutoRange the data decide again. */
    public void a(b.a.b.c range, boolean turnOffAutoRange, boolean notify) {
        // The notify flag is ignored. When turnOffAutoRange is false, the given range is dropped
        // here and the data decide, whereas the library stores the range either way and only
        // leaves auto-range on.
        this.range = turnOffAutoRange ? range : null;
    }

    /** setTickUnit */
    public void a(i unit) {
        tickUnit = unit;
    }

    /** The range shown: the fixed one, else the data's (with zero, 5 % margin above and below). */
    public b.a.b.c resolveRange(double dataMin, double dataMax) {
        if (range != null)
            return range;
        if (dataMin > dataMax)
            return new b.a.b.c(0, 1);
        double lower = Math.min(0, dataMin), upper = Math.max(0, dataMax);
        if (upper == lower)
            return new b.a.b.c(lower - 1, upper + 1);
        double margin = (upper - lower) * 0.05;
        return new b.a.b.c(lower < 0 ? lower - margin : lower, upper > 0 ? upper + margin : upper);
    }

    /** The tick step: the fixed one, else a 1/2/5 step giving about six ticks. */
    public double tickSize(b.a.b.c r) {
        if (tickUnit != null)
            return tickUnit.getSize();
        // The library picks an automatic tick unit from standard units so that the tick labels fit
        // along the axis length; here the step depends only on the range. For example, range 0..13
        // gives raw 2.1667 and magnitude 1, so 1 and 2 are too small and the step is 5.
        double raw = (r.getUpperBound() - r.getLowerBound()) / 6;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        for (double step : new double[]{1, 2, 5})
            if (step * magnitude >= raw)
                return step * magnitude;
        return 10 * magnitude;
    }

    /** Space (px) the ticks and label need beside the data area: height for a bottom axis, width for a left one. */
    public float space(boolean bottom, b.a.b.c r) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickLabelFont.applyTo(p);
        float tickSpace = 0;
        if (bottom) {
            tickSpace = p.getFontSpacing();
        } else {
            DecimalFormat format = format(tickSize(r));
            tickSpace = Math.max(p.measureText(format.format(r.getLowerBound())), p.measureText(format.format(r.getUpperBound())));
        }
        float labelSpace = 0;
        if (label != null && !label.isEmpty()) {
            labelFont.applyTo(p);
            labelSpace = p.getFontSpacing() + 4;
        }
        return tickSpace + labelSpace + 8;
    }

    /** Draws the axis along the bottom or left edge of the data area, with optional grid lines across it. */
    public void draw(Canvas canvas, RectF data, b.a.b.c r, boolean bottom, Paint grid) {
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.applyTo(line);
        line.setStrokeWidth(1);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickLabelPaint.applyTo(text);
        tickLabelFont.applyTo(text);
        text.setTextAlign(bottom ? Paint.Align.CENTER : Paint.Align.RIGHT);

        double step = tickSize(r);
        DecimalFormat format = format(step);
        double span = r.getUpperBound() - r.getLowerBound();
        for (double v = Math.ceil(r.getLowerBound() / step) * step; v <= r.getUpperBound() + step * 1e-9; v += step) {
            float pos = (float) ((v - r.getLowerBound()) / span);
            if (bottom) {
                float x = data.left + pos * data.width();
                if (grid != null)
                    canvas.drawLine(x, data.top, x, data.bottom, grid);
                if (tickMarksVisible)
                    canvas.drawLine(x, data.bottom, x, data.bottom + 4, line);
                canvas.drawText(format.format(v), x, data.bottom + 6 - text.ascent(), text);
            } else {
                float y = data.bottom - pos * data.height();
                if (grid != null)
                    canvas.drawLine(data.left, y, data.right, y, grid);
                if (tickMarksVisible)
                    canvas.drawLine(data.left - 4, y, data.left, y, line);
                canvas.drawText(format.format(v), data.left - 6, y - (text.ascent() + text.descent()) / 2, text);
            }
        }
        if (lineVisible) {
            if (bottom)
                canvas.drawLine(data.left, data.bottom, data.right, data.bottom, line);
            else
                canvas.drawLine(data.left, data.top, data.left, data.bottom, line);
        }
        if (label != null && !label.isEmpty()) {
            Paint labelText = new Paint(Paint.ANTI_ALIAS_FLAG);
            labelPaint.applyTo(labelText);
            labelFont.applyTo(labelText);
            labelText.setTextAlign(Paint.Align.CENTER);
            float room = space(bottom, r);
            if (bottom) {
                canvas.drawText(label, data.centerX(), data.bottom + room - labelText.descent(), labelText);
            } else {
                canvas.save();
                canvas.rotate(-90, data.left - room, data.centerY());
                canvas.drawText(label, data.left - room, data.centerY() - labelText.ascent(), labelText);
                canvas.restore();
            }
        }
    }

    private static DecimalFormat format(double step) {
        return new DecimalFormat(step == Math.rint(step) ? "0" : "0.####");
    }
}
