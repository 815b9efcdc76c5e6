/*
 * Tile that takes its title from the tile configuration and, on click, opens the hour registration
 * overview fragment with the "dayoverview" argument.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.HourRegistrationOverviewFragment;

public class HourRegistrationOverviewTileView extends TileView implements View.OnClickListener {
    public HourRegistrationOverviewTileView(Context context, Tile tile) {
        super(context, tile);
        setTitle(tile.getTitle());
        inflater.inflate(R.layout.tile_hourregistrationoverview, mContentView, true);
    }

    /**
     * Opens the fragment with a fixed "dayoverview" argument, independent of any task.
     */
    public void onClick(View v) {
        ((MainActivity)getContext()).showFragment(HourRegistrationOverviewFragment.newInstance("dayoverview"));
    }
}
