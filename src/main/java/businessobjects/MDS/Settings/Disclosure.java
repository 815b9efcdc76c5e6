/*
 * A named disclosure section built on BlockBase, like Block, with the known section names held as
 * constants.
 */
package businessobjects.MDS.Settings;

import businessobjects.Exclude;

public class Disclosure extends BlockBase {
    private static final long serialVersionUID = 1462220539230106067L;

    @Exclude public static final String DISCLOSURE_INSTALLATION="installation";
    @Exclude public static final String DISCLOSURE_FORMS = "forms";
    @Exclude public static final String DISCLOSURE_RELATED_TASKS = "related_tasks";
    @Exclude public static final String DISCLOSURE_REGISTRATIONS = "registrations";
    @Exclude public static final String DISCLOSURE_PRINT = "print";
    @Exclude public static final String DISCLOSURE_FREECONTENT = "freecontent";
    @Exclude public static final String DISCLOSURE_CUSTOMER="customer";
    @Exclude public static final String DISCLOSURE_APPOINTMENT="appointment";
    @Exclude public static final String DISCLOSURE_DOCUMENT="document";
    @Exclude public static final String DISCLOSURE_PLANNEDMATERIAL="plannedmaterial";
    @Exclude public static final String DISCLOSURE_TEAM="team";

    /**
     * BlockBase stores the name; nothing checks it against the constants above, so any string is
     * accepted.
     */
    public Disclosure(String pName) {
        super(pName);
    }
}
