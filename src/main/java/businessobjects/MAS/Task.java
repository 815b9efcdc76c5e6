/*
 * Represents one field-service task: it is rebuilt from a database row, holds per-user
 * registrations (states, hours, materials, forms, SLA states, answers and more), and binds itself
 * back into an insert-or-replace statement. The task's state is not a field of its own.
 * currentState() derives it from the state registrations, and isStartAllowed, isTaskStarted,
 * isTaskFinished and bindStatement all read that derived value. Starting goes through startTask,
 * which may stop at a mandatory-form, SLA-reason, warehouse or confirmation dialog before
 * MASActivity.startActivity runs; doStart sets each task its query returns to Interrupted and
 * records Started or Travel for this one. finishTask finishes bundled tasks, then either switches
 * the current activity to Idle or saves the finish registration directly. SLA deadline times are
 * the caller timestamp plus the deadline's time limit plus the minutes spent in Waiting.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.view.View;

import businessobjects.DAS.WorkOrderTasks;
import businessobjects.DMS.DmsDocument;
import businessobjects.Exclude;
import businessobjects.GetLocationListener;
import businessobjects.LinkedCaseInsensitiveMap;
import businessobjects.MDS.Activitycode;
import businessobjects.MDS.ArticleClass;
import businessobjects.MDS.Labourcode;
import businessobjects.MDS.Reasoncode;
import businessobjects.MDS.ReasoncodeSLAUnfinished;
import businessobjects.MDS.SLAStatuscode;
import businessobjects.MDS.Translation;
import businessobjects.Marlin.MarlinProgress;
import businessobjects.Preferences;
import businessobjects.Registration.ActionAnswerRegistration;
import businessobjects.Registration.ActionStateRegistration;
import businessobjects.Registration.ArticleRegistration;
import businessobjects.Registration.CauseRegistration;
import businessobjects.Registration.CommentRegistration;
import businessobjects.Registration.CostsChargedToRegistration;
import businessobjects.Registration.CustomerRegistration;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Registration.HourRegistration;
import businessobjects.Registration.ImageRegistration;
import businessobjects.Registration.LedoRegistration;
import businessobjects.Registration.MASRegistration;
import businessobjects.Registration.SLARegistration;
import businessobjects.Registration.SolutionRegistration;
import businessobjects.Registration.StateRegistration;
import businessobjects.TaskBase;
import businessobjects.Time;
import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.dialogs.TaskApprovalProgressDialog;
import com.mivalin.nemofive.fragments.FormEditFragment;

import helpers.Predicate;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Builds on TaskBase, whose details, actions, forms, allocations, ledolist, sla and id, dirty and
 * deleted flags are read and written throughout this class.
 */
public class Task extends TaskBase {
	private static final long serialVersionUID = 4047663622484108598L;
	private static final String TAG = Task.class.getSimpleName();

	/**
	 * Each entry pairs a form name with the state it guards; an entry whose state is null is
	 * treated as guarding "Finished" by getUnAnsweredMandatoryForms and isMandatoryForm.
	 */
	public List<MandatoryForm> mandatoryforms;
	/**
	 * isStartAllowed reads teamleader to decide who may start, and createActivityHourRegistrations
	 * adds hour registrations for the members flagged mustuse.
	 */
	public PlannedTeam plannedteam;
	public MASTaskTypecode tasktypecode;
	@Exclude public boolean _notification;
	@Exclude public final Boolean mobilecreated = true;
	@Exclude public int plannedmaterialamount;
	@Exclude public int plannedequipmentamount;
	@Exclude public String workorderhistory;
    /**
     * Bound as statement parameter 33 only when it is not null.
     */
    @Exclude public Date userAllocation;
	/**
	 * Loaded lazily by workorderid in getProgress and then kept for the life of this instance.
	 */
	@Exclude private MarlinProgress progress;
	/**
	 * Null until deferredSignature() first asks the database, after which the cached answer is
	 * reused.
	 */
	@Exclude private Boolean deferredSignature;
	/**
	 * Keyed by username without regard to case; getRegistrations() creates and returns only the
	 * entry for Utils.username, so each user sees their own registration set.
	 */
	@Exclude public LinkedCaseInsensitiveMap<Registration> registrations;

    /**
     * Deserializes the task from the "object" blob, then overlays the "changedappointment" JSON
     * column, so an appointment changed and saved through setAppointment takes precedence over the
     * one inside the blob.
     */
    public static Task getInstance(Cursor curLdo) {
        Task item = (Task) Utils.readSerializedObject(NemoDbAdapter.getFieldBlob(curLdo, "object"));

        String appointmentBundle = NemoDbAdapter.getFieldString(curLdo, "changedappointment");

        if (appointmentBundle != null) {
            item.getDetails().appointment = Utils.getGson(true).fromJson(appointmentBundle, Appointment.class);
        }

        // A customer registration without installations replaces the customer details and returns
        // early, which skips the stored MASCustomer merge below.
        if (item.details.customer != null) {
            if (item.getCustomerRegistration() != null) {
                if (item.getCustomerRegistration().installations == null) {
                    item.details.customer.details = new CustomerDetails(item.getCustomerRegistration());
                    return item;
                }
            }

            // Only customers with an external code are merged with the MASCustomer row saved for
            // this task id.
            if (item.details.customer.details.externalcode != null) {
                MASCustomer customer = NemoApplication.dbHelper.getMASCustomerByTaskId(item.getId());

                if (customer != null) {
                    item.details.customer.details.MergeWith(customer);
                }
            }
        }

        return item;
    }

    /**
     * A new task gets a random id that also serves as its taskid and workorderid, so it forms its
     * own work order; it is dirty from the start, has class "Service" and holds one allocation for
     * the given user-created date.
     */
    public Task(Date usercreated) {
        this._id = UUID.randomUUID();
        this._dirty = true;
        this.taskid = this._id.toString();
        this.workorderid = this._id.toString();
        this.details = new TaskDetails();
        this.taskclass = "Service";
        this.createAllocation(usercreated);
    }

    /**
     * Creates a further task inside an existing work order: new random id and taskid, the same
     * workorderid and region, and the details, actions and forms obtained from the given work
     * order.
     */
    public Task(Task workorder, Date usercreated) {
        this._id = UUID.randomUUID();
        this._dirty = true;

        this.taskid = this._id.toString();
        this.workorderid = workorder.workorderid;
        this.details = workorder.getDetails();
        this.actions = workorder.getActions();
        this.forms = workorder.getForms();
        this.region = workorder.region;

        // The appointment, documents, free content (task and customer) and duration are cleared on
        // the details taken over, so the new task starts without them.
        this.details.appointment = null;
        this.details.setDocuments(null);
        this.details.setFreecontent(null);

        if (this.details.customer != null) {
        	if (this.details.customer.details != null) {
        		this.details.customer.details.setFreecontent(null);
        	}
        }

        this.details.duration = null;

        this.taskclass = workorder.getTaskClass();
        this.createAllocation(usercreated);
    }

    /**
     * When this user has a customer registration, details built from it take precedence over the
     * customer details held in TaskBase.
     */
    @Override
    public CustomerDetails getCustomerDetails() {
        if (getCustomerRegistration() != null) return new CustomerDetails(this.getRegistrations().customer);

		return super.getCustomerDetails();
	}

	/**
	 * Picks the first non-empty value among street plus city, the customer name and description1,
	 * and returns "" when none applies. For example, a customer with no address and the name
	 * "Shop" gives "Shop", even when description1 is set.
	 */
	public String getDescription() {
		String description = "";
		String address = "";
		String name = "";

		if (this.getCustomerDetails() != null) {
			address = "";
			if (this.getCustomerDetails().getAddress() != null) {
				address = Utils.join(" ", this.getCustomerDetails().getAddress().getStreetAddress(), this.getCustomerDetails().getAddress().getCity());
			}

			// The customer name is only looked up when no address text was built, so an address
			// always wins over the name.
			if (address == null || address.isEmpty()) {
				name = this.getCustomerDetails().getName();
			}
		}

		if (address != null && !address.isEmpty())
			description = address;
		else if (name != null && !name.isEmpty())
			description = name;
		else if (this.getDetails() != null && this.getDetails().getDescription1() != null)
			description = this.getDetails().getDescription1();

		if (description != null) {
			return description;
		}

		return "";
	}
	
	/**
	 * Replaces any existing allocations with a single new one.
	 */
	private void createAllocation(Date usercreated) {
        this.allocations = new ArrayList<Allocation>();
		Allocation allocation = new Allocation(usercreated);
        this.allocations.add(allocation);
	}
	
	/**
	 * Walks the state registrations in list order. A later timestamp replaces the current pick,
	 * and an equal or earlier one is skipped, unless it is Finished or Unfinished: such an entry
	 * is taken regardless and ends the loop. Example: [Started@10, Finished@5, Travel@20] gives
	 * Finished, because Started is picked first, Finished is then taken despite its earlier time,
	 * and the loop stops before Travel. Deleted or dirty flags are not consulted.
	 */
	public StateRegistration currentState() {
		StateRegistration latest = null;
		long timestamp = Long.MIN_VALUE;
		
		for (StateRegistration state : this.getRegistrations().getStates()) {
			if (state.timestamp.getTime() <= timestamp && !state.code.internalcode.equals("Finished") && !state.code.internalcode.equals("Unfinished")) {
				continue;
			}
			
			timestamp = state.timestamp.getTime();
			latest = state;
			
			if (state.code.internalcode.equals("Finished") || state.code.internalcode.equals("Unfinished")) { 
				break;
			}
		}
		
		if (latest != null) {
            return latest;
        }
		
		// With no state registrations at all, the task reads as Available at the current time;
		// this object is not added to the list.
		return new StateRegistration("Available", Time.now());
	}

    /**
     * Sorts the states list with its natural order and returns the timestamp of the first "New"
     * entry (case ignored), or the current time when there is none; bindStatement uses it for
     * column 31 when no caller timestamp exists.
     */
    public Date statusNew() {
        List<StateRegistration> objects = this.getRegistrations().getStates();
        Collections.sort(objects);

        for(StateRegistration sr : objects) {
            if (sr.code.internalcode.equalsIgnoreCase("New")) {
                return sr.timestamp;
            }
        }

        return Time.now();
    }

    public boolean isTaskStarted() {
        return isTaskStarted(false);
    }

    /**
     * For a Timesheet task, started means the current activity belongs to this task and has the
     * code Labour. For other classes it means the current state is Started and, unless formsOnly
     * is true, no mandatory form for "Started" is still unanswered.
     */
    public boolean isTaskStarted(boolean formsOnly) {
        if (this.getTaskClass().equals("Timesheet")) {
            MASActivity activity = NemoApplication.dbHelper.getCurrentActivity();
            if (activity != null && activity.task_id != null && activity.task_id.equals(_id) && activity.code.internalcode.equals("Labour"))
                return true;

            return false;
        }

		FormRoot mandatoryform = null;
        if (formsOnly == false)
		    mandatoryform = this.getUnAnsweredMandatoryForms("Started");
		return this.currentState().code.internalcode.equals("Started") && mandatoryform == null;
	}

