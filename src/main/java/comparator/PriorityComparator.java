/*
 * Orders tasks by priority string, case-sensitive. A null or empty priority becomes "zz", which
 * places it after priorities starting with a digit, a capital or a letter before 'z'. A null task
 * compares equal.
 */
package comparator;

import businessobjects.MAS.MinimalTask;

import java.util.Comparator;

public class PriorityComparator implements Comparator<MinimalTask> {

  public PriorityComparator() {

  }

  @Override
  public int compare(MinimalTask a1, MinimalTask a2) {
    if (a1 == null || a2 == null) {
      return 0;
    }
    String p1 = (a1.priority != null && !a1.priority.isEmpty()) ? a1.priority : "zz";
    String p2 = (a2.priority != null && !a2.priority.isEmpty()) ? a2.priority : "zz";
    return p1.compareTo(p2);
  }
}
