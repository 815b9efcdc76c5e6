package com.mivalin.nemofive.fragments;

import adapters.NemoDbAdapter;
import adapters.TaskTabAdapter;

import android.app.Activity;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import businessobjects.FragmentOptions;
import businessobjects.MAS.Allocation;
import businessobjects.MAS.MinimalTask;
import businessobjects.MAS.Task;
import businessobjects.MDS.Break;
import businessobjects.MDS.MDSResource;
import businessobjects.MDS.Translation;
import businessobjects.Registration.MASRegistration;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import views.ClearEditText;
import views.ViewPager;

import workers.SyncWorker;

/**
 * The task list: one tab per configured task list tab. It reads the open tasks from the database
 * and hands them to every task list tab; the archive tab loads its own history. With selection
 * options the list is used to pick a task, for example to register hours on.
 */
public class TaskListTabPager extends BaseFragment {
    private static final String TAG = "TaskListTabPager";
    private static final String SELECTIONFOR = "SELECTIONFOR";

    /**
     * Finishes several tasks at once, as the bundle finish of the task list does.
     */
    public interface FinishTaskHandler {
        void doFinish(List<UUID> taskIds, String state, List<MASRegistration> registrations, Location location);
    }

    private FragmentOptions mSelectionFor;
    private TaskTabAdapter mTabAdapter;
    private ViewPager mTabPager;
    private String mFilter = "";
    private int mLoadGeneration = 0;

