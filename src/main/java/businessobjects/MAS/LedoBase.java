/*
 * Shared code, name and description for the Ledo parts; toString gives the first non-null of name,
 * description and externalcode, or null when all three are null.
 */
package businessobjects.MAS;

import java.io.Serializable;

class LedoBase implements Serializable {

    private static final long serialVersionUID = 2847707071944245605L;

    public String externalcode;
    public String name;
    public String description;

    @Override
    public String toString() {

        if(name != null) {
            return name;
        }

        if(description != null) {
            return description;
        }

        return externalcode;

    }

}
