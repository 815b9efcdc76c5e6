/*
 * Serializable task-type code that copies the external code and description from a TaskTypeCode
 * into fields held in its base class, with getters and setters for both.
 */
package businessobjects.MAS;

import businessobjects.MDS.TaskTypeCode;

import java.io.Serializable;

public class MASTaskTypecode extends LedoBase implements Serializable {
    private static final long serialVersionUID = 7341406234125053539L;

    public MASTaskTypecode(TaskTypeCode codeType) {
        this.externalcode = codeType.externalcode;
        this.description = codeType.description;
    }

    public String getExternalcode() {
        return externalcode;
    }

    public void setExternalcode(String code) {
        this.externalcode = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
