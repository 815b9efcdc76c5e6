/*
 * Tile that works without a task and takes its title from its Tile configuration; each tap opens
 * the activity overview fragment with the "weekoverview" argument.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.ActivityOverview;

public class ActivityOverviewTileView extends TileView implements View.OnClickListener {
    public ActivityOverviewTileView(Context context, Tile tile) {
        super(context, tile);
        // The title comes from the Tile settings rather than from a translated string resource.
        setTitle(tile.getTitle());
        inflater.inflate(R.layout.tile_activityoverview, mContentView, true);
    }

    @Override
    public void onClick(View v) {
        ((MainActivity) getContext()).showFragment(ActivityOverview.newInstance("weekoverview"));
    }
}
