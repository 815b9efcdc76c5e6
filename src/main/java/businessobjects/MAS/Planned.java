/*
 * Base class for planned items tied to a task and a work order, holding the id and deleted flag
 * that the MAS object interface needs. Here getQuery and bindStatement return null;
 * PlannedEquipment overrides both.
 */
package businessobjects.MAS;

import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class Planned implements MAS.IMASObject, Serializable {

	private static final long serialVersionUID = 4085930607669847933L;

    public UUID _id;

    // export
    public String _task_id;
    public String _workorderid;

    /**
     * Boxed, so it can be null as well as true or false.
     */
    public Boolean mustuse;

    @Exclude
	public Date allocation;
    @Exclude
    public boolean _deleted;
	@Exclude
	public UUID internaltaskid;
	
    @Override
    public UUID getId() {
        return _id;
    }

    @Override
    public void setId(UUID id) {
        this._id = id;
    }

    @Override
    public boolean isDeleted() {
        return _deleted;
    }

    @Override
    public void setDeleted(boolean deleted) {
        _deleted = deleted;
    }


    @Override
    public SQLiteStatement bindStatement(SQLiteStatement sqLiteStatement) {
        return null;
    }

    @Override
    public String getQuery() {
        return null;
    }
}
