/*
 * Carries two plain string settings for a work-order form: hastobeanswered and ifanswered.
 */
package businessobjects.MDS.Settings;

public class WorkorderForm
{
    public String hastobeanswered;
    public String ifanswered;
}
