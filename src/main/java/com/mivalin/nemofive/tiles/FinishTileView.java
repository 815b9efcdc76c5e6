/*
 * Tile that opens the finish-task dialog for the current task. It is enabled for any non-Timesheet
 * task, and for Timesheet tasks only when the settings allow finishing timesheets; this is
 * recomputed on construction and in initTask.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.FinishTaskDialog;

public class FinishTileView extends TileView implements View.OnClickListener {
    public FinishTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_finish, mContentView, true);
        updateFinishAble();
    }

    @Override
    public void initTask(Task task) {
        super.initTask(task);
        updateFinishAble();
    }

    private void updateFinishAble() {
        // Example: a Timesheet task with timeSheetFinishAllowed false is disabled, while a Service
        // task is enabled regardless of that setting.
        setEnabled(currentTask != null && (!currentTask.getTaskClass().equals("Timesheet") || (currentTask.getTaskClass().equals("Timesheet") && NemoApplication.getSettings().timeSheetFinishAllowed())));
    }

    @Override
    public void onClick(View v) {
        if (currentTask != null) {
            FinishTaskDialog.startFinishingTask((MainActivity) getContext(), currentTask.getId());
        }
    }
}
