/*
 * Plain serializable holder for a brand's external code, name and description.
 */
package businessobjects.MDS;

import java.io.Serializable;

public class Brand implements Serializable {

    private static final long serialVersionUID = 2952934112484318037L;
    public String externalcode;
    public String name;
    public String description;

}
