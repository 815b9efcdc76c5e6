/*
 * Models a plan range type code kept in the shared "codes" table and synced under MDS from the
 * "planrangetypecode" path. It relies on the inherited upsert or delete query. bindStatement
 * appends the JSON form and the sync path as the collection value after the base bindings.
 * getInstance restores the code from that JSON.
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

public class PlanrangeTypecode extends MDSSimpleCodeType implements Serializable {
    private static final long serialVersionUID = -8005436697259896944L;

    public static PlanrangeTypecode getInstance(Cursor cursor) {
        final Gson gson = Utils.getGson(true);
        final String json = NemoDbAdapter.getFieldString(cursor, "json");

        if(!(gson instanceof Gson)) {
            return gson.fromJson(json, PlanrangeTypecode.class);
        } else {
            return GsonInstrumentation.fromJson(gson, json, PlanrangeTypecode.class);
        }
    }

	public static String getTable() {
		return "codes";
	}

	public static String getSyncPath() {
		return "planrangetypecode";
	}
	public static Type getTypeForList() {
		return new TypeToken<List<PlanrangeTypecode>>(){}.getType();
	}
	@Override
	public SQLiteStatement bindStatement(SQLiteStatement stmt) {
		// The base binds positions 1 to 3, or only _id for a delete; the JSON and the collection
		// are bound afterwards and only when the row is kept.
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
