/*
 * Records a time allocation stamped at creation with the current username from Utils and ordered
 * by its start timestamp. It also carries a stop timestamp that is not final and can be set after
 * creation.
 */
package businessobjects.MAS;

import businessobjects.Utils;

import java.io.Serializable;
import java.util.Date;

public class Allocation implements Comparable<Allocation>, Serializable {

	private static final long serialVersionUID = 9145069721013836750L;
	public final Date timestamp;
	public final String externalmobileuserid;
	public Date stoptimestamp;

	public Allocation(Date timestamp) {
		this.timestamp = timestamp;
		this.externalmobileuserid = Utils.username;
	}

	@Override
	public int compareTo(Allocation another) {
		return this.timestamp.compareTo(another.timestamp);

	}

}
