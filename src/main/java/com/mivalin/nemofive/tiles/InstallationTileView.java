/*
 * Installations tile for a task. A settings flag or the customer's existing installations decide
 * whether it is enabled, and a click opens the installations fragment for the current task. The
 * state is computed at construction and again in initTask.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.InstallationsFragment;

public class InstallationTileView extends TileView implements View.OnClickListener {
    public InstallationTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_installation, mContentView, true);
        updateInstallation();
    }

    /**
     * When adding installations is enabled in settings, the tile is always enabled, even for a
     * customer with none. Otherwise it needs at least one installation on the task's customer.
     * Without a task it is disabled.
     */
    private void updateInstallation(){
        if (currentTask != null){
            if(NemoApplication.getSettings().isInstallationAddEnabled())
                this.setEnabled(true);
            else
                this.setEnabled(!currentTask.getCustomerDetails().getInstallations().isEmpty());
        }else {
            this.setEnabled(false);
        }
    }

    public void initTask(Task task) {
        super.initTask(task);
        updateInstallation();
    }

    /**
     * Passes the task with a null second argument; does nothing without a task.
     */
    public void onClick(View v) {
        if(currentTask != null)
            ((MainActivity)getContext()).showFragment(InstallationsFragment.newInstance(currentTask, null));
    }
}
