/*
 * Builds a Ledo defect part by copying externalcode, name and description from a Defect; a null
 * defect throws NullPointerException.
 */
package businessobjects.MAS;

import businessobjects.MDS.Defect;

import java.io.Serializable;

public class LedoDefect extends LedoBase implements Serializable {

    private static final long serialVersionUID = 4973532071101933084L;

    public LedoDefect(Defect defect) {
        this.externalcode = defect.externalcode;
        this.name = defect.name;
        this.description = defect.description;
    }

}
