/*
 * Links a task type code to a defect in its own tasktypedefect table, and implements the MAS
 * object contract directly rather than through a shared base class. getQuery and bindStatement
 * must agree on the deleted flag: a delete binds only _id, and an insert-or-replace binds _id, the
 * JSON and the two link ids. A read rebuilds the object from the json column alone.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.MAS.MAS;
import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

public class TaskTypeDefect implements MAS.IMASObject, Serializable {
	private static final long serialVersionUID = -6555564988886946475L;
	/**
	 * getId and setId read and write this field. It must be set before bindStatement, which calls
	 * toString on it.
	 */
	public UUID _id;
	@Exclude
	public boolean _deleted;

	public String externalcode;
	public String tasktypecodeid;
	public String defectid;

	/**
	 * The defectid and tasktypecodeid columns are not read here; their values come back from the
	 * JSON.
	 */
	public static TaskTypeDefect getInstance(Cursor cursor){
		return Utils.getGson(true).fromJson(NemoDbAdapter.getFieldString(cursor, "json"), TaskTypeDefect.class);
	}

	public static String getSyncPath() {
		return "tasktypedefect";
	}

	public static Type getTypeForList() {
		return new TypeToken<List<TaskTypeDefect>>() {
		}.getType();
	}

	@Override
	public String getQuery() {
		if (isDeleted()) return "Delete FROM " + getTable() + " WHERE _id = ? ";
		else return "Insert or Replace into " + getTable() + " (_id, json, defectid, tasktypecodeid) values(?,?,?,?)";
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		// Both branches bind _id at position 1. The delete text has no further placeholders.
		if (isDeleted()) {
			statement.bindString(1, _id.toString());
		} else {
			statement.bindString(1, _id.toString());
			statement.bindString(2, Utils.getGson(true).toJson(this));
			// The link ids are stored as empty strings when null, because bindString rejects null.
			// The order defectid then tasktypecodeid follows the column list in getQuery.
			statement.bindString(3, this.defectid != null ? this.defectid : "");
			statement.bindString(4, this.tasktypecodeid != null ? this.tasktypecodeid : "");
		}
		return statement;
	}

	@Override
	public String toString() {
		// This may return null when externalcode is unset.
		return externalcode;
	}

	@Override
	public UUID getId() {
		return _id;
	}

	@Override
	public void setId(UUID id) {
		_id = id;
	}

	@Override
	public boolean isDeleted() {
		return _deleted;
	}

	@Override
	public void setDeleted(boolean _deleted) {
		this._deleted = _deleted;
	}

	public static String getTable() {
		return "tasktypedefect";
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}
}
