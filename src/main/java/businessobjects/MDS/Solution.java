/*
 * Serializable pair of an externalcode and its text, listed in SolutionData.
 */
package businessobjects.MDS;

import java.io.Serializable;

public class Solution implements Serializable {
    private static final long serialVersionUID = -482187300677628520L;
    public String externalcode;
    public String text;

}
