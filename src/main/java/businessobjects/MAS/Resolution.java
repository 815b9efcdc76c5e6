/*
 * Holds a resolution copied from a task type resolution: code, name, description and unit.
 * Resolutions sort by their display text.
 */
package businessobjects.MAS;

import businessobjects.MDS.TaskTypeResolution;
import businessobjects.Utils;

import java.io.Serializable;

public class Resolution implements Serializable, Comparable{
	private static final long serialVersionUID = 7672420029001956518L;

	public String externalcode;
	public String name;
	public String description;
	public String unit;
	
	public Resolution(TaskTypeResolution taskTypeResolution) {
		this.externalcode = taskTypeResolution.externalcode;
		this.name = taskTypeResolution.name;
		this.description = taskTypeResolution.description;
		this.unit = taskTypeResolution.unit;
	}

	@Override
	public String toString() {
		// Shows "name: description" when both are set, else the name, else the external code,
		// which may be null.
		if (name != null && description != null) return Utils.join(": ", name, description);
		if (name != null) return name;
		return externalcode;
	}

	@Override
	public int compareTo(Object another) {
		// The argument must be a Resolution, or the cast throws ClassCastException.
		Resolution r = (Resolution)another;
		String a = this.toString(), b = r.toString();
		// Null display texts sort first and two nulls are equal; otherwise plain string order
		// applies, so "A" comes before "B".
		if (a == null || b == null) return a == b ? 0 : (a == null ? -1 : 1);
		return a.compareTo(b);
	}
}
