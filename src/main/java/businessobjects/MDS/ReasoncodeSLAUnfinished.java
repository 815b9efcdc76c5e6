/*
 * SLA-unfinished reason code built on Reasoncode: it reuses the parent's query, fields and codes
 * table, and overrides binding so the collection column holds its own sync path. getInstance
 * deserializes a cursor row's json column into this subclass.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class ReasoncodeSLAUnfinished extends Reasoncode implements Serializable {

	private static final long serialVersionUID = -89924720424707662L;

	public ReasoncodeSLAUnfinished() {
		super();
	}
	
	static public ReasoncodeSLAUnfinished getInstance(Cursor cursor){
		Gson gson = Utils.getGson(true);
		return gson.fromJson(NemoDbAdapter.getFieldString(cursor, "json"), ReasoncodeSLAUnfinished.class);
	}

	public SQLiteStatement bindStatement(SQLiteStatement statement) {

		if(isDeleted()){
			statement.bindString(1, _id.toString());
		}else{
			statement.bindString(1, _id.toString());
			// Serializes this subclass instance for the json column.
			statement.bindString(2, Utils.getGson(true).toJson(this));
			statement.bindString(3, externalcode != null ? externalcode : "");
			statement.bindString(4, description != null ? description : "");
			// Static methods are not overridden, so binding must happen here for this class's path
			// rather than the parent's to be used.
			statement.bindString(5, getSyncPath());
		}
		return statement;
	}

	
	public static String getSyncPath(){
		return "reasoncode/SLA_unfinished";
	}
	
	static public String getTable() {
		return "codes";
	}
	
	static public Utils.UrlBuilder.collectionSystem getSyncSystem(){
		return new Utils.UrlBuilder.collectionSystem("MDS") ;
	}
	
	public static Type getTypeForList(){
		return new TypeToken<List<ReasoncodeSLAUnfinished>>(){}.getType();
	}
	
}
