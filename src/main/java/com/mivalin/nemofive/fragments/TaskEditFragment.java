/*
 * Builds a form for creating a new task, optionally prefilled from an existing task and a
 * customer, and either sends it to the Marlin service or stores it locally as a MAS task,
 * depending on the createTask setting. onCreateView resolves the customer, createView inflates and
 * configures the form from the settings, and fillForm sets defaults and then restores saved
 * values. When a task is copied in Marlin mode, only a loading view is shown until
 * getMarlinTaskConstraints returns and selectConstraints rebuilds the form. The buttons lead
 * through onClick to saveTask, which validates and then branches to saveTaskMarlin or saveTaskMAS;
 * both end in goBack unless a plan screen takes over. Field values survive pauses and rotation
 * through saveState and restoreState, together with a temporary task id that also links the photos
 * taken before saving.
 */
package com.mivalin.nemofive.fragments;

import adapters.ResourceSpinnerAdapter;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.fragment.app.FragmentManager;

import businessobjects.Constants;
import businessobjects.DMS.DmsDocument;
import businessobjects.GetLocationListener;
import businessobjects.MAS.Contactperson;
import businessobjects.MAS.Customer;
import businessobjects.MAS.CustomerDetails;
import businessobjects.MAS.Duration;
import businessobjects.MAS.Installation;
import businessobjects.MAS.Invoice;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASCustomer;
import businessobjects.MAS.Region;
import businessobjects.MAS.Task;
import businessobjects.MAS.TaskDocument;
import businessobjects.MDS.InstallationCode;
import businessobjects.MDS.MDSCustomer;
import businessobjects.MDS.MDSResource;
import businessobjects.MDS.MDSSimpleCodeType;
import businessobjects.MDS.Regioncode;
import businessobjects.MDS.SLACode;
import businessobjects.MDS.Settings.TaskMandatoryFields;
import businessobjects.MDS.Skillcode;
import businessobjects.MDS.TaskGroupcode;
import businessobjects.MDS.TaskTypeCode;
import businessobjects.MDS.Translation;
import businessobjects.Marlin.Distribution;
import businessobjects.Marlin.Marlin;
import businessobjects.Marlin.MarlinAddress;
import businessobjects.Marlin.MarlinCall;
import businessobjects.Marlin.MarlinCompany;
import businessobjects.Marlin.MarlinCustomer;
import businessobjects.Marlin.MarlinJsonResponse;
import businessobjects.Marlin.MarlinRelation;
import businessobjects.Marlin.MarlinTask;
import businessobjects.Marlin.MarlinTaskDocument;
import businessobjects.Marlin.MarlinTaskResponse;
import businessobjects.Marlin.MarlinTaskgroup;
import businessobjects.Marlin.MarlinTasktype;
import businessobjects.Registration.StateRegistration;
import businessobjects.Time;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.net.GetMarlinCallback;
import com.mivalin.nemofive.net.MarlinCallback;
import com.mivalin.nemofive.net.MarlinRequest;

import helpers.Predicate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import views.ClearEditText;
import views.DiscloseImageView;
import views.EditDuration;
import views.EditNumber;
import views.MultiSpinner;

/**
 * All views are looked up in createView and released in onDestroyView, while the non-view fields
 * (customer, preselections, temporary id, copied task) persist across a rebuild. That is what lets
 * onConfigurationChanged and selectConstraints recreate the form in place inside the same frame.
 */
public class TaskEditFragment extends BaseFragment {

    /**
     * Task states handed to saveTask. SAVE and PLAN also serve as values of the thirdParty
     * setting, which enableButtons and resourcesPredicate compare case-insensitively.
     */
    private static final String PLAN = "plan";
    private static final String EMERGENCY = "emergency";
    private static final String SAVE = "save";
    private static final String FREETASK = "freetask";
    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    private static final String CUSTOMERID = "customerid";
    private static final String MDSCUSTOMER = "MDScustomer";
    private static final String MASCUSTOMER = "MAScustomer";
    private static final String INSTALLATIONEXTERNALCODE = "installationExternlcode";
    private static final String TEMPTASKID = "TEMPTASKID";
    /**
     * Tags of the disclose rows; discloseOnClick switches on these strings to pick the screen to
     * open.
     */
    private static final String DOCUMENT_DISCLOSE = "document_disclose";
    private static final String HISTORY_DISCLOSE = "history_disclose";

