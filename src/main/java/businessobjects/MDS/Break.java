package businessobjects.MDS;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class Break implements Serializable, Comparable<Break> {

    private static final long serialVersionUID = 2160735629216961103L;
    public Date start;
    public Date finish;

    /**
     * Orders by time of day only: a 10:15 break on a later day sorts before a 12:30 break. Both
     * starts must be set.
     */
    public int compareTo(Break other) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(start);
        cal2.setTime(other.start);
        cal1.set(2000, Calendar.FEBRUARY, 1); //Only the time of day is compared, so both get the same date
        cal2.set(2000, Calendar.FEBRUARY, 1);
        return cal1.compareTo(cal2);
    }
}
