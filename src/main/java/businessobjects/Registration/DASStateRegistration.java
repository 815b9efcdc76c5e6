/*
 * State registration created from an external status code, timestamped with the current time at
 * construction.
 */
package businessobjects.Registration;

import businessobjects.MAS.User;
import businessobjects.MDS.Statuscode;
import businessobjects.Time;

import com.mivalin.nemofive.NemoApplication;

public class DASStateRegistration extends StateRegistrationBase {

    private static final long serialVersionUID = 6236152755064273038L;
    public String externalmobileuserid;
    public User user;

    public DASStateRegistration(String externalStatusCode) {
        timestamp = Time.now();

        code = new Statuscode();
        Statuscode infoOfExternal = null;
        // If the database helper is not available or the code is unknown, the raw external code is
        // used for the description and for both the internal and external code.
        if (NemoApplication.dbHelper != null) {
            infoOfExternal = NemoApplication.dbHelper.getStatusCode(externalStatusCode);
        }
        if (infoOfExternal != null) {
            code.setDescription(infoOfExternal.getDescription());
            code.internalcode = infoOfExternal.internalcode;
            code.externalcode = infoOfExternal.externalcode;
        } else {
            code.setDescription(externalStatusCode);
            code.internalcode = externalStatusCode;
            code.externalcode = externalStatusCode;
        }
    }
}
