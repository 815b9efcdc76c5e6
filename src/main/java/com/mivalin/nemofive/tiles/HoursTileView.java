package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.HourFragment;

import java.util.concurrent.Callable;

/**
 * Opens the hour registrations of the task, starting the task first when needed.
 */
public class HoursTileView extends TileView implements View.OnClickListener {
    public HoursTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_hours, mContentView, true);
        setEnabled(currentTask != null);
    }

    @Override
    public void onClick(View v) {
        if (currentTask != null) {
            // A task not started and not a Timesheet is started first; the hours open from the
            // callback.
            if (!currentTask.isTaskStarted() && !currentTask.getTaskClass().equals("Timesheet")) {
                Callable<Void> callback = () -> {
                    showHours();
                    return null;
                };
                currentTask.startTask((MainActivity) getContext(), "Started", callback);
            } else {
                showHours();
            }
        }
    }

    private void showHours() {
        if (currentTask != null) {
            ((MainActivity) getContext()).showFragment(HourFragment.newInstance(currentTask.getId()));
        }
    }
}
