/*
 * Represents a warehouse as a synced MAS object stored in the local SQLite table "warehouse". The
 * whole object is kept as JSON alongside separate id, external-code and name columns. Rows are
 * written through getQuery and bindStatement, which must be used as a pair, because the deleted
 * flag picks both the query and the parameters bound. Rows are read back through the Cursor
 * constructor, which parses the JSON column for the nested manager, address and vehicle. compareTo
 * and filter handle ordering and searching, and the active warehouse sorts first.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.DAS.LogisticsWarehouse;
import businessobjects.Exclude;
import businessobjects.MAS.Address;
import businessobjects.MAS.MAS;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Warehouse implements MAS.IMASObject, Comparable<Object>, Serializable {
    @Exclude public static final String VEHICLE = "vehicle";
    @Exclude public static final String ADDRESS = "address";

    private static final long serialVersionUID = -8512724058878874597L;
    /**
     * compareTo places a warehouse with this flag set ahead of any without it.
     */
    @Exclude public boolean active=false; //is current active warehouse
    private UUID _id;
    private String externalcode;
    private String name;
    public final WarehouseManager manager;
    private String type;
    @Exclude public boolean _deleted;
    public final Vehicle vehicle;
    public final Address address;
    public List<WarehouseLocation> warehouselocations;

    /**
     * Copies fields from a logistics warehouse. _id stays null and warehouselocations is not
     * copied, so setId must be called before bindStatement.
     */
    public Warehouse(LogisticsWarehouse logisticsWarehouse) {
        this.externalcode = logisticsWarehouse.getExternalcode();
        this.name = logisticsWarehouse.getName();
        this.manager = logisticsWarehouse.manager;
        this.type= logisticsWarehouse.getType();
        this.address=logisticsWarehouse.address;
        this.vehicle=logisticsWarehouse.vehicle;
    }

    /**
     * Name-only warehouse; type stays null, so getType reports ADDRESS.
     */
    public Warehouse(String name) {
        this.name=name;
        manager=null;
        this.vehicle = null;
        this.address = null;
    }

    /**
     * Parses the JSON column first for manager, address, vehicle and type, then reads _id, name
     * and externalcode from their own columns, so those columns take precedence over the JSON
     * copy. A missing type becomes ADDRESS here and is stored explicitly. warehouselocations is
     * not carried over.
     */
    public Warehouse(Cursor cursor) {
        Warehouse parsed = Warehouse.getInstance(cursor);
        _id = NemoDbAdapter.getFieldUUID(cursor, "_id");
        name = NemoDbAdapter.getFieldString(cursor, "name");
        externalcode = NemoDbAdapter.getFieldString(cursor, "externalcode");
        type = parsed.getType();
        manager = parsed.manager;
        address = parsed.address;
        vehicle = parsed.vehicle;
    }

    /**
     * Deserialises the json column with the shared Gson from Utils, the same configuration
     * bindStatement uses to write it.
     */
    public static Warehouse getInstance(Cursor cursor) {
        Gson gson = Utils.getGson(true);
        return gson.fromJson(NemoDbAdapter.getFieldString(cursor, "json"), Warehouse.class);
    }

    public static String getSyncPath() { return "warehouse"; }

    /**
     * A deleted object gets a delete by _id with one parameter; any other object gets an
     * insert-or-replace keyed by _id with four parameters.
     */
    public String getQuery() {
        if (isDeleted()) {
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
        }
        return "Insert or Replace into " + getTable() + " (_id, json, externalcode, name) " + "values(?,?,?,?)";
    }

    /**
     * Binds parameters in the order getQuery expects. Column 2 holds this whole object as JSON,
     * and a null external code or name becomes an empty string. _id must be set, or _id.toString()
     * throws.
     */
    public SQLiteStatement bindStatement(SQLiteStatement preparedQuery) {
        if (isDeleted()) {
            preparedQuery.bindString(1,_id.toString());
            return preparedQuery;
        }

        preparedQuery.bindString(1, _id.toString());
        Gson gson = Utils.getGson(true);
        preparedQuery.bindString(2, gson.toJson(this));
        preparedQuery.bindString(3, externalcode != null ? externalcode : "");
        preparedQuery.bindString(4, name != null ? name : "");
        return preparedQuery;
    }

    /**
     * Name first, then external code, otherwise an empty string; never null.
     */
    public String toString() {
        if (name != null) return name;
        if (externalcode != null) return externalcode;
        return "";
    }

    public void setExternalcode(String externalcode) {
        this.externalcode = externalcode;
    }
    public String getExternalcode() {
        return externalcode;
    }
    public void setName(String name) {this.name = name;}
    public String getName() {return name;}
    public void setType(String type) {this.type = type;}
    /**
     * An unset type reads as ADDRESS.
     */
    public String getType() {return  this.type != null ? this.type : ADDRESS;}

    /**
     * Orders the active warehouse before inactive ones. When the setting asks for ordering by
     * address, address-type warehouses come before vehicle-type ones; other type pairs skip this
     * step. The display name then decides, ignoring case: inactive "b" against inactive "A" gives
     * a positive result, so "A" comes first. A non-Warehouse argument throws ClassCastException.
     */
    public int compareTo(Object another) {
        Warehouse other = (Warehouse) another;
        if (this.active && !other.active) { //current warehouse always first
            return -1;
        } else if (!this.active && other.active) {
            return 1;
        }
        if (NemoApplication.getSettings().orderWarehouseByAddress()) {
            if (this.getType().equalsIgnoreCase(Warehouse.ADDRESS) && other.getType().equalsIgnoreCase(Warehouse.VEHICLE))
            {
                return -1;
            }
            else if (this.getType().equalsIgnoreCase(Warehouse.VEHICLE) && other.getType().equalsIgnoreCase(Warehouse.ADDRESS))
            {
                return 1;
            }
        }
        // Same fallback as toString, so a warehouse without a name sorts by its external code.
        String thisName = (this.name != null ? this.name : this.externalcode != null ? this.externalcode : "");
        String otherName = (other.getName() != null ? other.getName() : other.getExternalcode() != null ? other.getExternalcode() : "");
        return thisName.compareToIgnoreCase(otherName);
    }

    public UUID getId() {
        return _id;
    }
    public void setId(UUID _id) {
        this._id = _id;
    }
    public boolean isDeleted() {
        return _deleted;
    }
    public void setDeleted(boolean deleted) {
        _deleted = deleted;
    }
    public static String getTable() {
        return "warehouse";
    }

    public static Type getTypeForList() {
        return (new TypeToken<List<Warehouse>>() {}).getType();
    }
    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MDS");
    }

    /**
     * Only the stored text is lower-cased, so pFilter must already be lower case to match. A
     * manager match needs both manager names to be non-null.
     */
    public boolean filter(String pFilter){
        if (externalcode != null && externalcode.toLowerCase(Locale.US).contains(pFilter)){
            return true;
        }
        if (name != null && name.toLowerCase(Locale.US).contains(pFilter)){
            return true;
        }
        if (manager != null){
            return manager.firstname.toLowerCase(Locale.US).contains(pFilter) ||
                    manager.lastname.toLowerCase(Locale.US).contains(pFilter);
        }
        return false;
    }
}
