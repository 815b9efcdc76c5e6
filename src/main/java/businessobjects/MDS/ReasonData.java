/*
 * Serializable holder for a public list of reason strings, with no logic of its own.
 */
package businessobjects.MDS;

import java.io.Serializable;
import java.util.List;

public class ReasonData implements Serializable{
	private static final long serialVersionUID = -7373680896749635185L;

	public List<String> reasons;
}
