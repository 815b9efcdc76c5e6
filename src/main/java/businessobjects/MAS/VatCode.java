/*
 * Holds a VAT code's description and its percentage.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class VatCode implements Serializable {
    public String description;
    public Double percentage;
}
