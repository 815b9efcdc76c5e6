/*
 * Builds a status registration with the given timestamp, a fresh random UUID, an optional location
 * and its own Statuscode, whose fields are copied from what NemoApplication.dbHelper returns for
 * the code string; registrations sort by timestamp.
 */
package businessobjects.Registration;

import businessobjects.MAS.Location;
import businessobjects.MDS.Statuscode;

import com.mivalin.nemofive.NemoApplication;

import java.util.Date;
import java.util.UUID;

public class StateRegistration extends StateRegistrationBase implements Comparable<StateRegistration> {

    private static final long serialVersionUID = -5046038094640044071L;

    public StateRegistration(String statuscode, Date timestamp) {
        initStateRegistration(statuscode, timestamp, null);
    }
    public StateRegistration(String statuscode, Date timestamp, Location location) {
        initStateRegistration(statuscode, timestamp, location);
    }
    /**
     * A new Statuscode is always created, so the looked-up record is never shared; when the lookup
     * yields null, the raw string fills description, internal and external code alike.
     */
    private void initStateRegistration(String statuscode, Date timestamp, Location location) {
        Statuscode sc = NemoApplication.dbHelper.getStatusCode(statuscode);
        this.timestamp = timestamp;
        this._id = UUID.randomUUID();
        this.code = new Statuscode();
        if (sc != null) {
            this.code.setDescription(sc.getDescription());
            this.code.internalcode = sc.internalcode;
            this.code.externalcode = sc.externalcode;
        }
        else {
            this.code.setDescription(statuscode);
            this.code.internalcode = statuscode;
            this.code.externalcode = statuscode;
        }
        this.location = location;
    }

    public static String getSyncPath() {
        return "states";
    }

	@Override
	public int compareTo(StateRegistration another) {
        // Both timestamps must be non-null, since Date.compareTo is called on them directly.
        return this.timestamp.compareTo(another.timestamp);
	}
    
}
