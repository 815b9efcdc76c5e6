/*
 * Tile that opens the cost/cause edit screen in its cause mode ("codetypecause") for the current
 * task. A task that is not yet started, and is not a Timesheet, is first started as "Started" and
 * the editor opens from the start callback; started tasks and Timesheet tasks open it directly.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.CostCauseEditFragment;

import java.util.concurrent.Callable;

public class CauseEditTileView extends TileView {
    public CauseEditTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_cause, mContentView, true);
    }

    @Override
    public void onClick(View v) {
        if (currentTask != null) {
            if (!currentTask.isTaskStarted() && !currentTask.getTaskClass().equals("Timesheet")) {
                Callable<Void> callback = () -> {
                    this.openEdit();
                    return null;
                };
                currentTask.startTask((MainActivity) getContext(), "Started", callback);
            } else {
                openEdit();
            }
        }
    }

    /**
     * Uses currentTask without a null check and relies on onClick having tested it first.
     */
    private void openEdit() {
        ((MainActivity) getContext()).showFragment(CostCauseEditFragment.newInstance(currentTask.getId(), null, "codetypecause"));
    }
}
