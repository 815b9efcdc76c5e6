/*
 * Tile that takes its title from the tile configuration and, on click, resets the maintenance
 * schedule list and then opens the maintenance schedule list fragment.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.CustomerMaintenanceSchedule;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.MaintenanceScheduleListFragment;

public class MaintenanceScheduleTileView extends TileView implements View.OnClickListener {
    public MaintenanceScheduleTileView(Context context, Tile tile) {
        super(context, tile);
        setTitle(tile.getTitle());
        inflater.inflate(R.layout.tile_maintenanceschedule, mContentView, true);
    }

    public void onClick(View v) {
        // clearList is called before the fragment is created, so the fragment is opened only after
        // the list has been reset.
        CustomerMaintenanceSchedule.clearList();
        ((MainActivity)getContext()).showFragment(MaintenanceScheduleListFragment.newInstance());
    }
}
