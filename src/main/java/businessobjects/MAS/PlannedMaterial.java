/*
 * Models a material planned for a task of a work order: the article, the amount to expend, and an
 * optional warehouse, order number and external code. Rows live in the "material" table, with id,
 * task, work order and amount in their own columns and the whole object also stored as JSON.
 * Reading back uses only the JSON. getQuery and bindStatement work as a pair: both branch on the
 * same isDeleted flag.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.MDS.Article;
import businessobjects.Registration.ArticleRegistration;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public class PlannedMaterial extends Planned {

	private static final long serialVersionUID = 4889392018968935130L;
	public String warehouse;
	public BigDecimal toexpend;
	public String comments;
	public String externalcode;
	public Article article;
	public String ordernumber;
	
	/**
	 * A fresh random id means saving this object inserts a new row rather than replacing an
	 * existing one.
	 */
	public PlannedMaterial(String workorderid, String task_id, BigDecimal toExpend, Article article) {
		super();
		_id = UUID.randomUUID();
		_workorderid = workorderid;
		_task_id = task_id;
		this.toexpend = toExpend;
		this.article = article;
	}
	
	/**
	 * Rebuilds the whole object from the json column alone; the separate taskid, workorderid and
	 * toexpend columns are not read.
	 */
	public static PlannedMaterial getInstance(Cursor c) {
		Gson g = Utils.getGson(true);
        return g.fromJson(NemoDbAdapter.getFieldString(c, "json"), PlannedMaterial.class);
	}
	
	@Override
	public String getQuery() {
		if (this.isDeleted()) {
			return "Delete FROM " + getTable() + " WHERE _id = ? ";
		}
		return "Insert or Replace into " + getTable() + " (_id, taskid, workorderid, toexpend, json) values(?,?,?,?,?)";	
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement insert) {
		// Parameter indexes follow getQuery's placeholders: one for the delete form, five for the
		// upsert form.
		if (isDeleted()) {
			insert.bindString(1, _id.toString());
		}
		else {
			insert.bindString(1, _id.toString());
			// Null task or work order ids are bound as empty strings rather than SQL NULL.
			insert.bindString(2, _task_id == null ? "" : _task_id);
			insert.bindString(3, _workorderid == null ? "" : _workorderid); 
			insert.bindDouble(4, toexpend.doubleValue());
			
			Gson g = Utils.getGson(true);
			String json = g.toJson(this);
			insert.bindString(5, json);
		}
		return insert;
	}
	
	public static String getTable() {
		return "material";
	}

	public static String getSyncPath() {
		return "materials";
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MAS");
	}

	public static Type getTypeForList() {
		return new TypeToken<List<PlannedMaterial>>(){}.getType();
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		if (article.getUsage() != null) {
			sb.append(Utils.join(" ",
					article.toString(),
					toexpend, article.getUsage().toString()));
		} else {
			sb.append(Utils.join(" ",
					article.toString(),
					toexpend));
		}
		return Utils.join("\n", sb.toString(), comments);
	}
	
	/**
	 * A null warehouse, order number or external code on this planned material matches anything; a
	 * set value must equal the registration's exactly. The article code is always compared,
	 * ignoring case, so planned article "ab1" with no warehouse matches a registration of "AB1"
	 * from any warehouse.
	 */
	public boolean isMaterialRegistration(ArticleRegistration articleRegistration) {
		if (articleRegistration == null)
			return false;
		
		if (warehouse != null && !warehouse.equals(articleRegistration.warehouseid))
			return false;
		if (ordernumber != null && !ordernumber.equals(articleRegistration.ordernr))
			return false;		
		if (externalcode != null && !externalcode.equals(articleRegistration.externalcode))
			return false;
		if (!article.externalcode.equalsIgnoreCase(articleRegistration.article.externalcode)) 
			return false;
		
		return true;
		
	}
}
