/*
 * Holds two TimedPoint references, fixed at construction.
 */
package businessobjects;

public class ControlTimedPoints {
	public final TimedPoint c1;
	public final TimedPoint c2;

	public ControlTimedPoints(TimedPoint c1, TimedPoint c2) {
	    this.c1 = c1;
	    this.c2 = c2;
	}
}
