/*
 * Indirect hour code stored as JSON in the shared "codes" table, with the sync path
 * "indirecthourcode" marking its rows. The static helpers give the MDS sync location, the list
 * type for Gson and the table name. getInstance reads a row back.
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

public class IndirectHourcode extends MDSSimpleCodeType implements Serializable {
	private static final long serialVersionUID = -3821585488228427700L;

	public static String getSyncPath() {
		return "indirecthourcode";
	}
	
	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}
	
	public static Type getTypeForList() {
		return new TypeToken<List<IndirectHourcode>>() {}.getType();
	}
	
	public static IndirectHourcode getInstance(Cursor cursor) {
		Gson gson = Utils.getGson(true);
		return gson.fromJson(NemoDbAdapter.getFieldString(cursor, "json"), IndirectHourcode.class);
	}
	
	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		// The superclass binds the shared columns first; parameters 4 and 5 are then filled only
		// for records not marked deleted.
		statement = super.bindStatement(statement);
		if (!isDeleted()) {
			Gson gson = Utils.getGson(true);
			// The whole object goes into parameter 4 as JSON, the same text that getInstance
			// parses back from the "json" column.
			statement.bindString(4, gson.toJson(this));
			// Storing the sync path in parameter 5 lets rows of different code types share the
			// "codes" table.
			statement.bindString(5, getSyncPath());
		}

		return statement;
	}
	
	public static String getTable() {
		return "codes";
	}
}
