/*
 * Lists planned materials, either for one task or, when no task is set, for all tasks that have
 * them. The user can open a material for editing or register every planned material at once.
 * onCreateView loads the task and the optional order, wires the register-all button when the
 * setting enables it, decides whether rows are clickable, then calls fillList. fillList fills the
 * adapter directly for a task, or reads a joined cursor on a worker thread and posts the sorted
 * list back to the UI thread, with setLoading showing the loading view meanwhile.
 */
package com.mivalin.nemofive.fragments;

import adapters.NemoDbAdapter;
import adapters.PlannedMaterialsAdapter;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import businessobjects.MAS.MinimalTask;
import businessobjects.MAS.PlannedMaterial;
import businessobjects.MAS.Task;
import businessobjects.Registration.OrderRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import comparator.PlannedAllocationComparator;
import comparator.PlannedMaterialComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import views.DiscloseImageView;
import views.StickyListHeadersListView;

public class PlannedMaterialListFragment extends BaseFragment {

    /**
     * Bundle key shared by newInstance, which writes the order, and onCreateView, which reads it
     * back.
     */
    private static final String ORDER = "ORDER";
    private StickyListHeadersListView mPlannedMaterialListView;
    private ViewSwitcher mTaskSwitcher;
    private Task mTask;
    private OrderRegistration mOrder;
    private DiscloseImageView bRegisterAllPlanned;

    /**
     * Handed to startTask as its follow-up step. It re-reads the task by id so registration works
     * on the stored record rather than the in-memory copy, then registers all planned material and
     * leaves the screen.
     */
    private final Callable<Void> doCallback = () -> {
        mTask = NemoApplication.dbHelper.getMASObject(mTask._id, Task.class);
        mTask.RegisterAllPlannedMaterial();
        goBack(null);
        return null;
    };

