/*
 * Installation type code, stored as JSON in the shared "codes" table under the sync path
 * "installationtype". bindStatement writes the JSON and path after the superclass columns, and
 * getInstance parses the "json" column back. toString gives the text shown for the type.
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

public class InstallationType extends MDSSimpleCodeType implements Serializable {
	private static final long serialVersionUID = -1344320238498400291L;

	public String installationtypecode;
	public String installationtypedescription;
	public String extradescription;
	public String brand;
	public String model;

	public static String getSyncPath() {
		return "installationtype";
	}
	
	public static InstallationType getInstance(Cursor cursor) {
		Gson gson = Utils.getGson(true);
		return gson.fromJson(NemoDbAdapter.getFieldString(cursor, "json"), InstallationType.class);
	}
	
	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		statement = super.bindStatement(statement);
		// Deleted records keep only what the superclass binds; parameters 4 and 5 are bound only
		// for live records.
		if (!isDeleted()) {
			Gson gson = Utils.getGson(true);
			statement.bindString(4, gson.toJson(this));
			// The path in parameter 5 separates installation types from the other code types in
			// the "codes" table.
			statement.bindString(5, getSyncPath());
		}

		return statement;
	}
	
	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}
	
	public static Type getTypeForList() {
		return new TypeToken<List<InstallationType>>() {}.getType();
	}
	
	public static String getTable() {
		return "codes";
	}
	
	@Override
	public String toString() {
		// The description is preferred; when it is null the code is shown instead, which may
		// itself be null.
		if (installationtypedescription != null) {
			return installationtypedescription;
		}
		return installationtypecode;
	}
}
