/*
 * Holds the answers given for one form item: copied component and group details plus a list of
 * sub-item answers. Sub-answers are found by matching the form sub-item's id, optionally together
 * with the stored value, or by component name. Answer items sort by component order.
 */
package businessobjects.MAS;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AnswerItem implements Serializable, Comparable<AnswerItem> {

	private static final long serialVersionUID = 3663609689191817942L;
	private final UUID _id;
	private UUID internalcode; // Indien gezet gebruikt getId() deze in plaats van _id.

	public FormComponentAnswer component;
	public FormGroup group;

	public List<AnswerSubItem> items = null;

	public AnswerItem() {
		_id = UUID.randomUUID();
		items = new ArrayList<AnswerSubItem>();
	}

	/**
	 * Takes its id from the form item so the answer can be matched back to it. It copies only the
	 * component's name, type and order and the group's title and description; a null group leaves
	 * group null.
	 */
	public AnswerItem(FormItem formItem) {
		this._id = formItem.getId();
		items = new ArrayList<AnswerSubItem>();

		this.component = new FormComponentAnswer();

		this.component.name = formItem.component.name;
		this.component.type = formItem.component.type;
		this.component.order = formItem.component.order;

		if (formItem.group != null) {
			this.group = new FormGroup();
			this.group.title = formItem.group.title;
			this.group.description = formItem.group.description;
		}

	}

	public UUID getId() {
		if (this.internalcode != null)
			return this.internalcode;
		else
			return this._id;
	}

	public AnswerSubItem getAnswerSubItem(FormSubItem si) {
		for (AnswerSubItem i : items)
			if (i.getId().equals(si.getId()))
				return i;
		return null;
	}

	/**
	 * Requires both the sub-item id and a stored value equal to externalanswerid, so several
	 * sub-answers sharing one id can be told apart by their value.
	 */
	public AnswerSubItem getAnswerSubItem(FormSubItem si, String externalanswerid) {

		for (AnswerSubItem i : items) {

			if (i.getId().equals(si.getId()))

				if (i.component.getValue() != null && i.component.getValue().equals(externalanswerid)) {

					return i;

				}
		}

		return null;

	}

	/**
	 * Removes only the first sub-answer whose id matches.
	 */
	public void removeAnswerSubItem(FormSubItem si) {
		AnswerSubItem sub = getAnswerSubItem(si);
		if (sub != null)
			items.remove(sub);
	}

	public AnswerSubItem getAnswerSubItem(String name) {
		for (AnswerSubItem i : items) {
			if (i.component.name.equals(name))
				return i;
		}
		return null;

	}

	@Override
	public int compareTo(AnswerItem item) {
		int order1 = 0;
		int order2 = 0;
		// A missing component or order counts as 0 on either side.
		if (this.component != null && this.component.order != null) {
			order1 = this.component.order.intValue();
		}
		if (item.component != null && item.component.order != null) {
			order2 = item.component.order.intValue();
		}
		return order1 - order2;
	}
}
