/*
 * Builds a tile with no task of its own that is enabled only when the database holds at least one
 * planned material or planned equipment row. updateEnabled runs only from the constructor, so the
 * count is taken once. A click opens PlannedTabPager only while enabled.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.PlannedEquipment;
import businessobjects.MAS.PlannedMaterial;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.PlannedTabPager;

/**
 * Opens the planned materials and equipment of all tasks. Enabled when any are planned, counted
 * when the tile is built.
 */
public class PlannedTileView extends TileView implements View.OnClickListener {
    public PlannedTileView(Context context, Tile tile) {
        super(context, tile);
        inflater.inflate(R.layout.tile_planned, mContentView, true);
        updateEnabled();
    }

    private void updateEnabled() {
        // Example: 2 planned materials and 0 planned equipment give 2, which enables the tile.
        int plannedCount = NemoApplication.dbHelper.getPlannedCount(PlannedMaterial.getTable()) + NemoApplication.dbHelper.getPlannedCount(PlannedEquipment.getTable());
        setEnabled(plannedCount > 0);
    }

    @Override
    public void onClick(View v) {
        if (isEnabled())
            ((MainActivity) getContext()).showFragment(PlannedTabPager.newInstance());
    }
}
