/*
 * Records an ordered article that was not delivered, and stores it locally in the "notdelivered"
 * table. The whole object goes into the table as a Java-serialized blob. Order id, warehouse code
 * and article code are copied into their own columns so they can be queried. createSendText builds
 * a message from a translated template by filling its %name placeholders with this object's field
 * values.
 */
package businessobjects.DAS;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.MDS.Translation;
import businessobjects.MDS.Warehouse;
import businessobjects.ObjectUtils;
import businessobjects.Registration.MASRegistration;
import businessobjects.Registration.SendTextRegistration;
import businessobjects.Utils;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NotDelivered extends MASRegistration {
	
	private static final long serialVersionUID = 5493229849711140587L;
	public BigDecimal amount;
	public LogisticsArticle article;
	public Warehouse warehouse;
	public Supplier supplier;
	public BigDecimal deliveredamount;
	public String orderid;
	
	
	/**
	 * Reads the "object" blob written by bindStatement and restores it with Java serialization, so
	 * the blob must come from this class.
	 */
	public static NotDelivered getInstance(Cursor c) {
    	return (NotDelivered) Utils.readSerializedObject(NemoDbAdapter.getFieldBlob(c, "object")); 
    }
	
	public static String getTable(){
		return "notdelivered";
	}
	
	@Override
	public String getQuery() {
		// Deleted records produce a DELETE by _id. Any other record produces an upsert, so saving
		// again with the same _id replaces the row instead of adding one.
		if(isDeleted()){
			return "Delete FROM " + getTable() + " WHERE _id = ? ";
		} else {
			return "insert or replace into " 
					+ NotDelivered.getTable() 
					+ " (_id,_dirty,object,orderid,warehouse,article) "
					+ " VALUES ( ?, ?, ?, ?, ?, ?)";
		}
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		
		// The delete query has one parameter, so only the id is bound. _id must be set at this
		// point.
		if(isDeleted()){
			statement.bindString(1, _id.toString());
		 	return statement;
		}
		
		// A new record gets a random id on its first save. The id is assigned before serializing,
		// so the stored blob carries the same id as the row.
		if(_id==null){
			_id = UUID.randomUUID();
		}
		
		statement.bindString(1, _id.toString());
		statement.bindLong(2, _dirty ? 1 : 0);
		statement.bindBlob(3, Utils.getSerializedObject(this));
		// The bind order must match the column list in getQuery. Null order ids, warehouse codes
		// and article codes are stored as "" rather than SQL NULL.
		statement.bindString(4, orderid != null?orderid:"");
		String warehouseCode = null;
		if(warehouse!=null) warehouseCode = warehouse.getExternalcode();
		statement.bindString(5, warehouseCode != null ? warehouseCode : "");
		String articleCode ="";
		if(article!=null){
			articleCode = article.externalcode;
		}
		statement.bindString(6, articleCode);
		return statement;
	}
	
	private String getFieldValue(String name) {
		// The field name is passed twice, together with "dd-MM HH:mm" as the format pattern for
		// the value.
		return ObjectUtils.getFieldValue(name, "dd-MM HH:mm", true, this, name);
	}
	
	/**
	 * Pairs a placeholder exactly as it appears in the template (for example "%amount") with the
	 * text that replaces it.
	 */
	private static class FormatText {
		String value, variable;
		
		FormatText(String variable,String value) {
			this.variable = variable;
			this.value = value;
		}
	}
	
 	public SendTextRegistration createSendText (Context context) {
		List<FormatText> replacements = new ArrayList<FormatText>();
 		SendTextRegistration stReg  = new SendTextRegistration();
 		
        String messageText = Translation.Translate(context, R.string.order_missingitem_message);
        try {
	        int pos = 0;
	        int len = messageText.length();
	        // Each pass finds the next '%' and takes the text up to the following space as the
	        // keyword, with commas removed. For a template like "Missing %amount, %orderid" this
	        // yields "%amount" and "%orderid".
	        while (pos < len && (pos = messageText.indexOf('%', pos)) > -1) {
	        	try {
	        		int end = messageText.indexOf(" ", pos+1); 
	        		String keyword = messageText.substring(pos, (end>-1?end:messageText.length())).replace(",", ""); 
	        		// Remove % to get value and map name to member
					if (!keyword.replace("%", "").isEmpty()) {
	        			replacements.add(new FormatText(keyword,getFieldValue(keyword.replace("%", ""))));
	
					}
					
				}
				catch (Exception e) {
					// A keyword whose value cannot be read is skipped, so its placeholder stays in
					// the text.
					e.printStackTrace(); // Don't want to crash if variable column does not work.
				}
	
	            // Steps past the '%' just found, so the next indexOf search looks further on.
	            pos++;
	        }
	
	        //now perform the text replacement
	        for (FormatText template : replacements) {
	        	// Values are substituted in the order the placeholders were found. String.replace
	        	// swaps every occurrence of that placeholder.
	        	messageText = messageText.replace(template.variable, template.value);
	        }
        }
        catch (Exception ex) {
        	// On failure the text is kept as it was at that point, which can be partly
        	// substituted.
        	LogInstrumentation.w("NotDelivered", "createSendText error " + ex.getMessage());
        }
        
        stReg.text = messageText;

		return stReg;
	}

	public static String getSyncPath() {
		return null;
	}
	
}
