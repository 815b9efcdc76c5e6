/*
 * Orders tasks by their user allocation date. The sort direction and the placement of unallocated
 * tasks are read from application settings when the comparator is built. Two tasks that both lack
 * an allocation are ordered by their state timestamps. When only one task lacks an allocation, it
 * is ranked as if its date were the latest possible, the earliest possible or the current time,
 * depending on the setting.
 */
package comparator;

import businessobjects.MAS.MinimalTask;
import businessobjects.Time;

import com.mivalin.nemofive.NemoApplication;

import java.util.Comparator;
import java.util.Date;

public class UserOrderComparator implements Comparator<MinimalTask> {

    public static final String freeTaskFirst = "TOP";
    public static final String freeTaskLast = "BOTTOM";
    public static final String freeTaskToday = "TODAY";

    /**
     * Both settings are read only once, in the constructor, so a comparator built before a
     * settings change keeps sorting the old way.
     */
    private final boolean mAscending;
    private final String mFreeTaskSort;

    public UserOrderComparator() {
        mAscending = NemoApplication.getSettings().sortAllocationAsc();
        mFreeTaskSort = NemoApplication.getSettings().freeTaskSort();
    }

    @Override
    public int compare(MinimalTask lhsTask, MinimalTask rhsTask) {
        // A null task compares as equal to anything, so the sort algorithm leaves it wherever it
        // falls.
        if (lhsTask == null || rhsTask == null) {
            return 0;
        }
        final Date l = lhsTask.userAllocation;
        final Date r = rhsTask.userAllocation;

        // Two unallocated tasks are ordered by state timestamp, oldest first, whatever mAscending
        // says. Past this check at most one of l and r is null.
        if (l == null && r == null) {
            return lhsTask.statenewtimestamp.compareTo(rhsTask.statenewtimestamp);
        }

        // start = least recent

        Date lStart;
        Date rStart;

        // Tasks without a user allocation are placed at the end, at the start or at today's time
        switch (mFreeTaskSort.toUpperCase()) {
            case freeTaskLast:
                lStart = (l == null) ? new Date(Long.MAX_VALUE) : l;
                rStart = (r == null) ? new Date(Long.MAX_VALUE) : r;
                break;
            case freeTaskFirst:
                lStart = (l == null) ? new Date(Long.MIN_VALUE) : l;
                rStart = (r == null) ? new Date(Long.MIN_VALUE) : r;
                break;
            case freeTaskToday:
            default:
                // The current time is read once per comparison, so an unallocated task ranks among
                // the dated ones as if it were allocated right now.
                Date today = Time.now();
                lStart = (l == null) ? today : l;
                rStart = (r == null) ? today : r;
                break;
        }

        // Descending order swaps the operands rather than negating the result.
        if (!mAscending) {
            return rStart.compareTo(lStart);
        } else {
            return lStart.compareTo(rStart);
        }
    }
}
