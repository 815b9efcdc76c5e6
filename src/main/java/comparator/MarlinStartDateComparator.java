/*
 * Orders tasks by start date ascending; when either start date is null the pair counts as equal.
 */
package comparator;

import businessobjects.Marlin.MarlinTask;

import java.util.Comparator;

public class MarlinStartDateComparator implements Comparator<MarlinTask> {

  public MarlinStartDateComparator() {

  }

  @Override
  public int compare(MarlinTask a1, MarlinTask a2) {
    if (a1.startdate == null || a2.startdate == null) {
      return 0;
    }
    return a1.startdate.compareTo(a2.startdate);
  }
}
