/*
 * Serializable holder for one skill, known only by the external code given to its constructor.
 */
package businessobjects.Marlin;

import java.io.Serializable;

public class MarlinSkill implements Serializable {

    private static final long serialVersionUID = 7464196745560480078L;

    @SuppressWarnings("unused")
	public String externalcode;

    public MarlinSkill(String externalcode) {
        this.externalcode = externalcode;
    }

}
