/*
 * Holds an editable customer record for sync, stored as JSON in its own table next to columns for
 * the id, external code, task id and dirty and new flags. operation marks the record as a Create
 * or an Update from its constructor. The no-argument constructor makes a Create with a random id.
 * Copying an MDSCustomer keeps that customer's id, while building from a Customer detail draws a
 * new one. getInstance reads the JSON column back into an object.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.MDS.MDSCustomer;
import businessobjects.Utils;

import java.util.UUID;

public class MASCustomer extends MDSCustomer {
    private static final long serialVersionUID = 2668518687764387566L;

    public static final String OPERATIONCREATE = "Create";
    public static final String OPERATIONUPDATE = "Update";
    public static final String OPERATIONDELETE = "Delete";

    /**
     * Set to OPERATIONCREATE or OPERATIONUPDATE by the constructors; stays null when a copy
     * constructor gets null input.
     */
    public String operation;
    public CodeType reason;


    /**
     * Written to its own column by bindStatement, as are _new and _taskid.
     */
    @Exclude
    public boolean _dirty;

    @Exclude
    private boolean _new;

    @Exclude
    public boolean _dirtycontactpersons;
    @Exclude
    public boolean _dirtyopeningtimes;
    @Exclude
    public boolean _dirtyinstallations;

    @Exclude
    public UUID _taskid;

    public MASCustomer(){
        _id = UUID.randomUUID();
        operation = OPERATIONCREATE;
    }

    /**
     * Fields are assigned by reference, so lists and nested objects are shared with the source
     * customer.
     */
    public MASCustomer(MDSCustomer customer){
        if(customer != null) {
            setId(customer.getId());
            externalcode = customer.externalcode;
            comments = customer.comments;
            name = customer.name;
            vatnr = customer.vatnr;
            commercenr = customer.commercenr;
            address = customer.address;
            invoiceaddress = customer.invoiceaddress;
            debtornr = customer.debtornr;
            installations = customer.installations;
            region = customer.region;
            freecontent = customer.freecontent;
            visitinghours = customer.visitinghours;
            companyid = customer.companyid;
            operation = OPERATIONUPDATE;
            sortNumber = customer.sortNumber;
            lastCleaningDate = customer.lastCleaningDate;
            contract = customer.contract;
            visitaddress = customer.visitaddress;
        }
    }

    /**
     * Gets a new random id rather than the source's. The invoice address is taken only when an
     * invoice is present, and a null detail or details leaves every field unset.
     */
    public MASCustomer(Customer customerDetail){
        if(customerDetail != null && customerDetail.details != null) {
            setId(UUID.randomUUID());
            externalcode = customerDetail.details.externalcode;
            comments = customerDetail.details.comments;
            name = customerDetail.details.name;
            address = customerDetail.details.address;
            if(customerDetail.details.invoice != null) {
                invoiceaddress = customerDetail.details.invoice.address;
            }
            debtornr = customerDetail.details.debtornr;
            installations = customerDetail.details.installations;
            freecontent = customerDetail.details.freecontent;
            this.operation = OPERATIONUPDATE;
        }
    }

    @Override
    public String getQuery() {
        if(isDeleted()) {
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
        } else {
            // The json column holds the whole object; the other columns sit beside it.
            return "Insert or Replace into " + getTable() + " (_id, externalcode, taskid, json, _dirty, _new) values(?,?,?,?,?,?)";
        }
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement statement) {
        if (isDeleted()) {
            statement.bindString(1, getId().toString());
        } else {
            statement.bindString(1, getId().toString());
            statement.bindString(2, (externalcode != null) ? externalcode : "");
            statement.bindString(3, (_taskid != null) ? _taskid.toString() : "");
            // Serializes this object; getInstance parses the same column back.
            statement.bindString(4, Utils.getGson(true).toJson(this));
            statement.bindLong(5, this._dirty ? 1L : 0L);
            statement.bindLong(6, _new ? 1L : 0L);
        }
        return statement;
    }

    public boolean isDirty() {
        return this._dirty;
    }

    public void setDirty(boolean dirty) {
        this._dirty = dirty;
    }

    public boolean isNew() {
        return _new;
    }

    public void setNew(boolean aNew) {
        _new = aNew;
    }

    public static String getTable() {
        return "mascustomer";
    }
    public static String getSyncPath() {
        return "customer";
    }

    public static MASCustomer getInstance(Cursor cursor)
    {
        // Only the json column is read; the other columns are not consulted.
        return Utils.getGson(true).fromJson(NemoDbAdapter.getFieldString(cursor, "json"), MASCustomer.class);
    }

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MAS");
    }

    @Override
    public Installation getInstallationByExternalCode(String externalcode){
        if(installations != null) {
            for (Installation installation : installations) {
                if (installation.externalcode != null && installation.externalcode.equals(externalcode)) {
                    return installation;
                }
            }
        }
        return null;
    }
}
