/*
 * A tile that starts creating a new task from the current one, and is enabled only while a task is
 * set whose task class is exactly "Service". The enabled state is computed in the constructor and
 * again whenever initTask replaces the task. On click, the taskCreationCustomerEdit setting
 * decides whether the customer editor opens with a customer built from the task's details or the
 * task editor opens with the current task id.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.MASCustomer;
import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.CustomerEditFragment;
import com.mivalin.nemofive.fragments.TaskEditFragment;

public class TaskCopyTileView extends TileView implements View.OnClickListener {

    public TaskCopyTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_task_copy, mContentView, true);
        updateEnabled();
    }

    @Override
    public void initTask(Task task) {
        super.initTask(task);
        updateEnabled();
    }

    private void updateEnabled() {
        // currentTask is checked first, so a missing task disables the tile instead of failing on
        // getTaskClass.
        setEnabled(currentTask != null && currentTask.getTaskClass().equals("Service"));
    }

    @Override
    public void onClick(View v) {
        // The same condition as updateEnabled guards the click, so nothing opens for a null or
        // non-Service task.
        if (currentTask != null && currentTask.getTaskClass().equals("Service")) {
            if (NemoApplication.getSettings().taskCreationCustomerEdit()) {
                ((MainActivity) getContext()).showFragment(CustomerEditFragment
                        .newInstance(null, new MASCustomer(currentTask.details.getCustomer()), true, currentTask.getId(), null));
            } else {
                ((MainActivity) getContext()).showFragment(TaskEditFragment
                        .newInstance(currentTask.getId(), null, null, null, null));
            }
        }
    }
}
