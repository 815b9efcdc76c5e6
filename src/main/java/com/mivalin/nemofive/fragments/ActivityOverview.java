/*
 * Fragment that shows recorded activities as a drill-down in four modes: a list of weeks from
 * WEEKS weeks back, the days of one week, per-code totals for one day, and the task rows for one
 * code on one day. onCreateView reads the arguments, works out mStartDate in setStartDate, builds
 * the title and calls showList. The first visit fetches DASActivity rows from the server into the
 * local store; once mRequestDone is set, every mode builds its list from that store. A row click
 * opens a new instance for the next level, passing mStart along with requestDone true, so the
 * child reads the stored rows instead of fetching again.
 */
package com.mivalin.nemofive.fragments;

import adapters.ActivityDayAdapter;
import adapters.ActivityTaskAdapter;
import adapters.ActivityTotalAdapter;
import adapters.ActivityWeekAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import businessobjects.Constants;
import businessobjects.DAS.ActivityTask;
import businessobjects.DAS.ActivityTotal;
import businessobjects.DAS.DASActivity;
import businessobjects.DAS.DASTask;
import businessobjects.DAS.DayActivity;
import businessobjects.DAS.WeekActivity;
import businessobjects.MAS.CodeType;
import businessobjects.MAS.Duration;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;
import businessobjects.MAS.Task;
import businessobjects.MDS.Activitycode;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.net.DasRequest;
import com.mivalin.nemofive.net.GetCallback;

import comparator.ActivityDayComparator;
import comparator.ActivityTaskComparator;
import comparator.ActivityTotalComparator;
import comparator.ActivityWeekComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import views.LabeledTextView;

public class ActivityOverview extends BaseFragment {

    /**
     * Mode and argument-key strings; only WEEKOVERVIEW is public, and the other modes are reached
     * only through the private newInstance.
     */
    public static final String WEEKOVERVIEW = "weekoverview";
    private static final String DAYOVERVIEW = "dayoverview";
    private static final String ACTIVITYTOTALOVERVIEW = "activitytotaloverview";
    private static final String ACTIVITYOVERVIEW = "activityoverview";

    /**
     * Bundle keys written by the private newInstance and read back in onCreateView; onPause also
     * rewrites REQUESTDONE.
     */
    private static final String OVERVIEWTYPE = "overviewtype";
    private static final String OVERVIEWWEEKNUMBER = "overviewweeknumber";
    private static final String REQUESTDONE = "requestdone";
    private static final String STARTDATE = "startdate";
    private static final String OVERVIEWDATE = "overviewdate";
    private static final String ACTIVITYCODE = "activitycode";
    private static final String INDIRECTHOURCODE = "indirecthourcode";

    /**
     * Number of weeks the week overview reaches back; DAYOVERVIEW also uses it to decide whether a
     * requested week number belongs to the previous year.
     */
    private static final int WEEKS = 4;

    /**
     * Selects the mode; the switch statements on it throw a NullPointerException if it is null, so
     * the fragment must be built through newInstance, which always sets it.
     */
    private String mOverviewType;
    /**
     * Week of year shown in DAYOVERVIEW; when the argument is absent it defaults to the week
     * number of the date one week before this week's Monday.
     */
    private Integer mWeekNumber;
    /**
     * Monday 00:00 of the current week, computed once at the top level and handed down unchanged
     * to every child level.
     */
    private Calendar mStart;
    private ViewSwitcher mSwitchView;
    private ListView mActivityListView;
    private LinearLayout mTotalView;
    /**
     * Set once the activity fetch has completed or failed; after that showList renders from the
     * local store instead of fetching again.
     */
    private boolean mRequestDone = false;
    /**
     * Start of the shown range: the Monday WEEKS weeks before mStart in WEEKOVERVIEW, the Monday
     * of mWeekNumber in DAYOVERVIEW, and the chosen day in the two per-day modes.
     */
    private Date mStartDate;
    private String mActivityCode;
    private CodeType mIndirecthourcode;

