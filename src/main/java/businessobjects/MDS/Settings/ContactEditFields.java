/*
 * Per-field edit settings for a contact, each starting as a default EditField. In these defaults,
 * only the name, phone, mobile and email fields pass true as the first argument.
 */
package businessobjects.MDS.Settings;

import businessobjects.MDS.EditField;

import java.io.Serializable;

public class ContactEditFields implements Serializable {
    private static final long serialVersionUID = -2393639375713993677L;

    public EditField externalcode = new EditField(false,false);
    public EditField jobtitle = new EditField(false,false);
    public EditField title = new EditField(false,false);
    public EditField firstname = new EditField(true,false);
    public EditField middlename = new EditField(true,false);
    public EditField lastname = new EditField(true,false);
    public EditField phone = new EditField(true,false);
    public EditField mobile = new EditField(true,false);
    public EditField email = new EditField(true,false);
}
