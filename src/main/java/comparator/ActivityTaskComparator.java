/*
 * Orders activity tasks by activityStarttimestamp, earliest first; equal timestamps give 0, and
 * both timestamps must be non-null.
 */
package comparator;

import businessobjects.DAS.ActivityTask;

import java.util.Comparator;

public class ActivityTaskComparator implements Comparator<ActivityTask> {

	public ActivityTaskComparator() {
	}

	@Override
	public int compare(ActivityTask da1, ActivityTask da2) {

		if (da1.activityStarttimestamp.before(da2.activityStarttimestamp)) {
			return -1;
		} else if (da1.activityStarttimestamp.equals(da2.activityStarttimestamp)) {
			return 0;
		} else {
			return 1;
		}
	}
}
