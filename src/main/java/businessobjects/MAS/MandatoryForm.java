/*
 * Serializable pair of a form name and its state text.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class MandatoryForm implements Serializable {
    private static final long serialVersionUID = -4086986687847645411L;
    public String name;
    public String state;
}
