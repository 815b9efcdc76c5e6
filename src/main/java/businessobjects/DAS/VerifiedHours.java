/*
 * Holds one booked block of hours for a customer and activity, linked to a task and work order.
 * The fields are stored locally as Gson JSON in the "verifiedhours" table and synced with the DAS
 * system. Its list of modules records per-step status. setVerified marks the "export" module as
 * verified, flags the record dirty and saves it straight away through the application's database
 * helper. getVerifiedOrApproved reads that same module back.
 */
package businessobjects.DAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.CustomerBase;
import businessobjects.Exclude;
import businessobjects.MAS.Duration;
import businessobjects.MAS.MAS;
import businessobjects.MDS.Activitycode;
import businessobjects.Registration.MASRegistration;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class VerifiedHours extends  MASRegistration implements Serializable, MAS.IMASObject  {
	private static final long serialVersionUID = -5463797910631182601L;
		/**
		 * Names the module whose status setVerified writes and getVerifiedOrApproved reads.
		 */
		@Exclude
		String moduleName = "export";
		
		public List<Module> modules;
		public String userid;
		public CustomerBase customer;
		public Activitycode activity;
		public Duration duration;
		public String description;
		public String reference;
		public String workorderid;
		public String taskid;
		public String externalworkorderid;
		public String internal_taskid;
		public String internal_workorderid; 
		public Date starttimestamp;
	    public Date finishtimestamp;
	    public Date creationtimestamp;
	    
	    public String getActivityDescription() {
	        return activity != null ? activity.description : "";
	    }

	    public String getCustomerAddress() {
	        // Joins the street address and city with a space, or returns "" when either the
	        // customer or its address is missing.
	        return customer != null && customer.address != null ? customer.address.getStreetAddress() + " " + customer.address.city : "";
	    }

	    public String getCustomerName() {
	        // Prefers the address's name and falls back to the customer's own name. Without a
	        // customer or address it returns "".
	        return customer != null && customer.address != null ? customer.address.getName() != null ? customer.address.getName() : customer.name : "";
	    }
		    
		public boolean getVerifiedOrApproved(){
		boolean returnvalue=false;
		if(modules!=null){
			for(Module module: modules){
				// Returns true once any module named "export" (case ignored) has status "verified"
				// or "approved". A null list, or no such module, gives false.
				if(module.name.equalsIgnoreCase(moduleName)){
					if(module.status.equalsIgnoreCase("verified") || module.status.equalsIgnoreCase("approved")){
						returnvalue = true;
						break;
					}
				}
			}
		}
		
		return returnvalue;
	}
	
	public void setVerified() {
		if (modules != null) {
			boolean exists = false;
			for( Module module : modules){
				// Every matching module is updated, and the record is saved once per match.
				if(module.name.equalsIgnoreCase(moduleName)){
					module.status = "verified";
					module.duration = this.duration;
					exists=true;
					this.setDirty(true);
					NemoApplication.dbHelper.replaceObject(this);
				}
			}
			// If no "export" module exists, one is appended with this record's duration and saved.
			if(!exists){
				Module module = new Module(moduleName, "verified");
				module.duration = this.duration;
				modules.add(module);
				this.setDirty(true);
				NemoApplication.dbHelper.replaceObject(this);
			}
		} else {
			// With no list yet, a new one is created holding just the verified "export" module.
			modules = new ArrayList<Module>(1);
			Module module = new Module(moduleName, "verified");
			module.duration = this.duration;
			modules.add(module);
			this.setDirty(true);
			NemoApplication.dbHelper.replaceObject(this);
		}
	}
	    
	@Override
	public String getQuery() {
		// Always an upsert. Deletion is carried by the _deleted column, not by removing the row.
		return "insert or replace into " + getTable() + " (_id,taskid,workorderid,_dirty,_deleted,json) "
				+ " VALUES (?, ?, ?, ?, ?, ?)";
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		// A random id is assigned on first save, before the JSON is built, so the JSON and the _id
		// column agree.
		if (_id == null)
			_id = UUID.randomUUID();

		statement.bindString(1, _id.toString());
		// Null task and work order ids are stored as "", and the flags are stored as 1 or 0.
		statement.bindString(2, taskid != null ? taskid : "");
		statement.bindString(3, workorderid != null ? workorderid : "");
		statement.bindLong(4, _dirty ? 1 : 0);
		statement.bindLong(5, _deleted ? 1 : 0);
		// The whole object is written with the same Gson setup that getInstance uses to read it
		// back.
		statement.bindString(6, Utils.getGson(true).toJson(this));
		return statement;
	}

	public static VerifiedHours getInstance(Cursor c) {
		Gson gson = Utils.getGson(true);
		String str = NemoDbAdapter.getFieldString(c, "json");

		return gson.fromJson(str, VerifiedHours.class);
	}
	
	public static String getSyncPath() {
		return "verifiedhours";
	}
	
	public static String getTable() {
		return "verifiedhours";
	}
	
	public static Utils.UrlBuilder.collectionSystem getSyncSystem(){
		return new Utils.UrlBuilder.collectionSystem("DAS");
	}
	
	public static Type getTypeForList() {
    	return new TypeToken<List<VerifiedHours>>(){}.getType(); 
    }
}
