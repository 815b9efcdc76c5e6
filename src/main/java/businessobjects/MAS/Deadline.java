/*
 * Deadline entry that sorts by sequencenr and displays its description.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class Deadline implements Serializable, Comparable<Deadline>
    {
    private static final long serialVersionUID = 6647362471302945172L;
    public String externalcode;
    public TimeLimit timelimit;
    public Integer sequencenr;
    public String description;
    
    @Override
    public int compareTo(Deadline another)
    {
        // When either sequencenr is null the comparison returns 0, treating the two deadlines as
        // equal.
        if (sequencenr != null && another.sequencenr != null) return sequencenr.compareTo(another.sequencenr);
        return 0;
    }
    
    public String toString(){
        // Falls back to externalcode when there is no description.
        return description != null ? description : externalcode; 
    }
    
    
    }
