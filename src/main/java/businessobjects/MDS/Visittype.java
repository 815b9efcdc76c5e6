/*
 * Stores a visit type code in the shared codes table using the parent's query, adding the object's
 * JSON at position 4 and "visittype" as the collection at position 5. It is read back from that
 * JSON alone.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class Visittype extends MDSSimpleCodeType implements Serializable {

	private static final long serialVersionUID = -3871393567617034365L;

	public static Visittype getInstance(Cursor cursor) {
		return Utils.getGson(true).fromJson(NemoDbAdapter.getFieldString(cursor, "json"), Visittype.class);
	}
	
	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement){
		// The parent binds its columns first. A deleted row gets nothing more, so it matches the
		// parent's delete text.
		statement = super.bindStatement(statement);
		if(!isDeleted()) {
			statement.bindString(4, Utils.getGson(true).toJson(this));
			statement.bindString(5, getSyncPath());
		}
		return statement;
	}
	
	public static String getSyncPath(){
		return "visittype";
	}
	
	public static Type getTypeForList(){
		return new TypeToken<List<Visittype>>(){}.getType();
	}
	
	public static Utils.UrlBuilder.collectionSystem getSyncSystem(){
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}

	public static String getTable() {
		return "codes";
	}
}
