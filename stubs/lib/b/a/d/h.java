// Stand-in for AFreeChart's org.afree.ui.RectangleInsets (ProGuard name b.a.d.h): top, left, bottom, right in px.
package b.a.d;

import android.graphics.RectF;

public class h {

    private final double top, left, bottom, right;

    public h(double top, double left, double bottom, double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    /** The area left inside these insets. */
    public RectF shrink(RectF area) {
        return new RectF((float) (area.left + left), (float) (area.top + top),
                (float) (area.right - right), (float) (area.bottom - bottom));
    }
}
