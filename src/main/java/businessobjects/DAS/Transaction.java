/*
 * Holds one stock movement: an article and amount with in and out warehouses, a reason, a
 * supplier, a user and an order id. Transactions are read from a row's JSON column with Gson and
 * synced under the DAS path "transaction". Local writing is disabled, since the query and
 * statement methods return null. Sorting is by timestamp.
 */
package businessobjects.DAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.MAS.MAS;
import businessobjects.MAS.User;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Transaction implements Serializable, Comparable<Transaction>, MAS.IMASObject {
	private static final long serialVersionUID = 7362874577537669339L;

	public Date timestamp;
	public String type;
	public String comments;
	public LogisticsWarehouse warehousein;
	public LogisticsWarehouse warehouseout;
    public LogisticsArticle article;
	public BigDecimal amount;
	public LogisticsReason reason;
	public Supplier supplier;
	public User user;
	public String externalmobileuserid;
	public String orderid;

	/**
	 * Expects the "json" column to hold Gson text for this class. Reading a row that holds
	 * serialized bytes would not work here.
	 */
	public static Transaction getInstance(Cursor c) {
		Gson gson = Utils.getGson(true);
		String str = NemoDbAdapter.getFieldString(c, "json");
		
		return gson.fromJson(str, Transaction.class);
	}

	public static String getSyncPath() {
		return "transaction";
	}
	
	public static Utils.UrlBuilder.collectionSystem getSyncSystem(){
		return new Utils.UrlBuilder.collectionSystem("DAS");
	}
	
	
	 /**
	  * The anonymous TypeToken keeps the element type List<Transaction> so Gson can parse a synced
	  * list.
	  */
	 public static Type getTypeForList() {
	    	return new TypeToken<List<Transaction>>(){}.getType(); 
	    }

	@Override
	public int compareTo(Transaction another) {
		  // Sorts in ascending order, oldest first. Both timestamps must be non-null.
		  return timestamp.compareTo(another.timestamp);

		}

	/**
	 * There is no id, so getId returns null and setId discards its argument.
	 */
	@Override
	public UUID getId() {
		return null;
	}

	@Override
	public void setId(java.util.UUID _id) {		
	}

	/**
	 * A null query and a null statement mean this type is never written through the object save
	 * path.
	 */
	@Override
	public String getQuery() {
		return null;
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		return null;
	}

	@Override
	public boolean isDeleted() {
		return false;
	}

	@Override
	public void setDeleted(boolean deleted) {		
		
	}

	
}
