/*
 * Tile that opens the activity screen for the current task and is enabled only for task classes
 * that allow recording activity. The same check drives both the enabled state, which is refreshed
 * on construction and in initTask, and the click handler, so a tap on a task that does not qualify
 * does nothing.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.ActivityFragment;

public class ActivityTaskTileView extends TileView implements View.OnClickListener {
    public ActivityTaskTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        setTitle(Translation.Translate(getContext(), R.string.activity));
        inflater.inflate(R.layout.tile_activity, mContentView, true);
        updateEnabled();
    }

    @Override
    public void initTask(Task task) {
        super.initTask(task);
        updateEnabled();
    }

    private void updateEnabled() {
        setEnabled(taskActivityAllowed());
    }

    private boolean taskActivityAllowed() {
        // Service, Project and Timesheet tasks always qualify. A Blockade task qualifies only when
        // the settings allow starting blockade tasks. Any other class, or a missing task, is
        // refused.
        return currentTask != null &&
                (currentTask.getTaskClass().equals("Service") ||
                        (currentTask.getTaskClass().equals("Project")) ||
                        (currentTask.getTaskClass().equals("Timesheet")) ||
                        (currentTask.getTaskClass().equals("Blockade") && NemoApplication.getSettings().blockadeTaskStartable()));
    }

    @Override
    public void onClick(View v) {
        if (taskActivityAllowed()) {
            ((MainActivity) getContext()).showFragment(ActivityFragment.newInstance(currentTask.getId()));
        }
    }
}
