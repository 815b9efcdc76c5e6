/*
 * Registers a distance for an activity. A registration built from a MASActivity gets a new id, a
 * copy of the activity code's fields in its own ActivityCode and the activity start as timestamp,
 * while the distance starts at its default of 0. getTableRow adds the activity description and the
 * distance to the base row.
 */
package businessobjects.Registration;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.widget.TableRow;

import businessobjects.MAS.CodeType;
import businessobjects.MAS.MASActivity;
import businessobjects.MDS.Activitycode;
import businessobjects.MDS.Settings.Block;
import businessobjects.Utils;

import java.util.Date;
import java.util.UUID;

public class KilometerRegistration extends MASRegistration {

    private static final long serialVersionUID = -791553682254148672L;
    public Date timestamp;
    public ActivityCode activitycode;
    /**
     * A whole-number distance shown as plain text in the row.
     */
    public int adjusteddistance;

    public KilometerRegistration() {
    }

    /**
     * The distance starts at 0, and the timestamp is the activity start.
     */
    public KilometerRegistration(MASActivity activity) {
        this._id = UUID.randomUUID();
        this.activitycode = new ActivityCode();
        this.activitycode.setDescription(activity.code.getDescription());
        this.activitycode.internalcode = activity.code.internalcode;
        this.activitycode.externalcode = activity.code.externalcode;
        this.activitycode.isbillable = activity.code.isbillable;
        this.activitycode.iswork = activity.code.iswork;
        this.timestamp = activity.starttimestamp;
    }

    @Override
    public TableRow getTableRow(Context context, Block block) {
        TableRow tr = super.getTableRow(context, block);

        // The description shown is looked up again by internal code rather than taken from the
        // copied description.
        Utils.Views.addText(context, tr, Activitycode.fromInternalcode(this.activitycode.internalcode).getDescription());
        //Distance
        Utils.Views.addText(context, tr, Integer.toString(this.adjusteddistance));
        return tr;
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement stm) {
        return null;
    }

    /**
     * A CodeType subclass that declares its own internalcode, iswork and isbillable fields.
     */
    public static class ActivityCode extends CodeType {

        private static final long serialVersionUID = 1128683698337869196L;
        public String internalcode;
        public boolean iswork;
        public boolean isbillable;

    }
}
