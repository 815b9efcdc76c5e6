package businessobjects.Registration;

import android.database.sqlite.SQLiteStatement;

import businessobjects.MAS.Location;
import businessobjects.MAS.Reason;
import businessobjects.MAS.Signature;
import businessobjects.MDS.Statuscode;
import businessobjects.Utils;

import java.util.Date;

/**
 * A status change of a task: the new status code with its time and place, and what goes with
 * finishing (reason, signature, e-mail address for the report, the customer's rating).
 */
public class StateRegistrationBase extends MASRegistration {
    private static final long serialVersionUID = 3190856772471362019L;

    public Statuscode code;
    public Date timestamp;
    public Location location;
    public String email;
    /**
     * The customer's rating, null when none was given.
     */
    public Integer performanceindicator;
    private Reason reason;
    private Signature signature;

    public Signature getSignature() {
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    public Reason getReason() {
        return reason;
    }

    public void setReason(Reason reason) {
        this.reason = reason;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * States are stored inside their task, so they have no table of their own.
     */
    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement statement) {
        return null;
    }

    /**
     * The status description, followed by the reason's description when there is one.
     */
    @Override
    public String toString() {
        return Utils.join(" ", code != null ? code.getDescription() : null,
                reason != null ? reason.getDescription() : null);
    }
}
