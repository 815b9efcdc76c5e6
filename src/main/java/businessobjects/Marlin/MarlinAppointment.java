/*
 * An immutable pair of earliest and latest arrival moments, both fixed in the constructor. No
 * order or null check is made, so an earliest time after the latest is accepted.
 */
package businessobjects.Marlin;

import java.io.Serializable;
import java.util.Date;

public class MarlinAppointment implements Serializable {

    private static final long serialVersionUID = 7719059793855259674L;
    public final Date earliestarrivaldatetime;
    public final Date latestarrivaldatetime;

    public MarlinAppointment(Date earliestarrivaldatetime, Date latestarrivaldatetime) {
        this.earliestarrivaldatetime = earliestarrivaldatetime;
        this.latestarrivaldatetime = latestarrivaldatetime;
    }
}
