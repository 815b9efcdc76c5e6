/*
 * Models an activity code such as labour, travel or pause, stored in the shared "codes" table and
 * read back from its json column. isPossible is the core: given the current task, the current
 * activity and two flags, it decides whether switching to this code is allowed, using the
 * interruption setting from the application settings. getGroup sorts codes into three groups, and
 * getColor and getResource turn a code into a colour and an icon. fromInternalcode looks a code up
 * in the database and builds a stand-alone code when no row exists.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import businessobjects.Exclude;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASActivity;
import businessobjects.MAS.Task;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class Activitycode extends MDSSimpleCodeType implements Serializable, MAS.IMASObject {

    private static final long serialVersionUID = -4448730140154065380L;
    /**
     * These constants are the internalcode values that isPossible, getResource and getGroup
     * compare against, so their exact case matters.
     */
    @Exclude
    public static final String WAITING = "Waiting";
    @Exclude
    public static final String PAUSE = "Pause";
    @Exclude
    public static final String IDLE = "Idle";
    @Exclude
    public static final String LABOUR = "Labour";
    @Exclude
    public static final String ADMINISTRATION = "Administration";
    @Exclude
    public static final String TRAVEL = "Travel";
    @Exclude
    public static final String TRAVELHOME = "TravelHome";
    @Exclude
    public static final String FETCHMATERIAL = "FetchMaterial";
    @Exclude
    public static final String ENDWORKINGDAY = "EndWorkingDay";
    @Exclude
    public static final String PRIVATE = "Private";
    @Exclude
    public static final String INDIRECT = "Indirect";
    /**
     * Rebuilds the whole object from the json column only; the separate externalcode, internalcode
     * and description columns are not read.
     */
    public static Activitycode getInstance(Cursor cursor){
        Gson gson = Utils.getGson(true);
        String json = NemoDbAdapter.getFieldString(cursor, "json");
        return gson.fromJson(json, Activitycode.class);
    }

    @Override
    public String getQuery() {
        if (isDeleted()){
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
        } else
            return "Insert or Replace into " + getTable() + " (_id, externalcode, internalcode, description, json, collection) values(?,?,?,?,?,?)";
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement sqLiteStatement) {
        // Placeholder order follows getQuery: _id first, then for a kept code the three text
        // fields (null bound as "" since bindString rejects null), the JSON of this object and the
        // sync path as collection.
        sqLiteStatement.bindString(1, _id.toString());
        if (!isDeleted()) {
            sqLiteStatement.bindString(2, (externalcode != null) ? externalcode : "");
            sqLiteStatement.bindString(3, (internalcode != null) ? internalcode : "");
            sqLiteStatement.bindString(4, (description != null) ? description : "");
            Gson gson = Utils.getGson(true);
            String json = gson.toJson(this);
            sqLiteStatement.bindString(5, json);
            sqLiteStatement.bindString(6, getSyncPath());
        }
        return sqLiteStatement;
    }

    public static Activitycode fromInternalcode(String internalcode){
        Cursor cursor = NemoApplication.dbHelper.getCodeByInternalCode("activitycode", internalcode);
        // A null cursor or an empty result both fall through to the code built below; the finally
        // closes the cursor even after the early return.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    return getInstance(cursor);
            } finally {
                cursor.close();
            }
        }
        // For an unknown code all three text fields carry the given internalcode and both flags
        // are false, so isHourable returns false for it.
        Activitycode code = new Activitycode();
        code.description = internalcode;
        code.externalcode = internalcode;
        code.internalcode = internalcode;
        code.isbillable = false;
        code.iswork = false;
        return code;
    }

    /**
     * Static, so getTable() inside this class, including in getQuery, resolves to "codes";
     * getSyncPath supplies the collection value written with these rows.
     */
    public static String getTable(){return "codes";}
    public static String getSyncPath(){return "activitycode";}
    public static Type getTypeForList(){
        return new TypeToken<List<Activitycode>>(){}.getType();
    }

    /**
     * True when the code is billable, counts as work, or both.
     */
    public boolean isHourable(){
        return (isbillable || iswork);
    }

    public static Utils.UrlBuilder.collectionSystem getSyncSystem(){
        return new Utils.UrlBuilder.collectionSystem("MDS");
    }

    public boolean isEnabled(){
        // Looks up the setting by internalcode and reads the active flag straight off the returned
        // object.
        return NemoApplication.getSettings().getActivitySettings().getActivitySetting(this.internalcode).isActive();
    }

    /**
     * Decides whether this code may become the current activity. noIdentical blocks choosing the
     * current activity's code again, Indirect excepted, and lets several codes pass even with
     * interruption off. initial marks a first choice, which needs interruption to be allowed when
     * there is no task or the timesheet has not started.
     */
    public boolean isPossible(Task task, MASActivity currentActivity, boolean noIdentical, boolean initial){
        boolean interruptAllowed = NemoApplication.getSettings().taskInterruptionAllowed();

        // Example: current activity Labour, noIdentical true and this Labour gives false; with
        // this Indirect the check is skipped.
        if (noIdentical && currentActivity != null && currentActivity.code.internalcode.equals(this.internalcode) && !(Activitycode.INDIRECT.equals(this.internalcode)))
            //Don't change to the same status, except for indirect time
            return false;
        else if (task == null){
            //Without a task, check if interruption is allowed
            if (!interruptAllowed && initial)
                return false;
            // Without a task the allowed set is Waiting, Pause, Idle, Travel, TravelHome,
            // EndWorkingDay and Indirect; Labour, FetchMaterial, Administration and Private are
            // never offered here.
            return WAITING.equals(this.internalcode)
                    || PAUSE.equals(this.internalcode)
                    || IDLE.equals(this.internalcode)
                    || TRAVEL.equals(this.internalcode)
                    || TRAVELHOME.equals(this.internalcode)
                    || ENDWORKINGDAY.equals(this.internalcode)
                    || INDIRECT.equals(this.internalcode);
        } else if (task.getTaskClass().equals("Timesheet")) { //Rules for timesheets
            // A travel timesheet offers the started-task list below minus Travel itself; Labour
            // passes on noIdentical alone, every other code needs interruption allowed.
            if (task.isTaskTravel("Travel")){ // if task is travel, only enable the following interruptions
                return   (WAITING.equals(this.internalcode) && interruptAllowed)
                        || (LABOUR.equals(this.internalcode)  && (interruptAllowed || noIdentical))
                        || (PAUSE.equals(this.internalcode) && interruptAllowed)
                        || (IDLE.equals(this.internalcode) && interruptAllowed)
                        || (ENDWORKINGDAY.equals(this.internalcode) && interruptAllowed)
                        || (INDIRECT.equals(this.internalcode) && interruptAllowed)
                        || (TRAVELHOME.equals(this.internalcode) && interruptAllowed);
            }
            // Example: with interruption off and noIdentical true only Labour and Travel pass;
            // with it on all eight listed codes pass, while FetchMaterial, Administration and
            // Private never do.
            if (task.isTaskStarted()){ //Task already started
                return   (WAITING.equals(this.internalcode) && interruptAllowed)
                        || (LABOUR.equals(this.internalcode)  && (interruptAllowed || noIdentical))
                        || (PAUSE.equals(this.internalcode) && interruptAllowed)
                        || (IDLE.equals(this.internalcode) && interruptAllowed)
                        || (ENDWORKINGDAY.equals(this.internalcode) && interruptAllowed)
                        || (INDIRECT.equals(this.internalcode) && interruptAllowed)
                        || (TRAVEL.equals(this.internalcode) && (interruptAllowed || noIdentical))
                        || (TRAVELHOME.equals(this.internalcode) && interruptAllowed);
            } else //Task not started, no other interruptions possible
                return (TRAVEL.equals(this.internalcode) && (interruptAllowed || !initial))
                    || (LABOUR.equals(this.internalcode)  && (interruptAllowed || !initial));
        } else { //Rules for the other tasks
            // Statuses other than New, Available, Started and Interrupted allow nothing.
            switch (task.currentState().code.internalcode) {
                // A task that is New or Available can only be started, by travelling to it or by
                // labour, whatever the interruption setting.
                case "New":
                case "Available":
                    return TRAVEL.equals(this.internalcode) //Get a task, only start possible
                            || LABOUR.equals((this.internalcode));
                // Started is the widest set and the only state that offers Private and
                // Administration; FetchMaterial, Labour, Administration and Travel also pass on
                // noIdentical alone.
                case "Started": //Task in progess, get possible interruptions
                    return (WAITING.equals(this.internalcode) && interruptAllowed)
                            || (FETCHMATERIAL.equals(this.internalcode) && (interruptAllowed || noIdentical))
                            || (LABOUR.equals(this.internalcode)  && (interruptAllowed || noIdentical))
                            || (PAUSE.equals(this.internalcode) && interruptAllowed)
                            || (IDLE.equals(this.internalcode) && interruptAllowed)
                            || (ENDWORKINGDAY.equals(this.internalcode) && interruptAllowed)
                            || (PRIVATE.equals(this.internalcode) && interruptAllowed)
                            || (ADMINISTRATION.equals(this.internalcode) && (interruptAllowed || noIdentical))
                            || (INDIRECT.equals(this.internalcode) && interruptAllowed)
                            || (TRAVEL.equals((this.internalcode)) && (interruptAllowed || noIdentical))
                            || (TRAVELHOME.equals((this.internalcode)) && interruptAllowed);
                // Interrupted offers the Started set without Private and Administration, under the
                // same conditions.
                case "Interrupted":
                    return (WAITING.equals(this.internalcode) && interruptAllowed)
                            || (FETCHMATERIAL.equals(this.internalcode)  && (interruptAllowed || noIdentical))
                            || (LABOUR.equals(this.internalcode)  && (interruptAllowed || noIdentical))
                            || (PAUSE.equals(this.internalcode) && interruptAllowed)
                            || (TRAVEL.equals((this.internalcode)) && (interruptAllowed || noIdentical))
                            || (TRAVELHOME.equals((this.internalcode)) && interruptAllowed)
                            || (ENDWORKINGDAY.equals(this.internalcode) && interruptAllowed)
                            || (IDLE.equals(this.internalcode) && interruptAllowed)
                            || (INDIRECT.equals(this.internalcode) && interruptAllowed);
                default:
                    return false;
            }
        }
    }

    public int getResource() {
        // Maps the code to an icon string resource; unknown codes share the Pause coffee icon, and
        // a null internalcode makes the switch throw NullPointerException.
        switch (internalcode) {
            case WAITING:
                return R.string.spinnericon;
            case PAUSE:
            default:
                return R.string.coffeeicon;
            case IDLE:
                return R.string.bolticon;
            case ADMINISTRATION:
                return R.string.pencilsquareoicon;
            case LABOUR:
                return R.string.wrenchicon;
            case TRAVELHOME:
                return R.string.homeicon;
            case TRAVEL:
                return R.string.automobileicon;
            case FETCHMATERIAL:
                return R.string.cubeicon;
            case PRIVATE:
                return R.string.lockicon;
            case ENDWORKINGDAY:
                return R.string.flagcheckeredicon;
            case INDIRECT:
                return R.string.shareicon;
        }
    }

    /**
     * Groups are 1 task, 2 inactive and 3 other, as getColor uses them. Travel counts as task only
     * when inTask is true; Administration, FetchMaterial, Indirect and unknown codes fall to the
     * default group 1.
     */
    public int getGroup(boolean inTask) {
        switch (internalcode) {
            case WAITING:
            case PAUSE:
            case IDLE:
                return 2;
            case TRAVEL:
                if (inTask)
                    return 1;
                else
                    return 3;
            case LABOUR:
            default:
                return 1;
            case TRAVELHOME:
            case PRIVATE:
            case ENDWORKINGDAY:
                return 3;
        }
    }

    public int getColor(Context context, boolean inTask) {
        TypedValue typedValue = new TypedValue();
        // A colour configured for this internalcode in the settings takes precedence over the
        // theme.
        Integer color = NemoApplication.getSettings().activityColor(internalcode);
        if (color != null)
            return color;
        switch (getGroup(inTask)){
            case 1: //Group Task
                context.getTheme().resolveAttribute(R.attr.activity_task_color, typedValue, false);
                break;
            case 2: //Group inactive
                context.getTheme().resolveAttribute(R.attr.activity_inactive_color, typedValue, false);
                break;
            case 3: //Other Group
            default:
                context.getTheme().resolveAttribute(R.attr.activity_other_color, typedValue, false);
                break;
        }
        // With resolveRefs false, an attribute that points at a colour resource leaves that
        // resource id in typedValue.data, which ContextCompat.getColor turns into the colour
        // value.
        return ContextCompat.getColor(context, typedValue.data);
    }
}
