/*
 * Serializable pair of earliest and latest arrival times, kept as text.
 */
package businessobjects.Marlin;

import java.io.Serializable;

public class VisitTime implements Serializable {

    private static final long serialVersionUID = 8866725280542810479L;

    public String earliestarrivaltime;
    public String latestarrivaltime;

}
