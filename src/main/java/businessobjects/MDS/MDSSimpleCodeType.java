/*
 * Base class for simple code records that have an id and a deleted flag and are stored in the
 * shared "codes" table. getQuery picks a delete or a five-column upsert. bindStatement here fills
 * only _id, externalcode and description, and subclasses bind json and collection.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.MAS.CodeType;
import businessobjects.MAS.MAS;

import java.util.UUID;

public class MDSSimpleCodeType extends CodeType implements MAS.IMASObject {

	private static final long serialVersionUID = 530885833197584122L;
	@Exclude
	public UUID _id;
	@Exclude
	public boolean _deleted;
	
	public MDSSimpleCodeType() {
		super();
	}
	/**
	 * Reads the _id, description and externalcode columns; json and collection are not read.
	 */
	public MDSSimpleCodeType(Cursor cursor) {
		super();
        _id = NemoDbAdapter.getFieldUUID(cursor, "_id");
        setDescription(NemoDbAdapter.getFieldString(cursor, "description"));
        externalcode = NemoDbAdapter.getFieldString(cursor, "externalcode");
    }
	public MDSSimpleCodeType(String externalcode, String description) {
		super(externalcode, description);
	}
	@Override
	public UUID getId() {
		return this._id;
	}

	@Override
	public void setId(UUID id) {
		this._id = id;
	}

	@Override
	public String getQuery() {
		// getTable is static, so this query names "codes" even when a subclass declares its own
		// getTable.
		if (isDeleted()) {
			return "Delete FROM " + getTable() + " WHERE _id = ? ";
		}
		return 	"Insert or Replace into " + getTable() + " (_id, externalcode, description, json, collection) values(?,?,?,?,?)";
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement stmt) {
        stmt.bindString(1, _id.toString());
		// Positions 4 and 5 stay unbound here; subclasses using this query bind them after calling
		// super.
		if (!isDeleted()) {
			stmt.bindString(2, externalcode == null ? "" : externalcode);
			stmt.bindString(3, description  == null ? "" : description);
		}
		return stmt;
	}

	@Override
	public boolean isDeleted() {
		return _deleted;
	}

	@Override
	public void setDeleted(boolean value) {
		_deleted = value;
	}

	public static String getTable() {
		return "codes";
	}
}
