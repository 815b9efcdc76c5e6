/*
 * One planned slot within a distribution. Both constructors set the start date, and the second
 * also wraps a resource code into a MarlinResource. duration and finish stay null until assigned.
 */
package businessobjects.Marlin;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class MarlinInputAllocation implements Serializable {
    private static final long serialVersionUID = -6855755597402768560L;

    public Date start;
    public BigDecimal duration;
    public Date finish;
    public MarlinResource resource;

    public MarlinInputAllocation(Date plandate) {
        this.start = plandate;
    }

    public MarlinInputAllocation(Date plandate, String resourcecode) {
        this.start = plandate;
        this.resource = new MarlinResource(resourcecode);
    }
}
