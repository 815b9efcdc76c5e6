/*
 * Models a norm set cached in the SQLite table "normset" and synced under MDS. It reuses the id
 * and deleted flag of MDSSimpleCodeType but has its own query and columns. bindStatement stores
 * the whole object as JSON, plus columns for code, name, description, active state and start time.
 * getInstance rebuilds the norm set from the JSON alone.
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
import java.util.Date;
import java.util.List;

public class Normset extends MDSSimpleCodeType implements Comparable<Object>, Serializable {
	private static final long serialVersionUID = -1649415792243415915L;
	public String name;
	public Boolean active;
	public Date starttimestamp;
	
	public static Normset getInstance(Cursor cursor) {
		final Gson gson = Utils.getGson(true);
		final String json = NemoDbAdapter.getFieldString(cursor, "json");

		if(!(gson instanceof Gson)) {
			return gson.fromJson(json, Normset.class);
		} else {
			return GsonInstrumentation.fromJson(gson, json, Normset.class);
		}
	}
	
	public static String getSyncPath() {
		return "normset";
	}

	public static Type getTypeForList() {
		return new TypeToken<List<Normset>>(){}.getType();
	}

	@Override
	public String getQuery() {
		// Because this overrides the base query, rows go to "normset" instead of "codes".
		if (isDeleted()) {
			return "Delete FROM " + getTable() + " WHERE _id = ? ";
		}
		return 	"Insert or Replace into " + getTable() + " (_id, json, externalcode, name, description, active, timestamp) values(?,?,?,?,?,?,?)";
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement stmt) {
		if (isDeleted()) {
			stmt.bindString(1, _id.toString());
			return stmt;
		}
		
        // Seven values are bound in the column order given by getQuery, while a delete binds only
        // _id.
        stmt.bindString(1, _id.toString());

		final Gson gson = Utils.getGson(true);
		final String normsetAsString;
		if(!(gson instanceof Gson)) {
			normsetAsString = gson.toJson(this);
		} else {
			normsetAsString = GsonInstrumentation.toJson(gson, this);
		}

	    stmt.bindString(2, normsetAsString);
        stmt.bindString(3, externalcode == null ? "" : externalcode);
        stmt.bindString(4, name == null ? "" : name);
        stmt.bindString(5, description == null ? "" : description);
        // active is stored as 1 or 0, and starttimestamp as epoch milliseconds, or 0 when it is
        // unset.
        stmt.bindLong(6, active ? 1 : 0);
        stmt.bindLong(7, starttimestamp == null ? 0 : starttimestamp.getTime());
        return stmt;
    }
	
	@Override
	public String toString() {
		// The external code is used when there is no description, and compareTo orders by this
		// text ignoring case.
		if (description != null) {
			return description;
		}
		return externalcode;
	}

	@Override
    public int compareTo(Object another) {
	    Normset anotherNormset = (Normset)another;
        return toString().compareToIgnoreCase(anotherNormset.toString());
	}

	public static String getTable() {
		return "normset";
	}
	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}
}
