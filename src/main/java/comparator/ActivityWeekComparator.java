/*
 * Orders week activities by year and, within the same year, by week number, both ascending.
 */
package comparator;

import businessobjects.DAS.WeekActivity;

import java.util.Comparator;

public class ActivityWeekComparator implements Comparator<WeekActivity> {

	public ActivityWeekComparator() {
	}

	@Override
	public int compare(WeekActivity da1, WeekActivity da2) {

		// year is compared as an object, so equals compares its value rather than its identity.
		if (da1.year.equals(da2.year)) {
			return da1.weekNo.compareTo(da2.weekNo);
		} else {
			return da1.year.compareTo(da2.year);
		}
	}
}
