/*
 * Orders customers by their installation schedule plan date for the configured week, breaking
 * same-day ties by a positive sort number. When either customer lacks a week date, the first
 * maintenance plan dates decide instead.
 */
package comparator;

import businessobjects.MDS.MDSCustomer;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class CustomerMaintenanceComparator implements Comparator<MDSCustomer> {

	private final Integer mWeek;

	public CustomerMaintenanceComparator(Integer aWeek) {

		mWeek = aWeek;

	}

	@Override
	public int compare(MDSCustomer a1, MDSCustomer a2) {

		// Dates become yyyyMMdd text, so plan dates on the same day tie whatever their time, and
		// the strings sort in date order.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

		Date a2date = a2.getFirstInstallationMaintenanceSchedulePlanDate();
		Date a2weekDate = a2.getFirstOrSameWeekInstallationSchedulePlanDate(mWeek);
		String s2 = (a2weekDate != null) ? format.format(a2weekDate) : null;

		Date a1date = a1.getFirstInstallationMaintenanceSchedulePlanDate();
		Date a1weekDate = a1.getFirstOrSameWeekInstallationSchedulePlanDate(mWeek);
		String s1 = (a1weekDate != null) ? format.format(a1weekDate) : null;

		if ((a2weekDate != null) && (a1weekDate != null)) {
			int result = s1.compareTo(s2);
			if (result == 0) {
				// Both have a sortnumber
				if ((a2.sortNumber > 0) && (a1.sortNumber > 0)) {
					result = Integer.compare(a1.sortNumber, a2.sortNumber);
				} else {
					// a1 has a sort number, a2 not
					if (a1.sortNumber > 0) {
						result = -1;
					} else {
						// a2 has a sort number, a1 not
						if (a2.sortNumber > 0) {
							result = 1;
						}
					}
				}
			}
			return result;
		} else {
			// Reached when either customer has no week date; the full maintenance plan dates, time
			// included, then decide.
			LogInstrumentation.i("sort", "NO SCHEDULE?");
			if ((a2date != null) && (a1date != null)) {
				int result = a1date.compareTo(a2date);
				LogInstrumentation.i("sort", "comp_ms: " + result);
				return result;
			} else {
				LogInstrumentation.i("sort", "no: 0");
				// If either maintenance date is also missing, the pair compares equal.
				return 0;
			}
		}

	}
}
