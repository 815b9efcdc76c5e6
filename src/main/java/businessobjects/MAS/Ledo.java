package businessobjects.MAS;

import java.io.Serializable;

public class Ledo implements Comparable<Object>, Serializable {

    public LedoNormset normset;
    public LedoLocation location;
    public MASTaskTypecode tasktypecode;
    public LedoComponent component;
    public LedoDefect defect;

    private static final long serialVersionUID = 5019187891981179014L;

    /**
     * True only when location, component, defect and tasktypecode are set on both sides and their
     * externalcodes match, ignoring case. normset is not compared.
     */
    public boolean ledoCompare(Ledo obj) {

        if(obj                   == null          ||
           obj.location          == null          ||
           this.location         == null          ||
           obj.location.externalcode  == null          ||
           !obj.location.externalcode.equalsIgnoreCase(this.location.externalcode)) {
            return false;
        }

        if(obj.component         == null          ||
           this.component        == null          ||
           obj.component.externalcode == null          ||
           !obj.component.externalcode.equalsIgnoreCase(this.component.externalcode)) {
            return false;
        }

        if(obj.defect            == null          ||
           this.defect           == null          ||
           obj.defect.externalcode    == null          ||
           !obj.defect.externalcode.equalsIgnoreCase(this.defect.externalcode)) {
            return false;
        }

        return obj.tasktypecode != null &&
               this.tasktypecode != null &&
               obj.tasktypecode.externalcode != null &&
               obj.tasktypecode.externalcode.equalsIgnoreCase(this.tasktypecode.externalcode);

    }

    /**
     * The other object is compared against this one, so sorting puts greater names first. The keys
     * are location, then component, defect and tasktypecode.
     */
    @Override
    public int compareTo(Object o) {

        Ledo obj = (Ledo)o;

        int A = 0;
        int B = 0;
        int C = 0;
        int D = 0;

        // A field missing on either object counts as equal for that key.
        if(obj.location != null && this.location != null) {
            A = obj.location.toString().compareTo(this.location.toString());
        }

        if(obj.component != null && this.component != null) {
            B = obj.component.toString().compareTo(this.component.toString());
        }

        if(obj.defect != null && this.defect != null) {
            C = obj.defect.toString().compareTo(this.defect.toString());
        }

        if(obj.tasktypecode != null && this.tasktypecode != null) {
            D = obj.tasktypecode.toString().compareTo(this.tasktypecode.toString());
        }

        if(A != 0) {
            return A;
        }

        if(B != 0) {
            return B;
        }

        if(C != 0) {
            return C;
        }

        return D;

    }
}
