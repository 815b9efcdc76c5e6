/*
 * Customer record stored in the SQLite "customer" table as one JSON column plus name and
 * externalcode columns for lookup. It is built either from a CustomerRegistration or from a
 * MASCustomer, and MergeWith later lays newer MASCustomer data over it. getQuery and bindStatement
 * work as a pair: the statement compiled from getQuery must go to bindStatement, whose four
 * bindings follow the placeholder order (_id, json, name, externalcode). getInstance reverses the
 * write by deserializing the json column of a cursor row.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import businessobjects.CustomerBase;
import businessobjects.Registration.CustomerRegistration;
import businessobjects.Registration.InstallationRegistration;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CustomerDetails extends CustomerBase implements Serializable, MAS.IMASObject
    {
    private static final long serialVersionUID = -8293906888784868352L;
    public Contactperson contactperson;
    @Deprecated
    public String contactname;
    public Invoice invoice;
    public Contract contract;
    
    public CustomerDetails()
    {
        super();
    }
    
    /**
     * Copies the registration fields and converts each InstallationRegistration into an
     * Installation; when the registration has no installations list, the inherited installations
     * field is left untouched.
     */
    public CustomerDetails(CustomerRegistration registration)
    {
        this.externalcode = registration.externalcode;
        this.comments = registration.comments;
        this.name = registration.name;
        this.address = registration.address;
        this.invoice = registration.invoice;
        this.debtornr = registration.debtornr;
        this.contract = registration.contract;
        if (registration.installations != null)
            {
            this.installations = new ArrayList<Installation>();
            for(InstallationRegistration ir: registration.installations)
                {
                this.installations.add(new Installation(ir));
                }
            }
    }
    
    /**
     * The invoice address is wrapped in a fresh Invoice. The installations list is assigned by
     * reference, so the new object shares that list with customer.
     */
    public CustomerDetails(MASCustomer customer)
    {
        this.externalcode = customer.externalcode;
        this.name = customer.name;
        this.comments = customer.comments;
        this.debtornr = customer.debtornr;
        this.address = customer.address;
        if (customer.invoiceaddress != null)
            {
            invoice = new Invoice();
            invoice.address = customer.invoiceaddress;
            }
        if (customer.installations != null)
            this.installations = customer.installations;
        this.freecontent = customer.freecontent;
        this.contract = customer.contract;
    }

    /**
     * Only non-empty strings and non-null objects overwrite current values, so data missing from
     * customer keeps what is already here. An invoice address replaces the whole Invoice with a
     * new one holding only that address. An installations list replaces the existing list rather
     * than being merged into it.
     */
    public void MergeWith(MASCustomer customer)
    {
        if (!TextUtils.isEmpty(customer.externalcode))
            this.externalcode = customer.externalcode;
        if (!TextUtils.isEmpty(customer.name))
            this.name = customer.name;
        if (!TextUtils.isEmpty(customer.comments))
            this.comments = customer.comments;
        if (!TextUtils.isEmpty(customer.debtornr))
            this.debtornr = customer.debtornr;
        if (customer.address != null)
            this.address = customer.address;
        if (customer.invoiceaddress != null)
            {
            invoice = new Invoice();
            invoice.address = customer.invoiceaddress;
            }
        if (customer.installations != null)
            this.installations = customer.installations;
        if(customer.freecontent != null)
            this.freecontent = customer.freecontent;
        if(customer.contract != null)
            this.contract = customer.contract;
    }

    @Override
    public boolean isDeleted()
    {
        return false;
    }

    /**
     * The argument is ignored, so isDeleted keeps returning false.
     */
    @Override
    public void setDeleted(boolean isDeleted)
    {
        
    }

    @Override
    public UUID getId()
    {
        return _id;
    }

    @Override
    public void setId(UUID id) { _id = id; }
    
    @Deprecated
    public String getContactname()
        {
        return contactname == null ? "" : contactname;
        }
    
    @Override
    public String getQuery(){
        return "Insert or Replace into " +
                getTable() +
                " (_id, json, name, externalcode) values(?,?,?,?)";
    }
    
    @Override
    public SQLiteStatement bindStatement(SQLiteStatement stmt){
        // _id must be set before binding, since its toString() is called directly.
        stmt.bindString(1, _id.toString());
        Gson gson = Utils.getGson(false);
        stmt.bindString(2, gson.toJson(this));
        // A null name is stored as an empty string.
        stmt.bindString(3, name != null ? name : "");
        stmt.bindString(4, this.externalcode);
        return stmt;
    }
    
    /**
     * When no invoice is set, a new empty Invoice is returned but not stored, so changes made to
     * it are not kept on this object; getContract behaves the same way.
     */
    public Invoice getInvoice(){
        return invoice == null ? new Invoice() : invoice;
    }
    
    public Contract getContract(){
        return contract == null ? new Contract() : contract;
    }
    
    public void setContract(Contract contract){
        this.contract = contract;
    }
    
    public static String getTable()
    {
        return "customer";
    }
    
    public static CustomerDetails getInstance(Cursor c){
        Gson gson = Utils.getGson(true);
        return gson.fromJson(NemoDbAdapter.getFieldString(c, "json"), CustomerDetails.class);
    }
    
    public static String getSyncPath(){
        return "customer";
    }
    public static Type getTypeForList() {
        // The anonymous TypeToken subclass keeps the generic List<CustomerDetails> type, so Gson
        // can deserialize a JSON array into that list.
        return new TypeToken<List<CustomerDetails>>() {  }.getType();
    }

    }
