/*
 * Records one logistics stock transaction (article, warehouses in and out, reason, supplier,
 * amount and time) as a MAS registration. It is persisted as JSON in the "logisticstransaction"
 * table keyed by _id, together with the dirty flag. It is synchronised under the "transaction"
 * path of the MAS system. getQuery and bindStatement must be paired under the same deleted flag,
 * as the delete binds one value and the insert binds three.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.DAS.LogisticsArticle;
import businessobjects.DAS.LogisticsReason;
import businessobjects.DAS.LogisticsWarehouse;
import businessobjects.DAS.Supplier;
import businessobjects.Exclude;
import businessobjects.Registration.MASRegistrationBase;
import businessobjects.Utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class TransactionRegistration extends MASRegistrationBase {
    private static final long serialVersionUID = -5948748403455156220L;
    @Exclude
    public UUID _id;
    public String type;
    public LogisticsArticle article;
    public LogisticsWarehouse warehousein;
    public LogisticsWarehouse warehouseout;
    public LogisticsReason reason;
    public Date timestamp;
    public String orderid;
    public BigDecimal amount;
    public String comments;
    public Supplier supplier;

    public static TransactionRegistration getInstance(Cursor cCur) {
        return Utils.getGson(true).fromJson(NemoDbAdapter.getFieldString(cCur, "json"), TransactionRegistration.class);
    }

    public static String getTable() {
        return "logisticstransaction";
    }

    @Override
    public String getQuery() {
        if (isDeleted())
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
        else
            return "insert or replace into " + getTable()
                    + " (_id,json,_dirty)"
                    + "  VALUES ( ?, ?, ?)";
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement insertStmt) {

        if (isDeleted()) {
            insertStmt.bindString(1, _id.toString());
        } else {
            // _id must be set before binding; its string form is the row key for both insert and
            // delete.
            insertStmt.bindString(1, _id.toString());
            insertStmt.bindString(2, Utils.getGson(true).toJson(this));
            // The dirty flag from the base registration is stored as 1 or 0 in its own column.
            insertStmt.bindLong(3, _dirty ? 1 : 0);
        }
        return insertStmt;
    }

    public static String getSyncPath() {
        return "transaction";
    }

    @Override
    public UUID getId() {
        return _id;
    }

    @Override
    public void setId(UUID id) {
        this._id = id;
    }

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MAS");
    }

    /**
     * Drops a country from the in-warehouse, out-warehouse or supplier address when it lacks an
     * external code or a name. E.g. a country with code "NL" but no name becomes null, while
     * complete countries and missing addresses are left alone.
     */
    public void checkCountry() {
        if (this.warehousein != null && this.warehousein.getAddress() != null && this.warehousein.getAddress().country != null && (this.warehousein.getAddress().country.externalcode == null || this.warehousein.getAddress().country.name == null)) {
            this.warehousein.getAddress().country = null;
        }
        if (this.warehouseout != null && this.warehouseout.getAddress() != null && this.warehouseout.getAddress().country != null && (this.warehouseout.getAddress().country.externalcode == null || this.warehouseout.getAddress().country.name == null)) {
            this.warehouseout.getAddress().country = null;
        }
        if (this.supplier != null && this.supplier.address != null && this.supplier.address.country != null && (this.supplier.address.country.externalcode == null || this.supplier.address.country.name == null)) {
            this.supplier.address.country = null;
        }
    }
}
