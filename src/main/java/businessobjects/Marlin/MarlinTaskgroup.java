/*
 * Serializable task group reference whose constructor copies only the final external code from a
 * task group code.
 */
package businessobjects.Marlin;

import businessobjects.MDS.TaskGroupcode;

import java.io.Serializable;

public class MarlinTaskgroup implements Serializable {

    private static final long serialVersionUID = 7830736010527870276L;
    public final String externalcode;
    public String description;

    public MarlinTaskgroup(TaskGroupcode taskGroupcode) {
        this.externalcode = taskGroupcode.externalcode;
    }

}
