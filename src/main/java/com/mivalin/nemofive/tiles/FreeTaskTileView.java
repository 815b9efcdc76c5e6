/*
 * Tile that inflates the free-task layout and, on click, opens the free task list; it has no task
 * or enabled-state logic.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.FreeTaskListFragment;

public class FreeTaskTileView extends TileView {
    public FreeTaskTileView(Context context, Tile tile) {
        super(context, tile);
        inflater.inflate(R.layout.tile_free_task, mContentView, true);
    }

    /**
     * Needs no task; the fragment is created without arguments.
     */
    public void onClick(View v) {
        ((MainActivity)getContext()).showFragment(FreeTaskListFragment.newInstance());
    }
}
