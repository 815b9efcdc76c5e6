/*
 * Materials tile for a task that inflates its layout and, on click, opens the material list for
 * the current task's id; it has no enabled-state logic of its own.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.MaterialListFragment;

public class MaterialTileView extends TileView implements View.OnClickListener {
    public MaterialTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_material, mContentView, true);
    }

    /**
     * Passes the task id with a null second argument; does nothing without a task.
     */
    public void onClick(View v) {
        if(currentTask != null)
            ((MainActivity)getContext()).showFragment(MaterialListFragment.newInstance(currentTask.getId(), null));
    }
}
