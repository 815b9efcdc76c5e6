/*
 * Stores a planned piece of equipment as JSON in "plannedequipment", and also keeps its task and
 * work order ids in their own columns. getQuery and bindStatement both branch on isDeleted, giving
 * either a four-placeholder insert-or-replace or a one-placeholder delete, so they must be used as
 * a pair.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.MDS.Equipment;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class PlannedEquipment extends Planned {

	private static final long serialVersionUID = -7239574192316168656L;

    public Equipment equipment;


    public static PlannedEquipment getInstance(Cursor rs) {
        Gson gson = Utils.getGson(true);
        // Rebuilds the whole object from the JSON column alone; the taskid and workorderid columns
        // are not read.
        return gson.fromJson(NemoDbAdapter.getFieldString(rs, "json"), PlannedEquipment.class);
    }

    @Override
    public String getQuery() {
        if (!isDeleted())
            return "Insert or Replace into " + getTable() + " (_id, taskid, workorderid, json) values(?, ?, ?, ?)";
        else
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement sqLiteStatement) {
        if (!isDeleted()) {
            sqLiteStatement.bindString(1, _id.toString());
            // Null task or work order ids are stored as empty strings.
            sqLiteStatement.bindString(2, _task_id == null? "" : _task_id);
            sqLiteStatement.bindString(3, _workorderid == null? "" : _workorderid);
            Gson gson = Utils.getGson(true);
            // The JSON column holds the full object, including the equipment.
            sqLiteStatement.bindString(4, gson.toJson(this));
            return sqLiteStatement;
        } else {
            sqLiteStatement.bindString(1, _id.toString());
            return sqLiteStatement;
        }
    }

    public static String getTable() {
        return "plannedequipment";
    }

    public static String getSyncPath() {
        return "plannedequipment";
    }

    // Static Functions
    public static Type getTypeForList() {
        return new TypeToken<List<PlannedEquipment>>() {
        }.getType();
    }

    // <editor-fold defaultstate="collapsed" desc="sync system">
    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MAS");
    }
    // </editor-fold>
}
