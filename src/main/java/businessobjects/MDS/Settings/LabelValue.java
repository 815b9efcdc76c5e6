/*
 * Serializable label and value pair; dateformat defaults to the pattern dd-MM HH:mm unless callers
 * replace it.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

public class LabelValue implements Serializable
{
    private static final long serialVersionUID = 4992950755003242842L;

    public String label;
    public String value;
    public String dateformat;

    public LabelValue()
    {
        dateformat = "dd-MM HH:mm";
    }

}
