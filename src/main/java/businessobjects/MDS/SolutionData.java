/*
 * Serializable wrapper that holds a list of Solution entries.
 */
package businessobjects.MDS;

import java.io.Serializable;
import java.util.List;

public class SolutionData implements Serializable {
    private static final long serialVersionUID = -7542950079017895460L;

    public List<Solution> solutions;

}
