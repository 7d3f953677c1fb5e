// Stand-in for AFreeChart's org.afree.chart.AFreeChart (ProGuard name b.a.a.a_2): a plot with background, border,
// padding and legend. A view draws it with draw(Canvas, Rect).
package b.a.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class a_2 {

    private final b.a.a.g.o plot;
    private b.a.c.b_2 background = new b.a.c.d(0xFFFFFFFF);
    private boolean borderVisible = true;
    private b.a.d.h padding = new b.a.d.h(4, 4, 4, 4);
    private boolean legend = true;

    public a_2(b.a.a.g.o plot) {
        this.plot = plot;
    }

    /** setBackgroundPaintType */
    public void a(b.a.c.b_2 paint) {
        background = paint;
    }

    /** setBorderVisible */
    public void a(boolean visible) {
        borderVisible = visible;
    }

    /** setPadding */
    public void a(b.a.d.h insets) {
        padding = insets;
    }

    /** removeLegend */
    public void d() {
        legend = false;
    }

    /** Draws the whole chart into the area of the canvas. */
    public void draw(Canvas canvas, Rect area) {
        RectF bounds = new RectF(area);
        Paint fill = new Paint();
        background.applyTo(fill);
        canvas.drawRect(bounds, fill);
        if (borderVisible) {
            Paint border = new Paint();
            border.setStyle(Paint.Style.STROKE);
            border.setColor(0xFF000000);
            canvas.drawRect(bounds, border);
        }
        RectF inner = padding.shrink(bounds);
        if (legend) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setTextSize(12);
            text.setColor(0xFF404040);
            float height = text.getFontSpacing() + 8;
            plot.drawLegend(canvas, new RectF(inner.left, inner.bottom - height, inner.right, inner.bottom), text);
            inner.bottom -= height;
        }
        plot.draw(canvas, inner);
    }
}