    /**
     * Callbacks and running tasks for the two server requests; cancelRequests clears the callback
     * fields and cancels the tasks.
     */
    private GetCallback mCallbackTask;
    private GetCallback mCallbackActivities;
    private AsyncTask mTaskRequestAsyncTask;
    private AsyncTask mActivityRequestAsyncTask;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("ActivityOverviewFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activityoverviewlist, container, false);
        // Date pattern for the titles: the abbreviated day name followed by day-month.
        SimpleDateFormat fmt = new SimpleDateFormat("EEE dd-MM", Locale.getDefault());
        fmt.setTimeZone(Calendar.getInstance().getTimeZone());

        if (getArguments() != null) {
            mOverviewType = getArguments().getString(OVERVIEWTYPE);
            Calendar calendar = Calendar.getInstance();
            // Moves to this week's Monday and then back one week, so the default week number is
            // that of the previous week.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.add(Calendar.DAY_OF_MONTH, -7);
            mWeekNumber = getArguments().getInt(OVERVIEWWEEKNUMBER, calendar.get(Calendar.WEEK_OF_YEAR));

            mRequestDone = getArguments().getBoolean(REQUESTDONE, false);

            // The top-level instance passes null here, and setStartDate then computes mStart.
            mStart = (Calendar) this.getArguments().getSerializable(STARTDATE);
            mStartDate = (Date) this.getArguments().getSerializable(OVERVIEWDATE);
            mActivityCode = getArguments().getString(ACTIVITYCODE);
            mIndirecthourcode = (CodeType) getArguments().getSerializable(INDIRECTHOURCODE);
        }


        mSwitchView = view.findViewById(R.id.viewswitcher_load_activities);
        mActivityListView = view.findViewById(R.id.listview_activities);
        mTotalView = view.findViewById(R.id.list_activities_total);
        // Clicks drive the drill-down to the next mode; see TaskHistorySelected.
        mActivityListView.setOnItemClickListener(TaskHistorySelected);

        // Must run before the title switch, because the two per-day titles format mStartDate.
        setStartDate();

        switch (mOverviewType) {
            case WEEKOVERVIEW:
                mTitle = Translation.Translate(inflater.getContext(), R.string.activityoverview);
                break;
            case DAYOVERVIEW:
                // Joins the translated activities label, the lowercased week label and the week
                // number with spaces.
                mTitle = Utils.join(" ", Translation.Translate(inflater.getContext(), R.string.activities), Translation.Translate(inflater.getContext(), R.string.week).toLowerCase(Locale.US), mWeekNumber);
                break;
            case ACTIVITYTOTALOVERVIEW:
                mTitle = Utils.join(" ", Translation.Translate(inflater.getContext(), R.string.activities), fmt.format(mStartDate));
                break;
            case ACTIVITYOVERVIEW:
                Activitycode activitycode = Activitycode.fromInternalcode(mActivityCode);
                // The indirect hour code description takes precedence, then the activity code
                // description, then an empty string; the formatted day follows it.
                mTitle = Utils.join(" ",(mIndirecthourcode != null && mIndirecthourcode.description != null) ? mIndirecthourcode.description : (activitycode != null) ? activitycode.getDescription() : "", fmt.format(mStartDate));
                break;
        }
        // Either starts the fetch or renders the list right away.
        showList();

        return view;
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView ();
        // Views are cleared so that a callback arriving later sees mSwitchView as null and skips
        // rendering.
        mSwitchView = null;
        mActivityListView = null;
        mTotalView = null;
    }

