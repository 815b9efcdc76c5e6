/*
 * Flags for which activity kinds are excluded. The string constants give each flag's name as text,
 * matching the four Boolean fields one to one.
 */
package businessobjects.MDS;

import java.io.Serializable;

public class ExcludeActivities implements Serializable {
	private static final long serialVersionUID = 4029922316809053688L;

	public static final String ADMINISTRATION = "administration";
	public static final String FETCHMATERIAL = "fetchmaterial";
	public static final String LABOUR = "labour";
	public static final String TRAVEL = "travel";
	
	public Boolean administration;
	public Boolean fetchmaterial;
	public Boolean labour;
	public Boolean travel;
}
