/*
 * Plain serializable holder for a brand type's code, name, description and its brand.
 */
package businessobjects.MDS;

import java.io.Serializable;

public class BrandType implements Serializable {

    private static final long serialVersionUID = 9039747938280654852L;
    public String externalcode;
    public String name;
    public String description;
    public Brand brand;

}
