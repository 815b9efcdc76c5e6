/*
 * Holds the extrafields custom-data record, whose payload is a FieldSettings, as one row of the
 * customdata table keyed by name and holding the whole object as JSON. getInstance restores it
 * from the json column. getQuery returns a delete by name, an insert-or-replace, or null without a
 * name, and bindStatement fills the name and, for writes, the JSON. getId returns null and setId
 * does nothing, so the name alone identifies the row.
 */
package businessobjects.MDS;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.MAS.MAS;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

public class CustomdataInstallation
		    implements MAS.IMASObject, Serializable {
	private static final long serialVersionUID = 5942457173487313482L;
	public static final String CUSTOMDATANAME = "extrafields";
	public CustomdataInstallation() {
	}


	public FieldSettings data;


    public String name;

	public boolean _deleted;
	
	public static CustomdataInstallation getInstance(Cursor cursor) {
		Gson gson = businessobjects.Utils.getGson(true);
		String json = adapters.NemoDbAdapter.getFieldString(cursor, "json");
		return gson instanceof Gson? com.newrelic.agent.android.instrumentation.GsonInstrumentation.fromJson(gson, json, CustomdataInstallation.class) : gson.fromJson(json, CustomdataInstallation.class);
	}

	public static String getSyncPath() {
		// Yields "customdata/extrafields".
		return "customdata/" + CUSTOMDATANAME;
	}

	public static Type getTypeForList() {
	      return new TypeToken<List<CustomdataInstallation>>(){}.getType();
	}

	@Override
	public String getQuery() {
		if (isDeleted())
			return "Delete FROM " + getTable() + " WHERE name = ? ";
		// A live record without a name gets null rather than SQL, since name is the row key. The
		// caller has to check for this before compiling or binding a statement.
		if (name != null)
			return "Insert or Replace into " + getTable() + " (name, json) values(?,?)";
		return null;
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		if (isDeleted()) {
			statement.bindString(1, name);
		} else {
			statement.bindString(1, name);
			Gson gson = businessobjects.Utils.getGson(true);
			statement.bindString(2, gson instanceof Gson? com.newrelic.agent.android.instrumentation.GsonInstrumentation.toJson(gson, this) : gson.toJson(this));
		}
		return statement;
	}

	@Override
	public String toString() {
		return name;
	}


	@Override
	public boolean isDeleted() {
		return _deleted;
	}

	@Override
	public void setDeleted(boolean deleted) {
		this._deleted = deleted;		
	}

	public static String getTable() {
		return "customdata";
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}

	@Override
	public UUID getId() {
		return null;
	}

	@Override
	public void setId(UUID id) {
		// This object does not have an id.
		
	}
}
