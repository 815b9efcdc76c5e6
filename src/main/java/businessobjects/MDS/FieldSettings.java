/*
 * Holds the list of installation field settings read from the settings data.
 */
package businessobjects.MDS;

import java.io.Serializable;
import java.util.List;

public class FieldSettings implements Serializable {
	private static final long serialVersionUID = -3750350432452477464L;

	public List<FieldSetting> installation;
}
