/*
 * Builds a per-week working copy of an MDS customer and stores it in the "mdscustomertemp" table.
 * Each row holds the week numbers, the externalcode, a JSON copy and a dirty flag. The constructor
 * copies the source fields by reference, so the installations, visiting hours and addresses are
 * the same objects as the source's. It then collects the weeks in which the installations'
 * cleaning work is planned. The write path keeps the parent's delete cascade for installation
 * rows.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.MAS.Installation;
import businessobjects.MAS.MAS;
import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;
import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adds a dirty flag and a list of week numbers to MDSCustomer, and stores them in their own table.
 */
public class MDSCustomerTemp extends MDSCustomer implements MAS.IMASObject, Serializable {

    /**
     * Bound as 1 or 0 into the _dirty column.
     */
    @Exclude
    public boolean      _dirty;
    /**
     * Distinct week numbers, kept in the order they were added. It stays null until the first week
     * is added.
     */
    @Exclude
    public List<Integer> weeknumbers;

    /**
     * With a null customer, no fields are copied and the week list stays null. Because fields are
     * assigned, not cloned, changes to shared objects such as the installations list show in both
     * customers.
     */
    public MDSCustomerTemp(MDSCustomer customer, Integer weekNr) {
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
            lastCleaningDate = customer.lastCleaningDate;
            contract = customer.contract;
            visitaddress = customer.visitaddress;
            // Also sets firstSchedulePlanDateInstallationDay when an installation falls in weekNr.
            setWeeknumbersFromInstallations(weekNr);
        }
    }

    /**
     * Overridden because getTable is static: without this, the parent's getQuery would use the
     * "customer" table.
     */
    @Override
    public String getQuery() {
        if(isDeleted())
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
        else
            return "Insert or Replace into " + getTable() + " (_id, weeknumber, externalcode, json, _dirty) values(?,?,?,?,?)";
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement statement) {
        if(isDeleted()) {
            statement.bindString(1,_id.toString());
            NemoApplication.dbHelper.removeInstallations(_id);
            return statement;
        }
        else{
            statement.bindString(1,_id.toString());
            // Stored as the bracketed list without spaces, for example "[10,14,18]".
            statement.bindString(2, weeknumbers != null ? getWeeknumbers(): "");
            statement.bindString(3, externalcode != null ? externalcode: "");
            statement.bindString(4, com.newrelic.agent.android.instrumentation.GsonInstrumentation.toJson(Utils.getGson(true), this));
            statement.bindLong(5,_dirty ? 1 : 0);

            return statement;
        }
    }

    /**
     * Ignores a week number that is already in the list.
     */
    public void addWeeknumber(int weeknumber){
        if(weeknumbers == null)
            weeknumbers = new ArrayList<Integer>();

        if(!weeknumbers.isEmpty() && weeknumbers.contains(weeknumber))
            return;
        weeknumbers.add(weeknumber);
    }

    /**
     * Copies the given elements, so later changes to the caller's list do not reach this one.
     */
    public void setWeeknumbers(List<Integer> weeknumbers) {
        if(this.weeknumbers == null)
            this.weeknumbers = new ArrayList<Integer>();
        if(!this.weeknumbers.isEmpty())
            this.weeknumbers.clear();
        this.weeknumbers.addAll(weeknumbers);
    }

    public String getWeeknumbers(){
        if (weeknumbers == null)
            return "";
        // List.toString gives "[10, 14]", and removing the spaces gives "[10,14]".
        return weeknumbers.toString().replace(" ", "");
    }

    /**
     * Unlike the parent's search, this loop never stops early. Each qualifying installation adds
     * its week, and the day of the last one in weekNr is kept. The list is not reset first, so
     * repeated calls add to it.
     */
    public void setWeeknumbersFromInstallations(Integer weekNr){
        final SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        Date firstSchedulePlanDate;
        if( installations == null ){
            com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev2","getFirstInstallationSchedulePlanDate: No installations? customer: " + name);
            return;
        }
        for( Installation installation: installations){
            if (installation.getMaintenanceSchedule("Reiniging") != null) {
                if( (installation.schedule == null) || (installation.schedule.dag == null)){
                    com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev2","Geen installation.schedule of installation.schedule.dag: " + installation.externalcode);
                    continue;
                }
                if (installation.schedule.dag.gepland != null) {
                    BigDecimal weekNumber = getWeekNumberFromGepland(installation.schedule.dag.gepland);
                    addWeeknumber(weekNumber.intValue());
                    if (weekNr != null) {
                         if (weekNr == weekNumber.intValue()) {
                            firstSchedulePlanDateInstallationDay = Long.valueOf(newDateFormat.format(installation.schedule.dag.gepland));
                        }
                    }
                } else if (installation.schedule.dag.begintijd != null) {
                    firstSchedulePlanDate = installation.schedule.dag.begintijd;
                    BigDecimal weekNumber = getWeekNumberFromGepland(firstSchedulePlanDate);
                    addWeeknumber(weekNumber.intValue());
                    if (weekNr != null) {
                         if (weekNr == weekNumber.intValue()) {
                            firstSchedulePlanDateInstallationDay = Long.valueOf(newDateFormat.format(installation.schedule.dag.begintijd));
                        }
                    }
                } else {
                    com.newrelic.agent.android.instrumentation.LogInstrumentation.i("dev2","NO DATE.");
                }
            }
        }
        return;
    }

    /**
     * Hides the parent's static table name. Only code that calls it through this class, such as
     * the overridden getQuery, gets "mdscustomertemp".
     */
    public static String getTable() {
        return "mdscustomertemp";
    }

    public static Type getTypeForList() {
        return new TypeToken<List<MDSCustomerTemp>>(){}.getType();
    }

    /**
     * Rebuilds the working copy from the json column, including its inherited fields.
     */
    public static MDSCustomerTemp getInstance(Cursor cursor) {
        return com.newrelic.agent.android.instrumentation.GsonInstrumentation.fromJson(Utils.getGson(true), NemoDbAdapter.getFieldString(cursor, "json"), MDSCustomerTemp.class);
    }

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MDS");
    }

}
