/*
 * Converts a costs-charged-to code between JSON and a row of the shared codes table, and tags each
 * written row with the sync path "costschargedto". getInstance restores an object from the json
 * column of the cursor's current row. bindStatement extends the superclass binding with the
 * serialized object and that path.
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

public class CostsChargedTo
    extends MDSSimpleCodeType
    implements Serializable {
	private static final long serialVersionUID = 8684023532406864757L;

	public CostsChargedTo () {
		super();
	}
	
	public CostsChargedTo (String externalcode) {
		// Chaining to the no-argument constructor lets superclass setup run before externalcode is
		// set.
		this();
		this.externalcode = externalcode;
	}
	
	public static CostsChargedTo getInstance(Cursor cursor) {
		Gson gson = businessobjects.Utils.getGson(true);
		String json = adapters.NemoDbAdapter.getFieldString(cursor, "json");
		return gson instanceof Gson? com.newrelic.agent.android.instrumentation.GsonInstrumentation.fromJson(gson, json, CostsChargedTo.class) : gson.fromJson(json, CostsChargedTo.class);
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		// Superclass values are bound first. A deleted code stops there, and a live one also gets
		// its JSON at placeholder 4 and its path at 5.
		statement = super.bindStatement(statement);
		if (!isDeleted()) {
			Gson gson = businessobjects.Utils.getGson(true);
			statement.bindString(4, gson instanceof Gson? com.newrelic.agent.android.instrumentation.GsonInstrumentation.toJson(gson, this) : gson.toJson(this));
			statement.bindString(5, getSyncPath());
		}
		return statement;
	}

    public static String getSyncPath() {
		return "costschargedto";
	}
	
	public static Type getTypeForList() {
	      return new TypeToken<List<CostsChargedTo>>(){}.getType();
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}
	public static String getTable() {
		return "codes";
	}

}
