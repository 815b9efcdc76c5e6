/*
 * Models a service level agreement with a list of deadlines, built either from a code and
 * description or from an SLACode whose fields it takes over. Callers step through deadlines with
 * getNextDeadline by passing the index of the current one. They can also look a deadline up by
 * external code, and order SLAs against SLACode values by external code, then by description.
 */
package businessobjects.MAS;

import businessobjects.MDS.SLACode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SLA implements Serializable {
    private static final long serialVersionUID = 6408774845370987038L;
    
    public String externalcode;
    public String description;
    public List<Deadline> deadlines;

    public SLA(String code, String description){
        this.externalcode = code;
        this.description = description;
        this.deadlines = new ArrayList<>();
    }

    public SLA(businessobjects.MDS.SLACode code){
        this.externalcode = code.externalcode;
        this.description = code.description;
        // The list reference is shared, not copied, so the sort in getNextDeadline also reorders
        // the SLACode's own list.
        this.deadlines = code.deadlines;
    }

    /**
     * A null index yields the first deadline after sorting; otherwise the method walks forward,
     * skipping entries with no external code, and returns null once past the end. E.g. sorted [A,
     * blank, C] with index 0 recurses past blank and returns C.
     */
    public Deadline getNextDeadline(Integer nextIndex){
        if (deadlines != null) {
            Collections.sort(deadlines);
            if (nextIndex != null && nextIndex + 1 < deadlines.size()) {
                if (deadlines.get(nextIndex + 1).externalcode != null)
                    return deadlines.get(nextIndex + 1);
                else
                    return getNextDeadline(nextIndex + 1);
            } else if (nextIndex != null)
                return null;
            else
                return deadlines.get(0);
        } else
            return null;
    }

    public Deadline getDeadLineByExternalCode(String externalcode){
        if (deadlines != null) {
            for (Deadline deadline : deadlines) {
                if (externalcode.equalsIgnoreCase(deadline.externalcode))
                    return deadline;
            }
        }  
        return null;
    }

    @Override
    public String toString() {
        if (description != null)
            return description;
        return externalcode;
    }

    public int compareToSLACode(businessobjects.MDS.SLACode other){
        if (externalcode == null && other.externalcode != null)
            return -1;
        else if (externalcode != null && other.externalcode == null)
            return 1;
        else if (externalcode != null)
            return externalcode.toLowerCase().compareTo(other.externalcode.toLowerCase());
        else if (description == null && other.description != null)
            return -1;
        else if (description != null && other.description == null)
            return 1;
        else if (description != null)
            return description.toLowerCase().compareTo(other.description.toLowerCase());
        else
            return 0;
    }
    

}
