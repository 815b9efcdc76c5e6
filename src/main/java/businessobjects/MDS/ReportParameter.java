package businessobjects.MDS;

import java.io.Serializable;
import java.util.List;

public class ReportParameter implements Serializable, Comparable<ReportParameter> {


    private static final long serialVersionUID = 1560922732121158233L;

    public String name;
    public String label;
    public String defaultvalue;
    public boolean required;
    public List<ReportValue> values;
    public String parametertype;
    public Integer order;
    public ReportCopyOf copyof;
    public String format;
    public boolean fixedvalue;
    public String collection;
    public boolean forxsl;

    //Sorting on order
    @Override
    public int compareTo(ReportParameter other) {
        // Order decides when both sides have one, and an ordered parameter comes before an unordered
        // one. Otherwise names decide.
        if (order != null && other.order != null) {
            return order.compareTo(other.order);
        } else if (order != null || other.order != null) {
            return order != null ? -1 : 1;
        } else {
            //Without an order on both parameters, sort on name as a last resort.
            return name.compareTo(other.name);
        }
    }

    @Override
    public String toString() {
        return label != null ? label : name;
    }

    public String getName() {
        // XSL parameters get a prefix, so name "date" is sent as "xsl:date".
        return forxsl ? "xsl:" + name : name;
    }

    public String getFixedValue() {
        // The default counts as a fixed value only when fixedvalue is set.
        return fixedvalue ? defaultvalue : null;
    }
}
