/*
 * Serializable holder of one name, kept in ReportParameter.copyof.
 */
package businessobjects.MDS;

import java.io.Serializable;

public class ReportCopyOf implements Serializable {

    private static final long serialVersionUID = 6096943872417877634L;

    public String name;
}
