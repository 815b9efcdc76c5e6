/*
 * Region code stored through the parent code type with its own JSON and sync path bound into the
 * statement. fromExternalcode looks a region up in the local database by collection and external
 * code and rebuilds it with getInstance.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class Regioncode extends MDSSimpleCodeType implements Serializable {

	private static final long serialVersionUID = -4364571587795717059L;

	public Regioncode() {
		super();
	}
	
	static public Regioncode getInstance(Cursor cursor){
		Gson gson = Utils.getGson(true);
		return gson.fromJson(NemoDbAdapter.getFieldString(cursor, "json"), Regioncode.class);
	}

	public SQLiteStatement bindStatement(SQLiteStatement statement) {

		// Positions 4 and 5 are rebound after the parent's binding, replacing its values.
		statement = super.bindStatement(statement);
		if(!isDeleted()){
			statement.bindString(4, Utils.getGson(true).toJson(this));
			statement.bindString(5, getSyncPath());
		}
		return statement;
	}
	
	static public Regioncode fromExternalcode(String externalcode){
		// Returns the first matching row only, or null when the helper returns no cursor or the
		// cursor is empty; finally closes the cursor even if deserialization throws.
		Cursor cursor = NemoApplication.dbHelper.getCodeByExternalCode(getSyncPath(), externalcode);
		if(cursor != null){
			try{
				if(cursor.moveToFirst()){
					return getInstance(cursor);
				}
			}finally{
				cursor.close();
			}
		}
		return null;
	}

	
	public static String getSyncPath(){
		return "regioncode";
	}
	
	static public String getTable() {
		return "codes";
	}
	
	static public Utils.UrlBuilder.collectionSystem getSyncSystem(){
		return new Utils.UrlBuilder.collectionSystem("MDS") ;
	}
	
	public static Type getTypeForList(){
		return new TypeToken<List<Regioncode>>(){}.getType();
	}
	
}
