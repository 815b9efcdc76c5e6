/*
 * An order kept in the local orders table as a JSON blob alongside its id, dirty flag and two
 * lookup ids. getInstance rebuilds an order from the json column, while getQuery and bindStatement
 * upsert or delete the row. The constructor makes the final items list empty, and items are found
 * by item id or by article code.
 */
package businessobjects.Registration;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.Utils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class OrderRegistration extends MASRegistration
{
	private static final long serialVersionUID = 7027108337199770718L;
	public static String getTable() {return "orders";}
	public static String getSyncPath() {return "order";}

	public static OrderRegistration getInstance(Cursor cursor) {
		Gson gson = Utils.getGson(true);
		String json=NemoDbAdapter.getFieldString(cursor,"json");
		
		return gson.fromJson(json, OrderRegistration.class);	
	};

	
	public String externalcode;
	public String reference;
	@Exclude
	public String supplier;
	public String comments;

	@Exclude
	private UUID customerid;
	@Exclude
	public UUID taskid;

	public final Date timestamp;
	public final List<OrderItemRegistration> items;
	
	public OrderRegistration(String externalcode, Date timestamp)
	{
		_id=UUID.randomUUID();
		_dirty=false;
		this.timestamp=timestamp;
		this.items=new ArrayList<OrderItemRegistration>();
		
		this.externalcode=externalcode;
	}
	
	/**
	 * Scans the list in order and returns the first item with an equal id. Returns null when
	 * nothing matches or items is null.
	 */
	public OrderItemRegistration getOrderItem(UUID id) {
		if (this.items == null) return null;
		
		for(int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).getId().equals(id))
				return this.items.get(i);
		}
		
		return null;
	}

	/**
	 * Returns the first item whose copied article code equals the argument. A null argument never
	 * matches, since equals(null) is false.
	 */
	public OrderItemRegistration getOrderItemByArticle(String externalcode) {
		if (this.items == null) return null;
		
		for(int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).article != null &&
					this.items.get(i).article.externalcode != null &&
					this.items.get(i).article.externalcode.equals(externalcode))
				return this.items.get(i);
		}
		
		return null;
	}
	
	@Override
	public String getQuery()
	{
		if (isDeleted())
		{
			return "Delete FROM "+getTable()+" WHERE _id = ? ";
		}
		else
		{
			return "insert or replace into "+getTable()
					+" (_id,json,_dirty,customerid,taskid) "
					+" VALUES "
					+" ( ?, ?, ?, ?, ?)"
					;
		}
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement stmt)
	{
		// Must be bound to a statement compiled from getQuery() while isDeleted() gave the same
		// answer. The delete has one placeholder; the upsert has five, in the order _id, json,
		// _dirty, customerid, taskid. Null ids are bound as empty strings.
		if (isDeleted())
		{
			stmt.bindString(1, this._id.toString());
		}
		else
		{
			stmt.bindString(1,  this._id.toString());
			Gson gson=Utils.getGson(true);
			stmt.bindString(2, gson.toJson(this));
			stmt.bindLong(3,_dirty?1:0);
			stmt.bindString(4, this.customerid==null?"":this.customerid.toString());
			stmt.bindString(5, this.taskid==null?"":this.taskid.toString());
		}
		return stmt;
	}
}
