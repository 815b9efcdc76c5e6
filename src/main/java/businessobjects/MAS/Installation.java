/*
 * Models a customer installation that is shown in lists, searched, saved as one SQLite row and
 * scheduled for recurring maintenance. Most text getters turn null into an empty string, so
 * filter, getTableRow and toString can build text from those fields without null checks. getQuery
 * and bindStatement work as a pair: the statement text chosen by isDeleted decides which
 * placeholders bindStatement fills, and the whole object is stored as JSON in the last column.
 * Static helpers split a flat list into parents and children by the parent field and link each
 * child to the entry whose externalcode matches it. updateMaintenanceSchedule rewrites the
 * schedule with task type code "Reiniging" and the planned day, and WeekChanged and YearChanged
 * later compare that planned day with newWeekNumber and newYearNumber.
 */
package businessobjects.MAS;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.widget.TableRow;

import businessobjects.Constants;
import businessobjects.Exclude;
import businessobjects.MDS.MDSSimpleCodeType;
import businessobjects.ObjectUtils;
import businessobjects.Registration.InstallationRegistration;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Installation
        extends MDSSimpleCodeType
        implements Serializable, Comparable<Object> {

    private static final long serialVersionUID = 8184875966179878153L;

    public String      extradescription;
    public String      brand;
    public String      model;
    public String      serial;
    /**
     * Rendered by getInstalledString with Constants.DATE_FORMAT_DATE; null gives an empty string.
     */
    public Date        installeddate;
    public Integer     buildyear;
    public String      comments;
    public FreeContent freecontent;
    /**
     * Externalcode of the parent installation; null marks a top-level entry for
     * getParentInstallations, and the child helpers resolve it into parentinstallation.
     */
    public String      parent;
    public String      barcode;
    public String      position;
    public CustomerInstallationType installationtype;

    public String      status;
    public String      statusinfo;
    public String       user;

    /**
     * Searched by getMaintenanceSchedule on tasktypecodeid; updateMaintenanceSchedule creates the
     * list when it is null and replaces the "Reiniging" entry in it.
     */
    public java.util.List<MaintenanceSchedule> maintenanceschedules;
    public java.util.List<TaskDocument>        documents;

    public String planname;
    public String plancode;
    public String tasktype;
    public String tasktypedesc;
    public String tasktypedur;
    public String tasktypegroup;

    /**
     * Set only by the getChildInstallations helpers, to null when no entry in the passed list has
     * a matching externalcode.
     */
    public @Exclude
    Installation parentinstallation;

    /**
     * Checked first by compareTo, so active installations sort ahead of every inactive one.
     */
    public @Exclude
    boolean active;

    /**
     * Its dag.gepland date and week string are rewritten by updateMaintenanceSchedule and read by
     * WeekChanged and YearChanged.
     */
    public  Schedule schedule;

    /**
     * Bound as the customerid column in bindStatement, as an empty string when null.
     */
    public @Exclude
    UUID customer_id;

    /**
     * Week that WeekChanged compares with the week of schedule.dag.gepland; nothing in this class
     * assigns it.
     */
    public @Exclude
    int newWeekNumber;

    /**
     * Year that YearChanged compares with the year of schedule.dag.gepland; nothing in this class
     * assigns it.
     */
    public @Exclude
    int newYearNumber;


    public String getExtraDescription() {

        if (extradescription == null) {
            return "";
        }

        return extradescription;

    }

    public String getBrand() {

        if (brand == null) {
            return "";
        }

        return brand;

    }

    public void setBrand(String brand) {

        this.brand = brand;

    }

    public String getModel() {

        if (model == null) {
            return "";
        }

        return model;

    }

    public void setModel(String model) {

        this.model = model;

    }

    public String getSerial() {

        if (serial == null) {
            return "";
        }

        return serial;

    }

    public void setSerial(String serial) {

        this.serial = serial;

    }

    public String getInstalledString() {

        if (installeddate == null) {
            return "";
        }

        return Constants.DATE_FORMAT_DATE().format(installeddate);

    }

    /**
     * Gives the year as decimal text, or empty when unset, so filter can search it like the other
     * text fields.
     */
    public String getBuildYear() {

        if (buildyear == null) {
            return "";
        }

        return Integer.toString(buildyear);

    }

    public String getComments() {

        if (comments == null) {
            return "";
        }

        return comments;

    }

    public void setComments(String comments) {

        this.comments = comments;

    }

    public String getPosition() {

        if (position == null) {
            return "";
        }

        return position;

    }

    public List<Rate> rates;

    /**
     * Never returns null: with no rates a new default Rate is returned without being stored,
     * otherwise the first entry of the list.
     */
    public Rate getRate() {

        if(rates == null || rates.isEmpty()) {
            return new Rate();
        }

        return rates.get(0);

    }

//----------------------------------------------------------------------------------------------

    public boolean filter(String filter) {

        // Matches when any listed field contains the filter after that field is lowercased in
        // Locale.US; the filter itself is not lowercased, so a case-insensitive search needs a
        // lowercase filter. Example: filter "ab" matches brand "ABC" because "abc" contains "ab",
        // but filter "AB" does not.
        return getModel().toLowerCase(Locale.US).contains(filter) ||
               getExtraDescription().toLowerCase(Locale.US).contains(filter) ||
               description.toLowerCase(Locale.US).contains(filter) ||
               externalcode.toLowerCase(Locale.US).contains(filter) ||
               getBuildYear().toLowerCase(Locale.US).contains(filter) ||
               getBrand().toLowerCase(Locale.US).contains(filter) ||
               getSerial().toLowerCase(Locale.US).contains(filter) ||
               getComments().toLowerCase(Locale.US).contains(filter);

    }

//----------------------------------------------------------------------------------------------

    public TableRow getTableRow(Context context) {
        TableRow     row    = new TableRow(context);
        TableRow.LayoutParams layout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(layout);
        // The row has four cells, description, model, build year and serial, and each cell after
        // the first gets a left padding of 15 dp converted to pixels.
        int padding = (int)Utils.Views.getDpPixels(context, 15);

        Utils.Views.addText(context, row, description);
        Utils.Views.addText(context, row, getModel()).setPadding(padding, 0, 0, 0);
        Utils.Views.addText(context, row, getBuildYear()).setPadding(padding, 0,0, 0);
        Utils.Views.addText(context, row, getSerial()).setPadding(padding, 0, 0, 0);
        return row;
    }

//----------------------------------------------------------------------------------------------

    public List<InstallationProperty> getInstallationPropertyList() {

        List<InstallationProperty> propList = new ArrayList<>();
        Gson gson = Utils.getGson(false);

        try {

            // Stays null when there is no free content, so the method then returns an empty list.
            JSONObject document = null;

            if (freecontent != null) {
                document = freecontent.getDocument();
            }

            if (document != null) {

                if (document.has("InstallationProperties")) {

                    // The key may hold a single object or an array; both are parsed with Gson into
                    // InstallationProperty objects, the single one giving a one-element list, and
                    // any other value type adds nothing.
                    Object obProperty = document.get("InstallationProperties");

                    if (obProperty instanceof JSONObject) {

                        String propertyString = obProperty.toString();
                        Type propertyType = new TypeToken<InstallationProperty>() {}.getType();

                        propList.add(gson.fromJson(propertyString, propertyType));

                    }
                    else if (obProperty instanceof JSONArray) {

                        String propertyString = obProperty.toString();
                        Type listType = new TypeToken<List<InstallationProperty>>() {}.getType();

                        propList.addAll(gson.fromJson(propertyString, listType));
                    }
                }
            }
        }
        catch(Exception E) {
            // A failure is only printed; the list is still returned, and since each branch adds in
            // one call it is empty after a failed parse.
            E.printStackTrace();
        }

        return propList;

    }

//----------------------------------------------------------------------------------------------

    @Override
    public String getQuery() {
        if(isDeleted()) {
            // A deleted record uses a statement with only the _id placeholder, which is the single
            // value bindStatement binds in that case.
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
        }

        // Insert or Replace keyed on _id makes saving an existing installation overwrite its row;
        // the column order here must match bind indexes 1 to 6 in bindStatement.
        return "Insert or Replace into " + getTable() +
               " (_id, customerid, barcode, externalcode, serial, json) " +
               "values(?,?,?,?,?,?)";

    }

//------------------------------------------------------------------------------------

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement statement) {

        if(isDeleted()) {
            // Must agree with getQuery: a deleted record binds only index 1.
            statement.bindString(1, _id.toString());
            return statement;
        }

        if(_id == null) {
            // A new record gets a random UUID that stays in the field, so later saves replace the
            // same row instead of inserting another.
            _id = UUID.randomUUID();
        }

        statement.bindString(1, _id.toString());
        // Null values are bound as empty strings, so these columns never hold SQL NULL.
        statement.bindString(2, customer_id != null ? customer_id.toString() : "");
        statement.bindString(3, barcode    != null ? barcode                 : "");
        statement.bindString(4, externalcode != null ? externalcode          : "");
        statement.bindString(5, serial != null ? serial          : "");

        Gson gson = Utils.getGson(true);

        // The id is assigned before this serialization, so the JSON in column 6 is built from the
        // object with its final _id.
        statement.bindString(6, gson.toJson(this));
        return statement;
    }

