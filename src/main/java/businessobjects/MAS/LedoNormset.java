/*
 * Builds a Ledo normset part by copying externalcode, name and description from a Normset;
 * starttimestamp is not set here and stays null until assigned.
 */
package businessobjects.MAS;

import businessobjects.MDS.Normset;

import java.io.Serializable;
import java.util.Date;

public class LedoNormset extends LedoBase implements Serializable {

    private static final long serialVersionUID = -6172816107947247534L;

    public Date starttimestamp;

    public LedoNormset(Normset normset) {

        this.externalcode = normset.externalcode;
        this.name = normset.name;
        this.description = normset.description;

    }

}
