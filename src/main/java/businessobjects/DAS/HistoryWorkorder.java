/*
 * Serializable holder of a workorder id with its project, address and tasks, all kept as strings.
 */
package businessobjects.DAS;

import java.io.Serializable;

public class HistoryWorkorder implements Serializable  {

    private static final long serialVersionUID = -4652315813022773047L;
    public String workorderid;

    public String project;
    public String address;
    public String tasks;

}
