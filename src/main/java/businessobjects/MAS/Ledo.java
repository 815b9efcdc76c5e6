/*
 * Combines a location, component, defect and task type code, plus a normset, into one entry that
 * can be matched and sorted. ledoCompare checks whether two entries share the same four codes, and
 * compareTo orders entries by the display text of the same four parts; the normset takes part in
 * neither.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class Ledo implements Comparable<Object>, Serializable {

    public LedoNormset normset;
    public LedoLocation location;
    public MASTaskTypecode tasktypecode;
    public LedoComponent component;
    public LedoDefect defect;

    private static final long serialVersionUID = 5019187891981179014L;

    public boolean ledoCompare(Ledo other) {

        // All four parts must exist on both sides with externalcodes equal ignoring case; a null
        // externalcode on this side never matches because equalsIgnoreCase(null) is false.
        if(other                 == null          ||
           other.location        == null          ||
           this.location         == null          ||
           other.location.externalcode  == null          ||
           !other.location.externalcode.equalsIgnoreCase(this.location.externalcode)) {
            return false;
        }

        if(other.component       == null          ||
           this.component        == null          ||
           other.component.externalcode == null          ||
           !other.component.externalcode.equalsIgnoreCase(this.component.externalcode)) {
            return false;
        }

        if(other.defect          == null          ||
           this.defect           == null          ||
           other.defect.externalcode  == null          ||
           !other.defect.externalcode.equalsIgnoreCase(this.defect.externalcode)) {
            return false;
        }

        return other.tasktypecode != null &&
               this.tasktypecode != null &&
               other.tasktypecode.externalcode != null &&
               other.tasktypecode.externalcode.equalsIgnoreCase(this.tasktypecode.externalcode);

    }

    @Override
    public int compareTo(Object o) {

        // Throws ClassCastException when o is not a Ledo.
        Ledo other = (Ledo)o;

        int byLocation = 0;
        int byComponent = 0;
        int byDefect = 0;
        int byTaskTypecode = 0;

        // A field missing on either object counts as equal for that key.
        if(other.location != null && this.location != null) {
            // Other's text is compared against this one's, reversing natural order: with this
            // location "B" and other "A" the result is negative, so an ascending sort puts "B"
            // before "A".
            byLocation = other.location.toString().compareTo(this.location.toString());
        }

        if(other.component != null && this.component != null) {
            byComponent = other.component.toString().compareTo(this.component.toString());
        }

        if(other.defect != null && this.defect != null) {
            byDefect = other.defect.toString().compareTo(this.defect.toString());
        }

        if(other.tasktypecode != null && this.tasktypecode != null) {
            byTaskTypecode = other.tasktypecode.toString().compareTo(this.tasktypecode.toString());
        }

        // Keys decide in the order location, component, defect, task type code; the first nonzero
        // result is returned.
        if(byLocation != 0) {
            return byLocation;
        }

        if(byComponent != 0) {
            return byComponent;
        }

        if(byDefect != 0) {
            return byDefect;
        }

        return byTaskTypecode;

    }
}