    @Override
    public void onPause() {
        if (getArguments() != null) {
            // Stores the flag in the arguments, so a recreated view renders from the local store
            // rather than refetching.
            getArguments().putBoolean(REQUESTDONE, mRequestDone);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Pending requests are cancelled only when the fragment itself is destroyed, not when only
        // its view is.
        cancelRequests();
        super.onDestroy();
    }

    /**
     * Clears each callback field before cancelling its task with interruption; because
     * loadActivities calls this first, it then builds a new activities callback whenever an
     * earlier request existed.
     */
    private void cancelRequests() {
        if (mActivityRequestAsyncTask != null) {
            mCallbackActivities=null;
            mActivityRequestAsyncTask.cancel(true);
        }
        if (mTaskRequestAsyncTask != null) {
            mCallbackTask=null;
            mTaskRequestAsyncTask.cancel(true);
        }
    }

    private void setStartDate() {
        if (mStart == null) {
            mStart = Calendar.getInstance(TimeZone.getDefault());
            mStart.setFirstDayOfWeek(Calendar.MONDAY);
            mStart.set(Calendar.HOUR_OF_DAY, 0);
            mStart.set(Calendar.MINUTE, 0);
            mStart.set(Calendar.SECOND, 0);
            mStart.set(Calendar.MILLISECOND, 0);

            // Moves mStart back to the Monday of the current week at midnight. Monday is 2 and
            // Wednesday is 4, so 2 - 4 = -2 days. On a Sunday (1) the difference is +1, which is
            // taken back 7 days to -6, so mStart moves back to the Monday of that week.
            int dayOffset = mStart.getFirstDayOfWeek() - mStart.get(Calendar.DAY_OF_WEEK);
            if (dayOffset > 0) dayOffset -= 7;
            mStart.add(Calendar.HOUR_OF_DAY, dayOffset * 24);
        }

        // Week number and year are read from the Monday before any mode-specific change.
        int weekOfYear = mStart.get(Calendar.WEEK_OF_YEAR);
        int year = mStart.get(Calendar.YEAR);
        // A late-December Monday in week 1 belongs to the next year's week 1.
        if (weekOfYear == 1 && mStart.get(Calendar.MONTH) == Calendar.DECEMBER) year++;
        // Works on a clone, so mStart stays the week's Monday for the child levels.
        Calendar calendarHist = (Calendar) mStart.clone();

        switch (mOverviewType) {
            case WEEKOVERVIEW:
                // Example: if mStart is the Monday of week 12, subtracting 7 * WEEKS = 28 days
                // gives the Monday of week 8 as mStartDate.
                calendarHist.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                calendarHist.add(Calendar.DAY_OF_MONTH, -7 * WEEKS);
                mStartDate = calendarHist.getTime();
                break;
            case ACTIVITYOVERVIEW:
            case ACTIVITYTOTALOVERVIEW:
                // Keeps the day passed in by the parent level and falls back to this week's Monday
                // only when none was given.
                if (mStartDate == null) mStartDate = calendarHist.getTime();
                break;
            case DAYOVERVIEW:
                // When the current week plus WEEKS is still below the requested week, that week
                // must lie in the previous year. Example: current week 2 and requested week 51
                // give 6 < 51, so the previous year is used; a requested week 3 gives 6 >= 3 and
                // stays in the current year.
                int weekNumber = weekOfYear + WEEKS;
                calendarHist.set(Calendar.YEAR, weekNumber < mWeekNumber ? year - 1 : year);
                calendarHist.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                // The year and Monday are set before the week number, so the resulting date is the
                // Monday of mWeekNumber in the chosen year.
                calendarHist.set(Calendar.WEEK_OF_YEAR, mWeekNumber);
                mStartDate = calendarHist.getTime();
                break;
        }
    }

    private void showList() {
        // Fetches when no request has finished yet, or when there is no context to render with.
        if ((!mRequestDone) || getContext()==null) {
            loadActivities();
        }else {
            switch (mOverviewType) {
                case WEEKOVERVIEW:
                    showHistoryWeekList();
                    break;
                case DAYOVERVIEW:
                    showHistoryDayList();
                    break;
                case ACTIVITYTOTALOVERVIEW:
                    showHistoryActivityList();
                    break;
                case ACTIVITYOVERVIEW:
                    showActivityTaskList();
                    break;
            }
        }
    }

    private void loadActivities() {
        List<String> queries = new ArrayList<>();
        // The server filters on the range start, formatted as a UTC XML date.
        queries.add("startdate=" + Constants.DATE_XML_UTC().format(mStartDate));

        // Switches the ViewSwitcher to its next child while the request runs; each callback below
        // switches back with showPrevious.
        mSwitchView.showNext();
        // Stored history activities are cleared before the new response is written.
        NemoApplication.dbHelper.deleteHistoryActivities();

        cancelRequests();
        if (mCallbackActivities == null) {
            mCallbackActivities = new GetCallback() {
                @Override
                public <T extends MAS.IMASObject> void onDataReceived(List<T> objects) {
                    // Each received batch is written to the local store, where the render methods
                    // read it back.
                    NemoApplication.dbHelper.replaceObjects(objects);
                }

                @Override
                public void onDataComplete(String message) {
                    // The response can arrive after the fragment has been detached. Nothing is
                    // rendered then, and mRequestDone stays false. The same holds when the views
                    // have already been released.
                    if (getActivity() != null && mSwitchView != null) {
                        // The flag is set before showList, so showList takes the render branch
                        // instead of fetching again.
                        mRequestDone = true;
                        showList();
                        mSwitchView.showPrevious();
                    }
                }

                @Override
                public void onError(MASErrorType error) {
                    // On failure a toast is shown, but the flag is still set and the list is built
                    // from whatever is stored, so the fetch is not retried on the next showList.
                    if (getActivity() != null && !getActivity().isFinishing() && mSwitchView != null) {
                        Toast.makeText(getActivity(), Translation.Translate(getActivity(), R.string.request_failed), Toast.LENGTH_LONG).show();
                        mRequestDone = true;
                        showList();
                        mSwitchView.showPrevious();
                    }
                }
            };
        }
        mActivityRequestAsyncTask = DasRequest.get(DASActivity.class, null, queries, mCallbackActivities);
    }

    /**
     * Fills in tasks that the local store lacks for the ACTIVITYOVERVIEW rows, then renders those
     * rows either way.
     */
    private void loadTasks(final List<ActivityTask> activityTasks) {
        mSwitchView.showNext();

        // Collects distinct "workorderid|taskid" keys, only for rows that found no local task.
        List<String> keys = new ArrayList<>();
        for (ActivityTask aT : activityTasks) {
            String key = Utils.join("|", aT.workorderid, aT.taskid);
            if (!key.isEmpty() && !keys.contains(key) && aT.task == null) {
                keys.add(key);
            }
        }
        if (!keys.isEmpty()) {
            // Query for the collected keys as external codes, asking only for the listed fields of
            // each task.
            String query = Utils.join("", "{\"task\":{\"query\":{\"externalcode\":{\"$in\":[\"", TextUtils.join("\", \"", keys), "\"]}},\"fields\":{\"externalcode\":1,\"details\":1,\"registrations.externalmobileuserid\":1,\"registrations.states.code.internalcode\":1}}}");

            // Cancelling here also drops any activities request that is still running.
            cancelRequests();
            mCallbackTask = new GetCallback() {
                @Override
                public <T extends MAS.IMASObject> void onDataReceived(List<T> objects) {
                    for (T object : objects) {
                        DASTask t = (DASTask) object;
                        for (ActivityTask aT : activityTasks) {
                            // A row matches when its workorderid is null or equal and its taskid
                            // is non-null and equal; a row with a null workorderid can therefore
                            // match tasks from any work order.
                            if ((aT.workorderid == null || aT.workorderid.equals(t.workorderid)) && (aT.taskid != null && aT.taskid.equals(t.taskid))) {
                                // Stored as historyTask, kept apart from the local task field.
                                aT.historyTask = t;
                            }
                        }
                    }
                }

                @Override
                public void onDataComplete(String message) {
                    if (getActivity() != null && mSwitchView != null) {
                        showActivityTaskListHandler(activityTasks);
                        mSwitchView.showPrevious();
                    }
                }

                @Override
                public void onError(MASErrorType error) {
                    if (getActivity() != null && !getActivity().isFinishing() && mSwitchView != null) {
                        Toast.makeText(getActivity(), Translation.Translate(getActivity(), R.string.request_failed), Toast.LENGTH_LONG).show();
                        showActivityTaskListHandler(activityTasks);
                        mSwitchView.showPrevious();
                    }
                }
            };
            mTaskRequestAsyncTask = DasRequest.get(DASTask.class, null, null, mCallbackTask, query);
        } else {
            // No request is needed, so the loading switch from the start of this method is undone
            // at once.
            mSwitchView.showPrevious();
            showActivityTaskListHandler(activityTasks);
        }
    }

    private void showTotal(Duration duration) {
        mTotalView.setVisibility(View.VISIBLE);
        // Only the plain total is shown; the approved-total field stays hidden in every mode.
        mTotalView.findViewById(R.id.labeledtextview_totalapproved).setVisibility(View.GONE);
        LabeledTextView totalTv = mTotalView.findViewById(R.id.labeledtextview_total);
        totalTv.setContentText(Duration.getDurationText(duration));
    }

    /**
     * Builds the ACTIVITYOVERVIEW rows from the stored activities that have both timestamps; rows
     * without either timestamp are skipped.
     */
    private void showActivityTaskList() {
        List<DASActivity> activities = NemoApplication.dbHelper.getAllObjects(DASActivity.class, null, null);

        List<ActivityTask> activityTasks = new ArrayList<>();
        for (DASActivity activity : activities) {
            if (activity.stoptimestamp != null && activity.starttimestamp != null) {
                addActivityTask(activity, activityTasks);
            }
        }

        // Reads the local tasks in pages of 10 ordered by _id; with 25 tasks the offsets are 0, 10
        // and 20.
        int count = NemoApplication.dbHelper.countAllObjects(Task.class, null, null);
        // Walk the stored tasks in pages of 10
        for (int offset = 0; offset < count; offset += 10) {
            List<Task> tasks = NemoApplication.dbHelper.getObjects(Task.class, null, null, offset, 10, "_id");
            for (Task task : tasks) {
                // Deleted or finished local tasks are never attached, so their rows go through
                // loadTasks and are looked up on the server.
                if (!task.isDeleted() && !task.isTaskFinished()) {
                    for (ActivityTask aT : activityTasks) {
                        if ((aT.workorderid == null || aT.workorderid.equals(task.workorderid)) && (aT.taskid != null && aT.taskid.equals(task.taskid))) {
                            aT.task = task;
                        }
                    }
                }
            }
            tasks.clear();
        }

        // Rendering happens inside loadTasks, after the server lookup or at once when none is
        // needed.
        loadTasks(activityTasks);
    }

    private void showActivityTaskListHandler(List<ActivityTask> activityTasks) {
        Collections.sort(activityTasks, new ActivityTaskComparator());

        ActivityTaskAdapter mActivityTaskAdapter = new ActivityTaskAdapter(getContext(), activityTasks);
        mActivityListView.setAdapter(mActivityTaskAdapter);

        // Sums each row's days, hours, minutes and seconds into one Duration for the footer.
        Duration duration = new Duration();
        for (ActivityTask activity : activityTasks) {
            duration.add(Calendar.DAY_OF_MONTH, activity.duration.days);
            duration.add(Calendar.HOUR, activity.duration.hours);
            duration.add(Calendar.MINUTE, activity.duration.minutes);
            duration.add(Calendar.SECOND, activity.duration.seconds);
        }

        showTotal(duration);
    }

    private void addActivityTask(DASActivity activity, List<ActivityTask> activityTasks) {
        // The next-day boundary is mStartDate plus one calendar day, counted in UTC.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(mStartDate);
        calendar.add(Calendar.DATE, 1);
        Date startDateNextDay = calendar.getTime();
        // Select activities for current day
        if (activity.stoptimestamp.after(mStartDate) && activity.starttimestamp.before(startDateNextDay)) {
            // Check for correct activity
            if (mActivityCode.equals(activity.code.internalcode)
                    && ((mIndirecthourcode == null && activity.indirecthourcode == null) || (mIndirecthourcode != null && activity.indirecthourcode != null && mIndirecthourcode.externalcode.equals(activity.indirecthourcode.externalcode)))) {
                // Overruns are clipped to one second before the next day: a 22:00–02:00 activity
                // is kept as 22:00–23:59:59. The start is not clipped, so an activity begun the
                // day before keeps its earlier start.
                if (activity.stoptimestamp.after(startDateNextDay)) {
                    Calendar calStop = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calStop.setTime(startDateNextDay);
                    calStop.add(Calendar.SECOND, -1);
                    activity.stoptimestamp = calStop.getTime();
                }
                activityTasks.add(new ActivityTask(activity));
            }
        }
    }

    /**
     * Builds the per-code totals for one day from the stored activities that have both timestamps.
     */
    private void showHistoryActivityList() {
        List<DASActivity> activities = NemoApplication.dbHelper.getAllObjects(DASActivity.class, null, null);

        List<ActivityTotal> activityTotalOverview = new ArrayList<>();

        for (DASActivity activity : activities) {
            if (activity.stoptimestamp != null && activity.starttimestamp != null) {
                addActivities(activity, activityTotalOverview);
            }
        }

        Collections.sort(activityTotalOverview, new ActivityTotalComparator());

        ActivityTotalAdapter mActivityTotalAdapter = new ActivityTotalAdapter(getContext(), activityTotalOverview);
        mActivityListView.setAdapter(mActivityTotalAdapter);

        Duration duration = new Duration();
        for (ActivityTotal activity : activityTotalOverview) {
            duration.add(Calendar.DAY_OF_MONTH, activity.duration.days);
            duration.add(Calendar.HOUR, activity.duration.hours);
            duration.add(Calendar.MINUTE, activity.duration.minutes);
            duration.add(Calendar.SECOND, activity.duration.seconds);
        }

        showTotal(duration);
    }

    private void addActivities(DASActivity activity, List<ActivityTotal> activityTotalOverview) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(mStartDate);
        calendar.add(Calendar.DATE, 1);
        Date startDateNextDay = calendar.getTime();
        // Select activities for current day
        if (activity.stoptimestamp.after(mStartDate) && activity.starttimestamp.before(startDateNextDay)) {
            // Same day window and clipping as addActivityTask, but every code is kept.
            if (activity.stoptimestamp.after(startDateNextDay)) {
                Calendar calStop = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calStop.setTime(startDateNextDay);
                calStop.add(Calendar.SECOND, -1);
                activity.stoptimestamp = calStop.getTime();
            }

            // Rows are grouped per activity code and indirect hour code; a later activity of the
            // same group adds its calculated duration to the existing row.
            ActivityTotal totalActivity = inActivityOverview(activity, activityTotalOverview);
            if (totalActivity != null) {
                Duration duration = totalActivity.calculateDuration(activity);
                totalActivity.duration.add(Calendar.DAY_OF_MONTH, duration.days);
                totalActivity.duration.add(Calendar.HOUR, duration.hours);
                totalActivity.duration.add(Calendar.MINUTE, duration.minutes);
                totalActivity.duration.add(Calendar.SECOND, duration.seconds);
            } else {
                activityTotalOverview.add(new ActivityTotal(activity));
            }
        }
    }

