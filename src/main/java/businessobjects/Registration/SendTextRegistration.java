/*
 * A text message registration that starts dirty with a fresh id and is synced under "sendtext" to
 * the MAS system. It writes itself as a row of id, JSON and dirty flag, or deletes that row.
 */
package businessobjects.Registration;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.Utils;

import com.google.gson.Gson;

import java.util.UUID;

public class SendTextRegistration extends MASRegistration
{
	private static final long serialVersionUID = -4886742833566437844L;
	public static String getSyncPath() {return "sendtext";}
	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {return new Utils.UrlBuilder.collectionSystem("MAS");}
	public static String getTable() {return null;};
	
	public static SendTextRegistration getInstance(Cursor cursor) 
	{
		Gson gson = Utils.getGson(true);
		String json=NemoDbAdapter.getFieldString(cursor,"json");
		
		return gson.fromJson(json, SendTextRegistration.class);	
	};
	
	/**
	 * Field initializers run before this body, so _id here already holds the random UUID.
	 */
	public SendTextRegistration()
	{
		_dirty=true;
		setId(_id);
	}
	
	public String text;

	// Hides the inherited _id
	@Exclude
	public UUID _id=UUID.randomUUID();

	/**
	 * bindStatement uses this class's own _id. The constructor gives the inherited field, which
	 * getId() and the json carry, the same value.
	 */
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
					+" (_id,json,_dirty) "
					+" VALUES "
					+" ( ?, ?, ?)"
					;
		}
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement stmt)
	{
		// The delete binds one placeholder and the upsert binds three, in the column order of
		// getQuery. The statement must therefore come from getQuery() with the same isDeleted()
		// answer.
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
		}
		return stmt;
	}

}
