/*
 * Tile that takes its title from the tile configuration and, on click, opens the hour overview
 * fragment with the "dayoverview" argument.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.HourOverviewFragment;

public class HourOverviewTileView extends TileView implements View.OnClickListener {
    public HourOverviewTileView(Context context, Tile tile) {
        super(context, tile);
        setTitle(tile.getTitle());
        inflater.inflate(R.layout.tile_houroverview, mContentView, true);
    }

    /**
     * The "dayoverview" string is passed as is; no task is needed.
     */
    public void onClick(View v) {
        ((MainActivity)getContext()).showFragment(HourOverviewFragment.newInstance("dayoverview"));
    }
}