    /**
     * Returns the first total whose internal code matches and whose indirect hour codes are either
     * both null or equal by external code, or null if none does.
     */
    private ActivityTotal inActivityOverview(DASActivity activity, List<ActivityTotal> totalActivities) {
        for (ActivityTotal totalActivity : totalActivities) {
            if ((totalActivity.code.internalcode.equals(activity.code.internalcode) && totalActivity.indirecthourcode == null && activity.indirecthourcode == null)
                    || (totalActivity.code.internalcode.equals(activity.code.internalcode) && totalActivity.indirecthourcode != null && activity.indirecthourcode != null && totalActivity.indirecthourcode.externalcode.equals(activity.indirecthourcode.externalcode))) {
                return totalActivity;
            }
        }
        return null;
    }

    /**
     * Builds the per-day rows for the week that starts at mStartDate, from the stored activities
     * that have both timestamps.
     */
    private void showHistoryDayList() {
        List<DASActivity> activities = NemoApplication.dbHelper.getAllObjects(DASActivity.class, null, null);

        List<DayActivity> activityDayOverview = new ArrayList<>();
        for (DASActivity activity : activities) {
            if (activity.stoptimestamp != null && activity.starttimestamp != null) {
                addDayActivity(activity, activityDayOverview);
            }
        }

        Collections.sort(activityDayOverview, new ActivityDayComparator());

        ActivityDayAdapter mActivityDayAdapter = new ActivityDayAdapter(getContext(), activityDayOverview);
        mActivityListView.setAdapter(mActivityDayAdapter);

        Duration duration = new Duration();
        for (DayActivity activity : activityDayOverview) {
            duration.add(Calendar.DAY_OF_MONTH, activity.duration.days);
            duration.add(Calendar.HOUR, activity.duration.hours);
            duration.add(Calendar.MINUTE, activity.duration.minutes);
            duration.add(Calendar.SECOND, activity.duration.seconds);
        }

        showTotal(duration);
    }

