/*
 * A customer with separate visit and invoice addresses, an external code, a region, a name, and
 * phone, mobile and email contacts. All fields are public and may be null.
 */
package businessobjects.Marlin;

import businessobjects.MAS.Region;

import java.io.Serializable;

public class MarlinCustomer implements Serializable {
    private static final long serialVersionUID = 5391921447910304770L;

    public MarlinAddress address;
    public MarlinAddress invoiceaddress;
    public String externalcode;
    public Region region;
    public String name;
    public String phone;
    public String mobile;
    public String email;
}
