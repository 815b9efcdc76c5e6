/*
 * Lets the user view, add, edit and delete the maintenance schedules of one installation belonging
 * to a customer loaded from the database by id. The installation's schedules are shown as a sorted
 * list, and selecting one copies its fields into the form through fillForm. Saving validates the
 * form, copies it back into the selected schedule and writes the whole customer through
 * dbHelper.replaceObject. The fragment's state centres on mMaintenanceSchedule, the schedule the
 * form reads from and writes to, and mNewMaintenanceSchedule, a blank schedule placed in the
 * installation's list before it is saved. A configuration change copies the form into the schedule
 * without persisting it, then rebuilds the views and refills the form.
 */
package com.mivalin.nemofive.fragments;

import adapters.MaintenanceScheduleAdapter;
import adapters.ResourceSpinnerAdapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.MAS.Installation;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASCustomer;
import businessobjects.MAS.MaintenanceSchedule;
import businessobjects.MDS.MDSResource;
import businessobjects.MDS.TaskTypeCode;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import views.ClearEditText;
import views.EditLabeledText;
import views.EditNumber;
import views.MultiSpinner;

public class MaintenanceScheduleFragment extends BaseEditFragment
{
    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    private final static String CUSTOMERID = "customerid";
    private final static String INSTALLATIONEXTERNAL = "INSTALLATIONEXTERNAL";

    private FrameLayout mFrameLayout;

    private MASCustomer mCustomer;

    private Installation mInstallation;

    /**
     * Schedule currently bound to the form; null hides the form together with the save and delete
     * buttons.
     */
    private MaintenanceSchedule mMaintenanceSchedule;

    /**
     * Blank schedule that initNewMaintenanceSchedule has already added to the installation's list,
     * kept here so dropUnsavedMaintenanceSchedule can take it out again if it is never stored.
     */
    private MaintenanceSchedule mNewMaintenanceSchedule;

    /**
     * Rebuilt on every refresh so that click positions index the same sorted copy the list shows.
     */
    private MaintenanceScheduleAdapter mMaintenanceScheduleAdapter;

    private EditLabeledText mExternalCode;

    private EditLabeledText mDescription;

    private ClearEditText mStart;

    private ClearEditText mFinish;

    private EditNumber mInterval;

    private MultiSpinner mIntervalUnit;

    private MultiSpinner mResource;

    private MultiSpinner mTaskType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("MaintenanceScheduleFragment");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mTitle = Translation.Translate(inflater.getContext(),R.string.maintenanceschedule);
        mFrameLayout = new FrameLayout(inflater.getContext());

        // Both arguments are optional; without a customer id the layout is inflated but no
        // controls are wired.
        UUID customerid = null;
        String installationexternal = null;

        if(getArguments() != null)
        {
            customerid = (UUID) getArguments().getSerializable(CUSTOMERID);
            installationexternal = getArguments().getString(INSTALLATIONEXTERNAL);
        }

        if(customerid != null)
        {
            // The installation is looked up by its external code inside the loaded customer, so
            // edits to its schedule list change the customer object that is later persisted.
            mCustomer = NemoApplication.dbHelper.getMASObject(customerid, MASCustomer.class);
            if (installationexternal != null) {
                mInstallation = mCustomer.getInstallationByExternalCode(installationexternal);
            }
        }

        createView(inflater);

