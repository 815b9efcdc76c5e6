/*
 * Serializable record of a named SQL query, looked up by id and run by FormRoot.
 */
package businessobjects.MAS;

import java.io.Serializable;
import java.util.UUID;

public class FormQuery implements Serializable {
	private static final long serialVersionUID = 7843993388715932297L;

	public UUID _id;
	public String name;
	public String sql;
	public String results;
}