    private void addDayActivity(DASActivity activity, List<DayActivity> activityDayOverview) {

        // The week end is the sixth day after mStartDate at 23:59:59, in the default time zone.
        Calendar calEndWeek = Calendar.getInstance();
        calEndWeek.setTime(mStartDate);
        calEndWeek.add(Calendar.DATE, 6);
        calEndWeek.set(Calendar.HOUR_OF_DAY, 23);
        calEndWeek.set(Calendar.MINUTE, 59);
        calEndWeek.set(Calendar.SECOND, 59);
        calEndWeek.set(Calendar.MILLISECOND, 0);

        Date endWeek = calEndWeek.getTime();

        if (activity.stoptimestamp.after(mStartDate) && activity.starttimestamp.before(endWeek)) {
            // Stops beyond the week end are moved to one second before it.
            if (activity.stoptimestamp.after(endWeek)) {
                Calendar calEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calEnd.setTime(endWeek);
                calEnd.add(Calendar.SECOND, -1);
                calEnd.set(Calendar.MILLISECOND, 0);
                activity.stoptimestamp = calEnd.getTime();
            }

            // The bucket is chosen by the activity's stop time; if no bucket contains it, a new
            // one is created from the activity.
            DayActivity dayActivity = inDayOverview(activity, activityDayOverview);
            if (dayActivity != null) {
                Duration duration = dayActivity.calculateDuration(activity);
                dayActivity.duration.add(Calendar.DAY_OF_MONTH, duration.days);
                dayActivity.duration.add(Calendar.HOUR, duration.hours);
                dayActivity.duration.add(Calendar.MINUTE, duration.minutes);
                dayActivity.duration.add(Calendar.SECOND, duration.seconds);
            } else {
                dayActivity = new DayActivity(activity);
                activityDayOverview.add(dayActivity);
            }

            // When the bucket starts after the activity does, the activity spans a boundary. Its
            // stop is moved to one second before the bucket's start and the method runs again for
            // the remainder. Example: a bucket starting at 00:00 and an activity from 22:00 the
            // day before give a new stop of 23:59:59, and that part is placed in the earlier
            // bucket.
            if (dayActivity.starttimestamp.after(activity.starttimestamp)) {
                Calendar calEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calEnd.setTime(dayActivity.starttimestamp);
                calEnd.add(Calendar.SECOND, -1);
                calEnd.set(Calendar.MILLISECOND, 0);
                activity.stoptimestamp = calEnd.getTime();
                // The recursion ends because each pass moves the stop earlier, until a bucket
                // starts no later than the activity or the stop is no longer after mStartDate.
                addDayActivity(activity, activityDayOverview);
            }
        }
    }