    private FrameLayout mFrameLayout;
    private ViewSwitcher mLoadSwitcher;
    private ClearEditText mDescription;
    private ClearEditText mComments;
    private View mTaskTypeGroup;
    private View mTaskGroupChoice;
    private View mTaskInstallation;
    private ClearEditText mDateTime;
    private ClearEditText mCallDateTime;
    private TextView mLabelDescription;
    private TextView mLabelComment;
    private TextView mLabelTasktype;
    private TextView mLabelInstallation;
    private TextView mLabelTaskgroup;
    private TextView mLabelDateTime;
    private TextView mLabelCallDateTime;
    private MultiSpinner mTaskType;
    private MultiSpinner mTaskGroup;
    private MultiSpinner mInstallation;
    private MultiSpinner mContactPerson;
    private MultiSpinner mSkills;
    private EditDuration mDuration;
    private MultiSpinner mRequiredEmployees;
    private EditNumber mEmployeeAmount;
    private MultiSpinner mPreferredEmployees;
    private MultiSpinner mSLA;
    private MASCustomer mMASCustomer;
    private UUID mCustomerId;
    private String mInstallationExternalCode;
    private DiscloseImageView mEmergencyButton;
    private DiscloseImageView mSaveButton;
    private DiscloseImageView mPlanButton;
    private List<Skillcode> mSelectedSkills;
    private TaskTypeCode mSelectedTaskType;
    private TaskGroupcode mSelectedTaskGroup;
    /**
     * Key for documents attached before the task exists. fillForm creates it, saveState and
     * restoreState carry it across rebuilds, and saveTaskMAS makes it the new task's own id.
     */
    private UUID mTempTaskId = null;
    /**
     * Full sorted list of task type codes, stored by startCodeWorker so filterTaskTypeCode can
     * narrow the spinner by group and later restore the whole list.
     */
    private List<TaskTypeCode> mTaskTypeCodes;
    /**
     * Last object delivered by the constraints request; selectConstraints reads it to preselect
     * task type and group.
     */
    private MarlinTask mConstraints;
    private MarlinCallback mMarlinCallback;
    private GetMarlinCallback mMarlinConstraintCallback;
    /**
     * True while a Marlin request is in flight; both click listeners return early until the
     * response handler resets it.
     */
    private boolean mSaveClicked = false;
    /**
     * Task being copied; when set, description, duration, region, company and customer data can be
     * taken from it.
     */
    private Task mTaskToCopy;
    /**
     * All resources, loaded in createView. They are filtered for the employee spinners and
     * searched by login name when an emergency task needs the user's region.
     */
    private List<MDSResource> mListResources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Names this screen's interaction for New Relic monitoring.
        NewRelic.setInteractionName("TaskEditFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mTitle = Translation.Translate(inflater.getContext(), R.string.taskedit);

        mFrameLayout = new FrameLayout(inflater.getContext());

        // mTaskID is inherited from the base class; when it matches a stored MAS task, the form
        // becomes a copy of that task.
        if (mTaskID != null) {
            mTaskToCopy = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        if (getArguments() != null) {

            // The tasktype, taskgroup and skills keys are the same keys saveState writes. Once
            // onPause has written into the arguments, these reads restore the previous selections
            // as preselections.
            mCustomerId = (UUID) getArguments().getSerializable(CUSTOMERID);
            mMASCustomer = (MASCustomer) getArguments().getSerializable(MASCUSTOMER);
            mInstallationExternalCode = getArguments().getString(INSTALLATIONEXTERNALCODE);

            mSelectedTaskType = (TaskTypeCode) getArguments().getSerializable("tasktype");
            mSelectedTaskGroup = (TaskGroupcode) getArguments().getSerializable("taskgroup");
            mSelectedSkills = (List<Skillcode>) getArguments().getSerializable("skills");
        }

        // An MDSCustomer passed directly wins over a lookup by id. Either one is wrapped into a
        // MASCustomer only when no MASCustomer was passed.
        MDSCustomer tmpCustomer = (MDSCustomer) ((getArguments() != null) ? getArguments().getSerializable(MDSCUSTOMER) : null);

        if ((mCustomerId != null || tmpCustomer != null) && mMASCustomer == null) {

            MDSCustomer customer = (tmpCustomer != null) ? tmpCustomer : NemoApplication.dbHelper.getMASObject(mCustomerId, MDSCustomer.class);

            mMASCustomer = new MASCustomer(customer);
        }

        // Copying in Marlin mode first downloads the original task's constraints. createView(true)
        // shows only the loading state and selectConstraints builds the real form later, so
        // fillForm is not called on this path.
        if (mTaskToCopy != null && NemoApplication.getSettings().createTask().equalsIgnoreCase("Marlin")) {
            createView(inflater, true);
            getMarlinTaskConstraints(mTaskToCopy.workorderid);
        } else {
            createView(inflater, false);

            fillForm(getArguments());
        }

        return mFrameLayout;
    }

    private void createView(LayoutInflater inflater, boolean useConstraints) {

        // Inflated into mFrameLayout so that rotation and constraint loading can swap the form by
        // clearing the frame and inflating again.
        View view = inflater.inflate(R.layout.taskedit_new, mFrameLayout, false);
        TaskMandatoryFields mandatory = NemoApplication.getSettings().taskMandatoryFields();

        mFrameLayout.addView(view);

        mLoadSwitcher = view.findViewById(R.id.viewswitcher_load);

        if (useConstraints) {  // while downloading constraints only show loading

            // showNext switches to the loading child. Every field view reference stays null until
            // the form is built again, which saveState tolerates through its mDescription check.
            mLoadSwitcher.showNext();

            return;
        }

        // The layout has two slots for the task type row. Installation-driven mode uses the second
        // slot and hides the first; the chosen spinner, label and row are used everywhere
        // afterwards.
        if (NemoApplication.getSettings().taskTypeInstallation()) {
            mTaskType = view.findViewById(R.id.spinner_tasktype_2);
            mLabelTasktype = view.findViewById(R.id.label_tasktype_2);
            mTaskTypeGroup = view.findViewById(R.id.tasktype_choice_2);

            view.findViewById(R.id.tasktype_choice).setVisibility(View.GONE);
            view.findViewById(R.id.tasktype_choice_2).setVisibility(View.VISIBLE);
        } else {
            mTaskType = view.findViewById(R.id.spinner_tasktype);
            mLabelTasktype = view.findViewById(R.id.label_tasktype);
            mTaskTypeGroup = view.findViewById(R.id.tasktype_choice);

            view.findViewById(R.id.tasktype_choice).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tasktype_choice_2).setVisibility(View.GONE);
        }

        mSLA = view.findViewById(R.id.spinner_sla);
        mTaskGroupChoice = view.findViewById(R.id.taskgroup_choice);
        mTaskInstallation = view.findViewById(R.id.installation_choice);
        mTaskGroup = view.findViewById(R.id.spinner_taskgroup);
        mDateTime = view.findViewById(R.id.allocationDatetime);
        mDuration = view.findViewById(R.id.duration);
        mSkills = view.findViewById(R.id.spinner_skill);
        mRequiredEmployees = view.findViewById(R.id.spinner_required_employee);
        mPreferredEmployees = view.findViewById(R.id.spinner_preferred_employee);
        mEmployeeAmount = view.findViewById(R.id.employee_amount);
        mDescription = view.findViewById(R.id.taskDescription);
        mComments = view.findViewById(R.id.taskComments);
        mInstallation = view.findViewById(R.id.spinner_installation);
        mContactPerson = view.findViewById(R.id.spinner_contactperson);
        mCallDateTime = view.findViewById(R.id.callDatetime);

        // In Marlin mode the plan date row is hidden and descriptions are capped at 100
        // characters. Otherwise the Marlin-only rows for type, group, skills, employee count and
        // resources are hidden.
        if (NemoApplication.getSettings().createTask().equalsIgnoreCase("Marlin")) {
            view.findViewById(R.id.allocationDatetime_edit).setVisibility(View.GONE);
            mDescription.setMaxLength(100);
        } else {
            mTaskTypeGroup.setVisibility(View.GONE);
            view.findViewById(R.id.taskgroup_choice).setVisibility(View.GONE);
            view.findViewById(R.id.skill_choice).setVisibility(View.GONE);
            view.findViewById(R.id.employee_amount).setVisibility(View.GONE);
            view.findViewById(R.id.required_employee_choice).setVisibility(View.GONE);
            view.findViewById(R.id.preferred_employee_choice).setVisibility(View.GONE);
            view.findViewById(R.id.skill_choice).setVisibility(View.GONE);
        }

        // At least one employee; fillForm starts the value at 1.
        mEmployeeAmount.setMin(1);

        mLabelDescription = view.findViewById(R.id.taskDescription_label);
        mLabelTaskgroup = view.findViewById(R.id.label_taskgroup);
        mLabelInstallation = view.findViewById(R.id.label_installation);

        mLabelDateTime = view.findViewById(R.id.allocationDatetime_label);
        mLabelCallDateTime = view.findViewById(R.id.label_calldatetime);

        mLabelComment = view.findViewById(R.id.taskComments_label);

        // Mandatory fields get a trailing asterisk. The label text comes from the fresh inflation,
        // so rebuilding the form does not stack asterisks.
        mLabelDescription.setText(Utils.join("", mLabelDescription.getText(), mandatory.description ? "*" : ""));
        mLabelTasktype.setText(Utils.join("", mLabelTasktype.getText(), mandatory.tasktype ? "*" : ""));
        mLabelTaskgroup.setText(Utils.join("", mLabelTaskgroup.getText(), mandatory.taskgroup ? "*" : ""));
        mLabelInstallation.setText(Utils.join("", mLabelInstallation.getText(), mandatory.installation ? "*" : ""));
        mLabelComment.setText(Utils.join("", mLabelComment.getText(), mandatory.comment ? "*" : ""));

        // Task types load only when codes exist and the setting is on. Otherwise both task type
        // rows are hidden, which also makes validateTask skip the mandatory type check because
        // that check needs the row to be visible.
        if (mTaskType.getAdapter() == null && MAS.getCodeCount(TaskTypeCode.class, null, null) > 0 && NemoApplication.getSettings().taskType()) {
            List<TaskTypeCode> selection = new ArrayList<>();

            if (mSelectedTaskType != null) {
                selection.add(mSelectedTaskType);
            }

            // Codes load off the main thread; the preselected type is matched by external code
            // once the list arrives.
            startCodeWorker(TaskTypeCode.class, mTaskType, selection);
        } else {
            view.findViewById(R.id.tasktype_choice).setVisibility(View.GONE);
            view.findViewById(R.id.tasktype_choice_2).setVisibility(View.GONE);
        }

        if (mTaskGroup.getAdapter() == null && MAS.getCodeCount(TaskGroupcode.class, null, null) > 0 && NemoApplication.getSettings().taskGroup()) {
            List<TaskGroupcode> selection = new ArrayList<>();

            if (mSelectedTaskGroup != null) {
                selection.add(mSelectedTaskGroup);
            }

            startCodeWorker(TaskGroupcode.class, mTaskGroup, selection);
        } else {
            view.findViewById(R.id.taskgroup_choice).setVisibility(View.GONE);
        }

        // loadSLA runs after inflation because it needs the rows under mFrameLayout and may hide
        // them.
        loadSLA();

        if (mSkills.getAdapter() == null && MAS.getCodeCount(Skillcode.class, null, null) > 0 && NemoApplication.getSettings().skills()) {
            startCodeWorker(Skillcode.class, mSkills, mSelectedSkills);
        } else {
            view.findViewById(R.id.skill_choice).setVisibility(View.GONE);
        }

        if (NemoApplication.getSettings().resourceAmount()) {
            mEmployeeAmount.setVisibility(View.VISIBLE);
        } else {
            mEmployeeAmount.setVisibility(View.GONE);
        }

        // Loaded even when both employee spinners end up hidden, because saveTaskMarlin searches
        // this list for the emergency region.
        mListResources = NemoApplication.dbHelper.getAllObjects(MDSResource.class, null, null);

        // Resources are filtered and sorted once when either employee spinner is wanted. A spinner
        // whose filtered list is empty is hidden instead of being shown empty.
        if ((mRequiredEmployees.getAdapter() == null && NemoApplication.getSettings().requiredResources())
                || (mPreferredEmployees.getAdapter() == null && NemoApplication.getSettings().preferredResources())) {

            List<MDSResource> resources = new ArrayList<>(Predicate.filter(mListResources, resourcesPredicate));

            Collections.sort(resources);

            if (mRequiredEmployees.getAdapter() == null && NemoApplication.getSettings().requiredResources() && !resources.isEmpty()) {
                mRequiredEmployees.setAdapter(new ResourceSpinnerAdapter(getActivity(), resources, true));
                mRequiredEmployees.setOnItemSelectedListener(resourceSelected);

                // With requiredResourceSelection the first sorted resource is preselected.
                if (NemoApplication.getSettings().requiredResourceSelection()) {
                    mRequiredEmployees.setSelection(0);
                }
            } else {
                view.findViewById(R.id.required_employee_choice).setVisibility(View.GONE);
            }

            if (mPreferredEmployees.getAdapter() == null && NemoApplication.getSettings().preferredResources() && !resources.isEmpty()) {
                mPreferredEmployees.setAdapter(new ResourceSpinnerAdapter(getActivity(), resources, true));
                mPreferredEmployees.setOnItemSelectedListener(resourceSelected);
            } else {
                view.findViewById(R.id.preferred_employee_choice).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.required_employee_choice).setVisibility(View.GONE);
            view.findViewById(R.id.preferred_employee_choice).setVisibility(View.GONE);
        }

        // Only installations with an external code are offered, so every entry carries the code
        // that selectInstallation and both save paths read from it. The list is sorted before it
        // is shown.
        if (mMASCustomer != null && mMASCustomer.installations != null) {

            List<Installation> installations = new ArrayList<>();

            for (Installation i : mMASCustomer.installations) {
                if (i.externalcode != null) {
                    installations.add(i);
                }
            }

            Collections.sort(installations);

            ArrayAdapter<Installation> arrayAdapter =
                    new ArrayAdapter<>(inflater.getContext(),
                            R.layout.spinner_item,
                            installations);
            mInstallation.setAdapter(arrayAdapter);
        } else {
            view.findViewById(R.id.installation_choice).setVisibility(View.GONE);
        }

        // Contact persons come from the customer's address and are offered only when the
        // contactPerson setting is on.
        if (mMASCustomer != null && mMASCustomer.address != null && mMASCustomer.address.contactpersons != null && NemoApplication.getSettings().contactPerson()) {

            ArrayAdapter<Contactperson> arrayAdapter =
                    new ArrayAdapter<>(inflater.getContext(),
                            R.layout.spinner_item,
                            mMASCustomer.address.contactpersons);
            mContactPerson.setAdapter(arrayAdapter);
        } else {
            view.findViewById(R.id.contactperson_choice).setVisibility(View.GONE);
        }

        // mDateTime shares the button listener; onClick falls through to the date editor for any
        // TextView that is not one of the three buttons.
        mDateTime.setOnClickListener(onClick);
        mCallDateTime.setOnClickListener(onCallDateTimeClick);

        mEmergencyButton = view.findViewById(R.id.saveEmergencyButton);
        mEmergencyButton.setOnClickListener(onClick);

        mSaveButton = view.findViewById(R.id.saveButton);
        mSaveButton.setOnClickListener(onClick);

        mPlanButton = view.findViewById(R.id.saveProposalButton);

        mPlanButton.setOnClickListener(onClick);

        // Starts as if no third-party resource were selected; resourceSelected re-evaluates this
        // on each selection change.
        enableButtons(false);

        // Installation changes drive the task type only in installation-driven mode, whereas group
        // changes always run taskGroupInstallation.
        if (NemoApplication.getSettings().taskTypeInstallation()) {
            mInstallation.setOnItemSelectedListener(installationSelect);
        }

        mTaskGroup.setOnItemSelectedListener(taskGroupSelect);
        mTaskType.setOnItemSelectedListener(taskTypeSelected);
    }

