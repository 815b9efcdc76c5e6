/*
 * Orders planned entries by allocation date. Sort direction and the placement of unallocated
 * entries come from settings read once at construction. Unlike the task ordering, it reads a
 * single allocation field and breaks ties between two unallocated entries by _id.
 */
package comparator;

import businessobjects.MAS.Planned;
import businessobjects.Time;

import com.mivalin.nemofive.NemoApplication;

import java.util.Comparator;
import java.util.Date;

public class PlannedAllocationComparator implements Comparator<Planned> {

	private final boolean mAscending;
	private final String mFreeTaskSort;

	/**
	 * Setting values are matched after upper-casing; unrecognised values fall into the TODAY
	 * branch.
	 */
	public static final String freeTaskToday = "TODAY";
	public static final String freeTaskFirst = "TOP";
	public static final String freeTaskLast = "BOTTOM";

	public PlannedAllocationComparator() {
		mAscending = NemoApplication.getSettings().sortAllocationAsc();
		mFreeTaskSort = NemoApplication.getSettings().freeTaskSort();
	}

	@Override
	public int compare(Planned aPlanned1, Planned aPlanned2) {
		if ((aPlanned1 == null) || (aPlanned2 == null)) {
			return 0;
		}

		Date a1 = aPlanned1.allocation;
		Date a2 = aPlanned2.allocation;

		if ((a1 == null) && (a2 == null)) {
			// Two unallocated entries order by _id ascending, whatever the direction setting.
			return aPlanned1._id.compareTo(aPlanned2._id);
		}

		switch (mFreeTaskSort.toUpperCase()) {
			case freeTaskFirst:
				// Long.MIN_VALUE puts unallocated entries first in ascending order and last in
				// descending order; MAX_VALUE below does the reverse.
				a1 = (aPlanned1.allocation != null) ? aPlanned1.allocation : new Date(Long.MIN_VALUE);
				a2 = (aPlanned2.allocation != null) ? aPlanned2.allocation : new Date(Long.MIN_VALUE);
				break;

			case freeTaskLast:
				a1 = (aPlanned1.allocation != null) ? aPlanned1.allocation : new Date(Long.MAX_VALUE);
				a2 = (aPlanned2.allocation != null) ? aPlanned2.allocation : new Date(Long.MAX_VALUE);
				break;

			case freeTaskToday:
			default:
				// Now is read on each call, so in ascending order an unallocated entry ranks after
				// past allocations and before future ones.
				Date today = Time.now();
				if (aPlanned1.allocation != null) {
					a1 = aPlanned1.allocation;
				} else {
					a1 = today;
				}
				if (aPlanned2.allocation != null) {
					a2 = aPlanned2.allocation;
				} else {
					a2 = today;
				}
				break;
		}
		// Descending order swaps the arguments rather than negating the result.
		if (!mAscending) {
			return a2.compareTo(a1);
		} else {
			return a1.compareTo(a2);
		}
	}
}
