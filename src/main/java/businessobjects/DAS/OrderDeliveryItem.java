/*
 * Describes one delivered line: an article, its amount and the receiving warehouse. It implements
 * the MAS object contract but has no local storage. Query, statement, table and id all return
 * null, and it is never marked deleted. It shares the "transaction" sync path of the DAS system.
 */
package businessobjects.DAS;

import android.database.sqlite.SQLiteStatement;

import businessobjects.MAS.MAS;
import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("serial")
public class OrderDeliveryItem implements MAS.IMASObject, Serializable {
	
	private static final long serialVersionUID = -1591506606075396948L;
	public LogisticsWarehouse warehousein;
	public LogisticsArticle article;
	public BigDecimal amount;
	public String type;
	
	public OrderDeliveryItem(){}
	
	@Override
	public String getQuery() {
		// A null query means there is no SQL for this type. The same holds for bindStatement,
		// getTable and getId.
		return null;
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		return null;
	}

	public static String getSyncPath() {
		return "transaction";
	}
	
	public static String getTable(){
		return null;
	}
	
	public static Utils.UrlBuilder.collectionSystem getSyncSystem(){
		return new Utils.UrlBuilder.collectionSystem("DAS");
	}

	@Override
	public UUID getId() {
		return null;
	}

	/**
	 * Ids are not kept, so the value passed in is ignored.
	 */
	@Override
	public void setId(UUID _id) {
		
	}

	@Override
	public boolean isDeleted() {
		return false;
	}

	/**
	 * Deletion is not tracked, so isDeleted stays false whatever is passed here.
	 */
	@Override
	public void setDeleted(boolean deleted) {
		
	}
	
	public static Type getTypeForList() {
    	return new TypeToken<List<OrderDeliveryItem>>(){}.getType(); 
    }
}
