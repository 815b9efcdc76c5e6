/*
 * Sorts verified hours by start timestamp, earliest first: an earlier start gives -1, an equal
 * start 0 and a later start 1.
 */
package comparator;

import businessobjects.DAS.VerifiedHours;

import java.util.Comparator;

public class VerifiedHourComparator implements Comparator<VerifiedHours> {
    @Override
    public int compare(VerifiedHours hour, VerifiedHours otherHour) {
        if(hour.starttimestamp.before(otherHour.starttimestamp)) {
            return -1;
        } else if(hour.starttimestamp.equals(otherHour.starttimestamp)) {
            return 0;
        }
        return 1;
    }
}
