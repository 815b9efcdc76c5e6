/*
 * Holds a status's codes and description; toString shows the description, falling back to the
 * internal code rather than the external one.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class SLAStatus implements Serializable {
    private static final long serialVersionUID = -4474355809504612188L;

    @Override
    public String toString() {
        if (description != null)
            return description;
        return internalcode;
    }

    public String externalcode;
    public String description;
    public String internalcode;
}
