/*
 * Describes one piece of work to distribute. It holds a description, input allocations, fixed and
 * preferred resource codes, a duration, an appointment and a visit time. Each constructor fills
 * only part of this: either the description, or a one-entry allocation list for a plan date,
 * optionally bound to a resource.
 */
package businessobjects.Marlin;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Distribution implements Serializable {
    private static final long serialVersionUID = 5142127463968057640L;

    public String description;
    public List<MarlinInputAllocation> inputallocations;
    public List<String> fixedresourcecodes;
    public List<String> preferredresourcecodes;
    public BigDecimal duration;
    public MarlinAppointment appointment;
    public VisitTime visittime;

    /**
     * Only the description is set, so inputallocations stays null.
     */
    public Distribution(String description) {
        this.description = description;
    }

    /**
     * Creates a mutable list holding one allocation that starts at plandate and has no resource
     * attached.
     */
    public Distribution(Date plandate) {
        this.inputallocations = new ArrayList<MarlinInputAllocation>();
        this.inputallocations.add(new MarlinInputAllocation(plandate));
    }

    /**
     * Same as the date-only form, except that the resource code is wrapped into a MarlinResource
     * on the single allocation.
     */
    public Distribution(Date plandate, String resource) {
        this.inputallocations = new ArrayList<MarlinInputAllocation>();
        this.inputallocations.add(new MarlinInputAllocation(plandate, resource));
    }
}