    /**
     * Only Timesheet tasks use activitycode, by comparing it to the current activity of this task;
     * other classes ignore it and check whether the current state is Travel.
     */
    public boolean isTaskTravel(String activitycode) {
        if (this.getTaskClass().equals("Timesheet")) {
            MASActivity activity = NemoApplication.dbHelper.getCurrentActivity();
            if (activity != null && activity.task_id != null && activity.task_id.equals(_id) && activity.code.internalcode.equals(activitycode))
                return true;

            return false;
        }

        return this.currentState().code.internalcode.equals("Travel");
    }

    public boolean isTaskInterrupted() {
        return this.currentState().code.internalcode.equals("Interrupted");
    }

    public boolean isTaskFinished() {
		return this.currentState().code.internalcode.equals("Finished") || this.currentState().code.internalcode.equals("Unfinished");
	}

    /**
     * Returns the first Finished or Unfinished registration that is dirty or deleted;
     * registrations that are neither are skipped, as are all other state codes.
     */
    public StateRegistration getFinishedState() {
        for (StateRegistration reg : this.getRegistrations().getStates()) {
			if ((!reg.isDirty() && !reg.isDeleted()) || (!reg.code.internalcode.equals("Finished") && !reg.code.internalcode.equals("Unfinished"))) {
                continue;
            }

            return reg;
        }

        return null;
	}

    /**
     * Creates the map and this user's Registration on first use, so the result is never null;
     * every registration accessor in this class goes through here.
     */
    public Registration getRegistrations() {
		if (registrations == null) {
			registrations = new LinkedCaseInsensitiveMap<Registration>();
		}

		if (!registrations.containsKey(Utils.username)) {
			registrations.put(Utils.username, new Registration());
		}

		return registrations.get(Utils.username);
    }

	public void setState(MainActivity context, String state, Location l) {
		setState(context, state, l, null);
	}

	/**
	 * Does nothing when state is null or equals the current state's internal code. Timesheet tasks
	 * record no state registration. When a list is passed, the new registration is appended for
	 * the caller to save in one batch; otherwise it is saved at once. Moving to Interrupted with a
	 * context also opens the approval progress dialog.
	 */
	public void setState(MainActivity context, String state, Location l, List<MASRegistration> registrations) {
		if (this.currentState().code.internalcode.equals(state) || state == null) return;

		LogInstrumentation.i(TAG,"Set new state " + state);

        if (!getTaskClass().equals("Timesheet")) {
            StateRegistration sr = new StateRegistration(state, Time.now(), l);

            if (registrations == null) NemoApplication.dbHelper.saveRegistration(sr, _id);
            else registrations.add(sr);
        }

		if (state.equals("Interrupted") && context != null)
		{
			TaskApprovalProgressDialog.startApproval(context, this);
		}
	}

    public List<ArticleRegistration> getArticleRegistrations() { return this.getRegistrations().getMaterials();	}
    public List<SLARegistration> getSLAStates() { return this.getRegistrations().getSLAStates();	}
    public List<FormsRegistration> getFormRegistrations() { return this.getRegistrations().getForms(); }
    public List<HourRegistration> getHours() { return this.getRegistrations().getHours(); }
    public List<CommentRegistration> getComments() { return this.getRegistrations().getComments(); }
    public List<SolutionRegistration> getSolutions() { return this.getRegistrations().getSolutions(); }
    public List<ActionStateRegistration> getActionStates() { return this.getRegistrations().getActionStates(); }
    public List<ActionAnswerRegistration> getActionAnswers() { return this.getRegistrations().getActionAnswers();	}
    public List<ImageRegistration> getImages() { return this.getRegistrations().getImages(); }
    public CustomerRegistration getCustomerRegistration() { return this.getRegistrations().customer; }
    public CauseRegistration getCauseRegistration() { return this.getRegistrations().cause; }
    public CostsChargedToRegistration getCostsChargedToRegistration() { return this.getRegistrations().costschargedto; }

    /**
     * Returns this user's non-deleted answers for the action's external id, and copies each
     * matching element's actionelementinfo onto the answer objects themselves, so the answers in
     * the registration list are changed too.
     */
    public List<ActionAnswerRegistration> getActionAnswerRegistrations(MasActionType action) {
        Registration r = this.getRegistrations();
        List<ActionAnswerRegistration> registrations = new ArrayList<ActionAnswerRegistration>();
        for (ActionAnswerRegistration a : r.getActionAnswers()) {
            if (a.externalactionid.equals(action.externalactionid) && !a._deleted) {
                for (MasActionElementType ae : action.getActionElements())  {
                    if (a.externalactionelementid != null && a.externalactionelementid.equals(ae.externalactionelementid))
                        a.actionelementinfo = ae.actionelementinfo;
                }
                registrations.add(a);
            }
        }

        return registrations;
    }

    /**
     * Narrows getActionAnswerRegistrations to the answers whose isAnswered() is true.
     */
    public List<ActionAnswerRegistration> getAnsweredActionAnswerRegistrations(MasActionType action) {
        List<ActionAnswerRegistration> registrations = getActionAnswerRegistrations(action);
        List<ActionAnswerRegistration> answered = new ArrayList<>();

        for (ActionAnswerRegistration a : registrations) {
            if (a.isAnswered()) answered.add(a);
        }

        return answered;
    }

    /**
     * Narrows getActionAnswerRegistrations to the answers whose isAnswered() is false.
     */
    public List<ActionAnswerRegistration> getUnAnsweredActionAnswerRegistrations(MasActionType action) {
        List<ActionAnswerRegistration> registrations = getActionAnswerRegistrations(action);
        List<ActionAnswerRegistration> answered = new ArrayList<>();

        for (ActionAnswerRegistration a : registrations) {
            if (!a.isAnswered()) answered.add(a);
        }

        return answered;
    }

    /**
     * Marks the registration dirty with zero errors, then routes it by the sync path of its
     * runtime class. List types replace an entry with the same _id or are appended. Customer,
     * cause and costs-charged-to replace the single value. A sync path not listed here adds
     * nothing. The casts rely on the sync path matching the class.
     */
    public <T extends MASRegistration> void addRegistration(T r) {
        Registration allRegistrations = this.getRegistrations();

        r.setDirty(true);
        r._errors = 0;

        String syncPath = Utils.getSyncPath(r.getClass());

        switch (syncPath) {
            case "actionstates" :
                this.addRegistrationApproved(r);
                this.addRegistrationToList(allRegistrations.getActionStates(), (ActionStateRegistration) r);
                break;
            case "images" :
                this.addRegistrationApproved(r);
                this.addRegistrationToList(allRegistrations.getImages(), (ImageRegistration) r);
                break;
            case "solutions" :
                this.addRegistrationApproved(r);
                this.addRegistrationToList(allRegistrations.getSolutions(), (SolutionRegistration) r);
                break;
            case "actionanswers" :
                this.addRegistrationApproved(r);
                this.addRegistrationToList(allRegistrations.getActionAnswers(), (ActionAnswerRegistration) r);
                break;
            // SLA states and states are added without an approval, unlike the other list types.
            case "slastates" :
                this.addRegistrationToList(allRegistrations.getSLAStates(), (SLARegistration) r);
                break;
            case "customer" :
                allRegistrations.setCustomer((CustomerRegistration) r);
                break;
            case "cause" :
                allRegistrations.setCause((CauseRegistration) r);
                break;
            case "costschargedto" :
                allRegistrations.setCostsChargedTo((CostsChargedToRegistration) r);
                break;
            case "hours" :
                this.addRegistrationApproved(r);
                this.addRegistrationToList(allRegistrations.getHours(), (HourRegistration) r);
                break;
            case "materials" :
                this.addRegistrationApproved(r);
                this.addRegistrationToList(allRegistrations.getMaterials(), (ArticleRegistration) r);
                break;
            case "forms" :
                this.addRegistrationApproved(r);
                this.addRegistrationToList(allRegistrations.getForms(), (FormsRegistration) r);
                break;
            case "states" :
                this.addRegistrationToList(allRegistrations.getStates(), (StateRegistration) r);
                break;
            case "comments" :
                this.addRegistrationApproved(r);
                this.addRegistrationToList(allRegistrations.getComments(), (CommentRegistration) r);
                break;
            case "ledosolution" :
                this.addRegistrationApproved(r);
                this.addRegistrationToList(allRegistrations.getLedoSolutions(), (LedoRegistration) r);
                break;
        }
	}

    /**
     * Only Timesheet and Project tasks get an empty Approval attached, and only when none is
     * present; getUnApprovedRegistrationCount counts registrations only for these same two
     * classes.
     */
    private <T extends MASRegistration> void addRegistrationApproved(T element) {
        if (this.getTaskClass().equals("Timesheet") || this.getTaskClass().equals("Project")) {
            if (element.approval == null) {
                element.approval = new Approval();
            }
        }
    }

    /**
     * Upserts by _id: the first entry with the same id is replaced in place, otherwise the object
     * is appended; a null list is left alone.
     */
    private <T extends MASRegistration> void addRegistrationToList(List<T> list, T obj) {
        if (list != null) {
            for (T element : list) {
                if (element._id.equals(obj._id) && list.contains(element)) {
                    list.set(list.indexOf(element), obj);
                    return;
                }
            }

            list.add(obj);
        }
    }

    /**
     * Deletes by marking the matching registrations deleted and dirty rather than removing them,
     * so they stay in the lists; there is no case for "customer" or "slastates", so those are left
     * unchanged.
     */
    public <T extends MAS.IMASObject> void deleteRegistration(T element) {
        Registration allRegistrations = this.getRegistrations();
        String syncPath = Utils.getSyncPath(element.getClass());

        switch (syncPath) {
            case "actionstates" :
                removeRegistrationFromList(allRegistrations.actionstates, element.getId());
                break;
            case "images" :
                removeRegistrationFromList(allRegistrations.images, element.getId());
                break;
            case "solutions" :
                removeRegistrationFromList(allRegistrations.solutions, element.getId());
                break;
            case "actionanswers" :
                removeRegistrationFromList(allRegistrations.actionanswers, element.getId());
                break;
            case "costschargedto" :
                if (allRegistrations.costschargedto != null) {
                    allRegistrations.costschargedto.setDeleted(true);
                    allRegistrations.costschargedto.setDirty(true);
                }
                break;
            case "cause" :
                if (allRegistrations.cause != null) {
                    allRegistrations.cause.setDeleted(true);
                    allRegistrations.cause.setDirty(true);
                }
                break;
            case "hours" :
                removeRegistrationFromList(allRegistrations.hours, element.getId());
                break;
            case "materials" :
                removeRegistrationFromList(allRegistrations.materials, element.getId());
                break;
            case "forms" :
                removeRegistrationFromList(allRegistrations.forms, element.getId());
                break;
            case "states" :
                removeRegistrationFromList(allRegistrations.getStates(), element.getId());
                break;
            case "comments" :
                removeRegistrationFromList(allRegistrations.comments, element.getId());
                break;
            case "ledosolution" :
                removeRegistrationFromList(allRegistrations.ledosolutions, element.getId());
                break;
        }
    }

