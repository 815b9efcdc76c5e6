package businessobjects;

/**
 * A class for manipulating bezier curves.
 */
public class Bezier {
    /**
     * The start point of the bezier curve.
     */
    public final TimedPoint startPoint;
    /**
     * The first control point of the bezier curve.
     */
    public final TimedPoint control1;
    /**
     * The second control point of the bezier curve.
     */
    public final TimedPoint control2;
    /**
     * The end point of the bezier curve.
     */
    public final TimedPoint endPoint;

    public Bezier(TimedPoint startPoint, TimedPoint control1,
                  TimedPoint control2, TimedPoint endPoint) {
        super();
        this.startPoint = startPoint;
        this.control1 = control1;
        this.control2 = control2;
        this.endPoint = endPoint;
    }

    /**
     * Calculates the approximate length of the bezier curve in pixels.
     */
    public float length() {
        // Ten steps give eleven samples (t = 0, 0.1, ..., 1.0) and ten straight chords whose
        // summed lengths approximate the curve.
        int steps = 10;
        float length = 0;
        double lx = 0;
        double ly = 0;
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            double cx = point(t, startPoint.x, control1.x, control2.x,
                    endPoint.x);
            double cy = point(t, startPoint.y, control1.y, control2.y,
                    endPoint.y);
            double xDiff = cx - lx;
            double yDiff = cy - ly;
            // Skips t = 0, because lx and ly do not yet hold a sampled point.
            if (i > 0)
                length += Math.sqrt(xDiff * xDiff + yDiff * yDiff);
            lx = cx;
            ly = cy;
        }
        return length;
    }

    /**
     * Calculates a point based on t and the constants this method is called
     * with.  'x' values need to be passed to get an 'x' point value, & 'y'
     * values need to be passed to return a 'y' value.
     *
     * @param t  float value from 0 to 1
     * @param c0 A constant value that depends on the start point & which point
     *           is being calculated.
     * @param c1 A constant value that depends on the first control point & which
     *           point is being calculated.
     * @param c2 A constant value that depends on the second control point &which
     *           point is being calculated.
     * @param c3 A constant value that depends on the end point & which point
     *           is being calculated.
     * @return double value that represents the point at the provided 't'
     */
    public double point(float t, float c0, float c1, float c2, float c3) {
        double td = t;
        double u = 1.0 - td;
        // Cubic Bernstein form: t = 0 returns c0 and t = 1 returns c3. For example, c0=0, c1=0,
        // c2=10, c3=10 at t=0.5 gives 3.75 + 1.25 = 5.
        return c0 * u * u * u
                + 3.0 * c1 * u * u * td + 3.0 * c2 * u * td * td
                + c3 * t * t * t;
    }
}
