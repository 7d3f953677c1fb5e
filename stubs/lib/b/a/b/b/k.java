// Stand-in for AFreeChart's org.afree.data.xy.XYSeriesCollection (ProGuard name b.a.b.b.k): the series of one dataset.
package b.a.b.b;

import java.util.ArrayList;
import java.util.List;

public class k {

    private final List<j> series = new ArrayList<>();

    /** addSeries */
    public void a(j s) {
        series.add(s);
    }

    public List<j> getSeries() {
        return series;
    }
}
