/*
 * Builds a Ledo component part by copying externalcode, name and description from a Component; a
 * null component throws NullPointerException.
 */
package businessobjects.MAS;

import businessobjects.MDS.Component;

import java.io.Serializable;

public class LedoComponent extends LedoBase implements Serializable {

    private static final long serialVersionUID = 5274276809728025387L;

    public LedoComponent(Component component) {

        this.externalcode = component.externalcode;
        this.name = component.name;
        this.description = component.description;

    }

}
