/*
 * Orders activity totals alphabetically by the description of their code, using case-sensitive
 * String ordering.
 */
package comparator;

import businessobjects.DAS.ActivityTotal;

import java.util.Comparator;

public class ActivityTotalComparator implements Comparator<ActivityTotal> {

	public ActivityTotalComparator() {
	}

	@Override
	public int compare(ActivityTotal da1, ActivityTotal da2) {

		return da1.code.getDescription().compareTo(da2.code.getDescription());
	}
}
