// Stand-in for AFreeChart's org.afree.graphics.SolidColor (ProGuard name b.a.c.d): one ARGB colour.
package b.a.c;

import android.graphics.Paint;

public class d extends b_2 {

    private final int color;

    public d(int color) {
        this.color = color;
    }

    @Override
    public void applyTo(Paint paint) {
        paint.setShader(null);
        paint.setColor(color);
    }
}
