/*
 * Orders day activities by start timestamp, earliest first; both timestamps are dereferenced, so
 * they must be non-null.
 */
package comparator;

import businessobjects.DAS.DayActivity;

import java.util.Comparator;

public class ActivityDayComparator implements Comparator<DayActivity> {

	public ActivityDayComparator() {
	}

	@Override
	public int compare(DayActivity da1, DayActivity da2) {

		if (da1.starttimestamp.before(da2.starttimestamp)) {
			return -1;
		} else if (da1.starttimestamp.equals(da2.starttimestamp)) {
			return 0;
		} else {
			return 1;
		}
	}
}
