/*
 * Expresses a time limit in minutes, hours and days, with flags for operation hours and for being
 * active.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class TimeLimit implements Serializable {
    private static final long serialVersionUID = -4832176688988138465L;

    public Integer nrofminutes;
    public Integer nrofhours;
    public Integer nrofdays;
    public Boolean useoperationhours;
    public Boolean active;
}
