/*
 * Shows a user's verified hours from the local store in one of two modes: DAYOVERVIEW lists one
 * row per day of the week starting at mStartDate, with week navigation and an approval button, and
 * HOURTOTALOVERVIEW lists the single hours of the day starting at mStartDate. onCreateView reads
 * the arguments, fixes the start date and the header for the mode, then calls showList. showList
 * either renders from the store or calls loadHours, which fetches the seven days from mStartDate
 * through DasRequest. The request callback sets mRequestDone and calls showList again, which then
 * renders. The static lists and the static showApprovalButton flag are shared by all instances, so
 * a day view opened from the week view reads the state left by the last week render.
 */
package com.mivalin.nemofive.fragments;

import adapters.ActivityDayAdapter;
import adapters.VerifiedHoursAdapter;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import businessobjects.Constants;
import businessobjects.DAS.DASTask;
import businessobjects.DAS.DayActivity;
import businessobjects.DAS.VerifiedHours;
import businessobjects.MAS.Duration;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.net.DasRequest;
import com.mivalin.nemofive.net.GetCallback;

import comparator.ActivityDayComparator;
import comparator.VerifiedHourComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import views.LabeledTextView;

public class HourRegistrationOverviewFragment extends BaseFragment {

    /**
     * Mode values for newInstance; onCreateView, showList and the item click branch on them.
     */
    public final static String DAYOVERVIEW = "dayoverview";
    public final static String HOURTOTALOVERVIEW = "hourtotaloverview";
    /**
     * Argument keys for the mode, the start date and the load state.
     */
    private final static String OVERVIEWTYPE = "overviewtype";
    private final static String OVERVIEWDATE = "overviewdate";
    private final static String REQUESTDONE = "requestdone";
    /**
     * Every hour that overlaps the shown week, filled by addWeekHour and cleared at the start of
     * showHistoryDayList. approveHours walks this list. An hour spanning several days appears once
     * per day it touches, because addWeekHour recurses with the same object.
     */
    private final static List<VerifiedHours> mHistoryVerifiedHoursPerWeek = new ArrayList<>();

    private ViewSwitcher mSwitchView;
    private GetCallback mCallback;
    private ListView mActivityListView;
    private LinearLayout mDateChangeView;
    private LinearLayout mTotalView;
    private View mApprovalButton;

