/*
 * Tile that opens the customer details fragment for the current task on tap. It has no
 * enabled-state logic of its own, ignores taps when no task is bound, and does not start the task
 * first.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.CustomerFragment;

public class CustomerTileView extends TileView {
    public CustomerTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_customer, mContentView, true);
    }

    @Override
    public void onClick(View v) {
        if (currentTask != null) {
            ((MainActivity) getContext()).showFragment(CustomerFragment.newInstance(currentTask.getId()));
        }
    }
}
