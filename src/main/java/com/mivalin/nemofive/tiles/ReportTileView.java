/*
 * Reports tile that counts stored reports once at construction, enables itself when the count is
 * above zero, and on click opens the report list.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.ReportListFragment;

public class ReportTileView extends TileView implements View.OnClickListener {
    /**
     * Cached report count; it is set only by updateEnabled and is 0 until that first runs.
     */
    int reportCount = 0;
    public ReportTileView(Context context, Tile tile) {
        super(context, tile);
        inflater.inflate(R.layout.tile_reports, mContentView, true);
        updateEnabled();
    }

    private void updateEnabled() {
        reportCount = NemoApplication.dbHelper.reportCount();
        setEnabled(reportCount > 0);
    }

    /**
     * Uses the cached count, so reports added after construction do not make the click work.
     */
    public void onClick(View v) {
        if (reportCount > 0)
            ((MainActivity)getContext()).showFragment(ReportListFragment.newInstance());
    }
}
