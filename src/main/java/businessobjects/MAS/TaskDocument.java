/*
 * Pairs a document's external code with its description; the constructor takes both, and the
 * fields stay public for direct access.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class TaskDocument implements Serializable {
    private static final long serialVersionUID = -1792010948442523607L;

    public TaskDocument(String externalCode, String description){
        this.externalcode = externalCode;
        this.description = description;
    }
    public String externalcode;
    public String description;
}
