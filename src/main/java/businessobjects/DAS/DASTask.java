/*
 * Flattens a task's list of DAS registrations into single lists (materials, hours, comments,
 * solutions, diagnoses, action states and answers, forms, images), derives its current and
 * finished state, and stores the task as a history row. Most getters walk every registration in
 * list order and concatenate its sub-list, so a null registrations list yields an empty result.
 * currentState caches its pick in mCurrentState. bindStatement relies on that state and on
 * getCustomerDetails to fill the index columns in getQuery's parameter order. getInstance turns
 * the serialized object column back into a task.
 */
package businessobjects.DAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.MAS.Allocation;
import businessobjects.MAS.CustomerDetails;
import businessobjects.MAS.Installation;
import businessobjects.MAS.Ledo;
import businessobjects.MAS.MasActionType;
import businessobjects.MAS.Task;
import businessobjects.Registration.ActionAnswerRegistration;
import businessobjects.Registration.ActionStateRegistration;
import businessobjects.Registration.ArticleRegistration;
import businessobjects.Registration.CommentRegistration;
import businessobjects.Registration.DASHourRegistration;
import businessobjects.Registration.DASStateRegistration;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Registration.HourRegistration;
import businessobjects.Registration.ImageRegistration;
import businessobjects.Registration.LedoRegistration;
import businessobjects.Registration.SolutionRegistration;
import businessobjects.TaskBase;
import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DASTask extends TaskBase {


    public static final String INSTALLATION="installation";
    public static final String ARCHIVE="archive";
    public static final String ARCHIVEVERIFIEDHOURS="archiveverifiedhours";
    public static final String WORKORDER="workorder";
    public static final String CUSTOMER="customer";
    public static final String PROJECT="project";
    public static final String ADDRESS="address";

    /**
     * Source for every aggregate getter below; may be null, as on a task built by
     * DasFromMasTimesheet.
     */
    public List<DASRegistration> registrations;


    private static final long serialVersionUID = 4676233768220631287L;

    public List<DASRegistration> getRegistrations() {
        return registrations;
    }



    /**
     * Uses the customer of the first registration whose customer has a null installations list.
     * Customers that carry installations are passed over, and if no registration qualifies the
     * base class supplies the details.
     */
    @Override
    public CustomerDetails getCustomerDetails()
    {
        if(registrations!=null)
        {
            for (DASRegistration reg: registrations ) {
                if(reg.customer!=null)
                {
                    if(reg.customer.installations==null)
                        return new CustomerDetails(reg.customer);
                }
            }
        }
        return super.getCustomerDetails();

    }

    /**
     * Null registrations are skipped; each remaining one must have a non-null materials list for
     * addAll.
     */
    public List<ArticleRegistration> getMaterials() {
        List<ArticleRegistration> ret = new ArrayList<>();
        if(registrations!=null)
        {
            for (DASRegistration reg : registrations) {
                if(reg!=null)
                {

                    ret.addAll(reg.materials);
                }

            }
        }

        return ret;
    }

    /**
     * Wraps each hour with its registration's externalmobileuserid and user so the merged list
     * still shows who booked it.
     */
    public List<DASHourRegistration> getHours() {
        List<DASHourRegistration> ret = new ArrayList<>();
        if(registrations!=null)
        {
            for (DASRegistration reg : registrations) {
                if(reg!=null)
                {
                    for (HourRegistration hour : reg.hours) {
                        ret.add(new DASHourRegistration(hour, reg.externalmobileuserid, reg.user ));

                    }
                }

            }
        }

        return ret;
    }

    public List<CommentRegistration> getComments() {
        List<CommentRegistration> ret = new ArrayList<>();
        if(registrations!=null)
        {
            for (DASRegistration reg : registrations) {
                if(reg!=null)
                {

                    ret.addAll(reg.comments);
                }

            }
        }

        return ret;
    }

    public List<SolutionRegistration>getSolutions() {
        List<SolutionRegistration> ret = new ArrayList<>();
        if(registrations!=null)
        {
            for (DASRegistration reg : registrations) {
                if(reg!=null)
                {

                    ret.addAll(reg.solutions);
                }

            }
        }

        return ret;
    }

    /**
     * Unlike materials or comments, a null ledosolutions list is tolerated here.
     */
    public List<LedoRegistration> getLedoRegistrations() {
        List<LedoRegistration> ret = new ArrayList<>();
        if(registrations!=null) {
            for (DASRegistration reg : registrations) {
                if(reg!=null && reg.ledosolutions != null) {
                    ret.addAll(reg.ledosolutions);
                }
            }
        }
        return ret;
    }

    /**
     * Keeps diagnoses whose ledo matches by ledoCompare; with checkCompletion true, a registration
     * with code set but quantity null is dropped, with false it is kept. A null ledo gives an
     * empty list.
     */
    public List<LedoRegistration> getLedoRegistrationsByLedo(Ledo ledo, boolean checkCompletion) {
        List<LedoRegistration> completeLedos = new ArrayList<>();
        List<LedoRegistration> ledoRegistrations = getLedoRegistrations();
        if(ledo != null && ledoRegistrations != null) {
            for(LedoRegistration registration : ledoRegistrations) {
                if(registration.ledo != null && registration.ledo.ledoCompare(ledo))
                    if(!checkCompletion || registration.code != null && registration.quantity != null)
                        completeLedos.add(registration);
            }
        }

        return completeLedos;
    }

    /**
     * Distinct ledos in first-seen order, where duplicates are judged by notInLedoList; diagnoses
     * with no ledo are ignored.
     */
    public List<Ledo> getLedos() {
        List<Ledo> distinctLedos = new ArrayList<>();
        List<LedoRegistration> ledoDiagnosis = getLedoRegistrations();
        if(ledoDiagnosis != null)
            for (LedoRegistration diagnosis : ledoDiagnosis)
                if(diagnosis.ledo != null && notInLedoList(distinctLedos, diagnosis.ledo))
                    distinctLedos.add(diagnosis.ledo);
        return distinctLedos;
    }

    /**
     * Returns the first match in registration order, so an earlier registration wins over a later
     * one for the same action; null when none matches.
     */
    public ActionStateRegistration getActionState(MasActionType action) {
        List<ActionStateRegistration> actionStates = getActionStates();
        for (ActionStateRegistration state: actionStates) {
            if(state.externalactionid.equals(action.externalactionid))
            {
                return state;
            }
        }
        return null;

    }

    public List<ActionStateRegistration> getActionStates() {
        List<ActionStateRegistration> ret = new ArrayList<>();
        if(registrations!=null)
        {
            for (DASRegistration reg : registrations) {
                if(reg.actionstates!=null)
                {
                    ret.addAll(reg.actionstates);
                }

            }
        }
        return ret;

    }

    public List<ActionAnswerRegistration> getActionAnswerRegistrations() {
        List<ActionAnswerRegistration> ret = new ArrayList<>();
        if(registrations!=null)
        {
            for (DASRegistration reg : registrations) {
                if(reg.actionanswers!=null)
                {
                    ret.addAll(reg.actionanswers);
                }

            }
        }
        return ret;
    }

    /**
     * Same walk as the no-argument overload, but keeps only answers whose externalactionid equals
     * the action's.
     */
    public List<ActionAnswerRegistration> getActionAnswerRegistrations(MasActionType action)
    {
        List<ActionAnswerRegistration> ret = new ArrayList<>();
        if(registrations!=null)
        {
            for (DASRegistration reg : registrations) {
                if(reg.actionanswers!=null)
                {
                    for (ActionAnswerRegistration ans: reg.actionanswers) {
                        if(ans.externalactionid.equals(action.externalactionid))
                        {
                            ret.add(ans);
                        }
                    }
                }

            }
        }
        return ret;
    }



    /**
     * Set by currentState and never cleared here, so later changes to registrations do not change
     * the returned state.
     */
    private DASStateRegistration mCurrentState;
    /**
     * Drops forms named "Warehouses" but keeps forms with a null name; deleted forms are not
     * filtered, unlike the by-name lookup further down.
     */
    public List<FormsRegistration> getFormRegistrations()
    {
        List<FormsRegistration> ret = new ArrayList<>();
        if(this.registrations!=null)
        {
            for (DASRegistration reg: registrations) {
                if(reg.forms!=null)
                {
                    for (FormsRegistration form: reg.forms) {
                        if(form.name!=null)
                        {
                            if(!form.name.equals("Warehouses"))
                                ret.add(form);

                            continue;
                        }
                        ret.add(form);

                    }
                }

            }
        }
        return ret;
    }

    /**
     * Picks the state with the greatest timestamp across all registrations and stamps it with its
     * registration's user fields; strict ">" means the first of equal timestamps wins. Example:
     * A's state at 10:00 and B's at 11:00 gives B's state with B's user. With no states at all, a
     * "New" state is created and cached.
     */
    public DASStateRegistration currentState() {
        if(mCurrentState!=null)
        {
            return mCurrentState;
        }
        if(registrations!=null)
        {
            // Starting at the smallest long lets the first state always take the lead.
            long stateVal = Long.MIN_VALUE;
            for (DASRegistration reg: registrations) {
                for (DASStateRegistration state: reg.states) {
                    if(state.timestamp.getTime()>stateVal)
                    {
                        stateVal = state.timestamp.getTime();
                        mCurrentState = state;
                        mCurrentState.externalmobileuserid = reg.externalmobileuserid;
                        mCurrentState.user = reg.user;
                    }
                }
            }

        }
        if(mCurrentState==null)
            mCurrentState = new DASStateRegistration("New");
        return mCurrentState;
    }

    // Prefers the latest "Finished" state, falling back to the latest "Unfinished" one.
    public DASStateRegistration finishedState() {
        // States with no code or internalcode are skipped; every other visited state gets its
        // registration's user fields even if not chosen. Codes other than "Finished" and
        // "Unfinished" are ignored, and null is returned when neither appears.
        DASStateRegistration finishedState = null;

        if(this.registrations != null)
            for(DASRegistration reg : this.registrations)
                for (DASStateRegistration state: reg.states) {
                    if (state.code != null && state.code.internalcode != null) {
                        state.externalmobileuserid = reg.externalmobileuserid;
                        state.user = reg.user;
                        if(state.code.internalcode.equals("Finished")) {
                            // A Finished state wins if nothing is picked yet, the pick is
                            // Unfinished, or it is newer. Example: Unfinished at 12:00 then
                            // Finished at 09:00 gives the 09:00 Finished state.
                            if(finishedState == null ||
                                    finishedState.code.internalcode.equals("Unfinished") ||
                                    state.timestamp.getTime() > finishedState.timestamp.getTime()) {
                                finishedState = state;
                            }
                        } else if(state.code.internalcode.equals("Unfinished")
                                && (finishedState == null ||
                                    finishedState.code.internalcode.equals("Unfinished") &&
                                    state.timestamp.getTime() > finishedState.timestamp.getTime())) {
                            finishedState = state;
                        }
                    }
                }

        return finishedState;
    }


    /**
     * Returns the allocation only when the list exists and holds more than i entries, otherwise
     * null.
     */
    public Allocation getAllocation(int i){
        if(allocations!=null&&allocations.size()>i)
        {
            return allocations.get(i);
        }
        return null;
    }
    /**
     * Parameter indexes follow the column order in getQuery, and null text values are bound as "".
     * The state timestamp comes from currentState, which also fills its cache.
     */
    @Override
    public SQLiteStatement bindStatement(SQLiteStatement insertSQL) {
        insertSQL.bindString(1,getAlternativeId());
        insertSQL.bindString(2,taskid);
        insertSQL.bindString(3,workorderid);
        insertSQL.bindLong(4,currentState().timestamp.getTime());
        insertSQL.bindString(5,getProjectNumber()!=null?getProjectNumber():"");
        insertSQL.bindString(6,getCustomerExternalCode()!=null?getCustomerExternalCode():"");
        insertSQL.bindString(7,getAddressForHistory()!=null?getAddressForHistory():"");
        // If the installation resolves within the customer details to one with a parent, the
        // parent code is stored in the installation column instead.
        String install = getInstallationExternalCode()!=null?getInstallationExternalCode():"";
        if(getInstallationExternalCode()!=null&&getCustomerDetails()!=null)
        {
            Installation installation = getCustomerDetails().getInstallationByExternalCode(install);
            if(installation!=null&&installation.parent!=null)
                install = installation.parent;
        }
        insertSQL.bindString(8,install);
        // The whole task is stored as a blob, which getInstance deserializes.
        insertSQL.bindBlob(9,Utils.getSerializedObject(this));
        return insertSQL;
    }

    @Override
    public String getQuery() {
        // "Insert or Replace" replaces a row that conflicts on a unique constraint instead of
        // failing.
        return "Insert or Replace into "+getTable()+" (_id, taskid, workorderid, statetimestamp, project, customer, address, installation, object) values(?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    public static String getSyncPath() {
        return "task";
    }

    public static Type getTypeForList() {
        return new TypeToken<List<DASTask>>() {}.getType();
    }


    /**
     * The object column must hold the blob written by bindStatement.
     */
    public static DASTask getInstance(Cursor c) {
        byte[]blob = NemoDbAdapter.getFieldBlob(c,"object");


        return (DASTask)Utils.readSerializedObject(blob);
    }

    public String getAlternativeId() {
        // Example: workorderid "W1" and taskid "T7" give "W1-T7"; a null id is formatted as the
        // text "null".
        return String.format("%s-%s",workorderid,taskid);
    }

    public static String getTable() {
        return "historytask";
    }

    /**
     * Prefers street and city joined by a space, then the customer name, then details'
     * description1; never returns null.
     */
    public String getDescription() {
        String text = "";
        if(getCustomerDetails()!=null) {
            if (getCustomerDetails().getAddress() != null)
                text = Utils.join(" ", getCustomerDetails().getAddress().getStreetAddress(), getCustomerDetails().getAddress().getCity());

            if (text == null || text.isEmpty())
                text = getCustomerDetails().getName();
        }

        if((text == null || text.isEmpty()) && getDetails() != null && getDetails().getDescription1() != null)
            text = getDetails().getDescription1();

        return (text != null) ? text : "";
    }

    /**
     * Copies only details, ids and taskclass, and shares the same details object. registrations
     * stay null, so the aggregate getters return empty lists and currentState returns "New".
     */
    public static DASTask DasFromMasTimesheet(Task task)
    {
        DASTask sTask = new DASTask();

        sTask.details = task.details;

        sTask.workorderid = task.workorderid;
        sTask.taskid = task.taskid;
        sTask.taskclass = task.taskclass;

        return sTask;
    }

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("DAS");
    }

    /**
     * Null registrations and null image lists are both skipped.
     */
    public List<ImageRegistration> getImages() {
        List<ImageRegistration> ret = new ArrayList<>();
        if(registrations!=null)
        {
            for (DASRegistration reg : registrations) {
                if(reg!=null)
                {
                    if(reg.images!=null)
                    ret.addAll(reg.images);
                }

            }
        }

        return ret;
    }

    /**
     * Returns the first form with exactly this name that is not deleted; a deleted match is
     * skipped and the search goes on, and null is returned if nothing fits.
     */
    public FormsRegistration getFormRegistrations(String name)
    {
        if(this.registrations!=null){
            for( DASRegistration reg: registrations)
            {
                if(reg!=null&&reg.forms!=null)
                {
                    for (FormsRegistration form: reg.forms) {
                        if(form.name!=null&&form.name.equals(name))
                        {
                            if(!form._deleted)
                            return form;
                        }
                    }
                }
            }
        }
        return null;
    }
}
