// Stand-in for AFreeChart's org.afree.data.xy.XYDataItem (ProGuard name b.a.b.b.f): one (x, y) point.
package b.a.b.b;

public class f {

    private final double x, y;

    public f(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
