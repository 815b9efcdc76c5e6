/*
 * A tile with no task of its own: the constructor adds the tile_approve layout into the base
 * view's content area, and a click opens the approval list in its TO_APPROVE mode.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.ApproveListFragment;

/**
 * Opens the list of Timesheet and Project tasks whose registrations still need approval.
 */
public class ApproveTileView extends TileView implements View.OnClickListener {
    public ApproveTileView(Context context, Tile tile) {
        super(context, tile);
        inflater.inflate(R.layout.tile_approve, mContentView, true);
    }

    /**
     * The context must be a MainActivity, or the cast throws.
     */
    @Override
    public void onClick(View v) {
        ((MainActivity) getContext()).showFragment(ApproveListFragment.newInstance(ApproveListFragment.TO_APPROVE));
    }
}
