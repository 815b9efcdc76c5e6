/*
 * Names and positions one task-list tab on top of BlockBase; the constants are the tab ids
 * TaskListTabs passes when it collects and names tabs.
 */
package businessobjects.MDS.Settings;

import businessobjects.Exclude;

public class Tab extends BlockBase
{
    @Exclude
    public static final String TAB_ALLOCATION = "allocation";
    @Exclude
    public static final String TAB_NEARBY     = "nearby";
    @Exclude
    public static final String TAB_STATUS     = "status";
    @Exclude
    public static final String TAB_ARCHIVE    = "archive";
    @Exclude
    public static final String TAB_PROJECT    = "project";
    @Exclude
    public static final String TAB_PRIORITY   = "priority";

    /**
     * Hands the name to BlockBase and sets the inherited position; the TaskListTabs fallback uses
     * positions 0 to 3.
     */
    public Tab(String name, int pos) {
        super(name);
        this.position = pos;
    }

    private static final long serialVersionUID = -1330918461523417036L;
}