    private final View.OnClickListener onClickRegisterAllPlanned = v -> {

        if (mTask != null) {

            // A task that is already started, or a task of class Timesheet, can register at once.
            // Any other task is first started with status Started, and doCallback does the
            // registration.
            if (mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet")) {
                mTask.RegisterAllPlannedMaterial();
                goBack(null);
            } else {
                mTask.startTask((MainActivity) getActivity(), "Started", doCallback);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("PlannedMaterialListFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new frame and switcher are built on every call, unlike the equipment list, so the
        // button state and click wiring are rechecked each time.
        FrameLayout frameLayout = new FrameLayout(inflater.getContext());

        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        if (getArguments() != null) {
            mOrder = (OrderRegistration) getArguments().getSerializable(ORDER);
        }

        mTaskSwitcher = (ViewSwitcher) inflater.inflate(R.layout.planned_material_list, frameLayout, false);
        mPlannedMaterialListView = mTaskSwitcher.findViewById(R.id.listview_planned_materials);
        bRegisterAllPlanned = mTaskSwitcher.findViewById(R.id.registerallplanned);

        if (NemoApplication.getSettings().RegisterAllPlannedMaterialButton()) {

            bRegisterAllPlanned.setVisibility(View.VISIBLE);
            bRegisterAllPlanned.setOnClickListener(onClickRegisterAllPlanned);

            // The button is enabled only when a task is loaded and allows starting, so the
            // all-tasks list shows it disabled. When the setting is off, the button's visibility
            // stays as the layout defines it.
            if (mTask != null && mTask.isStartAllowed()) {
                bRegisterAllPlanned.setEnabled(true);
            } else {
                bRegisterAllPlanned.setEnabled(false);
            }
        }

        frameLayout.addView(mTaskSwitcher);

        // Rows become clickable for the all-tasks list and for tasks that are started or of class
        // Timesheet. For a task that has not been started, rows do not react to clicks.
        // plannedMatSelected is a field initializer, so it is already set by this point.
        if (mTask == null || mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet")) {
            mPlannedMaterialListView.setOnItemClickListener(plannedMatSelected);
        }

        fillList();

        return frameLayout;
    }

    /**
     * With a null tag this pops one entry; otherwise it returns to the fragment with that tag. It
     * does nothing while the activity is missing or finishing.
     */
    protected void goBack(String tag) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && !mainActivity.isFinishing()) {
            if (tag != null) {
                mainActivity.backToFragment(tag);
            } else {
                mainActivity.popBackStack();
            }
        }

    }

    private void fillList() {

        if (mTask != null) {

            List<PlannedMaterial> items = mTask.getPlannedMaterials();

            // The task's items are reordered by the articleSort setting only when
            // sortPlannedMaterials is false. Otherwise they keep the order getPlannedMaterials
            // returns.
            if(!NemoApplication.getSettings().sortPlannedMaterials()) {
                Collections.sort(items, new PlannedMaterialComparator(NemoApplication.getSettings().articleSort()));
            }

            PlannedMaterialsAdapter adapter = new PlannedMaterialsAdapter(getContext(), items, mTask);
            mPlannedMaterialListView.setAdapter(adapter);
            setLoading(false);

        } else {
            // Only the worker thread adds to this list, and it stops before handing the list to
            // the UI thread.
            final List<PlannedMaterial> items = new ArrayList<>();
            setLoading(true);

            new Thread(() -> {
                Cursor cursor = NemoApplication.dbHelper.fetchAllTasksWithPlanned(PlannedMaterial.getTable());

                MinimalTask task = null;
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                // Rows come grouped per task; only load a new task when the id changes
                                UUID taskID = NemoDbAdapter.getFieldUUID(cursor, "_id");

                                if(task == null || !task._id.equals(taskID)){
                                    task = MinimalTask.getInstance(cursor);
                                }

                                PlannedMaterial pm = PlannedMaterial.getInstance(cursor);
                                pm.internaltaskid = task._id;
                                // A task's allocations are sorted in their natural order, and the
                                // first one's timestamp becomes the row's allocation. A task with
                                // no allocations leaves the field as getInstance set it.
                                if(task.allocations != null && !task.allocations.isEmpty()){
                                    Collections.sort(task.allocations);
                                    pm.allocation = task.allocations.get(0).timestamp;
                                }
                                items.add(pm);
                                cursor.moveToNext();
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // Items from all tasks are ordered together before display, whatever the article
                // sort setting says.
                Collections.sort(items, new PlannedAllocationComparator());
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        // No task is passed, because the rows belong to many tasks.
                        PlannedMaterialsAdapter adapter = new PlannedMaterialsAdapter(getContext(), items, null);
                        mPlannedMaterialListView.setAdapter(adapter);
                        setLoading(false);
                    });
                }
            }).start();
        }
    }

    private final AdapterView.OnItemClickListener plannedMatSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            view.setSelected(true);
            PlannedMaterial item = (PlannedMaterial) parent.getAdapter().getItem(position);
            // In the all-tasks list mTask is null, so a click only marks the row selected. With a
            // task, the editor opens for the clicked material, carrying the order id when an order
            // was given.
            if (mTask != null && getActivity() != null) {
                ((MainActivity) getActivity()).showFragment(MaterialEditFragment.newInstance(mTask != null ? mTask.getId() : null, null, null, item.getId(), mOrder != null ? mOrder.getId() : null, null, null));
            }
        }
    };

    /**
     * Loading moves from child 0 to the next child. Clearing moves back only when the sync_status
     * view is shown, so repeated calls change nothing.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            if (mTaskSwitcher.getDisplayedChild() == 0) {
                mTaskSwitcher.showNext();
            }
        } else {
            if (mTaskSwitcher.getCurrentView().getId() == R.id.sync_status) {
                mTaskSwitcher.showPrevious();
            }
        }
    }

    public static BaseFragment newInstance(UUID taskID, OrderRegistration order) {
        PlannedMaterialListFragment f = new PlannedMaterialListFragment();
        Bundle args = new Bundle();
        if (taskID != null) {
            args.putSerializable("TASKID", taskID);
        }

        if (order != null) {
            args.putSerializable(ORDER, order);
        }

        // A bundle is always attached, even an empty one, so getArguments is non-null for
        // fragments made here.
        f.setArguments(args);
        return f;
    }
}
