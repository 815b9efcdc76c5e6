/*
 * Holds a visit duration and an arrival window as decimal hours. getEarliestArrival and
 * getLatestArrival turn the window bounds into time-of-day text through
 * Constants.DATETIME_FORMAT_TIME.
 */
package businessobjects.MDS.Settings;

import businessobjects.Constants;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;

public class VisitTimeDuration implements Serializable{
    private static final long serialVersionUID = -2917308024142947164L;

    public BigDecimal duration;
    public BigDecimal earliestarrivaltime;
    public BigDecimal latestarrivaltime;

    public String getEarliestArrival() {
        return getTime(earliestarrivaltime);
    }

    public String getLatestArrival() {
        return getTime(latestarrivaltime);
    }

    /**
     * Splits the decimal hours into whole hours and minutes on today's calendar. For example, 8.75
     * gives hour 8, and 0.75 × 60 gives minute 45. intValue truncates, so 8.999 becomes 8:59. A
     * null value throws NullPointerException.
     */
    private String getTime(BigDecimal time) {
        int hour = time.intValue();
        int min = time.add(new BigDecimal(-1 * hour)).multiply(new BigDecimal(60)).intValue();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, 0);
        return Constants.DATETIME_FORMAT_TIME().format(cal.getTime());
    }
}