    /**
     * Matches the bucket whose start is before the stop and whose end is strictly after it; a stop
     * exactly at a bucket's end does not match.
     */
    private DayActivity inDayOverview(DASActivity activity, List<DayActivity> dayActivities) {
        for (DayActivity dayActivity : dayActivities) {
            if (dayActivity.starttimestamp.before(activity.stoptimestamp) && dayActivity.stoptimestamp.after(activity.stoptimestamp)) {
                return dayActivity;
            }
        }
        return null;
    }

    /**
     * Builds the week rows from the stored activities that have both timestamps; unlike the other
     * modes, it shows no total footer.
     */
    private void showHistoryWeekList() {
        List<DASActivity> activities = NemoApplication.dbHelper.getAllObjects(DASActivity.class, null, null);

        List<WeekActivity> historyOverview = new ArrayList<>();

        for (DASActivity activity : activities) {
            if (activity.stoptimestamp != null && activity.starttimestamp != null) {
                addWeekActivity(activity, historyOverview);
            }
        }

        Collections.sort(historyOverview, new ActivityWeekComparator());

        ActivityWeekAdapter mActivityWeekAdapter = new ActivityWeekAdapter(getContext(), historyOverview);
        mActivityListView.setAdapter(mActivityWeekAdapter);
    }