    /**
     * Decides which save buttons show. Example in Marlin mode with the thirdParty setting "save"
     * and a third-party resource selected: save stays visible, while plan and emergency are
     * hidden. Outside Marlin mode only the save button shows, relabelled as a plain save.
     */
    private void enableButtons(boolean thirdParty) {

        String thirdPartyMode = NemoApplication.getSettings().thirdParty();

        if (NemoApplication.getSettings().createTask().equalsIgnoreCase("Marlin")) {

            if (!NemoApplication.getSettings().taskEditSave() ||
                    (thirdParty &&
                            !thirdPartyMode.equalsIgnoreCase(SAVE) &&
                            !thirdPartyMode.equalsIgnoreCase(PLAN))) {
                mSaveButton.setVisibility(View.GONE);
            } else {
                mSaveButton.setVisibility(View.VISIBLE);
            }

            if (!NemoApplication.getSettings().taskEditPlan() ||
                    (thirdParty && !thirdPartyMode.equalsIgnoreCase(PLAN))) {
                mPlanButton.setVisibility(View.GONE);
            } else {
                mPlanButton.setVisibility(View.VISIBLE);
            }

            if (!NemoApplication.getSettings().taskEditEmergency() || thirdParty) {
                mEmergencyButton.setVisibility(View.GONE);
            } else {
                mEmergencyButton.setVisibility(View.VISIBLE);
            }
        } else {
            mPlanButton.setVisibility(View.GONE);
            mEmergencyButton.setVisibility(View.GONE);

            mSaveButton.setContents(Translation.Translate(mSaveButton.getContext(), R.string.save), null);
        }
    }

    /**
     * One third-party resource in either the required or the preferred spinner is enough to switch
     * the buttons into third-party mode.
     */
    private final AdapterView.OnItemSelectedListener resourceSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            boolean thirdParty = false;

            if (mRequiredEmployees.getSelectedItems() != null) {
                for (Object obj : mRequiredEmployees.getSelectedItems()) {
                    if (((MDSResource) obj).isThirdParty()) {
                        thirdParty = true;

                        break;
                    }
                }
            }

            if (mPreferredEmployees.getSelectedItems() != null) {
                for (Object obj : mPreferredEmployees.getSelectedItems()) {
                    if (((MDSResource) obj).isThirdParty()) {
                        thirdParty = true;

                        break;
                    }
                }
            }

            enableButtons(thirdParty);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

