/*
 * Describes an opening period: a start and finish time, a whole-day flag, breaks and an optional
 * weekly repetition. compareTo places repeating periods before one-off ones. consecutiveDays turns
 * the repetition's days into labels, either a single day or a start and end joined by a hyphen.
 */
package businessobjects.MDS;

import businessobjects.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTimeConstants;

public class OpeningTime implements Serializable, Comparable<OpeningTime> {
	private static final long serialVersionUID = 2220090632197081807L;

	public OpeningTime() {

		// Defaults to 09:00 to 18:00 on today's date in the default time zone, not whole-day, with
		// a new Repetition.
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();

		c1.set(Calendar.HOUR_OF_DAY, 9);
		c1.set(Calendar.MINUTE, 0);
		c1.set(Calendar.SECOND, 0);
		c1.set(Calendar.MILLISECOND, 0);

		c2.set(Calendar.HOUR_OF_DAY, 18);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);

		this.start = c1.getTime();
		this.finish = c2.getTime();
		this.wholeday = false;

		this.repetition = new Repetition();
	}
	public Repetition repetition;
	public Date start;
	public Date finish;
	public Boolean wholeday;

	public List<Break> breaks;

	// Повторяющиеся объекты идут наверху
	@Override
	public int compareTo(OpeningTime arg0) {
		// Two repeating entries defer to Repetition.compareTo and two one-off entries compare by
		// start; otherwise the repeating one comes first.
		if (repetition != null && arg0.repetition != null) {
			return repetition.compareTo(arg0.repetition);
		}

		if (repetition == null && arg0.repetition == null) {
			return start.compareTo(arg0.start);
		}
		if (repetition != null) {
			return -1;
		}
		return 1;
	}
	public List<String> consecutiveDays() {
		List<String> days = new ArrayList<String>();
		if (repetition == null) {
			return days;
		}
		int currentpos;
		currentpos = DateTimeConstants.MONDAY;
		// Days use Joda numbering, Monday 1 to Sunday 7, and the loop runs while a positive start
		// day is found. An end of 0 becomes a range through Sunday, and 8 ends the scan. Example:
		// start 1 and end 3 give one label, and the scan resumes at 4.
		while ((currentpos = repetition.getFirstStartDayNumber(currentpos)) > 0) {
			int tempday;
			// Single day
			if (currentpos == (tempday = repetition.getFirstEndDayNumber(currentpos))) {
				days.add(repetition.getDayOfWeek(currentpos));
			} else {

				if (tempday == 0) {
					days.add(Utils.join("-", repetition.getDayOfWeek(currentpos), repetition.getDayOfWeek(DateTimeConstants.SUNDAY)));
				} else {
					days.add(Utils.join("-", repetition.getDayOfWeek(currentpos), repetition.getDayOfWeek(tempday)));
				}
			}
			if (tempday != 0) {
				currentpos = tempday + 1;
			} else {
				currentpos = 8;
			}
		}
		return days;
	}
}
