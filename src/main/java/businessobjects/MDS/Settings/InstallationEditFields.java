/*
 * Groups the edit settings for each installation field, with defaults set in the constructor.
 */
package businessobjects.MDS.Settings;

import businessobjects.MDS.EditField;
import businessobjects.MDS.FreecontentField;

import java.io.Serializable;
import java.util.List;

public class InstallationEditFields implements Serializable
{
    private static final long serialVersionUID = -7779200409052133044L;
    public List<FreecontentField> freecontent;
    public EditField externalcode;
    public EditField description;
    public EditField extradescription;
    public EditField brand;
    public EditField model;
    public EditField serial;
    public EditField installeddate;
    public EditField buildyear;
    public EditField barcode;
    public EditField position;
    public EditField comments;
    public EditField installationtype;

    public InstallationEditFields()
    {
        // The first flag is true for description, brand, model, installeddate, buildyear and
        // comments and false for the rest; the second flag is false for every field. freecontent
        // is not set here and stays null until assigned.
        externalcode = new EditField(false, false);
        description = new EditField(true, false);
        extradescription = new EditField(false, false);
        brand = new EditField(true, false);
        model = new EditField(true, false);
        serial = new EditField(false, false);
        installeddate = new EditField(true, false);
        buildyear = new EditField(true, false);
        barcode = new EditField(false, false);
        position = new EditField(false, false);
        comments = new EditField(true, false);
        installationtype = new EditField(false, false);
    }
}
