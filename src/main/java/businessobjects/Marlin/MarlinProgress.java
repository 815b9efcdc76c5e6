/*
 * Records an amount of progress with a unit and remark against a task or a project. It is stored
 * locally in the taskprogress table and sent to a path built by getUrl. getInstance rebuilds a
 * record from a cursor row. getQuery and bindStatement belong together: the deleted flag chooses
 * the statement, and bindStatement fills exactly that statement's placeholders, so the flag must
 * not change between the two calls.
 */
package businessobjects.Marlin;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.MAS.MAS;
import businessobjects.Time;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class MarlinProgress implements MAS.IMASObject, Serializable{
    private static final long serialVersionUID = 4070228122293673079L;

    @Exclude public String taskid;
    @Exclude public String projectid;
    public String unit;

    public BigDecimal amount;
    @Exclude private UUID _id;
    @Exclude private boolean _dirty;

    public String remark;
    @Exclude private boolean _deleted;
    @Exclude public Date timestamp;
    /**
     * Used only by getInstance so that a stored record keeps its existing id.
     */
    private MarlinProgress(UUID uuid) {
        _id = uuid;
    }
    /**
     * A new record gets a random id, is marked dirty and is stamped with the current time. taskid
     * and projectid stay null, so the caller must set one of them before getUrl can return a path.
     */
    public MarlinProgress(BigDecimal amount, String unit, String remark)
    {
        this._id = UUID.randomUUID();
        this._dirty = true;
        this.amount = amount;
        this.unit = unit;
        this.remark = remark;
        this.timestamp = Time.now();
    }

    public static MarlinProgress getInstance(Cursor cursor) {
        MarlinProgress progress = new MarlinProgress(NemoDbAdapter.getFieldUUID(cursor, "_id"));
        progress._dirty = NemoDbAdapter.getFieldBool(cursor, "_dirty");
        progress.taskid= NemoDbAdapter.getFieldString(cursor, "taskid");
        progress.projectid= NemoDbAdapter.getFieldString(cursor, "projectid");
        progress.unit = NemoDbAdapter.getFieldString(cursor, "unit");
        progress.remark = NemoDbAdapter.getFieldString(cursor, "remark");
        // A stored value of 0 or less leaves timestamp null. This matches bindStatement, which
        // writes 0 for a null timestamp, so an empty timestamp survives a save and reload.
        final long ts = NemoDbAdapter.getFieldLong(cursor, "timestamp");
        if (ts > 0) {
            progress.timestamp = new Date();
            progress.timestamp.setTime(ts);
        }
        final String progressvalue = NemoDbAdapter.getFieldString(cursor, "progress");
        // A missing progress column gives an amount of zero. A non-numeric string makes the
        // BigDecimal constructor throw NumberFormatException.
        progress.amount = new BigDecimal ((progressvalue != null) ? progressvalue : "0");
        return progress;
    }

    /**
     * A project takes precedence over a task, and empty strings count as absent. That matters
     * because bindStatement stores a missing id as "", so a reloaded record without a project
     * still falls through to its task. The %s is left for the caller to fill. The method returns
     * null when neither id is set.
     */
    public String getUrl() {
        if (projectid != null && ! projectid.isEmpty()) {
            return "/marlin/marlin.mobile/%s/projects/" + projectid + "/progress";
        } else if (taskid != null && ! taskid.isEmpty()) {
            return "/marlin/marlin.mobile/%s/tasks/" + taskid + "/progress";
        } else {
            return null;
        }
    }

    @Override
    public UUID getId() {
        return _id;
    }

    @Override
    public void setId(UUID uuid) {
        _id = uuid;
    }

    /**
     * A deleted record gets a delete statement with a single placeholder. Otherwise, an
     * insert-or-replace keyed on _id overwrites any earlier row with the same id.
     */
    @Override
    public String getQuery() {
        if (isDeleted()) {
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
        }
        else {
            return "Insert or Replace into " + getTable() + " (_id, _dirty, taskid, projectid, unit, remark, timestamp, progress) values(?, ?, ?, ?, ?, ?, ?, ?)";
        }
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement statement) {
        // The delete statement has only the _id placeholder, so nothing else is bound.
        if (isDeleted()){
            statement.bindString(1, _id.toString());
        }
        else {
            statement.bindString(1, _id.toString());
            statement.bindLong(2, _dirty ? 1 : 0);
            statement.bindString(3, taskid != null ? taskid : "");
            statement.bindString(4, projectid != null ? projectid : "");
            statement.bindString(5, unit != null ? unit : "");
            statement.bindString(6, remark != null ? remark : "");
            statement.bindLong(7, timestamp != null ? timestamp.getTime() : 0);
            statement.bindDouble(8, amount.doubleValue());
        }
        return statement;
    }

    @Override
    public boolean isDeleted() {
        return _deleted;
    }

    @Override
    public void setDeleted(boolean deleted) {
        _deleted = deleted;
    }

    /**
     * Static so that getQuery and code outside any instance use the same table name.
     */
    public static String getTable() {
        return "taskprogress";
    }
}
