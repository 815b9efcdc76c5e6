/*
 * Ties a project number and part to descriptive info objects, one for the project and one for the
 * part.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class Project implements Serializable {
	private static final long serialVersionUID = -7515251898546238990L;
	public String part;
	public String number;
	public ProjectInfo projectinfo;
	public ProjectPartInfo partinfo;
}
