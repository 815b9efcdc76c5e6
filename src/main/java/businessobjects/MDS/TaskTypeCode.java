/*
 * Defines a task type code: its group, split rules, required skills, plan range type and duration.
 * It is stored in the shared codes table through the parent's query, with the whole object as JSON
 * at position 4 and "tasktypecode" as the collection at position 5. It is read back from that JSON
 * alone.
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

//Tasktypecodes are the definitions of the type of task.
public class TaskTypeCode extends MDSSimpleCodeType implements Serializable {
	private static final long serialVersionUID = -2661001207964381746L;
	/**
	 * These fields exist only in the JSON copy and have no columns of their own.
	 */
	public String taskgroup, codegroup;
	/**
	 * Boxed Booleans and Long may be null when the JSON omits them.
	 */
	public Boolean splitallowed, splitonshiftend;
	public List<String> skills;
	public String planrangetype;
	public Long duration;
	public String info;

	public TaskTypeCode() {
		super();
	}

	public TaskTypeCode(String externalcode, String description) {
		super(externalcode, description);
	}

	public static TaskTypeCode getInstance(Cursor cursor) {
		return Utils.getGson(true).fromJson(NemoDbAdapter.getFieldString(cursor, "json"), TaskTypeCode.class);
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		// Only a live row gets the JSON and collection bindings on top of the parent's.
		statement = super.bindStatement(statement);
		if (!isDeleted()) {
			statement.bindString(4, Utils.getGson(true).toJson(this));
			statement.bindString(5, getSyncPath());
		}
		return statement;
	}

	public static String getSyncPath() {
		return "tasktypecode";
	}

	public static Type getTypeForList() {
		return new TypeToken<List<TaskTypeCode>>() {
		}.getType();
	}

	public static String getTable() {
		return "codes";
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}

	@Override
	public String toString() {
		// Falls back in order: description, then externalcode, then an empty string. For example,
		// a null description with externalcode "T1" shows "T1".
		if (description != null) return description;
		else if (externalcode != null) return externalcode;
		else return "";
	}
}
