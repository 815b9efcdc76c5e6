/*
 * Keeps the user's own warehouse as a JSON blob in the "ownwarehouse" table, keyed by a separate
 * _id column. bindStatement serializes the whole object with Gson. The cursor constructor reads
 * _id from its column and copies the two ids from the parsed JSON. Deletion has no effect:
 * isDeleted always returns false and setDeleted does nothing, so getQuery always returns the
 * insert-or-replace statement.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

public class OwnWarehouse implements MAS.IMASObject, Serializable {

	private static final long serialVersionUID = 1713691075345697825L;

	private UUID _id;
    private String externalwarehouseid;
    private String externalmobileuserid;

    /**
     * Leaves _id null, so setId must be called before bindStatement, which calls _id.toString().
     */
    public OwnWarehouse(String externalwarehouseid) {
        this.externalwarehouseid = externalwarehouseid;
    }

    public OwnWarehouse(Cursor rs) {
        // The id is taken from the column; the JSON is parsed by getInstance into a separate
        // temporary object whose id is not used.
        this._id = NemoDbAdapter.getFieldUUID(rs, "_id");
        OwnWarehouse tmp = getInstance(rs);
        this.externalwarehouseid = tmp.getExternalwarehouseid();
        this.externalmobileuserid = tmp.getExternalmobileuserid();
    }

    public static OwnWarehouse getInstance(Cursor rs) {
        Gson gson = Utils.getGson(true);
        // The returned object's _id is whatever the JSON holds, not the _id column.
        return gson.fromJson(NemoDbAdapter.getFieldString(rs, "json"), OwnWarehouse.class);
    }

    @Override
    public String getQuery() {
        return "Insert or Replace into " + getTable() + " (_id, json) values(?,?)";
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement sqLiteStatement) {
        sqLiteStatement.bindString(1, _id.toString());
        Gson gson = Utils.getGson(true);
        sqLiteStatement.bindString(2, gson.toJson(this));
        return sqLiteStatement;
    }

    public void setExternalwarehouseid(String externalwarehouseid) {
        this.externalwarehouseid = externalwarehouseid;
    }

    public String getExternalwarehouseid() {
        return externalwarehouseid;
    }

    public void setExternalmobileuserid(String externalmobileuserid) {
        this.externalmobileuserid = externalmobileuserid;
    }

    public String getExternalmobileuserid() {
        return externalmobileuserid;
    }

    @Override
    public void setDeleted(boolean deleted) {

    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public UUID getId() {
        return _id;
    }

    @Override
    public void setId(UUID id) {
        this._id = id;
    }

    public static String getTable() {
        return "ownwarehouse";
    }

    public static String getSyncPath() {
        // The sync path "warehouse" differs from the table name "ownwarehouse".
        return "warehouse";
    }

    // Static Functions
    public static Type getTypeForList() {
        return new TypeToken<List<OwnWarehouse>>() {
        }.getType();
    }

    // <editor-fold defaultstate="collapsed" desc="sync system">
    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MAS");
    }
    // </editor-fold>
}