//------------------------------------------------------------------------------------

    public static String getTable() {
        return "installation";
    }

    @Override
    public String toString() {

        // Falls back in order: description, then externalcode when brand and model are both null
        // or empty, otherwise brand and model joined by a space through Utils.join.
        if(description != null && !description.isEmpty()) {
            return description;
        }

        if((brand == null || brand.isEmpty()) &&
           (model == null || model.isEmpty())) {
            return externalcode;
        }

        return Utils.join(" ", brand, model);

    }

//----------------------------------------------------------------------------------------------

    public FreeContent getFreecontent() {
        return freecontent;
    }

//----------------------------------------------------------------------------------------------
//
// de gesorteerde lijst bevat eerst alle actieve(ted) installaties
// Daarna volgen de niet actieve(ted) installaties gesorteerd op satelliet plaats
// alfabetisch, gevolgd op sequencenr in de groep en als die niet aanwezig is daarna
// in alfabetische volgorde gesorteerd op description

    @Override
    public int compareTo(Object o) {

        // Throws ClassCastException when o is not an Installation.
        Installation other = (Installation)o;

        if(active && other.active) {
            return 0;
        }

        if(active) {
            return -1;
        }

        if(other.active) {
            return 1;
        }

        // Parents are compared only when both are set and differ ignoring case; when either is
        // null the ordering moves on to sequencenr.
        if (parent != null && other.parent != null && !parent.equalsIgnoreCase(other.parent)) {
            return parent.compareToIgnoreCase(other.parent);
        }

        if(sequencenr != null && other.sequencenr != null) {
            return sequencenr.compareTo(other.sequencenr);
        }

        // An installation without sequencenr sorts ahead of one that has it.
        if(sequencenr == null && other.sequencenr != null) {
            return -1;
        }

        if(sequencenr != null) {
            return 1;
        }

        if(description != null && other.description != null) {
            return description.compareToIgnoreCase(other.description);
        }

        // A null description sorts first in the same way, and two null descriptions compare equal.
        if(description == null && other.description != null) {
            return -1;
        }

        if(description != null) {
            return 1;
        }

        return 0;

    }

    public Installation() {
    }

    public Installation(InstallationRegistration installationRegistration) {


        // Copies the registration field by field; customer_id, user, schedule and the plan and
        // task type fields are left unset, and the list fields share the registration's list
        // objects.
        this.externalcode = installationRegistration.externalcode;
        this.description = installationRegistration.description;
        this.extradescription = installationRegistration.extradescription;
        this.brand = installationRegistration.brand;
        this.model = installationRegistration.model;
        this.serial = installationRegistration.serial;
        this.installeddate = installationRegistration.installeddate;
        this.buildyear = installationRegistration.buildyear;
        this.comments = installationRegistration.comments;
        this.freecontent = installationRegistration.freecontent;
        this.parent = installationRegistration.parent;
        this.barcode = installationRegistration.barcode;
        this.position = installationRegistration.position;
        this.installationtype = installationRegistration.installationtype;
        this.maintenanceschedules = installationRegistration.maintenanceschedules;
        this.documents = installationRegistration.documents;
        this.status = installationRegistration.status;
        this.statusinfo = installationRegistration.statusinfo;

        this.sequencenr = installationRegistration.sequencenr;

        this.rates = installationRegistration.rates;


    }

