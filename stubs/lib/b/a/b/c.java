// Stand-in for AFreeChart's org.afree.data.Range (ProGuard name b.a.b.c): a closed range of values.
package b.a.b;

public class c {

    private final double lower, upper;

    public c(double lower, double upper) {
        if (lower > upper)
            throw new IllegalArgumentException("lower > upper");
        this.lower = lower;
        this.upper = upper;
    }

    public double getLowerBound() {
        return lower;
    }

    public double getUpperBound() {
        return upper;
    }
}
