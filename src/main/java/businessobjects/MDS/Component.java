/*
 * Stores a component in its own component table, keyed by _id, with its full JSON plus
 * externalcode, name, description and roomid copied into columns. getQuery picks a delete or an
 * insert-or-replace from the deleted flag. bindStatement must then run on a statement compiled
 * from that same text, because it fills exactly the placeholders that text declares for the same
 * flag. Components sort by sequencenr, then by display text.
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
import java.util.Objects;

public class Component
    extends MDSSimpleCodeType
	implements Comparable<Object>,Serializable {
	private static final long serialVersionUID = -2870655475693649363L;

	public static Component getInstance(Cursor cursor) {
		Gson gson = businessobjects.Utils.getGson(true);
		String json = adapters.NemoDbAdapter.getFieldString(cursor, "json");
		return gson instanceof Gson? com.newrelic.agent.android.instrumentation.GsonInstrumentation.fromJson(gson, json, Component.class) : gson.fromJson(json, Component.class);
	}

	public String name;

	public String roomid;

	public static String getSyncPath() {
		return "component";
	}

	public static Type getTypeForList() {
	      return new TypeToken<List<Component>>(){}.getType();
	}

	@Override
	public String getQuery() {
		if (isDeleted())
			return "Delete FROM " + getTable() + " WHERE _id = ? ";

		// The placeholder order is the binding order in bindStatement: 1 _id, 2 json, 3
		// externalcode, 4 name, 5 description, 6 roomid.
		return "Insert or Replace into " + getTable() + " (_id, json, externalcode, name, description, roomid) values(?,?,?,?,?,?)";

	}


	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		if (isDeleted()) {
			statement.bindString(1, _id.toString());
		} else {
			statement.bindString(1, _id.toString());
			Gson gson = businessobjects.Utils.getGson(true);
			statement.bindString(2, gson instanceof Gson? com.newrelic.agent.android.instrumentation.GsonInstrumentation.toJson(gson, this) : gson.toJson(this));

			// Android's bindString rejects null, so absent text fields are stored as empty
			// strings.
			statement.bindString(3, externalcode != null ? externalcode : "");
			statement.bindString(4, name != null ? name : "");
			statement.bindString(5, description != null ? description : "");
			statement.bindString(6, roomid != null ? roomid : "");			
		}
		return statement;
	}
	
	@Override
	public String toString() {
		if (name != null)
			return name;
		return description;
	}

	@Override
	public int compareTo(Object other) {
		// other must be a Component, or the cast throws. For example, a null sequencenr against 3
		// returns -1, so unnumbered components sort first, while 2 against 3 uses sequencenr's own
		// ordering.
		Component component = (Component)other;
		if (sequencenr != null && component.sequencenr != null){
			return sequencenr.compareTo(component.sequencenr);	
		} if (sequencenr == null && component.sequencenr != null) {
			return -1;
		} else if (sequencenr != null) {
			return 1;
		}
		// Both sequencenr values are null here; a missing display text sorts as "".
		return Objects.toString(this.toString(), "").compareToIgnoreCase(Objects.toString(component.toString(), ""));
	}

	public static String getTable() {
		return "component";
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}

}