    private WeekActivity inWeekOverview(DASActivity activity, List<WeekActivity> weekOverview) {
        for (WeekActivity week : weekOverview) {
            // Unlike inDayOverview, a stop equal to the week's end still counts as inside that
            // week.
            if (week.starttimestamp.before(activity.stoptimestamp) && (week.stoptimestamp.after(activity.stoptimestamp) || week.stoptimestamp.compareTo(activity.stoptimestamp) == 0)) {
                return week;
            }
        }
        return null;
    }

    private void addWeekActivity(DASActivity activity, List<WeekActivity> weekOverview) {
        // Select activities ending after the start date
        if (mStartDate.before(activity.stoptimestamp)) {
            WeekActivity weekActivity = inWeekOverview(activity, weekOverview);
            if (weekActivity != null) {
                Duration duration = weekActivity.calculateDuration(activity);
                weekActivity.duration.add(Calendar.DAY_OF_MONTH, duration.days);
                weekActivity.duration.add(Calendar.HOUR, duration.hours);
                weekActivity.duration.add(Calendar.MINUTE, duration.minutes);
                weekActivity.duration.add(Calendar.SECOND, duration.seconds);
            } else {
                weekActivity = new WeekActivity(activity);
                weekOverview.add(weekActivity);
            }

            // Splits activities that cross a week boundary, in the same way addDayActivity splits
            // them at day boundaries.
            if (weekActivity.starttimestamp.after(activity.starttimestamp)) {
                Calendar calEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calEnd.setTime(weekActivity.starttimestamp);
                calEnd.add(Calendar.SECOND, -1);
                calEnd.set(Calendar.MILLISECOND, 0);
                activity.stoptimestamp = calEnd.getTime();
                addWeekActivity(activity, weekOverview);
            }
        }
    }

