package businessobjects.Marlin;

import java.io.Serializable;

/**
 * Minimal representation of a Marlin Task, holding only what is needed to identify it.
 */
public class MinimalMarlinTask implements Serializable{

    /**
     * Change only for incompatible field changes, or stored serialized copies stop loading.
     */
    private static final long serialVersionUID = 2373691867064876915L;

    public String distributionid;
    public String taskid;

}
