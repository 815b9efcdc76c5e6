/*
 * One allocation of a task to a resource over a start and end date. It may carry an appointment, a
 * distribution and its id. The object is identified through IMarlinObject by Id.
 */
package businessobjects.Marlin;

import java.io.Serializable;
import java.util.Date;

public class MarlinAllocation implements Marlin.IMarlinObject, Serializable {
    private static final long serialVersionUID = 1815307282996126009L;

    public Date EndDate;
    public Date StartDate;
    public String ResourceId;
    public final String Id;
    public final Boolean statechanged;
    public final Boolean updateappointment;
    public MinimalMarlinTask task;
    public MarlinAppointment appointment;
    public Distribution distribution;
    public String distributionid;

    /**
     * Fixes the three final fields for every instance created here: Id "-1", statechanged false
     * and updateappointment true.
     */
    public MarlinAllocation() {
        this.Id = "-1";
        this.statechanged = false;
        this.updateappointment = true;
    }

    @Override
    public String getId() {
        return Id;
    }
}
