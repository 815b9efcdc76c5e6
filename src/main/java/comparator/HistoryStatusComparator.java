/*
 * Orders DAS tasks by the rank of their current state and, within one rank, by state timestamp
 * with the newest first.
 */
package comparator;

import businessobjects.DAS.DASTask;
import businessobjects.Registration.DASStateRegistration;

import java.util.Comparator;

public class HistoryStatusComparator implements Comparator<DASTask> {

  @Override
  public int compare(DASTask a1, DASTask a2) {
    int s1 = getStatusNo(a1.currentState());
    int s2 = getStatusNo(a2.currentState());
    if (s1 != s2) {
      // Ranks run from 1 to 5, so the subtraction cannot overflow and lower ranks come first.
      return s1 - s2;
    } else {
      // The arguments are swapped so the later timestamp sorts first.
      return (a2.currentState().timestamp.compareTo(a1.currentState().timestamp));
    }
  }


  /**
   * A null state counts as New; ranks are New 1, Started 2, Interrupted 3, Unfinished 4, and any
   * other code, e.g. Finished, 5.
   */
  private int getStatusNo(DASStateRegistration state) {
    String internalcode = "New";
    if (state != null) {
      internalcode = state.code.internalcode;
    }
    if (internalcode.equalsIgnoreCase("New")) {
      return 1;
    } else if (internalcode.equalsIgnoreCase("Started")) {
      return 2;
    } else if (internalcode.equalsIgnoreCase("Interrupted")) {
      return 3;
    } else if (internalcode.equalsIgnoreCase("Unfinished")) {
      return 4;
    }
    return 5;
  }

}
