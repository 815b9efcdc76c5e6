/*
 * Holds the stock of one article in one warehouse and optional location, and stores it as a JSON
 * row with index columns. getInstance rebuilds it from the json and pendingorder columns, and
 * bindStatement writes both back in getQuery's column order. The two calculateInventory overloads
 * adjust the amount from a stock transaction or from an article registration, but only when
 * warehouse and location both match. The identity and delete-flag methods required by IMASObject
 * carry no state here.
 */
package businessobjects.DAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.MAS.MAS;
import businessobjects.MAS.OwnWarehouse;
import businessobjects.MAS.TransactionRegistration;
import businessobjects.Registration.ArticleRegistration;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Inventory implements MAS.IMASObject, Serializable {
    private static final long serialVersionUID = 6345866918062018670L;

    public LogisticsWarehouse warehouse;
    public LogisticsArticle article;
    public BigDecimal inventory;
    @Exclude
    public List<PendingOrder> pendingorders;

    /**
     * A null or empty pending-order array leaves pendingorders null.
     */
    public static Inventory getInstance(Cursor c) {
        Gson gson = Utils.getGson(true);
        String body = NemoDbAdapter.getFieldString(c,"json");
        String pendingOrders = NemoDbAdapter.getFieldString(c, "pendingorder");

        Inventory inventory = gson.fromJson(body,Inventory.class);

        if(pendingOrders != null) {
            PendingOrder[] orders = gson.fromJson(pendingOrders, PendingOrder[].class);
            if(orders != null && orders.length > 0)
                inventory.pendingorders = new ArrayList<>(Arrays.asList(orders));
        }
        return inventory;
    }

    public static String getTable() {
        return "inventory";
    }

    public static String getSyncPath() {
        return "inventory";
    }

    public static Type getTypeForList() {
        return new TypeToken<List<Inventory>>(){}.getType();
    }

    /**
     * No identity: setId and setDeleted ignore their input, and isDeleted always returns false.
     */
    @Override
    public UUID getId() {
        return null;
    }

    @Override
    public void setId(UUID uuid) {

    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public void setDeleted(boolean b) {

    }

    @Override
    public String getQuery() {
        return "insert or replace into " + getTable() + " (json,warehouse,warehouselocation,article,amount,pendingorder)  VALUES (?, ?, ?, ?, ?, ?)";
    }

    /**
     * A null warehouse, location or article binds "", while inventory must be non-null because
     * doubleValue is called on it; storing as double can lose BigDecimal precision.
     */
    @Override
    public SQLiteStatement bindStatement(SQLiteStatement stat) {
        Gson gson = Utils.getGson(false);
        String json = "";
        if (gson instanceof Gson) json = gson.toJson(this);
        else json = gson.toJson(this);
        stat.bindString(1, json);
        stat.bindString(2, warehouse != null ? warehouse.getExternalcode() : "");
        stat.bindString(3, (warehouse != null && warehouse.warehouselocation != null) ? warehouse.warehouselocation.externalcode : "");
        stat.bindString(4, article != null ? article.externalcode : "");
        stat.bindDouble(5, inventory.doubleValue());

        // With no pending orders the column gets "", which Gson reads back as null, so getInstance
        // then skips it.
        String pendingOrdersJson = "";
        if(pendingorders != null) {
            gson = Utils.getGson(true);
            if (gson instanceof Gson) pendingOrdersJson = gson.toJson(pendingorders);
            else pendingOrdersJson = gson.toJson(pendingorders);
        }
        stat.bindString(6, pendingOrdersJson);
        return stat;
    }

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("DAS");
    }

    /**
     * Applies only to a transaction for the same article (case-insensitive). A matching incoming
     * side adds the amount, or sets it outright for type "Correction"; a matching outgoing side
     * subtracts it. Locations match when both are equal or both absent. Because the incoming side
     * is checked first, a transfer within one warehouse and location counts only as incoming.
     * Returns whether the amount changed.
     */
    public boolean calculateInventory(TransactionRegistration t) {
        if(t.article != null && t.article.externalcode != null && t.article.externalcode.equalsIgnoreCase(this.article.externalcode))
            if(t.warehousein != null && t.warehousein.getExternalcode() != null && t.warehousein.getExternalcode().equalsIgnoreCase(this.warehouse.getExternalcode()) &&
                    (t.warehousein.warehouselocation != null && this.warehouse.warehouselocation != null && t.warehousein.warehouselocation.externalcode.equalsIgnoreCase(this.warehouse.warehouselocation.externalcode) ||
                            t.warehousein.warehouselocation == null && this.warehouse.warehouselocation == null)) {
                //If there is an Inventory correction we commit the amount
                if (t.type.equals("Correction"))
                    this.inventory = t.amount;
                else
                    this.inventory = this.inventory.add(t.amount);
                return true;
            } else if (t.warehouseout != null && t.warehouseout.getExternalcode() != null && t.warehouseout.getExternalcode().equalsIgnoreCase(this.warehouse.getExternalcode()) &&
                    (t.warehouseout.warehouselocation != null && this.warehouse.warehouselocation != null && t.warehouseout.warehouselocation.externalcode.equalsIgnoreCase(this.warehouse.warehouselocation.externalcode) ||
                            t.warehouseout.warehouselocation == null && this.warehouse.warehouselocation == null)) {
                // Example: stock 10 and an outgoing amount 3 give 7.
                this.inventory = this.inventory.add(t.amount.multiply(new BigDecimal(-1)));
                return true;
            }
        return false;
    }

    /**
     * A deleted registration puts its amount back into the matching warehouse. When a registration
     * has no warehouseid it counts against the user's own warehouse, but only for the entry
     * without a location.
     */
    public void calculateInventory(ArticleRegistration a, OwnWarehouse ownUser) {
        if(a.isDeleted()) {
            if(a.warehouseid != null && a.warehouseid.equalsIgnoreCase(this.warehouse.getExternalcode()) && (
                    a.warehouselocation != null && this.warehouse.warehouselocation != null && a.warehouselocation.equalsIgnoreCase(this.warehouse.warehouselocation.externalcode) ||
                    a.warehouselocation == null && this.warehouse.warehouselocation == null))
                this.inventory = this.inventory.add(a.amount);
            else if(a.warehouseid == null && ownUser!= null && ownUser.getExternalwarehouseid().equalsIgnoreCase(this.warehouse.getExternalcode()) &&
                    this.warehouse.warehouselocation == null)
                this.inventory = this.inventory.add(a.amount);
        } else if(a.article != null && a.article.externalcode != null && a.article.externalcode.equalsIgnoreCase(this.article.externalcode)) {
            // For an edited registration, a non-zero oldAmount is first returned to the old
            // warehouse and the new amount is then deducted. Example: stock 20, edited from 2 to 5
            // in the same place, goes 22 then 17.
            if(a.oldAmount != null && a.oldAmount.compareTo(BigDecimal.ZERO) != 0) {
                if (a.oldWarehouseId != null && a.oldWarehouseId.equalsIgnoreCase(this.warehouse.getExternalcode()) && (
                        a.oldWarehouseLocation != null && this.warehouse.warehouselocation != null && a.oldWarehouseLocation.equalsIgnoreCase(this.warehouse.warehouselocation.externalcode) ||
                        a.oldWarehouseLocation == null && this.warehouse.warehouselocation == null))
                    this.inventory = this.inventory.add(a.oldAmount);
                else if (a.oldWarehouseId == null && ownUser!= null && ownUser.getExternalwarehouseid().equalsIgnoreCase(this.warehouse.getExternalcode()) &&
                        this.warehouse.warehouselocation == null)
                    this.inventory = this.inventory.add(a.oldAmount);
            }
            // Deducts the current amount from the matching warehouse, or from the user's own
            // warehouse when warehouseid is null.
            if(a.warehouseid != null && a.warehouseid.equalsIgnoreCase(this.warehouse.getExternalcode()) && (
                    a.warehouselocation != null && this.warehouse.warehouselocation != null && a.warehouselocation.equalsIgnoreCase(this.warehouse.warehouselocation.externalcode) ||
                    a.warehouselocation == null && this.warehouse.warehouselocation == null))
                this.inventory = this.inventory.add(a.amount.multiply(new BigDecimal(-1)));
            else if(a.warehouseid == null && ownUser != null && ownUser.getExternalwarehouseid().equalsIgnoreCase(this.warehouse.getExternalcode()) &&
                    this.warehouse.warehouselocation == null)
                this.inventory = this.inventory.add(a.amount.multiply(new BigDecimal(-1)));
        }
    }
}
