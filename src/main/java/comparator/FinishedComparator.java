/*
 * Orders DAS tasks by the timestamp of their finished state in epoch milliseconds, earliest first;
 * each task must have a finished state with a timestamp.
 */
package comparator;

import businessobjects.DAS.DASTask;

import java.util.Comparator;

public class FinishedComparator implements Comparator<DASTask> {

  @Override
  public int compare(DASTask a1, DASTask a2) {
    if (a1.finishedState().timestamp.getTime() > a2.finishedState().timestamp.getTime()) {
      return 1;
    } else if (a1.finishedState().timestamp.getTime() < a2.finishedState().timestamp.getTime()) {
      return -1;
    }
    return 0;
  }

}
