/*
 * Models a supplier cached in the SQLite table "supplier" and synced under MDS. A row holds the
 * id, name and external code as columns plus the whole object as JSON. getQuery and bindStatement
 * write the row, or delete it by _id when the deleted flag is set. The cursor constructor reads
 * both sources: the address from the JSON and the other fields from the columns.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.MAS.Address;
import businessobjects.MAS.MAS;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

public class MDSSupplier implements MAS.IMASObject, Comparable<Object>, Serializable {

	private static final long serialVersionUID = 2861336466243558458L;
	@Exclude
	public boolean _deleted;
	private UUID _id;
	private String externalcode;
	private String name;
	/**
	 * Final, so it is set only in the cursor constructor or when Gson parses JSON in getInstance.
	 */
	public final Address address;

	public MDSSupplier(Cursor cursor) {

	    // The JSON is parsed first because the final address can only come from it; _id, name and
	    // externalcode are then taken from their own columns.
	    final MDSSupplier supplier= MDSSupplier.getInstance(cursor);

		this._id = NemoDbAdapter.getFieldUUID(cursor, "_id") ;
        this.name = NemoDbAdapter.getFieldString(cursor, "name");
        this.externalcode = NemoDbAdapter.getFieldString(cursor, "externalcode");
        this.address = supplier.address;
    }
	
	public static MDSSupplier getInstance(Cursor cursor) {
		final Gson gson = Utils.getGson(true);
		final String json = NemoDbAdapter.getFieldString(cursor, "json");

		if(!(gson instanceof Gson)) {
			return gson.fromJson(json, MDSSupplier.class);
		} else {
			return GsonInstrumentation.fromJson(gson, json, MDSSupplier.class);
		}
	}

	public static String getSyncPath() {
		return "supplier";
	}

	@Override
	public String getQuery() {
		if (isDeleted()) {
			return "Delete FROM " + getTable() + " WHERE _id = ? ";
		}
		return 	"Insert or Replace into " + getTable() + " (_id, json, externalcode, name) values(?,?,?,?)";
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement stmt) {
		// A delete binds only _id, matching the single placeholder of the DELETE query.
		if (isDeleted()) {
			stmt.bindString(1, _id.toString());
			return stmt;
		}
		
        stmt.bindString(1, _id.toString());

		final Gson gson = Utils.getGson(true);
		final String supplierAsString;
		if(!(gson instanceof Gson)) {
			supplierAsString = gson.toJson(this);
		} else {
			supplierAsString = GsonInstrumentation.toJson(gson, this);
		}

	    // The binding order follows getQuery, where json is position 2 rather than last.
	    stmt.bindString(2, supplierAsString);
        stmt.bindString(3, externalcode == null ? "" : externalcode);
        stmt.bindString(4, name == null ? "" : name);
        
        return stmt;
    }
	
	@Override
	public String toString() {
		// The name comes first and the external code is the fallback, so the result is null when
		// both are missing.
		if (name != null) {
			return name;
		}
		return externalcode;
	}
	
	public void setExternalcode(String value) {
		externalcode = value;
	}
	public String getExternalcode() {
		return externalcode;
	}
	public void setName(String value) {
		name = value;
	}
	public String getName() {
		return name;
	}

	@Override
    public int compareTo(Object another) {
	    MDSSupplier anotherSupplier = (MDSSupplier)another;
	    // Each side uses its name, else its external code, else an empty string, so a supplier
	    // with neither sorts before one named "abc".
	    String a = name == null ? (externalcode == null ? "" : externalcode) : name;
	    String b = anotherSupplier.getName() == null ? (anotherSupplier.getExternalcode() == null ? "" : anotherSupplier.getExternalcode()) : anotherSupplier.getName();
	    
	    return a.compareToIgnoreCase(b);
	}
	@Override
	public UUID getId() {

		return this._id;
	}
	@Override
	public void setId(UUID id) {
		this._id = id;

	}
	@Override
	public boolean isDeleted() {

		return _deleted;
	}
	@Override
	public void setDeleted(boolean value) {
		_deleted = value;

	}
	public static String getTable() {
		return "supplier";
	}

	public static Type getTypeForList() {
		return new TypeToken<List<MDSSupplier>>(){}.getType();
	}
	
	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}
	
}
