/*
 * Per-field edit settings for the customer form, grouped into identity, address, contact and other
 * fields, each with a default EditField. The free-content fields have no default. The deprecated
 * installation and contact-person groups are still built with their own defaults.
 */
package businessobjects.MDS.Settings;

import businessobjects.MDS.EditField;
import businessobjects.MDS.FreecontentField;

import java.io.Serializable;
import java.util.List;

public class CustomerEditFields implements Serializable {
    private static final long serialVersionUID = -644889473049435626L;
    public EditField externalcode = new EditField(false,false);
    /**
     * Name, street, house number, zip code and city are the only fields whose defaults pass true
     * for both arguments.
     */
    public EditField name = new EditField(true,true);
    public EditField vatnr = new EditField(false,false);
    public EditField commercenr = new EditField(false,false);
    public EditField comments = new EditField(true,false);
    public EditField bagnumber = new EditField(false,false);

    public EditField street = new EditField(true,true);
    public EditField housenumber = new EditField(true,true);
    public EditField nraddition = new EditField(true,false);
    public EditField zipcode = new EditField(true,true);
    public EditField city = new EditField(true,true);
    public EditField district = new EditField(false,false);
    public EditField state = new EditField(false,false);
    public EditField country = new EditField(false,false);

    public EditField phone = new EditField(true,false);
    public EditField mobile = new EditField(true,false);
    public EditField mobile2 = new EditField(false,false);
    public EditField fax = new EditField(false,false);
    public EditField email = new EditField(true,false);
    public EditField website = new EditField(false,false);

    public EditField complex = new EditField(false,false);

    /**
     * No default, so this stays null unless it is supplied; readers must handle null.
     */
    public List<FreecontentField> freecontent;

    /**
     * Created eagerly, so these are non-null unless they are overwritten.
     */
    @Deprecated public InstallationEditFields installation = new InstallationEditFields();
    @Deprecated public ContactEditFields contactperson = new ContactEditFields();

}
