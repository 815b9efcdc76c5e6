/*
 * A tile without a task that shows a translated timesheet-tasks title and, on click, opens the
 * approval list created with the "timesheetIndirect" argument.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.ApproveListFragment;

public class TimeSheetTileView extends TileView {

    public TimeSheetTileView(Context context, Tile tile) {
        super(context, tile);
        // Runs after the base constructor has shown the configured title, so the translated text
        // replaces it.
        setTitle(Translation.Translate(getContext(), R.string.timesheettasks));
        inflater.inflate(R.layout.tile_timesheet, mContentView, true);
    }

    @Override
    public void onClick(View v) {
        ((MainActivity) getContext()).showFragment(ApproveListFragment.newInstance("timesheetIndirect"));
    }
}
