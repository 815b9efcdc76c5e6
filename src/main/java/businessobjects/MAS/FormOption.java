/*
 * Serializable pair of a stored option value and its display label.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class FormOption implements Serializable {
	private static final long serialVersionUID = -8779467609432634976L;

	public String value;
	public String label;
}
