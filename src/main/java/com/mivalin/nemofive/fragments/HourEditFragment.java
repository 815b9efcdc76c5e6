/*
 * Edits one or more hour registrations of a task together, so they all get the same date, times,
 * duration and activity. onCreateView builds the list being edited: registrations loaded by id
 * from the task, or new ones for the current user and each planned team member. It also builds the
 * selectable users and the merged activity/labour code list, then calls createView and fillForm in
 * that order. Listeners keep start, stop and duration consistent, but ignore changes while
 * mNoUpdate is set, and refresh the total after each edit. saveHour validates the fields, rounds
 * the values, matches registrations to the selected users and persists the whole list.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.MAS.Duration;
import businessobjects.MAS.MAS;
import businessobjects.MAS.Task;
import businessobjects.MAS.TeamMember;
import businessobjects.MDS.Activitycode;
import businessobjects.MDS.Labourcode;
import businessobjects.MDS.MDSResource;
import businessobjects.MDS.Translation;
import businessobjects.Registration.HourRegistration;
import businessobjects.Time;
import businessobjects.Utils;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import helpers.Predicate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import views.EditDuration;
import views.EditLabeledText;
import views.EditTime;
import views.LabeledTextView;
import views.MultiSpinner;

public class HourEditFragment extends BaseEditFragment {

    /**
     * Argument keys. HOURIDS holds the ids of existing registrations to edit, and HOURDATE holds
     * the start date used for new ones; newInstance stores at most one of them.
     */
    private static final String HOURIDS = "HOURIDS";
    private static final String HOURDATE = "HOURDATE";
    /**
     * Activity whose internal code is "Labour", found while onCreateView loads activities;
     * saveHour assigns it to a registration whenever a labour code is chosen instead of an
     * activity.
     */
    private Activitycode activityLabour;
    private ViewGroup mActivityStartStop;
    /**
     * Interval in minutes, as saveHour uses it with duration.minutes and for rounding the start
     * time; it also sets the step of the time and duration pickers.
     */
    private int mHourInterval;
    private Task mTask;
    private ArrayAdapter<CodeType> mActivitySpinnerAdapter;
    /**
     * Starts true so the time and duration listeners ignore values written while fillForm
     * populates the fields; fillForm clears it in a finally block.
     */
    private boolean mNoUpdate = true;
    /**
     * Labour codes and activity codes merged into one spinner list; if it is empty, onCreateView
     * does not build the form at all.
     */
    private List<CodeType> allCodes;
    /**
     * Stays null unless hour user change is enabled; createView only shows the user picker when
     * this holds more than one resource.
     */
    private List<MDSResource> allResources;
    private Date mHourDate;
    /**
     * Registrations edited together; saveHour may append new ones and mark others deleted, and the
     * whole list is saved, including deleted entries.
     */
    private List<HourRegistration> mHours;

    /**
     * When the duration is edited, the start time stays fixed and the stop time moves; if there is
     * no start time, the start is derived back from the stop instead. Nothing happens without a
     * stop time. Example: start 08:00, stop 09:00, duration changed to 1:30 gives stop 09:30.
     */
    private final EditDuration.OnDurationUpdatedListener onDurationUpdated = new EditDuration.OnDurationUpdatedListener() {
        @Override
        public void OnDurationUpdated(EditDuration source, Duration newValue) {

            if (mFieldDuration.equals(source) && !mNoUpdate) {

                if (mFieldStopTime.getTime() != null && newValue != null) {

                    if (mFieldStartTime.getTime() != null) {
                        Duration newDuration = new Duration(
                                mFieldStartTime.getTime(),
                                mFieldStopTime.getTime());

                        // Only moves the stop when the new duration differs from the current span,
                        // so a duration that already matches the times leaves them untouched.
                        if (newValue.getTime() != newDuration.getTime()) {
                            Date newStop = new Date(mFieldStartTime.getTime().getTime() + newValue.getTime());
                            mFieldStopTime.setTime(newStop);
                        }
                    } else {

                        // Example: stop 10:00 with duration 0:45 sets start to 09:15.
                        Date newStart = new Date(mFieldStopTime.getTime().getTime() - newValue.getTime());
                        mFieldStartTime.setTime(newStart);
                    }

                    updateTotal();
                }
            }
        }
    };

    /**
     * Handles the save and delete buttons; the date field is the only other view given this
     * listener, so the default branch opens the date picker.
     */
    private final View.OnClickListener onClick = view -> {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (view.getId()) {
            case R.id.saveButton:
                if (saveHour()) {
                    // When the fragment was opened with a start date (HOURDATE), two back-stack
                    // entries are popped instead of one.
                    if (mHourDate != null)
                        ((MainActivity) getActivity()).popBackStack(2);
                    else
                        ((MainActivity) getActivity()).popBackStack();

                    // The keyboard is only hidden after a successful save, so on validation errors
                    // the user keeps editing with it open.
                    if (imm != null)
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                break;
            case R.id.deleteButton:
                // Removes every registration in the edited list, not just the current user's.
                removeRegistrations(mHours);
                break;
            default:
                showDatePicker();
        }
    };

    private final Dialogs.OnDatetimeSelectedListener onDateTimeSelected = new Dialogs.OnDatetimeSelectedListener() {
        @Override
        public void OnDatetimeSelected(Calendar datetime) {
            // Only the date part of the picked value is written into the date field.
            mFieldDate.setText(Constants.DATE_FORMAT_DATE().format(datetime.getTime()));
        }
    };

    /**
     * Moving the stop time caps the start picker's maximum, and moving the start time raises the
     * stop picker's minimum. Whenever both times are set, the duration is recomputed. Example:
     * start 08:00, stop changed to 11:15 gives duration 3:15.
     */
    private final EditTime.OnTimeUpdatedListener onTimeUpdated = new EditTime.OnTimeUpdatedListener() {
        @Override
        public void OnTimeUpdated(EditTime source, Date newValue) {

            if (!mNoUpdate) {

                if (source.equals(mFieldStopTime) && mFieldStopTime.getTime() != null) {

                    mFieldStartTime.setMax(newValue);

                    if (mFieldStartTime.getTime() != null) {
                        Duration newDuration = new Duration(
                                mFieldStartTime.getTime(),
                                newValue);

                        mFieldDuration.setDuration(newDuration);
                    }
                }

                if (source.equals(mFieldStartTime) && mFieldStartTime.getTime() != null) {

                    mFieldStopTime.setMin(newValue);

                    if (mFieldStopTime.getTime() != null) {
                        Duration newDuration = new Duration(
                                mFieldStartTime.getTime(),
                                mFieldStopTime.getTime());

                        mFieldDuration.setDuration(newDuration);
                    }
                }

                updateTotal();
            }
        }
    };

    /**
     * A different activity changes which other task hours count toward the total, so the total is
     * recalculated.
     */
    private final AdapterView.OnItemSelectedListener onItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            updateTotal();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };
    /**
     * Form widgets are bound in createView and rebound each time the layout is rebuilt on a
     * configuration change.
     */
    private MultiSpinner mFieldActivity;
    private TextView mLabelActivity;
    private LabeledTextView mTotalDuration;
    private MultiSpinner mFieldUser;
    private EditTime mFieldStartTime;
    private EditTime mFieldStopTime;
    private EditDuration mFieldDuration;
    private EditLabeledText mFieldDate;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        com.newrelic.agent.android.NewRelic.setInteractionName("HourEditFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Interval read from settings each time the view is created, before createView uses it for
        // the pickers.
        mHourInterval = NemoApplication.getSettings().getHourInterval();
        mHours = new ArrayList<>();

        List<UUID> hourIDs = null;
        boolean restrictAllowableHourUsers = NemoApplication.getSettings().hourUserChangeRegion();

        if (getArguments() != null) {
            // Arguments written by newInstance; a task is required before any registrations are
            // loaded or created.
            hourIDs = (List<UUID>) getArguments().getSerializable(HOURIDS);
            mHourDate = (Date) getArguments().getSerializable(HOURDATE);
        }

        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        mTitle = Translation.Translate(inflater.getContext(), R.string.hours);
        String companyid = null;
        String tasktype = null;

        if (mTask != null) {

            if (hourIDs != null) {

                // Each requested id is looked up in the task's own registrations.
                if (!hourIDs.isEmpty()) {

                    for (UUID item : hourIDs) {
                        mHours.add(mTask.getRegistrations().getHour(item));
                    }
                }
            }

            // With nothing to edit, a new registration is created for the current user, identified
            // by a null registered-for user. One more is added per planned team member whose login
            // differs, ignoring case, from the current username.
            if (mHours.isEmpty()) {

                mHours.add(createHourRegistration(null));

                if (mTask.plannedteam != null) {
                    if (mTask.plannedteam.teammembers != null) {
                        for (TeamMember teamMember : mTask.plannedteam.teammembers) {
                            if (!teamMember.member.equalsIgnoreCase(Utils.username)) { // Actual user already added.
                                mHours.add(createHourRegistration(teamMember.member));
                            }
                        }
                    }
                }
            }

            // Company and task type are only passed as code filters when the matching settings are
            // on; otherwise they stay null.
            if (NemoApplication.getSettings().masterdataTaskCompany())
                companyid = mTask.companyid;

            if (NemoApplication.getSettings().masterdataTaskType())
                tasktype = mTask.getTaskType();
        }

        if (NemoApplication.getSettings().isHourUserChangeEnabled()) {

            // Keeps active ("A") employees that have a login. When region restriction is on, the
            // resource's region must match the task's region name, ignoring case, unless the task
            // has no region. A task region with a null name excludes everyone.
            Predicate.IPredicate<MDSResource> resourcePredicate
                    = (MDSResource resource) -> {

                if (resource.resourceclass != null
                        && resource.resourceclass.equalsIgnoreCase("Employee")
                        && resource.loginname != null
                        && resource.status != null
                        && resource.status.equalsIgnoreCase("A")) return !restrictAllowableHourUsers ||
                        mTask.region == null || mTask.region.name != null && mTask.region.name.equalsIgnoreCase(resource.region);

                return false;
            };

            List<MDSResource> codeTypes = MAS.getCodes(MDSResource.class, companyid, tasktype);

            // Makes sure each user already named on a registration can be selected. A matching
            // resource is forced to status "A" so the predicate keeps it even if inactive. An
            // unknown login is appended as a resource built from that login name.
            if (!mHours.isEmpty()) {
                for (HourRegistration tmp : mHours) {

                    if (tmp != null && tmp.getRegisteredforuser() != null) {

                        boolean found = false;

                        for (MDSResource ct : codeTypes) {
                            if (ct.loginname != null && ct.loginname.equalsIgnoreCase(tmp.getRegisteredforuser())) {
                                ct.status = "A";
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            codeTypes.add(new MDSResource(tmp.getRegisteredforuser()));
                        }
                    }
                }
            }

            allResources = new ArrayList<>();
            allResources.addAll(Predicate.filter(codeTypes, resourcePredicate));
        }

        allCodes = new ArrayList<>();

        List<Labourcode> labourCodes = null;

        // Each labour code becomes a spinner entry with only its labour code set.
        if (NemoApplication.getSettings().isLabourCodeEnabled()) {
            labourCodes = MAS.getCodes(Labourcode.class, null, null);

            for (Labourcode item : labourCodes) {
                allCodes.add(new CodeType(item.externalcode, item.getDescription(), null, item));
            }
        }

        // Activity codes and the spinner adapter are only created when all registrations share one
        // activity; otherwise the activity spinner has no adapter and is hidden later.
        if (hoursSameActivity(mHours)) {

            List<Activitycode> allActivities = MAS.getCodes(Activitycode.class, null, null);
            HourRegistration hour = null;

            if (!mHours.isEmpty()) hour = mHours.get(0);

            // Remembers the generic Labour activity. It lists enabled activities, plus the first
            // registration's current activity even if disabled, so an existing value stays
            // selectable.
            for (Activitycode activity : allActivities) {

                if (activity.internalcode.equals("Labour"))
                    activityLabour = activity;

                if (activity.isEnabled() || (hour != null && hour.activitycode != null && hour.activitycode.internalcode.equals(activity.internalcode))) {

                    // When labour codes exist they stand in for the generic Labour activity, so it
                    // is skipped and only hourable activities are added. Without labour codes,
                    // hourable activities and the registration's current activity are added.
                    if (NemoApplication.getSettings().isLabourCodeEnabled() && labourCodes != null && !labourCodes.isEmpty()) {
                        if (activity.isHourable() && !activity.internalcode.equals("Labour")) //Excluding the generic labour code
                            allCodes.add(new CodeType(activity.externalcode, activity.getDescription(), activity, null));
                    } else {
                        if (activity.isHourable() || (hour != null && hour.activitycode != null && hour.activitycode.internalcode.equals(activity.internalcode))) {
                            allCodes.add(new CodeType(activity.externalcode, activity.getDescription(), activity, null));
                        }
                    }
                }
            }

            // Sorting relies on CodeType being Comparable; the adapter wraps this same list.
            Collections.sort(allCodes);

            mActivitySpinnerAdapter = new ArrayAdapter<>(inflater.getContext(), R.layout.spinner_item, allCodes);
        }

        // The frame is always returned. The form is only added to it for an unfinished task with
        // at least one code; otherwise the fragment shows an empty frame.
        mFrameLayout = new FrameLayout(inflater.getContext());

        if (mTask != null &&
                !mTask.isTaskFinished() &&
                !allCodes.isEmpty()) {

            if (allResources != null) {
                if (mTask.plannedteam != null) {
                    for (MDSResource item : allResources) {
                        // Flags each resource by whether its login appears in the planned team,
                        // matched case-insensitively by inTeam, before the list is sorted.
                        item.teammeber = inTeam(mTask.plannedteam.teammembers, item.loginname) != null;
                    }
                }
                Collections.sort(allResources);
            }

            createView(inflater);

            // The activity spinner is hidden when the registrations differ in activity, since one
            // selection cannot represent them.
            mFieldActivity.setVisibility(hoursSameActivity(mHours) ? View.VISIBLE : View.GONE);

            fillForm();
        }

        return mFrameLayout;
    }

    /**
     * The registration starts from mHourDate, which is null unless a date argument was given; a
     * null user leaves it registered for the current user.
     */
    private HourRegistration createHourRegistration(String user) {
        HourRegistration hr = new HourRegistration(mHourDate);
        if (user != null)
            hr.setRegisteredforuser(user);
        return hr;
    }

    /**
     * Returns the first team member whose login matches ignoring case, or null when the list is
     * null or has no match.
     */
    private TeamMember inTeam(List<TeamMember> teamMembers, String user) {
        if (teamMembers != null) {
            for (TeamMember item : teamMembers) {
                if (item != null && item.member != null &&
                        item.member.equalsIgnoreCase(user)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns true for a null or empty list, or when the first registration has no activity.
     * Otherwise it compares every registration's activity internal code with the first one,
     * ignoring case, so "Labour" and "labour" count as the same.
     */
    private boolean hoursSameActivity(List<HourRegistration> hourRegistrations) {

        if (hourRegistrations != null && !hourRegistrations.isEmpty() && hourRegistrations.get(0).activitycode != null) {
            String activityCode = hourRegistrations.get(0).activitycode.internalcode;

            for (HourRegistration item : hourRegistrations) {
                if (!activityCode.equalsIgnoreCase(item.activitycode.internalcode)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Inflates the form into mFrameLayout, binds the widgets and wires adapters and listeners; it
     * is called from onCreateView and again from onConfigurationChanged.
     */
    private void createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.houredit, mFrameLayout, false);
        mFrameLayout.addView(view);

        mActivityStartStop = view.findViewById(R.id.linearlayout_activity_start_stop);
        mFieldUser = view.findViewById(R.id.spinner_user);
        mFieldActivity = view.findViewById(R.id.spinner_activity);
        mLabelActivity = view.findViewById(R.id.label_activity);
        mFieldDate = view.findViewById(R.id.hourdate);
        mFieldStartTime = view.findViewById(R.id.edittimestart);
        mFieldStopTime = view.findViewById(R.id.edittimestop);
        mFieldDuration = view.findViewById(R.id.edittimeduration);
        mTotalDuration = view.findViewById(R.id.totalduration);


        // The user picker is shown only when there are at least two resources to choose from.
        if (allResources != null && allResources.size() > 1) {
            mFieldUser.setAdapter(new adapters.ResourceSpinnerAdapter(getActivity(), allResources));
        } else {
            view.findViewById(R.id.employee_choice).setVisibility(View.GONE);
        }

        mFieldActivity.setAdapter(mActivitySpinnerAdapter);
        mFieldDuration.setInterval(mHourInterval);

        mFieldActivity.setOnItemSelectedListener(onItemSelected);

        mFieldDate.setOnClickListener(onClick);
        mFieldStopTime.setOnTimeUpdatedListener(onTimeUpdated);
        mFieldStartTime.setOnTimeUpdatedListener(onTimeUpdated);
        mFieldDuration.setOnDurationUpdatedListener(onDurationUpdated);


        // The start time only snaps to the hour interval when timestamp rounding is on, otherwise
        // it uses one-minute steps; the stop time always uses the interval.
        if (NemoApplication.getSettings().roundTimestamp()) {
            mFieldStartTime.setInterval(mHourInterval);
        } else {
            mFieldStartTime.setInterval(1);
        }

        mFieldStopTime.setInterval(mHourInterval);

        // With time stamps switched off, only the date and duration remain visible.
        if (NemoApplication.getSettings().hourNoTimeStamps()) {
            mFieldStartTime.setVisibility(View.GONE);
            mFieldStopTime.setVisibility(View.GONE);
        }

        view.findViewById(R.id.deleteButton).setOnClickListener(onClick);
        view.findViewById(R.id.saveButton).setOnClickListener(onClick);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The form was never built, for example for a finished task, so there is nothing to
        // rebuild.
        if (mFrameLayout.getChildCount() == 0) return;

        Bundle state = new Bundle();

        LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mFrameLayout.removeAllViews();
        // State is read from the old widget references before createView replaces them.
        // restoreState runs after fillForm so the user's unsaved choices override the stored
        // registration values.
        saveState(state);
        createView(inflater);
        mFieldActivity.setVisibility(hoursSameActivity(mHours) ? View.VISIBLE : View.GONE);
        fillForm();
        restoreState(state);
    }

    /**
     * Captures the activity position, selected user positions and both times; nothing is saved
     * when the form was not built.
     */
    private void saveState(Bundle savedState) {

        if (mFieldActivity != null) {

            if (mFieldActivity.getSelectedItemPosition() != null)
                savedState.putInt("activity", mFieldActivity.getSelectedItemPosition());

            savedState.putSerializable("user", mFieldUser.getSelectedItemPositions());

            savedState.putSerializable("starttime", mFieldStartTime.getTime());
            savedState.putSerializable("stoptime", mFieldStopTime.getTime());
        }
    }

    private void restoreState(Bundle state) {

        // The saved activity index is only applied if it still fits the rebuilt adapter.
        if (state.getInt("activity", -1) >= 0 && state.getInt("activity") < mFieldActivity.getAdapter().getCount())
            mFieldActivity.setSelection(state.getInt("activity"));

        mFieldUser.setSelection((ArrayList<Integer>) state.getSerializable("user"));

        // fillForm has already cleared mNoUpdate, so restoring the times fires the listeners,
        // which recompute the duration and total.
        mFieldStartTime.setTime((Date) state.getSerializable("starttime"));
        mFieldStopTime.setTime((Date) state.getSerializable("stoptime"));
    }

    /**
     * Fills the form from the first registration, then selects users for all registrations and
     * picks the activity. Listeners are suppressed only while the times are set.
     */
    private void fillForm() {

        int selected;
        ArrayList<Integer> userListPos = new ArrayList<>();

        mNoUpdate = true;

        if (!mHours.isEmpty()) {

            HourRegistration hour = mHours.get(0);

            mFieldDate.setText(Constants.DATE_FORMAT_DATE().format(hour.adjustedstarttimestamp));

            try {

                // The stop time comes from the stored stop, else from start plus stored duration,
                // else the current time. Example: start 08:00 with duration 2:00 and no stop gives
                // 10:00.
                Date stopTime = hour.adjustedstoptimestamp != null ? hour.adjustedstoptimestamp :
                        hour.adjustedduration != null ? new Date(hour.adjustedstarttimestamp.getTime() + hour.adjustedduration.getTime()) :
                                Time.now();

                mFieldStopTime.setTime(stopTime);
                mFieldStartTime.setTime(hour.adjustedstarttimestamp);

                mFieldStopTime.setMin(hour.adjustedstarttimestamp);
                // The start's maximum uses the stored stop time itself, which can be null even
                // when a stop value was derived above.
                mFieldStartTime.setMax(hour.adjustedstoptimestamp);

                mFieldDuration.setDuration(new Duration(mFieldStartTime.getTime(), mFieldStopTime.getTime()));

            } finally {
                // The finally block re-enables the listeners even if setting a time throws.
                mNoUpdate = false;
            }

            // A registration with a null or empty user belongs to the current username. Each
            // registration's user is mapped to its position in the user adapter, and all positions
            // are selected together.
            for (HourRegistration item : mHours) {
                String registeredForUser = Utils.username;

                if (item.getRegisteredforuser() != null &&
                        !item.getRegisteredforuser().isEmpty()) {
                    registeredForUser = item.getRegisteredforuser();
                }

                if (mFieldUser.getAdapter() != null &&
                        mFieldUser.getAdapter().getCount() > 0 &&
                        registeredForUser != null) {

                    for (MDSResource resource : allResources) {
                        if (resource.loginname.equalsIgnoreCase(registeredForUser)) {
                            selected = mFieldUser.getAdapter().getPosition(resource);
                            userListPos.add(selected);
                        }
                    }
                }
            }

            mFieldUser.setSelection(userListPos);

            mActivityStartStop.removeAllViews();

            // With a stored activity: when labour codes are enabled and the activity is Labour,
            // the entry for the stored labour code is selected, or the first labour entry if no
            // labour code is stored. Otherwise the entry with the same activity internal code is
            // selected.
            if (hoursSameActivity(mHours)) {
                int selectedPos = -1;
                if (hour.activitycode != null) {

                    for (CodeType activity : allCodes) {

                        if (NemoApplication.getSettings().isLabourCodeEnabled() && hour.activitycode.internalcode.equals("Labour")) {
                            if (activity.labourcode != null) {
                                if (hour.labourcode == null) {
                                    selectedPos = mActivitySpinnerAdapter.getPosition(activity);
                                    break;
                                } else if (activity.labourcode.externalcode.equals(hour.labourcode.externalcode)) {
                                    selectedPos = mActivitySpinnerAdapter.getPosition(activity);
                                    break;
                                }
                            }
                        } else if (activity.activitycode != null && activity.activitycode.internalcode.equals(hour.activitycode.internalcode)) {
                            selectedPos = mActivitySpinnerAdapter.getPosition(activity);
                            break;
                        }
                    }
                } else {

                    // New registrations without an activity preselect the configured default code.
                    // It is matched against labour external codes ignoring case, or against
                    // activity internal codes exactly.
                    String defaultCode = NemoApplication.getSettings().hourAddDefaultCode();

                    if (defaultCode != null && !defaultCode.isEmpty()) {

                        for (CodeType item : allCodes) {

                            if (item.labourcode != null && item.labourcode.externalcode.equalsIgnoreCase(defaultCode)) {
                                selectedPos = mActivitySpinnerAdapter.getPosition(item);
                                break;

                            } else if (item.activitycode != null &&
                                    item.activitycode.internalcode.equals(defaultCode)) {
                                selectedPos = mActivitySpinnerAdapter.getPosition(item);
                                break;
                            }
                        }
                    }
                }

                // If nothing matched, the spinner keeps whatever selection it already had.
                if (selectedPos >= 0) {
                    mFieldActivity.setSelection(selectedPos);
                }
            }
        }

        updateTotal();
    }

    /**
     * Opens the picker at the date in the field when it parses; a parse failure is only logged and
     * the picker opens at the current time.
     */
    private void showDatePicker() {

        Calendar datetime = Calendar.getInstance();

        if (getContext() != null) {

            try {
                if (mFieldDate.getValue() != null && !mFieldDate.getValue().isEmpty()) {
                    Date tmpTime = Constants.DATE_FORMAT_DATE().parse(mFieldDate.getValue());

                    if (tmpTime != null) {
                        datetime.setTime(tmpTime);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Dialogs.DateTimeEdit(getContext(), datetime, Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok), true, onDateTimeSelected);
        }
    }

    /**
     * Total is the duration field times the number of edited registrations, plus the stored
     * durations of the task's other non-deleted hours with the same activity (for an activity
     * entry) or the same labour code (for a labour entry). Example: 1:30 with two registrations is
     * 3:00, plus another 0:45 hour of that activity gives 3:45.
     */
    private void updateTotal() {

        Duration total = new Duration();

        CodeType activity = ((CodeType) mFieldActivity.getSelectedItem());

        if (getContext() != null) {

            if (activity != null) {

                if (mFieldDuration.getDuration() != null)
                    total.setTime(mFieldDuration.getDuration().getTime() * mHours.size());

                for (HourRegistration item : mTask.getHours()) {

                    if (!item._deleted && item.adjustedduration != null) {

                        // Registrations being edited are excluded here because they are already
                        // counted through the duration field.
                        if (notInHourList(item._id, mHours) && activity.activitycode != null &&
                                activity.labourcode == null &&
                                item.activitycode.internalcode.equals(activity.activitycode.internalcode)) {

                            total.setTime(total.getTime() + item.adjustedduration.getTime());

                        } else if (notInHourList(item._id, mHours) && activity.labourcode != null &&
                                item.labourcode != null &&
                                item.labourcode.externalcode.equals(activity.labourcode.externalcode)) {

                            total.setTime(total.getTime() + item.adjustedduration.getTime());
                        }
                    }
                }

                mTotalDuration.setContents(
                        String.format(Translation.Translate(getContext(), R.string.total_hours_activity), activity.description),
                        Duration.getDurationText(total));
            } else {

                // With no activity selected, no task hours are added and the label gets an empty
                // description.
                mTotalDuration.setContents(
                        String.format(Translation.Translate(getContext(), R.string.total_hours_activity), ""),
                        Duration.getDurationText(total));
            }
        }
    }

    /**
     * Matches by registration id; returns true for an empty list.
     */
    private boolean notInHourList(UUID id, List<HourRegistration> hours) {

        for (HourRegistration item : hours) {
            if (item._id.equals(id))
                return false;
        }

        return true;
    }

    /**
     * Returns true only after the registrations were written. Any failed check, an unreadable date
     * or a missing context returns false without saving.
     */
    private boolean saveHour() {

        final Calendar datetime = Calendar.getInstance();
        final Calendar stopcal = Calendar.getInstance();
        final Calendar startcal = Calendar.getInstance();
        Date now = Time.now();
        boolean ok = true;

        // Errors are cleared first so only the problems found by this attempt stay marked.
        mFieldStartTime.setError(null);
        mFieldStopTime.setError(null);
        mLabelActivity.setError(null);
        mFieldDuration.setError(null);
        mFieldDate.setError(null);

        if (getContext() != null) {

            // Checks run one after another, so several alerts can be raised in one attempt.
            if (mFieldStartTime.getTime() == null) {
                ok = false;
                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.invalid_time), Translation.Translate(getContext(), R.string.ok), null);
                mFieldStartTime.setError(Translation.Translate(getContext(), R.string.invalid_time));
            }

            if (mFieldStopTime.getTime() == null) {
                ok = false;
                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.invalid_time), Translation.Translate(getContext(), R.string.ok), null);
                mFieldStopTime.setError(Translation.Translate(getContext(), R.string.invalid_time));
            }

            if (mFieldDuration.getDuration() == null ||
                    mFieldDuration.getDuration().getTime() < 0) {
                ok = false;
                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.invalid_duration), Translation.Translate(getContext(), R.string.ok), null);
                mFieldDuration.setError(Translation.Translate(getContext(), R.string.invalid_duration));
            }

            if (mFieldActivity.getSelectedItem() == null) {
                ok = false;
                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.required_fields_warning), Translation.Translate(getContext(), R.string.ok), null);
                mLabelActivity.setError(Translation.Translate(getContext(), R.string.required_fields_warning));
            }

            // Once all fields are present, the span between start and stop must equal the duration
            // to the millisecond. Example: 08:00 to 09:00 with a 1:15 duration is rejected.
            if (ok && mFieldStopTime.getTime().getTime() - mFieldStartTime.getTime().getTime() != mFieldDuration.getDuration().getTime()) {

                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.invalid_time), Translation.Translate(getContext(), R.string.ok), null);
                mFieldStartTime.setError(Translation.Translate(getContext(), R.string.invalid_time));
                mFieldStopTime.setError(Translation.Translate(getContext(), R.string.invalid_time));
                mFieldDuration.setError(Translation.Translate(getContext(), R.string.invalid_duration));

                ok = false;

            } else if (ok && mFieldStopTime.getTime().getTime() < mFieldStartTime.getTime().getTime()) {

                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.invalid_time), Translation.Translate(getContext(), R.string.ok), null);
                mFieldStartTime.setError(Translation.Translate(getContext(), R.string.invalid_time));
                mFieldStopTime.setError(Translation.Translate(getContext(), R.string.invalid_time));
                mFieldDuration.setError(Translation.Translate(getContext(), R.string.invalid_duration));
            }

            try {

                // Any earlier failure also ends here with false. A date that cannot be parsed
                // shows its own warning and marks the date field.
                Date tmpTime = Constants.DATE_FORMAT_DATE().parse(mFieldDate.getValue());

                if (ok && tmpTime != null) {

                    datetime.setTime(tmpTime);

                } else {

                    return false;
                }

            } catch (Exception ex) {

                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.invalid_date), Translation.Translate(getContext(), R.string.ok), null);
                mFieldDate.setError(Translation.Translate(getContext(), R.string.invalid_date));

                return false;
            }

            Date startTime = mFieldStartTime.getTime();

            // Start is snapped to the hour interval only when rounding is enabled.
            startcal.setTime(NemoApplication.getSettings().roundTimestamp() ? Utils.getRoundedDate(startTime, mHourInterval) : startTime);

            Duration duration = mFieldDuration.getDuration();

            // Rounds the minutes part up to the next multiple of the interval. Example: interval
            // 15 and 50 minutes leave remainder 5, so 50 - 5 + 15 = 60 minutes replace the old
            // value.
            int remaining = duration.minutes % mHourInterval;

            if (remaining > 0) {
                int newMinutes = duration.minutes - remaining + mHourInterval;
                duration.minutes = 0;
                duration.add(Calendar.MINUTE, newMinutes);
            }

            // The start keeps its time of day but takes the year, month and day from the date
            // field.
            changeDate(datetime, startcal);

            stopcal.setTime(startcal.getTime());
            // Stop is derived from the rounded start plus the rounded duration, not taken from the
            // stop field.
            stopcal.add(Calendar.MILLISECOND, (int) duration.getTime());

            // Registrations are matched to users only when a user picker is in use; otherwise the
            // list is saved as it stands.
            if (mFieldUser.getAdapter() != null && mFieldUser.getAdapter().getCount() > 0) {

                // The current user's registration is captured before any changes, as the fallback
                // when no user is selected.
                HourRegistration primaryHR = getHourRegistrationByUser(Utils.username);

                for (MDSResource mdsResource : (ArrayList<MDSResource>) (ArrayList) mFieldUser.getSelectedItems()) {

                    HourRegistration tmpHR = getHourRegistrationByUser(mdsResource.loginname);

                    // Each selected user without a registration gets a new one with a fresh id;
                    // the current user's stays with a null user field.
                    if (tmpHR == null) {
                        Calendar tmpCal = Calendar.getInstance();
                        tmpCal.setTimeInMillis(now.getTime());
                        tmpCal.add(Calendar.MILLISECOND, 10); // Each new registration gets a timestamp 10 ms after the previous one
                        now = tmpCal.getTime();

                        HourRegistration hr = new HourRegistration();

                        hr._id = UUID.randomUUID();
                        hr.timestamp = now;

                        if (!mdsResource.loginname.equalsIgnoreCase(Utils.username))
                            hr.setRegisteredforuser(mdsResource.loginname);

                        mHours.add(hr);
                    }
                }

                // Registrations whose user is not selected are marked deleted rather than removed,
                // so saveRegistrations still receives them.
                for (HourRegistration tmpHR : mHours) {
                    if (getUserByHourRegistration(tmpHR) == null){
                        tmpHR.setDeleted(true);
                    }
                }

                // With no user selected, the current user's registration, or else the first one,
                // is kept and reassigned to the current user.
                if (mFieldUser.getSelectedItems().isEmpty()) {
                    if (primaryHR == null)
                        primaryHR = mHours.get(0);

                    primaryHR.setDeleted(false);
                    primaryHR.setRegisteredforuser(null);
                }
            }

            // Every non-deleted registration gets the same start, stop, duration and code.
            for (HourRegistration hour : mHours) {

                if (!hour._deleted) {
                    hour.adjustedstarttimestamp = startcal.getTime();
                    hour.adjustedstoptimestamp = stopcal.getTime();
                    hour.adjustedduration = mFieldDuration.getDuration();

                    final CodeType activity = (CodeType) mFieldActivity.getSelectedItem();

                    // A labour entry sets the generic Labour activity together with the labour
                    // code; an activity entry sets that activity and clears any labour code.
                    if (activity.labourcode != null) {
                        hour.SetActivity(activityLabour);
                        hour.SetLabourCode(activity.labourcode);
                    } else {
                        hour.SetActivity(activity.activitycode);
                        hour.removeLabourCode();
                    }

                    hour.setDirty(true);
                }
            }

            NemoApplication.dbHelper.saveRegistrations(mHours, mTask._id);

            return true;
        }

        return false;
    }

    /**
     * Returns the selected resource that owns the registration, treating a null user on the
     * registration as the current username; null when not selected or when there is no picker.
     */
    private MDSResource getUserByHourRegistration(HourRegistration hour) {

        if (mFieldUser.getAdapter() != null && mFieldUser.getAdapter().getCount() > 0) {

            for (MDSResource resource : (ArrayList<MDSResource>) (ArrayList) mFieldUser.getSelectedItems()) {

                String loginname = resource.loginname;

                if (hour.getRegisteredforuser() != null &&
                        hour.getRegisteredforuser().equalsIgnoreCase(loginname) ||
                        hour.getRegisteredforuser() == null &&
                                loginname.equalsIgnoreCase(Utils.username)) {
                    return resource;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first non-deleted registration for the login, ignoring case; a registration with
     * a null user matches the current username. Returns null for a null login.
     */
    private HourRegistration getHourRegistrationByUser(String login) {

        if (login != null) {
            for (HourRegistration item : mHours) {

                if (!item._deleted &&
                        (item.getRegisteredforuser() != null &&
                                item.getRegisteredforuser().equalsIgnoreCase(login) ||
                                item.getRegisteredforuser() == null && login.equalsIgnoreCase(Utils.username))) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Copies only year, month and day from src into dst, leaving dst's time of day as it was.
     */
    private void changeDate(Calendar src, Calendar dst) {

        dst.set(Calendar.YEAR, src.get(Calendar.YEAR));
        dst.set(Calendar.MONTH, src.get(Calendar.MONTH));
        dst.set(Calendar.DAY_OF_MONTH, src.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Spinner entry built in this file with exactly one of activity code or labour code set; the
     * other is null, and code that reads the entry checks which one is present.
     */
    private static class CodeType extends businessobjects.MAS.CodeType implements Comparable<Object> {

        private static final long serialVersionUID = 7753379572285116294L;
        public final Activitycode activitycode;
        public final Labourcode labourcode;

        public CodeType(String externalcode, String description, Activitycode activitycode, Labourcode labourcode) {
            super();
            this.externalcode = externalcode;
            this.description = description;
            this.activitycode = activitycode;
            this.labourcode = labourcode;
        }
    }

    /**
     * Wraps a single id in a list; a null id opens the fragment in new-registration mode without a
     * start date.
     */
    public static BaseFragment newInstance(UUID taskID, UUID id) {
        ArrayList<UUID> list = null;

        if (id != null) {
            list = new ArrayList<>();
            list.add(id);
        }

        return newInstance(taskID, list, null);
    }

    /**
     * Arguments are only set when a task id is given. Registration ids take precedence, and the
     * start date is stored only when no ids are passed.
     */
    public static BaseFragment newInstance(UUID taskID, ArrayList<UUID> ids, Date adjustedstarttimestamp) {

        BaseFragment fragment = new HourEditFragment();

        if (taskID != null) {
            Bundle args = new Bundle();
            args.putSerializable("TASKID", taskID);

            if (ids != null) {
                args.putSerializable(HOURIDS, ids);
            } else if (adjustedstarttimestamp != null) {
                args.putSerializable(HOURDATE, adjustedstarttimestamp);
            }

            fragment.setArguments(args);
        }

        return fragment;
    }
}
