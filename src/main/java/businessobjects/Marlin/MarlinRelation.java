/*
 * A contact person with first, middle and last names, phone, mobile and email, all as optional
 * strings.
 */
package businessobjects.Marlin;

import java.io.Serializable;

public class MarlinRelation implements Serializable {
    private static final long serialVersionUID = 5870551044291955544L;

    public String firstname;
    public String lastname;
    public String middlename;
    public String phone;
    public String mobile;
    public String email;
}