    /**
     * Every entry with the given id is flagged, not only the first.
     */
    private <T extends MASRegistration> void removeRegistrationFromList(List<T> list, UUID id) {
        for (int i=0;i<list.size();i++) {
            if (list.get(i)._id.equals(id)) {
                list.get(i).setDeleted(true);
                list.get(i).setDirty(true);
            }
        }
    }

	/**
	 * Interrupts each task returned by the Started/Travel query for these ids, then records
	 * Started or Travel for this task. firstStart is taken before setState, because recording
	 * Started would make it false.
	 */
	void doStart(MainActivity context, MASActivity activity, UUID newTaskId) {
        UUID[] taskIds = newTaskId == null ? new UUID[] { this.getId() } : new UUID[] { this.getId(), newTaskId };
		Cursor cursor = NemoApplication.dbHelper.fetchAllTasksByStatus(taskIds, NemoApplication.getSettings().indirectTimesheetTypeCode(),
				new String[] { "object", "changedappointment" }, null, "Started", "Travel");

        boolean firstStart = this.firstStart();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (! cursor.isAfterLast()) {
                        Task task = Task.getInstance(cursor);

                        // Each row is rebuilt through getInstance so the Interrupted registration
                        // is saved against that task's own id.
                        task.setState(context, "Interrupted", activity.location);

                        cursor.moveToNext();
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
		
		// Timesheet tasks stop after the interruptions and record no state of their own.
		if (!this.getTaskClass().equals("Timesheet")) {
			LogInstrumentation.i(TAG,"Start task with activity " + activity);
		
			// Administration and Labour activities start the task; any other activity code means
			// travelling.
			if (activity.code.internalcode.equals("Administration") || activity.code.internalcode.equals("Labour")) {
                // Only on the first start are must-use planned materials (when that setting is on)
                // and one registration per ledo saved, together in one batch, so restarting after
                // an interruption does not register them again.
                if (firstStart) {
					List<MASRegistration> registrations = new ArrayList<MASRegistration>();

					if (NemoApplication.getSettings().isPlannedMaterialsEnabled()) {
                        registrations.addAll(registerMustUseMaterials());
                    }

					List<LedoRegistration> ledoRegistrations = this.createLedoRegistrations();
					registrations.addAll(ledoRegistrations);

                    if (registrations != null && registrations.isEmpty() == false) {
                        NemoApplication.dbHelper.saveRegistrations(registrations, _id);
                    }
				}

				setState(context, "Started", activity.location);

				if (context != null && NemoApplication.getSettings().afterTaskStartAlert()) {
					Dialogs.Alert(context, Translation.Translate(context, R.string.warning), Translation.Translate(context, R.string.after_task_start_alert),
							Translation.Translate(context, R.string.ok), null);
				}
			}
			else {
				setState(context, "Travel", activity.location);
			}
		}
	}

    /**
     * Registers each planned material that has no matching registration yet, when planned
     * materials are enabled, and saves them against this task in one call.
     */
    public void RegisterAllPlannedMaterial()
    {
        List<ArticleRegistration> registrations = new ArrayList<ArticleRegistration>();

        if (NemoApplication.getSettings().isPlannedMaterialsEnabled()) {
            registrations.addAll(registerAllPlannedMaterials());
        }

        if (registrations != null && registrations.isEmpty() == false) {
            NemoApplication.dbHelper.saveRegistrations(registrations, _id);
        }
    }

    /**
     * Builds a Finished SLA registration for the deadline configured as the task-start deadline.
     * It returns null when there is no SLA, no deadlines, no configured code, no matching deadline
     * or no Finished status code, or when the newest registration for that deadline is already
     * Finished.
     */
    private SLARegistration startTaskSLADeadline() {
        SLA taskSla = getCurrentSLA();
        String startTaskDeadline = NemoApplication.getSettings().taskStartSLADeadline();

        if (taskSla != null && taskSla.deadlines != null && startTaskDeadline != null && !startTaskDeadline.isEmpty()) {
            SLARegistration lastSLARegistration = getLastSLAStatusRegistration(startTaskDeadline);

            if (lastSLARegistration != null && lastSLARegistration.statecode.internalcode.equals("Finished"))
                return null;

            Deadline slaDeadLine = taskSla.getDeadLineByExternalCode(startTaskDeadline);
            SLAStatuscode statusFinished = SLAStatuscode.fromInternalCode("Finished");

            if (slaDeadLine != null && statusFinished != null) {
                // The registration carries a copy of the SLA holding only this deadline, so
                // readers that take deadlines.get(0), such as startTask and
                // getLastSLAStatusRegistration, find it.
                SLA finishSLADeadline = new SLA(taskSla.externalcode, taskSla.description);
                finishSLADeadline.deadlines.add(slaDeadLine);

                return new SLARegistration(Time.now(), finishSLADeadline, statusFinished, null);
            }
        }

        return null;
    }

	private List<LedoRegistration> createLedoRegistrations() {
		List<LedoRegistration> registrations = new ArrayList<LedoRegistration>();
		
		if (this.ledolist != null) {
			for (Ledo l : ledolist) {
				LedoRegistration reg = new LedoRegistration(l);
				registrations.add(reg);
			}
		}
		
		return registrations;
	}

    /**
     * True as soon as one planned material has mustuse set to true; a null mustuse counts as
     * false.
     */
    private boolean hasMustuseMaterials() {
        List<PlannedMaterial> planned = getPlannedMaterials();
        boolean hasMustuses = false;
        for (PlannedMaterial plannedMaterial : planned) {
            if (plannedMaterial.mustuse != null && plannedMaterial.mustuse == true) {
                hasMustuses = true;
                break;
            }
        }
        return hasMustuses;
    }

    /**
     * Returns new, unsaved registrations for must-use planned materials that are not registered
     * yet; the caller saves them.
     */
    private List<ArticleRegistration> registerMustUseMaterials() {
        List<PlannedMaterial> planned = getPlannedMaterials();
        List<ArticleRegistration> registrations = new ArrayList<ArticleRegistration>();
        OwnWarehouse warehouse = NemoApplication.dbHelper.getOwnWarehouse();
        String warehouseid = null;
        // Warehouse choice: the saved "warehouse" preference when choosing a warehouse is enabled
        // from the menu or at task start; otherwise the configured default planned warehouse if it
        // is not empty; and if that leaves null, the own warehouse's external id.
        if (NemoApplication.getSettings().chooseWarehouse().menu == true || NemoApplication.getSettings().chooseWarehouse().starttask == true)
            warehouseid = Preferences.getString("warehouse", null);
        else
            warehouseid = NemoApplication.getSettings().defaultPlannedWarehouse() != null && !NemoApplication.getSettings().defaultPlannedWarehouse().isEmpty() ? NemoApplication.getSettings().defaultPlannedWarehouse() : null;

        if (warehouseid == null) {
            warehouseid = warehouse != null ? warehouse.getExternalwarehouseid() : null;
        }
        for (PlannedMaterial plannedMaterial : planned) {
            if (plannedMaterial.mustuse != null && plannedMaterial.mustuse == true) {
                ArticleRegistration registration = getRegistrations().getMaterialByArticleExternal(plannedMaterial.article.externalcode, plannedMaterial.warehouse);

                // A registration found by article and warehouse only counts when the planned
                // material accepts it through isMaterialRegistration.
                if (plannedMaterial.isMaterialRegistration(registration) == false) {
                    registration = null;
                }

                if (registration == null) {
                    // Registrations already built in this batch are checked too, so two planned
                    // lines for the same material produce one registration.
                    for (ArticleRegistration materialregistration : registrations) {

                        if (plannedMaterial.isMaterialRegistration(materialregistration) == true) {
                            registration = materialregistration;
                            break;
                        }
                    }

                    if (registration == null) {
                        registration = new ArticleRegistration(plannedMaterial);
                        // The planned line's own warehouse overrides the chosen default.
                        if (plannedMaterial.warehouse != null)
                            registration.warehouseid = plannedMaterial.warehouse;
                        else
                            registration.warehouseid = warehouseid;

                        registration.setDirty(true);
                        registrations.add(registration);
                    }
                }
            }
        }


        return registrations;
    }

    /**
     * Same matching and warehouse rules as registerMustUseMaterials, but for every planned
     * material, not only must-use ones.
     */
    private List<ArticleRegistration> registerAllPlannedMaterials()
    {
        List<PlannedMaterial> planned = getPlannedMaterials();
        List<ArticleRegistration> registrations = new ArrayList<ArticleRegistration>();
        OwnWarehouse warehouse = NemoApplication.dbHelper.getOwnWarehouse();
        String warehouseid = null;
        if (NemoApplication.getSettings().chooseWarehouse().menu == true || NemoApplication.getSettings().chooseWarehouse().starttask == true)
            warehouseid = Preferences.getString("warehouse", null);
        else
            warehouseid = NemoApplication.getSettings().defaultPlannedWarehouse() != null && !NemoApplication.getSettings().defaultPlannedWarehouse().isEmpty() ? NemoApplication.getSettings().defaultPlannedWarehouse() : null;

        if (warehouseid == null) {
            warehouseid = warehouse != null ? warehouse.getExternalwarehouseid() : null;
        }
        for (PlannedMaterial plannedMaterial : planned) {
            ArticleRegistration registration = getRegistrations().getMaterialByArticleExternal(plannedMaterial.article.externalcode, plannedMaterial.warehouse);

            if (plannedMaterial.isMaterialRegistration(registration) == false) {
                registration = null;
            }

            if (registration == null) {
                for (ArticleRegistration materialregistration : registrations) {

                    if (plannedMaterial.isMaterialRegistration(materialregistration) == true) {
                        registration = materialregistration;
                        break;
                    }
                }

                if (registration == null) {
                    registration = new ArticleRegistration(plannedMaterial);
                    if (plannedMaterial.warehouse != null)
                        registration.warehouseid = plannedMaterial.warehouse;
                    else
                        registration.warehouseid = warehouseid;

                    registration.setDirty(true);
                    registrations.add(registration);
                }
            }
        }

        return registrations;
    }

    /**
     * True when no state registration with code Started exists; deleted registrations are not
     * filtered out, so one deleted Started entry still makes this false.
     */
    private boolean firstStart() {
        List<StateRegistration> states = getRegistrations().getStates();

        for (StateRegistration s : states) {
            if (s.code.internalcode.equals("Started"))
                return false;
        }

        return true;
    }

	/**
	 * Starts with no cancel callback, without forced registration and with the activity code
	 * chosen from the state.
	 */
	public void startTask(final MainActivity context, final String state, final Callable<Void> doFunction)
	{
		startTask(context, state, doFunction, null, false, null);
	}

	public void startTask(final MainActivity context, final String state, final Callable<Void> doFunction,  final Callable<Void> cancelFunction)
	{
		startTask(context, state, doFunction, cancelFunction, false, null);
	}

    /**
     * Marks all registrations approved first, then, if a form is still unfinished, warns. The
     * Complete button opens that form's editor, returning to it on the back stack when it is
     * already there; the approval is not undone on cancel.
     */
    public void setApproved(final MainActivity context) {
        final FormsRegistration unfinishedForm = getUnfinishedForms();
        final Task workorder = this;

        getRegistrations().setRegistrationsApproved(this);

        if (unfinishedForm != null) {
            Dialogs.Confirm(context, Translation.Translate(context, R.string.warning), String.format(Translation.Translate(context, R.string.unfinishedforms_approve_warning), unfinishedForm.name),
                    Translation.Translate(context, R.string.cancel), Translation.Translate(context, R.string.complete), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.okButton) {
                                if (!context.backToIfOnBackStack(FormEditFragment.getTag(null, unfinishedForm.name, 1))) {
                                    context.showFragment(FormEditFragment.newInstance(FormRoot.taskTypeToFormType(workorder.getTaskClass()), workorder.getId(), unfinishedForm.name, 1,false),
                                            FormEditFragment.getTag(null, unfinishedForm.name, 1));
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Only Project and Timesheet tasks report unapproved registrations; every other class gives 0,
     * which bindStatement stores in column 16.
     */
    public int getUnApprovedRegistrationCount() {
        if (this.getTaskClass().equals("Project") || this.getTaskClass().equals("Timesheet")) {
            return getRegistrations().getUnApprovedRegistrations();
        }
        else
            return 0;
    }

	/**
	 * Returns false when the start is not allowed or a dialog must settle a mandatory form or a
	 * late SLA first. Returns true once the flow moves on to the warehouse or confirmation dialog
	 * or starts the activity directly; true does not mean the activity has already started.
	 */
	public boolean startTask(final MainActivity context, final String state, final Callable<Void> doFunction,
			final Callable<Void> cancelFunction, final boolean forceRegistration, final Activitycode forceActivityCode) {
        final Activitycode code;
        // A Travel state always uses the Travel activity code; otherwise the forced code is used
        // when given, else Labour.
        if (state.equals("Travel")) {
            code = Activitycode.fromInternalcode("Travel");
        } else {
            code = forceActivityCode != null ? forceActivityCode : Activitycode.fromInternalcode("Labour");
        }

        final FormRoot unAnsweredMandatoryForm = this.getUnAnsweredMandatoryForms("Started");
        final SLARegistration registration = startTaskSLADeadline();

        if (isStartAllowed()) {
            // An unanswered "Started" form blocks the start: OK starts the activity without
            // doFunction and then opens the form editor, reusing the back-stack entry when
            // present.
            if (unAnsweredMandatoryForm != null)
            {
                final Task workorder = this;

                Dialogs.Confirm(context, Translation.Translate(context, R.string.warning), String.format(Translation.Translate(context, R.string.forms_mandatory_warning), unAnsweredMandatoryForm.getName()),
                        Translation.Translate(context, R.string.cancel), Translation.Translate(context, R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getId() == R.id.okButton) {
                                        MASActivity.startActivity(context, code, null, workorder, null, null);

                                    if (!context.backToIfOnBackStack(FormEditFragment.getTag(null, unAnsweredMandatoryForm.getName(), 1))) {
                                        context.showFragment(FormEditFragment.newInstance(FormRoot.taskTypeToFormType(workorder.getTaskClass()), workorder._id, unAnsweredMandatoryForm.getName(), 1,
                                                false), FormEditFragment.getTag(null, unAnsweredMandatoryForm.getName(), 1));
                                    }
                                }
                            }
                        });
                return false;
            } else if (registration != null) {
                List<SLARegistration> registrations = new ArrayList<>();
                registration.setDirty(true);

                // The registration holds a single deadline, put there by startTaskSLADeadline.
                if (!isDeadlineOnTime(registration.slacode.deadlines.get(0))) {
                    List codes = MAS.getCodes(ReasoncodeSLAUnfinished.class, null, null);
                    Collections.sort(codes);

                    final Task workorder = this;

                    Dialogs.ChooseCode(context,
                            Translation.Translate(context, R.string.choose_reason),
                            codes,
                            Translation.Translate(context, R.string.choose_sla_reason),
                            true, false, (item, reason) -> {
                                registration.setReason((Reasoncode) item);
                                registrations.add(registration);
                                NemoApplication.dbHelper.saveRegistrations(registrations, workorder);

                                // After the reason is saved, startTask runs again from the top
                                // with the same arguments to continue the start.
                                startTask(context, state, doFunction, cancelFunction, forceRegistration, forceActivityCode);
                            });

                    return false;
                } else {
                    registrations.add(registration);
                    NemoApplication.dbHelper.saveRegistrations(registrations, this);
                }
            }

            // At a task's first start, when warehouse choice at start is enabled and there are
            // must-use materials, the user picks a warehouse before the activity starts.
            if (NemoApplication.getSettings().chooseWarehouse().starttask != null && NemoApplication.getSettings().chooseWarehouse().starttask == true && this.firstStart() && this.hasMustuseMaterials()) {
                // Preselects the warehouse of the first material registration, falling back to the
                // saved preference.
                String warehouse = !this.getArticleRegistrations().isEmpty() ? this.getArticleRegistrations().get(0).warehouseid : Preferences.getString(
                        "warehouse", null);
                final Task workorder = this;

                Dialogs.ChooseWarehouse(context, warehouse, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.okButton) {
                            // On this path doFunction is not passed to startActivity, unlike the
                            // confirmation path below.
                            MASActivity.startActivity(context, code, null, workorder, null, null);
                        }
                    }
                });
            } else {
                // Only the _id column is needed, because the query only decides which confirmation
                // text to show.
                Cursor cursor = NemoApplication.dbHelper.fetchAllTasksByStatus(new UUID[] { _id }, NemoApplication.getSettings().indirectTimesheetTypeCode(),
                        new String[] { "_id" }, null, "Started", "Travel");

                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.cancelButton) {
                            if (cancelFunction != null) {
                                try {
                                    cancelFunction.call();
                                } catch (Exception e) {
                                    LogInstrumentation.e(TAG,"Cancel function call exception " + e.getMessage());
                                }
                            }
                        } else if (v.getId() == R.id.okButton) {
                            // Task.this is required because this inside the anonymous listener is
                            // the listener itself.
                            MASActivity.startActivity(context, code,null, Task.this, null, doFunction);
                        }
                    }
                };

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            // A returned row means the start/travel confirmation is shown, with
                            // text and button chosen by state.
                            String okbutton = state.equals("Travel") ? (Translation.Translate(context, R.string.travel_task)) : (Translation.Translate(context, R.string.start_task));
                            String confirmText = state.equals("Travel") ? (Translation.Translate(context, R.string.confirm_travel)) : (Translation.Translate(context, R.string.confirm_start));

