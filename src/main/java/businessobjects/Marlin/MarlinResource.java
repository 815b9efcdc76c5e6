/*
 * A resource referred to only by its external code. The constructor stores the given code as is,
 * including null.
 */
package businessobjects.Marlin;

import java.io.Serializable;

public class MarlinResource implements Serializable {
    private static final long serialVersionUID = 4890060823536132152L;

    public MarlinResource(String resource) {
        externalcode = resource;
    }

    public String externalcode;
}
