/*
 * Tile that starts approval of a task's registrations through TaskApprovalProgressDialog. It is
 * enabled only for Project and Timesheet tasks that still have unapproved registrations, and this
 * is re-evaluated on construction and in initTask.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.TaskApprovalProgressDialog;

public class ApproveTaskTileView extends TileView implements View.OnClickListener {
    public ApproveTaskTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        setTitle(Translation.Translate(getContext(), R.string.approve));
        inflater.inflate(R.layout.tile_approve_task, mContentView, true);
        updateApprove();
    }

    private void updateApprove() {
        if (currentTask != null) {
            // Other task classes and a missing task stay disabled whatever their registration
            // count; a Project task with zero unapproved registrations is disabled as well.
            if (currentTask.getTaskClass().equals("Project") ||
                    currentTask.getTaskClass().equals("Timesheet")) {
                setEnabled(currentTask.getUnApprovedRegistrationCount() > 0);
            } else {
                setEnabled(false);
            }
        } else {
            setEnabled(false);
        }
    }

    @Override
    public void initTask(Task task) {
        super.initTask(task);
        updateApprove();
    }

    @Override
    public void onClick(View v) {
        // The click checks only that a task is bound, not the conditions that decide the enabled
        // state.
        if (currentTask != null) {
            TaskApprovalProgressDialog.startApproval((MainActivity) getContext(), currentTask);
        }
    }
}
