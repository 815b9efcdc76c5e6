/*
 * Returns tile for a task, available only when the task has a "Retouren" form. A click opens the
 * delivery returns fragment, starting the task first if it has not started and is not a
 * "Timesheet" task. The state is computed at construction and again in initTask.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.DeliveryReturnsFragment;

import java.util.concurrent.Callable;

public class ReturnsTileView extends TileView {
    public ReturnsTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_returns, mContentView, true);
        updateEnabled();
    }

    /**
     * Enabled only when a task is present and getForm("Retouren") returns a form.
     */
    private void updateEnabled() {
        if(currentTask != null) {
            setEnabled(currentTask.getForm("Retouren") != null);
        }
        else{
            this.setEnabled(false);
        }
    }

    public void initTask(Task task) {
        super.initTask(task);
        updateEnabled();
    }

    public void onClick(View v) {
        // Rechecks the task and the "Retouren" form at click time, since either may differ from
        // when the enabled state was set.
        if(currentTask != null && currentTask.getForm("Retouren") != null){
            // A task that has started or is a "Timesheet" task shows returns immediately. Any
            // other task is started with status "Started", and onDone shows returns once startTask
            // calls it.
            if (currentTask.isTaskStarted() || currentTask.getTaskClass().equals("Timesheet")) {
                showReturns();
            } else {
                Callable<Void> onDone = () -> {
                    showReturns();
                    return null;
                };
                currentTask.startTask((MainActivity)getContext(), "Started", onDone);
            }
        }
    }

    /**
     * Checks the task again because this may run later from the startTask callback.
     */
    private void showReturns(){
        if(currentTask != null)
            ((MainActivity)getContext()).showFragment(DeliveryReturnsFragment.newInstance(currentTask.getId(), "Retouren"));
    }
}
