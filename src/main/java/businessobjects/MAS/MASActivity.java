/*
 * One time-tracking activity: its code, start and stop time, optional task, optional indirect hour
 * code and location. It is rebuilt from a database row in getInstance and written back through
 * getQuery and bindStatement, which use 0 and empty strings for absent values. The startActivity
 * overloads all lead to one final method. The public ones check the code and read the running
 * activity, and a private one fetches the last location when a context exists. The final one stops
 * the running activity, books its hours on its task and updates task states. It then saves both
 * activities, starts a sync, runs the callback and may offer to edit an over-long hour record.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.view.View;

import businessobjects.Exclude;
import businessobjects.GetLocationListener;
import businessobjects.MDS.Activitycode;
import businessobjects.MDS.Statuscode;
import businessobjects.MDS.Translation;
import businessobjects.Registration.MASRegistration;
import businessobjects.Registration.StateRegistration;
import businessobjects.Time;
import businessobjects.Utils;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.fragments.HourEditFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import workers.SyncWorker;

public class MASActivity extends MASRegistration {
    private static final String TAG = "MASActivity";
    private static final long serialVersionUID = -4756883117515365870L;
    public Activitycode code;
    public Date starttimestamp;
    public Date stoptimestamp;
    public CodeType indirecthourcode;
    public Location location;
    /**
     * Linked task, stored in the taskid column, where an empty string means no task.
     */
    @Exclude
    public UUID task_id;

    /**
     * Joins start time, internal code and task id with spaces; used by the start and stop log
     * lines.
     */
    @Override
    public String toString()
    {
        return Utils.join(" ", starttimestamp,  code.internalcode, "task " + task_id); // For logging
    }

    /**
     * Gives a fresh random id; the stop time stays null, which marks the activity as still
     * running.
     */
    public MASActivity(Activitycode code, Date start, CodeType indirecthourcode){
        _id = UUID.randomUUID();
        this.code = code;
        this.starttimestamp = start;
        this.indirecthourcode = indirecthourcode;
    }
    /**
     * For rows that already have an id; a null id gets a fresh one, and the start time is left
     * unset.
     */
    public MASActivity(UUID id, Activitycode code){
        this.code = code;
        _id = (id == null) ? UUID.randomUUID() : id;
    }
    /**
     * Reads back a row written by bindStatement into a new Activitycode. A missing start becomes
     * the current time, and errors while reading the dates are printed and leave those fields as
     * they are.
     */
    public static MASActivity getInstance(Cursor cursor)
    {
        MASActivity activity = new MASActivity(UUID.fromString(NemoDbAdapter.getFieldString(cursor, "_id")), new Activitycode());
        activity.code.description = NemoDbAdapter.getFieldString(cursor, "codedescription");
        activity.code.internalcode = NemoDbAdapter.getFieldString(cursor, "codeinternalcode");
        activity.code.externalcode = NemoDbAdapter.getFieldString(cursor, "codeexternalcode");
        activity.code.isbillable = NemoDbAdapter.getFieldBool(cursor, "codeisbillable");
        activity.code.iswork = NemoDbAdapter.getFieldBool(cursor, "codeiswork");
        try{
            activity.starttimestamp = NemoDbAdapter.getFieldDate(cursor, "starttimestamp");
            if(activity.starttimestamp == null){
                activity.starttimestamp = Time.now();
            }
            activity.stoptimestamp = NemoDbAdapter.getFieldDate(cursor, "stoptimestamp");
            // a zero stoptimestamp means the activity has not been stopped
            if(activity.stoptimestamp != null && activity.stoptimestamp.getTime() == 0){
                activity.stoptimestamp = null;
            }
        }catch(Exception e){ e.printStackTrace();}
        String tid = NemoDbAdapter.getFieldString(cursor, "taskid");
        // An empty string is what bindStatement stores for no task, so it maps back to null.
        activity.task_id = (tid == null || tid.isEmpty()) ? null : NemoDbAdapter.getFieldUUID(cursor, "taskid");

        String code = NemoDbAdapter.getFieldString(cursor, "indirecthourexternalcode");
        String desc = NemoDbAdapter.getFieldString(cursor, "indirecthourdescription");
        // Only the external code and description survive storage, and the code is rebuilt only
        // when the external code is non-empty.
        if(!(code == null) && !code.isEmpty()){
            CodeType tc = new CodeType();
            tc.description = desc;
            tc.externalcode = code;
            activity.setIndirecthourcode(tc);
        }

        String loc = NemoDbAdapter.getFieldString(cursor, "location");
        if (!(loc == null) && !loc.isEmpty()) {
            // The location is parsed from the string form that bindStatement stores.
            activity.location = new Location(NemoDbAdapter.getFieldString(cursor, "location"));
        }

        return activity;
    }

    /**
     * Loads the task by id and starts with no indirect code, no new task state and no callback; a
     * null activity code still gets the error dialog.
     */
    public static void startActivityTaskId(MainActivity context, Activitycode activityCode, UUID taskId){
        Task task = NemoApplication.dbHelper.getMASObject(taskId, Task.class);
        startActivity(context, activityCode, null, task, null, null);
    }

    public static void startActivity(MainActivity context, Activitycode activityCode, Task newTask, StateRegistration currentTaskNewState) {
        startActivity(context, activityCode, null, newTask, currentTaskNewState, null);
    }

    /**
     * A null activity code only shows an error dialog and nothing is saved. Otherwise the running
     * activity is read now, before the location lookup, and later compared with the new one.
     */
    public static void startActivity(MainActivity context, Activitycode activityCode, CodeType indirectHourCode, Task newTask, StateRegistration currentTaskNewState, Callable<Void> callbackFunction){
        if(activityCode != null) {
            MASActivity currentActivity = NemoApplication.dbHelper.getCurrentActivity();
            startActivity(context, activityCode, indirectHourCode, newTask, currentTaskNewState, currentActivity, callbackFunction);
        } else {
            Dialogs.Alert(context, "Error", "Activity not found", "OK", null);
        }
    }

    /**
     * Same as above, for callers that already have a location, so no lookup is made.
     */
    public static void startActivity(MainActivity context, Activitycode activityCode, CodeType indirectHourCode, Task newTask, StateRegistration currentTaskNewState, Callable<Void> callbackFunction, android.location.Location location) {
        if(activityCode != null) {
            MASActivity currentActivity = NemoApplication.dbHelper.getCurrentActivity();
            startActivity(context, activityCode, indirectHourCode, newTask, currentTaskNewState, currentActivity, callbackFunction, location);
        } else {
            Dialogs.Alert(context, "Error", "Activity not found", "OK", null);
        }
    }

    /**
     * With a context, the last location is fetched and the final step runs from the listener: with
     * the location on success, or with null on failure. It may therefore run after this method
     * returns. Without a context it continues at once with no location.
     */
    private static void startActivity(MainActivity context, Activitycode activityCode, CodeType indirectHourCode, Task newTask, StateRegistration currentTaskNewState, MASActivity currentActivity, Callable<Void> callbackFunction) {
        if(context != null) {
            context.getLastLocation(new GetLocationListener() {

                @Override
                public void onSuccess(android.location.Location location) {
                    MASActivity.startActivity(context, activityCode, indirectHourCode, newTask, currentTaskNewState, currentActivity, callbackFunction, location);

                }

                @Override
                public void onFailure() {
                    MASActivity.startActivity(context, activityCode, indirectHourCode, newTask, currentTaskNewState, currentActivity, callbackFunction, null);
                }
            });
        } else {
            MASActivity.startActivity(null, activityCode, indirectHourCode, newTask, currentTaskNewState, currentActivity, callbackFunction, null);
        }
    }

    private static void startActivity(MainActivity context, Activitycode activityCode, CodeType indirectHourCode, Task newTask, StateRegistration currentTaskNewState, MASActivity currentActivity, Callable<Void> callbackFunction, final android.location.Location lastlocation) {

        boolean finishedTaskstate = false;
        Date timestamp = Time.now();
        UUID hourRegistrationId = null;
        Task stoppedTask = null;
        // Running time of the current activity up to now, or 0 with none. Example: started 09:00,
        // now 10:30 gives 5,400,000 ms.
        Duration duration = new Duration((currentActivity != null) ? timestamp.getTime() - currentActivity.starttimestamp.getTime() : 0);

        // The setting is in minutes. Example: 480 gives 28,800,000 ms. A value of 0 or less turns
        // off the too-long prompt at the end.
        int maxActivityMilliSec = NemoApplication.getSettings().maxDurationActivity() * 60 * 1000;

        // new activity
        MASActivity newActivity = new MASActivity(activityCode, timestamp, indirectHourCode);
        newActivity.starttimestamp = timestamp;

        if(lastlocation != null) {
            // The pending task state gets its own Location with the same coordinates.
            newActivity.location = new Location(lastlocation.getLatitude(), lastlocation.getLongitude());
            if(currentTaskNewState != null) {
                currentTaskNewState.setLocation(new Location(lastlocation.getLatitude(), lastlocation.getLongitude()));
            }
        }

        // new state is finished/unfinished
        if(currentTaskNewState != null && (currentTaskNewState.code.internalcode.equals("Finished") || currentTaskNewState.code.internalcode.equals("Unfinished"))){
            finishedTaskstate = true;
        }


        // nothing is stopped or saved when the same activity continues with the same indirect hour code and task
        if(!(currentActivity != null && currentActivity.code.internalcode.equals(newActivity.code.internalcode) &&
                ((currentActivity.indirecthourcode == null && newActivity.indirecthourcode == null) ||
                        (currentActivity.indirecthourcode != null && newActivity.indirecthourcode != null &&
                                currentActivity.indirecthourcode.externalcode.equals(newActivity.indirecthourcode.externalcode))) &&
                ((currentActivity.task_id == null && newTask == null) ||
                        (currentActivity.task_id != null && newTask != null && currentActivity.task_id.equals(newTask._id))))) {
            // Before the running activity is stopped, the new task's state is moved to suit the
            // new activity's code; codes not listed leave it unchanged.
            if (newTask != null) {
                switch (newActivity.code.internalcode) {
                    case "Labour":
                    case "Administration":
                        // task not started -> set start
                        if (!newTask.currentState().code.internalcode.equals("Started")) {
                            // Passes the running activity's task, or null when nothing is running.
                            newTask.doStart(context, newActivity, (currentActivity != null) ? currentActivity.task_id : null);
                        }
                        break;

                    case "Travel":
                    case "FetchMaterial":
                        // task not travel -> set travel
                        if (!newTask.currentState().code.internalcode.equals("Travel")) {
                            // Travel codes also go through doStart when the task is not already in
                            // Travel.
                            newTask.doStart(context, newActivity, (currentActivity != null) ? currentActivity.task_id : null);
                        }
                        break;

                    case "Indirect":
                    case "TravelHome":
                    case "Pause":
                    case "Waiting":
                    case "Idle":
                    case "Private":
                    case "EndWorkingDay":
                        // task not interrupted -> set interrupted
                        if (!newTask.currentState().code.internalcode.equals("Interrupted")) {
                            newTask.setState(context, "Interrupted", newActivity.location);
                        }
                        // Clearing newTask means the stop logic below sees no new task. The new
                        // activity is linked to the interrupted task only when its code is
                        // hourable.
                        if (newActivity.code.isHourable()) {
                            newActivity.task_id = newTask.getId();
                        } // hourable activities stay linked to the interrupted task
                        newTask = null;
                        break;
                }
            }
            if (currentActivity != null) {// stop current activity
                // The stop time equals the new start, so there is no gap between the two
                // activities.
                currentActivity.stoptimestamp = timestamp;

                if (currentActivity.task_id != null) {
                    stoppedTask = NemoApplication.dbHelper.getMASObject(currentActivity.task_id, Task.class);
                }

                if(stoppedTask != null) {
                    List<MASRegistration> createdRegs = new ArrayList<>();
                    // Hour registrations for the stopped activity are gathered in createdRegs; the
                    // returned id is kept for the too-long prompt.
                    hourRegistrationId = stoppedTask.createActivityHourRegistrations(currentActivity, createdRegs);
                    if(hourRegistrationId != null){
                        LogInstrumentation.i(TAG, "Hour record " + hourRegistrationId);
                    }

                    // Example: stopped task T is Started and the new task is U, so T gets the
                    // caller's new state if one was given, otherwise Interrupted.
                    if ((newTask == null || !newTask._id.equals(stoppedTask._id)) && (stoppedTask.currentState().code.internalcode.equals("Started") || stoppedTask.currentState().code.internalcode.equals("Travel"))) { // stopped task is started or travelling and is not the new task
                        if (currentTaskNewState != null) { // save changed task with finish state represented by currentTaskNewState
                            createdRegs.add(currentTaskNewState);
                        } else { // default to interrupted
                            stoppedTask.setState(context, "Interrupted", newActivity.location, createdRegs);
                        }
                    }
                    if (!createdRegs.isEmpty()) {
                        // Registrations are saved in one call, and only when at least one was
                        // produced.
                        NemoApplication.dbHelper.saveRegistrations(createdRegs, stoppedTask);
                    }
                }
                LogInstrumentation.i(TAG, "Stop activity " + currentActivity);
                // Saved with its stop time set, after its hour registrations were created.
                NemoApplication.dbHelper.saveActivity(currentActivity); // persist ended activity


                if(finishedTaskstate && stoppedTask != null) { //delete the tempstatus
                    stoppedTask.deleteTempStatus();
                }
            }
            if(newTask != null){
                // For interrupting codes newTask was cleared above, so the link made there is
                // kept.
                newActivity.task_id = newTask.getId();
            }

            LogInstrumentation.i(TAG, "Start activity " + newActivity);
            NemoApplication.dbHelper.saveActivity(newActivity); // persist the new activity
        }

        // Runs even when the same activity continued and nothing was saved.
        NemoApplication.dbHelper.taskChanged(context);

        if(context != null) {
            context.logLocations(newActivity);
        }

        if(context != null) {
            // Location logging and the manual sync need a context, so they are skipped without
            // one.
            SyncWorker.startWorkerManual(context.getApplicationContext());
        }

        if(callbackFunction != null){
            // Exceptions from the callback are printed and swallowed, so the too-long check still
            // runs.
            try {
                callbackFunction.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Example: a 480-minute limit and a 9-hour activity give 32,400,000 > 28,800,000. With an
        // hour record and no finishing state, the prompt is shown.
        if(context != null && stoppedTask != null && !finishedTaskstate && hourRegistrationId != null && maxActivityMilliSec > 0 && duration.getTime() > maxActivityMilliSec) {
            changeTooManyHours(context, stoppedTask, hourRegistrationId);
        }
    }

    /**
     * Shows a confirm dialog. Only a click on the view with id okButton opens the hour edit screen
     * for this task and hour record.
     */
    public static void changeTooManyHours(MainActivity context, Task task, UUID hourRegistrationId){
        View.OnClickListener clickListener = pView -> {
            int clickedId = pView.getId();
            if(clickedId == R.id.okButton){
                context.showFragment(HourEditFragment.newInstance(task.getId(),  hourRegistrationId));
            }
        };

        Dialogs.Confirm(context,
                Translation.Translate(context, R.string.confirm),
                Translation.Translate(context, R.string.confirm_activity_too_long),
                Translation.Translate(context, R.string.no),
                Translation.Translate(context, R.string.yes),
                clickListener
        );
    }

    /**
     * A deleted activity is removed by id; otherwise all 13 columns are upserted in the order
     * bindStatement binds them.
     */
    @Override
    public String getQuery() {
        if (isDeleted()) {
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
        } else {
            return "Insert or Replace into " + getTable() + " (_id, codedescription, codeinternalcode, codeexternalcode, codeisbillable, codeiswork, starttimestamp, stoptimestamp, taskid, indirecthourexternalcode, indirecthourdescription, _dirty, location) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        }
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement statement) {
        // The delete statement has only the id placeholder, so nothing else is bound.
        if (isDeleted()) {
            statement.bindString(1, _id.toString());
        } else {
            statement.bindString(1, _id.toString());
            statement.bindString(2, code.description);
            statement.bindString(3, code.internalcode);
            statement.bindString(4, code.externalcode);
            statement.bindLong(5, code.isbillable ? 1L : 0L);
            statement.bindLong(6, code.iswork ? 1L : 0L);
            // Null times are stored as 0; getInstance turns a 0 stop time back into null.
            statement.bindLong(7, (starttimestamp == null) ? 0L : starttimestamp.getTime());
            statement.bindLong(8, (stoptimestamp == null) ? 0L : stoptimestamp.getTime());
            // Empty strings stand for no task or no indirect code; getInstance treats them as
            // absent.
            statement.bindString(9, (task_id == null) ? "" : task_id.toString());
            statement.bindString(10, (indirecthourcode == null) ? "" : indirecthourcode.externalcode);
            statement.bindString(11, (indirecthourcode == null) ? "" : indirecthourcode.description);
            statement.bindLong(12, (isDirty()) ? 1L : 0L);
            statement.bindString(13, (location != null) ? location.toString() : "");
        }
        return statement;
    }

    public void setIndirecthourcode(CodeType indirecthourcode) {
        this.indirecthourcode = indirecthourcode;
    }

    public static String getTable() {
        return "activity";
    }

    public static String getSyncPath() {
        return "activity";
    }

    /**
     * False when there is no code.
     */
    public boolean isHourable()
    {
        return code != null && code.isHourable();
    }

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MAS");
    }
}
