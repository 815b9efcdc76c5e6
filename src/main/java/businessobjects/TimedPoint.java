package businessobjects;

/**
 * A touch position with the time it was recorded, for the signature pad's curves.
 */
public class TimedPoint {
    public float x;
    public float y;
    public final long timestamp;

    public TimedPoint(float x, float y, long timestamp) {
        this.x = x;
        this.y = y;
        this.timestamp = timestamp;
    }

    /**
     * Pixels per millisecond from the earlier point to this one; 0 when both share a time.
     */
    public float velocityFrom(TimedPoint start) {
        long time = this.timestamp - start.timestamp;
        return time > 0 ? distanceTo(start) / time : 0;
    }

    public float distanceTo(TimedPoint point) {
        return (float) Math.hypot(point.x - this.x, point.y - this.y);
    }
}
