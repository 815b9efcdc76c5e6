/*
 * Serializable pair of an installation type code and its description, filled by the constructor
 * from its externalcode and installationtype arguments respectively.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class CustomerInstallationType implements Serializable
{
    private static final long serialVersionUID = 5222079695286664699L;
    public String installationtypecode;
    public String installationtypedescription;
    
    public CustomerInstallationType(String externalcode, String installationtype) {
        this.installationtypecode = externalcode;
        this.installationtypedescription = installationtype;
    }
}
