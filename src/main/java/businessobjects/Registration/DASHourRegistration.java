/*
 * Hour registration that copies selected fields from an existing HourRegistration and adds an
 * external mobile user id and a User. Its table row is labelled with a user name resolved from the
 * database, the user object, or the id.
 */
package businessobjects.Registration;

import android.content.Context;
import android.widget.TableRow;

import businessobjects.MAS.User;
import businessobjects.MDS.Settings.Block;

import com.mivalin.nemofive.NemoApplication;

public class DASHourRegistration extends HourRegistration {
    public String externalmobileuserid;
    public User user;

    private static final long serialVersionUID = 2812421415910816516L;

    /**
     * Only the listed fields are copied from reg; any other HourRegistration state keeps its
     * default.
     */
    public DASHourRegistration(HourRegistration reg, String externalMobileUserId, User user) {
        this.externalmobileuserid = externalMobileUserId;
        this.user = user;

        this.timestamp = reg.timestamp;
        this.adjustedduration = reg.adjustedduration;
        this.adjustedstarttimestamp = reg.adjustedstarttimestamp;
        this.adjustedstoptimestamp = reg.adjustedstoptimestamp;
        this.overtimecategories = reg.overtimecategories;
        this.registeredforuser = reg.registeredforuser;
        this.activitycode = reg.activitycode;
        this.labourcode = reg.labourcode;
    }
    @Override
    public TableRow getTableRow(Context context, Block block) {
        String username = null;
        if (registeredforuser != null) {
            username = NemoApplication.dbHelper.getUserByUsername(registeredforuser, registeredforuser);
        }
        if (username == null) {
            username = (user != null) ? (user.getFirstname() + " " + user.getLastname()) : "";
            if (username.isEmpty())
                username = externalmobileuserid;
        }
        return getTableRow(context, block, username);
    }
}
