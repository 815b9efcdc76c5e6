/*
 * A period during which resources are blocked, with an optional type, description, whole-day flag
 * and external code. getId returns blockadeid, which has no setter in this class.
 */
package businessobjects.Marlin;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class MarlinBlockade implements Marlin.IMarlinObject, Serializable {
    private static final long serialVersionUID = 190395411137972560L;

    @Override
    public String getId() {
        return blockadeid;
    }

    private String blockadeid;
    public MarlinBlockadeType blockadetype;
    public String description;
    public Date finish;
    public Date start;
    public String externalcode;
    public Boolean wholeday;
    public List<String> resourcecodes;
}
