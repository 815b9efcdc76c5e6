/*
 * Stores a task group code in the shared codes table, adding planfromend and codegroup to the
 * fields it inherits. Only bindStatement is overridden, so the SQL text comes from
 * MDSSimpleCodeType.getQuery, and positions 4 and 5 refer to that statement's layout.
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

public class TaskGroupcode extends MDSSimpleCodeType implements Serializable {
	private static final long serialVersionUID = -1022356423336067096L;
	public Boolean planfromend;
    public TaskGroupcode(String externalcode, String description) {
        super(externalcode, description);
    }

	public String codegroup;

	public static TaskGroupcode getInstance(Cursor cursor) {
		return Utils.getGson(true).fromJson(NemoDbAdapter.getFieldString(cursor,"json"), TaskGroupcode.class);
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement){
		// The parent binds its own columns first. Only a live row gets the extra JSON and
		// collection values.
		statement = super.bindStatement(statement);
		if(!isDeleted()){
			// The JSON is built from this subclass, so planfromend and codegroup are stored in it.
			statement.bindString(4, Utils.getGson(true).toJson(this));
			statement.bindString(5, getSyncPath());
		}
		return statement;
	}
	
	public static String getSyncPath(){
		return "taskgroupcode";
	}

	public static Type getTypeForList(){
		return new TypeToken<List<TaskGroupcode>>(){}.getType();
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem(){
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}
	public static String getTable() {
		return "codes";
	}
}
