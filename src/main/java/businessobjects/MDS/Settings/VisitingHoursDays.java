/*
 * Marks on which weekdays visits are allowed, with one flag per day. The flags are Boolean
 * objects, so each can be null when the day is unspecified, which is distinct from false.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

public class VisitingHoursDays implements Serializable {
    private static final long serialVersionUID = -4608562918627746860L;

    public Boolean friday;
    public Boolean monday;
    public Boolean saturday;
    public Boolean sunday;
    public Boolean thursday;
    public Boolean tuesday;
    public Boolean wednesday;
}
