/*
 * Wraps a single Day value in a serializable object that also implements the raw Comparable
 * interface.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class Schedule implements Serializable, Comparable {
	private static final long serialVersionUID = -6271849263171265375L;
	
	public Day dag;

    @Override
    public int compareTo(Object another) {
        Schedule s =(Schedule) another;

        return s.toString().compareTo(s.toString());
    }
}
