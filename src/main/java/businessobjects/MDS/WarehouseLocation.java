/*
 * Warehouse location identified by external code and name, which is displayed and ordered by its
 * display text.
 */
package businessobjects.MDS;

import java.io.Serializable;

public class WarehouseLocation implements Comparable<WarehouseLocation>, Serializable {
    private static final long serialVersionUID = -5816993144958582978L;
    public String externalcode;
    public String name;

    public WarehouseLocation() {

    }

    public String toString() {
        if (name != null)
            return name;
        if (externalcode != null)
            return externalcode;
        return "";
    }

    /**
     * Compares the toString results case-sensitively, so a location without a name sorts by
     * external code, and upper case sorts before lower case.
     */
    public int compareTo(WarehouseLocation another) {
        String this_name = this.toString();
        String another_name = another.toString();

        return this_name.compareTo(another_name);
    }
}
