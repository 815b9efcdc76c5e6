/*
 * Tile that opens the comment fragment for the current task on tap; it does nothing when no task
 * is bound and does not start the task first.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.CommentFragment;

public class CommentTileView extends TileView implements View.OnClickListener {
    public CommentTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_comment, mContentView, true);
    }

    @Override
    public void onClick(View v) {
        if (currentTask != null) {
            ((MainActivity) getContext()).showFragment(CommentFragment.newInstance(currentTask.getId()));
        }
    }
}
