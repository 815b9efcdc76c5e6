/*
 * Serializable hour options whose wrapper fields stay null until set, so readers must allow for
 * absent values.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

class HourSettings implements Serializable {
    private static final long serialVersionUID = 2323794056356211249L;
    Boolean add_enabled;
    Boolean edit_enabled;
    Integer interval;
    Boolean labourcode_enabled;
    Boolean user_change_enabled;

}
