/*
 * Orders form sub-items by the group name that DeliveryReturnAnswerAdapter.getGroupName derives
 * from the component name, then by the component name itself, both ignoring case. An item with no
 * component or no name compares as empty strings.
 */
package comparator;

import adapters.DeliveryReturnAnswerAdapter;

import businessobjects.MAS.FormSubItem;

import java.util.Comparator;

public class FormSubItemNameComparator implements Comparator<FormSubItem> {

  public FormSubItemNameComparator() {

  }

  @Override
  public int compare(FormSubItem a1, FormSubItem a2) {
    String group1 = "";
    String name1 = "";
    String group2 = "";
    String name2 = "";
    if ((a1.component != null) && (a1.component.name != null)) {
      group1 = DeliveryReturnAnswerAdapter.getGroupName(a1.component.name);
      name1 = a1.component.name;
    }
    if ((a2.component != null) && (a2.component.name != null)) {
      group2 = DeliveryReturnAnswerAdapter.getGroupName(a2.component.name);
      name2 = a2.component.name;
    }
    // When the groups differ they decide; names only order items within one group.
    if (!group1.equalsIgnoreCase(group2)) {
      return group1.compareToIgnoreCase(group2);
    }
    return name1.compareToIgnoreCase(name2);
  }

}
