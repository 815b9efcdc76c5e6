/*
 * Selectable value of a form component, built from an order and a label. Each instance gets a
 * random id when constructed, and values sort by order with a missing order counted as 0.
 */
package businessobjects.MAS;

import java.io.Serializable;
import java.util.UUID;

public class FormValue implements Serializable, Comparable<FormValue> {
	private static final long serialVersionUID = -35572703704979579L;

	private final UUID _id  = UUID.randomUUID();

	public UUID getId() {
		return _id;
	}

	public final FormComponent component;

	public FormValue(int order) {
		component = new FormComponent();
		component.order = order;
		component.label = "";
	}

	public FormValue(int order, String option) {
		component = new FormComponent();
		component.order = order;
		component.label = option;
	}

	@Override
	public int compareTo(FormValue another) {
		return (this.component.order != null ? this.component.order : 0) - (another.component.order != null ? another.component.order : 0);
	}
	
	@Override
	public String toString() {
		// Falls back to "" when there is no label.
		if (component != null && component.label != null)
			return component.label;
		else
			return "";
	}
}
