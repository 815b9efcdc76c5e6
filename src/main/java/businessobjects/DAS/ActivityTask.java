/*
 * Splits a DASActivity or HourRegistration into a one-day entry: each constructor takes the local
 * calendar day that holds the source's stop time, clips start and stop to that day, and keeps the
 * clipped span as a Duration. The day bounds must be assigned before calculateDuration runs, since
 * it clips against them. getFieldValue renders chosen fields of the entry as text.
 */
package businessobjects.DAS;

import businessobjects.MAS.CodeType;
import businessobjects.MAS.Duration;
import businessobjects.MAS.Task;
import businessobjects.ObjectUtils;
import businessobjects.Registration.HourRegistration;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.UUID;

public class ActivityTask implements Serializable
{
	private static final long serialVersionUID = 296387973428718731L;

	public DASTask historyTask;
	public Task task;

	/**
	 * Midnight of the stop time's day and midnight one day later, in the default time zone.
	 */
	public final Date starttimestamp;
	public final Date stoptimestamp;
	public final Duration duration;

	public final CodeType code;

	public final UUID hourId;
	public CodeType indirecthourcode;
	public final Boolean approved;

	public String workorderid;
	public String taskid;

	public final Date activityStarttimestamp;
	public final Date activityStoptimestamp;

	public ActivityTask(DASActivity activity) {

		// The activity's start and stop must be non-null, as both are dereferenced here and below.
		Calendar cal = Calendar.getInstance();
		cal.setTime(activity.stoptimestamp);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		starttimestamp = cal.getTime();
		cal.add(Calendar.DATE, 1);
		stoptimestamp = cal.getTime();

		// Example: 22:00 on day 1 to 02:00 on day 2 gives the day-2 window, clipped to
		// 00:00–02:00, so 7,200,000 ms; a stop exactly at midnight gives zero.
		duration = calculateDuration(activity);

		// Copies the Activitycode's fields into a new CodeType; a missing code stays null.
		if (activity.code != null) {
			CodeType activityCode = new CodeType();
			activityCode.setDescription(activity.code.getDescription());
			activityCode.internalcode = activity.code.internalcode;
			activityCode.externalcode = activity.code.externalcode;
			activityCode.isbillable = activity.code.isbillable;
			activityCode.iswork = activity.code.iswork;
			code = activityCode;
		} else {
			code = null;
		}
		// An entry built from an activity has no hour id and is not approved.
		hourId = null;
		indirecthourcode = activity.indirecthourcode;

		approved = false;

		workorderid = activity.workorderid;
		taskid = activity.taskid;

		activityStarttimestamp = activity.starttimestamp.before(starttimestamp) ? starttimestamp : activity.starttimestamp;
		activityStoptimestamp = activity.stoptimestamp.after(stoptimestamp) ? stoptimestamp : activity.stoptimestamp;
	}

	public ActivityTask(HourRegistration hourRegistration, boolean approved) {
		Calendar cal = Calendar.getInstance();

		cal.setTime(hourRegistration.adjustedstoptimestamp);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		starttimestamp = cal.getTime();
		cal.add(Calendar.DATE, 1);
		stoptimestamp = cal.getTime();

		code = hourRegistration.activitycode;
		indirecthourcode = hourRegistration.labourcode;
		duration = calculateDuration(hourRegistration);
		hourId = hourRegistration._id;

		this.approved = approved;

		activityStarttimestamp = hourRegistration.adjustedstarttimestamp.before(starttimestamp) ? starttimestamp : hourRegistration.adjustedstarttimestamp;
		activityStoptimestamp = hourRegistration.adjustedstoptimestamp.after(stoptimestamp) ? stoptimestamp : hourRegistration.adjustedstoptimestamp;
	}

	/**
	 * The window is built from the stop time, so to is always the stop itself; only the start can
	 * be clipped.
	 */
	private Duration calculateDuration(DASActivity activity) {
		long from = (activity.starttimestamp.before(starttimestamp) ? starttimestamp : activity.starttimestamp).getTime();
		long to = (activity.stoptimestamp.after(stoptimestamp) ? stoptimestamp : activity.stoptimestamp).getTime();

		long duration = to - from;
		return new Duration(duration);
	}

	private Duration calculateDuration(HourRegistration hourRegistration) {
		long from = (hourRegistration.adjustedstarttimestamp.before(starttimestamp) ? starttimestamp : hourRegistration.adjustedstarttimestamp).getTime();
		long to = (hourRegistration.adjustedstoptimestamp.after(stoptimestamp) ? stoptimestamp : hourRegistration.adjustedstoptimestamp).getTime();

		long duration = to - from;
		return new Duration(duration);
	}

	/**
	 * Splits fields on '|', skipping empty tokens, resolves each through ObjectUtils against this
	 * object and joins the results with single spaces; null fields give "". Example: "a|b"
	 * resolving to x and y gives "x y".
	 */
	public String getFieldValue(String fields, String format){
		StringBuilder sb = new StringBuilder();
		if (fields != null) {
			StringTokenizer st = new StringTokenizer(fields, "|");
			while (st.hasMoreTokens()) {
				String field = st.nextToken();
				String fieldValue = ObjectUtils.getFieldValue(field, format, true, this, fields);
				sb.append(" ");
				sb.append(fieldValue);
			}
		}

		return sb.toString().trim();
	}
}