        return mFrameLayout;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mFrameLayout = null;
    }
    private void createView(LayoutInflater layoutInflater)
    {
        // Inflated with attachToRoot false and then added by hand, so onConfigurationChanged can
        // clear the frame and inflate again.
        View view = layoutInflater.inflate(R.layout.maintenance, mFrameLayout, false);

        mFrameLayout.addView(view);

        if(mCustomer != null )
        {
            mExternalCode = mFrameLayout.findViewById(R.id.externalcode);
            mDescription = mFrameLayout.findViewById(R.id.description);

            mStart = mFrameLayout.findViewById(R.id.startedit);
            mFinish = mFrameLayout.findViewById(R.id.finishedit);

            mInterval = mFrameLayout.findViewById(R.id.interval);
            mIntervalUnit =mFrameLayout.findViewById(R.id.spinner_unit);
            mResource = mFrameLayout.findViewById(R.id.spinner_preferred_employee);
            mTaskType =mFrameLayout.findViewById(R.id.spinner_tasktype);

            ListView listView = mFrameLayout.findViewById(R.id.list_maintenanceschedule);
            listView.setOnItemClickListener(maintenanceScheduleSelected);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Reselects the current schedule when there is one, which keeps the selection after a
            // rebuild; createifempty true means an installation with no schedules opens straight
            // onto a new blank one.
            refreshMaintenanceList(mMaintenanceSchedule,true);

            // The external code is shown but can't be edited here; saving copies back whatever
            // value it holds.
            mExternalCode.setEnabled(false);

            // Tapping a date field opens the date picker through the EditText branch of onClick.
            mStart.setOnClickListener(onClick);
            mFinish.setOnClickListener(onClick);

            // Sets the lowest accepted interval to 1.
            mInterval.setMin(1);

            mDescription.setMaxLength(100);

            mFrameLayout.findViewById(R.id.discloseimage_add).setOnClickListener(onClick);
            mFrameLayout.findViewById(R.id.saveButton).setOnClickListener(onClick);
            mFrameLayout.findViewById(R.id.deleteButton).setOnClickListener(onClick);
        }
    }

    // Rebuilds the list and selects the given schedule, else the first one, else a new one when allowed
    private void refreshMaintenanceList(MaintenanceSchedule selected,boolean createifempty)
    {
        ListView listView = mFrameLayout.findViewById(R.id.list_maintenanceschedule);
        // Copies the references into a new list so sorting changes only the displayed order, not
        // the installation's own list.
        List<MaintenanceSchedule> maintenanceSchedules = new ArrayList<>();
        if(mInstallation.maintenanceschedules != null)maintenanceSchedules.addAll(mInstallation.maintenanceschedules);
        Collections.sort(maintenanceSchedules);
        mMaintenanceScheduleAdapter = new MaintenanceScheduleAdapter(getActivity(),maintenanceSchedules);
        listView.setAdapter(mMaintenanceScheduleAdapter);
        // contains and indexOf rely on MaintenanceSchedule's equals; the index is taken from the
        // sorted copy, so a saved schedule is found again at its new sorted position.
        if(selected != null && maintenanceSchedules.contains(selected))
        {
            // setSelection only scrolls to the row; setItemChecked is what highlights it under
            // CHOICE_MODE_SINGLE.
            listView.setSelection(maintenanceSchedules.indexOf(selected));
            selectMaintenanceSchedule(selected);
            listView.setItemChecked(maintenanceSchedules.indexOf(selected),true);

        }
        else if(!maintenanceSchedules.isEmpty())
        {
            listView.setSelection(0);
            selectMaintenanceSchedule(maintenanceSchedules.get(0));
            listView.setItemChecked(0,true);
        }
        else if(createifempty)
        {
            // initNewMaintenanceSchedule calls back into this method with createifempty false, so
            // the recursion is one level deep, and the blank schedule, now in the list, is picked
            // by the first branch.
            initNewMaintenanceSchedule();
        }
        else {selectMaintenanceSchedule(null);}
    }

    private final AdapterView.OnItemClickListener maintenanceScheduleSelected = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            view.setSelected(true);
            // Reads from the adapter so the position maps into the sorted list, not the
            // installation's order.
            selectMaintenanceSchedule(mMaintenanceScheduleAdapter.getItem(position));
        }
    };

    private void initNewMaintenanceSchedule()
    {
        MaintenanceSchedule maintenanceSchedule = new MaintenanceSchedule();
        // A new schedule takes its task type code from the inherited mTask when that has one;
        // otherwise the task type stays empty.
        maintenanceSchedule.tasktypecodeid = mTask != null && mTask.tasktypecode != null ? mTask.tasktypecode.externalcode : null;
        if(mInstallation.maintenanceschedules == null) { mInstallation.maintenanceschedules = new ArrayList<>(); }
        // The blank schedule goes into the installation's list at once so it shows and can be
        // selected, but nothing is persisted until a save writes the customer.
        mInstallation.maintenanceschedules.add(maintenanceSchedule);
        mNewMaintenanceSchedule = maintenanceSchedule;
        refreshMaintenanceList(maintenanceSchedule,false);
    }

    // Takes an unsaved blank schedule out of the list unless it is the one being stored
    private void dropUnsavedMaintenanceSchedule()
    {
        if(mNewMaintenanceSchedule != null && mNewMaintenanceSchedule != mMaintenanceSchedule && mInstallation.maintenanceschedules != null) { mInstallation.maintenanceschedules.remove(mNewMaintenanceSchedule); }
        // Tracking is cleared in every case, so a later call can't remove a schedule that has
        // since been stored.
        mNewMaintenanceSchedule = null;
    }
    /**
     * Removes the selected schedule from the installation and, only if it was actually in the
     * list, persists the customer and refreshes without creating a blank one, so deleting the last
     * schedule leaves the form hidden.
     */
    private void deleteMaintenanceSchedule()
    {
        if(mInstallation.maintenanceschedules != null && mMaintenanceSchedule != null)
        {
            if(mInstallation.maintenanceschedules.remove(mMaintenanceSchedule))
            {
                mCustomer._dirty = true;
                // If the deleted schedule was the blank one, remove has already taken it out; the
                // call then only clears the tracking field.
                dropUnsavedMaintenanceSchedule();
                // An emptied list is stored as null, which the null checks elsewhere in this class
                // already handle.
                if(mInstallation.maintenanceschedules.isEmpty()) { mInstallation.maintenanceschedules = null; }
                NemoApplication.dbHelper.replaceObject(mCustomer);
                refreshMaintenanceList(null,false);
            }
        }
    }

    // Validates the form and stores the schedule; returns false when the input is invalid
    private boolean saveMaintenanceSchedule()
    {
        // With nothing selected there is nothing to check, so success is reported and the save
        // button still navigates back.
        if(mMaintenanceSchedule == null) { return true; }

        if(getContext() != null)
        {
            TextView start_label = mFrameLayout.findViewById(R.id.start_label);
            TextView finish_label = mFrameLayout.findViewById(R.id.finish_label);
            TextView label_unit = mFrameLayout.findViewById(R.id.label_unit);

            Calendar startCalendar = Calendar.getInstance();
            Calendar finishCalendar = Calendar.getInstance();

            // Every check runs even after one fails, so all invalid fields show their errors at
            // once.
            boolean formValid = true;

            if(!validateDateTime(mStart))
            {
                start_label.setError(Translation.Translate(getContext(),R.string.invalid_date));
                formValid = false;
            }
            else
            {
                start_label.setError(null);
            }
            if(!validateDateTime(mFinish))
            {
                finish_label.setError(Translation.Translate(getContext(),R.string.invalid_date));
                formValid = false;
            }
            else
            {
                finish_label.setError(null);
            }

            if(formValid)
            {
                Date start = getDateTime(mStart);
                Date finish = getDateTime(mFinish);

                // validateDateTime and getDateTime both parse with DATE_FORMAT_DATE, so this null
                // check only guards against text that neither accepts.
                if (start != null) {
                    startCalendar.setTime(start);
                    start_label.setError(null);
                } else {
                    start_label.setError(Translation.Translate(getContext(), R.string.invalid_date));
                    formValid = false;
                }
                if (finish != null) {
                    finishCalendar.setTime(finish);
                    finish_label.setError(null);
                } else {
                    finish_label.setError(Translation.Translate(getContext(), R.string.invalid_date));
                    formValid = false;
                }

                if(formValid)
                {
                    // Calendar.before is strict, so a finish equal to the start is rejected as
                    // well as one before it.
                    if (startCalendar.before(finishCalendar)) {
                        finish_label.setError(null);
                    } else {
                        finish_label.setError(Translation.Translate(getContext(), R.string.start_after_finish));
                        formValid = false;
                    }
                }

            }

            // An interval unit must be chosen; fillForm offers four fixed unit strings.
            if(mIntervalUnit.getSelectedItem() == null)
            {
                label_unit.setError(Translation.Translate(getContext(),R.string.required_fields_warning));
                formValid = false;
            }
            else
            {
                label_unit.setError(null);
            }

            // A null value from the interval field counts as missing.
            if(mInterval.getValue() == null)
            {
                formValid = false;
                mInterval.setError(Translation.Translate(getContext(),R.string.required_fields_warning));
            }
            else
            {
                mInterval.setError(null);
            }

            if(formValid)
            {
                // Only a fully valid form reaches the overload that copies the fields and persists
                // the customer.
                saveMaintenanceSchedule(true);
                return true;
            }
            else
            {
                // One general alert is shown; the specific reason is set as an error on each
                // failing label or field.
                Dialogs.Alert(getContext(), Translation.Translate(getContext(),R.string.warning), Translation.Translate(getContext(),R.string.required_fields_warning),Translation.Translate(getContext(),R.string.ok),null);
                return false;
            }
        }

        // Without a context nothing is validated or saved, and false stops callers from going back
        // or adding a new schedule.
        return false;
    }

    // Copies the form into the current schedule; with toDB the customer is also persisted
    private void saveMaintenanceSchedule(boolean toDB)
    {
        // Before persisting, any other unsaved blank schedule is removed, and the current one is
        // put back into the list if it has gone missing.
        if(toDB)
        {
            dropUnsavedMaintenanceSchedule();
            if(mInstallation.maintenanceschedules == null) { mInstallation.maintenanceschedules = new ArrayList<>(); }
            if(!mInstallation.maintenanceschedules.contains(mMaintenanceSchedule)) { mInstallation.maintenanceschedules.add(mMaintenanceSchedule); }
        }

        // Preferred resources are replaced only when at least one is selected; an empty selection
        // leaves the stored list as it was.
        if(mResource.getSelectedItems() != null && !mResource.getSelectedItems().isEmpty())
        {
            mMaintenanceSchedule.preferredresources = new ArrayList<>();
            // The raw double cast turns the spinner's untyped selection list into a list of
            // MDSResource.
            for(MDSResource item : (ArrayList<MDSResource>) (ArrayList) mResource.getSelectedItems())
            {
                // Selected resources without an external resource id are skipped, since schedules
                // store only those ids.
                if(item.externalresourceid != null)mMaintenanceSchedule.preferredresources.add(item.externalresourceid );
            }
        }

        TaskTypeCode taskTypeCode = (TaskTypeCode)mTaskType.getSelectedItem();

        mMaintenanceSchedule.externalcode = mExternalCode.getValue();
        mMaintenanceSchedule.description     = mDescription.getValue();

        // getDateTime gives null for blank or unparseable text, so the caller's validation is what
        // ensures real dates are stored here.
        mMaintenanceSchedule.start          = getDateTime(mStart);
        mMaintenanceSchedule.finish         = getDateTime(mFinish);

        mMaintenanceSchedule.interval = mInterval.getValue();
        // The unit is stored as the spinner's string, one of the four values fillForm offers.
        mMaintenanceSchedule.intervalunit   = mIntervalUnit.getSelectedItem() != null ? mIntervalUnit.getSelectedItem().toString() : null;
        mMaintenanceSchedule.tasktypecodeid = taskTypeCode != null ? taskTypeCode.externalcode : null;

        if(toDB)
        {

            // Schedules live inside the customer's installation, so the whole customer is marked
            // dirty and written back.
            mCustomer._dirty = true;
            NemoApplication.dbHelper.replaceObject(mCustomer);
            // Rebuilds the list and reselects the saved schedule, which may have moved after
            // sorting.
            refreshMaintenanceList(mMaintenanceSchedule,false);
        }
    }

    private void selectMaintenanceSchedule(MaintenanceSchedule maintenanceschedule)
    {
        mMaintenanceSchedule = maintenanceschedule;
        // INVISIBLE rather than GONE, so the layout keeps its space when no schedule is selected.
        mFrameLayout.findViewById(R.id.form).setVisibility(maintenanceschedule != null ? View.VISIBLE : View.INVISIBLE);
        mFrameLayout.findViewById(R.id.saveButton).setVisibility(maintenanceschedule != null ? View.VISIBLE : View.INVISIBLE);
        mFrameLayout.findViewById(R.id.deleteButton).setVisibility(maintenanceschedule != null ? View.VISIBLE : View.INVISIBLE);
        fillForm(maintenanceschedule);
    }

    private void fillForm(MaintenanceSchedule maintenanceSchedule)
    {
        if(maintenanceSchedule != null)
        {
            if (getContext() != null)
            {
                // The spinner adapters are rebuilt on every fill, and the task types are sorted
                // before the stored code is matched against them by index.
                List<TaskTypeCode> tasktypecodelist = MAS.getCodes(TaskTypeCode.class, null, null);
                Collections.sort(tasktypecodelist);
                ArrayAdapter<TaskTypeCode> spinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, tasktypecodelist);

                mTaskType.setAdapter(spinnerAdapter);

                // Reads mMaintenanceSchedule rather than the parameter; each caller has already
                // set the two to the same schedule.
                if(mMaintenanceSchedule.tasktypecodeid != null)
                {
                    ArrayList<Integer> tasklistselection = new ArrayList<>();
                    for(int i = 0; i < tasktypecodelist.size(); i++)
                    {
                        // The match is case-insensitive on the external code, and every matching
                        // index is collected, so duplicate codes select more than one entry.
                        if(tasktypecodelist.get(i).externalcode != null && tasktypecodelist.get(i).externalcode.equalsIgnoreCase(mMaintenanceSchedule.tasktypecodeid))
                        {
                            tasklistselection.add(i);
                        }
                    }

                    mTaskType.setSelection(tasklistselection);
                }

                List<MDSResource> technicians   =  NemoApplication.dbHelper.getAllObjects(MDSResource.class,null,null);
                Collections.sort(technicians);
                ResourceSpinnerAdapter adapterresource = new ResourceSpinnerAdapter(getActivity(),technicians,true);
                mResource.setAdapter(adapterresource);

                if(mMaintenanceSchedule.preferredresources != null && !mMaintenanceSchedule.preferredresources.isEmpty())
                {
                    ArrayList<Integer> technicianListSelection = new ArrayList<>();
                    // Each stored resource id is compared with every technician, so an id that
                    // matches no technician is simply not selected.
                    for(java.util.Iterator<String> ix = mMaintenanceSchedule.preferredresources.iterator(); ix.hasNext();)
                    {
                        String resourceId = ix.next();
                        for(int i = 0; i < technicians.size(); i++)
                        {
                            if(technicians.get(i).externalresourceid != null && technicians.get(i).externalresourceid.equalsIgnoreCase(resourceId))
                            {
                                technicianListSelection.add(i);
                            }
                        }
                    }

                    mResource.setSelection(technicianListSelection);
                }

                // These strings are both the choices shown and the exact values stored in
                // intervalunit.
                String[] unitstrings = {"days","weeks","months","years"};
                ArrayAdapter<String> spinnerAdapterUnit = new ArrayAdapter<>(getContext(), R.layout.spinner_item, unitstrings);
                mIntervalUnit.setAdapter(spinnerAdapterUnit);

                if(mMaintenanceSchedule.intervalunit != null)
                {
                    ArrayList<Integer> tasklistselection = new ArrayList<>();
                    for(int i = 0; i < unitstrings.length; i++)
                    {
                        if( unitstrings[i].equalsIgnoreCase(mMaintenanceSchedule.intervalunit))
                        {
                            tasklistselection.add(i);
                        }
                    }

                    mIntervalUnit.setSelection(tasklistselection);
                }

                mExternalCode.setValue(mMaintenanceSchedule.externalcode);
                mDescription.setValue(mMaintenanceSchedule.description);


                mInterval.setValue(mMaintenanceSchedule.interval);

                // A null date leaves the field's previous text in place rather than clearing it.
                if(mMaintenanceSchedule.start != null)mStart.setText(Constants.DATE_FORMAT_DATE().format(mMaintenanceSchedule.start));
                if(mMaintenanceSchedule.finish != null)mFinish.setText(Constants.DATE_FORMAT_DATE().format(mMaintenanceSchedule.finish));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Uses the frame's context, because the views are rebuilt here outside onCreateView.
        LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Copies the form into the schedule without persisting, so unsaved edits survive the view
        // rebuild and are refilled below.
        saveMaintenanceSchedule(false);

        mFrameLayout.removeAllViews();
        createView(inflater);
        fillForm(mMaintenanceSchedule);
    }

    /**
     * Dispatches on the clicked view; the checks are separate ifs, so only the branch matching
     * this view's id or type runs.
     */
    private final View.OnClickListener onClick = v ->
    {
        if(v.getId() == R.id.discloseimage_add)
        {
            // The current schedule must save successfully before a new blank one is added, so
            // invalid input is never left behind.
            if(saveMaintenanceSchedule())
            {
                initNewMaintenanceSchedule();
            }
        }
        if(v.getId() == R.id.saveButton)
        {
            if(saveMaintenanceSchedule())
            {
                goBack();
            }
        }
        if(v.getId() == R.id.deleteButton)
        {
            deleteMaintenanceSchedule();
            // Navigates back after a delete whether or not anything was removed.
            goBack();
        }
        if(v instanceof EditText)
        {
            dateTimeEdit((EditText)v);
        }
    };

    private void dateTimeEdit(final EditText dateText)
    {
        if(getContext() != null)
        {
            // The picker starts at the current time when the field is empty or its text fails to
            // parse.
            final Calendar calendar = Calendar.getInstance();

            try
            {
                if(dateText.getText() != null && !dateText.getText().toString().isEmpty())
                {
                    Date date = Constants.DATE_FORMAT_DATE().parse(dateText.getText().toString());
                    if (date != null) calendar.setTime(date);

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            Dialogs.DateTimeEdit(getContext(),calendar, Translation.Translate(getContext(),R.string.cancel), Translation.Translate(getContext(),R.string.ok),true,selected ->
            {
                // The picked value is written with the same DATE_FORMAT_DATE that getDateTime and
                // validateDateTime parse, so the round trip succeeds.
                dateText.setText(Constants.DATE_FORMAT_DATE().format(selected.getTime()));
            });

        }
    }

    /**
     * Parses a date field with DATE_FORMAT_DATE; empty text or a parse failure both give null.
     */
    private Date getDateTime(ClearEditText dateText)
    {
        Date date = null;

        if(dateText.getText() != null && !dateText.getText().toString().isEmpty())
        {
            try {
                date = Constants.DATE_FORMAT_DATE().parse(dateText.getText().toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                date = null;
            }
        }

        return date;
    }
    /**
     * Returns false for empty text as well as unparseable text, so both start and finish are
     * required to save.
     */
    private boolean validateDateTime(ClearEditText dateText)
    {
        try
        {
            if(dateText.getText() != null && !dateText.getText().toString().isEmpty())
            {
                Date date = Constants.DATE_FORMAT_DATE().parse(dateText.getText().toString());
                return date != null;
            }

        }
        catch (Exception e)
        {
        }

        return false;
    }

    /**
     * Builds the fragment with the customer id and installation external code that onCreateView
     * reads back from its arguments.
     */
    public static BaseFragment newInstance(UUID customerId,String installationexternal)
    {
        BaseFragment fragment = new MaintenanceScheduleFragment();
        Bundle args = new Bundle();
        args.putSerializable(CUSTOMERID,customerId);
        args.putSerializable(INSTALLATIONEXTERNAL,installationexternal);
        fragment.setArguments(args);
        return fragment;
    }
}
