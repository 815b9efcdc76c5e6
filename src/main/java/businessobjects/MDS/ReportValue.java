/*
 * Holds a value/name pair. toString prefers value to name, and compareTo orders by that string,
 * which fails when both are null.
 */
package businessobjects.MDS;

import java.io.Serializable;

public class ReportValue implements Serializable, Comparable<ReportValue>{

    private static final long serialVersionUID = 5363716149014782377L;

    public String value;
    public String name;

    @Override
    public String toString() {
        return value != null ? value : name;
    }

    @Override
    public int compareTo(ReportValue other) {
        return this.toString().compareTo(other.toString());
    }
}
