/*
 * Logistics-correction reason code stored through the parent code type, with its own JSON and sync
 * path written into the statement; getInstance turns a cursor row's json column back into this
 * class.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class ReasoncodeLogistics extends MDSSimpleCodeType implements Serializable {

	private static final long serialVersionUID = 2425305005512152426L;

	public ReasoncodeLogistics() {
		super();
	}
	
	/**
	 * The cursor must already sit on a row.
	 */
	static public ReasoncodeLogistics getInstance(Cursor cursor){
		Gson gson = Utils.getGson(true);
		return gson.fromJson(NemoDbAdapter.getFieldString(cursor, "json"), ReasoncodeLogistics.class);
	}

	public SQLiteStatement bindStatement(SQLiteStatement statement) {

		// Parent binding runs first, and for a non-deleted record positions 4 and 5 are bound
		// again, so the last value wins for each.
		statement = super.bindStatement(statement);
		if(!isDeleted()){
			statement.bindString(4, Utils.getGson(true).toJson(this));
			statement.bindString(5, getSyncPath());
		}
		return statement;
	}

	
	public static String getSyncPath(){
		return "reasoncode/logistics_correction";
	}
	
	static public String getTable() {
		return "codes";
	}
	
	static public Utils.UrlBuilder.collectionSystem getSyncSystem(){
		return new Utils.UrlBuilder.collectionSystem("MDS") ;
	}
	
	public static Type getTypeForList(){
		return new TypeToken<List<ReasoncodeLogistics>>(){}.getType();
	}
	
}