                            Dialogs.Confirm(context, Translation.Translate(context, R.string.confirm), confirmText,
                                    Translation.Translate(context, R.string.cancel), okbutton, listener);

                        } else if (!forceRegistration) {
                            String okbutton = Translation.Translate(context, R.string.start_task);
                            String confirmText = Translation.Translate(context, R.string.confirm_registration);

                            Dialogs.Confirm(context, Translation.Translate(context, R.string.confirm), confirmText,
                                    Translation.Translate(context, R.string.cancel), okbutton, listener);
                        } else {

                            // Here this is the task itself, since the line is not inside the
                            // listener.
                            MASActivity.startActivity(context, code,null, this, null, doFunction);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }

            return true;
        }

        return false;
	}

    /**
     * Only New, Available, Interrupted, Started and Travel (case ignored) can be started. Service,
     * Project and Timesheet tasks also need no team leader, the user as team leader, or the
     * team-member setting; Blockade tasks need the blockade setting. Example: a Blockade task in
     * Available with that setting off gives false, and any task in Finished gives false.
     */
    public boolean isStartAllowed() {
        String currentstate = currentState().code.internalcode;

        if (currentstate.equalsIgnoreCase("New") ||
                currentstate.equalsIgnoreCase("Available") ||
                currentstate.equalsIgnoreCase("Interrupted") ||
                currentstate.equalsIgnoreCase("Started") ||
                currentstate.equalsIgnoreCase("Travel")) {
            if (getTaskClass().equals("Service") || getTaskClass().equals("Project") || getTaskClass().equals("Timesheet")) {
                if (plannedteam == null || plannedteam.teamleader == null || plannedteam.isTeamLeader() || NemoApplication.getSettings().teamMemberCanStartTask()) {
                    return true;
                }
            } else if (NemoApplication.getSettings().blockadeTaskStartable() && getTaskClass().equals("Blockade")) {
                return true;
            }
        }

        return false;
    }

	/**
	 * A deleted task gives a delete with one parameter, matching the deleted branch of
	 * bindStatement. Otherwise the statement has 33 placeholders; _new and changedappointment are
	 * read from the existing row through subselects whose parameters 7 and 8 are the _id, so a
	 * replace keeps those two columns.
	 */
	@Override
	public String getQuery() {
		if (this.isDeleted()) {
			return "Delete FROM " + Task.getTable() + " WHERE _id = ? ";
		} else {
			return "Insert or Replace into " + Task.getTable()
					+ " (_id, taskid, workorderid, companyid, state, _dirty, _new, changedappointment, taskclass, tasktype, statetimestamp, latitude, longitude, projectnumber, projectpart, unapproved, description1, description2, comments, externalworkorderid, externaltaskid, name, street, number, addition, city, zipcode, object, priority, bundlecode, statenewtimestamp, allocations, userallocation) values(?, ?, ?, ?, ?, ?, (select _new from " + Task.getTable() + " where _id = ?), (select changedappointment from " + getTable() + " where _id = ?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}
	}

    /**
     * Unlike getQuery, _new is parameter 7 itself; bindJsonStatement overwrites that parameter
     * with "1" after bindStatement has bound the _id there.
     */
    public String newTaskQuery() {
            return "Insert or Replace into " + Task.getTable()
                    + " (_id, taskid, workorderid, companyid, state, _dirty, _new, changedappointment, taskclass, tasktype, statetimestamp, latitude, longitude, projectnumber, projectpart, unapproved, description1, description2, comments, externalworkorderid, externaltaskid, name, street, number, addition, city, zipcode, object, priority, bundlecode, statenewtimestamp, allocations, userallocation) values(?, ?, ?, ?, ?, ?, ?, (select changedappointment from " + getTable() + " where _id = ?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

	public static String getSyncPath() { return "task"; }

	public static Type getTypeForList() {
		return new TypeToken<List<Task>>() {}.getType();
	}

	/**
	 * Must run after bindStatement, whose binding of parameter 7 it replaces.
	 */
	public SQLiteStatement bindJsonStatement(SQLiteStatement statement) {
		SQLiteStatement bound = bindStatement(statement);
		bound.bindString(7, "1");
		return bound;
	}
	
	/**
	 * Binds parameters in the same order as the column list of getQuery and newTaskQuery; a
	 * deleted task binds only the _id used by the delete statement.
	 */
	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		if (this.isDeleted()) {
			statement.bindString(1, this._id.toString());
			return statement;
		}

        // Runs before currentState and before the serialized blob, so both the state column and
        // the stored object see the added Available registration.
        setStateAvailable();

	    StateRegistration current = currentState();

		statement.bindString(1, this._id.toString());
		statement.bindString(2, this.taskid == null ? "" : this.taskid);
		statement.bindString(3, this.workorderid == null ? "" : this.workorderid);
		statement.bindString(4, this.companyid == null ? "" : this.companyid);
		statement.bindString(5, current.code.internalcode);
        statement.bindLong(6, this._dirty ? 1 : 0);
        statement.bindString(7, this._id.toString());
		statement.bindString(8, this._id.toString());
        statement.bindString(9, this.getTaskClass());
		statement.bindString(10, tasktypecode != null && tasktypecode.getExternalcode() != null ? tasktypecode.getExternalcode() : "");
		statement.bindLong(11, current.timestamp.getTime());
        // Latitude and longitude fall back to 0 when details, customer, customer details, address
        // or location is missing.
        if (this.details != null) {
        	if (this.details.customer != null) {
        		if (this.details.customer.details != null) {
					if (this.details.customer.details.address != null) {
						if (this.details.customer.details.address.location != null) {
							statement.bindDouble(12,  this.details.customer.details.address.location.latitude);
							statement.bindDouble(13, this.details.customer.details.address.location.longitude);
						} else {
							statement.bindDouble(12, 0);
							statement.bindDouble(13, 0);
						}
					} else {
						statement.bindDouble(12, 0);
						statement.bindDouble(13, 0);
					}
				} else {
					statement.bindDouble(12, 0);
					statement.bindDouble(13, 0);
				}
        	} else {
        		statement.bindDouble(12, 0);
        		statement.bindDouble(13, 0);
			}

			if (this.details.project != null)
			{
				statement.bindString(14, this.details.project.number != null ? this.details.project.number : "");
				statement.bindString(15, this.details.project.part != null ? this.details.project.part : "");
			}
			else
			{
				statement.bindString(14, "");
				statement.bindString(15, "");
			}
        } else {
			statement.bindDouble(12, 0);
			statement.bindDouble(13, 0);
			statement.bindString(14, "");
			statement.bindString(15, "");
        }

        statement.bindLong(16, this.getUnApprovedRegistrationCount());

		statement.bindString(17, details != null && details.description1 != null ? details.description1 : "");
		statement.bindString(18, details != null && details.description2 != null ? details.description2 : "");
		statement.bindString(19, details != null && details.comments != null ? details.comments : "");
		statement.bindString(20, details != null && details.externalworkorderid != null ? details.externalworkorderid : "");
		statement.bindString(21, details != null && details.externaltaskid != null ? details.externaltaskid : "");

        if (details != null && details.customer != null && details.customer.details != null) {
            statement.bindString(22, details.customer.details.name != null ? details.customer.details.name : "");
            statement.bindString(23, details.customer.details.address != null && details.customer.details.address.street != null ? details.customer.details.address.street : "");
            // The house number is an integer and is stored as its text form.
            statement.bindString(24, details.customer.details.address != null && details.customer.details.address.nr != null ? Integer.toString(details.customer.details.address.nr) : "");
            statement.bindString(25, details.customer.details.address != null && details.customer.details.address.nraddition != null ? details.customer.details.address.nraddition : "");
            statement.bindString(26, details.customer.details.address != null && details.customer.details.address.city != null ? details.customer.details.address.city : "");
            statement.bindString(27, details.customer.details.address != null && details.customer.details.address.zipcode != null ? details.customer.details.address.zipcode : "");
        } else {
            statement.bindString(22, "");
            statement.bindString(23, "");
            statement.bindString(24, "");
            statement.bindString(25, "");
            statement.bindString(26, "");
            statement.bindString(27, "");
        }

		// The whole object is stored as a blob, which getInstance reads back.
		statement.bindBlob(28, Utils.getSerializedObject(this));

		if (details != null && details.priority != null)
            statement.bindString(29, details.priority);
		else statement.bindString(29, "");

        statement.bindString(30, details != null && details.bundlecode != null ? details.bundlecode : "");

        // Column 31 prefers the caller timestamp and otherwise uses the first New state's time
        // from statusNew.
        if (details != null && details.caller != null && details.caller.timestamp != null) {
            statement.bindLong(31, details.caller.timestamp.getTime());
        } else {
            statement.bindLong(31, this.statusNew().getTime());
        }

        // Only this user's own allocations are stored, as JSON; an empty or null result is stored
        // as "".
        List<Allocation> allocations = getOwnAllocations();
        if (allocations != null && !allocations.isEmpty()) {
            statement.bindString(32, Utils.getGson(true).toJson(allocations));
        } else {
            statement.bindString(32, "");
        }

        // Parameter 33 is left unbound when userAllocation is null.
        if (this.userAllocation != null) {
            statement.bindLong(33, this.userAllocation.getTime());
        }

		return statement;
	}

    /**
     * Adds an Available state at the current time when no state registration has that code, and
     * marks both it and the task dirty. Because currentState prefers later times, a task whose
     * only state is New@t1 reads as Available once this runs at a later t2.
     */
    private void setStateAvailable() {
        List<StateRegistration> stateRegistrations = getRegistrations().getStates();
        boolean found = false;

        for (StateRegistration s : stateRegistrations) {
            if (s != null && s.code != null && s.code.internalcode != null) {
                if (s.code.internalcode.equals("Available")) {
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            StateRegistration sr = new StateRegistration("Available", Time.now());
            sr.setDirty(true);

            this.setDirty(true);
            stateRegistrations.add(sr);
        }
    }

	/**
	 * A missing forms list gives a new empty list, so adding to the result then is not stored on
	 * the task.
	 */
	public List<FormRoot> getForms() {
		if (this.forms == null) return new ArrayList<FormRoot>();
		return this.forms;
	}
	
	/**
	 * Returns the first form whose name matches exactly, or null.
	 */
	public FormRoot getForm(String name) {
		if (this.forms != null) {
			for (FormRoot r : this.forms) {
				if (r.getName() != null && r.getName().equals(name)) {
					return r;
				}
			}
		}
		return null;
	}

	public boolean isAldiTask() {
		// Any missing link from details to the contract's external code gives false.
		if(this.details != null && this.details.customer != null && this.details.customer.details != null &&
				this.details.customer.details.contract != null && this.details.customer.details.contract.externalcode != null) {
			return this.details.customer.details.contract.externalcode.equalsIgnoreCase("90");
		}else {
			return false;
		}
	}

	/**
	 * Returns the first action whose externalactionid matches exactly, or null when there are no
	 * actions or no match.
	 */
	public MasActionType getAction(String externalactionid) {
		if(this.actions != null) {
			for(MasActionType actionType : this.actions) {
				if(actionType.externalactionid.equals(externalactionid)) {
					return actionType;
				}
			}
		}
		return null;
	}

    public void setActions(List<MasActionType> actions) {
        this.actions = actions;
    }

    /**
     * Returns the first non-deleted action state for this action in the list's natural sort order,
     * or null when none exists.
     */
    public ActionStateRegistration getActionState(MasActionType action) {
		List<ActionStateRegistration> actionStates = Registration.filterDeleted(this.getActionStates());
		Collections.sort(actionStates);

		for (ActionStateRegistration r : actionStates) {
            if(r.externalactionid.equals(action.externalactionid)) {
                return r;
            }
        }
        return null;
    }

	/**
	 * Filters the base class's actions by exact external object id; actions with a null object id
	 * never match.
	 */
	public List<MasActionType> getActions(final String externalobjectid) {
		List<MasActionType> actions = new ArrayList<MasActionType>();

        for (MasActionType action : this.getActions()) {
            if (action.externalobjectid != null && action.externalobjectid.equals(externalobjectid)) {
                actions.add(action);
            }
        }

        return actions;
	}

    /**
     * Builds one answer per action element, in element order: each non-deleted stored answer for
     * that element, or a new answer holding the element's default value ("" when null). Answers
     * are inserted at the element's position, so two stored answers for one element shift later
     * entries. Example: elements [A, B] with A answered by a1 then a2 give [a2, a1] after A, and B
     * inserted at position 1 then gives [a2, b, a1].
     */
    public List<ActionAnswerRegistration> getElementAnswers(MasActionType actiontype) {
        List<MasActionElementType> actionElements = actiontype.getActionElements();
        List<ActionAnswerRegistration> tempActionList = new ArrayList<>(actionElements.size());

        int position = 0;
        List<ActionAnswerRegistration> actionAnswers = getActionAnswers();

        for (MasActionElementType actionElement : actionElements) {
            boolean answerFound = false;

            for (ActionAnswerRegistration actionAnswerRegistration : actionAnswers) {
                if (!actionAnswerRegistration.externalactionid.equals(actiontype.externalactionid))
                    continue;

                if (actionElement.externalactionelementid != null && actionElement.externalactionelementid.equals(actionAnswerRegistration.externalactionelementid)) {
                    if (!actionAnswerRegistration.isDeleted()) {
                        tempActionList.add(position, actionAnswerRegistration);
                        answerFound = true;
                    }
                }
            }

            if (!answerFound) {
                String defaultvalue = actionElement.actionelementdefaultvalue == null ? "" : actionElement.actionelementdefaultvalue;
                tempActionList.add(position, Registration.newActionAnswerRegistration(actiontype, actionElement, defaultvalue));
            }

            position++;
        }

        return tempActionList;
    }

	/**
	 * Read from the database by work order and task id on each call, with no caching.
	 */
	public List<PlannedMaterial> getPlannedMaterials() {
		return NemoApplication.dbHelper.getPlannedMaterials(this.workorderid, this._id);
	}

    public List<PlannedEquipment> getPlannedEquipment() {
		return NemoApplication.dbHelper.getPlannedEquipment(this.workorderid, this._id);
	}

	/**
	 * A task with no class reads as "Service" everywhere this getter is used.
	 */
	@Override
	public String getTaskClass() {
		if (this.taskclass != null) return this.taskclass;
		return "Service";
	}

	public List<Allocation> getAllocations() {
		if (this.allocations == null) return new ArrayList<Allocation>();
		return this.allocations;
	}

	/**
	 * Updates the details and also saves the appointment separately, which getInstance reads from
	 * the changedappointment column.
	 */
	public void setAppointment(Appointment app) { this.details.setAppointment(app); NemoApplication.dbHelper.saveAppointment(this._id, app); }

	public static String getTable() {
		return "task";
	}

	/**
	 * Drops a signature that has no image and stamps the registration with the current time. With
	 * a context, the last known location is fetched first and passed to bundled tasks and the Idle
	 * activity; failure or no context means no location. Then, when the current activity belongs
	 * to this task, the Idle activity receives the registration and doFunction; otherwise the
	 * registration is saved directly.
	 */
	public void finishTask(final MainActivity context, final StateRegistration stateRegistration, final Callable<Void> doFunction) {
        final MASActivity activity = NemoApplication.dbHelper.getCurrentActivity();

        Signature s = stateRegistration.getSignature();
		if (s != null && s.image == null) stateRegistration.setSignature(null);
        stateRegistration.timestamp = Time.now();

        if (context != null) {
            context.getLastLocation(new GetLocationListener() {
                @Override
                public void onSuccess(android.location.Location l) {
                    if (getDetails().bundlecode != null) {
                        if (l != null) {
                            finishBundledTasks(getDetails().bundlecode, new Location(l.getLatitude(), l.getLongitude()));
                        }
                        else finishBundledTasks(getDetails().bundlecode, null);
                    }

                    // The current activity is read once at the start and is assumed to be present.
                    if (activity.task_id != null && activity.task_id.equals(_id)) {
                        MASActivity.startActivity(context, Activitycode.fromInternalcode("Idle"), null, null, stateRegistration, doFunction, l);
                    } else {
                        saveFinishRegistration(context, stateRegistration, doFunction);
                    }
                }

                @Override
                public void onFailure() {
                    if (getDetails().bundlecode != null) {
                        finishBundledTasks(getDetails().bundlecode, null);
                    }

                    if (activity.task_id != null && activity.task_id.equals(_id)) {
                        MASActivity.startActivity(context, Activitycode.fromInternalcode("Idle"), null, null, stateRegistration, doFunction, null);
                    } else {
                        saveFinishRegistration(context, stateRegistration, doFunction);
                    }
                }
            });
        } else {
            if (getDetails().bundlecode != null) finishBundledTasks(getDetails().bundlecode, null);

            if (activity.task_id != null && activity.task_id.equals(_id)) {
                MASActivity.startActivity(context, Activitycode.fromInternalcode("Idle"), null, null, stateRegistration, doFunction, null);
            } else {
                saveFinishRegistration(context, stateRegistration, doFunction);
            }
        }
	}

    /**
     * Saves the finish state, soft-deletes this task's temporary status, reports the change and
     * then runs doFunction; an exception from doFunction is logged and not passed on.
     */
    private void saveFinishRegistration(final MainActivity context, final StateRegistration stateRegistration, final Callable<Void> doFunction) {
        NemoApplication.dbHelper.saveRegistration(stateRegistration, _id);

        deleteTempStatus();

        NemoApplication.dbHelper.taskChanged(context);

        if (doFunction != null) {
            try {
                doFunction.call();
            } catch (Exception e) {
                LogInstrumentation.e(TAG, "Do function call exception " + e.getMessage());
            }
        }
    }

    /**
     * Each temporary status in the same bundle, except this task's own, becomes a state
     * registration saved against its own task, with the given location, and is then soft-deleted.
     */
    private void finishBundledTasks(String bundlecode, Location l) {
        List<TaskTempStatus> statuses = NemoApplication.dbHelper.getTempStatusByBundleCode(bundlecode);
        for (TaskTempStatus status : statuses) {
            if (status.taskid.equals(_id) == false) {
                StateRegistration reg = status.createStateRegistration();
                reg.setLocation(l);

                NemoApplication.dbHelper.saveRegistration(reg, status.taskid);
                status.setDeleted(true);
                NemoApplication.dbHelper.replaceObject(status);
            }
        }
    }

    /**
     * Soft-deletes this task's temporary status, if there is one, through replaceObject.
     */
    public void deleteTempStatus() {
        TaskTempStatus temp = NemoApplication.dbHelper.getTaskTempStatus(_id);
        if (temp != null) {
            temp.setDeleted(true);
            NemoApplication.dbHelper.replaceObject(temp);
        }
    }

    public List<LedoRegistration> getLedoSolutions() {
        return this.getRegistrations().getLedoSolutions();
    }

	/**
	 * A form registration counts as unfinished when getUnFinished() is non-null and it is neither
	 * deleted nor approved.
	 */
	public FormsRegistration getUnfinishedForms() {
		for (FormsRegistration f : getFormRegistrations()) {
			if (f.getUnFinished() != null && !f._deleted && !f.getIsApproved()) {
				return f;
			}
		}

		return null;
	}

	/**
	 * Looks for the first non-deleted form registration with exactly this name. With
	 * fetchUnapproved false, a missing or already approved registration is replaced by a new,
	 * unsaved one with a random id. With true, the found registration is returned even when
	 * approved, or null. A null name always gives null.
	 */
	public FormsRegistration getFormRegistration(String name, boolean fetchUnapproved) {
		List<FormsRegistration> allRegistrations = getFormRegistrations();
		FormsRegistration pendingFormRegistration = null;

		if (name != null) {
			for (FormsRegistration formsRegistration : allRegistrations) {
				if (name.equals(formsRegistration.name) && !formsRegistration._deleted) {
					pendingFormRegistration = formsRegistration;
					break;
				}
			}

			// The && binds tighter than ||, so this reads as (none found and not fetchUnapproved)
			// or (found, approved and not fetchUnapproved).
			if (pendingFormRegistration == null && !fetchUnapproved || (pendingFormRegistration != null && pendingFormRegistration.getIsApproved() && !fetchUnapproved)) {
				pendingFormRegistration = new FormsRegistration(name);
				pendingFormRegistration.setId(UUID.randomUUID());
				return pendingFormRegistration;
			}
		}

		return pendingFormRegistration;
	}

	public List<SimpleFormRoot> getSimpleForms() {
		List<SimpleFormRoot> simpleForms = new ArrayList<SimpleFormRoot>();

		if (this.forms != null)	{
			for (FormRoot form : this.forms) {
				simpleForms.add(new SimpleFormRoot(form));
			}
		}

		return simpleForms;
	}

	/**
	 * A missing details object or document list gives a new empty list.
	 */
	private List<TaskDocument> getDetailDocuments() {
        if (getDetails() != null && getDetails().getDocuments() != null) {
            return getDetails().getDocuments();
		}
        else return new ArrayList<TaskDocument>();
	}

	/**
	 * Collects the values of inputPicture components from every non-deleted form registration;
	 * hasDirtyDocuments and getDmsDocuments use these values as document external codes.
	 */
	private List<String> getAnswerDocuments() {
		List<String> images = new ArrayList<String>();

		for (FormsRegistration f : this.getFormRegistrations()) {
			if (f.answers == null || f._deleted) {
				continue;
			}

			for (RegisteredAnswer ra : f.answers) {
				if (ra.items == null) continue;

				for (AnswerItem ai : ra.items) {
					if (ai.items == null) continue;

					for (AnswerSubItem as : ai.items) {
						if (as.component == null) continue;

						if ("inputPicture".equals(as.component.type)) {
							images.add(as.component.getValue());
						}
					}
				}
			}
		}

		return images;
	}

	/**
	 * A document counts only when it is dirty and its error count is below the retry limit; with a
	 * limit of 3, a document that has failed 3 times no longer counts. Image registrations are
	 * checked first, then form picture answers.
	 */
	public boolean hasDirtyDocuments() {
        int retryCount = NemoApplication.getSettings().getRetryCount();
		boolean dirty = false;

        for (ImageRegistration image : getImages()) {
            if (image.isDeleted()) continue;

            DmsDocument document = NemoApplication.dbHelper.getDocumentByExternalCode(image.externalcode, _id);
            if (document != null && document.isDirty() && document._errors < retryCount) {
                dirty = true;
                break;
            }
        }

        if (!dirty) {
            for (String externalcode : getAnswerDocuments()) {
                DmsDocument document = NemoApplication.dbHelper.getDocumentByExternalCode(externalcode, _id);
                if (document != null && document.isDirty() && document._errors < retryCount) {
                    return true;
                }
            }
        }

        return dirty;
    }

	/**
	 * Creates a dirty DmsDocument row for each detail document, each non-deleted image and each
	 * form picture that has no row for this task yet; rows that already exist are left unchanged.
	 */
	public void getDmsDocuments() {
		for (final TaskDocument document : getDetailDocuments()) {
			DmsDocument existingDocument = NemoApplication.dbHelper.getDocumentByExternalCode(document.externalcode, _id);

			if (existingDocument == null) {	
				DmsDocument newDocument = new DmsDocument(document.externalcode, _id);
				newDocument.setDirty(true);
				NemoApplication.dbHelper.replaceObject(newDocument);
			}
		}

        for (ImageRegistration image : getImages()) {
            if (image.isDeleted()) continue;

            DmsDocument existingDocument = NemoApplication.dbHelper.getDocumentByExternalCode(image.externalcode, _id);
            if (existingDocument == null) {
                DmsDocument document = new DmsDocument(image.externalcode, _id);
                document.setDirty(true);
                NemoApplication.dbHelper.replaceObject(document);
            }
        }
		
		for (String externalcode : getAnswerDocuments()) {
			DmsDocument existingDocument = NemoApplication.dbHelper.getDocumentByExternalCode(externalcode, _id);
			if (existingDocument == null) {
				DmsDocument newDocument = new DmsDocument(externalcode, _id);
				newDocument.setDirty(true);
				NemoApplication.dbHelper.replaceObject(newDocument);
			}
		}
	}

	/**
	 * The database answer is cached in the Boolean field, so later calls skip the lookup.
	 */
	public boolean deferredSignature() {
		if (deferredSignature == null) {
			deferredSignature = NemoApplication.dbHelper.getDeferredSignatureByTask(this._id);
		}
		
		return deferredSignature;
	}

	/**
	 * Checks three sources in order and returns the first unanswered form, or null. For Finished
	 * (exact) or Unfinished (case ignored), the article-group forms from settings come first. Next
	 * come the task's mandatory forms for this state. Last, for Finished only, the previous-form
	 * check in settings.
	 */
	public FormRoot getUnAnsweredMandatoryForms(String state) {
		FormRoot externalForm = null;
		if (state.equals("Finished") || state.equalsIgnoreCase("Unfinished")) {
            for (String formname : NemoApplication.getSettings().checkArticleGroupForms(this)) {
                if (hasNoFormAnswers(formname)) {
                    externalForm = NemoApplication.dbHelper.getFormByName(formname);
                    break;
                }
            }
		}
		if (externalForm == null && this.mandatoryforms != null) {
            // Keeps an entry only when it guards this state (a null state counting as Finished)
            // and has no answers. The else branch can only yield false, because a case-insensitive
            // state match would already have set match.
            Predicate.IPredicate<MandatoryForm> predicate = mandatoryform -> {
                boolean match = state.equalsIgnoreCase(mandatoryform.state) || (mandatoryform.state == null && state.equals("Finished"));

                if (match) {
                    return hasNoFormAnswers(mandatoryform.name);
                } else return state.equalsIgnoreCase(mandatoryform.state);
            };
            List<MandatoryForm> mandatoryForms = new ArrayList<MandatoryForm>(Predicate.filter(this.mandatoryforms, predicate));
            if (!mandatoryForms.isEmpty() && mandatoryForms.get(0).name != null) {
                // The form is looked up in the task's own forms first, then in the database by
                // name.
                externalForm = this.getForm(mandatoryForms.get(0).name);

                if (externalForm == null) {
                    externalForm = NemoApplication.dbHelper.getFormByName(mandatoryForms.get(0).name);
                }
            }
        }
        if (externalForm == null && state.equals("Finished") && NemoApplication.getSettings().checkPreviousForm() != null) {
            WorkOrderTasks orderTasks = new WorkOrderTasks(workorderid);
            String formname = NemoApplication.getSettings().checkPreviousForm(orderTasks, this);
            if (formname != null)  {
                externalForm = NemoApplication.dbHelper.getFormByName(formname);
            }

        }

		return externalForm;
	}

    /**
     * A form counts as answered only when a non-deleted registration with that name, compared
     * without case, has getUnFinished() null.
     */
    private boolean hasNoFormAnswers(String formExternalCode) {
        boolean hasNoAnswers = true;
        for (FormsRegistration form : getFormRegistrations()) {
            if (form.getUnFinished() == null && !form._deleted && form.name.equalsIgnoreCase(formExternalCode)) {
                hasNoAnswers = false;
            }
        }

        return hasNoAnswers;
    }

	/**
	 * Always reports the "MAS" collection system.
	 */
	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MAS");
	}

	/**
	 * A null result from the database is not cached, so it is queried again on the next call.
	 */
	public MarlinProgress getProgress() {
		if (progress == null) {
			progress = NemoApplication.dbHelper.getProgress(workorderid);
		}

		return progress;
	}

	/**
	 * Returns the first non-deleted hour registration whose timestamp equals the given one to the
	 * millisecond; a null timestamp gives null.
	 */
	public HourRegistration getHourRegistrationByTimestamp(Date timestamp) {
		List<HourRegistration> allHourRegistrations = getHours();

		if (timestamp != null) {
			for (HourRegistration hourRegistr : allHourRegistrations) {
				if (!hourRegistr._deleted && hourRegistr.timestamp != null && timestamp.compareTo(hourRegistr.timestamp) == 0) {
					return hourRegistr;
				}
			}
		}

		return null;
	}

	/**
	 * Deletion goes through the database helper rather than the soft-delete in deleteRegistration.
	 */
	public void removeHourRegistrationByTimestamp(Date timestamp) {
		HourRegistration hourRegistr = getHourRegistrationByTimestamp(timestamp);

		if (hourRegistr != null) {
            NemoApplication.dbHelper.deleteRegistration(hourRegistr, _id);
        }
	}

	/**
	 * Mirrors getUnAnsweredMandatoryForms without looking at answers. Article-group forms count
	 * for Finished or Unfinished. A mandatory entry counts when its state matches, or when it has
	 * no state and the state is Finished. Names are compared without case.
	 */
	public boolean isMandatoryForm(String currentFormName, String state) {
		if (state.equalsIgnoreCase("Finished") || state.equalsIgnoreCase("Unfinished")) {
            for (String groupForm : NemoApplication.getSettings().checkArticleGroupForms(this)) {
                if (currentFormName.equalsIgnoreCase(groupForm)) {
                    return true;
                }
            }
        }
		if (this.mandatoryforms != null) {
			for (MandatoryForm mandatoryForm : this.mandatoryforms) {
				if (currentFormName.equalsIgnoreCase(mandatoryForm.name)) {
                    boolean result = state.equalsIgnoreCase(mandatoryForm.state) || (state.equalsIgnoreCase("Finished") && mandatoryForm.state == null);
                    if (result) return true;
				}
			}
		}

		return false;
	}

    public void setOrdersDirty() {
        NemoApplication.dbHelper.setOrdersDirty(_id);
    }

    /**
     * Does nothing and returns null when an hour registration already exists at the activity's
     * start time, or when the activity is not hourable. Otherwise it appends the user's own
     * registration and the registrations of must-use team members to the caller's list, unsaved,
     * and returns the id of the user's own registration.
     */
    public UUID createActivityHourRegistrations(MASActivity activity, List<MASRegistration> registrations) {
        if (getHourRegistrationByTimestamp(activity.starttimestamp) == null) {
            HourRegistration r = createActivityHourRegistration(activity, null);

            if (r != null) {
                registrations.add(r);

                UUID hourRegistrationId = r._id;

                if (plannedteam != null && plannedteam.teammembers != null) {
                    for (TeamMember member : plannedteam.teammembers) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(activity.starttimestamp.getTime());
                        // The activity's start time itself is moved on for every listed member,
                        // including the user and members not flagged mustuse. Example: start
                        // 12:00:00.000 with members [self, A] moves to .010 on self with no
                        // registration, then A gets .020.
                        calendar.add(Calendar.MILLISECOND, 10); // Add 10 ms for hourRegistration unique starttimestamp
                        activity.starttimestamp = calendar.getTime();

                        if (member.member != null && !member.member.equalsIgnoreCase(Utils.username) && member.mustuse != null && member.mustuse == true) {
                            registrations.add(createActivityHourRegistration(activity, member.member));
                        }
                    }
                }

                return hourRegistrationId;
            }
        }

        return null;
    }

    /**
     * Returns null for activities that are not hourable. For Labour with labour codes enabled, the
     * first code in the returned code list is set on the registration.
     */
    private HourRegistration createActivityHourRegistration(MASActivity activity, String forUser) {
        if (activity.isHourable()) {
            HourRegistration r = new HourRegistration(activity);
            if (forUser != null) r.setRegisteredforuser(forUser);

            if (NemoApplication.getSettings().isLabourCodeEnabled() && activity.code.internalcode.equals("Labour")) {
                List codes = MAS.getCodes(Labourcode.class, null, null);

                if (!codes.isEmpty()) {
                    CodeType code = (CodeType) codes.get(0);
                    r.labourcode = code;
                }
            }

            return r;
        }

        return null;
    }

    /**
     * Returns each distinct ledo found in non-deleted ledo registrations, with duplicates dropped
     * through notInLedoList.
     */
    public List<Ledo> getLedos() {
		List<Ledo> ledos = new ArrayList<>();

		for (LedoRegistration ledoRegistration : Registration.filterDeleted(getRegistrations().getLedoSolutions())) {
			if (ledoRegistration.ledo != null && notInLedoList(ledos, ledoRegistration.ledo)) {
				ledos.add(ledoRegistration.ledo);
			}
		}

		return ledos;
	}

	/**
	 * Changes the given address in place: a country missing its external code or name is removed,
	 * and contact persons are always cleared.
	 */
	public static Address correctAddressForMAS(Address address) {
		if (address != null && address.country != null && (address.country.getExternalcode() == null || address.country.getName() == null)) {
			address.country = null;
		}

		if (address != null && address.contactpersons != null) {
			address.contactpersons = null;
		}

		return address;
	}

    /**
     * True only when there are at least as many ledo registrations as ledos and every registration
     * has a code with an external code; deleted registrations are included in both the count and
     * the check. Example: 2 ledos with 1 registration gives false, and no ledos with no
     * registrations gives true.
     */
    public boolean allLedosResolved() {
        int ledolistsize = ledolist != null ? ledolist.size() : 0;
        List<LedoRegistration> ledolistreg = getLedoSolutions();

        if (ledolistsize <= ledolistreg.size()) {
            for (LedoRegistration ledoreg : ledolistreg) {
                if (ledoreg.code == null || ledoreg.code.externalcode == null) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public void rememberCopy(Date timestamp) {
        if (timestamp != null) {
            NemoApplication.dbHelper.saveTaskCopy(_id, timestamp, "taskcopy");
        }
    }

    public String getTaskType() {
        if (tasktypecode != null) {
            return tasktypecode.externalcode;
        }
        return null;
    }

    /**
     * Clears this task's planned materials and equipment, temporary status, documents, copy marker
     * and saved MAS customer. It then sets _deleted in memory only, so getQuery and bindStatement
     * afterwards produce the delete statement.
     */
    public void removeTask(Context context) {
        NemoApplication.dbHelper.removePlanned(workorderid, _id, PlannedMaterial.getTable());
        NemoApplication.dbHelper.removePlanned(workorderid, _id, PlannedEquipment.getTable());
        NemoApplication.dbHelper.deleteTaskTempStatus(_id);
        removeTaskDocuments(context);
        NemoApplication.dbHelper.deleteTaskCopy(_id);
        NemoApplication.dbHelper.deleteMASCustomer(_id);
        this._deleted = true;
    }

    /**
     * Only documents that are not dirty are removed. The file itself is deleted only when the
     * setting allows it and this is the only row with that external code, so a file another task
     * also uses is kept.
     */
    private void removeTaskDocuments(Context context) {
        List<DmsDocument> documents = NemoApplication.dbHelper.getDocumentsByTaskId(_id);
        if (documents != null) {
            for (DmsDocument document : documents) {
                if (!document.isDirty()) {
                    if (NemoApplication.getSettings().deleteDocumentsAfterFinish()) {
                        if (NemoApplication.dbHelper.countDocumentsByExternalCode(document.externalcode) == 1) {
                            document.deleteFile(context);
                        }
                    }

                    document._deleted = true;
                    NemoApplication.dbHelper.replaceObject(document);
                }
            }
        }
    }

    /**
     * True when a non-deleted material registration's article group name matches, case ignored.
     */
    public boolean hasMaterialWithGroup(String groupname) {
        List<ArticleRegistration> articleRegistrations = this.getArticleRegistrations();
        Predicate.IPredicate<ArticleRegistration> predicate = articleRegistration -> !articleRegistration.isDeleted() && articleRegistration.article != null
            && articleRegistration.article.group != null && articleRegistration.article.group.getName() != null
            && articleRegistration.article.group.getName().equalsIgnoreCase(groupname);

        List<ArticleRegistration> list = new ArrayList<ArticleRegistration>(Predicate.filter(articleRegistrations, predicate));

        return !list.isEmpty();
    }

    /**
     * True when a non-deleted material registration's article has a class whose external code
     * matches, case ignored.
     */
    public boolean hasMaterialWithClass(String classname) {
        List<ArticleRegistration> articleRegistrations = this.getArticleRegistrations();
        Predicate.IPredicate<ArticleRegistration> predicate = articleRegistration -> {
            if (articleRegistration.isDeleted() == false && articleRegistration.article != null && articleRegistration.article.classes != null) {
                for (ArticleClass c : articleRegistration.article.classes) {
                    if (c.externalcode != null && c.externalcode.equalsIgnoreCase(classname)) {
                        return true;
                    }
                }
            }

            return false;
        };

        List<ArticleRegistration> list = new ArrayList<ArticleRegistration>(Predicate.filter(articleRegistrations, predicate));

        return !list.isEmpty();
    }

    public boolean actionsFinished() {
        return getUnfinishedAction() == null;
    }

    /**
     * Returns the first action with no state, or whose first state in sorted order is Started;
     * null means every action has moved past Started.
     */
    public MasActionType getUnfinishedAction() {
        for (final MasActionType action : getActions()) {
            final ActionStateRegistration state = getActionState(action);

            if (state == null || state.code.internalcode.compareTo("Started") == 0) {
                return action;
            }
        }

        return null;
    }

    /**
     * Sorts the SLA states list with its natural order and keeps the Finished registrations that
     * carry deadlines.
     */
    public List<SLARegistration> getFinishedSLADeadlines() {
        List<SLARegistration> registrations = getSLAStates();
        Collections.sort(registrations);

        List<SLARegistration> states = new ArrayList<>();
        for (final SLARegistration registration : registrations) {
            if (registration.statecode != null && registration.statecode.internalcode.equals("Finished") && registration.slacode.deadlines != null) {
                states.add(registration);
            }
        }

        return states;
    }

    /**
     * The last entry of getAllSLACodes, so the newest registration that carries only an SLA code
     * takes precedence over the SLA held in TaskBase.
     */
    public SLA getCurrentSLA() {
        List<SLA> slas = getAllSLACodes();
        return !slas.isEmpty() ? slas.get(slas.size() - 1) : null;
    }

    /**
     * Sorts the current SLA's deadlines in place and returns the index of the last deadline whose
     * external code matches, case ignored, or -1.
     */
    private int getDeadlineIndex(Deadline deadline) {
        SLA currentSLA = getCurrentSLA();
        int index = -1;

        if (currentSLA != null && currentSLA.deadlines != null) {
            Collections.sort(currentSLA.deadlines);

            for (Deadline currentSLADeadline : currentSLA.deadlines) {
                if (currentSLADeadline.externalcode.equalsIgnoreCase(deadline.externalcode)) {
                    index = currentSLA.deadlines.indexOf(currentSLADeadline);
                }
            }
        }

        return index;
    }

    /**
     * Adds up the Waiting periods whose deadline comes at or before the given one. Each period
     * ends at the next Open or Finished registration, or now when there is none. The sum is
     * returned in minutes, rounded half up. Example: Waiting at 10:00 followed by Open at 10:45:30
     * gives 2,730,000 ms, which is 45.5 minutes and returns 46.
     */
    private int getSLATimeWaiting(Deadline deadline) {
        BigDecimal waitingMillis = new BigDecimal(0);
        List<SLARegistration> slaRegistrations = getAllSLAStates();

        Collections.sort(slaRegistrations);

        for (int i = 0; i < slaRegistrations.size(); i++) {
            SLARegistration slaregistration = slaRegistrations.get(i);

            if (slaregistration.statecode.internalcode.equals("Waiting")) {
                Deadline slaDeadline = slaregistration.slacode.deadlines.get(0);

                // Missing sequence numbers are filled in on both deadline objects from their index
                // in the current SLA, so the objects are changed by this call.
                if (deadline.sequencenr == null || slaDeadline.sequencenr == null) {
                    deadline.sequencenr = getDeadlineIndex(deadline);
                    slaDeadline.sequencenr = getDeadlineIndex(slaDeadline);
                }

                if (deadline.sequencenr >= slaDeadline.sequencenr) {
                    SLARegistration slaRegistrationNext = getNextSLARegistration(slaregistration.timestamp);
                    long waitingEnd = 0;
                    long waitingStart = 0;

                    if (slaRegistrationNext != null) {
                        waitingEnd = slaRegistrationNext.timestamp.getTime();
                        waitingStart = slaregistration.timestamp.getTime();
                    } else {
                        waitingEnd = Time.now().getTime();
                        waitingStart = slaregistration.timestamp.getTime();
                    }

                    waitingMillis = waitingMillis.add(new BigDecimal(waitingEnd - waitingStart));
                }
            }
        }

        return waitingMillis.divide(new BigDecimal(60 * 1000),  RoundingMode.HALF_UP).intValue();
    }

    /**
     * Returns the first registration, in sorted order, that is later than the given time and is
     * Open or Finished, or null.
     */
    private SLARegistration getNextSLARegistration(Date currentTimestamp) {
        List<SLARegistration> slaRegistrations = getAllSLAStates();

        Collections.sort(slaRegistrations);

        for (SLARegistration registration : slaRegistrations) {
            if (registration.timestamp.getTime() > currentTimestamp.getTime() && (registration.statecode.internalcode.equals("Open") || registration.statecode.internalcode.equals("Finished"))) {
                return registration;
            }
        }

        return null;
    }

    public Date getNextSLADeadlineTimestamp() {
        Deadline nextDeadline = getNextSLADeadline();
        return nextDeadline != null ? getDeadlineTimeStamp(nextDeadline) : null;
    }

    /**
     * Adds the deadline's days, hours and minutes, then the Waiting minutes, to the caller
     * timestamp. Example: caller at 08:00, a 4-hour limit and 46 waiting minutes give 12:46.
     * Returns null when the caller timestamp or time limit is missing.
     */
    public Date getDeadlineTimeStamp(Deadline deadline) {
        int waitingTime = getSLATimeWaiting(deadline);

        if (details.caller != null && details.caller.timestamp != null && deadline != null && deadline.timelimit != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(details.caller.timestamp);

            if (deadline.timelimit.nrofdays != null) calendar.add(Calendar.DATE, deadline.timelimit.nrofdays);
            if (deadline.timelimit.nrofhours != null) calendar.add(Calendar.HOUR_OF_DAY, deadline.timelimit.nrofhours);
            if (deadline.timelimit.nrofminutes != null) calendar.add(Calendar.MINUTE, deadline.timelimit.nrofminutes);

            calendar.add(Calendar.MINUTE, waitingTime);

            return calendar.getTime();
        }

        return null;
    }

    /**
     * Registrations without a status code carry only an SLA code, so they are left out here and
     * collected by getAllSLACodes instead.
     */
    private List<SLARegistration> getAllSLAStates() {
        List<SLARegistration> slaRegistrations = new ArrayList<>();

        for (SLARegistration sla : getSLAStates()) {
            if (sla.statecode == null) continue;

            slaRegistrations.add(sla);
        }

        return slaRegistrations;
    }

    /**
     * The TaskBase SLA comes first, followed by the SLA code of each registration without a
     * status, in sorted order.
     */
    private List<SLA> getAllSLACodes() {
        List<SLA> slaCodes = new ArrayList<>();
        List<SLARegistration> states = getSLAStates();
        Collections.sort(states);

        if (this.sla != null) {
            slaCodes.add(sla);
        }

        for (SLARegistration slaRegistration : states) {
            if (slaRegistration.statecode != null) continue;

            slaCodes.add(slaRegistration.slacode);
        }

        return slaCodes;
    }

    /**
     * Searches newest first and compares the argument to the external code of each registration's
     * first deadline, case ignored.
     */
    public SLARegistration getLastSLAStatusRegistration(String statusCode) {
        List<SLARegistration> registrations = getAllSLAStates();
        Collections.sort(registrations);
        Collections.reverse(registrations);

        for (SLARegistration registration : registrations) {
            if (statusCode.equalsIgnoreCase(registration.slacode.deadlines.get(0).externalcode)) {
                return registration;
            }
        }

        return null;
    }

    /**
     * Finds the index of the last deadline, in sorted order, whose newest registration is Finished
     * (-1 when there is none) and asks the current SLA for the deadline after it.
     */
    public Deadline getNextSLADeadline() {
        SLA currentSLA = getCurrentSLA();

        if (currentSLA == null || currentSLA.deadlines == null) return null;

        Collections.sort(currentSLA.deadlines);
        int index = -1;

        for (Deadline slaDeadLine : currentSLA.deadlines) {
            SLARegistration slaregistration = getLastSLAStatusRegistration(slaDeadLine.externalcode);

            if (slaregistration == null || !slaregistration.statecode.internalcode.equals("Finished"))
                continue;

            index = currentSLA.deadlines.indexOf(slaDeadLine);
        }

        return currentSLA.getNextDeadline(index);
    }

    /**
     * A deadline whose time cannot be computed counts as on time; otherwise it must be strictly
     * later than now.
     */
    public boolean isDeadlineOnTime(Deadline deadline)
    {
        Date deadlineTimestamp = getDeadlineTimeStamp(deadline);

        if (deadlineTimestamp != null)
        {
            Date currentTimestamp = Time.now();

            return deadlineTimestamp.getTime() > currentTimestamp.getTime();
        }

        return true;
    }

    /**
     * True when the current SLA gives no next deadline, which includes having no SLA at all.
     */
    public boolean allDeadlinesFinished()
    {
        return getNextSLADeadline() == null;
    }

    /**
     * Reads TaskGroup.ExternalCode from the free content JSON and returns it only when it is a
     * string; any other shape gives null, and a JSON error is recorded as a handled exception.
     */
    public String getTaskGroupExternalCode() {
        if (this.details != null && details.getFreecontent() != null && details.getFreecontent().getDocument() != null) {
            JSONObject object = details.getFreecontent().getDocument();

            if (object != null && object.has("TaskGroup")) {
                try {
                    Object taskgroup = object.get("TaskGroup");

                    if (taskgroup instanceof JSONObject) {
                        JSONObject taskGroupObject = (JSONObject) taskgroup;

                        if (taskGroupObject.has("ExternalCode")) {
                            Object externalcode = taskGroupObject.get("ExternalCode");

                            if (externalcode instanceof String) {
                                return (String) externalcode;
                            }
                        }
                    }
                } catch (Exception e) {
                    NewRelic.recordHandledException(e);
                }
            }
        }

        return null;
    }
}
