/*
 * Equipment code record kept as a Gson JSON string in a "json" column and synced under the
 * "equipment" path of the MDS collection system. The static helpers supply the path, system, table
 * name and list type that the sync and storage code need. A row is read back by getInstance.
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
import java.util.Date;
import java.util.List;

public class Equipment extends MDSSimpleCodeType implements Serializable {
	private static final long serialVersionUID = 4907990743910030915L;

	public String name;
	public String exteriormark;
	public String exteriormarklocation;
	public String serialnumber;
	public String instructions;
	
	public Date lastapprovaldate;
	public BrandType brandtype;
	public EquipmentType equipmenttype;
	
	
	public static String getSyncPath() {
		return "equipment";
	}
	
	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}
	
	public static Type getTypeForList() {
		// The anonymous TypeToken subclass keeps the List<Equipment> element type at runtime, so
		// Gson can build typed elements when parsing a JSON array.
		return new TypeToken<List<Equipment>>() {}.getType();
	}
	
	public static Equipment getInstance(Cursor cursor) {
		// The true flag goes to Utils.getGson, which builds the Gson used to turn the row's "json"
		// column into a whole Equipment object.
		Gson gson = Utils.getGson(true);
		return gson.fromJson(NemoDbAdapter.getFieldString(cursor, "json"), Equipment.class);
	}
	
	public static String getTable() {
		return "equipment";
	}
	
	public String getQuery() {
		return null;	
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		return null;
	}
}
