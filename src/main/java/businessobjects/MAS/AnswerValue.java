/*
 * Pairs a value with its datatype name, which defaults to "String", and prints as "datatype:
 * value", showing "null" when the value is missing.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class AnswerValue implements Serializable {
	private static final long serialVersionUID = 5219823559571350596L;

	public String datatype = "String";
	public String value;

	@Override
	public String toString() {
		return String.format("%s: %s", datatype == null ? "" : datatype, value == null ? "null" : value);
	}
}
