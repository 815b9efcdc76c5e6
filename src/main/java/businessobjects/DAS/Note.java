/*
 * Holds a free-text note tied to a category and an object reference, stored locally in the "note"
 * table and synced with the DAS system under "note". Rows keep category and object as columns. The
 * whole note is Java-serialized into the column named json. Sorting puts the newest note first.
 */
package businessobjects.DAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.Registration.MASRegistrationBase;
import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("serial")
public class Note extends MASRegistrationBase implements Comparable<Note> {
	private static final long serialVersionUID = -8887803056810208736L;
	@Exclude
	public UUID _id;
	public String category;
	public String object;
	public String userid;
	public Date timestamp;
	public String source;
	public String section;

	public static final String CategoryCustomer = "customer";
	public static final String PurchaseOrderLine = "purchaseorderline";
	public String text;
	
	
	
	@Override
	public String getQuery() {
		if(isDeleted()){
			return "Delete FROM " + getTable() + " WHERE _id = ? ";
		} else { 
			// Saving with an existing _id replaces that row. Deleted notes are removed by _id
			// instead.
			return "insert or replace into " + getTable()+ " (_id,category,object,json, _dirty) "
					+" VALUES ( ?, ?, ?, ?, ?)";
		}
	}

	public static String getTable(){
		return "note";
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		
		if(isDeleted()){
			statement.bindString(1, _id.toString());
		 	return statement;
		}
		
		// A random id is assigned on first save, before serialization, so the stored blob and the
		// _id column hold the same id.
		if(_id==null){
			_id = UUID.randomUUID();
		}
		
		statement.bindString(1, _id.toString());
		statement.bindString(2, category != null?category:"");
		statement.bindString(3, object != null?object:"");
		// The "json" column receives serialized Java bytes, not JSON text. getInstance reads it
		// back the same way.
		statement.bindBlob(4, Utils.getSerializedObject(this));
		statement.bindLong(5, _dirty ? 1 : 0);

		return statement;
	}

	public static  Note getInstance(Cursor c) {
    	return (Note) Utils.readSerializedObject(NemoDbAdapter.getFieldBlob(c, "json")); 
    }

	public static String getSyncPath() {
		return "note";
	}

	@Override
	public UUID getId() {
		return _id;
	}
	@Override
	public void setId(UUID _id) {
		this._id = _id;
	}

	 /**
	  * Gson cannot see generic types at runtime, so the anonymous TypeToken subclass keeps
	  * List<Note> for deserializing synced lists.
	  */
	 public static Type getTypeForList() {
	    	return new TypeToken<List<Note>>(){}.getType(); 
	    }

	 public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
	    return new Utils.UrlBuilder.collectionSystem("DAS");
	 }

	@Override
	public int compareTo(Note another) {
		  // The argument's timestamp is compared against this one, which gives descending order
		  // (newest first). Both timestamps must be non-null.
		  return another.timestamp.compareTo(timestamp);

		}
	
}
