/*
 * Serializable task type reference with final fields, whose external code and description are both
 * copied from a task type code when it is built.
 */
package businessobjects.Marlin;

import businessobjects.MDS.TaskTypeCode;

import java.io.Serializable;

public class MarlinTasktype implements Serializable {

    private static final long serialVersionUID = 4186325624719282328L;
    public final String externalcode;
    public final String description;

    public MarlinTasktype(TaskTypeCode taskTypeCode) {
        this.externalcode = taskTypeCode.externalcode;
        this.description = taskTypeCode.description;

    }

}