//------------------------------------------------------------------------------------

    public static java.util.List<Installation> getParentInstallations(java.util.List<Installation> installations) {

        java.util.List<Installation> parents = new java.util.ArrayList<>();

        if (installations != null) {

            for (Installation installation : installations) {

                // Top-level entries are those whose parent is null; a null list gives an empty
                // result.
                if (installation.parent == null) {
                    parents.add(installation);
                }

            }

        }

        return parents;

    }

//------------------------------------------------------------------------------------

    public static java.util.List<Installation> getChildInstallations(java.util.List<Installation> installations) {

        java.util.List<Installation> children = new java.util.ArrayList<>();

        if (installations != null) {

            for (Installation installation : installations) {

                if (installation.parent != null) {
                    // The link is written onto the passed installation object itself, so calling
                    // this changes the caller's list entries.
                    installation.parentinstallation = getInstallationByExternalCode(installation.parent, installations);
                    children.add(installation);
                }

            }

        }

        return children;

    }

//------------------------------------------------------------------------------------

    public static java.util.List<Installation> getChildInstallations(String parent, java.util.List<Installation> installations) {

        java.util.List<Installation> children = new java.util.ArrayList<>();

        if (installations != null) {

            for (Installation installation : installations) {

                // The parent code is matched case-sensitively here, while the parent lookup
                // ignores case; a null parent argument matches nothing.
                if (installation.parent != null && installation.parent.equals(parent)) {
                    installation.parentinstallation = getInstallationByExternalCode(installation.parent, installations);
                    children.add(installation);
                }

            }

        }

        return children;

    }

