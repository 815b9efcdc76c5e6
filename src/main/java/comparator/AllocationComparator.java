/*
 * Orders minimal tasks by their earliest allocation date. The sort direction, and where tasks with
 * no allocation land, come from application settings read once at construction. Unallocated tasks
 * are treated as dated at the earliest possible instant, the latest possible instant, or now.
 */
package comparator;

import businessobjects.MAS.MinimalTask;
import businessobjects.Time;

import com.mivalin.nemofive.NemoApplication;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AllocationComparator implements Comparator<MinimalTask> {

	/**
	 * Recognised values of the free-task setting, matched after upper-casing; any other value
	 * behaves like TODAY.
	 */
	public static final String freeTaskToday = "TODAY";
	public static final String freeTaskFirst = "TOP";
	public static final String freeTaskLast = "BOTTOM";

	private final boolean mAscending;
	private final String mFreeTaskSort;

	public AllocationComparator() {

		// Settings are read only here, so a comparator built before a settings change keeps the
		// old order.
		mAscending = NemoApplication.getSettings().sortAllocationAsc();
		mFreeTaskSort = NemoApplication.getSettings().freeTaskSort();

	}

	@Override
	public int compare(MinimalTask m1, MinimalTask m2) {
		if ((m1 == null) || (m2 == null)) {
			return 0;
		}

		Date a1 = getFirstAllocation(m1);
		Date a2 = getFirstAllocation(m2);

		if ((a1 == null) && (a2 == null)) {
			// Two unallocated tasks ignore both settings and order by statenewtimestamp ascending,
			// even when mAscending is false.
			return m1.statenewtimestamp.compareTo(m2.statenewtimestamp);
		}

		switch (mFreeTaskSort.toUpperCase()) {
		case freeTaskFirst:
			if (a1 == null) {
				// Long.MIN_VALUE puts unallocated tasks before every allocated one in ascending
				// order, and after them in descending order.
				a1 = new Date(Long.MIN_VALUE);
			}
			if (a2 == null) {
				a2 = new Date(Long.MIN_VALUE);
			}
			break;

		case freeTaskLast:
			if (a1 == null) {
				a1 = new Date(Long.MAX_VALUE);
			}
			if (a2 == null) {
				a2 = new Date(Long.MAX_VALUE);
			}
			break;

		case freeTaskToday:
		default:
			// Time.now() is read on each comparison, so an unallocated task ranks as if allocated
			// at this moment: after past allocations and before future ones in ascending order.
			Date today = Time.now();
			if (a1 == null) {
				a1 = today;
			}
			if (a2 == null) {
				a2 = today;
			}
			break;
		}

		if (!mAscending) {
			return a2.compareTo(a1);
		} else {
			return a1.compareTo(a2);
		}
	}

	private Date getFirstAllocation(MinimalTask task) {
		if (task.allocation != null) {
			return task.allocation;
		}
		if ((task.allocations != null) && (!task.allocations.isEmpty())) {
			// Sorts the task's own list in place by its elements' natural order and takes the
			// timestamp at index 0, so comparing tasks reorders their allocations lists.
			Collections.sort(task.allocations);
			return task.allocations.get(0).timestamp;
		}
		return null;

	}
}
