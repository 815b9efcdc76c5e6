/*
 * Builds a lightweight task view from one cursor row, turning flat columns into Location and
 * Address objects and a JSON column into an allocation list. getInstance also picks the allocation
 * shown to the user: a stored user allocation if there is one, otherwise the first allocation
 * after sorting. calculateDistance measures from a given position to the task location.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;

import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MinimalTask implements Serializable {


    private static final long serialVersionUID = 2760518679339530164L;
    public UUID _id;
    public String workorderid;
	public String bundleid;
    public String taskid;
    public String companyid;
    public Location location;
    public String projectpart;
    public String projectnumber;
    public String priority;
    public Address address;
    public Date statetimestamp;
    public Date statenewtimestamp;
    public String state;
    public boolean isBreak;
    public Date allocation;
    public Date allocationend;
    /**
     * Parsed from the "allocations" JSON column; it is an empty list rather than null when that
     * column is null or empty.
     */
    public List<Allocation> allocations;
    public int unapprovedregistrationcount;

    /**
     * -1 means that no allocation is chosen; getInstance always resets it to -1.
     */
    public int allocationIndex;
    public Date userAllocation;
    public boolean selected;


    public static MinimalTask getInstance(Cursor rs) {
        MinimalTask task = new MinimalTask();

        task._id = NemoDbAdapter.getFieldUUID(rs, "_id");
        task.workorderid = NemoDbAdapter.getFieldString(rs, "workorderid");
        task.taskid = NemoDbAdapter.getFieldString(rs, "taskid");
        task.companyid = NemoDbAdapter.getFieldString(rs, "companyid");

        task.location = new Location();
        task.location.latitude = NemoDbAdapter.getFieldDouble(rs, "latitude");
        task.location.longitude = NemoDbAdapter.getFieldDouble(rs, "longitude");

        task.state = NemoDbAdapter.getFieldString(rs, "state");

        // A zero timestamp becomes the 1970 epoch Date, never null.
        task.statetimestamp = new Date(NemoDbAdapter.getFieldLong(rs, "statetimestamp"));
        task.statenewtimestamp = new Date(NemoDbAdapter.getFieldLong(rs, "statenewtimestamp"));
        task.projectnumber = NemoDbAdapter.getFieldString(rs, "projectnumber");
        task.projectpart = NemoDbAdapter.getFieldString(rs, "projectpart");
        // bundleid is filled from the "bundlecode" column.
        task.bundleid = NemoDbAdapter.getFieldString(rs, "bundlecode");
        task.allocations = MinimalTask.getAllocationsFromJson((NemoDbAdapter.getFieldString(rs, "allocations")));
        task.unapprovedregistrationcount = NemoDbAdapter.getFieldInt(rs, "unapproved");

        task.address = new Address();
        task.address.street = NemoDbAdapter.getFieldString(rs, "street");
		// Only a positive house number is copied; zero or a negative value leaves nr at its
		// Address default.
		if (NemoDbAdapter.getFieldInt(rs, "number") > 0)
			task.address.nr = NemoDbAdapter.getFieldInt(rs, "number");
        task.address.nraddition = NemoDbAdapter.getFieldString(rs, "addition");
        task.address.city = NemoDbAdapter.getFieldString(rs, "city");
        task.address.zipcode = NemoDbAdapter.getFieldString(rs, "zipcode");

        task.priority = NemoDbAdapter.getFieldString(rs, "priority");
        task.isBreak = false;
        task.selected = false;
        task.allocationIndex = -1;

        long userAllocation = NemoDbAdapter.getFieldLong(rs, "userallocation");
        // Zero means that no user allocation was stored. Then allocation is tried, and after that
        // the allocation list.
        if (userAllocation != 0) {
            task.userAllocation = new Date(userAllocation);
        } else {
            if (task.allocation != null)
                task.userAllocation = task.allocation;
            // Try to get allocation
            else if (task.allocations != null && !task.allocations.isEmpty()) {
                // Sorts the task's own list in place by Allocation's natural order, so element 0
                // is the smallest. An empty list leaves userAllocation null.
                Collections.sort(task.allocations);
                task.userAllocation = task.allocations.get(0).timestamp;
            }
        }
        return task;
    }

    public float calculateDistance(Location myLocation) {
        float[] distances = new float[]{ 0 };
        // Returns 0 when either location is missing. Otherwise Android's distanceBetween writes
        // the distance in metres into distances[0].
        if (this.location != null && myLocation != null) {
            android.location.Location.distanceBetween(myLocation.latitude, myLocation.longitude, this.location.latitude, this.location.longitude, distances);
        }
        return distances[0];
    }

    public static List<Allocation> getAllocationsFromJson(String json) {
        // Null or empty JSON returns a new empty list without calling Gson.
        if (json == null || json.isEmpty()) {
            return new ArrayList<Allocation>();
        }
        Gson gson = Utils.getGson(false);
        Type listType = new TypeToken<ArrayList<Allocation>>() {
        }.getType();

        // Gson builds an ArrayList<Allocation> from the JSON array.
        return gson.fromJson(json, listType);
    }
}
