/*
 * Shows planned equipment in a sticky-header list, either for the one task whose id the fragment
 * holds or for every task that has planned equipment. onCreateView loads the task when mTaskID is
 * set, builds the view once and calls fillList. fillList fills the adapter directly for a single
 * task, or reads a joined cursor on a worker thread and posts the sorted items back to the UI
 * thread. While that thread runs, setLoading keeps the ViewSwitcher on its loading view.
 */
package com.mivalin.nemofive.fragments;

import adapters.NemoDbAdapter;
import adapters.PlannedEquipmentAdapter;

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
import businessobjects.MAS.PlannedEquipment;
import businessobjects.MAS.Task;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import comparator.PlannedAllocationComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import views.StickyListHeadersListView;

public class PlannedEquipmentListFragment extends BaseFragment {

    private StickyListHeadersListView mPlannedEquipmentListView;
    private FrameLayout mFrameLayout;
    /**
     * Holds two children; setLoading moves between child 0 and the view whose id is sync_status.
     */
    private ViewSwitcher mTaskSwitcher;
    /**
     * Null when no task id is set, and then fillList loads equipment across all tasks instead.
     */
    private Task mTask;

    private final AdapterView.OnItemClickListener EquipmentSelected = (parent, view, position, id) -> view.setSelected(true);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("PlannedEquipmentListFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The lookup runs on every view creation, so a fragment coming back from the back stack
        // shows the task as it is stored now.
        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        // The frame and switcher are built only on the first call and kept in fields; later calls
        // reuse them and only refill the list.
        if (mFrameLayout == null) {
            mFrameLayout = new FrameLayout(inflater.getContext());
            mTaskSwitcher = (ViewSwitcher) inflater.inflate(R.layout.planned_equipment_list, mFrameLayout, false);
            mPlannedEquipmentListView = mTaskSwitcher.findViewById(R.id.listview_planned_equipemnt);
            mFrameLayout.addView(mTaskSwitcher);
        }

        fillList();

        return mFrameLayout;
    }

    @Override
    public void onDestroy() {
        if (mTaskSwitcher != null) {
            if (mPlannedEquipmentListView != null) {
                mPlannedEquipmentListView.setOnItemClickListener(null);
            }
        }
        super.onDestroy();
    }

    private void fillList() {

        // With a task loaded, the items come straight from that task on the calling thread, and
        // the loading view is cleared.
        if (mTask != null) {
            PlannedEquipmentAdapter plannedEquipmentAdapter = new PlannedEquipmentAdapter(getContext(), mTask.getPlannedEquipment());
            mPlannedEquipmentListView.setAdapter(plannedEquipmentAdapter);
            setLoading(false);
        } else {

            // Only the worker thread adds to this list, and it stops before posting to the UI
            // thread, so the two threads never touch it at once.
            final List<PlannedEquipment> items = new ArrayList<>();
            setLoading(true);

            new Thread(() -> {
                Cursor cursor = NemoApplication.dbHelper.fetchAllTasksWithPlanned(PlannedEquipment.getTable());

                MinimalTask task = null;
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                // Rows come grouped per task; only load a new task when the id changes
                                UUID taskID = NemoDbAdapter.getFieldUUID(cursor, "_id");
                                // For rows with task ids A, A, B, getInstance runs for the first A
                                // row and for B, and the second A row reuses the first object. If
                                // a task's rows were not adjacent, that task would simply be built
                                // again.
                                if(task == null || !task._id.equals(taskID)){
                                    task = MinimalTask.getInstance(cursor);
                                }
                                PlannedEquipment plannedEquipment = PlannedEquipment.getInstance(cursor);
                                // The rows mix items from many tasks, so each item is tagged with
                                // its owning task's id and with that task's userAllocation.
                                plannedEquipment.internaltaskid = task._id;
                                plannedEquipment.allocation = task.userAllocation;
                                items.add(plannedEquipment);
                                cursor.moveToNext();
                            }
                        }
                    } finally {
                        // Closing in finally releases the cursor even when reading a row throws.
                        cursor.close();
                    }
                }

                Collections.sort(items, new PlannedAllocationComparator());
                // getActivity returns null once the fragment is detached; the loaded items are
                // then dropped without touching the views.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        PlannedEquipmentAdapter plannedEquipmentAdapter = new PlannedEquipmentAdapter(getContext(), items);
                        mPlannedEquipmentListView.setAdapter(plannedEquipmentAdapter);
                        setLoading(false);
                    });
                }
            }).start();
        }
    }

    /**
     * Loading moves from child 0 to the next child. Clearing moves back only when the sync_status
     * view is shown, so calling either way twice does nothing more.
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

    /**
     * Arguments are attached only when an id is given, so a null id gives a fragment with no
     * arguments.
     */
    public static BaseFragment newInstance(UUID taskID) {
        PlannedEquipmentListFragment f = new PlannedEquipmentListFragment();
        if (taskID != null) {
            Bundle args = new Bundle();
            args.putSerializable("TASKID", taskID);
            f.setArguments(args);
        }
        return f;
    }
}
