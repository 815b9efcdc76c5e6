/*
 * Applies the same one-day split as ActivityTask to a DASActivity, without ids, approval or field
 * rendering: the window is the local day holding the stop time, and duration is the clipped
 * start-to-stop span.
 */
package businessobjects.DAS;

import businessobjects.MAS.CodeType;
import businessobjects.MAS.Duration;
import businessobjects.MDS.Activitycode;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class ActivityTotal implements Serializable
{
	private static final long serialVersionUID = -5631321922912855389L;

	public final Date starttimestamp;
	public final Date stoptimestamp;
	public final Duration duration;

	/**
	 * Holds the activity's Activitycode by reference, unlike ActivityTask, which copies it into a
	 * CodeType.
	 */
	public final Activitycode code;
	public final CodeType indirecthourcode;

	public ActivityTotal(DASActivity activity)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(activity.stoptimestamp);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		starttimestamp = cal.getTime();
		cal.add(Calendar.DATE, 1);
		stoptimestamp = cal.getTime();

		duration = calculateDuration(activity);

		code = activity.code;
		indirecthourcode = activity.indirecthourcode;
	}

	/**
	 * to never exceeds the activity's own stop, because the window is built from it.
	 */
	public Duration calculateDuration(DASActivity activity)
	{
		long from = (activity.starttimestamp.before(starttimestamp) ? starttimestamp : activity.starttimestamp).getTime();
		long to = (activity.stoptimestamp.after(stoptimestamp) ? stoptimestamp : activity.stoptimestamp).getTime();

		long duration = to - from;
		return new Duration(duration);
	}
}
