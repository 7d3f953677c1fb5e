// Stand-in for AFreeChart's org.afree.graphics.geom.Font (ProGuard name b.a.c.a.c): typeface, style and size in px.
package b.a.c.a;

import android.graphics.Paint;
import android.graphics.Typeface;

public class c {

    private final Typeface typeface;
    private final int size;

    public c(Typeface typeface, int style, int size) {
        this.typeface = Typeface.create(typeface, style);
        this.size = size;
    }

    public void applyTo(Paint paint) {
        paint.setTypeface(typeface);
        paint.setTextSize(size);
    }
}
