/*
 * SLA tile for a task that is enabled only when the task has a current SLA and, on click, opens
 * the SLA fragment for the task's id. The state is computed at construction and again in initTask
 * when the task changes.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.SLAFragment;

public class SLATileView extends TileView implements View.OnClickListener {
    public SLATileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_sla, mContentView, true);
        updateSLA();
    }

    /**
     * Enabled only when a task is present and getCurrentSLA returns a non-null value; otherwise
     * disabled.
     */
    private void updateSLA(){
        if (currentTask != null){
            this.setEnabled(currentTask.getCurrentSLA() != null);
        }else {
            this.setEnabled(false);
        }
    }

    public void initTask(Task task) {
        super.initTask(task);
        updateSLA();
    }

    /**
     * Does nothing without a task. It does not recheck the SLA, so it relies on the enabled state
     * to block clicks.
     */
    public void onClick(View v) {
        if(currentTask != null)
            ((MainActivity)getContext()).showFragment(SLAFragment.newInstance(currentTask.getId()));
    }
}
