// Stand-in for AFreeChart's org.afree.data.xy.XYSeries (ProGuard name b.a.b.b.j): a keyed list of points, sorted by x.
package b.a.b.b;

import java.util.ArrayList;
import java.util.List;

public class j {

    private final Comparable<?> key;
    private final List<f> items = new ArrayList<>();

    public j(Comparable<?> key) {
        this.key = key;
    }

    public Comparable<?> getKey() {
        return key;
    }

    /** add(item, notify): inserted in x order (after points of equal x); there are no listeners to notify. */
    public void a(f item, boolean notify) {
        int at = items.size();
        while (at > 0 && items.get(at - 1).getX() > item.getX())
            at--;
        items.add(at, item);
    }

    public List<f> getItems() {
        return items;
    }
}
