/*
 * A serializable list of opening times, which starts as an empty list rather than null.
 */
package businessobjects.MDS;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VisitingHours implements Serializable {
	private static final long serialVersionUID = -5560691548179300678L;
	public List<OpeningTime> openingtimes = new ArrayList<>();
}
