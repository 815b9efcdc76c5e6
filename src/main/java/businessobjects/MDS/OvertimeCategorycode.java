/*
 * Models an overtime category code kept in the shared "codes" table and synced under MDS from the
 * "overtimecategorycode" path. It uses the inherited query. bindStatement adds the JSON form and
 * stores the sync path as the collection value, so each row records which code type it holds.
 * getInstance rebuilds the code from that JSON.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class OvertimeCategorycode extends MDSSimpleCodeType implements Serializable {

	private static final long serialVersionUID = -9071963890247958607L;

	public static OvertimeCategorycode getInstance(Cursor cursor) {
        final Gson gson = Utils.getGson(true);
        final String json = NemoDbAdapter.getFieldString(cursor, "json");

        if(!(gson instanceof Gson)) {
            return gson.fromJson(json, OvertimeCategorycode.class);
        } else {
            return GsonInstrumentation.fromJson(gson, json, OvertimeCategorycode.class);
        }
	}

	public static String getTable() {
		return "codes";
	}

	public static String getSyncPath() {
		return "overtimecategorycode";
	}
	public static Type getTypeForList() {
		return new TypeToken<List<OvertimeCategorycode>>(){}.getType();
	}
	@Override
	public SQLiteStatement bindStatement(SQLiteStatement stmt) {
		// The base binds _id, externalcode and description, or only _id for a delete. Positions 4
		// and 5 are added only when not deleted, because the DELETE has a single placeholder.
		stmt = super.bindStatement(stmt);

		if (!isDeleted()) {
            final Gson gson = Utils.getGson(true);
            final String json;
            if(!(gson instanceof Gson)) {
                json = gson.toJson(this);
            } else {
                json = GsonInstrumentation.toJson(gson, this);
            }

            stmt.bindString(4, json);
			stmt.bindString(5, getSyncPath());
		}
		return stmt;
	}
	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}
}
