/*
 * Holds a resolution choice for a task type, stored in its own tasktyperesolution table rather
 * than the shared codes table. It defines its own getQuery and bindStatement pair, which switches
 * between a one-placeholder delete and a six-column insert-or-replace on the deleted flag.
 * Resolutions sort by sequencenr first and then by their name-and-description text.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class TaskTypeResolution extends MDSSimpleCodeType implements Comparable<Object>, Serializable {
	private static final long serialVersionUID = 5293287025426899585L;

	public String name;
    public String unit;
    public String tasktypecodeid;

	/**
	 * Rebuilt from the json column only. The other columns are written so that queries can filter
	 * on them.
	 */
	public static TaskTypeResolution getInstance(Cursor cursor) {
		return Utils.getGson(true).fromJson(NemoDbAdapter.getFieldString(cursor, "json"), TaskTypeResolution.class);
	}

	public static String getSyncPath() {
		return "tasktyperesolution";
	}

	public static Type getTypeForList() {
		return new TypeToken<List<TaskTypeResolution>>() {
		}.getType();
	}

	/**
	 * The column order here sets the positions used in bindStatement: json is 2, externalcode 3,
	 * name 4, description 5 and tasktypecodeid 6.
	 */
	@Override
	public String getQuery() {
		if (isDeleted()) return "Delete FROM " + getTable() + " WHERE _id = ? ";
		else return "Insert or Replace into " + getTable() + " (_id, json, externalcode, name, description, tasktypecodeid) values(?,?,?,?,?,?)";
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		if (isDeleted()) {
			statement.bindString(1, _id.toString());
		} else {
			statement.bindString(1, _id.toString());
			statement.bindString(2, Utils.getGson(true).toJson(this));
			// Null text fields are bound as empty strings, since bindString rejects null.
			statement.bindString(3, this.externalcode != null ? this.externalcode : "");
			statement.bindString(4, this.name != null ? this.name : "");
			statement.bindString(5, this.description != null ? this.description : "");
			statement.bindString(6, this.tasktypecodeid != null ? this.tasktypecodeid : "");
		}
		return statement;
	}

	/**
	 * another must be a TaskTypeResolution, or the cast throws ClassCastException. A resolution
	 * with a null sequencenr sorts before one that has a value. When both have values, those
	 * values decide. When neither has one, the toString text is compared ignoring case. For
	 * example, null against 3 gives -1.
	 */
	@Override
	public int compareTo(Object another) {
		TaskTypeResolution taskTypeResolution = (TaskTypeResolution) another;
		if (sequencenr != null && taskTypeResolution.sequencenr != null) return sequencenr.compareTo(taskTypeResolution.sequencenr);
		if (sequencenr == null && taskTypeResolution.sequencenr != null) return -1;
		if (sequencenr != null) return 1;
		return toString().compareToIgnoreCase(taskTypeResolution.toString());
	}

	public static String getTable() {
		return "tasktyperesolution";
	}

	@Override
	public String toString() {
		// The display text joins name and description with ": ", and compareTo also uses it when
		// both sequence numbers are null.
		return Utils.join(": ", name, description);
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}
}
