// Stand-in for AFreeChart's org.afree.chart.axis.NumberTickUnit (ProGuard name b.a.a.b.i): the step between ticks.
package b.a.a.b;

public class i {

    private final double size;

    public i(double size) {
        if (size <= 0)
            throw new IllegalArgumentException("tick unit must be > 0");
        this.size = size;
    }

    public double getSize() {
        return size;
    }
}
