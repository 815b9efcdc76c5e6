/*
 * Orders tasks by project number and then by project part, both in alphanumeric order, so "P9"
 * precedes "P10". A missing number or part is compared as the empty string.
 */
package comparator;

import businessobjects.MAS.MinimalTask;

import java.util.Comparator;

public class ProjectComparator implements Comparator<MinimalTask> {

	/**
	 * The default alphanumeric comparator compares non-digit runs case-sensitively.
	 */
	AlphanumComparator comparator = new AlphanumComparator();

	public ProjectComparator() {

	}

	@Override
	public int compare(MinimalTask m1, MinimalTask m2) {
		if ((m1 == null) || (m2 == null)) {
			return 0;
		}

		int result = 0;
		if ((m1.projectnumber != null) && (m2.projectnumber != null)) {
			// Numbers are matched exactly here but ordered alphanumerically below.
			if (m1.projectnumber.equals(m2.projectnumber)) {
				if ((m1.projectpart != null) && (m2.projectpart != null)) {
					result = comparator.compare(m1.projectpart, m2.projectpart);
				} else if ((m1.projectpart != null)) {
					result = comparator.compare(m1.projectpart, "");
				} else if ((m2.projectpart != null)) {
					result = comparator.compare("", m2.projectpart);
				}
			} else {
				result = comparator.compare(m1.projectnumber, m2.projectnumber);
			}

		} else if ((m1.projectnumber != null)) {
			// Compared with "", a non-empty number sorts after a missing one, since the
			// alphanumeric comparison falls through to the length difference.
			result = comparator.compare(m1.projectnumber, "");
		} else if ((m2.projectnumber != null)) {
			result = comparator.compare("", m2.projectnumber);
		}

		return result;

	}
}
