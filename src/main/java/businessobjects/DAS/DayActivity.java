/*
 * Represents one calendar day, from local midnight to the next midnight in the default time zone,
 * and how much of an activity falls inside it. Each constructor anchors the day on the activity's
 * end time. calculateDuration clips the activity's start and end to the day's bounds, so a run
 * crossing midnight counts only its part within the anchored day. The Date constructor gives a day
 * with zero duration.
 */
package businessobjects.DAS;

import businessobjects.MAS.Duration;
import businessobjects.Registration.HourRegistration;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class DayActivity implements Serializable {
    private static final long serialVersionUID = 7117197644926543889L;

    public final Date starttimestamp;
    public final Date stoptimestamp;
    public final Duration duration;

    public DayActivity(Date date) {
        Calendar selected = Calendar.getInstance();
        selected.setTime(date);
        selected.set(Calendar.HOUR_OF_DAY, 0);
        selected.set(Calendar.MINUTE, 0);
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        this.starttimestamp = selected.getTime();
        // Adding one calendar day, not a fixed 24 hours, keeps the exclusive end at the next local
        // midnight even on days of other lengths.
        selected.add(Calendar.DATE, 1);
        this.stoptimestamp = selected.getTime();
        this.duration = new Duration(0L);
    }

    public DayActivity(DASActivity activity) {
        Calendar selected = Calendar.getInstance();
        selected.setTime(activity.stoptimestamp);
        selected.set(Calendar.HOUR_OF_DAY, 0);
        selected.set(Calendar.MINUTE, 0);
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        this.starttimestamp = selected.getTime();
        selected.add(Calendar.DATE, 1);
        this.stoptimestamp = selected.getTime();
        this.duration = calculateDuration(activity);
    }

    public DayActivity(HourRegistration activity) {
        Calendar selected = Calendar.getInstance();
        selected.setTime(activity.adjustedstoptimestamp);
        selected.set(Calendar.HOUR_OF_DAY, 0);
        selected.set(Calendar.MINUTE, 0);
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        this.starttimestamp = selected.getTime();
        selected.add(Calendar.DATE, 1);
        this.stoptimestamp = selected.getTime();
        this.duration = calculateDuration(activity);
    }

    public DayActivity(VerifiedHours activity) {
        Calendar selected = Calendar.getInstance();
        selected.setTime(activity.finishtimestamp);
        selected.set(Calendar.HOUR_OF_DAY, 0);
        selected.set(Calendar.MINUTE, 0);
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        this.starttimestamp = selected.getTime();
        selected.add(Calendar.DATE, 1);
        this.stoptimestamp = selected.getTime();
        this.duration = calculateDuration(activity);
    }

    /**
     * Clipping example: an activity from 22:00 to 02:00 next day, anchored on the second day,
     * starts at midnight and lasts 7,200,000 ms (two hours). An activity wholly outside the day
     * gives a negative difference.
     */
    public Duration calculateDuration(DASActivity activity) {
        long start = activity.starttimestamp.before(this.starttimestamp) ? this.starttimestamp.getTime() : activity.starttimestamp.getTime();
        long end = activity.stoptimestamp.after(this.stoptimestamp) ? this.stoptimestamp.getTime() : activity.stoptimestamp.getTime();

        return new Duration(end - start);
    }

    /**
     * Same clipping, but on the adjusted start and stop timestamps.
     */
    public Duration calculateDuration(HourRegistration activity) {
        long start = activity.adjustedstarttimestamp.before(this.starttimestamp) ? this.starttimestamp.getTime() : activity.adjustedstarttimestamp.getTime();
        long end = activity.adjustedstoptimestamp.after(this.stoptimestamp) ? this.stoptimestamp.getTime() : activity.adjustedstoptimestamp.getTime();

        return new Duration(end - start);
    }

    /**
     * Same clipping, with finishtimestamp as the end.
     */
    public Duration calculateDuration(VerifiedHours activity) {
        long start = activity.starttimestamp.before(this.starttimestamp) ? this.starttimestamp.getTime() : activity.starttimestamp.getTime();
        long end = activity.finishtimestamp.after(this.stoptimestamp) ? this.stoptimestamp.getTime() : activity.finishtimestamp.getTime();

        return new Duration(end - start);
    }
}
