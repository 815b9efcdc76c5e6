/*
 * A pager fragment that lets the user swipe through task details and start work on the task shown.
 * A background thread queries the local database for the task list that matches the list type
 * stored in the arguments, then posts to the UI thread to create or refresh the adapter, jump to
 * the remembered task and lay out the start, travel and fetch-material button bar. Page changes
 * rebuild that bar for the newly selected task. Between onResume and onPause the fragment observes
 * the activity's tileUpdater, and any Task notification reloads the list while keeping the current
 * task selected. onPause writes the current task id back into the arguments so a recreated view
 * reopens on the same page.
 */
package com.mivalin.nemofive.fragments;

import adapters.TaskDetailsAdapter;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import businessobjects.MAS.MASActivity;
import businessobjects.MAS.MinimalTask;
import businessobjects.MAS.Task;
import businessobjects.MDS.Activitycode;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import comparator.AllocationComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.Callable;

import views.DiscloseImageView;

public class TaskDetailsPager extends BaseFragment implements Observer {

    private TaskDetailsAdapter mTaskDetailsAdapter;

    private ViewSwitcher mTaskSwitcher;

    private views.ViewPager mViewPager;

    /**
     * Argument key for the list type; newInstance always writes it, using TYPE_NORMAL when the
     * caller passes null.
     */
    private static final String DETAILS_LIST_TYPE = "detailsListType";

    public static final String TYPE_ORDER = "order";

    /**
     * Has no case of its own in updatePager, so it is served by the default branch.
     */
    public static final String TYPE_NORMAL = "normal";

    public static final String TYPE_TO_APPROVE = "toApprove";

    public static final String TYPE_TIMESHEET_INDIRECT = "timesheetIndirect";

    /**
     * Chooses which query updatePager runs; it is read from the arguments in onCreateView.
     */
    private String mListType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("TaskDetailsPager");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments are re-read on every view creation, so a TASKID that onPause stored is what
        // the new view opens on.
        if (getArguments() != null) {
            mListType = getArguments().getString(DETAILS_LIST_TYPE);
            mTaskID = (UUID) getArguments().getSerializable(
                    "TASKID");
        }

        mTitle = Translation.Translate(inflater.getContext(), R.string.task);

        // The switcher is inflated without attaching and placed in a plain FrameLayout, which
        // becomes the fragment's root view.
        FrameLayout frameLayout = new FrameLayout(inflater.getContext());
        mTaskSwitcher = (ViewSwitcher) inflater.inflate(R.layout.viewpagertask, frameLayout, false);
        mViewPager = mTaskSwitcher.findViewById(R.id.viewpager);
        mViewPager.addOnPageChangeListener(onPageChanged);

        mTaskSwitcher.findViewById(R.id.startButton).setOnClickListener(onClick);
        mTaskSwitcher.findViewById(R.id.travelButton).setOnClickListener(onClick);
        mTaskSwitcher.findViewById(R.id.fetchMaterialButton).setOnClickListener(onClick);

        // Button labels prefer the activity code's description and fall back to a translated
        // string when the code or its description is missing.
        Activitycode travel = Activitycode.fromInternalcode("Travel");
        Activitycode fetchMaterial = Activitycode.fromInternalcode("FetchMaterial");

        ((DiscloseImageView) mTaskSwitcher.findViewById(R.id.travelButton)).setLabelText(travel != null && travel.description != null ? travel.description : Translation.Translate(inflater.getContext(), R.string.travel_task));
        ((DiscloseImageView) mTaskSwitcher.findViewById(R.id.fetchMaterialButton)).setLabelText(fetchMaterial != null && fetchMaterial.description != null ? fetchMaterial.description : Translation.Translate(inflater.getContext(), R.string.fetch_material));

        frameLayout.addView(mTaskSwitcher);

        // Without an adapter the switcher moves to its loading child, and the load callback
        // switches back later. onDestroyView clears the adapter, so a recreated view normally
        // starts in the loading state as well.
        if (mTaskDetailsAdapter == null)
            mTaskSwitcher.showNext();
        else
            mViewPager.setAdapter(mTaskDetailsAdapter);