    /**
     * Opens the next level for the clicked row; rows in ACTIVITYOVERVIEW are only marked selected.
     */
    private final AdapterView.OnItemClickListener TaskHistorySelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            view.setSelected(true);

            if (getActivity() != null) {
                switch (mOverviewType) {
                    case WEEKOVERVIEW:
                        // The week row's number becomes the DAYOVERVIEW week, with no type string,
                        // so newInstance chooses the mode from the week number.
                        WeekActivity weekActivity = (WeekActivity) parent.getItemAtPosition(position);
                        if (weekActivity != null) {
                            ((MainActivity) getActivity()).showFragment(ActivityOverview.newInstance(DAYOVERVIEW, weekActivity.weekNo, mStart, null, null, null, true));
                        }
                        break;
                    case DAYOVERVIEW:
                        DayActivity dayActivity = (DayActivity) parent.getItemAtPosition(position);
                        if (dayActivity != null) {
                            ((MainActivity) getActivity()).showFragment(ActivityOverview.newInstance(ACTIVITYTOTALOVERVIEW, null, mStart, dayActivity.starttimestamp, null, null, true));
                        }
                        break;
                    case ACTIVITYTOTALOVERVIEW:
                        ActivityTotal activityTotal = (ActivityTotal) parent.getItemAtPosition(position);
                        if (activityTotal != null) {
                            ((MainActivity) getActivity()).showFragment(ActivityOverview.newInstance(ACTIVITYOVERVIEW, null, mStart, mStartDate, activityTotal.code.internalcode, activityTotal.indirecthourcode, true));
                        }
                        break;
                }
            }
        }
    };

    /**
     * Entry point for the top level: no week, dates or code, and requestDone false, so the new
     * fragment fetches from the server.
     */
    public static BaseFragment newInstance(String overviewType) {
        return newInstance(overviewType, null, null, null, null, null, false);
    }

    private static BaseFragment newInstance(String overviewType, Integer weekNumber, Calendar start, Date startDate, String activityCode, CodeType indirecthourcode, Boolean requestDone) {
        ActivityOverview fragment = new ActivityOverview();

        Bundle args = new Bundle();
        // With no type given, a null week number selects WEEKOVERVIEW and a non-null one selects
        // DAYOVERVIEW.
        if (overviewType == null && weekNumber == null) {
            overviewType = WEEKOVERVIEW;
        } else if (overviewType == null) {
            overviewType = DAYOVERVIEW;
        }
        args.putString(OVERVIEWTYPE, overviewType);
        // The week number is stored only when given, so onCreateView falls back to its default
        // otherwise.
        if(weekNumber != null) {
            args.putInt(OVERVIEWWEEKNUMBER, weekNumber);
        }
        args.putBoolean(REQUESTDONE, requestDone);

        args.putSerializable(STARTDATE, start);
        args.putSerializable(OVERVIEWDATE, startDate);
        args.putString(ACTIVITYCODE, activityCode);
        args.putSerializable(INDIRECTHOURCODE, indirecthourcode);
        fragment.setArguments(args);

        return fragment;
    }
}
