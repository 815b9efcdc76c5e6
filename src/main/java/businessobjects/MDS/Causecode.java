/*
 * Converts a cause code between its JSON form and a row of the shared codes table, and supplies
 * the sync path, list type and sync system used to fetch it. getInstance rebuilds an object from
 * the json column of the cursor's current row. bindStatement adds the serialized object and the
 * path "cause" to what the superclass binds, so rows of different code kinds in that one table
 * carry their own path.
 */
package businessobjects.MDS;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class Causecode
extends MDSSimpleCodeType
implements Serializable {
	private static final long serialVersionUID = -2859641274866304562L;
	
	public Causecode () {
		super();
	}
	
	public Causecode (String externalcode) {
		// Chaining to the no-argument constructor runs superclass setup before externalcode is
		// assigned.
		this();
		this.externalcode = externalcode;
	}
	
	public static Causecode getInstance(Cursor cursor) {
		Gson gson = businessobjects.Utils.getGson(true);
		String json = adapters.NemoDbAdapter.getFieldString(cursor, "json");
		return gson instanceof Gson? com.newrelic.agent.android.instrumentation.GsonInstrumentation.fromJson(gson, json, Causecode.class) : gson.fromJson(json, Causecode.class);
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		// The superclass binds first; a deleted code gets nothing more, so placeholders 4 and 5
		// are filled only when the row is written.
		statement = super.bindStatement(statement);
		if (!isDeleted()) {
			Gson gson = businessobjects.Utils.getGson(true);
			statement.bindString(4, gson instanceof Gson? com.newrelic.agent.android.instrumentation.GsonInstrumentation.toJson(gson, this) : gson.toJson(this));
			statement.bindString(5, getSyncPath());
		}
		return statement;
	}

    public static String getSyncPath() {
		return "cause";
	}
	
	public static Type getTypeForList() {
	      return new TypeToken<List<Causecode>>(){}.getType();
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}

	public static String getTable() {
		return "codes";
	}
}
