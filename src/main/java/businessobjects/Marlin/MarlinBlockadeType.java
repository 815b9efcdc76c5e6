/*
 * Identifies a blockade type only by its external code. MarlinBlockade refers to it through its
 * blockadetype field.
 */
package businessobjects.Marlin;

import java.io.Serializable;

public class MarlinBlockadeType implements Serializable {
    private static final long serialVersionUID = 9016854976073961036L;

    public String externalcode;
}
