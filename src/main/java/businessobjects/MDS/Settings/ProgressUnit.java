/*
 * Label and on/off switch of one progress unit, both set by the constructor.
 */
package businessobjects.MDS.Settings;

public class ProgressUnit
{
    public String description;
    public Boolean enabled;

    public ProgressUnit(String description, boolean enabled)
    {
        this.description = description;
        this.enabled = enabled;
    }
}
