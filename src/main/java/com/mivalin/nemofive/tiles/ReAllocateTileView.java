/*
 * Reallocation tile that is enabled only for tasks of class "Service" or "Project", and on click
 * opens the reallocation fragment for that task's id. The enabled state is computed at
 * construction and again in initTask.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.ReallocateMarlinFragment;

public class ReAllocateTileView extends TileView {
    public ReAllocateTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_reallocate_task, mContentView, true);
        updateEnabled();
    }

    public void initTask(Task task) {
        super.initTask(task);
        updateEnabled();
    }

    /**
     * Disabled without a task. Otherwise the task class must equal "Service" or "Project" exactly,
     * so "Timesheet" disables it.
     */
    private void updateEnabled() {
        setEnabled(currentTask != null && (currentTask.getTaskClass().equals("Service") || currentTask.getTaskClass().equals("Project")));
    }

    /**
     * Repeats the enabled-state condition, so a click on an ineligible task opens nothing even if
     * the view still receives the click.
     */
    public void onClick(View v) {
        if(currentTask != null && (currentTask.getTaskClass().equals("Service") || currentTask.getTaskClass().equals("Project")))
            ((MainActivity)getContext()).showFragment(ReallocateMarlinFragment.newInstance(currentTask.getId()));
    }
}
