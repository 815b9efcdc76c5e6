/*
 * Serializable sub-item of a form item that links a component, an optional query id, a variable,
 * an option, values and actions. It sorts by component order and offers action lookups and a text
 * filter.
 */
package businessobjects.MAS;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FormSubItem implements Serializable, Comparable<FormSubItem> {
	private static final long serialVersionUID = -5130123666865910105L;

	private UUID _id;
	public UUID query_id;
	public FormComponent component;
	public FormVariable variable;
	public FormOption option;
	public List<FormValue> values;
	public List<FormAction> actions;

	public UUID getId() {
		return _id;
	}
	
	@Override
	public int compareTo(FormSubItem another) {
		// A missing component or order counts as 0, e.g. order 3 against none gives 3.
		int order = 0;
		if (this.component != null && this.component.order != null)
			order = this.component.order;
		int anotherOrder = 0;
		if (another.component != null && another.component.order != null)
			anotherOrder = another.component.order;

		return order - anotherOrder;
	}
	
	@Override
	public String toString() {
		if (component != null) {
			return component.name + " " + component.type;
		} else {
			return _id.toString();
		}
	}

	/**
	 * Returns the first action in list order whose trigger is null or equals the given one
	 * ignoring case, so a trigger-less action earlier in the list catches every trigger.
	 */
	public FormAction getActionByTrigger(String trigger) {
		if (this.actions != null) {
			for (FormAction a : this.actions) {
				if (a.trigger == null || a.trigger.equalsIgnoreCase(trigger))
					return a;
			}
		}
		return null;
	}

	public List<FormAction> getExecuteActions() {
		List<FormAction> executeActions = new ArrayList<FormAction>();
		if (this.actions != null) {
			for (FormAction a : this.actions) {
				// Exact, case-sensitive match on the action component's type.
				if (a.component.type.equals("actionExecute"))
					executeActions.add(a);
			}
		}
		return executeActions;
	}

	public boolean filter(String filterString) {
		// Only the component text is lowercased, so filterString should already be lowercase; it
		// matches a substring of the name or the label.
		return (component.name.toLowerCase(Locale.US).contains(filterString) || component.label.toLowerCase(Locale.US).contains(filterString));
	}
}
