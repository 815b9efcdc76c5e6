/*
 * Orders tasks by workflow state rank from New to Finished, then within one state by state
 * timestamp, ascending or descending according to the allocation sort setting.
 */
package adapters;

import businessobjects.MAS.MinimalTask;
import businessobjects.Time;

import com.mivalin.nemofive.NemoApplication;

import java.util.Comparator;
import java.util.Date;

public class StatusComparator implements Comparator<MinimalTask> {

  @Override
  public int compare(MinimalTask lhs, MinimalTask rhs) {

    // Null tasks or null states compare as equal.
    if (lhs == null || lhs.state == null || rhs == null || rhs.state == null) return 0;

    if (!lhs.state.equals(rhs.state)) {
      // Rank difference, e.g. Started (4) minus New (1) gives 3, so New sorts first. States
      // differing only in case are unequal here but share a rank, giving 0.
      return getStatusNo(lhs.state) - getStatusNo(rhs.state);
    }
    // A missing timestamp counts as the current time.
    Date time1 = (lhs.statetimestamp != null ? lhs.statetimestamp : Time.now());
    Date time2 = (rhs.statetimestamp != null ? rhs.statetimestamp : Time.now());

    if (NemoApplication.getSettings().sortAllocationAsc()) {
      return time1.compareTo(time2);
    }
    return time2.compareTo(time1);
  }

  private int getStatusNo(String state) {
    if (state.equalsIgnoreCase("New")) {
      return 1;
    } else if (state.equalsIgnoreCase("Available")) {
      return 2;
    } else if (state.equalsIgnoreCase("Travel")) {
      return 3;
    } else if (state.equalsIgnoreCase("Started")) {
      return 4;
    } else if (state.equalsIgnoreCase("Interrupted")) {
      return 5;
    } else if (state.equalsIgnoreCase("Unfinished")) {
      return 6;
    } else if (state.equalsIgnoreCase("Finished")) {
      return 7;
    }
    // Unrecognised states rank 0, ahead of New.
    return 0;
  }
}
