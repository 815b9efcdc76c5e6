package comparator;

import businessobjects.DAS.VerifiedHours;

import java.util.Comparator;

public class VerifiedHourComparator implements Comparator<VerifiedHours> {
    @Override
    public int compare(VerifiedHours hour, VerifiedHours earlierHour) {
        // Sorts by start timestamp, earliest first, and returns 0 for equal timestamps.
        if(hour.starttimestamp.before(earlierHour.starttimestamp)) {
            return -1;
        } else if(hour.starttimestamp.equals(earlierHour.starttimestamp)) {
            return 0;
        }
        return 1;
    }
}
