/*
 * Records who took a call and when it was created. Both constructors build callintaker from
 * Utils.firstname and Utils.lastname, and differ only in where the timestamp comes from.
 */
package businessobjects.Marlin;

import businessobjects.Time;
import businessobjects.Utils;

import java.io.Serializable;
import java.util.Date;

public class MarlinCall implements Serializable {
    private static final long serialVersionUID = -7502382184462427601L;

    public String callintaker;
    public String callername;
    public Date callcreated;

    public MarlinCall() {
        callcreated = Time.now();
        // Names are read once, at construction. "Ann" with no last name gives "Ann " with a
        // trailing space, a last name alone gives just "Lee", and both missing give an empty
        // string.
        callintaker = (Utils.firstname != null ? Utils.firstname + " " : "") + (Utils.lastname != null ? Utils.lastname : "");
    }

    /**
     * Uses the caller's date instead of Time.now, so several records can share one moment.
     */
    public MarlinCall(Date now) {
        callcreated = now;
        callintaker = (Utils.firstname != null ? Utils.firstname + " " : "") + (Utils.lastname != null ? Utils.lastname : "");
    }
}
