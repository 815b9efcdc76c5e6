/*
 * Serializable window between two dates, ordered by the hour of day of its start.
 */
package businessobjects.Marlin;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class MarlinTimeWindow implements Serializable, Comparable<MarlinTimeWindow> {

    private static final long serialVersionUID = -5503406093997572101L;

    public Date startdatetime;
    public Date finishdatetime;

    public MarlinTimeWindow(Date startDatetime, Date finishDatetime) {
        this.startdatetime = startDatetime;
        this.finishdatetime = finishDatetime;
    }

    /**
     * Compares only the start hour in the default time zone, giving a value from -23 to 23. Dates
     * and minutes are ignored, so 09:05 and 09:59 on different days compare equal. Both start
     * times must be set.
     */
    @Override
    public int compareTo(@NonNull MarlinTimeWindow another) {

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(this.startdatetime);
        cal2.setTime(another.startdatetime);

        return cal1.get(Calendar.HOUR_OF_DAY) - cal2.get(Calendar.HOUR_OF_DAY);

    }
}
