/*
 * Orders form registrations alphabetically by name, ignoring case; names must be non-null.
 */
package comparator;

import businessobjects.Registration.FormsRegistration;

import java.util.Comparator;

public class FormsRegistrationComparator implements Comparator<FormsRegistration> {

  public FormsRegistrationComparator() {
  }

  @Override
  public int compare(FormsRegistration a1, FormsRegistration a2) {
    return a1.name.compareToIgnoreCase(a2.name);
  }

}
