// Stand-in for AFreeChart's org.afree.graphics.PaintType (ProGuard name b.a.c.b_2): how a chart part is painted.
package b.a.c;

import android.graphics.Paint;

public abstract class b_2 {

    /** Sets this paint type on an Android Paint. */
    public abstract void applyTo(Paint paint);
}
