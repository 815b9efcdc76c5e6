/*
 * Registration of a status change for one action, synced under "actionstates". A factory looks the
 * status up in the database and stamps a new random id, the action id and the time. Rows show the
 * status description, and sorting puts the newest entry first.
 */
package businessobjects.Registration;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.widget.TableRow;

import androidx.annotation.NonNull;

import businessobjects.MAS.MasActionType;
import businessobjects.MDS.Actionstatuscode;
import businessobjects.MDS.Settings.Block;
import businessobjects.Time;
import businessobjects.Utils.Views;

import com.mivalin.nemofive.NemoApplication;

import java.util.Date;
import java.util.UUID;

public class ActionStateRegistration extends MASRegistration implements Comparable<ActionStateRegistration> {

    private static final long serialVersionUID = 5539688256584348943L;

    public String externalactionid;
    public Date timestamp;
    public Actionstatuscode code;
    public int needfollowup;

    public static ActionStateRegistration newActionStateRegistration(MasActionType action, String actionStateCode, Date stateTimestamp) {
        Actionstatuscode code = NemoApplication.dbHelper.getActionStatusCode(actionStateCode);
        ActionStateRegistration ret = new ActionStateRegistration(code);
        ret._id = UUID.randomUUID();
        ret.externalactionid = action.externalactionid;
        ret.timestamp = stateTimestamp;
        return ret;
    }

    /**
     * Turns the code text into a status through the database helper instead of storing the text.
     */
    public void setActionstatuscode(String code) {
        this.code = NemoApplication.dbHelper.getActionStatusCode(code);
    }

    public ActionStateRegistration(Actionstatuscode code){
        this.code = code;
    }

    @Override
    public TableRow getTableRow(Context appContext, Block block) {
        TableRow row = super.getTableRow(appContext, block);
        // code must be set, since its description is read without a null check.
        Views.addText(appContext, row, code.getDescription());
        return row;
    }

    public static String getSyncPath() {
        return "actionstates";
    }

	@Override
	public int compareTo(@NonNull ActionStateRegistration another) {
		// Sorts by timestamp, newest first. A missing timestamp counts as now, so it comes before
		// any past entry; for example null, 10:00, 09:00.
		Date baseDate = Time.now();
		Date thisDate = this.timestamp == null ? baseDate : this.timestamp;
		Date thatDate = another.timestamp == null ? baseDate : another.timestamp;
		return thatDate.compareTo(thisDate);
	}

	@Override
	public String getQuery() {
		return null;
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		return null;
	}
}
