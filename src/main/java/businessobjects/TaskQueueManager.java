/*
 * Loads full tasks for list rows on one background thread and posts each result to the UI thread
 * as a TaskDisplay. queueTask drops any pending request for the same row, pushes the new one onto
 * the shared stack and wakes the worker, starting the thread on the first call. Because it is a
 * stack, the newest request is served first. run waits on the stack's monitor, pops a request,
 * loads the task from the database, adds planned amounts and trims allocations and team members to
 * the requested allocation. Every access to the stack here synchronizes on the stack itself.
 */
package businessobjects;

import adapters.NemoDbAdapter;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;

import businessobjects.MAS.Allocation;
import businessobjects.MAS.MinimalTask;
import businessobjects.MAS.PlannedEquipment;
import businessobjects.MAS.PlannedMaterial;
import businessobjects.MAS.Task;
import businessobjects.MAS.TeamMember;
import businessobjects.MDS.Settings.Layout;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TaskQueueManager implements Runnable {
    private final TaskQueue mTaskQueue;
    private final Thread mTaskLoaderThread;
    private final boolean mPlannedMaterials;
    private final boolean mPlannedEquipment;

    public TaskQueueManager() {
        // Settings are read once at construction, so later changes to them do not affect this
        // manager.
        mPlannedMaterials = NemoApplication.getSettings().isPlannedMaterialsEnabled();
        mPlannedEquipment = NemoApplication.getSettings().isPlannedEquipmentEnabled();
        mTaskQueue = new TaskQueue();
        // The thread is created here but only started by the first queueTask call.
        mTaskLoaderThread = new Thread(this);
    }

    public void queueTask(View row, Layout layout, MinimalTask task, String workorderHistory, Date lastViewed) {
        // Removes the pending request for this row first, so a recycled row is not filled with a
        // task queued for its earlier position.
        mTaskQueue.clean(row);

        TaskRef mTaskRef = new TaskRef(row, layout, task, workorderHistory, lastViewed);

        // Add the latest task to the queue (pushed to top of stack, first out of stack)
        synchronized (mTaskQueue.taskRefs) {
            mTaskQueue.push(mTaskRef);
            // notifyAll holds the same lock that run waits on, waking the worker when the stack
            // was empty.
            mTaskQueue.taskRefs.notifyAll();
        }

        // Only the first call finds the thread in state NEW and starts it.
        if (mTaskLoaderThread.getState() == Thread.State.NEW) {
            mTaskLoaderThread.start();
        }
    }

    @Override
    public void run() {
        try {   // Run until interrupted to update the task views with task data
            while (true) {
                synchronized (mTaskQueue.taskRefs) {
                    // The lock is released between this wait and the pop below, so the pop block
                    // checks again for an empty stack.
                    if (mTaskQueue.taskRefs.isEmpty()) {
                        mTaskQueue.taskRefs.wait();
                    }
                }

                TaskRef taskRef = null;
                synchronized (mTaskQueue.taskRefs) {
                    if (!mTaskQueue.taskRefs.isEmpty())
                        taskRef = mTaskQueue.taskRefs.pop();
                }
                if (taskRef != null) {

                    try {
                    // Load the full task
                    Task task = NemoApplication.dbHelper.getMASObject(taskRef.mMinimalTask._id, Task.class);

                    if (mPlannedEquipment) {
                        getPlanned(task, PlannedEquipment.getTable());
                    }
                    if (mPlannedMaterials) {
                        getPlanned(task, PlannedMaterial.getTable());
                    }

                    // If the task contains allocation information limit it to the information of interest
                    if (taskRef.mMinimalTask.allocation != null && task != null && task.allocations != null) {
                        // Allocations of other users are kept, own allocations only when matching the timestamp
                        List<Allocation> newAllocation = new ArrayList<>();

                        // Example: with a request allocation at 10:00, other users' allocations
                        // stay; the current user's 10:00 allocation is kept and their 14:00 one is
                        // dropped.
                        for (Allocation allocation : task.allocations) {
                            if (!allocation.externalmobileuserid.equalsIgnoreCase(Utils.username)) {
                                newAllocation.add(allocation);
                            } else if (allocation.timestamp.getTime() == taskRef.mMinimalTask.allocation.getTime()) {
                                newAllocation.add(allocation);
                            }
                        }

                        // Update task allocations
                        task.allocations = newAllocation;

                        // Get planned teammembers having the correct allocation
                        if (task.plannedteam != null) {
                            List<TeamMember> plannedTeamMembers = new ArrayList<>();

                            // Keeps team members whose member name matches, ignoring case, the
                            // user of an allocation with the requested timestamp; a member who
                            // matches two such allocations is added twice.
                            for (Allocation allocation : task.allocations) {
                                if (taskRef.mMinimalTask.allocation.getTime() == allocation.timestamp.getTime()) {
                                    for (TeamMember teamMember : task.plannedteam.teammembers) {
                                        if (teamMember.member.equalsIgnoreCase(allocation.externalmobileuserid)) {
                                            plannedTeamMembers.add(teamMember);
                                        }
                                    }
                                }
                            }

                            task.plannedteam.teammembers = plannedTeamMembers;
                        }
                    }

                    // Update the task view on the UI thread
                    Activity activity = (Activity) taskRef.mRow.getContext();

                    if (activity != null) {
                        // The selected flag comes from the minimal task in the request, not from
                        // the loaded task.
                        activity.runOnUiThread(new TaskDisplay(taskRef.mLayout, taskRef.mRow, task, taskRef.mWorkOrderHistory, taskRef.mLastViewDate, taskRef.mMinimalTask.selected));
                    }
                    } catch (Exception e) {
                        // A failure while loading one task is recorded, and the loop moves on to
                        // the next request.
                        NewRelic.recordHandledException(e);
                    }
                }

                // Interrupts are checked after each request; an interrupt while waiting throws
                // into the outer catch, which also ends the loop.
                if (Thread.interrupted()) {
                    break;
                }
            }
        } catch (Exception e) {
            // An exception outside loading a task ends the loop for good. Later queueTask calls won't restart it, since
            // the thread is no longer NEW.
            NewRelic.recordHandledException(e);
        }
    }

    /**
     * Scans the planned counts of every task in the given table and copies the amount from the row
     * matching this task's _id. The equipment table fills plannedequipmentamount, and any other
     * table fills plannedmaterialamount. The cursor is closed in finally, even if reading fails.
     */
    private void getPlanned(Task task, String table) {
        if (table != null && task != null) {
            Cursor cursor = NemoApplication.dbHelper.getPlannedCountByTask(table);

            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        final UUID taskId = NemoDbAdapter.getFieldUUID(cursor, "_id");

                        if (task._id.equals(taskId)) {
                            if (table.equals(PlannedEquipment.getTable())) {
                                task.plannedequipmentamount = NemoDbAdapter.getFieldInt(cursor, "amount");
                            } else {
                                task.plannedmaterialamount = NemoDbAdapter.getFieldInt(cursor, "amount");
                            }
                        }

                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }
}
