/*
 * A request for a planning proposal. It gives the number of resources required, the region and
 * address, preferred and fixed resources, the duration, the required skills and the visit time.
 */
package businessobjects.Marlin;

import businessobjects.MAS.Region;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class MarlinProposal implements Serializable {
    private static final long serialVersionUID = 336021668510949195L;

    public Integer numberofrequiredresources;
    public Region region;
    public MarlinAddress address;
    public List<MarlinResource> preferredresources;
    public BigDecimal duration;
    public List<MarlinResource> fixedresources;
    public List<MarlinSkill> skills;
    public VisitTime visittime;
}
