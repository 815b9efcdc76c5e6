/*
 * Output settings of a report. ReportSetting.getFileName uses filename as the file's base name.
 */
package businessobjects.MDS;

import java.io.Serializable;
import java.util.List;

public class Reportoutput implements Serializable {

    private static final long serialVersionUID = -3097399044829367679L;

    public List<String> outputtypes;
    public String destination;
    public String filename;
}
