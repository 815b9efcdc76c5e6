package businessobjects.DAS;

import businessobjects.MAS.Duration;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class WeekActivity implements Serializable {
	private static final long serialVersionUID = -8775600169764743368L;
	public final Date starttimestamp;
	public final Date stoptimestamp;
	public final Duration duration;
	public final Integer weekNo;
	public final Integer year;

	/**
	 * The week is taken from the stop time, with Monday as the first day, so the stop time always
	 * falls inside it.
	 */
	public WeekActivity(DASActivity activity) {

		Calendar ti = Calendar.getInstance();
		ti.setTime(activity.stoptimestamp);
		ti.setFirstDayOfWeek(Calendar.MONDAY);
		// Week number and year are read before the date is moved. The year is the year the week
		// belongs to, so a late-December date in week 1 takes the next year.
		weekNo = ti.get(Calendar.WEEK_OF_YEAR);
		int calYear = ti.get(Calendar.YEAR);
		int month = ti.get(Calendar.MONTH);
		year = weekNo == 1 && month == Calendar.DECEMBER ? calYear + 1
				: weekNo > 1 && month == Calendar.JANUARY ? calYear - 1 : calYear;
		// Moves back to Monday of the same week, e.g. a Sunday 14:00 stop gives Monday 00:00 six
		// days earlier.
		ti.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		// start midnight
		ti.set(Calendar.HOUR_OF_DAY, 0);
		ti.set(Calendar.MINUTE, 0);
		ti.set(Calendar.SECOND, 0);
		ti.set(Calendar.MILLISECOND, 0);
		starttimestamp = ti.getTime();

		// Sunday of the same week; milliseconds are zero, so the last second's fraction is left
		// out.
		ti.add(Calendar.DATE, 6);
		// end day at 23:59:59
		ti.set(Calendar.HOUR_OF_DAY, 23);
		ti.set(Calendar.MINUTE, 59);
		ti.set(Calendar.SECOND, 59);
		ti.set(Calendar.MILLISECOND, 0);
		stoptimestamp = ti.getTime();
		duration = calculateDuration(activity);
	}

	/**
	 * Only the start can fall outside the week. For example, Sunday 22:00 to Monday 02:00, in the
	 * Monday's week, counts 2 hours.
	 */
	public Duration calculateDuration(DASActivity activity) {
		// activity time clipped to the bounds of this week
		long millis = (activity.stoptimestamp.after(stoptimestamp) ? stoptimestamp.getTime() : activity.stoptimestamp.getTime()) -
				(activity.starttimestamp.before(starttimestamp) ? starttimestamp.getTime() : activity.starttimestamp.getTime());

		return new Duration(millis);
	}
}