//------------------------------------------------------------------------------------

    public static Installation getInstallationByExternalCode(String externalcode, java.util.List<Installation> installations) {

        if (installations != null) {

            for (Installation installation : installations) {

                // Returns the first match ignoring case, or null when nothing matches or the list
                // is null.
                if (installation.externalcode != null && installation.externalcode.equalsIgnoreCase(externalcode)) {
                    return installation;
                }

            }

        }

        return null;

    }

    public String getFieldValue(String fieldValues, String hierarchy) {

        String Value = "";

        StringBuilder sb = new StringBuilder();
        if (fieldValues != null) {
            // Each '|'-separated token is resolved by ObjectUtils.getFieldValue against this
            // installation and the hierarchy, and the results are joined with single spaces; "a|b"
            // yields the value for a, a space, then the value for b, with outer spaces trimmed.
            // Null fieldValues gives "".
            StringTokenizer st = new StringTokenizer(fieldValues, "|");

            while (st.hasMoreTokens()) {
                Value = ObjectUtils.getFieldValue(st.nextToken(), hierarchy, true, this,fieldValues);
                sb.append(" ").append(Value);
            }
        }

        return sb.toString().trim();

    }

    public String getModule() {

        if (this.freecontent != null && this.freecontent.document != null) {

            // Lowercase "module" is checked before "Module", so when both keys exist the lowercase
            // one wins; null when neither exists or there is no document.
            if(this.freecontent.document.has("module")) {
                return this.freecontent.document.get("module").getAsString();
            }

            if (this.freecontent.document.has("Module")) {
                return this.freecontent.document.get("Module").getAsString();
            }

        }

        return null;

    }

    public  String getCleanings() {

        if (this.freecontent != null && this.freecontent.document != null) {
            // Reads the "reinigingen" value through ObjectUtils.getJsonValue; null when there is
            // no free content document.
            return ObjectUtils.getJsonValue("reinigingen", this.freecontent.getDocument());
        }

        return null;

    }

    public MaintenanceSchedule getMaintenanceSchedule(String tasktypecodecode) {


        if (maintenanceschedules != null) {

            for (MaintenanceSchedule maintenanceschedule : maintenanceschedules) {

                // Entries with a null code are skipped; the first entry whose code equals the
                // argument ignoring case wins.
                if (maintenanceschedule.tasktypecodeid != null && maintenanceschedule.tasktypecodeid.equalsIgnoreCase(tasktypecodecode)) {
                    return maintenanceschedule;
                }

            }

        }

        return null;

    }


    public void updateMaintenanceSchedule(Task task, int targetWeekNumber, int targetDayOfWeek, int targetYear, Date oldDate) {

        Log.i("jjo2", "updateMaintenanceSchedule" + ", week: " + targetWeekNumber + ", day: " + targetDayOfWeek + ", year: " + targetYear + ", oldDate: " + oldDate);

        SimpleDateFormat schedulerDateFormat = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault());

        // When a "Reiniging" schedule exists it is removed now and added back at the end once its
        // start is changed, so it ends up last in the list; otherwise a new one takes its code
        // from the task's task type code, or null.
        MaintenanceSchedule maintenanceSchedule = this.getMaintenanceSchedule("Reiniging");

        if (this.maintenanceschedules == null) {
            this.maintenanceschedules = new ArrayList<>();
        }

        if (this.maintenanceschedules.isEmpty() || maintenanceSchedule == null) {
            maintenanceSchedule = new MaintenanceSchedule();
            maintenanceSchedule.tasktypecodeid = task != null && task.tasktypecode != null ? task.tasktypecode.externalcode : null;
        } else {
            this.maintenanceschedules.remove(maintenanceSchedule);
        }

        String old_start_formatted = "";

        int prev_minute = -1;
        int prev_hour = -1;

        // An existing start passes its hour and minute on to the new date; without one, -1 is
        // passed for both to Utils.getDateFromWeekNumber.
        if (maintenanceSchedule.start != null) {
            old_start_formatted = schedulerDateFormat.format(maintenanceSchedule.start);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(maintenanceSchedule.start);

            prev_hour = calendar.get(Calendar.HOUR_OF_DAY);
            prev_minute = calendar.get(Calendar.MINUTE);

            Log.i("jjo2", "updateMaintenanceSchedule" + ", prev_hour: " + prev_hour + ", prev_minute: " + prev_minute);
        }

        Date newDate = Utils.getDateFromWeekNumber(targetWeekNumber, targetDayOfWeek, prev_hour, prev_minute, targetYear, oldDate);

        Log.i("jjo2", "updateMaintenanceSchedule" + ", date: " + schedulerDateFormat.format(newDate));

        boolean bSetScheduleWeek = false;

        Calendar calendar = Calendar.getInstance();

        // Today's week of year, read before the calendar is moved to newDate.
        int iCurrentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        int weekyear = -1;
        int weekOfNewDate = 0;

        // reset date and calculate new date
        calendar.setTime(newDate);

        weekyear        = calendar.get(Calendar.YEAR);
        weekOfNewDate   = calendar.get(Calendar.WEEK_OF_YEAR);

        // Number of weeks the new date must move back to land on the earliest week of its interval
        // series that is still after the current week; see getFirstWeekAfterToday for a worked
        // case.
        int iDiffWeeks = getFirstWeekAfterToday(iCurrentWeek, weekOfNewDate, maintenanceSchedule.interval);

        if(iDiffWeeks > 0) {

            Log.i("jjo2", "IN DE TOEKOMST !!! DUS EVEN TERUGREKENEN...");

            calendar.add(Calendar.WEEK_OF_YEAR, -iDiffWeeks);
            newDate = calendar.getTime();

            bSetScheduleWeek = true;

        }

        Log.i("jjo2", "### updateMaintenanceSchedule" +
                ", newdate: "                 + schedulerDateFormat.format(newDate) +
                ", old_start_formatted: "     + old_start_formatted +
                ", weekyear: "                + weekyear +
                ", currentWeek: "             + iCurrentWeek +
                ", weekOfDate: "              + weekOfNewDate);

        // The stored start is the date after any move back.
        maintenanceSchedule.start = newDate;

        if(maintenanceSchedule.finish == null) {

            // The calendar still holds the start date, so a missing finish becomes the start's day
            // and time in that far-future year.
            calendar.set(Calendar.YEAR, 2099);
            maintenanceSchedule.finish = calendar.getTime();

            Log.i("jjo2","updateMaintenanceSchedule" + ", new FINISH (in the future): " + schedulerDateFormat.format(maintenanceSchedule.finish));

        }
        else {
            Log.i("jjo2","keep finish: " + schedulerDateFormat.format(maintenanceSchedule.finish));
        }

        // Now write new maintenanceSchedule and the scheduled date

        this.maintenanceschedules.add(maintenanceSchedule);

        // The planned day is only updated when schedule, its dag and its gepland date already
        // exist.
        if (this.schedule != null && this.schedule.dag != null && this.schedule.dag.gepland != null) {

            if(bSetScheduleWeek) {

                Log.i("jjo2","updateMaintenanceSchedule (schedule)" + ", bSetScheduleWeek!");

                calendar = Calendar.getInstance();
                calendar.setTime(newDate);
                // Undoes the move back, so gepland gets the requested target date while the
                // maintenance schedule keeps the earlier start.
                calendar.add(Calendar.WEEK_OF_YEAR, iDiffWeeks);

                newDate = calendar.getTime();
            }

            Log.i("jjo2","updateMaintenanceSchedule (schedule)" + ", date: " + schedulerDateFormat.format(newDate));

            this.schedule.dag.gepland = newDate;
            // Concatenates the year of the new date with the requested week number without
            // padding, so week 5 adds one digit and week 12 adds two.
            this.schedule.dag.setWeek(String.format(Locale.US, "%d%d", weekyear, targetWeekNumber));
        }

    }


    public void SetDayMaintenanceschedule(int iNewDayOfWeek) {

           // Moves the "Reiniging" start to another day of its week, keeping the time of day;
           // iNewDayOfWeek takes Calendar.DAY_OF_WEEK values, and nothing changes when the
           // schedule or its start is missing or the day is already the same.
           MaintenanceSchedule maintenanceSchedule = this.getMaintenanceSchedule("Reiniging");

           if(maintenanceSchedule != null) {

               Date oldStartDate = maintenanceSchedule.start;
               if(oldStartDate != null) {

                   Calendar calendar = Calendar.getInstance();

                   // day is changed
                   calendar.setTime(oldStartDate);
                   int iOldDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                   if (iOldDayOfWeek != iNewDayOfWeek) {
                       calendar.set(Calendar.DAY_OF_WEEK, iNewDayOfWeek);
                       maintenanceSchedule.start = calendar.getTime();
                   }

               }

           }

    }

    private int getFirstWeekAfterToday(int currentWeek, int weekOfNewDate, BigDecimal interval) {

        Log.i("jjo", "adjustWeek(weekOfNewDate): " + weekOfNewDate + ", interval: " + interval.intValue());

        // Steps back from weekOfNewDate by the interval while one more step would still be after
        // currentWeek, and returns the total distance stepped. Example: current week 10, new week
        // 30, interval 4 steps 30, 26, 22, 18, 14 and stops because 10 is not after 10, returning
        // 16. When one step back is not after currentWeek the result is 0; weeks are compared as
        // plain week-of-year numbers.
        int adjustWeek = weekOfNewDate;
        while (adjustWeek - interval.intValue() > currentWeek) {
            adjustWeek = adjustWeek - interval.intValue();
            Log.i("jjo", "new adjustWeek: " + adjustWeek);
        }

        Log.i("jjo", "return adjustWeek: " + adjustWeek);

        return weekOfNewDate - adjustWeek;

    }

    public boolean WeekChanged() {

        Calendar calendar = Calendar.getInstance();
        // Requires schedule.dag.gepland to be set; true when its week of year differs from
        // newWeekNumber.
        calendar.setTime(this.schedule.dag.gepland);
        int weekOfDate   = calendar.get(Calendar.WEEK_OF_YEAR);

        return weekOfDate != newWeekNumber;
    }

    public boolean YearChanged() {

        Calendar calendar = Calendar.getInstance();
        // Requires schedule.dag.gepland to be set; true when its calendar year differs from
        // newYearNumber.
        calendar.setTime(this.schedule.dag.gepland);
        int weekyear = calendar.get(Calendar.YEAR);

        return weekyear != newYearNumber;

    }

}
