/*
 * Holds two progress units; the constructor creates only percentage, labelled "%" and enabled, and
 * leaves pieces null.
 */
package businessobjects.MDS.Settings;

public class Progress
{
    public ProgressUnit pieces;
    public ProgressUnit percentage;

    Progress() {
        this.percentage = new ProgressUnit("%", true);
    }
}
