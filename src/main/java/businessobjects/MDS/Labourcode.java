/*
 * Labour code with prices, stored as JSON in the shared "codes" table under the sync path
 * "labourcode". Rows are read through getInstance, either from a cursor or by external code
 * through fromExternalcode, and written through bindStatement. getTotalPrice turns a Duration into
 * a cost.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.MAS.Duration;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

public class Labourcode extends MDSSimpleCodeType implements Serializable {
	private static final long serialVersionUID = -4468991787826120686L;

	public BigDecimal price;
	public BigDecimal priceper;
	public BigDecimal costprice;
	
	public static String getSyncPath() {
		return "labourcode";
	}
	
	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}
	
	public static Type getTypeForList() {
		return new TypeToken<List<Labourcode>>() {}.getType();
	}
	
	public static Labourcode getInstance(Cursor cursor) {
		Gson gson = Utils.getGson(true);
		return gson.fromJson(NemoDbAdapter.getFieldString(cursor, "json"), Labourcode.class);
	}
	
	public static Labourcode fromExternalcode(String externalCode) {
		// The lookup is limited to rows of this code type by passing the sync path.
		Cursor c = NemoApplication.dbHelper.getCodeByExternalCode(getSyncPath(), externalCode);
		
		if (c != null) {
			try {
				// Only the first matching row is used; with no match, or a null cursor, the method
				// returns null.
				if (c.moveToFirst()) {
					return getInstance(c);
				}
			} finally {
				// The finally block closes the cursor on both the return path and the empty-cursor
				// path.
				c.close();
			}
		}
		
		return null;
	}
	
	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		statement = super.bindStatement(statement);
		if (!isDeleted()) {
			Gson gson = Utils.getGson(true);
			statement.bindString(4, gson.toJson(this));
			statement.bindString(5, getSyncPath());
		}

		return statement;
	}
	
	public BigDecimal getTotalPrice(Duration duration) {
		// duration.getTime() is divided by 1000 and then 60 in long arithmetic, so leftover
		// seconds are dropped: 150000 gives 2 minutes.
		BigDecimal durationInMinutes = new BigDecimal(duration.getTime() / 1000 / 60);
		
		if (price != null) {
			if (priceper != null) {
				// The price is charged per priceper minutes. With price 30, priceper 60 and 90
				// minutes: 90/60 = 1.5, and 30 × 1.5 = 45. DECIMAL32 keeps 7 significant digits in
				// the division.
				return price.multiply(durationInMinutes.divide(priceper, MathContext.DECIMAL32));
			} else {
				// Without priceper the price is charged per minute: 30 for 90 minutes gives 2700.
				return price.multiply(durationInMinutes);
			}
		}
		// A labour code with no price costs zero for any duration.
		return new BigDecimal(0);
	}
	
	public static String getTable() {
		return "codes";
	}
}