    private final TextWatcher filterChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The task tabs get a list read again with the filter words, the archive tab filters
            // its own list.
            mFilter = s.toString();
            mTabAdapter.setFilter(mFilter);
            loadTasks();
        }
    };

    /**
     * Each task gets the new state, saved at once unless a registrations list is passed to
     * collect them; then the list is read again.
     */
    private final FinishTaskHandler finishTaskHandler = (taskIds, state, registrations, location) -> {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        businessobjects.MAS.Location taskLocation = location != null ? new businessobjects.MAS.Location(location.getLatitude(), location.getLongitude()) : null;
        for (UUID taskId : taskIds) {
            Task task = NemoApplication.dbHelper.getMASObject(taskId, Task.class);
            if (task != null) {
                task.setState(activity, state, taskLocation, registrations);
            }
        }
        NemoApplication.dbHelper.taskChanged(activity);
        SyncWorker.startWorkerManual(activity.getApplicationContext());
        loadTasks();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("TaskListTabPager");
        if (getArguments() != null) {
            mSelectionFor = (FragmentOptions) getArguments().getSerializable(SELECTIONFOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = Translation.Translate(inflater.getContext(), R.string.task);

        View view = inflater.inflate(R.layout.taskview, container, false);

        mTabPager = view.findViewById(R.id.viewpager_task);
        mTabAdapter = new TaskTabAdapter(getActivity(), getChildFragmentManager(), mSelectionFor, finishTaskHandler);
        mTabPager.setAdapter(mTabAdapter);

        // A single tab needs no tab strip.
        if (mTabAdapter.getCount() == 1) {
            view.findViewById(R.id.tablayout_task).setVisibility(View.GONE);
        }

        ((ClearEditText) view.findViewById(R.id.edittext_filter)).addTextChangedListener(filterChange);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every return, as tasks may have changed on the screens opened from here.
        loadTasks();
    }

    @Override
    public void onPause() {
        // The scroll position of each task list tab is kept for when its page is built again.
        for (int i = 0; i < mTabAdapter.getCount(); i++) {
            Fragment fragment = mTabAdapter.getFragment(i);
            if (fragment instanceof TaskListFragment) {
                mTabAdapter.setListPosition(i, ((TaskListFragment) fragment).getListViewPosition());
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mTabPager = null;
        mTabAdapter = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final MenuItem iconOrderBy = menu.add(Menu.NONE, R.id.change_order_by, 2, Translation.Translate(getContext(), R.string.order_by));
        iconOrderBy.setIcon(R.drawable.order_by);
        iconOrderBy.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.change_order_by) {
            // Reverses only the page shown.
            Fragment fragment = mTabAdapter.getFragment(mTabPager.getCurrentItem());
            if (fragment instanceof TaskListFragment) {
                ((TaskListFragment) fragment).orderListView();
            } else if (fragment instanceof HistoryTaskListFragment) {
                ((HistoryTaskListFragment) fragment).orderListView();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The database is read on a worker thread; the list goes to the tabs on the UI thread, unless
     * the view is gone by then.
     */
    private void loadTasks() {
        final String filter = mFilter;
        final int generation = ++mLoadGeneration;
        final boolean showBreaks = NemoApplication.getSettings().showBreaks();
        final String indirectTypeCode = NemoApplication.getSettings().indirectTimesheetTypeCode();
        new Thread(() -> {
            final List<MinimalTask> tasks = fetchTasks(filter, showBreaks, indirectTypeCode);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (mTabAdapter != null && generation == mLoadGeneration) {
                        mTabAdapter.setTaskList(tasks);
                    }
                });
            }
        }).start();
    }

    /**
     * Open tasks (indirect timesheet tasks left out) matching the filter words. A task gets one
     * row per allocation of this user, or one row without allocation when it has none. With breaks
     * shown, the user's breaks on each allocated day are added as break rows.
     */
    private static List<MinimalTask> fetchTasks(String filter, boolean showBreaks, String indirectTypeCode) {
        List<MinimalTask> tasks = new ArrayList<>();
        String[] columns = new String[]{"_id", "workorderid", "taskid", "companyid", "latitude", "longitude", "state", "statetimestamp",
                "statenewtimestamp", "projectnumber", "projectpart", "bundlecode", "allocations", "unapproved", "street", "number",
                "addition", "city", "zipcode", "priority", "userallocation"};
        String trimmed = filter.trim();
        String[] filters = trimmed.isEmpty() ? null : trimmed.split("\\s+");
        // Allocation days in list order, for the breaks.
        Map<String, Date> allocationDays = new LinkedHashMap<>();
        Calendar calendar = Calendar.getInstance();

        Cursor cursor = NemoApplication.dbHelper.fetchAllTasks(indirectTypeCode, columns, filters);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        MinimalTask task = MinimalTask.getInstance(cursor);
                        boolean userAllocated = NemoDbAdapter.getFieldLong(cursor, "userallocation") != 0;
                        boolean ownAllocation = false;

                        for (int i = 0; i < task.allocations.size(); i++) {
                            Allocation allocation = task.allocations.get(i);
                            if (allocation.timestamp == null || !Utils.username.equalsIgnoreCase(allocation.externalmobileuserid)) {
                                continue;
                            }
                            ownAllocation = true;
                            MinimalTask allocatedTask = MinimalTask.getInstance(cursor);
                            allocatedTask.allocation = allocation.timestamp;
                            allocatedTask.allocationend = allocation.stoptimestamp;
                            allocatedTask.allocationIndex = i;
                            if (!userAllocated) {
                                allocatedTask.userAllocation = allocation.timestamp;
                            }
                            tasks.add(allocatedTask);

                            calendar.setTime(allocation.timestamp);
                            allocationDays.put(calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.DAY_OF_YEAR), allocation.timestamp);
                        }

                        if (!ownAllocation) {
                            tasks.add(task);
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                LogInstrumentation.e(TAG, "Reading the task list failed " + ex.getMessage());
                NewRelic.recordHandledException(ex);
            } finally {
                cursor.close();
            }
        }

        if (showBreaks && !allocationDays.isEmpty()) {
            MDSResource resource = NemoApplication.dbHelper.getResourceByLoginName(Utils.username);
            if (resource != null) {
                for (Date day : allocationDays.values()) {
                    List<Break> breaks = resource.getBreaks(day);
                    if (breaks == null) {
                        continue;
                    }
                    for (Break br : breaks) {
                        if (br.start == null || br.finish == null) {
                            continue;
                        }
                        MinimalTask breakTask = new MinimalTask();
                        breakTask.isBreak = true;
                        breakTask.allocationIndex = -1;
                        breakTask.allocation = onDay(day, br.start);
                        breakTask.allocationend = onDay(day, br.finish);
                        breakTask.userAllocation = breakTask.allocation;
                        breakTask.statenewtimestamp = breakTask.allocation;
                        tasks.add(breakTask);
                    }
                }
            }
        }

        return tasks;
    }

    /**
     * The time of day of time on the date of day.
     */
    private static Date onDay(Date day, Date time) {
        Calendar timeCal = Calendar.getInstance();
        timeCal.setTime(time);
        Calendar result = Calendar.getInstance();
        result.setTime(day);
        result.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
        result.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
        result.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
        result.set(Calendar.MILLISECOND, 0);
        return result.getTime();
    }

    /**
     * Without options the list opens tasks; with them it selects a task for the given action.
     */
    public static BaseFragment newInstance(FragmentOptions selectionFor) {
        TaskListTabPager fragment = new TaskListTabPager();
        Bundle args = new Bundle();
        args.putSerializable(SELECTIONFOR, selectionFor);
        fragment.setArguments(args);
        return fragment;
    }
}
