/*
 * Records a GPS position with a timestamp and stores it locally as a JSON row in the coordinates
 * table. getQuery must run before bindStatement when saving, because it assigns a random id when
 * none is set. A deleted registration produces a delete by id instead. Rows are read back by
 * parsing the json column, and sync uses the "coordinates" path on the MAS system.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.Registration.MASRegistrationBase;
import businessobjects.Time;
import businessobjects.Utils;

import com.google.gson.Gson;

import java.util.Date;
import java.util.UUID;

public class CoordinateRegistration extends MASRegistrationBase {
	
	private static final long serialVersionUID = -72802310788869184L;
	public double latitude;
	public double longitude;
	public Date timestamp;

	@Exclude
	public UUID _id = null;
	
	public CoordinateRegistration(android.location.Location c) {
		this.latitude = c.getLatitude();
		this.longitude = c.getLongitude();
		// The platform location's time is in milliseconds since the epoch, so the timestamp is the
		// time of the fix; the other constructor uses the current time instead.
		this.timestamp = new Date(c.getTime());
	}
	public CoordinateRegistration(Location c) {
		this.latitude = c.latitude;
		this.longitude = c.longitude;
		this.timestamp = Time.now();
	}
	
	public static CoordinateRegistration getInstance(Cursor cur) {
		Gson gson = Utils.getGson(true);
		String json = NemoDbAdapter.getFieldString(cur, "json");
		return gson.fromJson(json, CoordinateRegistration.class);
	}
	public static String getTable() {
		return "coordinates";
	}

	@Override
	public String getQuery() {
		if (this.isDeleted())
			return "Delete FROM " + getTable() + " WHERE _id = ? ";
		else {
			if(this._id==null){
				this._id = UUID.randomUUID();
			}
			return "insert or replace into " + getTable() + " (_id,json,_dirty) " + " VALUES ( ?, ?, ?)";
		}
		
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement stmt) {

		if (this.isDeleted()) {
			int index = 1;
			stmt.bindString(index++, this._id.toString());
			return stmt;
		} else {
			int index = 1;
			stmt.bindString(index++, this._id.toString());
			Gson gson = Utils.getGson(true);
			stmt.bindString(index++, gson.toJson(this));
			// The dirty flag is stored as 1 or 0, and the bind order matches the three
			// placeholders _id, json and _dirty.
			stmt.bindLong(index++, _dirty ? 1 : 0);
			return stmt;
		}
	}
	public static String getSyncPath() {
		return "coordinates";
	}

	@Override
	public UUID getId() {
		return this._id;
	}

	@Override
	public void setId(UUID id) {
		this._id = id;
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MAS");
	}


}
