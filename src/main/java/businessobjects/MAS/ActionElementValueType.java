/*
 * Holds one selectable value of an action element, shown by its text and equal to another instance
 * when the texts match, including when both are null. Instances are ordered by their sequence
 * number.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class ActionElementValueType implements Serializable, Comparable<ActionElementValueType> {

	private static final long serialVersionUID = -6629239950310127757L;
	public String actionelementvalue;
	public String externalactionelementvalueid;
	private int actionelementvaluesequencenr;
	

	@Override
	public String toString() {
		return actionelementvalue;
	}

	@Override
	public boolean equals(Object o) {

		if (actionelementvalue == null && ((ActionElementValueType) o).actionelementvalue == null)
			return true;

		if (actionelementvalue == null && ((ActionElementValueType) o).actionelementvalue != null)
			return false;

		if (actionelementvalue != null)
			return actionelementvalue.equals(((ActionElementValueType) o).actionelementvalue);

		return false;
	}

	@Override
	public int compareTo(ActionElementValueType another) {
		// Subtraction gives ascending order by sequence number; e.g. 2 against 5 yields -3, so 2
		// sorts first.
		return this.actionelementvaluesequencenr - another.actionelementvaluesequencenr;
	}

}
