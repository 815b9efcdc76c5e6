/*
 * Plain serializable data for a shift: start and finish times, a whole-day flag, breaks and a
 * repetition rule.
 */
package businessobjects.MDS;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Shift implements Serializable{

    private static final long serialVersionUID = -7696320014283542502L;

    public String externalcode;
    public String description;
    public Date start;
    public Date finish;
    public boolean wholeday;
    public List<Break> breaks;
    public Repetition repetition;

}
