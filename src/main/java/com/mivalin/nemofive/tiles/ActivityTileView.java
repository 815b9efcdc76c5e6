/*
 * Tile for recording an activity without a task: it passes a null task to TileView and opens the
 * activity fragment with a null task id.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.ActivityFragment;

public class ActivityTileView extends TileView implements View.OnClickListener {
    public ActivityTileView(Context context, Tile tile) {
        super(context, null, tile);
        setTitle(Translation.Translate(getContext(), R.string.activity));
        inflater.inflate(R.layout.tile_activity, mContentView, true);
        updateActivity();
    }

    private void updateActivity() {
        // Enabled when task interruption is allowed or, failing that, when the database reports no
        // active task; this state is set only once, at construction.
        setEnabled(NemoApplication.getSettings().taskInterruptionAllowed() || !NemoApplication.dbHelper.isThereAnActiveTask(null));
    }

    @Override
    public void onClick(View v) {
        ((MainActivity) getContext()).showFragment(ActivityFragment.newInstance(null));
    }
}
