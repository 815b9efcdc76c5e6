/*
 * Represents a reason code kept as one row of the shared codes table, with the whole object stored
 * as Gson JSON next to its id, external code, description and collection value. getInstance
 * rebuilds an object from the json column of a cursor row. getQuery chooses a delete or an
 * insert-or-replace from isDeleted, and bindStatement fills the matching placeholders, so both
 * must see the same deleted state.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class Reasoncode extends MDSSimpleCodeType implements Serializable {

	private static final long serialVersionUID = 755118014568796454L;
	@Exclude
	public Boolean reasoncodefinished = false;
	public Boolean keepcurrentresource;
	public Boolean reallocatebymas;
	public Boolean reallocate;

	public Reasoncode() {
		super();
	}
	
	static public Reasoncode getInstance(Cursor cursor){
		Gson gson = Utils.getGson(true);
		return gson.fromJson(NemoDbAdapter.getFieldString(cursor, "json"), Reasoncode.class);
	}
	
	public String getQuery(){
		if(isDeleted()){
			return "Delete FROM " + getTable() + " WHERE _id = ? ";
		}
		// The collection column gets getSyncPath, which lets several code types share the codes
		// table.
		return "Insert or Replace into " + getTable() + " (_id, json, externalcode, description, collection) values(?,?,?,?,?)";
	}
	
	public SQLiteStatement bindStatement(SQLiteStatement statement) {

		if(isDeleted()){
			statement.bindString(1, _id.toString());
		}else{
			statement.bindString(1, _id.toString());
			statement.bindString(2, Utils.getGson(true).toJson(this));
			// bindString rejects null, so missing text is stored as an empty string.
			statement.bindString(3, externalcode != null ? externalcode : "");
			statement.bindString(4, description != null ? description : "");
			statement.bindString(5, getSyncPath());
		}
		return statement;
	}

	
	public static String getSyncPath(){
		return "reasoncode";
	}
	
	static public String getTable() {
		return "codes";
	}
	
	static public Utils.UrlBuilder.collectionSystem getSyncSystem(){
		return new Utils.UrlBuilder.collectionSystem("MDS") ;
	}
	
	public static Type getTypeForList(){
		return new TypeToken<List<Reasoncode>>(){}.getType();
	}
}
