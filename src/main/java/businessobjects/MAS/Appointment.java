/*
 * Holds the departure, start and stop times of an appointment, with a free-text remark.
 */
package businessobjects.MAS;

import java.io.Serializable;
import java.util.Date;

public class Appointment implements Serializable {
	private static final long serialVersionUID = -6040391356588432189L;
	public Date departuretimestamp;
	public Date starttimestamp;
	public Date stoptimestamp;
	public String remark;	
}
