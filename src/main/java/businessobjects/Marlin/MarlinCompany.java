/*
 * A company reference made of an external code and a display name.
 */
package businessobjects.Marlin;

import java.io.Serializable;

public class MarlinCompany implements Serializable {
    private static final long serialVersionUID = 9167247397933303960L;
    public String externalcode;
    public String name;
}