            enableButtons(false);
        }
    };

    private final Predicate.IPredicate<MDSResource> resourcesPredicate = resource -> {

        // only active resources with a login; non-employees only when third parties may be saved or planned
        if (!NemoApplication.getSettings().thirdParty().equalsIgnoreCase(SAVE)
                && !NemoApplication.getSettings().thirdParty().equalsIgnoreCase(PLAN)
                && (resource.resourceclass == null || !resource.resourceclass.equalsIgnoreCase("Employee"))
                || resource.loginname == null || resource.status == null || !resource.status.equalsIgnoreCase("A")) {
            // Because && binds tighter than ||, the employee test applies only outside the save
            // and plan modes, while the login and status tests apply in every mode.
            return false;
        }

        // With hourUserChangeRegion, resources are limited to the copied task's region name or
        // else the customer's region, compared case-insensitively. A task or customer without a
        // region keeps every resource, and with neither a task nor a customer no region filtering
        // happens.
        if (NemoApplication.getSettings().hourUserChangeRegion()) {
            if (mTaskToCopy != null) {
                return mTaskToCopy.region == null || (mTaskToCopy.region.name != null && mTaskToCopy.region.name.equalsIgnoreCase(resource.region));
            } else if (mMASCustomer != null) {
                return mMASCustomer.region == null || mMASCustomer.region.equalsIgnoreCase(resource.region);
            } else {
                return true;
            }
        } else {
            return true;
        }
    };

    private final AdapterView.OnItemSelectedListener installationSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Installation changes and group changes both recompute the task type from the current
            // group and installation pair.
            taskGroupInstallation();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private final AdapterView.OnItemSelectedListener taskGroupSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            taskGroupInstallation();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private final AdapterView.OnItemSelectedListener taskTypeSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            TaskTypeCode tasktype = (TaskTypeCode) mTaskType.getSelectedItem();
            TaskGroupcode taskgroup = (TaskGroupcode) mTaskGroup.getSelectedItem();

            if (tasktype != null) {
                // The group is changed only when it differs from the type's group, compared
                // case-insensitively, so an already matching group is not selected again.
                if (tasktype.taskgroup != null && (taskgroup == null || !taskgroup.externalcode.equalsIgnoreCase(tasktype.taskgroup))) {
                    selectCode(mTaskGroup, tasktype.taskgroup);
                }

                // Presets the duration from the type's minutes; for example 45 becomes 45 × 60 ×
                // 1000 = 2,700,000 ms.
                if (tasktype.duration != null) {
                    mDuration.setDuration(new Duration(tasktype.duration.longValue() * 60 * 1000));
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private final View.OnClickListener discloseOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Routes a disclose row by its tag. The photo screen receives the temporary task id,
            // so photos are stored under it before the task itself exists.
            String tag = (String) v.getTag();

            if (getActivity() != null) {
                switch (tag) {
                    case DOCUMENT_DISCLOSE:
                        ((MainActivity) getActivity()).showFragment(PhotoFragment.newInstance(mTempTaskId));

                        break;
                    case HISTORY_DISCLOSE:

                        // The history screen needs the customer's external code and opens nothing
                        // without it.
                        if (mMASCustomer != null && mMASCustomer.externalcode != null) {
                            ((MainActivity) getActivity()).showFragment(HistoryFragment.newInstance(mMASCustomer.externalcode,
                                    mMASCustomer.address, false));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout is rebuilt with the current values carried over through a temporary bundle.
        // fillForm applies the saved values over its defaults, so the temporary id and its
        // documents are kept and the photo row is added again.
        Bundle save = new Bundle();

        // The inflater is taken from the frame's context because this callback receives none.
        LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        saveState(save);

        // The selections are copied back into the preselection fields because createView hands
        // them to startCodeWorker, which restores spinner choices by external code once the lists
        // finish loading in the background.
        if (save.getBoolean("statesaved", false)) {
            mSelectedTaskType = (TaskTypeCode) save.getSerializable("tasktype");
            mSelectedTaskGroup = (TaskGroupcode) save.getSerializable("taskgroup");
            mSelectedSkills = (List<Skillcode>) save.getSerializable("skills");
        }

        // The old form is removed before the new one is inflated into the same frame.
        mFrameLayout.removeAllViews();

        createView(inflater, false);
        fillForm(save);
    }

    @Override
    public void onDestroyView() {

        // Dropping the view references lets the Marlin response handler detect a destroyed view
        // through its mLoadSwitcher check and keeps saveState from writing values from old views.
        super.onDestroyView();

        mFrameLayout = null;
        mLoadSwitcher = null;
        mDescription = null;
        mComments = null;
        mDateTime = null;
        mCallDateTime = null;
        mLabelDescription = null;
        mLabelTasktype = null;
        mLabelInstallation = null;
        mLabelTaskgroup = null;
        mLabelDateTime = null;
        mLabelCallDateTime = null;
        mTaskTypeGroup = null;
        mTaskGroupChoice = null;
        mTaskInstallation = null;
        mSLA = null;
        mTaskType = null;
        mTaskGroup = null;
        mInstallation = null;
        mContactPerson = null;
        mDuration = null;
        mSkills = null;
        mRequiredEmployees = null;
        mPreferredEmployees = null;
        mEmployeeAmount = null;
        mEmergencyButton = null;
        mSaveButton = null;
        mPlanButton = null;
    }

    @Override
    public void onDestroy() {

        // getMarlinTaskConstraints creates a new constraint callback whenever this field is null.
        mMarlinCallback = null;
        mMarlinConstraintCallback = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {

        // Writing into the arguments means the form comes back filled when the view is created
        // again, since onCreateView and fillForm read that same bundle.
        if (getArguments() != null) {

            saveState(getArguments());
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        saveState(outState);
    }

    /**
     * Writes the form into a bundle under fixed keys and marks it with statesaved. Nothing is
     * written while only the loading view exists, because the field views are still null then.
     */
    private void saveState(Bundle outState) {

        if (mDescription != null) {
            outState.putString("description", mDescription.getText().toString());
            outState.putString("comments", mComments.getText().toString());
            outState.putString("plandatetime", mDateTime.getText().toString());
            outState.putString("calldatetime", mCallDateTime.getText().toString());

            if (mTaskType.getSelectedItem() != null) {
                outState.putSerializable("tasktype", (TaskTypeCode) mTaskType.getSelectedItem());
            }
            if (mTaskGroup.getSelectedItem() != null) {
                outState.putSerializable("taskgroup", (TaskGroupcode) mTaskGroup.getSelectedItem());
            }

            // Installation, contact person and SLA are stored as positions, so restoring them
            // depends on the rebuilt lists having the same order.
            if (mInstallation.getSelectedItemPosition() != null) {
                outState.putInt("installation", mInstallation.getSelectedItemPosition());
            }

            if (mContactPerson.getSelectedItemPosition() != null) {
                outState.putInt("contactperson", mContactPerson.getSelectedItemPosition());
            }

            // Removing the key matters because onPause writes repeatedly into the same arguments
            // bundle; otherwise a duration from an earlier pause would return after the field had
            // been cleared.
            if (mDuration.getDuration() != null) {
                outState.putLong("duration", mDuration.getDuration().getTime());
            } else {
                outState.remove("duration");
            }
            if (mSkills.getSelectedItems() != null) {
                outState.putSerializable("skills", mSkills.getSelectedItems());
            }
            if (mRequiredEmployees.getSelectedItemPositions() != null) {
                outState.putSerializable("requiredemployees", mRequiredEmployees.getSelectedItemPositions());
            }
            if (mPreferredEmployees.getSelectedItemPositions() != null) {
                outState.putSerializable("preferredemployees", mPreferredEmployees.getSelectedItemPositions());
            }

            if (mSLA.getSelectedItemPosition() != null) {
                outState.putInt("sla", mSLA.getSelectedItemPosition());
            }

            if (mEmployeeAmount.getValue() != null) {
                outState.putSerializable("employee_amount", mEmployeeAmount.getValue());
            }

            // The temporary id is saved so that documents added under it stay attached after a
            // restore.
            outState.putBoolean("statesaved", true);
            outState.putSerializable(TEMPTASKID, mTempTaskId);
        }
    }

    private void restoreState(Bundle savedInstanceState) {

        // Runs only from fillForm, after the defaults, so saved values win. Missing int keys fall
        // back to position 0.
        if (savedInstanceState.getBoolean("statesaved", false)) {
            mDescription.setText(savedInstanceState.getString("description"));
            mComments.setText(savedInstanceState.getString("comments"));
            mDateTime.setText(savedInstanceState.getString("plandatetime"));
            mCallDateTime.setText(savedInstanceState.getString("calldatetime"));
            mInstallation.setSelection(savedInstanceState.getInt("installation"));
            mContactPerson.setSelection(savedInstanceState.getInt("contactperson"));
            mSLA.setSelection(savedInstanceState.getInt("sla"));

            // The employee spinners have no adapter when they were hidden, so their selections are
            // restored only when they were set up.
            if (mRequiredEmployees.getAdapter() != null) {
                mRequiredEmployees.setSelection((ArrayList<Integer>) savedInstanceState.getSerializable("requiredemployees"));
            }
            if (mPreferredEmployees.getAdapter() != null) {
                mPreferredEmployees.setSelection((ArrayList<Integer>) savedInstanceState.getSerializable("preferredemployees"));
            }

            // A missing duration key means the field was left empty, so it is emptied again.
            if (savedInstanceState.containsKey("duration")) {
                mDuration.setDuration(new Duration(savedInstanceState.getLong("duration")));
            } else {
                mDuration.setText("");
            }
            // May set null when no employee count was saved, which replaces the default of 1 set
            // by fillForm.
            mEmployeeAmount.setValue((BigDecimal) savedInstanceState.getSerializable("employee_amount"));
            mTempTaskId = (UUID) savedInstanceState.getSerializable(TEMPTASKID);
        }
    }

    private void fillForm(Bundle savedInstanceState) {

        // Sets defaults, overlays saved values and then adds the photo row. The temporary id is
        // made before restoreState so a saved id replaces it, and the documents are counted
        // afterwards, so they are counted under the restored id; for example, two photos taken
        // before a rotation still show as 2.
        ViewGroup taskLayout = mFrameLayout.findViewById(R.id.task_disclose);

        // One hour, 3,600,000 ms, unless the copied task has its own duration or a saved value is
        // restored.
        mDuration.setDuration(new Duration(3600000L));

        if (mTaskToCopy != null) {

            if (NemoApplication.getSettings().taskEditCopyDescription()) {
                mDescription.setText(mTaskToCopy.getDetails().description1);
                mComments.setText(mTaskToCopy.getDetails().comments);
            }

            if (mTaskToCopy.getDetails().duration != null) {
                mDuration.setDuration(mTaskToCopy.getDetails().duration);
            }
        }

        mEmployeeAmount.setValue(new BigDecimal(1));

        // Plan date and call date both start at the current time, in the same format that
        // getDateTime and validateDateTime parse.
        String datetime = Constants.DATE_FORMAT_DATETIME_YEAR().format(Time.now().getTime());

        mDateTime.setText(datetime);

        datetime = Constants.DATE_FORMAT_DATETIME_YEAR().format(Time.now().getTime());

        mCallDateTime.setText(datetime);

        mTempTaskId = UUID.randomUUID();

        // Preselects the installation passed through the arguments, if the spinner lists it.
        selectInstallation(mInstallationExternalCode);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        if (getContext() != null) {
            // The photo row is added to the task_disclose group with the document count.
            // addDiscloseValue may return null, in which case no click listener is attached.
            int count = NemoApplication.dbHelper.countDocumentsByTaskId(mTempTaskId);

            View discloseView = Utils.Views.addDiscloseValue(getContext(), taskLayout, DOCUMENT_DISCLOSE, R.string.photos,
                    new Object[]{Translation.Translate(getContext(), R.string.amount) + ": " + count});

            if (discloseView != null) {
                discloseView.setOnClickListener(discloseOnClick);
            }
        }
    }

    private void loadSLA() {

        // With slaCompany, SLA codes are limited to a company id taken from the copied task first
        // and from the customer second. Without any matching codes, the SLA row and the call date
        // row are hidden together.
        String companyId = null;

        if (NemoApplication.getSettings().slaCompany()) {
            if (mTaskToCopy != null && mTaskToCopy.companyid != null)
                companyId = mTaskToCopy.companyid;
            else if (mMASCustomer != null)
                companyId = mMASCustomer.companyid;
        }

        if (mSLA.getAdapter() == null && MAS.getCodeCount(SLACode.class, companyId, null) > 0) {
            List<SLACode> slas = MAS.getCodes(SLACode.class, companyId, null);

            Collections.sort(slas);

            mSLA.setAdapter(new ArrayAdapter<>(mFrameLayout.getContext(), R.layout.spinner_item, slas));
        } else {
            mFrameLayout.findViewById(R.id.calldatetime_edit).setVisibility(View.GONE);
            mFrameLayout.findViewById(R.id.sla_choice).setVisibility(View.GONE);
        }
    }

    private void selectInstallation(String code) {

        // Linear, case-insensitive search by external code that stops at the first match. It runs
        // only when an installation code was passed and the spinner has a list.
        if (mInstallationExternalCode != null && mInstallation.getAdapter() != null) {
            for (int i = 0; i < mInstallation.getAdapter().getCount(); i++) {

                Installation installation = (Installation) mInstallation.getAdapter().getItem(i);

                if (installation != null) {
                    if (installation.externalcode.equalsIgnoreCase(code)) {
                        mInstallation.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    private void taskGroupInstallation() {

        // In installation-driven mode the task type code is the group code followed by the
        // installation's module; for example, group "GR" with module "M1" selects type "GRM1".
        // Without an installation, and only outside installation-driven mode, the type list is
        // narrowed by group instead.
        TaskGroupcode taskgroup = (TaskGroupcode) mTaskGroup.getSelectedItem();
        Installation installation = (Installation) mInstallation.getSelectedItem();
        String code = null;

        if (taskgroup != null && installation != null) {
            code = Utils.join("", taskgroup.externalcode, installation.getModule());

            selectCode(mTaskType, code);
        } else if (taskgroup != null && !NemoApplication.getSettings().taskTypeInstallation()) {
            filterTaskTypeCode(taskgroup.externalcode);
        }
    }

    private void filterTaskTypeCode(String taskgroupCode) {

        // Keeps types that have no group or the given group and replaces the spinner's adapter. A
        // single remaining type is selected automatically, and a null group restores the full
        // list. Nothing happens before startCodeWorker has stored the list.
        if (mTaskTypeCodes != null && mTaskType != null && getContext() != null) {
            if (taskgroupCode != null) {
                Predicate.IPredicate<TaskTypeCode> filter = object -> object.taskgroup == null
                        || object.taskgroup.equalsIgnoreCase(taskgroupCode);

                List<TaskTypeCode> newList = new ArrayList<>(Predicate.filter(mTaskTypeCodes, filter));
                ArrayAdapter<TaskTypeCode> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, newList);

                mTaskType.setAdapter(arrayAdapter);

                if (newList.size() == 1) {
                    mTaskType.setSelection(0);
                }
            } else {
                ArrayAdapter<TaskTypeCode> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, mTaskTypeCodes);

                mTaskType.setAdapter(arrayAdapter);
            }
        }
    }

    private void selectCode(MultiSpinner multiSpinner, String code) {

        // Selects the first entry whose external code matches case-insensitively. A null code, an
        // empty list or no match leaves the current selection unchanged.
        ArrayAdapter<MDSSimpleCodeType> adapter = multiSpinner.getAdapter();

        if (adapter != null && adapter.getCount() > 0) {
            int pos = -1;

            if (code != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    MDSSimpleCodeType codeType = adapter.getItem(i);

                    if (codeType != null && codeType.externalcode != null) {
                        if (codeType.externalcode.equalsIgnoreCase(code)) {
                            pos = i;

                            break;
                        }
                    }
                }
            }

            if (pos > -1) {
                multiSpinner.setSelection(pos);
            }
        }
    }

    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Clicks are ignored while a Marlin request runs, which stops a second send while the
            // first is pending.
            if (mSaveClicked) {
                return;
            }

            int id = v.getId();

            if (id == R.id.saveButton) {
                // When taskEditFreeTask is on, save first asks whether this is a free task: the ok
                // button saves as FREETASK and the other button as a normal SAVE.
                if (!NemoApplication.getSettings().taskEditFreeTask()) {
                    saveTask(SAVE);
                } else if (getContext() != null) {
                    Dialogs.Confirm(getContext(),
                            Translation.Translate(getContext(), R.string.free_task),
                            Translation.Translate(getContext(), R.string.is_a_free_task),
                            Translation.Translate(getContext(), R.string.no),
                            Translation.Translate(getContext(), R.string.yes),
                            target -> {
                                if (target.getId() == R.id.okButton) {
                                    saveTask(FREETASK);
                                } else {
                                    saveTask(SAVE);
                                }
                            }
                    );
                }
            } else if (id == R.id.saveProposalButton) {
                saveTask(PLAN);
            } else if (id == R.id.saveEmergencyButton) {
                saveTask(EMERGENCY);
            } else if (v instanceof TextView) {
                dateTimeEdit(mDateTime);
            }
        }
    };

    private final View.OnClickListener onCallDateTimeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mSaveClicked)
                return;

            dateTimeEdit(mCallDateTime);
        }
    };

    private void dateTimeEdit(final ClearEditText editText) {

        // The dialog opens on the date already in the field, or on the current time when the field
        // is empty or fails to parse. The chosen value is written back in the same format.
        if (getContext() != null) {
            Calendar calendar = Calendar.getInstance();

            try {
                if (editText.getText() != null && !editText.getText().toString().isEmpty()) {
                    Date date = Constants.DATE_FORMAT_DATETIME_YEAR().parse(editText.getText().toString());

                    if (date != null) {
                        calendar.setTime(date);
                    }
                }
            } catch (Exception e) {
                LogInstrumentation.w("TaskEditFragment", "Date time edit invalid format");
            }

            Dialogs.DateTimeEdit(getContext(),
                    calendar,
                    Translation.Translate(getContext(), R.string.cancel),
                    Translation.Translate(getContext(), R.string.ok),
                    false,
                    selected -> editText.setText(Constants.DATE_FORMAT_DATETIME_YEAR().format(selected.getTime()))
            );
        }
    }

    private boolean validateTask() {

        // Runs every check instead of stopping at the first, so all failing labels show their
        // error at once, and a passing check clears any earlier error. Mandatory type, group and
        // installation are enforced only while their rows are visible.
        TaskMandatoryFields mandatoryFields = NemoApplication.getSettings().taskMandatoryFields();
        boolean result = true;

        if (getContext() != null) {
            if (mandatoryFields.description && mDescription.getText().toString().isEmpty()) {
                mLabelDescription.setError(Translation.Translate(getContext(), R.string.required_field));

                result = false;
            } else {
                mLabelDescription.setError(null);
            }

            if (mandatoryFields.comment && mComments.getText().toString().isEmpty()) {
                mLabelComment.setError(Translation.Translate(getContext(), R.string.required_field));

                result = false;
            } else {
                mLabelComment.setError(null);
            }

            if (mandatoryFields.tasktype && mTaskType.getSelectedItem() == null && mTaskTypeGroup.getVisibility() == View.VISIBLE) {
                mLabelTasktype.setError(Translation.Translate(getContext(), R.string.required_field));

                result = false;
            } else {
                mLabelTasktype.setError(null);
            }

            if (mandatoryFields.taskgroup && mTaskGroup.getSelectedItem() == null && mTaskGroupChoice.getVisibility() == View.VISIBLE) {
                mLabelTaskgroup.setError(Translation.Translate(getContext(), R.string.required_field));

                result = false;
            } else {
                mLabelTaskgroup.setError(null);
            }

            if (mandatoryFields.installation && mInstallation.getSelectedItem() == null && mTaskInstallation.getVisibility() == View.VISIBLE) {
                mLabelInstallation.setError(Translation.Translate(getContext(), R.string.required_field));

                result = false;
            } else {
                mLabelInstallation.setError(null);
            }

            // An empty duration fails validation without marking any label.
            if (mDuration.getDuration() == null) {
                result = false;
            }

            // Both date fields must parse even when their rows are hidden; fillForm fills them
            // with the current time, so hidden rows pass.
            if (!validateDateTime(mDateTime)) {
                mLabelDateTime.setError(Translation.Translate(getContext(), R.string.invalid_date));

                result = false;
            } else {
                mLabelDateTime.setError(null);
            }

            if (!validateDateTime(mCallDateTime)) {
                mLabelCallDateTime.setError(Translation.Translate(getContext(), R.string.invalid_date));

                result = false;
            } else {
                mLabelCallDateTime.setError(null);
            }
        } else {
            // Without a context no error text can be translated, so the task counts as invalid.
            return false;
        }

        return result;
    }

    private void saveTask(String taskState) {

        if (validateTask()) {

            // Documents are collected by the temporary id before branching. Marlin mode builds and
            // sends the task directly. Otherwise the MAS task waits for the last known location
            // and is saved without one when that lookup fails.
            final List<DmsDocument> docList = NemoApplication.dbHelper.getDocumentsByTaskId(mTempTaskId);

            if (NemoApplication.getSettings().createTask().equalsIgnoreCase("Marlin")) {
                saveTaskMarlin(docList, taskState);
            } else {
                if (getContext() != null) {
                    ((MainActivity) getContext()).getLastLocation(new GetLocationListener() {
                        @Override
                        public void onSuccess(Location location) {

                            saveTaskMAS(docList, location);
                        }

                        @Override
                        public void onFailure() {

                            saveTaskMAS(docList, null);
                        }
                    });
                }
            }
        } else {
            if (getContext() != null) {
                Dialogs.Alert(getContext(),
                        Translation.Translate(getContext(), R.string.warning),
                        Translation.Translate(getContext(), R.string.required_fields_warning),
                        Translation.Translate(getContext(), R.string.ok),
                        null);
            }
        }
    }

    private void saveTaskMarlin(List<DmsDocument> docList, String taskState) {

        // Builds a MarlinTask from the form and from the customer or the copied task, then hands
        // it on by state: PLAN opens the plan range screen, EMERGENCY sends with a distribution at
        // the current time, and SAVE or FREETASK sends normally.
        MarlinTask task = new MarlinTask();

        task.copyMasTask(mTaskToCopy);

        List<String> requiredEmployees = new ArrayList<>();
        List<String> preferredEmployees = new ArrayList<>();
        SLACode sla = (SLACode) mSLA.getSelectedItem();
        Date callDate = getDateTime(mCallDateTime);
        // This local value becomes the archivetask flag in sendTaskToMarlin and is separate from
        // task.splitallowed. It starts true only for SAVE and stays true only when at least one
        // resource is selected and every selected resource is third party; for example, one
        // third-party required resource with SAVE gives archivetask=true.
        boolean splitallowed = taskState.equals(SAVE);

        if (callDate != null) {
            task.call = new MarlinCall(callDate);
        } else {
            task.call = new MarlinCall();
        }

        if (sla != null) {
            task.setSLACode(Time.now(), sla);
        }

        task.description = mDescription.getText().toString();
        task.info = mComments.getText().toString();

        // Emergency tasks carry no resources. For PLAN the codes go into the plan lists, otherwise
        // into the fixed and preferred lists.
        if (mRequiredEmployees.getSelectedItems() != null && !taskState.equals(EMERGENCY)) {
            for (Object obj : mRequiredEmployees.getSelectedItems()) {
                MDSResource res = (MDSResource) obj;

                requiredEmployees.add(res.externalresourceid);

                if (!res.isThirdParty()) {
                    splitallowed = false;
                }
            }

            if (!requiredEmployees.isEmpty()) {
                if (taskState.equals(PLAN)) {
                    task.planfixedresourcecodes = requiredEmployees;
                } else {
                    task.fixedresourcecodes = requiredEmployees;
                }
            }
        }

        if (mPreferredEmployees.getSelectedItems() != null && !taskState.equals(EMERGENCY)) {
            for (Object obj : mPreferredEmployees.getSelectedItems()) {
                MDSResource res = (MDSResource) obj;

                preferredEmployees.add(res.externalresourceid);

                if (!res.isThirdParty()) {
                    splitallowed = false;
                }
            }

            if (!preferredEmployees.isEmpty()) {
                if (taskState.equals(PLAN)) {
                    task.planpreferredresourcecodes = preferredEmployees;
                } else {
                    task.preferredresourcecodes = preferredEmployees;
                }
            }
        }

        if (requiredEmployees.isEmpty() && preferredEmployees.isEmpty()) {
            splitallowed = false;
        }

        // task.splitallowed is set when both lists have entries or either has more than one, and
        // below when more than one resource is required. A selected task type later overwrites it
        // with the type's own flag.
        if (!requiredEmployees.isEmpty() && !preferredEmployees.isEmpty()
                || requiredEmployees.size() > 1 || preferredEmployees.size() > 1) {
            task.splitallowed = true;
        }

        if (taskState.equals(PLAN) || taskState.equals(SAVE)) {
            // Only PLAN and SAVE use the requested employee count, falling back to 1 when the
            // field is empty; emergency and free tasks always ask for one resource.
            task.numberofrequiredresources = mEmployeeAmount.getValue() != null ? mEmployeeAmount.getValue().intValue() : 1;

            if (task.numberofrequiredresources > 1) {
                task.splitallowed = true;
            }
        } else {
            task.numberofrequiredresources = 1;
        }

        // Skills are sent as their external codes.
        if (mSkills.getSelectedItems() != null && !mSkills.getSelectedItems().isEmpty()) {
            task.skillcodes = new ArrayList<>();

            for (Object obj : mSkills.getSelectedItems()) {
                task.skillcodes.add(((MDSSimpleCodeType) obj).externalcode);
            }
        }

        // region is resource region if task is emergency

        if (taskState.equals(EMERGENCY)) {

            // The current user's resource is found by a case-insensitive login name match; if that
            // resource has no region, the task gets none.
            for (MDSResource resource : mListResources) {

                if (resource.loginname != null && resource.loginname.equalsIgnoreCase(Utils.username)) {

                    if (resource.region != null) {
                        addRegion(task, resource.region);
                    }

                    break;
                }
            }
        } else if (mMASCustomer != null && mMASCustomer.region != null) {
            // All other states take the customer's region.
            addRegion(task, mMASCustomer.region);
        }

        if (taskState.equals(FREETASK)) {
            task.isfreetask = true;
        }

        if (mMASCustomer != null) {
            if (mMASCustomer.externalcode != null) {
                task.customer = new MarlinCustomer();
                task.customer.externalcode = mMASCustomer.externalcode;
            }

            task.relation = new MarlinRelation();

            // The relation's names are derived from the customer's full name; task.relation must
            // exist before nameSplit writes into it.
            nameSplit(task, mMASCustomer.name);

            if (mMASCustomer.address != null) {
                task.relation.phone = mMASCustomer.address.phone;
                task.relation.mobile = mMASCustomer.address.mobile;
                task.relation.email = mMASCustomer.address.email;

                MarlinAddress address = new MarlinAddress();

                address.street = mMASCustomer.address.street;
                address.housenumber = mMASCustomer.address.nr;
                address.appendix = mMASCustomer.address.nraddition;
                address.zipcode = mMASCustomer.address.zipcode;
                address.city = mMASCustomer.address.city;
                address.complexname = mMASCustomer.address.complexname;

                task.address = address;
            }

            if (mMASCustomer.installations != null) {
                // Sends either all of the customer's installations or the selected installation's
                // family: when it has a parent, the list getChildInstallations returns for the
                // parent's code plus the parent itself; otherwise that list for its own code plus
                // the selected installation.
                if (NemoApplication.getSettings().taskEditAllInstallations()) {
                    task.installations = mMASCustomer.installations;
                } else {
                    if (mInstallation != null && mInstallation.getSelectedItem() != null) {
                        ArrayList<Installation> installations = new ArrayList<>(mMASCustomer.getInstallations());
                        Installation selectedInstallation = (Installation) mInstallation.getSelectedItem();

                        if (selectedInstallation.parent != null) {
                            Installation parent = Installation.getInstallationByExternalCode(selectedInstallation.parent, installations);

                            task.installations = Installation.getChildInstallations(selectedInstallation.parent, installations);

                            if (parent != null) {
                                task.installations.add(parent);
                            }
                        } else {
                            task.installations = Installation.getChildInstallations(selectedInstallation.externalcode, installations);
                            task.installations.add(selectedInstallation);
                        }
                    }
                }

                if (task.installations != null) {
                    for (Installation inst : task.installations) {
                        // Free content entries without a document are cleared before sending.
                        if (inst.freecontent != null && inst.freecontent.getDocument() == null) {
                            inst.freecontent = null;
                        }
                    }
                }
            }

            // The installation code is sent only when installations were attached as well.
            if (mInstallation != null && mInstallation.getSelectedItem() != null && task.installations != null) {
                task.installationcode = ((Installation) mInstallation.getSelectedItem()).externalcode;
            }

            if (mMASCustomer.companyid != null) {
                task.company = new MarlinCompany();
                task.company.externalcode = mMASCustomer.companyid;
                // Only the company's external code is sent; the name is left null.
                task.company.name = null;
            }
        } else {
            // Without a customer, customer, relation, address and installations come from the
            // copied task's customer details.
            if (mTaskToCopy != null) {
                if (mTaskToCopy.getDetails().customer != null && mTaskToCopy.getDetails().customer.details != null
                        && mTaskToCopy.getDetails().customer.details.externalcode != null) {
                    task.customer = new MarlinCustomer();
                    task.customer.externalcode = mTaskToCopy.getDetails().customer.details.externalcode;
                }

                if (mTaskToCopy.getDetails().customer != null && mTaskToCopy.getDetails().customer.details != null) {

                    task.relation = new MarlinRelation();

                    nameSplit(task, mTaskToCopy.getDetails().customer.details.name);

                    if (mTaskToCopy.getDetails().customer.details.address != null) {
                        task.relation.phone = mTaskToCopy.getDetails().customer.details.address.phone;
                        task.relation.mobile = mTaskToCopy.getDetails().customer.details.address.mobile;
                        task.relation.email = mTaskToCopy.getDetails().customer.details.address.email;

                        MarlinAddress address = new MarlinAddress();

                        address.street = mTaskToCopy.getDetails().customer.details.address.street;
                        address.housenumber = mTaskToCopy.getDetails().customer.details.address.nr;
                        address.appendix = mTaskToCopy.getDetails().customer.details.address.nraddition;
                        address.zipcode = mTaskToCopy.getDetails().customer.details.address.zipcode;
                        address.city = mTaskToCopy.getDetails().customer.details.address.city;
                        address.complexname = mTaskToCopy.getDetails().customer.details.address.complexname;

                        task.address = address;
                    }

                    if (mTaskToCopy.getDetails().customer.getDetails().installations != null) {
                        task.installations = mTaskToCopy.getDetails().customer.getDetails().installations;
                    }

                    if (mTaskToCopy.getDetails().installation != null) {
                        task.installationcode = mTaskToCopy.getDetails().installation.externalcode;
                    }
                }
            }
        }

        if (mDuration.getDuration() != null) {
            if (NemoApplication.getSettings().taskDurationPerResource()) {
                // Milliseconds become whole minutes through integer division, so 5,430,000 ms
                // gives 90. With taskDurationPerResource and two required resources, the duration
                // sent is 180.
                task.duration = new BigDecimal(mDuration.getDuration().getTime() / 60 / 1000)
                        .multiply(new BigDecimal(task.numberofrequiredresources));
            } else {
                task.duration = new BigDecimal(mDuration.getDuration().getTime() / 60 / 1000);
            }
        }

        if (mTaskType != null && mTaskType.getSelectedItem() != null) {
            task.tasktype = new MarlinTasktype((TaskTypeCode) mTaskType.getSelectedItem());
            // A selected task type overrides the split flag computed above and sets the shift-end
            // split flag.
            task.splitallowed = (((TaskTypeCode) mTaskType.getSelectedItem()).splitallowed);
            task.splitonshiftend = ((TaskTypeCode) mTaskType.getSelectedItem()).splitonshiftend;
        }

        if (mTaskGroup != null && mTaskGroup.getSelectedItem() != null) {
            task.taskgroup = new MarlinTaskgroup((TaskGroupcode) mTaskGroup.getSelectedItem());
        }

        if (mContactPerson != null && mContactPerson.getSelectedItem() != null) {
            task.contactperson = (Contactperson) mContactPerson.getSelectedItem();
        }

        // Each document is converted, marked dirty and written back, so its changed state is
        // stored locally.
        if (docList != null && !docList.isEmpty()) {
            task.documents = new ArrayList<>();

            for (DmsDocument document : docList) {
                task.documents.add(new MarlinTaskDocument(document));

                document.setDirty(true);
            }

            NemoApplication.dbHelper.replaceObjects(docList);
        }

        // PLAN returns without sending and passes the built task to the plan range screen,
        // together with the copied task's id when there is one.
        if (taskState.equals(PLAN)) {

            if (getActivity() != null) {
                ((MainActivity) getActivity()).showFragment(TaskPlanrangeFragment.newInstance(mTaskToCopy != null ? mTaskToCopy._id : null, task, true));
            }

            return;
        } else if (taskState.equals(EMERGENCY)) {
            // An emergency task gets a distribution at the current time, and the same time is
            // passed on as the emergency date.
            if (task.distributions == null) {
                task.distributions = new ArrayList<>();
            }

            Date now = Time.now();
            Distribution distribution = new Distribution(now);

            task.distributions.add(distribution);

            sendTaskToMarlin(task, now, false);
        } else {
            sendTaskToMarlin(task, null, splitallowed);
        }
    }

    private void addRegion(MarlinTask task, String external) {

        // The external code is cut to 37 characters, so a 50-character code keeps its first 37.
        // The name is the region code's description when the code is known, otherwise the raw
        // code.
        Region region = new Region();
        Regioncode regioncode = Regioncode.fromExternalcode(external);

        region.setExternalcode(external.substring(0, Math.min(external.length(), 37)));
        region.setName((regioncode != null) ? regioncode.description : external);

        task.region = region;
    }

    private void nameSplit(MarlinTask task, String name) {

        // Splits on runs of whitespace. For "first mid1 mid2 last", firstname is "first",
        // middlename ends as "mid2" because each middle part overwrites the previous one, and
        // lastname is "last". A single word becomes only the lastname, and middle parts longer
        // than 10 characters are cut to 10.
        if (name != null) {
            String[] namePart = name.split("\\s+");

            for (int i = 0; i < namePart.length; i++) {

                if (i == 0 && namePart.length > 1) {
                    task.relation.firstname = namePart[i];
                } else if (i == namePart.length - 1) {
                    task.relation.lastname = namePart[i];
                } else {
                    if (namePart[i].length() > 10) {
                        task.relation.middlename = namePart[i].substring(0, 10);
                    } else {
                        task.relation.middlename = namePart[i];
                    }
                }
            }
        }
    }

    private Date getDateTime(ClearEditText dateTimeEditText) {

        // Falls back to the current time when the field is empty or the text cannot be parsed.
        if (dateTimeEditText.getText() != null && !dateTimeEditText.getText().toString().isEmpty()) {
            try {
                return Constants.DATE_FORMAT_DATETIME_YEAR().parse(dateTimeEditText.getText().toString());
            } catch (Exception e) {
                LogInstrumentation.w("TaskEditFragment", "Date format error " + e.getMessage());
            }
        }

        return Time.now();
    }

    private boolean validateDateTime(ClearEditText dateTimeEditText) {

        // True only when the text is not empty and parses to a date; a parse exception counts as
        // invalid.
        if (dateTimeEditText.getText() != null && !dateTimeEditText.getText().toString().isEmpty()) {
            try {
                if (Constants.DATE_FORMAT_DATETIME_YEAR().parse(dateTimeEditText.getText().toString()) != null) {
                    return true;
                }
            } catch (Exception e) {
                // return false
            }
        }

        return false;
    }

    private void saveTaskMAS(List<DmsDocument> docList, Location location) {

        // Builds a local MAS task planned at the form's date, based on the copied task when there
        // is one.
        Date plandate = getDateTime(mDateTime);

        Task task = null;

        if (mTaskToCopy != null) {
            task = new Task(mTaskToCopy, plandate);
        } else {
            task = new Task(plandate);
        }

        // The temporary id becomes the task id, the task id string and the workorder id, so
        // documents stored under it while editing belong to the new task.
        task.setId(mTempTaskId);
        task.taskid = task._id.toString();
        task.workorderid = task._id.toString();
        task.getDetails().description1 = mDescription.getText().toString();
        // An empty comment is stored as null instead of an empty string.
        task.getDetails().comments = !mComments.getText().toString().isEmpty() ? mComments.getText().toString() : null;

        // Customer details are created when missing so the assignments below have a target.
        if (task.getDetails().customer == null) {
            task.getDetails().customer = new Customer();
        }

        if (task.getDetails().customer.details == null) {
            task.getDetails().customer.details = new CustomerDetails();
        }

        if (mMASCustomer != null) {
            task.getDetails().customer.details.name = mMASCustomer.name;
            // Both the customer address and the invoice address pass through
            // Task.correctAddressForMAS before they are stored.
            task.getDetails().customer.details.address = Task.correctAddressForMAS(mMASCustomer.address);
            task.getDetails().customer.details.installations = mMASCustomer.installations;
            task.getDetails().customer.details.externalcode = mMASCustomer.externalcode;
            task.getDetails().customer.details.debtornr = mMASCustomer.debtornr;

            if (mMASCustomer.invoiceaddress != null) {
                task.getDetails().customer.details.invoice = new Invoice();
                task.getDetails().customer.details.invoice.address = Task.correctAddressForMAS(mMASCustomer.invoiceaddress);
            }

            task.getDetails().customer.details.comments = mMASCustomer.comments;

            // region is customer region

            if (mMASCustomer.region != null) {
                // The same 37-character cut and description lookup as in addRegion.
                Region region = new Region();
                Regioncode code = Regioncode.fromExternalcode(mMASCustomer.region);

                region.setExternalcode(mMASCustomer.region.substring(0, Math.min(mMASCustomer.region.length(), 37)));
                region.setName((code != null) ? code.description : mMASCustomer.region);

                task.region = region;
            }

            task.getDetails().customer.details.contract = mMASCustomer.contract;

            // The same choice between all installations and the selected installation's family as
            // on the Marlin path, written into the customer details.
            if (mMASCustomer.installations != null) {
                if (NemoApplication.getSettings().taskEditAllInstallations()) {
                    task.getDetails().customer.details.installations = mMASCustomer.installations;
                } else {
                    if (mInstallation != null && mInstallation.getSelectedItem() != null) {
                        ArrayList<Installation> installations = new ArrayList<>(mMASCustomer.getInstallations());
                        Installation selectedInstallation = (Installation) mInstallation.getSelectedItem();

                        if (selectedInstallation.parent != null) {
                            Installation parent = Installation.getInstallationByExternalCode(selectedInstallation.parent, installations);

                            task.getDetails().customer.details.installations = Installation.getChildInstallations(selectedInstallation.parent, installations);

                            if (parent != null) {
                                task.getDetails().customer.details.installations.add(parent);
                            }
                        } else {
                            task.getDetails().customer.details.installations = Installation.getChildInstallations(selectedInstallation.externalcode, installations);
                            task.getDetails().customer.details.installations.add(selectedInstallation);
                        }
                    }
                }
            }

            task.companyid = mMASCustomer.companyid;
        }

        if (mInstallation != null && mInstallation.getSelectedItem() != null) {
            task.getDetails().installation = new InstallationCode();
            task.getDetails().installation.externalcode = ((Installation) mInstallation.getSelectedItem()).externalcode;
        }

        if (mContactPerson != null && mContactPerson.getSelectedItem() != null) {
            task.getDetails().customer.details.contactperson = (Contactperson) mContactPerson.getSelectedItem();
        }

        // The device location is converted to a MAS location, or left null when no location was
        // available.
        businessobjects.MAS.Location geolocation = (location != null) ? new businessobjects.MAS.Location(location.getLatitude(), location.getLongitude()) : null;

        // A dirty "New" state registration records the creation time and the location.
        StateRegistration state = new StateRegistration("New", Time.now(), geolocation);

        state._dirty = true;

        task.getRegistrations().getStates().add(state);

        if (docList != null && !docList.isEmpty()) {
            task.details.documents = new ArrayList<>();

            for (DmsDocument doc : docList) {
                task.details.documents.add(new TaskDocument(doc.externalcode, doc.description));
                doc.setDirty(true);
            }

            NemoApplication.dbHelper.replaceObjects(docList);
        }

        NemoApplication.dbHelper.newTask(task);

        // set new plandate to task from which was copied

        if (mTaskToCopy != null) {
            mTaskToCopy.rememberCopy(plandate);
        }

        // Returns to the screen the task was started from.
        goBack();
    }

    private void getMarlinTaskConstraints(String workorderId) {

        // String.format turns %%s into a literal %s and fills %s with the workorder id; for id
        // "W1" the path becomes /marlin/marlin.mobile/%s/tasks/W1/constraints, with one
        // placeholder still in it.
        String url = String.format("/marlin/marlin.mobile/%%s/tasks/%s/constraints", workorderId);

        // The callback is created once and reused for later requests from this fragment.
        if (mMarlinConstraintCallback == null) {
            mMarlinConstraintCallback = new GetMarlinCallback() {
                @Override
                public <T extends Marlin.IMarlinObject> void onDataReceived(List<T> items) {

                    // When several items arrive, the last one is kept.
                    for (T obj : items) {
                        mConstraints = (MarlinTask) obj;
                    }
                }

                @Override
                public void onDataComplete() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                selectConstraints();
                            }
                        });
                    }
                }

                // An error also rebuilds the form, only without constraint preselections, so a
                // failed download still leads from the loading view to the form.
                @Override
                public void onError(String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                selectConstraints();
                            }
                        });
                    }
                }
            };
        }

        MarlinRequest.get(MarlinTask.class, url, mMarlinConstraintCallback);
    }

    private void selectConstraints() {

        // The constraint's type and group fill only those preselections that were not already set
        // from the arguments.
        if (mConstraints != null) {
            if (mSelectedTaskType == null && mConstraints.tasktype != null && mConstraints.tasktype.externalcode != null) {
                mSelectedTaskType = new TaskTypeCode(mConstraints.tasktype.externalcode, mConstraints.tasktype.description);
            }

            if (mSelectedTaskGroup == null && mConstraints.taskgroup != null && mConstraints.taskgroup.externalcode != null) {
                mSelectedTaskGroup = new TaskGroupcode(mConstraints.taskgroup.externalcode, mConstraints.taskgroup.description);
            }
        }

        // The form is rebuilt only while the fragment is attached and its frame exists.
        if (getActivity() != null && mFrameLayout != null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            mFrameLayout.removeAllViews();

            createView(inflater, false);

            fillForm(getArguments());
        }
    }

    private void sendTaskToMarlin(MarlinTask task, Date emergencyDate, boolean splitted) {

        StringBuilder builder = new StringBuilder();
        List<String> parameters = new ArrayList<>();

        // The query string is joined with ? and then &. An emergency send gives
        // ?ignoreMobileUserCheck=false&checkconstraints=false&stateid=30; a split save gives
        // ?ignoreMobileUserCheck=true&archivetask=true.
        if (emergencyDate != null) {
            parameters.add("ignoreMobileUserCheck=false");
            parameters.add("checkconstraints=false");
            parameters.add("stateid=30");
        } else {
            parameters.add("ignoreMobileUserCheck=true");

            if (splitted) {
                parameters.add("archivetask=true");
            }
        }

        for (String p : parameters) {

            builder.append(builder.length() > 0 ? "&" : "?");

            builder.append(p);
        }

        // The %s placeholder stays in the path, and the parameters are appended after it.
        final String url = "/marlin/marlin.mobile/%s/tasks" + builder.toString();

        // Shows the loading child, blocks further clicks until the response arrives and hides the
        // keyboard.
        mLoadSwitcher.showNext();

        mSaveClicked = true;

        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(mFrameLayout.getWindowToken(), 0);
            }
        }

        mMarlinCallback = null;

        if (mMarlinCallback == null) {
            mMarlinCallback = new MarlinCallback() {
                @Override
                public void onComplete(boolean success, MarlinTaskResponse response) {

                    // A response arriving after the activity finishes or the view is destroyed is
                    // dropped.
                    if (getActivity() == null || getActivity().isFinishing() || mLoadSwitcher == null) {
                        return;
                    }

                    mLoadSwitcher.showPrevious();
                    mSaveClicked = false;

                    // Three outcomes: full success shows a confirmation and goes back, a completed
                    // request that the server rejected shows the server's message, and a failed
                    // request shows a generic error.
                    if (success && response.success) {

                        // Only an emergency send marks the original task as copied, using the
                        // emergency time.
                        if (mTaskToCopy != null && emergencyDate != null) {
                            mTaskToCopy.rememberCopy(emergencyDate);
                        }

                        if (emergencyDate != null) {
                            String text = Translation.Translate(getActivity(), R.string.allocated_timestamp);

                            text = String.format(text, Constants.DATE_FORMAT_DATETIME_YEAR().format(emergencyDate));

                            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), Translation.Translate(getActivity(), R.string.save_success), Toast.LENGTH_LONG).show();
                        }

                        goBack();
                    } else if (success) {
                        Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), Translation.Translate(getActivity(), R.string.request_failed), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onComplete(boolean success, MarlinJsonResponse response) {
                }
            };
        }

        MarlinRequest.sendTaskObject(task, url, mMarlinCallback);
    }

    private void goBack() {

        // With a customer, this pops back through the first of InstallationSearchFragment or
        // CustomerSearchFragment found on the back stack, inclusive, and otherwise through
        // CustomerEditFragment. Without a customer it pops a single entry. The keyboard is hidden
        // either way.
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (mMASCustomer != null) {
                if (((MainActivity) getActivity()).backToIfOnBackStack("InstallationSearchFragment")) {
                    ((MainActivity) getActivity()).popBackStack("InstallationSearchFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else if (((MainActivity) getActivity()).backToIfOnBackStack("CustomerSearchFragment")) {
                    ((MainActivity) getActivity()).popBackStack("CustomerSearchFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    ((MainActivity) getActivity()).popBackStack("CustomerEditFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } else {
                ((MainActivity) getActivity()).popBackStack();
            }

            if (imm != null) {
                imm.hideSoftInputFromWindow(mFrameLayout.getWindowToken(), 0);
            }
        }
    }

    public <T extends MDSSimpleCodeType> void startCodeWorker(final Class<T> clazz, final MultiSpinner multiSpinner, final List<T> selection) {

        // Loads and sorts the codes on a single background thread, then sets the adapter and the
        // selection on the main thread. shutdown lets the queued load finish and then ends the
        // thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            final List<T> items = new ArrayList<>(MAS.getCodes(clazz, null, null));

            Collections.sort(items);

            handler.post(() -> {
                if (clazz == TaskTypeCode.class) {
                    // The full type list is kept for filterTaskTypeCode.
                    mTaskTypeCodes = (List<TaskTypeCode>) (List) items;
                }

                ArrayAdapter<T> arrayAdapter = new ArrayAdapter<T>(multiSpinner.getContext(), R.layout.spinner_item, items);

                multiSpinner.setAdapter(arrayAdapter);

                // Finds the positions of all loaded codes that match any preselected code
                // case-insensitively; preselected "A" and "C" in a list A, B, C give positions 0
                // and 2.
                if (selection != null) {
                    ArrayList<Integer> selected = new ArrayList<>();

                    for (int i = 0; i < items.size(); i++) {
                        for (MDSSimpleCodeType select : selection) {
                            if (select.externalcode.equalsIgnoreCase(items.get(i).externalcode)) {
                                selected.add(i);
                            }
                        }
                    }

                    multiSpinner.setSelection(selected);
                }

                // With a preselected group, the type list is filtered by that group and replaced.
                // The positions set above no longer apply to the new list, so each preselected
                // type is selected again by its external code.
                if (clazz == TaskTypeCode.class && mSelectedTaskGroup != null) {
                    filterTaskTypeCode(mSelectedTaskGroup.externalcode);

                    if (selection != null) {
                        for (T select : selection) {
                            selectCode(multiSpinner, select.externalcode);
                        }
                    }
                }
            });
        });
        executor.shutdown();
    }

    public static BaseFragment newInstance(UUID taskId, UUID customerId, MASCustomer masCustomer, MDSCustomer mdsCustomer, String installationExternalCode) {

        // Stores the task id under "TASKID" and the customer values and installation code under
        // the keys that onCreateView reads.
        BaseFragment fragment = new TaskEditFragment();

        Bundle args = new Bundle();

        args.putSerializable("TASKID", taskId);
        args.putSerializable(CUSTOMERID, customerId);
        args.putSerializable(MDSCUSTOMER, mdsCustomer);
        args.putSerializable(MASCUSTOMER, masCustomer);
        args.putString(INSTALLATIONEXTERNALCODE, installationExternalCode);

        fragment.setArguments(args);

        return fragment;
    }
}
