/*
 * Shows and edits one Ledo of a task: a location, component, defect and task type code picked from
 * cascading dropdowns, plus a list of resolution rows. Picking a location reloads the components,
 * picking a component reloads the defects, and picking a defect reloads the task type codes; every
 * reported selection also resets the resolution rows. The rows live both in mLedoResolutionEdits
 * and as children of mLedoResolutionView, and both are kept in step. saveLedo copies the
 * selections into mLedo and writes the rows to the database. On a configuration change the form is
 * rebuilt, and selections and row states are carried across in a Bundle.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import businessobjects.MAS.Installation;
import businessobjects.MAS.Ledo;
import businessobjects.MAS.LedoComponent;
import businessobjects.MAS.LedoDefect;
import businessobjects.MAS.LedoLocation;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASTaskTypecode;
import businessobjects.MAS.Task;
import businessobjects.MDS.Component;
import businessobjects.MDS.Defect;
import businessobjects.MDS.MDSSimpleCodeType;
import businessobjects.MDS.Room;
import businessobjects.MDS.TaskTypeCode;
import businessobjects.MDS.TaskTypeResolution;
import businessobjects.MDS.Translation;
import businessobjects.Registration.LedoRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import helpers.Predicate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import views.DiscloseImageView;
import views.LedoResolutionEditView;
import views.MultiSpinner;

public class LedoDetailsFragment extends BaseFragment {

    /**
     * Argument key for the serialized Ledo; newInstance writes it and onCreateView reads it.
     */
    private static final String LEDO = "ledo";

    // Layout
    private FrameLayout mFrameLayout;

    // Fields
    private MultiSpinner mFieldLocation;
    private MultiSpinner mFieldComponent;
    private MultiSpinner mFieldDefect;
    private MultiSpinner mFieldTaskTypeCode;
    /**
     * Container holding one LedoResolutionEditView per registration, in the same order as
     * mLedoResolutionEdits.
     */
    private LinearLayout mLedoResolutionView;
    /**
     * Add button for a new resolution row; it is hidden when the one-solution setting is on.
     */
    private DiscloseImageView mLedoResolutionAdd;

    // Data
    private Ledo mLedo;
    private Task mTask;
    /**
     * Rows marked deleted stay in this list, so saveLedo can collect them and delete their
     * registrations. addLedoResolutions clears this list together with the container.
     */
    private final List<LedoResolutionEditView> mLedoResolutionEdits = new ArrayList<>();
    /**
     * Resolution choices for the current task type code, sorted; null when no code is chosen. Each
     * row is built with the value current at that moment, so set it before adding rows.
     */
    private List<TaskTypeResolution> mTaskTypeResolutions;

    /**
     * One listener serves both the add button and every row's delete control, because
     * addLedoResolutionView hands it to each row. Any view other than the add button must carry
     * its LedoRegistration as its tag.
     */
    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.ledoresolution_add) {
                LedoRegistration ledoRegistration = new LedoRegistration(mLedo);
                // New rows start at quantity 1, the same as the default row made in
                // addLedoResolutions.
                ledoRegistration.quantity = new BigDecimal(1);
                addLedoResolutionView(ledoRegistration);
            } else {
                LedoRegistration ledoRegistration = (LedoRegistration) v.getTag();
                removeLedoSolution(ledoRegistration);
            }
        }
    };

    /**
     * Shared by all four spinners; which branch of initDropDown runs depends on the type of the
     * picked item.
     */
    private final AdapterView.OnItemSelectedListener onItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Reads the item through the parent's adapter, which is cast to ListView.
            Object spinnerField = ((ListView) parent).getAdapter().getItem(position);

            // A picked task type code matches no branch in initDropDown, so only picks of a
            // location, component or defect reload the lower lists.
            initDropDown(spinnerField);
            // Runs after every reported pick, so changing any dropdown clears the first row's code
            // and marks the other rows deleted.
            resetLedoSolutions();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NewRelic.setInteractionName("LedoDetailsFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create holder for form
        mFrameLayout = new FrameLayout(inflater.getContext());

        // Without arguments mLedo stays null, the form is never filled and saveLedo saves nothing.
        if (getArguments() != null)
            mLedo = (Ledo)getArguments().getSerializable(LEDO);

        // Create form
        createView(inflater);

        // mTaskID is inherited from BaseFragment. The form is filled only for an existing,
        // unfinished task with a Ledo; otherwise the spinners keep no adapters.
        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);

            if (mTask != null && !mTask.isTaskFinished()) {
                if (mLedo != null) {
                    fillForm();
                }
            }
        }

        return mFrameLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // No inflater is passed here, so it is fetched from the frame layout's context to inflate
        // the layout again for the new configuration.
        LayoutInflater layoutInflater = (LayoutInflater)mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Bundle state = new Bundle();

        // The state must be read from the old widgets before removeAllViews and createView replace
        // them.
        saveState(state);

        mFrameLayout.removeAllViews();
        createView(layoutInflater);

        // Fill form
        if (mTask != null && !mTask.isTaskFinished() && mLedo != null) {
            // fillForm reloads everything from mLedo and the database, and addLedoResolutions
            // rebuilds the rows. restoreState then puts back the picks and row edits taken from
            // the old views.
            fillForm();

            restoreState(state);
        }
    }

    /**
     * Assigns every widget field afresh and wires the shared listeners; the fields point at the
     * new views after each call.
     */
    private void createView(LayoutInflater layoutInflater) {
        // Inflate form
        View inflatedView = layoutInflater.inflate(R.layout.ledo_details, mFrameLayout, false);

        mFieldLocation = inflatedView.findViewById(R.id.spinner_location);
        mFieldComponent = inflatedView.findViewById(R.id.spinner_component);
        mFieldDefect = inflatedView.findViewById(R.id.spinner_defect);
        mFieldTaskTypeCode = inflatedView.findViewById(R.id.spinner_tasktypecode);
        mLedoResolutionView = inflatedView.findViewById(R.id.ledo_solutions);
        mLedoResolutionAdd = inflatedView.findViewById(R.id.ledoresolution_add);

        mFrameLayout.addView(inflatedView);

        mFieldLocation.setOnItemSelectedListener(onItemSelected);
        mFieldComponent.setOnItemSelectedListener(onItemSelected);
        mFieldDefect.setOnItemSelectedListener(onItemSelected);
        mFieldTaskTypeCode.setOnItemSelectedListener(onItemSelected);

        mLedoResolutionAdd.setOnClickListener(onClick);
    }

    private void saveState(Bundle state) {
        // The position is a nullable object here, so a spinner with no selection stores no key;
        // restoreState reads a missing key as -1.
        if (mFieldLocation != null && mFieldLocation.getSelectedItemPosition() != null)
            state.putInt("location", mFieldLocation.getSelectedItemPosition());

        if (mFieldComponent != null && mFieldComponent.getSelectedItemPosition() != null)
            state.putInt("component", mFieldComponent.getSelectedItemPosition());

        if (mFieldDefect != null && mFieldDefect.getSelectedItemPosition() != null)
            state.putInt("defect", mFieldDefect.getSelectedItemPosition());

        if (mFieldTaskTypeCode != null && mFieldTaskTypeCode.getSelectedItemPosition() != null)
            state.putInt("tasktypecode", mFieldTaskTypeCode.getSelectedItemPosition());

        // One saved state per row, including rows marked deleted, so deletions survive the
        // rebuild.
        LedoResStates ledoResStates = new LedoResStates();
        for (LedoResolutionEditView ledoResolutionEditView : this.mLedoResolutionEdits) {
            ledoResStates.ledoResStates.add(ledoResolutionEditView.saveState());
        }

        state.putSerializable("resolutions", ledoResStates);
    }

    private void restoreState(Bundle state) {
        try {
            // The default of -1 marks a key that was never stored, and that spinner is left as
            // fillForm set it.
            int position = state.getInt("location", -1);

            if (position > -1) {
                // The spinners are restored in dropdown order, location to task type code, the
                // same order fillForm uses.
                mFieldLocation.setSelection(state.getInt("location"));
            }

            position = state.getInt("component", -1);

            if (position > -1) {
                mFieldComponent.setSelection(state.getInt("component"));
            }

            position = state.getInt("defect", -1);

            if (position > -1) {
                mFieldDefect.setSelection(state.getInt("defect"));
            }

            position = state.getInt("tasktypecode", -1);

            if (position > -1) {
                mFieldTaskTypeCode.setSelection(state.getInt("tasktypecode"));
            }

            // Recomputes the resolution choices for the restored task type code, as
            // resetLedoSolutions does, but without clearing any row.
            if (state.getSerializable("resolutions") != null) {
                LedoResStates ledoResStates = (LedoResStates) state.getSerializable("resolutions");
                String company = null;
                String tasktype = null;
                TaskTypeCode selectedTaskTypeCode = (TaskTypeCode) mFieldTaskTypeCode.getSelectedItem();

                // company and tasktype stay null unless the matching master data setting is on;
                // the same pattern recurs in the other methods.
                if (NemoApplication.getSettings().masterdataTaskCompany()) {
                    company = mTask.companyid;
                }

                if (NemoApplication.getSettings().masterdataTaskType()) {
                    tasktype = mTask.getTaskType();
                }

                if (selectedTaskTypeCode != null) {
                    mTaskTypeResolutions = MAS.filterByCompanyAndTaskType(NemoApplication.dbHelper.getAllObjects(TaskTypeResolution.class,
                            "tasktypecodeid = ?", new String[] {selectedTaskTypeCode.externalcode}), company, tasktype);
                } else {
                    mTaskTypeResolutions = null;
                }

                if (mTaskTypeResolutions != null) {
                    Collections.sort(mTaskTypeResolutions);
                }

                // Find view to update
                if (ledoResStates != null) {
                    // The label lets continue move straight to the next saved state once a row
                    // with the same registration id is found. Example: two saved states where only
                    // the first id matches a rebuilt row give one restoreState call and one new
                    // row for the second.
                    brk:
                    for (LedoResolutionEditView.LedoResState ledoResState : ledoResStates.ledoResStates) {
                        for (LedoResolutionEditView ledoResolutionEdit : mLedoResolutionEdits) {
                            if (ledoResolutionEdit.getLedo()._id.equals(ledoResState.ledoRegistrationId)) {
                                ledoResolutionEdit.restoreState(ledoResState, mTaskTypeResolutions);

                                continue brk;
                            }
                        }

                        // A row that existed only on screen gets a fresh registration carrying the
                        // saved id and deleted flag, so a later save or delete uses the same id.
                        LedoRegistration ledoRegistration = new LedoRegistration(mLedo);
                        ledoRegistration._deleted = ledoResState.deleted;
                        ledoRegistration._id = ledoResState.ledoRegistrationId;

                        addLedoResolutionView(ledoRegistration);
                    }
                }
            }
        }
        catch (Exception exception) {
            // Any failure stops the rest of the restore; the form stays as fillForm left it.
            exception.printStackTrace();
        }
    }

    private void fillForm() {

        String companyID = null;
        String taskType = null;

        if (NemoApplication.getSettings().masterdataTaskCompany()) {
            companyID = mTask.companyid;
        }

        if (NemoApplication.getSettings().masterdataTaskType()) {
            taskType = mTask.getTaskType();
        }

        // Set all spinner values
        List<Room> locations = MAS.getCodes(Room.class, companyID, taskType);

        // Without a context no adapters are set, but the resolution rows are still rebuilt below.
        if (getContext() != null) {

            Collections.sort(locations);

            // Set locations
            ArrayAdapter<Room> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, locations);
            mFieldLocation.setAdapter(arrayAdapter);

            // Matching ignores case and uses externalcode; with no match the spinner keeps its
            // default selection.
            if (mLedo.location != null) {
                for (int position = 0; position < locations.size(); position++) {
                    if (mLedo.location.externalcode.equalsIgnoreCase(locations.get(position).externalcode)) {
                        mFieldLocation.setSelection(position);

                        break;
                    }
                }
            }

            // Set components (based on selected location)
            List<Component> components = initDropDown(mFieldLocation.getSelectedItem());

            if (mLedo.component != null && components != null && !components.isEmpty()) {
                for (int position = 0; position < components.size(); position++) {
                    if (mLedo.component.externalcode.equalsIgnoreCase(components.get(position).externalcode)) {
                        mFieldComponent.setSelection(position);

                        break;
                    }
                }
            }

            // Set defects
            List<Defect> defects = initDropDown(mFieldComponent.getSelectedItem());

            if (mLedo.defect != null && defects != null && !defects.isEmpty()) {
                for (int position = 0; position < defects.size(); position++) {
                    if (mLedo.defect.externalcode.equalsIgnoreCase(defects.get(position).externalcode)) {
                        mFieldDefect.setSelection(position);

                        break;
                    }
                }
            }

            // Set task type codes
            List<TaskTypeCode> taskTypeCodes = initDropDown(mFieldDefect.getSelectedItem());

            if (mLedo.tasktypecode != null && taskTypeCodes != null && !taskTypeCodes.isEmpty()) {
                for (int position = 0; position < taskTypeCodes.size(); position++) {
                    if (mLedo.tasktypecode.externalcode.equalsIgnoreCase(taskTypeCodes.get(position).externalcode)) {
                        mFieldTaskTypeCode.setSelection(position);

                        break;
                    }
                }
            }
        }

        addLedoResolutions();
    }

    private void addLedoResolutions() {
        // Add ledo resolutions
        String company = null;
        String tasktype = null;

        // Registrations already stored on the task for this Ledo; each becomes one row.
        List<LedoRegistration> ledoRegistrations = mTask.getRegistrations().getLedoRegistrationsByLedo(mLedo, false);

        if (NemoApplication.getSettings().masterdataTaskCompany()) {
            company = mTask.companyid;
        }

        if (NemoApplication.getSettings().masterdataTaskType()) {
            tasktype = mTask.getTaskType();
        }

        // Uses the Ledo's stored task type code, not the spinner, because the rows are built from
        // saved data.
        if (mLedo.tasktypecode != null) {
            mTaskTypeResolutions = MAS.filterByCompanyAndTaskType(NemoApplication.dbHelper.getAllObjects(TaskTypeResolution.class,
                    "tasktypecodeid = ?", new String[] {mLedo.tasktypecode.externalcode}), company, tasktype);
        } else {
            mTaskTypeResolutions = null;
        }

        if (mTaskTypeResolutions != null) {
            Collections.sort(mTaskTypeResolutions);
        }

        // A Ledo with no stored registrations still gets one default row of quantity 1, and the
        // add button is shown.
        if (ledoRegistrations.isEmpty()) {
            // Add an extra ledo solution by default
            LedoRegistration ledoRegistration = new LedoRegistration(mLedo);
            ledoRegistration.quantity = new BigDecimal(1);

            ledoRegistrations.add(ledoRegistration);

            mLedoResolutionAdd.setVisibility(View.VISIBLE);
        }

        // Sorted after the default row is added, so row order follows the registration ordering.
        Collections.sort(ledoRegistrations);

        // The one-solution setting wins over the visibility set just above.
        if (NemoApplication.getSettings().oneLedoSolution()) {
            mLedoResolutionAdd.setVisibility(View.GONE);
        }

        // The list and the container are cleared together so rows are not duplicated when the form
        // is refilled after a configuration change.
        mLedoResolutionEdits.clear();
        mLedoResolutionView.removeAllViews();

        // Add views
        for (LedoRegistration ledoRegistration : ledoRegistrations) {
            addLedoResolutionView(ledoRegistration);
        }
    }

    private void addLedoResolutionView(LedoRegistration ledoRegistration) {
        // A null registration is ignored. The row takes the current mTaskTypeResolutions and the
        // shared click listener.
        if (ledoRegistration != null) {
            LedoResolutionEditView ledoResolutionEditView = new LedoResolutionEditView(getContext(), mTaskTypeResolutions, ledoRegistration);
            mLedoResolutionView.addView(ledoResolutionEditView);
            ledoResolutionEditView.setClickListener(onClick);

            mLedoResolutionEdits.add(ledoResolutionEditView);
        }
    }

    /**
     * Refills the spinner below the picked item and recurses through the new selection, giving the
     * chain location to component to defect to task type code. T is taken from the caller's
     * assignment. When a list ends up with no selection, the spinners further down get empty
     * adapters so their old entries do not remain. The method returns null for other item types or
     * when there is no context.
     */
    private <T extends MDSSimpleCodeType> List<T> initDropDown(Object selectedField) {
        // Update dropdowns after making a selection
        String companyID = null;
        String taskType = null;

        if (NemoApplication.getSettings().masterdataTaskCompany()) {
            companyID = mTask.companyid;
        }

        if (NemoApplication.getSettings().masterdataTaskType()) {
            taskType = mTask.getTaskType();
        }

        if (selectedField != null && getContext() != null) {

            if (selectedField instanceof Room) {
                List<Component> components = MAS.filterByCompanyAndTaskType(NemoApplication.dbHelper.getAllObjects(Component.class, "roomid = ?", new String[] {((Room)selectedField).externalcode}), companyID, taskType);

                // With this setting on, only components tied to the task's installations are
                // offered.
                if (NemoApplication.getSettings().filterLedoElements()) {
                    components = filterComponents(components, mTask.getInstallations());
                }

                Collections.sort(components);

                ArrayAdapter<Component> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, components);
                mFieldComponent.setAdapter(arrayAdapter);

                Object item = mFieldComponent.getSelectedItem();

                if (item != null) {
                    initDropDown(item);
                } else {
                    // No component is selected, so both lower spinners are emptied.
                    mFieldDefect.setAdapter(new ArrayAdapter<Defect>(getContext(), R.layout.spinner_item, new ArrayList<Defect>()));
                    mFieldTaskTypeCode.setAdapter(new ArrayAdapter<TaskTypeCode>(getContext(), R.layout.spinner_item, new ArrayList<TaskTypeCode>()));
                }

                //noinspection unchecked
                return (List<T>) components;
            } else if (selectedField instanceof Component) {
                List<Defect> defects = MAS.filterByCompanyAndTaskType(NemoApplication.dbHelper.getAllObjects(Defect.class, "componentid = ?", new String[] {((Component)selectedField).externalcode}), companyID, taskType);
                Collections.sort(defects);

                ArrayAdapter<Defect> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, defects);
                mFieldDefect.setAdapter(arrayAdapter);

                Object item = mFieldDefect.getSelectedItem();

                if (item != null) {
                    initDropDown(item);
                } else {
                    mFieldTaskTypeCode.setAdapter(new ArrayAdapter<TaskTypeCode>(getContext(), R.layout.spinner_item, new ArrayList<TaskTypeCode>()));
                }

                //noinspection unchecked
                return (List<T>) defects;
            } else if (selectedField instanceof Defect) {
                // Task type codes for a defect come from a dedicated helper query and are then
                // filtered like the other lists.
                List<TaskTypeCode> taskTypeCodes = NemoApplication.dbHelper.getTaskTypeCodes(((Defect)selectedField).externalcode);

                taskTypeCodes = MAS.filterByCompanyAndTaskType(taskTypeCodes, companyID, taskType);
                Collections.sort(taskTypeCodes);

                ArrayAdapter<TaskTypeCode> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, taskTypeCodes);
                mFieldTaskTypeCode.setAdapter(arrayAdapter);

                //noinspection unchecked
                return (List<T>) taskTypeCodes;
            }
        }

        return null;
    }

    /**
     * A component is kept when its externalcode equals, ignoring case, the module of any
     * installation or of that installation's parent. Example: an installation with module "X" and
     * a parent with module "Y" keeps the components coded "x" and "Y". An empty installation list
     * keeps none.
     */
    private List<Component> filterComponents(List<Component> components, List<Installation> installations) {
        Predicate.IPredicate<Component> predicate = component -> {

            for (Installation inst : installations) {
                String module = inst.getModule();

                if (component.externalcode.equalsIgnoreCase(module)) {
                    return true;
                }

                if (inst.parentinstallation != null) {

                    String parentModule = inst.parentinstallation.getModule();

                    if (component.externalcode.equalsIgnoreCase(parentModule))
                        return true;
                }
            }

            return false;
        };

        // The result is copied into a new ArrayList, which the caller then sorts.
        return new ArrayList<>(Predicate.filter(components, predicate));
    }

    /**
     * Rebuilds the resolution choices for the current task type code. The first row is kept with
     * its code cleared, every other row is marked deleted, and all rows get the new choices.
     */
    private void resetLedoSolutions() {
        String company = null;
        String tasktype = null;
        TaskTypeCode selectedTaskTypeCode = (TaskTypeCode) this.mFieldTaskTypeCode.getSelectedItem();

        if (NemoApplication.getSettings().masterdataTaskCompany()) {
            company = mTask.companyid;
        }

        if (NemoApplication.getSettings().masterdataTaskType()) {
            tasktype = mTask.getTaskType();
        }

        // Filter based on the selected task type code
        if (selectedTaskTypeCode != null) {
            mTaskTypeResolutions = MAS.filterByCompanyAndTaskType(NemoApplication.dbHelper.getAllObjects(TaskTypeResolution.class,
                    "tasktypecodeid = ?", new String[] {selectedTaskTypeCode.externalcode}), company, tasktype);
        } else {
            mTaskTypeResolutions = null;
        }

        if (mTaskTypeResolutions != null) {
            Collections.sort(mTaskTypeResolutions);
        }

        if (!mLedoResolutionEdits.isEmpty()) {
            for (LedoResolutionEditView ledoResolutionView : mLedoResolutionEdits) {

                // Keep the first solution and delete the rest
                if (mLedoResolutionEdits.indexOf(ledoResolutionView) == 0) {
                    LedoRegistration ledoRegistration = ledoResolutionView.getLedo();

                    ledoRegistration.code = null;

                    ledoResolutionView.setLedo(ledoRegistration);
                } else {
                    ledoResolutionView.setDeleted();
                }

                ledoResolutionView.setTaskTypeResolutions(mTaskTypeResolutions, null);
            }
        } else if (NemoApplication.getSettings().oneLedoSolution()) {
            mLedoResolutionAdd.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false and shows an alert when any of the four dropdowns has no selection. Otherwise
     * it wraps the picks into mLedo and persists the rows. It also returns true when mLedo is
     * null, without saving anything.
     */
    public boolean saveLedo() {
        if (mLedo != null) {
            Room location = (Room)mFieldLocation.getSelectedItem();
            Component component = (Component)mFieldComponent.getSelectedItem();
            Defect defect = (Defect)mFieldDefect.getSelectedItem();
            TaskTypeCode taskTypeCode = (TaskTypeCode)mFieldTaskTypeCode.getSelectedItem();

            if (location == null || component == null || defect == null || taskTypeCode == null) {
                if (getContext() != null) {

                    Dialogs.Alert(getContext(),
                            Translation.Translate(getContext(), R.string.warning),
                            Translation.Translate(getContext(), R.string.required_fields_warning),
                            Translation.Translate(getContext(), R.string.ok), null);
                }

                return false;
            }

            mLedo.location = new LedoLocation(location);
            mLedo.component = new LedoComponent(component);
            mLedo.defect = new LedoDefect(defect);
            mLedo.tasktypecode = new MASTaskTypecode(taskTypeCode);

            // Save ledo resolutions
            if (!mLedoResolutionEdits.isEmpty()) {
                List<LedoRegistration> ledoRegistrations = new ArrayList<>();
                List<LedoRegistration> deletedLedoRegistrations = new ArrayList<>();

                for (LedoResolutionEditView ledoResolutionEdit : mLedoResolutionEdits) {
                    LedoRegistration ledoRegistration = ledoResolutionEdit.getLedo();

                    // Live rows are linked back to the updated mLedo before saving. Deleted rows
                    // are only collected for deletion against the task.
                    if (!ledoRegistration.isDeleted()) {
                        ledoRegistration.setLedo(mLedo);
                        ledoRegistrations.add(ledoRegistration);
                    } else {
                        deletedLedoRegistrations.add(ledoRegistration);
                    }
                }

                if (!ledoRegistrations.isEmpty())
                    NemoApplication.dbHelper.saveRegistrations(ledoRegistrations, mTask._id);

                if (!deletedLedoRegistrations.isEmpty())
                    NemoApplication.dbHelper.deleteRegistrations(deletedLedoRegistrations, mTask._id);
            } else {
                // With no rows, a bare registration for the Ledo is saved so the Ledo itself is
                // still recorded.
                LedoRegistration ledoRegistration = new LedoRegistration(mLedo);

                NemoApplication.dbHelper.saveRegistration(ledoRegistration, mTask._id);
            }
        }

        return true;
    }

    /**
     * Finds the row by registration _id; returns null when no row matches.
     */
    private LedoResolutionEditView findResolutionView(LedoRegistration ledoRegistration) {
        for (LedoResolutionEditView view : mLedoResolutionEdits) {
            if (view.getLedo()._id.equals(ledoRegistration._id)) {
                return view;
            }
        }

        return null;
    }

    /**
     * Asks for confirmation first; nothing changes unless the OK button is pressed.
     */
    private void removeLedoSolution(final LedoRegistration ledoRegistration) {

        if (getContext() != null) {
            final LedoResolutionEditView view = findResolutionView(ledoRegistration);

            if (view != null) {
                // Show dialog
                Dialogs.Confirm(getContext(),
                        Translation.Translate(getContext(), R.string.warning),
                        Translation.Translate(getContext(), R.string.delete_warning),
                        Translation.Translate(getContext(), R.string.cancel),
                        Translation.Translate(getContext(), R.string.ok), clickedView -> {
                    if (clickedView.getId() == R.id.okButton) {

                        // The size counts every row in the list, deleted ones included. With
                        // exactly one row, its code and quantity are cleared instead of deleting
                        // it, so the form keeps a row.
                        if (mLedoResolutionEdits.size() == 1) {
                            ledoRegistration.code = null;
                            ledoRegistration.quantity = null;

                            view.setLedo(ledoRegistration);
                        } else {
                            // The row stays in the list marked deleted; saveLedo later deletes its
                            // registration.
                            view.setDeleted();
                        }
                    }
                });
            }
        }
    }

    public Ledo getLedo() {
        return mLedo;
    }

    /**
     * Arguments are set only when taskID is non-null, so a Ledo passed with a null task ID is
     * dropped.
     */
    public static BaseFragment newInstance(UUID taskID, Ledo ledo) {
        BaseFragment detailsFragment = new LedoDetailsFragment();

        if (taskID != null) {
            Bundle args = new Bundle();

            args.putSerializable("TASKID", taskID);
            args.putSerializable(LEDO, ledo);

            detailsFragment.setArguments(args);
        }

        return detailsFragment;
    }

    /**
     * Serializable wrapper so the list of row states can be stored in a Bundle under
     * "resolutions".
     */
    public static class LedoResStates implements Serializable {
        private static final long serialVersionUID = -8068377539180998614L;
        List<LedoResolutionEditView.LedoResState> ledoResStates = new ArrayList<>();
    }
}
