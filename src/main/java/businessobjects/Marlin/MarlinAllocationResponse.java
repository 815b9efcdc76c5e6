/*
 * MarlinResponse whose data field carries a list of allocations.
 */
package businessobjects.Marlin;

import java.util.List;

public class MarlinAllocationResponse extends MarlinResponse {
    public List<MarlinAllocation> data;
}
