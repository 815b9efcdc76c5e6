/*
 * Stores the answers given to one form, or to one repetition of it, as a list of answer items,
 * each holding sub items. Items are found by form item id or by component name. getAnswerItem
 * creates a missing item on demand. copyAnswersByDestination and hasAnswers look only at sub items
 * that have both a value and a data type. Instances sort by their repeater number.
 */
package businessobjects.MAS;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class RegisteredAnswer  implements Serializable, Comparable<RegisteredAnswer> {
	private static final long serialVersionUID = -4971295257774541056L;
	/**
	 * Every instance, including one built by the no-argument constructor, starts with its own
	 * random id.
	 */
	public UUID _id = UUID.randomUUID();
	public UUID parent_id;
	public UUID form_id;
	public FormComponentBase component;
	public UUID parentid;
	public UUID formid;
	public boolean mainform;
	public int repeater;
	/**
	 * Final, so every constructor must create the list; callers change its contents, never the
	 * reference.
	 */
	public final List<AnswerItem> items;

	public RegisteredAnswer() {
		this.items = new ArrayList<AnswerItem>();
	}

	/**
	 * Copies only the form's component name and type into a new component, so later edits here do
	 * not touch the form's component.
	 */
	public RegisteredAnswer(Form form, int repeater, UUID parentId) {
		this.mainform = form.mainform;
		this.repeater = repeater;
		this.form_id = form.getId();
		this.parent_id = parentId;
		this.component = new FormComponentBase();
		this.component.name = form.component.name;
		this.component.type = form.component.type;
		this.items = new ArrayList<AnswerItem>();
	}

	/**
	 * Get-or-create: a form item with no answer yet gets a new item appended, so repeated calls
	 * for the same form item return the same object.
	 */
	public AnswerItem getAnswerItem(FormItem fi) {
		AnswerItem answerItem = getAnswerItem(fi.getId());
		if (answerItem == null) {
			answerItem = new AnswerItem(fi);
			this.items.add(answerItem);
		}
		return answerItem;
	}

	public AnswerItem getAnswerItemByName(String fieldName) {
		for (AnswerItem ai : this.items) {
			if (ai.component.name.equals(fieldName)) {
				return ai;
			}
		}
		return null;
	}
	
	public AnswerItem getAnswerItem(UUID formId) {
		for (AnswerItem ai : this.items) {
			UUID itemFormId = ai.getId();
			if (itemFormId.equals(formId)) {
				return ai;
			}
		}
		return null;
	}
	
	public void removeAnswerItem(UUID formItemId) {
		AnswerItem removeAnswer = getAnswerItem(formItemId);
		if (removeAnswer != null) {
			this.items.remove(removeAnswer);
		}
	}

	/**
	 * Only the first item whose id equals destinationId is copied; sub items with no value, or
	 * with a value of no known data type, are skipped. For example, if that item has three sub
	 * items and one is empty, two copies come back, each keeping the original sub item id.
	 */
	public List<AnswerSubItem> copyAnswersByDestination(UUID destinationId) {
		List<AnswerSubItem> answerCopyList = new ArrayList<AnswerSubItem>();
		for (AnswerItem ai : this.items) {
			if (!ai.getId().equals(destinationId)) {
				continue;
			}
			for (AnswerSubItem si : ai.items) {
				if ((si.component.getValue() == null) || 
					(si.component.getDataType(si.component.getValue()) == null)) 
					continue;

				AnswerSubItem answerCopy = new AnswerSubItem();
				answerCopy.setId(si.getId());
				answerCopy.component = new FormComponentAnswerSub();
				answerCopy.component.name = si.component.name;
				answerCopy.component.type = si.component.type;
				answerCopy.component.label = si.component.label;
				answerCopy.component.order = si.component.order;
				answerCopy.component.setValue(si.component.getValue(), si.component.getDataType(si.component.getValue()));
				answerCopyList.add(answerCopy);
			}
			break;
		}
		return answerCopyList;
	}

	@Override
	public int compareTo(RegisteredAnswer another) {
		// Orders answers by ascending repeater, so repetition 1 sorts before repetition 2.
		return this.repeater - another.repeater;
	}

	public boolean hasAnswers() {
		// only the first answer item that has sub items decides
		for (AnswerItem ai : this.items) {
			Iterator<AnswerSubItem> it = ai.items.iterator();
			if (!it.hasNext())
				continue;

			// Within that item only the first sub item is checked: a value on the second sub item
			// alone still yields false.
			AnswerSubItem si = it.next();
			if (si.component.getValue() != null && si.component.getDataType(si.component.getValue()) != null)
				return true;
			break;
		}
		return false;
	}
}