    /**
     * True when the last week render found no verified or approved hour. It gates the add image,
     * the add click and editing in HOURTOTALOVERVIEW, and it is passed on to the edit screen.
     */
    private static boolean showApprovalButton = false;
    private String mOverviewType;
    /**
     * Set once the fetch finished, failed, or was skipped because of dirty rows. showList renders
     * from the store only while this is true, and week navigation resets it.
     */
    private boolean mRequestDone = false;
    /**
     * Hours of the shown day, rebuilt by showHistoryHourList and handed to the add and edit
     * screens.
     */
    private final static List<VerifiedHours> mActivityOverview = new ArrayList<>();
    private AsyncTask mRequestAsyncTask;
    private Date mStartDate;
    /**
     * Distinct task ids of stored tasks of class Timesheet, given to VerifiedHoursAdapter.
     */
    private List<String> mTimesheetTasksIds = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        NewRelic.setInteractionName("HourRegistrationOverviewFragment");
        if (getArguments() != null) {
            getArguments().getBoolean(REQUESTDONE, false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View fragmentView = inflater.inflate(R.layout.activityoverviewlist, container, false);
        // Formats the weekday and dd-MM of mStartDate in the device time zone for the
        // HOURTOTALOVERVIEW title.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("EEE dd-MM", Locale.getDefault());
        mDateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
        if (getArguments() != null){
            mOverviewType = getArguments().getString(OVERVIEWTYPE);
            mRequestDone = getArguments().getBoolean(REQUESTDONE, false);
            // newInstance(String) stores a null date, so mStartDate stays null here and
            // initStartDate fills in the current week's Monday.
            if (getArguments().getSerializable(OVERVIEWDATE) != null){
                mStartDate = (Date) getArguments().getSerializable(OVERVIEWDATE);
            }
        }
        mSwitchView = fragmentView.findViewById(R.id.viewswitcher_load_activities);
        ViewSwitcher headerView = fragmentView.findViewById(R.id.header);
        mActivityListView = fragmentView.findViewById(R.id.listview_activities);
        mTotalView = fragmentView.findViewById(R.id.list_activities_total);
        mDateChangeView = fragmentView.findViewById(R.id.changedate);
        mApprovalButton = fragmentView.findViewById(R.id.saveButton);
        mActivityListView.setOnItemClickListener(TaskHistorySelected);
        mApprovalButton.setOnClickListener(onClick);
        // Must run after the arguments are read, since it only fills mStartDate when none was
        // given.
        initStartDate();


        // Columns that Task.getInstance reads for each row.
        final String[] masSelect = new String[]{ "_id", "workorderid", "taskid", "latitude", "longitude", "state", "statetimestamp", "projectnumber", "projectpart", "allocations", "unapproved", "object", "taskclass" };
        Cursor cursor = NemoApplication.dbHelper.fetchTasksByClass(masSelect, "Timesheet");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // Each row is converted to its DAS form to get the task id; ids already
                        // listed are skipped, so the list holds no duplicates.
                        if (!mTimesheetTasksIds.contains(DASTask.DasFromMasTimesheet(Task.getInstance(cursor)).taskid))
                            mTimesheetTasksIds.add(DASTask.DasFromMasTimesheet(Task.getInstance(cursor)).taskid);
                        cursor.moveToNext();
                    }
                }
            } finally {
                // Closes the cursor even when a conversion throws.
                cursor.close();
            }
        }


        switch (mOverviewType) {
            case HOURTOTALOVERVIEW:
                mTitle = Utils.join(" ", Translation.Translate(inflater.getContext(), R.string.hours), mDateFormat.format(mStartDate));
                if (NemoApplication.getSettings().isHourAddEnabled()) {
                    headerView.setVisibility(View.VISIBLE);
                    // Switches the header to its next child, which holds the add image. That image
                    // is enabled only while the static showApprovalButton from the last week
                    // render is true.
                    headerView.showNext();
                    fragmentView.findViewById(R.id.discloseimage_add).setOnClickListener(onClick);
                    fragmentView.findViewById(R.id.discloseimage_add).setEnabled(showApprovalButton);
                }
                else
                    headerView.setVisibility(View.GONE);
                break;
            case DAYOVERVIEW:
                mTitle = Translation.Translate(inflater.getContext(), R.string.hourregistrationoverview);
                headerView.setVisibility(View.VISIBLE);
                // Only the week view wires the previous and next week arrows.
                mDateChangeView.findViewById(R.id.weeknext).setOnClickListener(onClick);
                mDateChangeView.findViewById(R.id.weekbefore).setOnClickListener(onClick);
                break;
            default:
        }

        // Either renders from the store or starts loadHours, which calls showList again when it is
        // done.
        showList();

        return fragmentView;
    }

    @Override
    public void onPause() {
        if (getArguments() != null) {
            // Saves the shown week and whether its data is loaded. onCreateView reads both back,
            // so returning to this fragment skips the fetch.
            getArguments().putBoolean(REQUESTDONE, mRequestDone);
            getArguments().putSerializable(OVERVIEWDATE, mStartDate);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancels the running request, if any, with interruption; the callback methods also check
        // getActivity before touching views.
        mCallback = null;
        if (mRequestAsyncTask!=null)
            mRequestAsyncTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Acts only in the week view when the week has at least one hour. After the user confirms with
     * OK, each listed hour is reloaded from the store by its _id and marked verified, then the
     * week is redrawn.
     */
    private void approveHours(){
        if (mOverviewType.equals(DAYOVERVIEW) && !mHistoryVerifiedHoursPerWeek.isEmpty()) {
            Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.verified_warning), Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok), view -> {
                if (view.getId() == R.id.okButton) {
                    for (VerifiedHours verifiedHours : mHistoryVerifiedHoursPerWeek) {
                        // The listed copy has its finish clipped for display, so the stored row is verified.
                        VerifiedHours stored = NemoApplication.dbHelper.getMASObject(verifiedHours._id, VerifiedHours.class);
                        if (stored != null) stored.setVerified();
                    }
                    // Redrawing rebuilds the approved total and hides the approval button once any
                    // hour reports verified or approved.
                    showHistoryDayList();
                }
            });
        }
    }

    /**
     * Handles the week arrows, the approval button and the add image.
     */
    private final View.OnClickListener onClick = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.weeknext:
                    nextWeek();
                    break;
                case R.id.weekbefore:
                    previousWeek();
                    break;
                case R.id.saveButton:
                    approveHours();
                    break;
                case R.id.discloseimage_add:
                    // Adding works only while no hour of the last shown week is verified or
                    // approved. It opens the history task list for mStartDate with the day's hour
                    // list.
                    if (showApprovalButton) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(mStartDate);
                        cal.add(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                        cal.add(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE));
                        ((MainActivity) getContext()).showFragment(HistoryTaskListFragment.newInstance(null, null, null, "archiveverifiedhours", false, mStartDate, mActivityOverview));
                    }
                    break;
            }
        }
    };

    /**
     * Moves one week forward and clears mRequestDone, so showList fetches the new week from the
     * server before rendering.
     */
    private void nextWeek(){
        Calendar cal = Calendar.getInstance();
        cal.setTime(mStartDate);
        cal.add(Calendar.DATE, 7);
        mStartDate = cal.getTime();
        mRequestDone = false;
        showList();
    }

    /**
     * Same as nextWeek, but seven days back.
     */
    private void previousWeek(){
        Calendar cal = Calendar.getInstance();
        cal.setTime(mStartDate);
        cal.add(Calendar.DATE, -7);
        mStartDate = cal.getTime();
        mRequestDone = false;
        showList();
    }

    /**
     * Writes the lowercased week label and the Monday-first week number of mStartDate. It hides
     * the next arrow while that week number equals the current week's, so the user cannot page
     * past the current week.
     */
    private void setDateChangeBar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(mStartDate);

        int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
        ((TextView) mDateChangeView.findViewById(R.id.week)).setText(Utils.join(" ", Translation.Translate(getContext(), R.string.week).toLowerCase(Locale.US), weekOfYear));

        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        // Moves today to this week's Monday before reading its week number.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        if (weekOfYear == cal.get(Calendar.WEEK_OF_YEAR)) {
            mDateChangeView.findViewById(R.id.weeknext).setVisibility(View.INVISIBLE);
        } else {
            mDateChangeView.findViewById(R.id.weeknext).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets mStartDate to 00:00:00 of the current week's Monday, only when no date came from the
     * arguments. On a Thursday (DAY_OF_WEEK 5) the shift is -((5 - 2 + 7) % 7) * 24 = -72 hours.
     */
    private void initStartDate() {
        if (mStartDate == null) {
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.HOUR_OF_DAY, -((cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7) * 24);
            mStartDate = cal.getTime();
        }
    }

    /**
     * Renders from the local store only when loading is done and the fragment is attached.
     * Otherwise loadHours runs, and its completion sets mRequestDone and comes back here.
     */
    private void showList() {
        if (mRequestDone && getContext() != null) {
            switch (mOverviewType) {
                case HOURTOTALOVERVIEW:
                    showHistoryHourList();
                    break;
                case DAYOVERVIEW:
                    showHistoryDayList();
                    // The week bar is refreshed only in the week view, after the list.
                    setDateChangeBar();
                    break;
                default:
            }
        } else {
            loadHours();
        }
    }

    private void loadHours() {
        // Shows the loading child of the switcher; every completion path below that renders calls
        // showPrevious to return to the list.
        mSwitchView.showNext();

        // Non-dirty rows are cleared only before a request, so the local store then keeps only
        // pending local changes plus whatever the request returns.
        boolean dirty = false;
        // Counts all stored rows, deleted ones included, to page through them.
        int dbCount = NemoApplication.dbHelper.countAllObjects(VerifiedHours.class, null, null);
        if (dbCount > 0) {
            // Seven UTC day slots from mStartDate, used by inDayOverview to test whether a row
            // finishes inside this week.
            List<DayActivity> day = new ArrayList<>();
            final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(mStartDate);
            for (int i = 0; i < 7; i++) {
                day.add(new DayActivity(cal.getTime()));
                cal.add(Calendar.DATE, 1);
            }

            // Any stored hour of this week with a pending local change stops the fetch
            for (int i = 0; i < dbCount; i += 10) {
                // Rows come ten at a time, ordered by _id. The break leaves only the current page,
                // so later pages are still read while dirty stays true.
                for(VerifiedHours vh : NemoApplication.dbHelper.getObjects(VerifiedHours.class, null, null, i, 10, BaseColumns._ID)){

                    // A row without a finish time is skipped here, as inDayOverview compares
                    // finish times.
                    if (vh.isDirty() && vh.finishtimestamp != null && inDayOverview(vh, day) != null) {
                        dirty = true;
                        break;
                    }
                }
            }
        }

        if (!dirty) {
            NemoApplication.dbHelper.deleteNonDirtyVerifiedHours();
            // The window ends at mStartDate plus seven days; for a Monday 00:00 start, that is the
            // next Monday 00:00.
            Calendar calEndDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calEndDate.setTime(mStartDate);
            calEndDate.add(Calendar.DATE, 7);
            Date enddate = calEndDate.getTime();
            // Builds a JSON query for verified hours whose start or finish lies strictly between
            // the week's start and end, formatted by Constants.DATE_XML_UTC, and whose userid
            // equals Utils.username.
            String query = Utils.join("", "{\"verifiedhours\":{\"query\":{\"$or\":[{\"starttimestamp\":{\"$gt\":\"", Constants.DATE_XML_UTC().format(mStartDate), "\",\"$lt\":\"", Constants.DATE_XML_UTC().format(enddate), "\"}},");
            query = Utils.join("", query, "{\"finishtimestamp\":{\"$gt\":\"", Constants.DATE_XML_UTC().format(mStartDate), "\",\"$lt\":\"", Constants.DATE_XML_UTC().format(enddate), "\"}}]");
            query = Utils.join("", query, ",\"userid\": {\"$eq\": \"" + Utils.username + "\"}");
            query = Utils.join("", query, "},");
            query = Utils.join("", query, "}}");

            // Created once and reused for every later week fetch of this fragment.
            if (mCallback == null) {
                mCallback = new GetCallback() {
                    @Override
                    public <T extends MAS.IMASObject> void onDataReceived(List<T> items) {
                        if (!items.isEmpty()) {
                            // Each non-empty batch is written to the store through replaceObjects;
                            // empty batches write nothing.
                            NemoApplication.dbHelper.replaceObjects(items);
                        }
                    }

                    @Override
                    public void onDataComplete(String lastModified) {
                        if (getActivity() != null) {
                            // Setting mRequestDone first makes showList render instead of calling
                            // loadHours again.
                            mRequestDone = true;
                            showList();
                            mSwitchView.showPrevious();
                        }
                    }

                    @Override
                    public void onError(MASErrorType errorType) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // On failure the user sees a toast, and the list still renders
                            // whatever the store holds.
                            Toast.makeText(getActivity(), Translation.Translate(getActivity(), R.string.request_failed), Toast.LENGTH_LONG).show();
                            mRequestDone = true;
                            showList();
                            mSwitchView.showPrevious();
                        }
                    }
                };
            }

            // Kept so onDestroy can cancel it.
            mRequestAsyncTask = DasRequest.get(VerifiedHours.class, null, null, mCallback, query);
        } else if (getActivity() != null && !getActivity().isFinishing()){
            mRequestDone = true;
            showList();
            mSwitchView.showPrevious();
        }
    }

    /**
     * Adds one hour to the week. It skips the hour unless its duration is positive and it overlaps
     * [mStartDate, mStartDate + 7 days). It fills a missing finish from start plus duration and
     * clips the finish to one second before the week end. It then credits the day slot containing
     * the finish, and the approved total when countInTotal is true. An hour that finds no slot
     * gets a new DayActivity of its own.
     */
    private void addWeekHour(VerifiedHours vh, List<DayActivity> day, boolean countInTotal, Duration approved) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTime(mStartDate);
        date.add(Calendar.DATE, 7);
        Date enddate = date.getTime();

        if (vh.duration.getTime() <= 0)
            return;
        if (vh.finishtimestamp == null)
            vh.finishtimestamp = new Date(vh.starttimestamp.getTime() + vh.duration.getTime());
        // Half-open overlap test: a finish at exactly mStartDate, or a start at exactly the week
        // end, is outside.
        if (!vh.finishtimestamp.after(mStartDate) || !vh.starttimestamp.before(enddate))
            return;

        // The same object is added before its finish is clipped, so the list entry also sees the
        // clipped and later shortened finish.
        mHistoryVerifiedHoursPerWeek.add(vh);

        if (vh.finishtimestamp.after(enddate)) {
            date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            date.setTime(enddate);
            date.add(Calendar.SECOND, -1);
            vh.finishtimestamp = date.getTime();
        }

        DayActivity da = inDayOverview(vh, day);
        if (da != null) {
            // The day is credited with calculateDuration of the hour against that day.
            Duration duration = da.calculateDuration(vh);
            da.duration.add(Calendar.DATE, duration.days);
            da.duration.add(Calendar.HOUR, duration.hours);
            da.duration.add(Calendar.MINUTE, duration.minutes);
            if (countInTotal) {
                approved.add(Calendar.DATE, duration.days);
                approved.add(Calendar.HOUR, duration.hours);
                approved.add(Calendar.MINUTE, duration.minutes);
            }
        } else {
            da = new DayActivity(vh);
            day.add(da);
            if (countInTotal) {
                approved.add(Calendar.DATE, da.duration.days);
                approved.add(Calendar.HOUR, da.duration.hours);
                approved.add(Calendar.MINUTE, da.duration.minutes);
            }
        }

        // If the hour began before the credited day, its finish moves to one second before that
        // day and the method recurses to credit the earlier day. Example: 22:00 Monday to 02:00
        // Tuesday credits Tuesday first. With the finish set to 23:59:59 Monday, it then credits
        // Monday and stops, because Monday starts before 22:00. For an hour starting before
        // mStartDate, the recursion ends at the overlap test.
        if (da.starttimestamp.after(vh.starttimestamp)) {
            date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            date.setTime(da.starttimestamp);
            date.add(Calendar.SECOND, -1);
            vh.finishtimestamp = date.getTime();
            addWeekHour(vh, day, countInTotal, approved);
        }
    }

    /**
     * Shows the total and approved durations; a null approved hides the approved label.
     */
    private void showTotal(Duration total, Duration approved) {
        mTotalView.setVisibility(View.VISIBLE);
        LabeledTextView labeledTextViewTotal = mTotalView.findViewById(R.id.labeledtextview_total);
        LabeledTextView labeledTextViewTotalApproved = mTotalView.findViewById(R.id.labeledtextview_totalapproved);
        labeledTextViewTotalApproved.setVisibility(approved == null ? View.GONE : View.VISIBLE);

        labeledTextViewTotal.setContentText(Duration.getDurationText(total));
        labeledTextViewTotalApproved.setContentText(approved != null ? Duration.getDurationText(approved) : "0");
    }

    /**
     * Lists the hours of the one day starting at mStartDate, taken from non-deleted stored rows
     * and sorted. It then shows the sum of their durations and the sum of the verified or approved
     * ones.
     */
    private void showHistoryHourList() {
        Duration total = new Duration();
        Duration approved = new Duration();
        mActivityOverview.clear();

        int dbCount = NemoApplication.dbHelper.countAllObjects(VerifiedHours.class, "_deleted = ?", new String[] { "0" });
        for (int i = 0; i < dbCount; i += 10) {
            // Pages of ten rows, ordered by _id.
            List<VerifiedHours> verifiedHours = NemoApplication.dbHelper.getObjects(VerifiedHours.class, "_deleted = ?", new String[] { "0" }, i, 10, BaseColumns._ID);
            for (VerifiedHours hour : verifiedHours) {
                addHourTask(hour, mActivityOverview, true, null, null);
            }
            verifiedHours.clear();
        }

        Collections.sort(mActivityOverview, new VerifiedHourComparator());
        VerifiedHoursAdapter verifiedHoursAdapter = new VerifiedHoursAdapter(getContext(), mActivityOverview, mTimesheetTasksIds);
        mActivityListView.setAdapter(verifiedHoursAdapter);

        // The totals add each hour's stored duration, seconds included, not the span left after
        // clipping.
        for (VerifiedHours vh : mActivityOverview) {
            total.add(Calendar.DATE, vh.duration.days);
            total.add(Calendar.HOUR, vh.duration.hours);
            total.add(Calendar.MINUTE, vh.duration.minutes);
            total.add(Calendar.SECOND, vh.duration.seconds);

            if (vh.getVerifiedOrApproved()) {
                approved.add(Calendar.DATE, vh.duration.days);
                approved.add(Calendar.HOUR, vh.duration.hours);
                approved.add(Calendar.MINUTE, vh.duration.minutes);
                approved.add(Calendar.SECOND, vh.duration.seconds);
            }
        }

        showTotal(total, approved);
    }

    /**
     * Applies the same filtering and clipping as addWeekHour, but for a one-day window
     * [mStartDate, mStartDate + 1 day) and without per-day slots. A kept hour is appended to the
     * given list.
     */
    private void addHourTask(VerifiedHours vh, List<VerifiedHours> verifiedHours, boolean total, DASTask task, Task mastask) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTime(mStartDate);
        date.add(Calendar.DATE, 1);
        Date enddate = date.getTime();

        if (vh.duration.getTime() <= 0)
            return;
        if (vh.finishtimestamp == null)
            vh.finishtimestamp = new Date(vh.starttimestamp.getTime() + vh.duration.getTime());
        if (!vh.finishtimestamp.after(mStartDate) || !vh.starttimestamp.before(enddate))
            return;

        // The finish is clipped to 23:59:59 of that day when it runs past midnight.
        if (vh.finishtimestamp.after(enddate)) {
            date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            date.setTime(enddate);
            date.add(Calendar.SECOND, -1);
            vh.finishtimestamp = date.getTime();
        }

        verifiedHours.add(vh);
    }

    /**
     * Builds the week view. It creates seven UTC day slots from mStartDate and passes every stored
     * row through addWeekHour. It then sorts and shows the days, the totals and the approval
     * button state.
     */
    private void showHistoryDayList() {
        Duration total = new Duration();
        Duration approved = new Duration();
        List<DayActivity> day = new ArrayList<>();
        day.clear();
        mHistoryVerifiedHoursPerWeek.clear();

        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTime(mStartDate);
        for (int i = 0; i < 7; i++) {
            day.add(new DayActivity(date.getTime()));
            date.add(Calendar.DATE, 1);
        }

        // Reads all stored rows without a _deleted filter, ten at a time.
        int dbCount = NemoApplication.dbHelper.countAllObjects(VerifiedHours.class, null, null);
        for (int i = 0; i < dbCount; i += 10) {
            for(VerifiedHours vh : NemoApplication.dbHelper.getObjects(VerifiedHours.class, null, null, i, 10, BaseColumns._ID)){
                // Only verified or approved hours count toward the approved total.
                addWeekHour(vh, day, vh.getVerifiedOrApproved(), approved);
            }
        }

        Collections.sort(day, new ActivityDayComparator());
        ActivityDayAdapter dayAdapter = new ActivityDayAdapter(getContext(), day);
        mActivityListView.setAdapter(dayAdapter);

        // The week total sums the day durations in days, hours and minutes; seconds are not
        // carried.
        for (DayActivity da : day) {
            total.add(Calendar.DATE, da.duration.days);
            total.add(Calendar.HOUR, da.duration.hours);
            total.add(Calendar.MINUTE, da.duration.minutes);
        }

        showTotal(total, approved);

        boolean isApprovedVisible = false;
        boolean hasHours = false;

        if (!mHistoryVerifiedHoursPerWeek.isEmpty()) {
            hasHours = true;
            for (VerifiedHours verifiedHours : mHistoryVerifiedHoursPerWeek) {
                if (verifiedHours.getVerifiedOrApproved()) {
                    isApprovedVisible = true;
                    break;
                }
            }
        }

        // The button is shown only while no hour of the week is verified or approved, and enabled
        // only when the week has hours. The static flag records the same state for the day view.
        showApprovalButton = !isApprovedVisible;
        mApprovalButton.setVisibility(isApprovedVisible ? View.GONE : View.VISIBLE);
        mApprovalButton.setEnabled(hasHours);
    }

    /**
     * Returns the first day slot whose start is strictly before, and whose stop strictly after,
     * the hour's finish, or null when none matches. A finish exactly on a boundary matches no
     * slot.
     */
    private DayActivity inDayOverview(VerifiedHours vh, List<DayActivity> day) {
        for (DayActivity da : day) {
            if (da.starttimestamp.before(vh.finishtimestamp) && da.stoptimestamp.after(vh.finishtimestamp))
                return da;
        }
        return null;
    }

    /**
     * Tapping a day in the week view opens a new instance for that day with requestdone true, so
     * it renders from the store without a request. In the day view, an hour can be opened only
     * while showApprovalButton is true: an unverified hour opens the edit screen, and a verified
     * or approved one shows a warning.
     */
    private final AdapterView.OnItemClickListener TaskHistorySelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            view.setSelected(true);

            switch (mOverviewType) {
                case DAYOVERVIEW:
                    DayActivity da = (DayActivity) parent.getItemAtPosition(position);
                    if (da != null) {
                        ((MainActivity) getContext()).showFragment(HourRegistrationOverviewFragment.newInstance(HOURTOTALOVERVIEW, da.starttimestamp, true));
                    }
                    break;
                case HOURTOTALOVERVIEW:
                    if (showApprovalButton) {
                        VerifiedHours vh = (VerifiedHours) parent.getItemAtPosition(position);
                        if (vh != null) {
                            if (!vh.getVerifiedOrApproved())
                                openHourEdit(vh);
                            else
                                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.registration_approved), Translation.Translate(getContext(), R.string.ok), null);
                        }
                    }
                    break;
                default:
            }
        }
    };

    /**
     * Opens the edit screen for the hour with its task and work order ids, the shown day, the
     * day's hour list and the approval flag.
     */
    private void openHourEdit(VerifiedHours verifiedHours) {
        ((MainActivity) getActivity()).showFragment(HourRegistrationEditFragment.newInstance(verifiedHours.taskid, verifiedHours, verifiedHours.workorderid, null, mStartDate, mActivityOverview, showApprovalButton));
    }

    /**
     * Entry point for callers. It passes no start date, so initStartDate picks the current week's
     * Monday, and requestdone false, so the first render fetches from the server.
     */
    public static BaseFragment newInstance(final String overviewType) {
        return newInstance(overviewType, null, false);
    }

    private static BaseFragment newInstance(final String overviewType, final Date startdate, final Boolean requestdone) {
        HourRegistrationOverviewFragment fragment = new HourRegistrationOverviewFragment();
        Bundle arguments = new Bundle();
        // A null mode defaults to DAYOVERVIEW.
        arguments.putString(OVERVIEWTYPE, overviewType != null ? overviewType : DAYOVERVIEW);
        arguments.putBoolean(REQUESTDONE, requestdone);
        arguments.putSerializable(OVERVIEWDATE, startdate);
        fragment.setArguments(arguments);
        return fragment;
    }
}
