/*
 * Holds two package-private external-code strings for task deadlines, with no behaviour of its
 * own.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

public class SLA implements Serializable {

    private static final long serialVersionUID = -4635124321889316482L;

    String task_new_deadline_externalcode;
    String task_start_deadline_externalcode;
}
