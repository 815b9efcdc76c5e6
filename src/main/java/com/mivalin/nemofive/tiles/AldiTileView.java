/*
 * Tile for the Aldi inventory screen that is shown only for tasks flagged as Aldi tasks and hidden
 * otherwise. Visibility is recomputed on construction and in initTask. A tap on an Aldi task that
 * is not yet started, and is not a Timesheet, first starts it as "Started" and opens the screen
 * from the callback; otherwise the screen opens right away.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.DeliveryReturnsFragment;

import java.util.concurrent.Callable;

public class AldiTileView extends TileView {
    public AldiTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        setTitle(Translation.Translate(getContext(), R.string.inventory_aldi));
        inflater.inflate(R.layout.tile_aldi, mContentView, true);
        updateEnabled();
    }

    private void updateEnabled() {
        if (currentTask != null) {
            // GONE is used instead of disabling, so the tile takes up no space in the layout when
            // it does not apply.
            setVisibility(currentTask.isAldiTask() ? VISIBLE : GONE);
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public void initTask(Task task) {
        super.initTask(task);
        updateEnabled();
    }

    @Override
    public void onClick(View v) {
        if (currentTask != null && currentTask.isAldiTask()) {
            if (!currentTask.isTaskStarted() && !currentTask.getTaskClass().equals("Timesheet")) {
                Callable<Void> callback = () -> {
                    this.showAldi();
                    return null;
                };
                currentTask.startTask((MainActivity) getContext(), "Started", callback);
            } else {
                showAldi();
            }
        }
    }

    private void showAldi() {
        if (currentTask != null) {
            ((MainActivity) getContext()).showFragment(DeliveryReturnsFragment.newInstance(currentTask.getId(), "Bestand"));
        }
    }
}
