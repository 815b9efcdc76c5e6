/*
 * Converts a comment code between JSON and a row of the codes table, tagging each written row with
 * the sync path "commentcode" so it stays distinct from other code kinds stored there. getInstance
 * reads the json column of the cursor's current row.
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

/**
 * Commentcode
 * Commentcodes are stored in the codes table
 */
public class Commentcode
    extends MDSSimpleCodeType
    implements Serializable {
	private static final long serialVersionUID = 7002350333874183114L;

	public static Commentcode getInstance(Cursor cursor) {
		Gson gson = businessobjects.Utils.getGson(true);
		String json = adapters.NemoDbAdapter.getFieldString(cursor, "json");
		return gson instanceof Gson? com.newrelic.agent.android.instrumentation.GsonInstrumentation.fromJson(gson, json, Commentcode.class) : gson.fromJson(json, Commentcode.class);
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		// The superclass binding runs first and decides what a deleted code needs. Only a live
		// code then gets the whole object as JSON at placeholder 4 and its sync path at 5, so the
		// statement's text must declare at least five placeholders in that case.
		statement = super.bindStatement(statement);
		if (!isDeleted()) {
			Gson gson = businessobjects.Utils.getGson(true);
			statement.bindString(4, gson instanceof Gson? com.newrelic.agent.android.instrumentation.GsonInstrumentation.toJson(gson, this) : gson.toJson(this));
			statement.bindString(5, getSyncPath());
		}
		return statement;
	}

	public static String getSyncPath() {
		return "commentcode";
	}

	public static Type getTypeForList() {
		return new TypeToken<List<Commentcode>>(){}.getType();
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}

	public static String getTable() {
		return "codes";
	}

}
