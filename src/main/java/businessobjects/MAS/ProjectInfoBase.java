/*
 * Holds the fields common to project and project-part info: description, reference, start and
 * finish dates, and a duration.
 */
package businessobjects.MAS;

import java.io.Serializable;
import java.util.Date;

public class ProjectInfoBase implements Serializable {
	private static final long serialVersionUID = -552462687019741927L;
	public String description;
	public String reference;
	public Date finishdate;
	public Date startdate;
	public Duration duration;
}
