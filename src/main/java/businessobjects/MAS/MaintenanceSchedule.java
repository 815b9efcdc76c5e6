/*
 * Serializable maintenance schedule for a task type: an interval in days, weeks, months or years,
 * a start and optional finish date, and preferred resources. New instances default to a random
 * external code, an empty description and an interval of 1 year starting at construction time.
 */
package businessobjects.MAS;

import businessobjects.Time;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MaintenanceSchedule implements Serializable, Comparable<MaintenanceSchedule> {
    private static final long serialVersionUID = 6477062408014366436L;
    public static final String DAYS = "days";
    public static final String WEEKS = "weeks";
    public static final String MONTHS = "months";
    public static final String YEARS = "years";

    public String tasktypecodeid;
    public String externalcode = UUID.randomUUID().toString();
    public String description = "";
    public BigDecimal interval = new BigDecimal(1);
    public String intervalunit = YEARS;
    public Date start = Time.now();
    public Date finish;
    public List<String> preferredresources;

    @Override
    public int compareTo(MaintenanceSchedule otherMS) {
        return 0;
    }
}
