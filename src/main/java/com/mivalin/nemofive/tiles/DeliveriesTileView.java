/*
 * Tile for the delivery note screen of the current task, keyed on the task's "Lieferschein" form.
 * The tile is enabled only when the task has that form, refreshed on construction and in initTask.
 * A tap checks the form again, starts a not-yet-started non-Timesheet task as "Started" and opens
 * the screen from the callback; otherwise it opens the screen directly.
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

public class DeliveriesTileView extends TileView {
    public DeliveriesTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_deliveries, mContentView, true);
        updateEnabled();
    }

    private void updateEnabled() {
        if (currentTask != null) {
            setEnabled(currentTask.getForm("Lieferschein") != null);
        } else {
            setEnabled(false);
        }
    }

    @Override
    public void initTask(Task task) {
        super.initTask(task);
        updateEnabled();
    }

    @Override
    public void onClick(View v) {
        if (currentTask != null) {
            // The form is checked again here, so a tap on a task without the form has no effect
            // whatever the tile's enabled state.
            if (currentTask.getForm("Lieferschein") != null) {
                if (!currentTask.isTaskStarted() && !currentTask.getTaskClass().equals("Timesheet")) {
                    Callable<Void> callback = () -> {
                        this.showDeliveries();
                        return null;
                    };
                    currentTask.startTask((MainActivity) getContext(), "Started", callback);
                } else {
                    showDeliveries();
                }
            }
        }
    }

    private void showDeliveries() {
        if (currentTask != null) {
            ((MainActivity) getContext()).showFragment(DeliveryReturnsFragment.newInstance(currentTask.getId(), "Lieferschein"));
        }
    }
}
