/*
 * Describes customer history for syncing: DAS collection, path "task", and the Gson type for
 * decoding a list of CustomerLastCleaningDate.
 */
package businessobjects.DAS;

import android.database.sqlite.SQLiteStatement;

import businessobjects.Registration.MASRegistration;
import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class CustomerHistory extends MASRegistration implements Serializable {
	private static final long serialVersionUID = -5820208657037257703L;

	public String externalcode;

	public List<CustomerLastCleaningDate> customerlastcleaningdates;

	public static String getSyncPath(){
		return "task";
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem(){
		return new Utils.UrlBuilder.collectionSystem("DAS");
	}

	public static Type getTypeForList() {
		return new TypeToken<List<CustomerLastCleaningDate>>() {}.getType();
	}

	/**
	 * No SQL insert is supplied; getQuery and bindStatement both return null.
	 */
	@Override
	public String getQuery() {
		return null;
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		return null;
	}
}
