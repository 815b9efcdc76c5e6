/*
 * Serializable holder for the dates gepland, begintijd and eindtijd plus a week string; setWeek
 * and setGepland only assign their fields, and compareTo casts its argument to Day.
 */
package businessobjects.MAS;

import java.io.Serializable;
import java.util.Date;

public class Day implements Serializable, Comparable{
    private static final long serialVersionUID = 1827772188374542292L;
    public Date gepland;
    public String week;
    public Date begintijd;
    public Date eindtijd;

    @Override
    public int compareTo(Object another) {
        return ((Day)another).toString().compareTo(((Day)another).toString());
    }
    public void setWeek(String week) {
        this.week = week;
    }

    public void setGepland(Date gepland) {
        this.gepland = gepland;
    }
    
    
}