        // Loads asynchronously and tries to reselect the task id taken from the arguments.
        updatePager(mTaskID);
        return frameLayout;
    }

    @Override
    public void onDestroyView() {
        // Nulling these views makes a load that is still running skip its UI work, because the
        // posted callback checks them for null.
        super.onDestroyView();
        mViewPager = null;
        mTaskDetailsAdapter = null;
        mTaskSwitcher = null;
    }

    private void updatePager(final UUID useTask) {
        // The setting is read on the calling thread, before the worker starts, and is then
        // captured by the lambda.
        final String indirectTimesheetType = NemoApplication.getSettings().indirectTimesheetTypeCode();
        new Thread(() -> {
            List<MinimalTask> tasks = new ArrayList<>();
            // The activity is captured once. If the fragment is detached, nothing is loaded and no
            // UI update is posted.
            Activity activity = getActivity();

            // These are the columns passed to every list query that MinimalTask.getInstance builds
            // rows from.
            String[] taskProjection = new String[]{"_id",
                    "workorderid", "taskid", "latitude", "longitude",
                    "state", "statetimestamp", "projectnumber", "projectpart", "allocations", "unapproved"};

            if (activity != null) {
                // The default branch handles TYPE_NORMAL and any unrecognised type: it loads all
                // tasks and orders them with AllocationComparator.
                switch (mListType) {
                    default: {
                        tasks.addAll(cursorToList(NemoApplication.dbHelper.fetchAllTasks(indirectTimesheetType, taskProjection)));
                        Collections.sort(tasks, new AllocationComparator());
                        break;
                    }
                    // The order view runs no query. It shows a single placeholder holding only the
                    // task id, so updateButtons loads the full Task by that id.
                    case TYPE_ORDER: {
                        MinimalTask task = new MinimalTask();
                        task._id = mTaskID;
                        tasks.add(task);
                        break;
                    }
                    case TYPE_TO_APPROVE: {
                        // Passing true keeps only tasks whose unapproved registration count is
                        // above zero.
                        tasks.addAll(cursorToList(NemoApplication.dbHelper.fetchTasksByClass(taskProjection, "Timesheet" , "Project"), true));
                        Collections.sort(tasks, new AllocationComparator());
                        break;
                    }
                    case TYPE_TIMESHEET_INDIRECT: {
                        // Indirect timesheet tasks keep the query's order and are not sorted.
                        tasks.addAll(cursorToList(NemoApplication.dbHelper.fetchIndirectTasks(taskProjection)));
                        break;
                    }
                }

                activity.runOnUiThread(() -> {
                    // The fragment may have lost its context or view while the query ran, so every
                    // UI step is guarded.
                    if (getContext() != null) {
                        if (mViewPager != null && mTaskSwitcher != null) {
                            // The first load creates the adapter. Later loads swap the list into
                            // the existing adapter so the pager keeps its state.
                            if (mTaskDetailsAdapter == null) {
                                mTaskDetailsAdapter = new TaskDetailsAdapter(getChildFragmentManager(), tasks);
                                mViewPager.setAdapter(mTaskDetailsAdapter);
                            } else {
                                mTaskDetailsAdapter.setTaskList(tasks);
                                mTaskDetailsAdapter.notifyDataSetChanged();
                            }

                            // The page falls back to 0 when no task was requested or the task is
                            // no longer in the list. For example, a task that has since been
                            // approved makes showTask return -1, so the pager shows page 0.
                            // Buttons are updated only if that page exists, which means an empty
                            // list leaves the bar as it was.
                            int pagerIndex = -1;

                            if (useTask != null)
                                pagerIndex = showTask(useTask);

                            if (pagerIndex <= -1)
                                pagerIndex = 0;

                            if (tasks.size() > pagerIndex)
                                updateButtons(tasks.get(pagerIndex), pagerIndex);

                            // This switches back from the loading child only when it is still
                            // showing, so a refresh of a view that is already loaded does not flip
                            // it.
                            if (mTaskSwitcher.getCurrentView().getId() == R.id.progress)
                                mTaskSwitcher.showPrevious();
                        }
                    }
                });
            }
        }).start();
    }

    private List<MinimalTask> cursorToList(Cursor cur) {
        return cursorToList(cur, false);
    }

    /**
     * Walks the cursor from first to last row and always closes it. A failure partway is reported
     * to NewRelic and the rows read so far are returned. A null cursor gives an empty list.
     */
    private List<MinimalTask> cursorToList(Cursor cur, boolean forApproval) {
        List<MinimalTask> tasks = new ArrayList<>();

        if (cur != null) {
            try {
                if (cur.moveToFirst()) {
                    while (!cur.isAfterLast()) {
                        MinimalTask t = MinimalTask.getInstance(cur);
                        if (!forApproval || t.unapprovedregistrationcount > 0)
                            tasks.add(t);

                        cur.moveToNext();
                    }
                }
            } catch (Exception ex) {
                NewRelic.recordHandledException(ex);
            } finally {
                cur.close();
            }
        }

        return tasks;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for tile updates only while resumed, and unregisters in onPause.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).tileUpdater.addObserver(this);
        }
    }

    @Override
    public void onPause() {
        // Saves the currently displayed task id so that the next onCreateView restores that page
        // instead of the one passed to newInstance.
        if (getArguments() != null && mTaskDetailsAdapter != null && mViewPager != null) {
            MinimalTask task = mTaskDetailsAdapter.getTask(mViewPager.getCurrentItem());
            if (task != null)
                getArguments().putSerializable("TASKID", task._id);
        }

        super.onPause();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).tileUpdater.deleteObserver(this);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only Task payloads trigger a reload. Other notifications and null data are ignored.
        if (data != null && data instanceof Task)
            taskUpdate();
    }

    /**
     * This does nothing before the first load has created an adapter. After a reload the pager
     * stays on the same task, even if the task has moved to a different index.
     */
    public void taskUpdate() {
        if (mTaskDetailsAdapter != null) {
            MinimalTask current = mViewPager != null ? mTaskDetailsAdapter.getTask(mViewPager.getCurrentItem()) : null;
            updatePager(current != null ? current._id : null);
        }
    }

    /**
     * Returns the task's index in the adapter, or -1 if it is absent or the views are gone. The
     * pager moves only for a found index.
     */
    public int showTask(UUID taskId) {
        int position = -1;
        if (mTaskDetailsAdapter != null && mViewPager != null) {
            position = mTaskDetailsAdapter.getTaskIndex(taskId);
            if (position > -1)
                mViewPager.setCurrentItem(position);
        }

        return position;
    }

    /**
     * Works out which of start, travel and fetch material to show for the selected task and how to
     * size them. The full Task is loaded from the database because MinimalTask holds only the
     * listed columns.
     */
    private void updateButtons(MinimalTask minimalTask, int pagerIndex) {
        DiscloseImageView fetchMaterial = mTaskSwitcher.findViewById(R.id.fetchMaterialButton);
        DiscloseImageView travel = mTaskSwitcher.findViewById(R.id.travelButton);
        DiscloseImageView start = mTaskSwitcher.findViewById(R.id.startButton);

        mTaskSwitcher.measure(0, 0);
        if (getContext() != null) {
            // The available width is the switcher's current width minus 10dp, and it decides
            // between natural widths and equal weights.
            int maxWidth = mTaskSwitcher.getWidth() - ((int) Utils.Views.getDpPixels(getContext(), 10f));
            int startWidth = 0;
            int travelWidth = 0;
            int fetchMaterialWidth = 0;

            if (minimalTask != null) {
                Task task = NemoApplication.dbHelper.getMASObject(minimalTask._id, Task.class);

                if (getContext() != null) {
                    // The title shows a 1-based position. For example, index 2 of 7 tasks gives
                    // the translated task label followed by "3/7".
                    if (pagerIndex >= 0 && isVisible()) {
                        setTitle(String.format(Locale.US, "%s %d/%d", Translation.Translate(getContext(), R.string.task), pagerIndex + 1, mTaskDetailsAdapter.getCount()));
                    }
                }

                // Hide the start bar when another task is already active and interruption is not allowed
                if (NemoApplication.getSettings().taskInterruptionAllowed() ||
                        task == null ||
                        task.isTaskStarted() ||
                        task.isTaskTravel("Travel") ||
                        task.isTaskInterrupted() ||
                        !NemoApplication.dbHelper.isThereAnActiveTask(minimalTask._id)) {
                    // A task that does not allow starting hides the whole bar, even when the
                    // interruption check above passed.
                    if (task != null && task.isStartAllowed()) {
                        mTaskSwitcher.findViewById(R.id.startBar).setVisibility(View.VISIBLE);

                        if (task.isTaskStarted()) {
                            start.setVisibility(View.GONE);
                        } else {
                            start.setVisibility(View.VISIBLE);
                            start.measure(0, 0);
                            startWidth = start.getMeasuredWidth();
                        }

                        if (task.isTaskTravel("Travel")) {
                            travel.setVisibility(View.GONE);
                        } else if (NemoApplication.getSettings().getActivitySettings().getActivitySetting("Travel").isActive()) {
                            travel.setVisibility(View.VISIBLE);
                            travel.measure(0, 0);
                            // A 5dp gap is added to travel's width only when the start button is
                            // also visible, because the gap separates the two.
                            travelWidth = travel.getMeasuredWidth() + (startWidth > 0 ? ((int) Utils.Views.getDpPixels(getContext(), 5f)) : 0);
                        } else
                            travel.setVisibility(View.GONE);

                        if (task.isTaskTravel("FetchMaterial")) {
                            fetchMaterial.setVisibility(View.GONE);
                        } else if (NemoApplication.getSettings().getActivitySettings().getActivitySetting("FetchMaterial").isActive() && NemoApplication.getSettings().taskDetailsFetchMaterial()) {
                            fetchMaterial.setVisibility(View.VISIBLE);
                            fetchMaterial.measure(0, 0);
                            // Fetch material gets the 5dp gap if either of the other buttons is
                            // visible.
                            fetchMaterialWidth = fetchMaterial.getMeasuredWidth() + ((startWidth > 0 || travelWidth > 0) ? ((int) Utils.Views.getDpPixels(getContext(), 5f)) : 0);
                        } else
                            fetchMaterial.setVisibility(View.GONE);
                    } else
                        mTaskSwitcher.findViewById(R.id.startBar).setVisibility(View.GONE);

                    // These margins are applied even when the views are GONE. Only visible views
                    // take part in layout, so the margins affect only the buttons that are shown.
                    int startRightMargin = startWidth > 0 || travelWidth > 0 ? (int) Utils.Views.getDpPixels(getContext(), 5f) : 0;
                    int travelRightMargin = startWidth > 0 ? (int) Utils.Views.getDpPixels(getContext(), 5f) : 0;

                    LinearLayout.LayoutParams fetchLParams;
                    LinearLayout.LayoutParams travLParams;
                    LinearLayout.LayoutParams startLParams;

                    // The buttons switch to equal weights when their total width would not fit.
                    // For example, start 120px plus travel 105px plus fetch 95px is 320px, which
                    // overflows a 300px bar, so each button gets width 0 and weight 1.
                    if ((startWidth + travelWidth + fetchMaterialWidth) > maxWidth) {
                        fetchLParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        travLParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        startLParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    } else {
                        fetchLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        travLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        startLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    fetchLParams.setMargins(0, (int) Utils.Views.getDpPixels(getContext(), 5f), startRightMargin, 0);
                    fetchMaterial.setLayoutParams(fetchLParams);

                    travLParams.setMargins(0, (int) Utils.Views.getDpPixels(getContext(), 5f), travelRightMargin, 0);
                    travel.setLayoutParams(travLParams);

                    startLParams.setMargins(0, (int) Utils.Views.getDpPixels(getContext(), 5f), 0, 0);
                    start.setLayoutParams(startLParams);
                } else
                    mTaskSwitcher.findViewById(R.id.startBar).setVisibility(View.GONE);
            } else
                mTaskSwitcher.findViewById(R.id.startBar).setVisibility(View.GONE);
        }
    }

    /**
     * Only page selection matters here; it rebuilds the button bar for the task now shown.
     */
    private final ViewPager.OnPageChangeListener onPageChanged = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageSelected(int i) {
            if (mTaskDetailsAdapter != null)
                updateButtons(mTaskDetailsAdapter.getTask(i), i);
            else
                updateButtons(null, -1);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Acts on the task on the current page, reloaded from the database so that its state checks
     * are up to date.
     */
    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTaskDetailsAdapter != null && mViewPager != null) {
                final MinimalTask minimalTask = mTaskDetailsAdapter.getTask(mViewPager.getCurrentItem());
                if (minimalTask != null) {
                    final Task t = NemoApplication.dbHelper.getMASObject(minimalTask._id, Task.class);

                    if (t != null) {
                        // Opens (or refreshes) the registrations menu for the task
                        final Callable showTaskMenu = () -> { if (getContext() != null) {
                            // Reuses a RegistrationsMenu fragment that is already on the back
                            // stack by refreshing its task and title. Only when none exists is a
                            // new TilePager shown.
                            Fragment f = ((MainActivity) getContext()).backToFragment("RegistrationsMenu");
                            String taskStatus = t.getFieldValue(NemoApplication.getSettings().statusBarDescription1(), null);
                            // If the first status field is empty, the second configured status
                            // description is used for the title.
                            if (taskStatus.isEmpty())
                                taskStatus = t.getFieldValue(NemoApplication.getSettings().statusBarDescription2(), null);

                            String taskRegistrations = Utils.join(": ", Translation.Translate(getContext(), R.string.registrations), taskStatus);

                            if (f == null)
                                ((MainActivity) getContext()).showFragment(TilePager.newInstance(NemoApplication.getSettings().getRegistrationMenu(), taskRegistrations, minimalTask._id, "RegistrationsMenu"), "RegistrationsMenu");
                            else {
                                TilePager tilePager = (TilePager) f;
                                tilePager.taskUpdate(minimalTask._id);
                                tilePager.setTitle(taskRegistrations);
                            }
                        } return null; };

                        // Each button first re-checks the task state; if the action is already in
                        // progress, it records a handled exception instead of starting the action
                        // again.
                        switch (v.getId()) {
                            case R.id.startButton: {
                                // Start and travel pass showTaskMenu so that the registrations
                                // menu opens once they finish.
                                if (!t.isTaskStarted())
                                    t.startTask((MainActivity)getContext(), "Started", showTaskMenu, null, false, null);
                                else try { throw new Exception("Start task "+t._id+" failed"); } catch (Exception ex) { NewRelic.recordHandledException(ex); }
                                break;
                            }
                            case R.id.travelButton: {
                                if (!t.isTaskTravel("Travel"))
                                    MASActivity.startActivity((MainActivity)getContext(), Activitycode.fromInternalcode("Travel"), null, t, null, showTaskMenu);
                                else try { throw new Exception("Start travel on task "+t._id+" failed"); } catch (Exception ex) { NewRelic.recordHandledException(ex); }
                                break;
                            }
                            case R.id.fetchMaterialButton: {
                                // Fetch material uses the shorter startActivity overload and is
                                // not given showTaskMenu.
                                if (!t.isTaskTravel("FetchMaterial"))
                                    MASActivity.startActivity((MainActivity)getActivity(), Activitycode.fromInternalcode("FetchMaterial"), t, null);
                                else try { throw new Exception("Start fetch material on task "+t._id+" failed"); } catch (Exception ex) { NewRelic.recordHandledException(ex); }
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * The list type is always stored, with a null listType becoming TYPE_NORMAL, so updatePager
     * can switch on it.
     */
    public static TaskDetailsPager newInstance(UUID taskID, String listType) {
        TaskDetailsPager newFrag = new TaskDetailsPager();

        Bundle args = new Bundle();
        args.putSerializable("TASKID", taskID);

        if (listType != null)
            args.putString(DETAILS_LIST_TYPE, listType);
        else
            args.putString(DETAILS_LIST_TYPE, TYPE_NORMAL);

        newFrag.setArguments(args);

        return newFrag;
    }

}
